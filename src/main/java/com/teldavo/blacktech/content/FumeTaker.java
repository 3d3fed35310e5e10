package com.teldavo.blacktech.content;

import net.minecraft.core.Direction;

/**
 * A machine that will take fume another machine pushes at it, asked by side.
 */
public interface FumeTaker {
    /**
     * Whether that side would take fume at all - asked without an amount.
     */
    boolean takesFume(Direction side);

    /**
     * How much of {@code amount} is taken in through that side.
     * Zero is a refusal.
     */
    long takeFume(Direction side, long amount);
}
