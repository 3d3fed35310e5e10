// Stand-in for Minecraft's `BlockAndTintGetter` (host): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A block getter that also answers light (no real light engine: sky light is full where the sky is seen). */
public interface BlockAndTintGetter extends BlockGetter {
    /** getBrightness: sky light 15 under open sky else 0; block light is the block's own emission. */
    default int m_45517_(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? (m_45527_(pos) ? 15 : 0) : m_7146_(pos);
    }

    /** canSeeSky: nothing but air above the position. */
    default boolean m_45527_(BlockPos pos) {
        for (int y = pos.m_123342_() + 1; y < m_151558_(); y++) {
            if (!m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_())).m_60795_()) return false;
        }
        return true;
    }
}
