// Stand-in for Minecraft's `MultiPlayerGameMode` (host): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

/**
 * The client's side of menu actions: button and slot clicks go to the server side through the
 * host's link (in this one-process host, straight to the server player's open menu).
 */
public class MultiPlayerGameMode {
    /** The server side of menu clicks, as the host wires it. */
    public interface ServerLink {
        void clickMenuButton(int containerId, int buttonId);

        void clickSlot(int containerId, int slotId, int button, ClickType type);
    }

    private ServerLink link;

    /** Host: wires the server side. */
    public void link(ServerLink link) {
        this.link = link;
    }

    /** Presses a menu button: the packet carries the id as one signed byte, so the server menu's clickMenuButton runs with (byte) id. */
    public void m_105208_(int containerId, int buttonId) { // handleInventoryButtonClick
        if (link != null) link.clickMenuButton(containerId, (byte) buttonId);
    }

    /** Clicks a menu slot (the server menu runs the click). */
    public void m_171799_(int containerId, int slotId, int button, ClickType type, Player player) { // handleInventoryMouseClick
        if (link != null) link.clickSlot(containerId, slotId, button, type);
    }
}
