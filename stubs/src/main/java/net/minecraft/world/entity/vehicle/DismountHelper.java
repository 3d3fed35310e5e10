// Stand-in for Minecraft's `DismountHelper` (host): only the members this mod calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class DismountHelper {
    /** The bottom centre of the block when it and the one above are free (air), else null. */
    public static Vec3 m_38441_(EntityType<?> type, BlockGetter level, BlockPos pos, boolean checkDangerous) { // findSafeDismountLocation
        if (!level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7494_()).m_60795_()) return null;
        return Vec3.m_82539_(pos);
    }
}
