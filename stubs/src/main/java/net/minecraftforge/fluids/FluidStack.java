// Stand-in for Forge's `FluidStack` (host): an amount (millibuckets) of one fluid, with an optional NBT tag.
package net.minecraftforge.fluids;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.registries.ForgeRegistries;

public class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.f_76191_, 0);

    private final Fluid fluid;
    private int amount;
    private CompoundTag tag;
    private boolean isEmpty;

    public FluidStack(Fluid fluid, int amount) {
        // A null fluid is stored here as the empty fluid, which gives an empty stack; Forge's
        // FluidStack instead throws IllegalArgumentException for a null or unregistered fluid.
        this.fluid = fluid == null ? Fluids.f_76191_ : fluid;
        this.amount = amount;
        updateEmpty();
    }

    public FluidStack(Fluid fluid, int amount, CompoundTag nbt) {
        this(fluid, amount);
        if (nbt != null) tag = nbt.m_6426_();
    }

    public FluidStack(FluidStack stack, int amount) {
        this(stack.getFluid(), amount, stack.tag);
    }

    /** Reads FluidName / Amount / Tag; EMPTY when the fluid is unknown. */
    public static FluidStack loadFluidStackFromNBT(CompoundTag nbt) {
        if (nbt == null || !nbt.m_128425_("FluidName", 8)) return EMPTY;
        ResourceLocation name = ResourceLocation.m_135820_(nbt.m_128461_("FluidName"));
        Fluid fluid = name == null ? null : ForgeRegistries.FLUIDS.getValue(name);
        if (fluid == null || fluid == Fluids.f_76191_) return EMPTY;
        FluidStack stack = new FluidStack(fluid, nbt.m_128451_("Amount"));
        if (nbt.m_128425_("Tag", 10)) stack.tag = nbt.m_128469_("Tag");
        return stack;
    }

    public CompoundTag writeToNBT(CompoundTag nbt) {
        ResourceLocation name = ForgeRegistries.FLUIDS.getKey(getFluid());
        nbt.m_128359_("FluidName", name == null ? "minecraft:empty" : name.toString());
        nbt.m_128405_("Amount", amount);
        if (tag != null) nbt.m_128365_("Tag", tag);
        return nbt;
    }

    /** Writes fluid id, amount and tag (EMPTY as a single false). */
    public void writeToPacket(FriendlyByteBuf buf) {
        if (isEmpty()) {
            buf.writeBoolean(false);
            return;
        }
        buf.writeBoolean(true);
        buf.m_130085_(ForgeRegistries.FLUIDS.getKey(getFluid()));
        buf.m_130130_(getAmount());
        buf.m_130079_(tag);
    }

    public static FluidStack readFromPacket(FriendlyByteBuf buf) {
        if (!buf.readBoolean()) return EMPTY;
        Fluid fluid = ForgeRegistries.FLUIDS.getValue(buf.m_130281_());
        int amount = buf.m_130242_();
        CompoundTag tag = buf.m_130260_();
        if (fluid == null || fluid == Fluids.f_76191_) return EMPTY;
        return new FluidStack(fluid, amount, tag);
    }

    /** The fluid (the empty fluid when this stack is empty). */
    public final Fluid getFluid() {
        return isEmpty ? Fluids.f_76191_ : fluid;
    }

    public final Fluid getRawFluid() {
        return fluid;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    protected void updateEmpty() {
        isEmpty = fluid == Fluids.f_76191_ || amount <= 0;
    }

    public int getAmount() {
        return isEmpty ? 0 : amount;
    }

    public void setAmount(int amount) {
        if (fluid == Fluids.f_76191_) throw new IllegalStateException("Can't modify the empty stack.");
        this.amount = amount;
        updateEmpty();
    }

    public void grow(int amount) {
        setAmount(this.amount + amount);
    }

    public void shrink(int amount) {
        setAmount(this.amount - amount);
    }

    public boolean hasTag() {
        return tag != null;
    }

    public CompoundTag getTag() {
        return tag;
    }

    public void setTag(CompoundTag tag) {
        if (fluid == Fluids.f_76191_) throw new IllegalStateException("Can't modify the empty stack.");
        this.tag = tag;
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) setTag(new CompoundTag());
        return tag;
    }

    public CompoundTag getChildTag(String childName) {
        return tag == null ? null : tag.m_128469_(childName);
    }

    public void removeChildTag(String childName) {
        if (tag != null) tag.m_128473_(childName);
    }

    public FluidType getFluidType() {
        return getFluid().getFluidType();
    }

    public Component getDisplayName() {
        FluidType type = getFluidType();
        return type == null ? Component.m_237113_(String.valueOf(ForgeRegistries.FLUIDS.getKey(getFluid()))) : type.getDescription(this);
    }

    public String getTranslationKey() {
        FluidType type = getFluidType();
        return type == null ? "" : type.getDescriptionId(this);
    }

    public FluidStack copy() {
        return new FluidStack(getFluid(), amount, tag);
    }

    /** Same fluid and same tag (amount ignored). */
    public boolean isFluidEqual(FluidStack other) {
        return getFluid() == other.getFluid() && Objects.equals(tag, other.tag);
    }

    public boolean isFluidStackIdentical(FluidStack other) {
        return isFluidEqual(other) && amount == other.amount;
    }

    public boolean containsFluid(FluidStack other) {
        return isFluidEqual(other) && amount >= other.amount;
    }

    public static boolean areFluidStackTagsEqual(FluidStack a, FluidStack b) {
        return a.isFluidEqual(b);
    }

    @Override
    public final int hashCode() {
        int code = 1;
        code = 31 * code + getFluid().hashCode();
        code = 31 * code + amount;
        if (tag != null) code = 31 * code + tag.hashCode();
        return code;
    }

    /** Equal fluid and tag; the amount is not compared. */
    @Override
    public final boolean equals(Object o) {
        return o instanceof FluidStack other && isFluidEqual(other);
    }

    @Override
    public String toString() {
        return getAmount() + " " + ForgeRegistries.FLUIDS.getKey(getFluid());
    }
}
