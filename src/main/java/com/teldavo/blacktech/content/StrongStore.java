package com.teldavo.blacktech.content;

import net.minecraft.core.Direction;

/**
 * A block that strong charge can be taken from.
 */
public interface StrongStore {

    /**
     * Takes up to {@code max} strong charge; with {@code simulate} nothing is changed. Returns the
     * amount taken.
     */
    long takeStrong(int count, Direction side, long max, boolean simulate);

    /** Whether strong charge can be taken through the given side. */
    boolean takesStrong(int count, Direction side);
}
