/*
 * Tracks which block positions hold a shield emitter in each level, and uses that registry to cut
 * blocks and entities out of explosions. Emitters report themselves through stands and falls.
 * standing() narrows the registry to loaded, raised emitters and prunes stale entries as it goes,
 * and onBlast walks those shields for each detonation. The map is static and keyed by the level's
 * key, so one registry serves every level and outlives any single level object.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps the positions of standing shield emitters per dimension and keeps
 *  explosions out of the space they hold. */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Shields {

    private Shields() {}

    /**
     * Holds only what stands() added, less what falls() or pruning in standing() took out.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> STANDING = new HashMap<>();

    static void stands(Level level, BlockPos pos) {
        // The level's set is created on first use. Registering the same position twice leaves one
        // entry, because it is a set.
        STANDING.computeIfAbsent(level.m_46472_(), k -> new HashSet<>()).add(pos.m_7949_());
    }

    static void falls(Level level, BlockPos pos) {
        Set<BlockPos> here = STANDING.get(level.m_46472_());
        // Does nothing for a level that never registered a position.
        if (here != null) here.remove(pos);
    }

    /** The shields that are up in this level. Entries that no longer hold a
     *  raised emitter are dropped as they are found. */
    static List<ShieldEmitterBlockEntity> standing(Level level) {
        Set<BlockPos> here = STANDING.get(level.m_46472_());
        if (here == null || here.isEmpty()) return List.of();
        List<ShieldEmitterBlockEntity> up = new ArrayList<>();
        // Iterates over a copy because stale entries are removed from the live set inside the
        // loop.
        for (BlockPos pos : List.copyOf(here)) {
            // Unloaded positions are skipped, not dropped.
            if (!level.m_46749_(pos)) continue;
            if (level.m_7702_(pos) instanceof ShieldEmitterBlockEntity shield
                    && shield.up()) {
                up.add(shield);
            } else {
                // A loaded position whose block entity is missing, of another type or not up is
                // forgotten, and it returns only through another stands() call.
                here.remove(pos);
            }
        }
        return up;
    }

    @SubscribeEvent
    public static void onBlast(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        if (level.f_46443_ || !BlackTechShields.registered()) return;
        Vec3 at = event.getExplosion().getPosition();
        // A shield that holds the blast's centre does not stop it; any other
        // strips the blocks and entities it holds from the blast.
        for (ShieldEmitterBlockEntity shield : standing(level)) {
            if (shield.holds(at)) continue;
            var blocks = event.getAffectedBlocks();
            var ents = event.getAffectedEntities();
            // Counted before filtering so each shield can tell whether it removed anything. When
            // several shields strip the same blast in turn, each is charged only if it took out
            // something the earlier ones had left.
            int before = blocks.size() + ents.size();
            blocks.removeIf(p -> shield.holds(Vec3.m_82512_(p)));
            ents.removeIf(e -> shield.holds(e.m_20182_()));
            // Charged only when the shield actually kept something out.
            if (blocks.size() + ents.size() < before) {
                shield.blast(event.getExplosion().m_252906_());
            }
        }
    }
}
