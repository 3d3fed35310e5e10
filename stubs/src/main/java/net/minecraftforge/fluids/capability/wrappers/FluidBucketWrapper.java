// Stand-in for Forge's `FluidBucketWrapper` (host): a bucket item as a one-bucket fluid handler. A full bucket is
// the bucket item of a source fluid (Fluid.getBucket); filling turns an empty bucket into it, draining back.
package net.minecraftforge.fluids.capability.wrappers;

import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reads the fluid from which item the container is and fills or drains by swapping in a new stack,
 * always exactly one bucket's volume, and only when the stack holds exactly one item.
 */
public class FluidBucketWrapper implements IFluidHandlerItem, ICapabilityProvider {
    private final LazyOptional<IFluidHandlerItem> holder = LazyOptional.of(() -> this);
    protected ItemStack container;

    public FluidBucketWrapper(ItemStack container) {
        this.container = container;
    }

    /** The source fluid whose bucket is this item, or null. */
    public static Fluid fluidOfBucket(Item item) {
        // The stub finds the fluid by scanning every registered fluid for a source whose bucket is
        // this item, unlike Forge, which asks the bucket item itself for its fluid.
        if (item == Items.f_42446_ || item == Items.f_41852_) return null;
        for (Fluid fluid : ForgeRegistries.FLUIDS.getValues()) {
            if (fluid != Fluids.f_76191_ && fluid.m_6859_() == item && fluid.m_7444_(fluid.m_76145_())) return fluid;
        }
        return null;
    }

    /** Whether this item is the empty bucket or some fluid's full bucket. */
    public static boolean isBucket(Item item) {
        return item == Items.f_42446_ || fluidOfBucket(item) != null;
    }

    @Override
    public ItemStack getContainer() {
        return container;
    }

    public FluidStack getFluid() {
        Fluid fluid = fluidOfBucket(container.m_41720_());
        return fluid == null ? FluidStack.EMPTY : new FluidStack(fluid, FluidType.BUCKET_VOLUME);
    }

    protected void setFluid(FluidStack fluidStack) {
        if (fluidStack.isEmpty()) container = new ItemStack(Items.f_42446_);
        else container = new ItemStack(fluidStack.getFluid().m_6859_());
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return getFluid();
    }

    @Override
    public int getTankCapacity(int tank) {
        return FluidType.BUCKET_VOLUME;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return true;
    }

    public boolean canFillFluidType(FluidStack fluid) {
        Item bucket = fluid.getFluid().m_6859_();
        return bucket != Items.f_41852_ && bucket != Items.f_42446_ && fluidOfBucket(bucket) != null;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (container.m_41613_() != 1 || resource.getAmount() < FluidType.BUCKET_VOLUME
                || container.m_41720_() != Items.f_42446_ || !getFluid().isEmpty() || !canFillFluidType(resource)) {
            return 0;
        }
        if (action.execute()) setFluid(resource);
        return FluidType.BUCKET_VOLUME;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (container.m_41613_() != 1 || resource.getAmount() < FluidType.BUCKET_VOLUME) return FluidStack.EMPTY;
        FluidStack fluidStack = getFluid();
        if (!fluidStack.isEmpty() && fluidStack.isFluidEqual(resource)) {
            if (action.execute()) setFluid(FluidStack.EMPTY);
            return fluidStack;
        }
        return FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        if (container.m_41613_() != 1 || maxDrain < FluidType.BUCKET_VOLUME) return FluidStack.EMPTY;
        FluidStack fluidStack = getFluid();
        if (!fluidStack.isEmpty()) {
            if (action.execute()) setFluid(FluidStack.EMPTY);
            return fluidStack;
        }
        return FluidStack.EMPTY;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction facing) {
        return ForgeCapabilities.FLUID_HANDLER_ITEM.orEmpty(capability, holder);
    }
}
