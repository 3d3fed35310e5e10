// Stand-in for Minecraft's `Axis` (host): only the members this mod calls.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A rotation axis: turns an angle into a quaternion about that axis. */
@FunctionalInterface
public interface Axis {
    Axis f_252495_ = about(-1f, 0f, 0f); // XN
    Axis f_252529_ = about(1f, 0f, 0f); // XP
    Axis f_252392_ = about(0f, -1f, 0f); // YN
    Axis f_252436_ = about(0f, 1f, 0f); // YP
    Axis f_252393_ = about(0f, 0f, -1f); // ZN
    Axis f_252403_ = about(0f, 0f, 1f); // ZP

    /** A rotation of the given angle in radians. */
    Quaternionf m_252961_(float radians); // rotation

    /** A rotation of the given angle in degrees. */
    default Quaternionf m_252977_(float degrees) { // rotationDegrees
        return m_252961_((float) Math.toRadians(degrees));
    }

    static Axis m_253057_(Vector3f axis) { // of
        Vector3f unit = new Vector3f(axis).normalize();
        return radians -> new Quaternionf().rotationAxis(radians, unit);
    }

    private static Axis about(float x, float y, float z) {
        return radians -> new Quaternionf().rotationAxis(radians, x, y, z);
    }
}
