// Stand-in for Minecraft's `DimensionType` (host): only the members this mod calls.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** What a dimension is like (only the traits the mod reads). */
public record DimensionType(OptionalLong fixedTime, boolean f_223549_, boolean hasCeiling, TagKey<Block> f_63836_) { // f_223549_ hasSkyLight, f_63836_ infiniburn
    public boolean m_63967_() { return fixedTime.isPresent(); } // hasFixedTime

    /** timeOfDay: the sun's turn as a fraction (0 = noon, 0.5 = midnight). */
    public float m_63904_(long dayTime) {
        long time = fixedTime.orElse(dayTime);
        double turn = (time / 24000.0 - 0.25) % 1.0;
        return (float) (turn < 0 ? turn + 1.0 : turn);
    }
}
