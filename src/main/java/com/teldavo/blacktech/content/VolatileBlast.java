/*
 * Sets off a blast around a spirit cube position. The cube block is removed at once, nearby living
 * entities are hurt and pushed right away, and the block-breaking part is queued as a Carving in a
 * per-dimension queue. A Forge level-tick listener then advances only the head Carving of that
 * dimension's queue by a block budget each tick, so blasts in one dimension are carved one after
 * another in arrival order. When a Carving reports completion, loose items inside its sphere are
 * swept before the next one starts.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VolatileBlast {

    private VolatileBlast() {
    }

    /**
     * One FIFO queue per dimension key, created on first use; keys are never removed, and empty
     * queues are simply skipped by onLevelTick.
     */
    private static final Map<ResourceKey<Level>, ArrayDeque<Carving>> CARVINGS = new HashMap<>();
    static final float LOUDNESS = 8.0F;

    public static void burst(ServerLevel level, BlockPos heart) {
        BlockPos at = heart.m_7949_();
        // The cube is removed only if the centre still holds a SpiritualEnergyCubeBlock that is
        // not immortal; the blast goes ahead either way.
        if (level.m_8055_(at).m_60734_() instanceof SpiritualEnergyCubeBlock && !ImmortalBlocks.isImmortal(level.m_8055_(at))) {
            level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
        }
        // A negative configured radius is clamped to 0, which carves just the centre block.
        int radius = Math.max(0, SpiritRules.blastRadius);
        level.m_5594_(null, at, SoundEvents.f_11913_, SoundSource.BLOCKS, LOUDNESS, 0.6F);
        // Particle spread scales with the radius, so radius 8 spreads 2.0 on each axis.
        level.m_8767_(ParticleTypes.f_123812_, at.m_123341_() + 0.5D, at.m_123342_() + 0.5D, at.m_123343_() + 0.5D, 10, radius / 4.0D, radius / 4.0D, radius / 4.0D, 0.0D);
        // Entities are hit immediately, before any block of the sphere has been carved.
        harm(level, at, radius);
        CARVINGS.computeIfAbsent(level.m_46472_(), k -> new ArrayDeque<>()).add(new Carving(at, radius));
    }

    static void harm(ServerLevel level, BlockPos heart, int radius) {
        Vec3 centre = Vec3.m_82512_(heart);
        // The box is a cube of half-width radius, so entities in its corners lie farther than
        // radius; SpiritRules.harm decides what they take at that distance, and a non-positive
        // result skips them.
        AABB reach = new AABB(heart).m_82400_(radius);
        for (LivingEntity living : level.m_45976_(LivingEntity.class, reach)) {
            double distance = living.m_20182_().m_82554_(centre);
            float harm = SpiritRules.harm(SpiritRules.blastDamage, distance, radius);
            if (harm <= 0.0F) {
                continue;
            }
            living.m_6469_(level.m_269111_().m_269036_(null, null), harm);
            double throwing = SpiritRules.thrown(SpiritRules.blastThrowTenths, distance, radius);
            Vec3 away = living.m_20182_().m_82546_(centre);
            // When the offset from the centre is near zero there is no usable direction, so a
            // fixed upward vector is used instead of normalising it.
            Vec3 way = away.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 1.0D, 0.0D) : away.m_82541_();
            // The push is added to the entity's current velocity rather than replacing it, with
            // its strength from SpiritRules.thrown.
            living.m_20256_(living.m_20184_().m_82549_(way.m_82490_(throwing)));
            living.f_19864_ = true;
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Acts once per tick at the END phase and only for server levels.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        ArrayDeque<Carving> queue = CARVINGS.get(level.m_46472_());
        if (queue == null || queue.isEmpty()) {
            return;
        }
        // Only the head carving advances; a later blast waits until the earlier one has finished
        // its whole sphere.
        Carving carving = queue.peek();
        // The budget is at least 1, so a zero or negative blastBlocksPerTick cannot stall the
        // queue.
        if (carving.carve(level, Math.max(1, SpiritRules.blastBlocksPerTick))) {
            queue.poll();
            sweep(level, carving.heart, carving.radius);
        }
    }

    static void sweep(ServerLevel level, BlockPos heart, int radius) {
        Vec3 centre = Vec3.m_82512_(heart);
        for (ItemEntity item : level.m_45976_(ItemEntity.class, new AABB(heart).m_82400_(radius))) {
            // Trims the cubic box to the sphere, measuring from the centre of the heart block.
            if (item.m_20182_().m_82554_(centre) > radius) {
                continue;
            }
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item.m_32055_().m_41720_());
            // An item survives if SpiritRules.itemSurvives accepts its registry id part, or if it
            // is immortal and ImmortalRules.itemSurvives(4) passes; every other item is discarded.
            // An item with a null id can only survive through the immortal check.
            if ((id != null && SpiritRules.itemSurvives(id.m_135827_()))
                    || (ImmortalBlocks.isImmortal(item.m_32055_()) && ImmortalRules.itemSurvives(4))) {
                continue;
            }
            item.m_146870_();
        }
    }

    static void strike(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            return;
        }
        if (ImmortalRules.kept(ImmortalBlocks.isImmortal(state), 0)) {
            return;
        }
        // Liquids bypass grading: they are removed only when blastBreaksBlocks is on and are
        // otherwise left in place.
        if (state.m_60734_() instanceof LiquidBlock) {
            if (SpiritRules.blastBreaksBlocks) {
                unmake(level, pos);
            }
            return;
        }
        // Only the outcomes break and scar are acted on below; any other string leaves the block
        // standing.
        String outcome = SpiritRules.struck(false, state.m_60800_(level, pos), state.m_60734_().m_7325_(), BlastGrades.gradeOf(state.m_60734_()), SpiritRules.gradeOutcomes, SpiritRules.blastBreaksBlocks);
        if ("scar".equals(outcome)) {
            // A scar is handed to the level's SpiritScars, whose result turns it into break or
            // hold.
            outcome = SpiritScars.of(level).strike(level, pos, state) ? "break" : "hold";
        }
        if ("break".equals(outcome)) {
            unmake(level, pos);
        }
    }

    static void unmake(ServerLevel level, BlockPos pos) {
        // The block entity at pos is cleared through Clearable before the block state is replaced.
        Clearable.m_18908_(level.m_7702_(pos));
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
    }

    // Walks the sphere a budget of blocks per tick, resuming where the previous tick stopped.
    static final class Carving {
        final BlockPos heart;
        final int radius;
        /**
         * Cursor within the bounding cube, with dz varying fastest and dx slowest; dx moving past
         * radius marks the whole cube as visited.
         */
        private int dx;
        private int dy;
        private int dz;

        Carving(BlockPos heart, int radius) {
            this.heart = heart;
            this.radius = radius;
            this.dx = -radius;
            this.dy = -radius;
            this.dz = -radius;
        }

        /**
         * Returns true once every offset has been visited. The budget is spent only on offsets
         * inside the sphere, including ones that fail the level checks, while cube corners outside
         * the sphere cost nothing.
         */
        boolean carve(ServerLevel level, int budget) {
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            int left = budget;
            while (dx <= radius) {
                // Long arithmetic keeps the squared sum from overflowing for large radii; for
                // radius 2, offset (1,1,1) gives 3 <= 4 and is struck, while (2,1,0) gives 5 and
                // is passed over.
                if ((long) dx * dx + (long) dy * dy + (long) dz * dz <= (long) radius * radius) {
                    at.m_122178_(heart.m_123341_() + dx, heart.m_123342_() + dy, heart.m_123343_() + dz);
                    // Positions failing either level check get no strike but still count against
                    // the budget, so the carve moves on past them instead of waiting.
                    if (!level.m_151570_(at) && level.m_46749_(at)) {
                        strike(level, at.m_7949_());
                    }
                    left--;
                }
                // The cursor advances before the budget check, so after a break it already points
                // at the next unvisited offset and the next tick resumes there.
                dz++;
                if (dz > radius) {
                    dz = -radius;
                    dy++;
                    if (dy > radius) {
                        dy = -radius;
                        dx++;
                    }
                }
                if (left <= 0) {
                    break;
                }
            }
            return dx > radius;
        }
    }
}
