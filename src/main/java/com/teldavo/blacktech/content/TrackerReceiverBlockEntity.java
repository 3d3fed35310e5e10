/*
 * Holds the id of one tracked beast and answers sensor readings about it from the level's saved
 * roster. Use moves the id on to the next record or lists them all, and readings look the id up
 * again on every call. Because of that, readings follow the roster's latest data and fall back to
 * none once the beast has left it. Only the id is saved with the block.
 */
package com.teldavo.blacktech.content;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A receiver following one tracked beast. It keeps the beast by {@link UUID} and looks it up
 * again in the saved list each time.
 */
public class TrackerReceiverBlockEntity extends BlockEntity implements SensorReading {
    /**
     * Tag key for the followed id; it is absent when nothing is followed.
     */
    private static final String TAG_FOLLOWING = "Following";

    /** The beast being followed, by id; null until one is picked. */
    private UUID following;

    public TrackerReceiverBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechSensors.RECEIVER_TYPE.get(), pos, state);
    }

    /**
     * Where the followed beast stands in the saved list, or {@code -1} when none is followed or it
     * is no longer tracked.
     */
    private int place(List<TrackedBeasts.Beast> beasts) {
        if (following == null) {
            return -1;
        }
        // Linear search by id; the first match wins.
        for (int i = 0; i < beasts.size(); i++) {
            if (following.equals(beasts.get(i).id())) {
                return i;
            }
        }
        return -1;
    }

    private TrackedBeasts.Beast followed(ServerLevel server) {
        List<TrackedBeasts.Beast> beasts = TrackedBeasts.of(server);
        // SensorRules.followed turns the place and the roster size into an index; a negative
        // result means there is nothing to read.
        int at = SensorRules.followed(place(beasts), beasts.size());
        return at < 0 ? null : beasts.get(at);
    }

    /** Sneaking lists every tracked beast; otherwise the receiver moves on to the next beast. */
    void use(Player player, boolean sneaking) {
        if (!(f_58857_ instanceof ServerLevel server)) {
            return;
        }
        // Distances and compass points are measured from the centre of the block.
        Vec3 here = Vec3.m_82512_(f_58858_);
        if (sneaking) {
            TrackedBeasts.tell(player, server, here);
            return;
        }
        String ns = "teldavo_black_tech";
        List<TrackedBeasts.Beast> beasts = TrackedBeasts.of(server);
        // The next place is chosen from the current one and the roster size; a negative result
        // means there is no beast to follow.
        int next = SensorRules.nextFollowed(place(beasts), beasts.size());
        if (next < 0) {
            player.m_5661_(Component.m_237115_("message." + ns + ".tracker.none")
                    .m_130940_(ChatFormatting.GRAY), false);
            return;
        }
        following = beasts.get(next).id();
        // Marks the block entity changed so the new id is saved.
        m_6596_();
        player.m_5661_(Component.m_237110_("message." + ns + ".tracker.following",
                TrackedBeasts.line(beasts.get(next), here, server.m_46467_()))
                .m_130940_(ChatFormatting.AQUA), false);
    }

    /** The three readings this receiver offers. */
    @Override
    public boolean offersReading(String reading) {
        return "track_distance".equals(reading) || "track_health".equals(reading)
                || "track_seen".equals(reading);
    }

    /**
     * "track_seen": whether the followed beast is in sight; "track_health": its health and
     * maximum; "track_distance": its distance in blocks from this receiver.
     */
    @Override
    public ScreenSources.Reading sensorReading(String reading) {
        // A reading this receiver does not offer is turned away before the roster is read.
        if (!offersReading(reading)) {
            return ScreenSources.Reading.none(2);
        }
        if (!(f_58857_ instanceof ServerLevel server)) {
            return ScreenSources.Reading.none(5);
        }
        TrackedBeasts.Beast beast = followed(server);
        // A beast dropped from the roster, or none picked yet, reads as none rather than stale
        // data.
        if (beast == null) {
            return ScreenSources.Reading.none(5);
        }
        if ("track_seen".equals(reading)) {
            // Here the fallen flag is passed to inSight, unlike line, which handles fallen records
            // itself.
            return ScreenSources.Reading.yes(
                    SensorRules.inSight(beast.seen(), server.m_46467_(), beast.fallen()));
        }
        if ("track_health".equals(reading)) {
            return ScreenSources.Reading.of(
                    BeastScanRules.health(beast.health()),
                    BeastScanRules.health(beast.most()));
        }
        // Distance runs from the block centre to the record's last known position; the second
        // value is always 0.
        Vec3 here = Vec3.m_82512_(f_58858_);
        return ScreenSources.Reading.of(SensorRules.blocksAway(
                beast.x() - here.f_82479_, beast.y() - here.f_82480_, beast.z() - here.f_82481_), 0L);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Nothing is written while unfollowed, so the load below reads null back.
        if (following != null) {
            tag.m_128362_(TAG_FOLLOWING, following);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing key resets following to null rather than keeping the previous id.
        following = tag.m_128403_(TAG_FOLLOWING) ? tag.m_128342_(TAG_FOLLOWING) : null;
    }
}
