// Stand-in for Minecraft's `BucketItem` (host): only the members this mod calls.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.world.level.material.Fluid;

/** A bucket holding a fluid. */
public class BucketItem extends Item {
    private final Supplier<? extends Fluid> fluid;

    public BucketItem(Fluid fluid, Item.Properties properties) {
        this(() -> fluid, properties);
    }

    /** Forge: the fluid is looked up when first needed. */
    public BucketItem(Supplier<? extends Fluid> fluid, Item.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    /** Forge: the fluid this bucket holds. */
    public Fluid getFluid() { return fluid.get(); }
}
