// Stand-in for Minecraft's `MenuProvider` (host): only the members this mod calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Names a menu and builds it for a player. */
public interface MenuProvider extends MenuConstructor {
    Component m_5446_(); // getDisplayName

    default boolean shouldTriggerClientSideContainerClosingOnOpen() { return true; } // Forge
}
