package com.teldavo.blacktech.content;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Wire block predicates.
 */
public interface WireBlock {
    /** This wire's current tier. */
    int current();

    /** True when this wire is at the given current. */
    default boolean carriesCurrent(int current) { return current() == current; }

    /** This wire's grade. */
    int grade();

    /** Whether this wire joins the neighbouring block on that side. */
    boolean meets(BlockState neighbour, Direction into);

    /** Whether current passes to the neighbouring block on that side. */
    boolean carries(BlockState neighbour, Direction into);
}
