// Stand-in for Minecraft's `LightningBolt` (host): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** A lightning strike; it lasts a few ticks. */
public class LightningBolt extends Entity {
    private ServerPlayer cause;
    private boolean visualOnly;
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public ServerPlayer m_147158_() { return cause; } // getCause

    public void m_20879_(ServerPlayer cause) { this.cause = cause; } // setCause

    public void m_20874_(boolean visualOnly) { this.visualOnly = visualOnly; } // setVisualOnly

    @Override
    public void m_8119_() { // tick
        super.m_8119_();
        if (--life < 0) m_146870_();
    }
}
