// Stand-in for Minecraft's `Mirror` (host): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A flip across the x or z axis. */
public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** mirror: the face after the flip. */
    public Direction m_54848_(Direction d) {
        if (this == FRONT_BACK && d.m_122434_() == Direction.Axis.X) return d.m_122424_();
        if (this == LEFT_RIGHT && d.m_122434_() == Direction.Axis.Z) return d.m_122424_();
        return d;
    }

    /** getRotation: the turn a face undergoes. */
    public Rotation m_54846_(Direction d) { return m_54848_(d) == d ? Rotation.NONE : Rotation.CLOCKWISE_180; }
}
