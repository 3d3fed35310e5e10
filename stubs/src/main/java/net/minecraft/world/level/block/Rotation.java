// Stand-in for Minecraft's `Rotation` (host): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A quarter-turn count about the vertical axis. */
public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    /** rotate: turns a horizontal face (vertical faces stay). */
    public Direction m_55954_(Direction d) {
        if (d.m_122434_() == Direction.Axis.Y) return d;
        return switch (this) {
            case CLOCKWISE_90 -> d.m_122427_();
            case CLOCKWISE_180 -> d.m_122424_();
            case COUNTERCLOCKWISE_90 -> d.m_122428_();
            default -> d;
        };
    }

}
