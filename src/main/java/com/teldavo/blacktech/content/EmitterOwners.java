/*
 * Records, per level, which player placed each block-entity block, keyed by the block position
 * packed to a long. Forge place and break events update it; both handlers run at lowest priority
 * and skip cancelled events. placer is the lookup for other code. The map is saved as three
 * parallel long arrays (position, high and low UUID bits), and load rebuilds it row by row. The
 * data is marked through m_77762_ only when the map actually changes.
 */
package com.teldavo.blacktech.content;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Remembers which player placed each block that has a block entity, keyed by
 * packed position, and forgets it when a player breaks the block.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EmitterOwners extends SavedData {
    public static final String NAME = "teldavo_black_tech_placed_by";

    static final String TAG_PLACES = "Places";
    static final String TAG_MOST = "Most";
    static final String TAG_LEAST = "Least";

    /**
     * One placer per position; a later placement there replaces the earlier one.
     */
    private final Map<Long, UUID> placers = new HashMap<>();

    public static EmitterOwners of(ServerLevel level) {
        // load and the no-argument constructor are the two factories passed with NAME.
        return level.m_8895_().m_164861_(EmitterOwners::load, EmitterOwners::new, NAME);
    }

    static EmitterOwners load(CompoundTag tag) {
        EmitterOwners out = new EmitterOwners();
        long[] places = tag.m_128467_(TAG_PLACES);
        long[] most = tag.m_128467_(TAG_MOST);
        long[] least = tag.m_128467_(TAG_LEAST);
        // Rows are read only as far as all three arrays reach.
        for (int i = 0; i < places.length && i < most.length && i < least.length; i++) {
            // A position repeated in the arrays keeps the UUID from its last row.
            out.placers.put(places[i], new UUID(most[i], least[i]));
        }
        return out;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // One pass fills all three arrays, so index i refers to the same entry in each; load
        // depends on that alignment.
        long[] places = new long[this.placers.size()];
        long[] most = new long[this.placers.size()];
        long[] least = new long[this.placers.size()];
        int i = 0;
        for (Map.Entry<Long, UUID> entry : this.placers.entrySet()) {
            places[i] = entry.getKey();
            most[i] = entry.getValue().getMostSignificantBits();
            least[i] = entry.getValue().getLeastSignificantBits();
            i++;
        }
        tag.m_128388_(TAG_PLACES, places);
        tag.m_128388_(TAG_MOST, most);
        tag.m_128388_(TAG_LEAST, least);
        return tag;
    }

    /** Who placed the block at {@code pos}, or null if nobody was recorded. */
    public UUID placer(BlockPos pos) {
        return this.placers.get(pos.m_121878_());
    }

    void placed(BlockPos pos, UUID player) {
        // put returns the previous placer, so the same player placing again at the same spot marks
        // nothing, while a new or different placer marks the data.
        if (!player.equals(this.placers.put(pos.m_121878_(), player))) {
            this.m_77762_();
        }
    }

    void broken(BlockPos pos) {
        // Breaking an unrecorded position changes nothing and marks nothing.
        if (this.placers.remove(pos.m_121878_()) != null) {
            this.m_77762_();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlacedByPlayer(BlockEvent.EntityPlaceEvent event) {
        // instanceof fails on null, so a placement with no entity is also ignored, as are client
        // levels and non-player placers.
        if (event.isCanceled()
                || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Player player)) {
            return;
        }
        if (!BlackTechEmitters.registered()) {
            return;
        }
        // Only placed states for which m_155947_() holds are recorded.
        if (event.getPlacedBlock().m_155947_()) {
            of(level).placed(event.getPos(), player.m_20148_());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBrokenByPlayer(BlockEvent.BreakEvent event) {
        if (event.isCanceled()
                || !BlackTechEmitters.registered()
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Unlike placing, any break clears the entry, whatever the block or the breaker.
        of(level).broken(event.getPos());
    }
}
