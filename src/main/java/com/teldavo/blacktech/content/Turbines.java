/*
 * Reads the world for the turbine engine and keeps a per-level record of the turbines that stand.
 * blocks(level) turns positions into kinds through kind(). find() hands that view to
 * TurbineRules.find, then checks a whole result's body against every recorded turbine except its
 * own. stand, fall and others write and read that shared record under the class lock. The fluid
 * checks decide which fluids may drive a turbine, either by tag or by a diluted-water grade taken
 * from the fluid's registry id.
 */
package com.teldavo.blacktech.content;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The world-touching half of the turbine: reading blocks and fluids, and keeping track of which
 * turbines stand.
 *
 * <p>Whether a block is a turbine part is decided by the block itself, not by this class - see
 * {@link TurbinePart}.
 */
public final class Turbines {

    private Turbines() {}

    public static final int READ_TICKS = 20;

    // --- signs ----------------------------------------------------------------------------

    /** Any steam, by the forge tag. */
    public static final TagKey<Fluid> STEAM =
            TagKey.m_203882_(Registries.f_256808_, new ResourceLocation("forge", "steam"));

    /** Any spiritual steam. */
    public static final TagKey<Fluid> SPIRIT_STEAM =
            TagKey.m_203882_(Registries.f_256808_, new ResourceLocation("teldavo_black_tech", "spirit_steam"));

    // --- reading the structure ------------------------------------------------------------

    /** What one block is, when the only thing asked of it is what it can build a turbine out of. */
    public static int kind(BlockState state) {
        // A block that implements TurbinePart is asked first, so a part is never classed by the
        // checks below. Every other state not caught by m_60795_ reads as 8.
        if (state.m_60734_() instanceof TurbinePart part) return part.turbineKind();
        if (state.m_60795_()) return 0;
        return 8;
    }

    /**
     * The world as the engine reads it. A cell not yet loaded reads as a kind of its own, so a
     * turbine is only found whole inside ground that is already there.
     */
    public static TurbineRules.Blocks blocks(Level level) {
        return (x, y, z) -> {
            BlockPos pos = new BlockPos(x, y, z);
            // Checked before the state is read, so an unloaded cell always reports 9 and never
            // reaches kind().
            if (!level.m_46749_(pos)) return 9;
            return kind(level.m_8055_(pos));
        };
    }

    /**
     * The turbine that one valve turns.
     *
     * <p>A whole turbine whose body overlaps another turbine already standing is handed back
     * marked as overlapping (21), with its parts still counted.
     */
    public static TurbineRules.Found find(Level level, BlockPos valve) {
        TurbineRules.Found found = TurbineRules.find(blocks(level), valve.m_123341_(), valve.m_123342_(),
                valve.m_123343_(), MachineNumbers.turbineReach);
        // A result that is not whole skips the overlap test and goes back untouched.
        if (!found.whole()) return found;

        FormationRules.Box box = box(found);
        BlockPos first = new BlockPos(found.firstX(), found.firstY(), found.firstZ());
        // others() leaves out the entry keyed by this turbine's own first corner, so a turbine
        // already recorded is never counted as overlapping itself.
        for (FormationRules.Box other : others(level, first)) {
            if (FormationRules.overlaps(box, other)) {
                // The first overlap found decides. The result keeps its body, outlet and part
                // counts, but its turbine becomes one of kind 21. Its offsets are the first corner
                // relative to the body origin, so firstX 12 with x 10 gives 2.
                TurbineRules.Turbine turbine = found.turbine();
                return new TurbineRules.Found(found.x(), found.y(), found.z(),
                        found.sizeX(), found.sizeY(), found.sizeZ(),
                        found.outX(), found.outY(), found.outZ(),
                        new TurbineRules.Turbine(21,
                                found.firstX() - found.x(),
                                found.firstY() - found.y(),
                                found.firstZ() - found.z(),
                                turbine.shafts(), turbine.coils(), turbine.vents(),
                                turbine.valves(), turbine.ports()),
                        found.firstX(), found.firstY(), found.firstZ());
            }
        }
        // Reached only when the turbine is whole and clear of every other recorded turbine.
        return found;
    }

    /** Where a found turbine's body is. */
    public static FormationRules.Box box(TurbineRules.Found found) {
        return new FormationRules.Box(found.x(), found.y(), found.z(),
                found.sizeX(), found.sizeY(), found.sizeZ());
    }

    // --- reading the fluid ----------------------------------------------------------------

    /**
     * Whether {@code fluid} may turn a turbine: spiritual steam, any steam, or one of the diluted
     * waters from {@code teldavo_realm_expansion}.
     */
    public static boolean isSteam(Fluid fluid) {
        // Null and the f_76191_ fluid are refused before any tag lookup. After that, the
        // spirit-steam tag, the forge steam tag or a diluted grade of 0 or more each suffices.
        return fluid != null && fluid != Fluids.f_76191_
                && (fluid.m_205067_(SPIRIT_STEAM) || fluid.m_205067_(STEAM) || dilutedGrade(fluid) >= 0);
    }

    /** The diluted waters, in grade order. */
    public static final List<String> DILUTED = List.of(
            "diluted_spiritual_water", "diluted_low_spiritual_water",
            "diluted_mid_spiritual_water", "diluted_high_spiritual_water",
            "diluted_top_spiritual_water", "diluted_supreme_spiritual_water");

    /** The grade of the dilution {@code fluid} is, or -1 when it is not one of them. */
    public static int dilutedGrade(Fluid fluid) {
        if (fluid == null || fluid == Fluids.f_76191_) return -1;
        // A fluid with no registry id, or whose id lies outside teldavo_realm_expansion, has no
        // grade.
        ResourceLocation id = ForgeRegistries.FLUIDS.getKey(fluid);
        if (id == null || !"teldavo_realm_expansion".equals(id.m_135827_())) return -1;
        String path = id.m_135815_();
        // The flowing form shares its still form's grade. diluted_mid_spiritual_water_flowing
        // loses the suffix and finds index 2 in DILUTED, while a path not in the list gives
        // indexOf's -1.
        if (path.endsWith("_flowing")) path = path.substring(0, path.length() - "_flowing".length());
        return DILUTED.indexOf(path);
    }

    /** Whether {@code fluid} is spiritual steam. */
    public static boolean isSpiritSteam(Fluid fluid) {
        return fluid != null && fluid != Fluids.f_76191_ && fluid.m_205067_(SPIRIT_STEAM);
    }

    // ===== the turbines that are standing =============================================================
    //
    // Each formed turbine is recorded here per level, keyed by its first corner, so that a turbine
    // found later can be kept from overlapping one that already stands.

    private static final Map<Level, Map<BlockPos, FormationRules.Box>> FORMED = new WeakHashMap<>();

    /**
     * FORMED holds each level weakly, so a level's record goes once the level itself is collected.
     * All three methods lock on the class because the outer and inner maps are plain
     * unsynchronized collections. Recording the same first corner again replaces its box.
     */
    static synchronized void stand(Level level, BlockPos first, FormationRules.Box box) {
        FORMED.computeIfAbsent(level, l -> new HashMap<>()).put(first.m_7949_(), box);
    }

    static synchronized void fall(Level level, BlockPos first) {
        Map<BlockPos, FormationRules.Box> standing = FORMED.get(level);
        // Removing a turbine that was never recorded, or on a level with no record, does nothing.
        if (standing != null) standing.remove(first);
    }

    static synchronized java.util.List<FormationRules.Box> others(Level level, BlockPos first) {
        Map<BlockPos, FormationRules.Box> standing = FORMED.get(level);
        // Always a new list, so the caller may keep or change it without touching the record.
        java.util.List<FormationRules.Box> boxes = new java.util.ArrayList<>();
        if (standing == null) return boxes;
        for (Map.Entry<BlockPos, FormationRules.Box> entry : standing.entrySet()) {
            // Keys are compared with equals, so any BlockPos with the same coordinates counts as
            // the same turbine.
            if (!entry.getKey().equals(first)) boxes.add(entry.getValue());
        }
        return boxes;
    }
}
