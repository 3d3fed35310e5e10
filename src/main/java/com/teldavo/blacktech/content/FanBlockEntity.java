/*
 * Holds the fan's energy and, once a second on the server, decides whether the fan runs. While it
 * runs, it pays for that second and moves contents between the vent lines at its rear and front
 * ends through VentLines, following VentRules. Which case applies depends on which ends have a
 * line: both, rear only, front only, or none. The outcome is kept in fields for the player report
 * and written into FanBlock's four state flags only when they differ. Energy arrives through a
 * receive-only Forge energy capability on the non-end sides, and only the energy is saved.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * The fan's stored energy, and its once-a-second work on the vent lines at its two ends:
 * {@link VentRules#fanRuns} decides whether it runs, and {@link VentRules#drive} how much it
 * moves while it does.
 */
public class FanBlockEntity extends BlockEntity {
    static final String TAG_ENERGY = "Energy";

    // What the fan did in its last second; STATUS_WORDS names each one for the status message.
    static final int STILL = 0;
    static final int DRIVING = 1;
    static final int BLOWING_OUT = 2;
    static final int BREATHING = 3;
    static final int DRAWING_AIR = 4;
    static final int OPENING = 5;
    static final int NO_POWER = 6;
    static final int HELD = 7;
    /** Running, with nothing moved. */
    static final int NOTHING = 8;

    /**
     * STATUS_WORDS is indexed by status, so it must stay in the same order as the constants above.
     */
    static final List<String> STATUS_WORDS =
            List.of("still", "driving", "blowing_out", "breathing", "drawing_air", "opening", "no_power", "held", "nothing");

    /**
     * Only energy is saved. The other fields are rebuilt every working second, so after a load
     * they sit at their defaults until the next one.
     */
    private long energy;
    private boolean running;
    private boolean fight;
    private int status = STILL;
    /**
     * The amount moved in the last working second, shown by tell.
     */
    private long moved;

    public FanBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechVents.FAN_TYPE.get(), pos, state);
    }

    int grade() {
        // Returns 0 when the state's block is not a FanBlock.
        return m_58900_().m_60734_() instanceof FanBlock fan ? fan.grade() : 0;
    }

    boolean running() {
        return this.running;
    }

    long energy() {
        return this.energy;
    }

    /** Once a second on the server: runs the fan if it may and has the energy, moves what its
     *  ends allow, and shows the outcome in the block state. */
    public void serverTick() {
        // Acts only when game time is a multiple of 20, and never before the entity has a level.
        if (this.f_58857_ == null || this.f_58857_.m_46467_() % 20L != 0) return;

        BlockState state = this.m_58900_();
        if (!(state.m_60734_() instanceof FanBlock)) return;
        int grade = this.grade();

        // True when no redstone signal holds the fan.
        boolean powered = !this.f_58857_.m_276867_(this.f_58858_);
        // Whether the fan runs is decided from the energy held before this second's cost is taken.
        this.running = VentRules.fanRuns(powered, this.energy, grade);
        boolean open = false;
        boolean lit = false;
        this.fight = false;
        this.moved = 0;
        // Default status: HELD when a signal holds the fan, NOTHING when it runs (replaced below
        // if something moves), NO_POWER otherwise.
        this.status = !powered ? HELD : this.running ? NOTHING : NO_POWER;

        if (this.running) {
            // The second's cost is taken whatever ends up moved, even nothing.
            this.energy -= VentRules.fanSecond(grade);
            Direction front = state.m_61143_(FanBlock.FACING);
            Direction rear = front.m_122424_();
            // The rear end is the suction side and the front end the vent side; either is null
            // when no line sits at that end.
            VentLines.Line suction = VentLines.endLine(this.f_58857_, this.f_58858_, rear);
            VentLines.Line vent = VentLines.endLine(this.f_58857_, this.f_58858_, front);
            long rate = VentRules.fanRate(grade);

            // Lines at both ends: drive from the one behind into the one in front.
            if (suction != null && vent != null) {
                // Each result is used here as the line's kind in [0] and its amount in [1].
                long[] out = VentLines.held(this.f_58857_, suction);
                long[] still = VentLines.held(this.f_58857_, vent);
                // Moves only when the rear line holds something and the front line accepts that
                // kind alongside what it already holds.
                if (out[1] > 0 && VentRules.takes((int) still[0], still[1], (int) out[0])) {
                    // drive decides the amount from the rear amount, the front amount, the front
                    // line's number of places and the fan's rate.
                    this.moved = VentRules.drive(out[1], still[1], vent.places().size(), rate);
                    if (this.moved > 0) {
                        VentLines.set(this.f_58857_, suction, (int) out[0], out[1] - this.moved);
                        // The front line takes the rear line's kind, and the same amount leaves
                        // one line and enters the other, so the total is kept.
                        VentLines.set(this.f_58857_, vent, (int) out[0], still[1] + this.moved);
                        this.status = DRIVING;
                    }
                }
            } else if (suction != null) {
                long[] out = VentLines.held(this.f_58857_, suction);
                int place = VentLines.placeOf(this.f_58857_, this.f_58858_.m_121945_(front));
                // Blowing out happens only when VentLines.placeOf reports 0 or 1 for the block in
                // front.
                if (place == 0 || place == 1) {
                    // Blow the line behind out of the front, up to the fan's rate.
                    this.moved = Math.min(out[1], rate);
                    if (this.moved > 0) {
                        VentLines.set(this.f_58857_, suction, (int) out[0], out[1] - this.moved);
                        this.status = BLOWING_OUT;
                    }
                } else {
                    // Otherwise let the line breathe into the room, when the room's gauge asks for it.
                    RoomGauge room = RoomGauge.read(this.getPersistentData(), this.f_58857_.m_46467_());
                    if (VentRules.breathes(out[0] == 1, out[1], 200, room.fresh(), room.oxygen())) {
                        lit = true;
                        // A fixed 10 is taken whenever breathes allows, not scaled by the rate,
                        // and the LIT flag shows it.
                        this.moved = 10;
                        VentLines.set(this.f_58857_, suction, (int) out[0], out[1] - this.moved);
                        this.status = BREATHING;
                    }
                }
            } else if (vent != null) {
                // Line in front only: draw air in from behind, or open the line to the void.
                int place = VentLines.placeOf(this.f_58857_, this.f_58858_.m_121945_(rear));
                long[] still = VentLines.held(this.f_58857_, vent);
                // Air is drawn only when the place behind is 1 and the front line accepts kind 3.
                if (place == 1 && VentRules.takes((int) still[0], still[1], 3)) {
                    // The source is given as a full rate, so at most one rate's worth enters per
                    // second, further limited by drive.
                    this.moved = VentRules.drive(rate, still[1], vent.places().size(), rate);
                    if (this.moved > 0) {
                        // The front line becomes kind 3 with its old amount plus what came in.
                        VentLines.set(this.f_58857_, vent, 3, still[1] + this.moved);
                        this.status = DRAWING_AIR;
                    }
                } else if (place == 3 && VentRules.fanOpen(true, VentLines.toVoid(this.f_58857_, vent))) {
                    open = true;
                    this.status = OPENING;
                }
            }
            // Whether VentLines finds a fight on either of the fan's lines.
            this.fight = suction != null && VentLines.fights(this.f_58857_, suction, this.f_58858_, false)
                    || vent != null && VentLines.fights(this.f_58857_, vent, this.f_58858_, true);
        }

        // Each flag is compared with the current state, so the block is rewritten only when
        // something shown changed, not every second.
        boolean relit = this.running != state.m_61143_(FanBlock.RUNNING)
                || this.fight != state.m_61143_(FanBlock.FIGHT)
                || open != state.m_61143_(FanBlock.OPEN)
                || lit != state.m_61143_(FanBlock.LIT);
        if (relit) {
            // 2: send the change to clients
            this.f_58857_.m_7731_(this.f_58858_, state.m_61124_(FanBlock.RUNNING, this.running)
                    .m_61124_(FanBlock.FIGHT, this.fight).m_61124_(FanBlock.OPEN, open)
                    .m_61124_(FanBlock.LIT, lit), 2);
        }
        // Called on every pass, running or not, so the spent energy is saved.
        this.m_6596_();
    }

    /**
     * Tells the player the fan's way, what it did in its last second, how much it moved, its
     * energy and store, and whether a fight was found.
     */
    void tell(Player player) {
        String ns = "sample_black_tech";
        int grade = this.grade();
        Direction front = this.m_58900_().m_61143_(FanBlock.FACING);
        // The arguments, in order, are way, status word, amount moved, energy, and the grade's
        // store. Moved and status come from the last working second.
        player.m_5661_(Component.m_237110_("message." + ns + ".vent_fan.status",
                Component.m_237115_("vent." + ns + ".way." + front.m_122433_()),
                Component.m_237115_("vent." + ns + ".fan." + STATUS_WORDS.get(status)),
                MachineMenu.figure(this.moved), MachineMenu.figure(this.energy),
                MachineMenu.figure(VentRules.fanStore(grade))), false);
        if (this.fight) {
            // The fight note is sent as a separate message, only when a fight was found.
            player.m_5661_(Component.m_237115_("message." + ns + ".vent_fan.fight"), false);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_ENERGY, this.energy);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A negative saved value is read as 0.
        this.energy = Math.max(0, tag.m_128454_(TAG_ENERGY));
    }

    // Energy in, up to the grade's store; nothing out. Offered on every side but the two ends.
    private final IEnergyStorage store = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // The free room is the grade's store less what is held, never below 0.
            long room = Math.max(0, VentRules.fanStore(FanBlockEntity.this.grade()) - FanBlockEntity.this.energy);
            // Example: with a store of 1000, 900 held and 500 offered, room is 100 and 100 is
            // taken; a negative offer takes 0.
            int took = (int) Math.max(0, Math.min(room, maxReceive));
            if (!simulate && took > 0) {
                // Only a real transfer adds energy and marks the entity changed; a simulation just
                // reports the amount.
                FanBlockEntity.this.energy += took;
                FanBlockEntity.this.m_6596_();
            }
            return took;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // Energy is a long, so it is capped at Integer.MAX_VALUE for the int-based interface.
            return (int) Math.min(Integer.MAX_VALUE, FanBlockEntity.this.energy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, VentRules.fanStore(FanBlockEntity.this.grade()));
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };
    /**
     * Not final, because reviveCaps replaces it.
     */
    private LazyOptional<IEnergyStorage> storeCap = LazyOptional.of(() -> this.store);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // A null side or any face but the two ends gets the store; the ends fall through to the
        // default lookup.
        if (cap == ForgeCapabilities.ENERGY && (side == null || !FanBlock.end(this.m_58900_(), side))) {
            return this.storeCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // The old optional is invalidated so holders drop it, which is why reviveCaps must build a
        // fresh one.
        this.storeCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.storeCap = LazyOptional.of(() -> this.store);
    }
}
