/*
 * Block entity that holds a rotor's pace and reach, saves them, and sends them to clients whenever
 * turn changes them. It also gives callers two per-tick helpers that are not saved: a vent cache
 * refreshed on an interval, and a latch that lets steam out once per tick. Pace is held to 1–10
 * and reach to at least 1 by both turn and the getters, so loaded values outside those ranges are
 * still reported clamped.
 */
package com.teldavo.blacktech.content;

import java.util.function.LongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The rotor shaft's pace and reach, synced to clients, with the vent look-ups and steam timing cached per tick.
 */
public class RotorShaftBlockEntity extends BlockEntity {

    private static final String TAG_PACE = "Pace";
    private static final String TAG_REACH = "Reach";
    private static final String TAG_SPAN = "Span";

    /**
     * Stored as given; pace() clamps on read because a loaded value is not clamped.
     */
    private int pace = 1;
    private int reach = 1;

    /** The vents the last look found, kept between looks. Not stored: after a load the first call looks again. */
    private long[] ventsSeen = new long[0];
    /**
     * MIN_VALUE means never looked, which forces the first call to look.
     */
    private long ventsLookedAt = Long.MIN_VALUE;
    /** The tick steam was last let out. */
    private long steamLetAt = Long.MIN_VALUE;

    public RotorShaftBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechFormations.ROTOR_SHAFT_TYPE.get(), pos, state);
    }

    /** The pace, kept between 1 and 10. */
    public int pace() {
        return Math.max(1, Math.min(10, pace));
    }

    /** The vents seen, looked up again at most once per {@code every} ticks, or when time has run backwards. */
    public long[] ventsSeen(long now, int every, LongFunction<long[]> look) {
        // With every 20 and a look at 100, ticks 101–119 return the cache and 120 looks again; an
        // earlier tick such as 90 also looks. An every of 0 or less looks on each call.
        if (ventsLookedAt == Long.MIN_VALUE || now < ventsLookedAt || now - ventsLookedAt >= every) {
            // The array handed back is the cached one itself, shared with later callers until the
            // next look.
            ventsSeen = look.apply(now);
            ventsLookedAt = now;
        }
        return ventsSeen;
    }

    /** True for the first call at a tick, false for any further one at the same tick. */
    public boolean steamDue(long now) {
        // A second call at the same tick is refused, so steam goes out once per tick however many
        // callers ask.
        if (now == steamLetAt) return false;
        steamLetAt = now;
        return true;
    }

    /** How far the rotor reaches, in blocks, at least 1. */
    public int reach() {
        return Math.max(1, reach);
    }

    /**
     * Sets the pace and reach. An unchanged pair does nothing, so clients are not resent the same state.
     */
    void turn(int newPace, int newReach) {
        int p = Math.max(1, Math.min(10, newPace));
        int s = Math.max(1, newReach);
        // The comparison uses the clamped values, so turn(15, 0) when pace is 10 and reach is 1
        // does nothing.
        if (p == pace && s == reach) return;
        pace = p;
        reach = s;
        // Marks the block entity changed so the new pair is saved.
        m_6596_();
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            // Flag 2 sends the block update to clients, which then get the update tag and packet
            // below.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(TAG_PACE, pace);
        tag.m_128405_(TAG_REACH, reach);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing pace defaults to 1; any stored value is accepted here and clamped later by
        // pace().
        pace = tag.m_128441_(TAG_PACE) ? tag.m_128451_(TAG_PACE) : 1;
        // Older saves hold a span instead of a reach; the reach is twice the span.
        reach = tag.m_128441_(TAG_REACH) ? tag.m_128451_(TAG_REACH)
                : tag.m_128441_(TAG_SPAN) ? 2 * tag.m_128451_(TAG_SPAN) : 1;
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag is the full saved tag, so clients receive both pace and reach.
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** Widened by half the reach on each horizontal side, so the rotor is not culled. */
    @Override
    public AABB getRenderBoundingBox() {
        // Reach 6 widens the box by 4 blocks on each horizontal side, 3 for half the reach plus 1;
        // the vertical size stays one block.
        double out = reach() / 2.0D + 1.0D;
        return new AABB(f_58858_).m_82377_(out, 0.0D, out);
    }
}
