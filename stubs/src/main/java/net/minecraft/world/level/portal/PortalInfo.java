// Stand-in for Minecraft's `PortalInfo` (host): only the members this mod calls.
package net.minecraft.world.level.portal;

import net.minecraft.world.phys.Vec3;

/** Where and how an entity arrives in another dimension. */
public class PortalInfo {
    public final Vec3 f_77676_; // pos
    public final Vec3 f_77677_; // speed
    public final float f_77678_; // yRot
    public final float f_77679_; // xRot

    public PortalInfo(Vec3 pos, Vec3 speed, float yRot, float xRot) {
        this.f_77676_ = pos;
        this.f_77677_ = speed;
        this.f_77678_ = yRot;
        this.f_77679_ = xRot;
    }
}
