/*
 * An immutable identity for a fluid plus its tag, without the amount, used where stacks must be
 * compared or hashed, and turned back into a stack of any amount. The tag is copied both in and
 * out, so neither the source stack nor a stack made from the key can change it.
 */
package com.teldavo.blacktech.content;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;

/**
 * A fluid and its tag, without any amount, to tell two fluids apart.
 */
public final class FluidKey {

    private final Fluid fluid;
    private final CompoundTag data;
    /**
     * Cached, since neither field changes after construction.
     */
    private final int hash;

    private FluidKey(Fluid fluid, CompoundTag data) {
        this.fluid = fluid;
        // An empty tag is stored as null, so a stack with an empty tag and one with no tag give
        // equal keys.
        this.data = data == null || data.m_128456_() ? null : data.m_6426_();
        this.hash = Objects.hash(fluid, this.data);
    }

    public static FluidKey of(FluidStack stack) {
        if (stack == null || stack.isEmpty()) {
            // Null and empty stacks have no key, and callers get null.
            return null;
        }
        return new FluidKey(stack.getFluid(), stack.getTag());
    }

    public Fluid fluid() {
        return fluid;
    }

    /** A fresh stack of the fluid this key names, the amount clamped to an int. */
    public FluidStack stack(long amount) {
        // Clamped to 0..Integer.MAX_VALUE: 5_000_000_000 becomes 2147483647, and zero or a
        // negative amount gives the empty stack.
        int held = (int) Math.max(0, Math.min(Integer.MAX_VALUE, amount));
        return held <= 0 ? FluidStack.EMPTY
                : new FluidStack(fluid, held, data == null ? null : data.m_6426_());
    }

    @Override
    public boolean equals(Object other) {
        // Fluids compare by identity and tags by content.
        return this == other || other instanceof FluidKey key
                && fluid == key.fluid
                && Objects.equals(data, key.data);
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
