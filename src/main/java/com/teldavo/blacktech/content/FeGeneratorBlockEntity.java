/*
 * Runs a fuel-burning generator that turns burn ticks from one fuel slot into stored energy and
 * hands that energy out. Each server tick while running() holds, kindle lights one fuel item when
 * the fire is out, burn turns part of the remaining fire into energy, and push offers energy to
 * neighbours on energy-giving sides. Neighbours can also pull energy through the output
 * capability, and both paths draw from the same forgeEnergy store. forgeEnergy, fire and fireWhole
 * are saved to NBT, while madeLast is rebuilt every tick and drives status(), the light and the
 * readout.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

public class FeGeneratorBlockEntity extends MachineBlockEntity {

    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_FIRE = "Fire";

    static final String TAG_FIRE_WHOLE = "FireWhole";

    static final String TAG_SLOT = "Fuel";

    private long forgeEnergy;

    /**
     * Burn ticks left on the current fuel item. Zero means nothing is lit, and kindle only acts at
     * zero.
     */
    private long fire;

    /**
     * Total burn ticks of the item last lit, used as the maximum of the fire bar.
     */
    private long fireWhole;

    /**
     * Energy made during the current tick. serverTick zeroes it first, so it stays 0 on ticks
     * where burn does nothing or the machine is not running.
     */
    private long madeLast;

    /**
     * Single fuel slot that accepts only stacks with positive burnTicks, so neither automation nor
     * interact can load non-fuel; any change calls m_6596_ on the outer entity.
     */
    private final ItemStackHandler fuel = new ItemStackHandler(1) {
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return burnTicks(stack) > 0;
        }

        @Override protected void onContentsChanged(int slot) { FeGeneratorBlockEntity.this.m_6596_(); }
    };

    /**
     * Extract-only energy view of forgeEnergy: receiveEnergy always returns 0 and canReceive is
     * false.
     */
    private final IEnergyStorage output = new IEnergyStorage() {
        @Override public int receiveEnergy(int amount, boolean simulate) { return 0; }

        @Override public int extractEnergy(int amount, boolean simulate) {
            if (!running()) return 0;
            // A pull is capped by the caller's amount and by the per-tick give rate, then passed
            // through MachineRules.pushed with the store. A simulated pull leaves the store
            // untouched.
            int out = MachineRules.pushed(forgeEnergy, Math.min(amount, givenPerTick()));
            if (!simulate && out > 0) { forgeEnergy -= out; m_6596_(); }
            return out;
        }
        // The store is a long, so the int views saturate at Integer.MAX_VALUE instead of wrapping.
        @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, forgeEnergy); }
        @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, PowerRules.feStoreAt(machineGrade())); }
        @Override public boolean canExtract() { return true; }
        @Override public boolean canReceive() { return false; }
    };

    /**
     * These fields are not final because reviveCaps builds fresh LazyOptionals after
     * invalidateCaps has invalidated the old ones.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> output);
    private LazyOptional<IItemHandler> fuelCap = LazyOptional.of(() -> fuel);

    public FeGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechPower.FE_GENERATOR_TYPE.get(), pos, state);
    }

    public ItemStackHandler fuel() { return fuel; }

    @Override public String name() { return "fe_generator"; }

    /**
     * Burn ticks are zero for null or m_41619_ stacks and for items that leave a crafting
     * remainder, so such items never count as fuel. Otherwise the value is ForgeHooks.getBurnTime
     * with negative results raised to 0.
     */
    public static long burnTicks(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        if (stack.hasCraftingRemainingItem()) return 0;
        return Math.max(0, ForgeHooks.getBurnTime(stack, RecipeType.f_44108_));
    }

    /**
     * Adds two tooltip lines for a grade: energy from a full grade burn and from a fixed 1600
     * ticks, then the store size and give rate.
     */
    public static void gradeLines(int grade, List<Component> tooltip) {
        final String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + ns + ".fe_generator.grade",
                        figure(PowerRules.feOfBurn(PowerRules.burnAt(grade), PowerRules.fePerTenAt(grade))),
                        figure(PowerRules.feOfBurn(1600L, PowerRules.fePerTenAt(grade))))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".fe_generator.store",
                        figure(PowerRules.feStoreAt(grade)), figure(PowerRules.feGivenAt(grade)))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    protected MachineSides faces() {
        return new MachineSides(
                MachineRules::unwinderTakesStones,
                null,
                null,
                MachineRules::unwinderGivesEnergy);
    }

    /**
     * Returns 204 when energy was made this tick, otherwise 205 when MachineRules.room reports no
     * room, otherwise 203.
     */
    int status() {
        if (madeLast > 0) return 204;
        if (MachineRules.room(forgeEnergy, PowerRules.feStoreAt(machineGrade())) <= 0)
            return 205;
        return 203;
    }

    @Override
    public MachineReadout readout() {
        // The readout holds suppliers, so it reads live values on each query. Its fire maximum is
        // max(fireWhole, fire), which keeps the maximum from falling below the current value.
        return controlled(new MachineReadout(this::status, () -> forgeEnergy, () -> PowerRules.feStoreAt(machineGrade()),
                () -> fire, () -> Math.max(fireWhole, fire),
                () -> madeLast,
                () -> PowerRules.secondsLeft(fire,
                        OverclockRules.dearer(PowerRules.burnAt(machineGrade()), overclock()))));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
        return new FeGeneratorMenu(id, inv, this);
    }

    @Override
    public void serverTick() {
        // Order matters: kindle runs first so freshly lit fuel burns this same tick, and push runs
        // last so the new energy can leave at once. The |= operator keeps every step running even
        // after an earlier one reports a change. The light and the signal update every tick, even
        // when the machine is not running.
        boolean changed = false;
        madeLast = 0;

        if (running()) {
            changed = kindle();
            changed |= burn();
            changed |= push();
        }

        if (changed) m_6596_();
        light(madeLast > 0);
        signal(PowerRules.lampStatus(status()), forgeEnergy, PowerRules.feStoreAt(machineGrade()));
    }

    boolean kindle() {
        // Lights fuel only when the fire is out, the slot holds fuel and there is room; it then
        // uses one item. For example, an item with 1600 burn ticks sets both fire and fireWhole to
        // 1600.
        if (fire > 0) return false;
        ItemStack fuel0 = fuel.getStackInSlot(0);
        long ticks = burnTicks(fuel0);
        if (ticks <= 0) return false;
        if (MachineRules.room(forgeEnergy, PowerRules.feStoreAt(machineGrade())) <= 0) return false;
        fuel0.m_41774_(1);
        fuel.setStackInSlot(0, fuel0);
        fire = ticks;
        fireWhole = ticks;
        return true;
    }

    boolean burn() {
        int grade = machineGrade();
        long per10 = PowerRules.fePerTenAt(grade);
        long times = OverclockRules.times(overclock());
        // The overclock factor makes burning dearer in ticks. The room given to PowerRules.burned
        // is multiplied by times, and the energy from the spent ticks is divided by times on the
        // next lines.
        long roomLeft = MachineRules.room(forgeEnergy, PowerRules.feStoreAt(grade));
        // room scaled by the overclock factor, saturating instead of overflowing
        long spent = PowerRules.burned(fire, OverclockRules.dearer(PowerRules.burnAt(grade), overclock()),
                roomLeft > Long.MAX_VALUE / times ? Long.MAX_VALUE : roomLeft * times, per10);
        if (spent <= 0) return false;
        // Integer division by times drops any remainder, and the store is then clamped to its size
        // for this grade.
        long made = PowerRules.feOfBurn(spent, per10) / times;
        fire -= spent;
        forgeEnergy = MachineRules.clamp(forgeEnergy + made, PowerRules.feStoreAt(grade));
        madeLast = made;
        return true;
    }

    @Override
    protected boolean overclockable() { return true; }

    /**
     * Per-tick give budget: the grade's rate passed through OverclockRules.faster for the current
     * overclock.
     */
    long givenPerTick() { return OverclockRules.faster(PowerRules.feGivenAt(machineGrade()), overclock()); }

    /**
     * Walks the six directions in Direction.values() order, sharing one give budget across all of
     * them, so earlier sides can use it up before later ones. The loop stops once the budget or
     * the store reaches zero.
     */
    boolean push() {
        if (f_58857_ == null) return false;
        if (forgeEnergy <= 0) return false;
        long want = givenPerTick();
        boolean moved = false;
        for (Direction side : Direction.values()) {
            if (!givesEnergy(side)) continue;
            if (want <= 0 || forgeEnergy <= 0) break;
            BlockEntity neighbor = f_58857_.m_7702_(f_58858_.m_121945_(side));
            if (neighbor == null) continue;
            // The neighbour is asked for its capability on the face given by side.m_122424_(), and
            // sinks that cannot receive are skipped.
            IEnergyStorage sink = neighbor.getCapability(ForgeCapabilities.ENERGY, side.m_122424_()).orElse(null);
            if (sink == null || !sink.canReceive()) continue;
            int taken = sink.receiveEnergy(MachineRules.pushed(forgeEnergy, want), false);
            // Only what the sink reports as taken is removed from both the store and the remaining
            // budget.
            if (taken > 0) { forgeEnergy -= taken; want -= taken; moved = true; }
        }
        return moved;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (burnTicks(held) > 0) {
            int had = held.m_41613_();
            ItemStack rest = fuel.insertItem(0, held.m_41777_(), false);
            player.m_21008_(hand, rest);
            int fed = had - rest.m_41613_();
            if (fed > 0) { say(player, "fe_generator.took", fed, held.m_41786_()); m_6596_(); }
            else say(player, "fe_generator.full");
            return;
        }
        say(player, "fe_generator.stores", figure(forgeEnergy), figure(fire), fuel.getStackInSlot(0).m_41613_());
    }

    @Override
    protected ItemStackHandler[] held() { return new ItemStackHandler[] { fuel }; }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy is exposed only on sides where givesEnergy holds and the fuel slot only where
        // takesItems holds; every other case falls through to super.
        if (cap == ForgeCapabilities.ENERGY && givesEnergy(side)) return energyCap.cast();
        if (cap == ForgeCapabilities.ITEM_HANDLER && takesItems(side)) return fuelCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        energyCap.invalidate();
        fuelCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> output);
        fuelCap = LazyOptional.of(() -> fuel);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        tag.m_128356_(TAG_FIRE, fire);
        tag.m_128356_(TAG_FIRE_WHOLE, fireWhole);
        tag.m_128365_(TAG_SLOT, fuel.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Loaded values are bounded: energy is clamped to the current grade's store, fire is at
        // least 0, and fireWhole is at least fire. The slot is read only when its tag exists, and
        // otherwise keeps its contents.
        forgeEnergy = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY), PowerRules.feStoreAt(machineGrade()));
        fire = Math.max(0, tag.m_128454_(TAG_FIRE));
        fireWhole = Math.max(fire, tag.m_128454_(TAG_FIRE_WHOLE));
        if (tag.m_128441_(TAG_SLOT)) fuel.deserializeNBT(tag.m_128469_(TAG_SLOT));
    }
}
