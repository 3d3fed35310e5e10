/*
 * Holds one carried stack with its route and per-hop motion state, and converts it to and from
 * CompoundTag. save writes every field, adding the waiting pair only when set. shown writes a
 * smaller display tag: the stack from m_255036_(1), the current hop's sides, entry time, ticks and
 * the waiting flag. load rebuilds a Parcel from a save tag and clamps some values. way and at
 * together give the current cell through wayAt.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * A parcel: an item stack travelling along a planned route of cells.
 *
 * <p>The route is a list of packed block positions, and an index says which step of the
 * route it has reached. Moving it advances the index by one; at the last step it has
 * arrived.
 */
public final class Parcel {

    /**
     * These keys are shared by save, shown and load, so a display tag uses a subset of the keys in
     * a full save.
     */
    static final String TAG_STACK = "Stack";
    static final String TAG_WAY = "Way";
    static final String TAG_AT = "At";
    static final String TAG_END = "End";
    static final String TAG_FROM = "From";
    static final String TAG_TO = "To";
    static final String TAG_ENTERED = "Entered";
    static final String TAG_TICKS = "Ticks";
    static final String TAG_ORIGIN = "Origin";
    static final String TAG_ORIGIN_FACE = "OriginFace";
    static final String TAG_WAITING = "Waiting";
    static final String TAG_RETRY = "Retry";

    /** The items being carried. */
    ItemStack stack;

    /** The planned route, as packed block positions. */
    long[] way = new long[0];

    /** Index of the current step along the route. */
    int at;

    /**
     * Stored and restored through its m_122411_ value like from and to; nothing else in this class
     * reads it.
     */
    Direction end = Direction.NORTH;

    /** The side it entered the current cell from. */
    Direction from = Direction.NORTH;

    /** The side it leaves the current cell by. */
    Direction to = Direction.SOUTH;

    /**
     * Saved as a long and also sent by shown; ticks starts at 1, and load raises stored values
     * below 1 to 1, so it is never zero after a load.
     */
    long enteredAt;

    int ticks = 1;

    /** Packed position it was sent from, and the face it left by. */
    long origin;
    Direction originFace = Direction.NORTH;

    /** Whether it is held up, and the time at which it tries again. */
    boolean waiting;
    /**
     * When waiting is false, save writes neither TAG_WAITING nor TAG_RETRY.
     */
    long retryAt;

    Parcel(ItemStack stack) {
        this.stack = stack;
    }

    /** The cell at the given step of the route. */
    BlockPos wayAt(int index) {
        // No bounds check: index must lie in 0 to way.length - 1, or the array access throws.
        return BlockPos.m_122022_(way[index]);
    }

    boolean atEnd() {
        // Example: a route of 3 cells ends at index 2, so at 2 or more counts as arrived; an empty
        // route gives -1, so it is at its end at once.
        return at >= way.length - 1;
    }

    BlockPos originPos() {
        return BlockPos.m_122022_(origin);
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // The stack is written as a nested tag, which load reads back with ItemStack.m_41712_.
        tag.m_128365_(TAG_STACK, stack.m_41739_(new CompoundTag()));
        tag.m_128388_(TAG_WAY, way);
        tag.m_128405_(TAG_AT, at);
        tag.m_128405_(TAG_END, end.m_122411_());
        tag.m_128405_(TAG_FROM, from.m_122411_());
        tag.m_128405_(TAG_TO, to.m_122411_());
        tag.m_128356_(TAG_ENTERED, enteredAt);
        tag.m_128405_(TAG_TICKS, ticks);
        tag.m_128356_(TAG_ORIGIN, origin);
        tag.m_128405_(TAG_ORIGIN_FACE, originFace.m_122411_());
        // The waiting state is written only when set.
        if (waiting) {
            tag.m_128379_(TAG_WAITING, true);
        }
        // This repeats the test above, so TAG_RETRY is written exactly when TAG_WAITING is.
        if (waiting) {
            tag.m_128356_(TAG_RETRY, retryAt);
        }
        return tag;
    }

    /** What is sent for display: a single item and its current hop. */
    CompoundTag shown() {
        CompoundTag tag = new CompoundTag();
        // Only display fields go into this tag; route, origin and retry time stay out.
        tag.m_128365_(TAG_STACK, stack.m_255036_(1).m_41739_(new CompoundTag()));
        tag.m_128405_(TAG_FROM, from.m_122411_());
        tag.m_128405_(TAG_TO, to.m_122411_());
        tag.m_128356_(TAG_ENTERED, enteredAt);
        tag.m_128405_(TAG_TICKS, ticks);
        if (waiting) {
            tag.m_128379_(TAG_WAITING, true);
        }
        return tag;
    }

    static Parcel load(CompoundTag tag) {
        ItemStack stack = ItemStack.m_41712_(tag.m_128469_(TAG_STACK));
        // An empty stack makes load return null rather than a Parcel, so callers must handle null.
        if (stack.m_41619_()) {
            return null;
        }
        Parcel parcel = new Parcel(stack);
        parcel.way = tag.m_128467_(TAG_WAY);
        // at is clamped to 0 from below but not to the route length, so a stored index past the
        // end still counts as atEnd.
        parcel.at = Math.max(0, tag.m_128451_(TAG_AT));
        // Directions are rebuilt from the same integer values that save wrote.
        parcel.end = Direction.m_122376_(tag.m_128451_(TAG_END));
        parcel.from = Direction.m_122376_(tag.m_128451_(TAG_FROM));
        parcel.to = Direction.m_122376_(tag.m_128451_(TAG_TO));
        parcel.enteredAt = tag.m_128454_(TAG_ENTERED);
        parcel.ticks = Math.max(1, tag.m_128451_(TAG_TICKS));
        parcel.origin = tag.m_128454_(TAG_ORIGIN);
        parcel.originFace = Direction.m_122376_(tag.m_128451_(TAG_ORIGIN_FACE));
        parcel.waiting = tag.m_128471_(TAG_WAITING);
        parcel.retryAt = tag.m_128454_(TAG_RETRY);
        return parcel;
    }
}
