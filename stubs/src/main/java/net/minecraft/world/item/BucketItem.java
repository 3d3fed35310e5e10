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

    /** Forge: a bucket stack is a one-bucket fluid handler. */
    @Override
    public net.minecraftforge.common.capabilities.ICapabilityProvider initCapabilities(ItemStack stack, net.minecraft.nbt.CompoundTag nbt) {
        return new net.minecraftforge.fluids.capability.wrappers.FluidBucketWrapper(stack);
    }

    /** Forge: the fluid this bucket holds. */
    public Fluid getFluid() { return fluid.get(); }

    /** Pours the fluid into the block looked at (or the one before it); an empty bucket is left unless building instantly. */
    @Override
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { // use
        ItemStack held = player.m_21120_(hand);
        Fluid poured = getFluid();
        if (poured == null || poured.m_6759_()) return net.minecraft.world.InteractionResultHolder.m_19098_(held);
        net.minecraft.world.phys.BlockHitResult hit = m_41435_(level, player, net.minecraft.world.level.ClipContext.Fluid.NONE);
        if (hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.BLOCK) return net.minecraft.world.InteractionResultHolder.m_19098_(held);
        net.minecraft.core.BlockPos at = level.m_8055_(hit.m_82425_()).m_247087_() ? hit.m_82425_() : hit.m_82425_().m_121945_(hit.m_82434_());
        if (!level.m_8055_(at).m_247087_()) return net.minecraft.world.InteractionResultHolder.m_19100_(held);
        level.m_7731_(at, poured.m_76145_().m_76188_(), 11);
        ItemStack left = player.m_150110_().f_35937_ ? held : new ItemStack(Items.f_42446_);
        return net.minecraft.world.InteractionResultHolder.m_19092_(left, level.m_5776_());
    }
}
