/*
 * Keeps a one-slot fuel store and a forge-energy buffer for a spirit-stone generator, and turns
 * one item at a time into energy on each server tick. While the machine is running, serverTick
 * calls kindle, burn and push in that order. Fuel comes in through the fuel handler (item pipes,
 * the menu, or a right-click in interact). Energy leaves either by push or by neighbours pulling
 * through output. forgeEnergy, fuelLeft and fuelTotal are the shared state that every step reads,
 * and they are saved and loaded with the block.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.item.SpiritStoneItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * A generator burns items for forge energy: spirit-stone stacks and the
 * matching spirit-stone blocks of every fuel grade.
 */
public class SpiritStoneGeneratorBlockEntity extends MachineBlockEntity {

    /**
     * Save and load both use these keys, so renaming one loses that value from existing saves.
     */
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_FUEL_LEFT = "FuelLeft";
    static final String TAG_FUEL_TOTAL = "FuelTotal";

    static final String TAG_FUEL = "Fuel";
    /**
     * Built once, in FUEL_GRADES order, so index i here and FUEL_GRADES.get(i) name the same
     * grade; burnsFor relies on that pairing.
     */
    static final List<TagKey<Item>> BLOCK_TAGS = blockTags();

    /** forge energy stored for the pipes. */
    private long forgeEnergy;

    /** burn progress within the current item. */
    private long fuelLeft;
    /**
     * Full size of the item being burnt, kept beside fuelLeft so the menu can show progress; both
     * go back to 0 when an item runs out.
     */
    private long fuelTotal;

    /** glow countdown; see {@link MachineRules#quietAfter}. */
    private int quiet = 40;

    /**
     * Single slot that accepts anything StoneWorth counts as a stone, or anything else burnsFor
     * gives a positive value, such as a tagged spirit-stone block.
     */
    private final ItemStackHandler fuel = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return StoneWorth.isStone(stack) || burnsFor(stack) > 0L;
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };

    /**
     * Energy face for neighbours: it never accepts energy, and it hands out stored energy only
     * while running.
     */
    private final IEnergyStorage output = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            if (!running()) return 0;
            // The request is first cut to pushPerTick, then MachineRules.pushed decides how much
            // of forgeEnergy can go; a simulate call works out the same figure without touching
            // the store.
            long extracted = MachineRules.pushed(forgeEnergy, Math.min(maxExtract, pushPerTick()));
            if (!simulate && extracted > 0) {
                forgeEnergy -= extracted;
                m_6596_();
            }
            return (int) extracted;
        }

        @Override
        public int getEnergyStored() {
            // forgeEnergy is a long, so anything above Integer.MAX_VALUE reports as that; for
            // example, 3,000,000,000 stored reads as 2,147,483,647.
            return (int) Math.min(Integer.MAX_VALUE, forgeEnergy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, MachineNumbers.generatorBuffer(machineGrade()));
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return false;
        }
    };

    /**
     * Not final, so reviveCaps can replace it after invalidateCaps has used up the old one.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> output);
    private LazyOptional<IItemHandler> fuelCap = LazyOptional.of(() -> fuel);

    public SpiritStoneGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMachines.SPIRIT_STONE_GENERATOR.get(), pos, state);
    }

    private static List<TagKey<Item>> blockTags() {
        List<TagKey<Item>> tags = new ArrayList<>();
        for (String grade : MachineNumbers.FUEL_GRADES) {
            // Each tag id is teldavo_black_tech:spirit_stone_blocks/ followed by the grade name.
            tags.add(ItemTags.create(new ResourceLocation("teldavo_black_tech", "spirit_stone_blocks/" + grade)));
        }
        return List.copyOf(tags);
    }

    public long forgeEnergy() {
        return forgeEnergy;
    }

    /** the fuel slot, for the menu. */
    public ItemStackHandler fuel() {
        return fuel;
    }

    @Override
    public String name() {
        return "spirit_stone_generator";
    }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    /** tooltip lines for what a machine of this grade offers. */
    public static void gradeLines(int grade, List<Component> tooltip) {
        String block = "teldavo_black_tech";
        String id = "spirit_stone_generator";
        // The grade line shows energy made per tick and buffer size, the out line shows the push
        // rate, and the stone line shows what one generatorLowStone burns for at this grade.
        tooltip.add(Component.m_237110_("tooltip." + block + "." + id + ".grade",
                MachineBlockEntity.figure(MachineNumbers.generatorPerTick(grade)),
                MachineBlockEntity.figure(MachineNumbers.generatorBuffer(grade)))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + block + "." + id + ".out",
                MachineBlockEntity.figure(MachineNumbers.generatorPushPerTick(grade)))
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237110_("tooltip." + block + "." + id + ".stone",
                        MachineBlockEntity.figure(MachineNumbers.generatorBurns(MachineNumbers.generatorLowStone, grade)))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    protected MachineSides faces() {
        return new MachineSides(MachineRules::generatorTakesFuel, null, null,
                MachineRules::generatorGivesEnergy);
    }

    /** the lowest fuel grade's qi per stone; 0 if that stone is missing. */
    static long lowQi() {
        // FUEL_GRADES must hold at least one grade, since get(0) is read on every call.
        SpiritStoneItem low = CondenserBlockEntity.stoneOf(MachineNumbers.FUEL_GRADES.get(0));
        return low == null ? 0L : low.qiAmount();
    }

    /** burn value of one stone or spirit-stone block; 0 if it doesn't burn. */
    public static long burnsFor(ItemStack stack) {
        // An empty stack always burns for 0.
        if (stack.m_41619_()) return 0L;
        long low = lowQi();
        long qi = StoneWorth.qiOf(stack);
        // A loose stone is decided first: stoneBurns scales its qi against the lowest grade's qi,
        // and the block tags are checked only when qiOf finds no qi.
        if (qi > 0L) return MachineRules.stoneBurns(qi, low, MachineNumbers.generatorLowStone);
        // The first matching tag decides: that grade's stone is priced as a stone, then blockBurns
        // turns it into a whole block's value, or 0 if the grade has no stone.
        for (int i = 0; i < BLOCK_TAGS.size(); i++) {
            if (stack.m_204117_(BLOCK_TAGS.get(i))) {
                SpiritStoneItem grade = CondenserBlockEntity.stoneOf(MachineNumbers.FUEL_GRADES.get(i));
                return grade == null ? 0L :
                        MachineRules.blockBurns(MachineRules.stoneBurns(grade.qiAmount(), low, MachineNumbers.generatorLowStone));
            }
        }
        return 0L;
    }

    /** burn value of one item at this machine's grade. */
    long worthOf(ItemStack stack) {
        // burnsFor ignores grade; generatorBurns scales it by this machine's grade, and kindle
        // uses the result as the new item's fuel.
        return MachineNumbers.generatorBurns(burnsFor(stack), machineGrade());
    }

    /**
     * Free space in the buffer; rate, burnt, status and kindle all take it, so each one sees how
     * full the store is.
     */
    long room() {
        return MachineRules.room(forgeEnergy, MachineNumbers.generatorBuffer(machineGrade()));
    }

    /** energy made this tick. */
    long rate() {
        // OverclockRules works out both made and spent from the same fuelLeft and room, so burn
        // must read both before changing either.
        return OverclockRules.made(fuelLeft, MachineNumbers.generatorPerTick(machineGrade()), room(), overclock());
    }

    /** fuel spent this tick. */
    long burnt() {
        return OverclockRules.spent(rate(), fuelLeft, room(), overclock());
    }

    @Override
    protected boolean overclockable() {
        return true;
    }

    long pushPerTick() {
        // The overclocked limit applies both to push and to output's extractEnergy.
        return OverclockRules.faster(MachineNumbers.generatorPushPerTick(machineGrade()), overclock());
    }

    int status() {
        return MachineRules.generatorStatus(fuelLeft, room());
    }

    /** seconds of the current item left, for the menu; overclock shortens it. */
    long secondsLeft() {
        long rate = OverclockRules.dearer(MachineNumbers.generatorPerTick(machineGrade()), overclock());
        // Rounds up to whole ticks before converting; for example, fuelLeft 250 at rate 100 gives
        // (250 + 99) / 100 = 3 ticks for MachineRules.secondsLeft.
        return rate > 0 && fuelLeft > 0 ? MachineRules.secondsLeft((fuelLeft + rate - 1) / rate) : 0L;
    }

    @Override
    public MachineReadout readout() {
        // The readout holds suppliers rather than values, so every read sees the live fields.
        return controlled(new MachineReadout(
                this::status,
                () -> forgeEnergy,
                () -> MachineNumbers.generatorBuffer(machineGrade()),
                () -> fuelLeft,
                () -> fuelTotal,
                this::rate,
                this::secondsLeft
        ));
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new SpiritStoneGeneratorMenu(id, inventory, this);
    }

    @Override
    public void serverTick() {
        boolean changed = false;
        long produced = 0L;
        // While not running, nothing kindles, burns or pushes, but the glow countdown and chime
        // still update every tick.
        if (running()) {
            // kindle comes first so an item lit now burns this same tick; push comes after burn so
            // fresh energy can leave at once.
            changed  = kindle();
            produced = burn();
            changed |= produced > 0;
            changed |= push();
        }
        // Whether energy was made this tick feeds quietAfter, and lit turns the resulting
        // countdown into the light state.
        quiet = MachineRules.quietAfter(produced > 0, quiet);
        light(MachineRules.lit(quiet));
        if (changed) {
            m_6596_();
        }
        chime(forgeEnergy, MachineNumbers.generatorBuffer(machineGrade()));
    }

    /** lights the next item from the slot, one at a time. */
    boolean kindle() {
        ItemStack held = fuel.getStackInSlot(0);
        long burns = worthOf(held);
        // takesFuel weighs the current fuel, the held item's worth and the free room; an empty
        // slot gives a worth of 0.
        if (!MachineRules.takesFuel(fuelLeft, burns, room())) return false;
        // Takes one item from the slot's stack, then stores the stack back so onContentsChanged
        // fires.
        held.m_41774_(1);
        fuel.setStackInSlot(0, held);
        // Both counters start at the new item's full value, which the menu's progress is measured
        // against.
        fuelLeft = burns;
        fuelTotal = burns;
        return true;
    }

    /** one tick's turn of the current item. returns the forge energy made. */
    long burn() {
        // Both figures are read before fuelLeft changes, since each depends on it.
        long made = rate();
        long burnt = burnt();
        // A tick that spends no fuel adds no energy, even if rate reported some.
        if (burnt <= 0) return 0;
        fuelLeft -= burnt;
        // After the energy is added, the store is clamped to this grade's buffer size.
        forgeEnergy = MachineRules.clamp(forgeEnergy + made, MachineNumbers.generatorBuffer(machineGrade()));
        // If this tick spent the rest of the item, or more, both counters reset to 0 so the next
        // tick can kindle.
        if (fuelLeft <= 0) {
            fuelLeft = 0;
            fuelTotal = 0;
        }
        return made;
    }

    /** pushes energy to the neighbours (see {@link MachineRules#push}). */
    boolean push() {
        // With no level or no stored energy there is nothing to offer.
        if (f_58857_ == null || forgeEnergy <= 0) return false;
        java.util.List<MachineRules.Taker> takers = new java.util.ArrayList<>(Direction.values().length);
        for (Direction side : Direction.values()) {
            if (!givesEnergy(side)) continue;
            BlockEntity be = f_58857_.m_7702_(f_58858_.m_121945_(side));
            if (be == null) continue;
            // The neighbour is asked for the face that touches this block, which is the opposite
            // of side.
            IEnergyStorage taker = be.getCapability(ForgeCapabilities.ENERGY, side.m_122424_()).orElse(null);
            if (taker == null || !taker.canReceive()) continue;
            // Each taker receives for real, not simulated, when push offers it some energy.
            takers.add(offered -> taker.receiveEnergy(offered, false));
        }
        if (takers.isEmpty()) return false;
        // MachineRules.push gets at most pushPerTick to share among the takers and reports the
        // total they took; that amount comes off the store here, and serverTick marks the change.
        long sent = MachineRules.push(forgeEnergy, pushPerTick(), takers);
        forgeEnergy -= sent;
        return sent > 0;
    }

    /** feeds the held fuel, or reports what is stored. */
    @Override
    public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Only items with a burn value are fed in; any other hand, empty included, gets a report
        // of stored energy, remaining fuel and slot count.
        if (burnsFor(held) > 0) {
            int before = held.m_41613_();
            // A copy goes into the slot, so held keeps its count and name for the message, and the
            // leftover replaces the hand stack. For example, with 64 in hand and 60 of the same
            // stone already in a 64-limit slot, 4 go in, 60 come back, and taken is 4.
            ItemStack left = fuel.insertItem(0, held.m_41777_(), false);
            player.m_21008_(hand, left);
            int taken = before - left.m_41613_();
            if (taken > 0) {
                say(player, "spirit_stone_generator.took", taken, held.m_41786_());
                m_6596_();
            } else {
                say(player, "spirit_stone_generator.full");
            }
        } else {
            say(player, "spirit_stone_generator.stores",
                    MachineBlockEntity.figure(forgeEnergy),
                    MachineBlockEntity.figure(fuelLeft),
                    fuel.getStackInSlot(0).m_41613_());
        }
    }

    @Override
    protected ItemStackHandler[] held() {
        // The fuel slot is the only inventory this machine reports as held.
        return new ItemStackHandler[]{fuel};
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy and items are offered only on faces set to give energy or take items; other faces
        // and capabilities fall through to super.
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
        // New optionals are needed because invalidateCaps left the old ones unusable.
        energyCap = LazyOptional.of(() -> output);
        fuelCap = LazyOptional.of(() -> fuel);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        tag.m_128356_(TAG_FUEL_LEFT, fuelLeft);
        tag.m_128356_(TAG_FUEL_TOTAL, fuelTotal);
        // The slot contents are saved as a nested tag under Fuel, beside the three long counters.
        tag.m_128365_(TAG_FUEL, fuel.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // super loads first, so the buffer limit comes from machineGrade() as it stands after
        // that.
        forgeEnergy = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY), MachineNumbers.generatorBuffer(machineGrade()));
        fuelLeft = Math.max(0, tag.m_128454_(TAG_FUEL_LEFT));
        // fuelTotal never loads below fuelLeft; for example, FuelLeft 500 with FuelTotal 300 loads
        // as 500 and 500.
        fuelTotal = Math.max(fuelLeft, tag.m_128454_(TAG_FUEL_TOTAL));
        // The slot is only replaced when the tag holds Fuel; otherwise it keeps its current
        // contents.
        if (tag.m_128441_(TAG_FUEL)) fuel.deserializeNBT(tag.m_128469_(TAG_FUEL));
    }
}
