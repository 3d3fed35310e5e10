/*
 * Runs a fuel-burning generator. Each server tick lights the next fuel item, burns it into a
 * capped buffer of spiritual energy and, once a second on a beat staggered by position, pushes
 * that buffer out through SpiritRun links on every side but the top. The tick, the outward
 * capability, the player interaction and the saved tag all share the fields spiritualEnergy,
 * fuelLeft and fuelWorth, and each change to them is followed by a call to m_6596_. Capabilities
 * are handed out as LazyOptionals that invalidateCaps drops and reviveCaps rebuilds, so those two
 * must stay paired.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Burns spiritual herbs or cultivation stones from one fuel slot to make
 * spiritual energy, which it stores and hands out to every side but the top.
 * A player with an empty hand can also pour Qi straight in.
 */
public class SeGeneratorBlockEntity extends MachineBlockEntity {
    /**
     * These tag keys are shared by m_183515_ and m_142466_. Renaming one means values saved under
     * the old key are no longer read back.
     */
    static final String TAG_STORE = "SpiritualEnergy";
    static final String TAG_FUEL = "Burning";
    static final String TAG_FUEL_WORTH = "BurningWhole";
    static final String TAG_SLOT = "Fuel";

    /** Spiritual herbs, burnt at a flat worth. */
    public static final TagKey<Item> HERBS = ItemTags.create(
            new ResourceLocation("teldavo_black_tech", "se_generator_herbs"));

    /**
     * The buffered energy. burn and pour size what they add from the room left under seStoreAt,
     * load clamps it, and give and extract draw it down.
     */
    private long spiritualEnergy;
    /**
     * The worth of the burning item that has not yet been turned into energy.
     */
    private long fuelLeft;
    /**
     * The full worth of the item last lit, used as the fuel bar's maximum. Readout and load keep
     * it at least fuelLeft, so the bar's value never passes its end.
     */
    private long fuelWorth;
    /** What was made this tick, for the lamp and the bar. */
    private long madeLast;

    /**
     * Holds one SpiritRun per Direction ordinal. give creates each one lazily and reuses it every
     * second after; the UP entry always stays null.
     */
    private final SpiritRun[] runs = new SpiritRun[Direction.values().length];

    /**
     * A single fuel slot. isItemValid admits only stacks that worthOf prices above zero, so both
     * interact and automation get worthless stacks back untouched.
     */
    private final ItemStackHandler fuel = new ItemStackHandler(1) {
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return worthOf(stack) > 0L;
        }
        @Override protected void onContentsChanged(int slot) { m_6596_(); }
    };

    /**
     * An outward-only energy face. receive always refuses, and extract pays nothing while the
     * machine is not running. Otherwise it pays the lesser of the request and the buffer: asking
     * 500 with 320 stored gives 320. A simulated extract reports the amount without touching the
     * buffer.
     */
    private final SpiritualEnergy spiritOut = new SpiritualEnergy() {
        @Override public long stored() { return spiritualEnergy; }
        @Override public long capacity() { return PowerRules.seStoreAt(machineGrade()); }
        @Override public long receive(long amount, boolean raw, boolean simulate) { return 0L; }
        @Override public long extract(long amount, boolean simulate) {
            if (!running()) return 0L;
            long given = Math.max(0L, Math.min(amount, spiritualEnergy));
            if (!simulate && given > 0L) {
                spiritualEnergy -= given;
                m_6596_();
            }
            return given;
        }
        @Override public boolean canReceive() { return false; }
        @Override public boolean canExtract() { return true; }
    };

    /**
     * These are not final because reviveCaps replaces both after invalidateCaps has spoiled the
     * old ones.
     */
    private LazyOptional<IItemHandler> fuelCap = LazyOptional.of(() -> fuel);
    private LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> spiritOut);

    public SeGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) BlackTechPower.SE_GENERATOR_TYPE.get(), pos, state);
    }

    public ItemStackHandler fuel() {
        return fuel;
    }

    @Override
    public String name() {
        return "se_generator";
    }

    /** A stack's worth in this machine's power: stone worth in SE, or a flat
     *  herb worth, or nothing at all. */
    public static long worthOf(ItemStack stack) {
        // Stones are checked before the herb tag, so a stack that is both is priced by its Qi.
        // Null or empty stacks are worth zero, which is also what keeps them out of the slot.
        if (stack == null || stack.m_41619_()) return 0L;
        long qi = StoneWorth.qiOf(stack);
        if (qi > 0L) return MachineRules.stoneWorth(qi, Energies.qiPerSpiritualEnergy);
        return stack.m_204117_(HERBS) ? PowerRules.herbSe : 0L;
    }

    /** Appends the tooltip lines for a generator of the given grade. */
    public static void gradeLines(int grade, List<Component> tooltip) {
        // Works from a grade number rather than a placed machine. The first line shows output per
        // tick, herb worth and pour size; the second shows store size and the per-second output
        // base.
        String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + ns + ".se_generator.grade",
                figure(PowerRules.sePerTickAt(grade)),
                figure(PowerRules.herbSe),
                figure(PowerRules.pourQi)).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".se_generator.store",
                figure(PowerRules.seStoreAt(grade)),
                figure(PowerRules.seGivenAt(grade))).m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    protected MachineSides faces() {
        return new MachineSides(MachineRules::unwinderTakesStones, null, null, null);
    }

    /** 201 burning, 202 buffer full, 200 waiting for fuel. */
    int status() {
        // Output this tick outranks a full buffer, so a generator that fills its last units still
        // reports 201 for that tick.
        if (madeLast > 0L) return 201;
        long room = MachineRules.room(spiritualEnergy, PowerRules.seStoreAt(machineGrade()));
        return room <= 0L ? 202 : 200;
    }

    @Override
    protected boolean overclockable() {
        return true;
    }

    @Override
    public MachineReadout readout() {
        // The fuel bar's maximum is max(fuelWorth, fuelLeft), so the value it shows can never
        // exceed its capacity.
        return controlled(new MachineReadout(this::status,
                () -> spiritualEnergy,
                () -> PowerRules.seStoreAt(machineGrade()),
                () -> fuelLeft,
                () -> Math.max(fuelWorth, fuelLeft),
                () -> madeLast,
                this::givenPerSecond));
    }

    /**
     * The server-side menu gets this entity's live fuel handler and readout.
     */
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new SeGeneratorMenu(id, inventory, this);
    }

    @Override
    public void serverTick() {
        boolean changed = false;
        // madeLast is cleared first so that a stopped or idle tick reports zero output to the
        // lamp, the status and the readout.
        madeLast = 0L;
        if (running()) {
            // kindle runs before burn, so an item lit this tick burns in the same tick. give can
            // then spend energy made this tick, but only on the machine's second.
            changed = kindle();
            changed |= burn();
            if (onTheSecond()) {
                changed |= give();
            }
        }
        if (changed) {
            m_6596_();
        }
        // Lamp and signal are refreshed every tick, even when stopped or unchanged, so they always
        // follow the current status.
        light(madeLast > 0L);
        signal(PowerRules.lampStatus(status()), spiritualEnergy,
                PowerRules.seStoreAt(machineGrade()));
    }

    /** Once a second, offset by position so neighbouring machines do not all
     *  give on the same tick. */
    boolean onTheSecond() {
        if (f_58857_ == null) return false;
        // floorMod keeps the offset in 0..19 even when the packed position is negative. With an
        // offset of 7, the check passes when m_46467_ is 13, 33, 53 and so on.
        long offset = Math.floorMod(f_58858_.m_121878_(), 20);
        return (f_58857_.m_46467_() + offset) % 20L == 0L;
    }

    /** Takes the next fuel item from the slot when the lighting rule allows it. */
    boolean kindle() {
        // The stack is priced before anything is taken. PowerRules.lights decides from the fuel
        // still burning, the next item's worth and the room left.
        ItemStack stack = fuel.getStackInSlot(0);
        long worth = worthOf(stack);
        long room = MachineRules.room(spiritualEnergy, PowerRules.seStoreAt(machineGrade()));
        if (!PowerRules.lights(fuelLeft, worth, room)) {
            return false;
        }
        // One item is taken and written back through setStackInSlot, which runs onContentsChanged.
        // fuelWorth is set together with fuelLeft so the fuel bar starts full.
        stack.m_41774_(1);
        fuel.setStackInSlot(0, stack);
        fuelLeft = worth;
        fuelWorth = worth;
        return true;
    }

    /** Burns fuel into the room left in the buffer, never past it; what is not
     *  burnt stays in fuelLeft for the next tick. */
    boolean burn() {
        // made and burnt come from separate OverclockRules calls over the same fuel, rate, room
        // and overclock. The tick counts as working only if some fuel was actually spent.
        long room = MachineRules.room(spiritualEnergy, PowerRules.seStoreAt(machineGrade()));
        long made = OverclockRules.made(fuelLeft, PowerRules.sePerTickAt(machineGrade()),
                room, overclock());
        long burnt = OverclockRules.spent(made, fuelLeft, room, overclock());
        if (burnt <= 0L) return false;
        fuelLeft -= burnt;
        spiritualEnergy += made;
        madeLast = made;
        return true;
    }

    /** Energy handed out per second, sped up by overclock. */
    long givenPerSecond() {
        // give's budget and the readout both use this value, so the rate shown is the rate
        // actually offered.
        return OverclockRules.faster(PowerRules.seGivenAt(machineGrade()), overclock());
    }

    boolean give() {
        if (f_58857_ == null || spiritualEnergy <= 0L) {
            return false;
        }
        // The budget is the lesser of the buffer and the per-second rate, spent in Direction
        // order. If DOWN takes 70 of a budget of 100, NORTH is offered 30; once the budget reaches
        // zero, the remaining sides are skipped.
        long budget = Math.min(spiritualEnergy, givenPerSecond());
        boolean changed = false;
        for (Direction side : Direction.values()) {
            if (side == Direction.UP || budget <= 0L) continue;
            if (runs[side.ordinal()] == null) runs[side.ordinal()] = new SpiritRun();
            long given = SpiritRun.give(f_58857_, f_58858_, side, runs[side.ordinal()],
                    budget, false, false);
            // Each side's amount comes off both the buffer and the budget, so later sides are
            // offered only what is left.
            if (given > 0L) {
                spiritualEnergy -= given;
                budget -= given;
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        // A held stack with fuel worth goes to the slot. An empty hand pours Qi. Anything else, or
        // a pour that fails, falls through to the status message.
        ItemStack held = player.m_21120_(hand);
        if (!held.m_41619_() && worthOf(held) > 0L) {
            int before = held.m_41613_();
            // A copy is inserted for real and the hand is set to what came back, so the player
            // keeps exactly what the slot refused. Holding 64 with 40 accepted leaves 24 in hand
            // and reports 40 taken.
            ItemStack rest = fuel.insertItem(0, held.m_41777_(), false);
            player.m_21008_(hand, rest);
            int taken = before - rest.m_41613_();
            if (taken > 0) {
                say(player, "se_generator.took", taken, held.m_41786_());
                m_6596_();
            } else {
                say(player, "se_generator.full");
            }
            return;
        }
        // With an empty hand, pour the player's Qi in.
        if (held.m_41619_() && pour(player)) {
            return;
        }
        say(player, "se_generator.stores", figure(spiritualEnergy), figure(fuelLeft),
                fuel.getStackInSlot(0).m_41613_());
    }

    /** Pour the player's Qi straight in as SE, no fuel involved. */
    boolean pour(Player player) {
        // Only a ServerPlayer can pour, and it supplies the handle needed for the sync below.
        // Players without cultivation data fall through to the status message.
        if (!(player instanceof ServerPlayer server)) return false;
        Optional<CultivationData> found = CultivationCapability.get(player);
        if (found.isEmpty()) return false;
        CultivationData data = found.get();
        // The Qi offered is capped by pourQi and by the Qi that would fill the remaining room,
        // then limited by PowerRules.poured against the player's current Qi.
        long room = MachineRules.room(spiritualEnergy, PowerRules.seStoreAt(machineGrade()));
        long qi = PowerRules.poured(data.getCurrentQi(),
                Math.min(PowerRules.pourQi,
                        PowerRules.qiFor(room, Energies.qiPerSpiritualEnergy)));
        // Only the Qi that converts into whole SE leaves the player.
        long se = PowerRules.seOfQi(qi, Energies.qiPerSpiritualEnergy);
        qi = PowerRules.qiFor(se, Energies.qiPerSpiritualEnergy);
        // consumeQi is the last check, so a refused consumption leaves the buffer untouched.
        if (se <= 0L || !data.consumeQi(qi)) {
            return false;
        }
        spiritualEnergy += se;
        m_6596_();
        try {
            CapabilityEvents.syncToClient(server);
        } catch (LinkageError ignored) {
            // Syncing is best effort; a missing method must not undo the pour.
        }
        say(player, "se_generator.poured", figure(qi), figure(se));
        return true;
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[]{fuel};
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy is offered on every side but UP and never to a null side. Items go only where
        // takesItems allows; everything else falls to the base class.
        if (cap == BlackTechSpirit.SPIRIT && side != null && side != Direction.UP) {
            return spiritCap.cast();
        }
        if (cap == ForgeCapabilities.ITEM_HANDLER && takesItems(side)) {
            return fuelCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        fuelCap.invalidate();
        spiritCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        fuelCap = LazyOptional.of(() -> fuel);
        spiritCap = LazyOptional.of(() -> spiritOut);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_STORE, spiritualEnergy);
        tag.m_128356_(TAG_FUEL, fuelLeft);
        tag.m_128356_(TAG_FUEL_WORTH, fuelWorth);
        // The slot is saved as its own nested tag and read back through deserializeNBT on load.
        tag.m_128365_(TAG_SLOT, fuel.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Load clamps the buffer to the current grade's store size, turns negative fuel into zero
        // and raises fuelWorth to at least fuelLeft.
        spiritualEnergy = MachineRules.clamp(tag.m_128454_(TAG_STORE), PowerRules.seStoreAt(machineGrade()));
        fuelLeft = Math.max(0L, tag.m_128454_(TAG_FUEL));
        fuelWorth = Math.max(fuelLeft, tag.m_128454_(TAG_FUEL_WORTH));
        // The slot is read only when its tag is present; otherwise it keeps its current contents.
        if (tag.m_128441_(TAG_SLOT)) {
            fuel.deserializeNBT(tag.m_128469_(TAG_SLOT));
        }
    }
}
