// Stand-in for Minecraft's `LocalPlayer` (host): only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

/** The client's own player: its movement input, and its menu closing tells the server side. */
public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_ = new Input(); // input
    private Runnable closeLink = () -> { };

    public LocalPlayer(Level level, GameProfile profile) {
        super(level, profile);
    }

    /** Host: what closing the open menu tells the server side. */
    public void linkClose(Runnable closeLink) {
        this.closeLink = closeLink == null ? () -> { } : closeLink;
    }

    /** Closes the open menu: the server side is told, the screen goes and the inventory menu is back. */
    @Override
    public void m_6915_() { // closeContainer
        closeLink.run();
        f_36096_ = f_36095_;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == this && minecraft.f_91080_ != null) minecraft.m_91152_(null);
    }
}
