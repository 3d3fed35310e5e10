/*
 * Keeps an ISE pool, filled from stones in its single slot and through takeImmortal, and while
 * running turns it into Se each server tick. serverTick sets the order: pourStone tops the pool up
 * from the current stone's remaining worth, unwind spends ISE as rate allows and adds the Se that
 * made yields, and once a second, offset by position, give passes Se to the six sides through
 * SpiritRun. Se can also be pulled out through the spirit capability, which only extracts. Both
 * stores are held within grade-based capacities, and readout hands live figures, including the
 * last tick's, to the menu.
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
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

public class IseUnwinderBlockEntity extends MachineBlockEntity implements ImmortalStore {

    static final String TAG_ISE = "ImmortalEnergy";
    static final String TAG_SE = "SpiritualEnergy";
    static final String TAG_STONES = "Stones";
    static final String TAG_STONE_LEFT = "StoneLeft";

    /**
     * Both stores stay at or below the grade's capacities: ise through the room checks where it is
     * added, spiritualEnergy through the clamp in unwind and load.
     */
    private long ise;
    private long spiritualEnergy;
    /** ISE unwound in the most recent tick — drives the status. */
    private long unwoundLast;
    /** Se made in the most recent tick. */
    private long seMadeLast;

    /**
     * One SpiritRun per direction, indexed by ordinal and created when give first needs it; they
     * aren't saved, so they start fresh after a load.
     */
    private final SpiritRun[] runs = new SpiritRun[Direction.values().length];
    /**
     * The worth still left of the last stone taken; a new stone is only consumed once it reaches
     * zero.
     */
    private long stoneLeft;

    private final ItemStackHandler stones = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Only stones with positive worth can be inserted, which matches the check pourStone
            // makes before consuming one.
            return StoneWorth.iseOf(stack) > 0;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Calls m_6596_ on the enclosing block entity, the same call the tick makes when its
            // state changes.
            IseUnwinderBlockEntity.this.m_6596_();
        }
    };

    public IseUnwinderBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) BlackTechPower.ISE_UNWINDER_TYPE.get(), pos, state);
    }

    @Override
    public String name() {
        return "ise_unwinder";
    }

    public ItemStackHandler stones() {
        return stones;
    }

    /**
     * Builds two tooltip lines from a grade alone, with no block entity needed: the ISE per tick
     * with its Se equivalent, worked out through the same seOfIse that unwind uses, then the ISE
     * store, Se store and Se given figures.
     */
    public static void gradeLines(int grade, List<Component> tooltip) {
        String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + ns + ".ise_unwinder.grade",
                        figure(PowerRules.isePerTickAt(grade)),
                        figure(PowerRules.seOfIse(PowerRules.isePerTickAt(grade), Energies.sePerIse())))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".ise_unwinder.store",
                        figure(PowerRules.iseStoreAt(grade)),
                        figure(PowerRules.iseSeStoreAt(grade)),
                        figure(PowerRules.iseSeGivenAt(grade)))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    // ---- the species -------------------------------------------------------

    @Override
    public long takeImmortal(long offered, boolean simulate) {
        // Nothing is taken while not running; otherwise it takes the lesser of the offer and the
        // room left in the pool, never less than zero. Example: store 1000, ise 900, offer 250
        // takes 100. With simulate, the same figure is returned and nothing is added.
        if (!running()) return 0;
        long taken = Math.max(0, Math.min(offered, MachineRules.room(ise, PowerRules.iseStoreAt(machineGrade()))));
        if (!simulate && taken > 0) {
            ise += taken;
            m_6596_();
        }
        return taken;
    }

    /** ISE units to unwind this tick, bounded by the pool and the room for Se; overclock scales it. */
    long made() {
        // room is the free Se space expressed in whole ISE units, dividing by sePerIse with a
        // divisor of at least 1 so a zero or negative ratio can't divide by zero. Example: 50 Se
        // free at 20 Se per ISE allows 2 units.
        long room = MachineRules.room(spiritualEnergy, PowerRules.iseSeStoreAt(machineGrade()))
                / Math.max(1, Energies.sePerIse());
        return OverclockRules.made(ise, PowerRules.isePerTickAt(machineGrade()), room, overclock());
    }

    /** ISE to spend THIS SERVER TICK — the energy bill. */
    long rate() {
        // Works out the same room as made and passes made's result in, so the bill follows from
        // the units produced; unwind calls made and then rate before anything changes, so both see
        // the same state.
        long room = MachineRules.room(spiritualEnergy, PowerRules.iseSeStoreAt(machineGrade()))
                / Math.max(1, Energies.sePerIse());
        return OverclockRules.spent(made(), ise, room, overclock());
    }

    @Override
    protected boolean overclockable() {
        return true;
    }

    /** Base Se given per second — overclock scales the reach. */
    long givenPerSecond() {
        return OverclockRules.faster(PowerRules.iseSeGivenAt(machineGrade()), overclock());
    }

    int status() {
        // 207 is chosen when the last tick unwound anything, 208 when ISE is pooled but rate gives
        // nothing to spend, and 206 otherwise, including when the pool is empty.
        if (unwoundLast > 0) return 207;
        if (ise > 0 && rate() <= 0) return 208;
        return 206;
    }

    @Override
    public MachineReadout readout() {
        // Each supplier reads the field when it is called, so the readout follows the block
        // without being rebuilt; the last-tick figures read 0 on ticks spent not running.
        return controlled(new MachineReadout(
                this::status,
                () -> ise, () -> PowerRules.iseStoreAt(machineGrade()),
                () -> spiritualEnergy, () -> PowerRules.iseSeStoreAt(machineGrade()),
                () -> unwoundLast, () -> seMadeLast));
    }

    // ---- menu ------------------------------------------------------------

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new IseUnwinderMenu(id, inventory, this);
    }

    // ---- tick ----------------------------------------------------------

    @Override
    public void serverTick() {
        boolean changed = false;
        // The last-tick figures are reset first so that they report 0 whenever the machine isn't
        // running or nothing unwinds.
        unwoundLast = 0;
        seMadeLast = 0;
        if (running()) {
            // Pouring comes before unwinding so that ISE from a freshly taken stone can be spent
            // in the same tick; each step sits on the right of |=, so it runs whatever the earlier
            // steps returned.
            changed = pourStone();
            changed |= unwind();
            if (onTheSecond()) changed |= give();
        }
        if (changed) m_6596_();
        // signal is sent on every tick, running or not, with the lamp status and how full the Se
        // store is.
        signal(PowerRules.lampStatus(status()), spiritualEnergy, PowerRules.iseSeStoreAt(machineGrade()));
    }

    /** Once a second, offset by position so neighbouring units don't all act on the same tick. */
    boolean onTheSecond() {
        if (f_58857_ == null) return false;
        // The offset is the packed position modulo 20, kept in 0 to 19 by floorMod even for
        // negative packed values. Example: with offset 7, the block acts when m_46467_ is 13, 33,
        // 53 and so on.
        long offset = Math.floorMod(f_58858_.m_121878_(), 20);
        return (f_58857_.m_46467_() + offset) % 20 == 0;
    }

    /** Stones only go to the pool — the unwinding does the rest. */
    boolean pourStone() {
        boolean changed = false;
        // A stone is only taken once the previous one is fully poured, so at most one stone's
        // worth ever waits outside the pool.
        if (stoneLeft <= 0) {
            long worth = StoneWorth.iseOf(stones.getStackInSlot(0));
            if (worth > 0) {
                stones.extractItem(0, 1, false);
                stoneLeft = worth;
                changed = true;
            }
        }
        // Pours as much of the remaining worth as fits and keeps the rest for later ticks.
        // Example: worth 500 with room 200 pours 200 and leaves 300.
        long poured = Math.min(stoneLeft, MachineRules.room(ise, PowerRules.iseStoreAt(machineGrade())));
        if (poured > 0) {
            ise += poured;
            stoneLeft -= poured;
            changed = true;
        }
        return changed;
    }

    /** Turns pooled ISE into Se, once per server tick. */
    boolean unwind() {
        long units = made();
        long spent = rate();
        // Nothing changes when rate is zero or less, even if made is positive.
        if (spent <= 0) return false;
        ise -= spent;
        // Se is clamped to the grade's store, so anything beyond it is lost, while seMadeLast
        // below records the figure before clamping.
        spiritualEnergy = MachineRules.clamp(spiritualEnergy + PowerRules.seOfIse(units, Energies.sePerIse()),
                PowerRules.iseSeStoreAt(machineGrade()));
        unwoundLast = spent; // what it actually took
        seMadeLast = PowerRules.seOfIse(units, Energies.sePerIse());
        return true;
    }

    /** Hands stored Se out through each side, up to the per-second budget. */
    boolean give() {
        if (f_58857_ == null || spiritualEnergy <= 0) {
            return false;
        }
        // The per-second budget is capped by what is stored and shared by the sides in Direction
        // order, so earlier sides are served first and later ones may get nothing.
        long budget = Math.min(spiritualEnergy, givenPerSecond()); // base rate, scaled by overclock
        boolean changed = false;
        for (Direction side : Direction.values()) {
            if (budget <= 0) break;
            if (runs[side.ordinal()] == null) runs[side.ordinal()] = new SpiritRun();
            // SpiritRun.give is asked for at most the remaining budget, and what it returns comes
            // off both the store and the budget.
            long given = SpiritRun.give(f_58857_, f_58858_, side, runs[side.ordinal()], budget, false, false);
            if (given > 0) {
                spiritualEnergy -= given;
                budget -= given;
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        say(player, "ise_unwinder.stores", figure(ise), figure(spiritualEnergy));
    }

    // ---- automation ------------------------------------------------------

    @Override
    protected ItemStackHandler[] held() {
        // Only the stone slot is handed to the base class's item handling.
        return new ItemStackHandler[] {stones};
    }

    /**
     * Not final because reviveCaps replaces it after invalidateCaps has invalidated the old one.
     */
    private LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> this.spiritOut);

    private final SpiritualEnergy spiritOut = new SpiritualEnergy() {
        @Override
        public long stored() {
            return spiritualEnergy;
        }

        @Override
        public long capacity() {
            return PowerRules.iseSeStoreAt(machineGrade());
        }

        @Override
        public long receive(long offered, boolean major, boolean simulate) {
            return 0; // an unwinder takes no Se in
        }

        @Override
        public long extract(long requested, boolean simulate) {
            // Extraction follows running(), as takeImmortal does, and never gives more than is
            // stored.
            if (!running()) return 0;
            long given = Math.max(0, Math.min(requested, spiritualEnergy));
            if (!simulate && given > 0) {
                spiritualEnergy -= given;
                m_6596_();
            }
            return given;
        }

        @Override
        public boolean canReceive() {
            return false;
        }

        @Override
        public boolean canExtract() {
            return true;
        }
    };

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Only sided requests get the spirit capability; a request with a null side goes to the
        // base class.
        if (cap == BlackTechSpirit.SPIRIT && side != null) {
            return spiritCap.cast(); // Se out on any face
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        spiritCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        spiritCap = LazyOptional.of(() -> spiritOut);
    }

    // ---- persistence ---------------------------------------------------

    @Override
    protected void m_183515_(CompoundTag tag) {
        // stoneLeft is saved so a partly poured stone survives a reload, while the last-tick
        // figures and the runs are not saved and start fresh.
        super.m_183515_(tag);
        tag.m_128356_(TAG_ISE, ise);
        tag.m_128356_(TAG_SE, spiritualEnergy);
        tag.m_128356_(TAG_STONE_LEFT, stoneLeft);
        tag.m_128365_(TAG_STONES, stones.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Loaded amounts are cut to the stores of the grade that machineGrade reports once the
        // base load has run; a negative stoneLeft becomes zero, and the stone slot is only
        // replaced when the tag holds it.
        ise = MachineRules.clamp(tag.m_128454_(TAG_ISE), PowerRules.iseStoreAt(machineGrade()));
        spiritualEnergy = MachineRules.clamp(tag.m_128454_(TAG_SE), PowerRules.iseSeStoreAt(machineGrade()));
        stoneLeft = Math.max(0, tag.m_128454_(TAG_STONE_LEFT));
        if (tag.m_128441_(TAG_STONES)) stones.deserializeNBT(tag.m_128469_(TAG_STONES));
    }
}
