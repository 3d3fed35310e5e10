/*
 * Stores a dynamo's Forge Energy as a long, fills it from the three sources and empties it into
 * neighbours. The block calls crank() and struck() on player input and serverTick() on every
 * server tick, and serverTick adds the taiji output before pushing. Every deposit goes through
 * DynamoRules.stored, so the buffer never exceeds DynamoRules.BUFFER. Energy leaves either through
 * push() or when a neighbour pulls through the extract-only IEnergyStorage. Only the stored energy
 * is written to the tag.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * A dynamo's stored Forge Energy. Energy comes in from a crank turn, a blow on
 * the dummy or the taiji dynamo's own tick, and is pushed out to neighbours.
 */
public class DynamoBlockEntity extends BlockEntity {

    static final String TAG_FORGE_ENERGY = "ForgeEnergy";

    /** The stored Forge Energy. */
    private long forgeEnergy;

    /** The game tick of the dummy's last blow, or -1 before its first hit. Not saved. */
    private long lastBlow = -1;

    /** What the taiji dynamo made on its last tick, for the gauge. Not saved. */
    private long made;

    public DynamoBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechDynamos.DYNAMO_TYPE.get(), pos, state);
    }

    /** Which pitch of dynamo this is. */
    public int kind() {
        // Falls back to CRANK when the state's block is not a DynamoBlock.
        return m_58900_().m_60734_() instanceof DynamoBlock dynamo ? dynamo.kind() : DynamoRules.CRANK;
    }

    public long held() {
        return forgeEnergy;
    }

    /** Adds energy, clamped to the buffer. */
    private void add(long fe) {
        // Clamped through DynamoRules.stored: 99,980 held plus a 40 FE turn gives 100,000, not
        // 100,020.
        long next = DynamoRules.stored(forgeEnergy, fe, DynamoRules.BUFFER);
        // m_6596_ is only called when the value changes, so a deposit into a full buffer marks
        // nothing.
        if (next != forgeEnergy) {
            forgeEnergy = next;
            m_6596_();
        }
    }

    /**
     * The player turned the crank once.
     *
     * @return whether the turn did anything — the buffer was not already full.
     */
    boolean crank() {
        // A full buffer refuses the turn, which is what lets the block skip the player's cost and
        // the sound.
        if (forgeEnergy >= DynamoRules.BUFFER) {
            return false;
        }
        add(DynamoRules.CRANK_FE);
        return true;
    }

    /**
     * The dummy was hit once. Outside its cooldown the blow always resets the
     * player's attack strength, and gives energy by its damage.
     *
     * @return whether energy actually came in.
     */
    boolean struck(Player player) {
        if (f_58857_ == null) {
            return false;
        }
        long now = f_58857_.m_46467_();
        // Inside the cooldown the blow does nothing at all, not even the attack-strength reset.
        if (DynamoRules.resting(now, lastBlow)) {
            return false;
        }
        long fe = DynamoRules.blow(
                player.m_21133_(Attributes.f_22281_),
                player.m_36403_(0.5f));
        // The reset and the lastBlow update come before the fe check, so a blow worth no energy
        // still starts the cooldown.
        player.m_36334_();
        lastBlow = now;
        if (fe <= 0) {
            return false;
        }
        add(fe);
        return true;
    }

    /** Whether the block above sees an open sky in a dimension with skylight and no ceiling. */
    boolean openSky() {
        return f_58857_ != null
                && f_58857_.m_6042_().f_223549_()
                && !f_58857_.m_6042_().m_63967_()
                && f_58857_.m_45527_(f_58858_.m_7494_());
    }

    public void serverTick() {
        if (f_58857_ == null || f_58857_.m_5776_()) {
            return;
        }
        // kind() is read from the block state every tick; only the taiji kind generates, while
        // every kind pushes.
        if (kind() == DynamoRules.TAIJI) {
            // The taiji dynamo makes its own FE by the time of day.
            made = DynamoRules.taiji(f_58857_.m_46468_(), openSky());
            add(made);
        }
        // Pushing after generating lets this tick's output leave in the same tick.
        push();
    }

    /** Pushes stored energy into every neighbour that can receive it. */
    private void push() {
        // No neighbour scan while the buffer is empty.
        if (f_58857_ == null || forgeEnergy <= 0) {
            return;
        }
        List<MachineRules.Taker> takers = new ArrayList<>(Direction.values().length);
        for (Direction side : Direction.values()) {
            BlockPos beside = f_58858_.m_121945_(side);
            if (!f_58857_.m_46749_(beside)) {
                continue;
            }
            BlockEntity neighbour = f_58857_.m_7702_(beside);
            if (neighbour == null || neighbour instanceof DynamoBlockEntity) {
                // Dynamos also accept nothing through their own handler, since receiveEnergy
                // always returns 0.
                continue; // dynamos do not feed each other
            }
            // Asks for the neighbour's storage on the face toward this block, the opposite of
            // side.
            IEnergyStorage taker = neighbour
                    .getCapability(ForgeCapabilities.ENERGY, side.m_122424_())
                    .orElse(null);
            if (taker == null || !taker.canReceive()) {
                continue;
            }
            // Each taker makes a real, non-simulated receiveEnergy call; MachineRules.push hands
            // out energy to these takers and returns the total that left, which is subtracted
            // below.
            takers.add(offered -> taker.receiveEnergy(offered, false));
        }
        if (takers.isEmpty()) {
            return;
        }
        long out = MachineRules.push(forgeEnergy, DynamoRules.PUSH, takers);
        if (out > 0) {
            forgeEnergy -= out;
            m_6596_();
        }
    }

    /** Tells the player what the dynamo holds. */
    void tell(Player player) {
        // The taiji reading also shows what the last tick made.
        if (kind() == DynamoRules.TAIJI) {
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_black_tech.dynamo.taiji",
                    MachineMenu.figure(forgeEnergy),
                    MachineMenu.figure(DynamoRules.BUFFER),
                    MachineMenu.figure(made)), true);
        } else {
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_black_tech.dynamo.holds",
                    MachineMenu.figure(forgeEnergy),
                    MachineMenu.figure(DynamoRules.BUFFER)), true);
        }
    }

    private final IEnergyStorage energy = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Refusing all input means the buffer fills only from the crank, the dummy or the
            // taiji tick.
            return 0; // a dynamo only gives energy
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // A pull is capped at PUSH per call, and MachineRules.pushed settles it against the
            // stored amount; a simulated pull reports the same figure without taking anything.
            int out = MachineRules.pushed(forgeEnergy, Math.min(maxExtract, DynamoRules.PUSH));
            if (!simulate && out > 0) {
                forgeEnergy -= out;
                m_6596_();
            }
            return out;
        }

        @Override
        public int getEnergyStored() {
            // Clamped so a long value above Integer.MAX_VALUE cannot wrap to a negative int.
            return (int) Math.min(Integer.MAX_VALUE, forgeEnergy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, DynamoRules.BUFFER);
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
     * Not final, because reviveCaps replaces it after an invalidation.
     */
    private LazyOptional<IEnergyStorage> energyCap =
            LazyOptional.of(() -> energy);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Every side alike.
        if (cap == ForgeCapabilities.ENERGY) {
            return energyCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        energyCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> energy);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A saved value is clamped into 0..BUFFER, so a negative or oversized number in the tag
        // cannot overfill the buffer.
        forgeEnergy = Math.max(0, Math.min(DynamoRules.BUFFER, tag.m_128454_(TAG_FORGE_ENERGY)));
    }
}
