/*
 * Stores energy handed in through take and keeps a short glow timer that marks recent arrivals.
 * Each server tick it pushes stored energy to neighbours on every side but the top. The glowing
 * flag is the only state sent to clients: serverTick calls sync only when the flag flips, and the
 * update tag and packet carry just that flag. Neighbours can also pull through the output storage
 * on every side except the top, but nothing can insert through it.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

public class EnergyReceiverBlockEntity extends BlockEntity {

    /**
     * CAPACITY bounds take and load; OUTPUT_PER_TICK bounds each push and each single extract
     * call.
     */
    private static final long CAPACITY = 1000000L;
    private static final long OUTPUT_PER_TICK = 100000L;

    private long energy;
    private long lastArrived;
    private int glow;
    private boolean glowing;

    /**
     * Extract-only view over energy; receiveEnergy and canReceive refuse everything, so energy
     * enters only through take.
     */
    private final IEnergyStorage output = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Never more than OUTPUT_PER_TICK, which fits an int, so the cast is exact. Example:
            // maxExtract 500000 with 30000 stored gives 30000.
            int given = (int) Math.max(0, Math.min(Math.min(maxExtract, OUTPUT_PER_TICK), energy));
            if (!simulate && given > 0) {
                energy -= given;
                m_6596_();
            }
            return given;
        }

        @Override
        public int getEnergyStored() {
            // Clamped to Integer.MAX_VALUE because the storage interface reports ints.
            return (int) Math.min(Integer.MAX_VALUE, energy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, CAPACITY);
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
     * Rebuilt in reviveCaps because invalidateCaps leaves this one permanently invalid.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> output);

    public EnergyReceiverBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechBeam.RECEIVER_TYPE.get(), pos, state);
    }

    /** Whether the block above is open to the sky. */
    boolean seesSky() {
        return f_58857_ != null && f_58857_.m_45527_(f_58858_.m_7494_());
    }

    /** ADDS collected energy; returns what actually fit. */
    long take(long arriving) {
        // Negative arrivals count as 0. The amount is cut to MachineRules.room for the current
        // energy and CAPACITY, and the return tells the caller how much was kept.
        long taken = Math.min(Math.max(0, arriving), MachineRules.room(energy, CAPACITY));
        if (taken <= 0) {
            return 0;
        }
        energy += taken;
        lastArrived = taken;
        // Restarts a 20-tick window; the receiver reads as glowing while it runs.
        glow = 20;
        m_6596_();
        return taken;
    }

    void serverTick() {
        if (glow > 0) {
            glow--;
        }
        // Only a change of state calls sync, so a steady stream of arrivals sends nothing after
        // the first. When the window ends, lastArrived is reset so the status message stops
        // reporting the last amount.
        boolean now = glow > 0;
        if (now != glowing) {
            glowing = now;
            if (!now) {
                lastArrived = 0;
            }
            sync();
        }
        push();
    }

    private void push() {
        if (f_58857_ == null || energy <= 0) {
            return;
        }
        // Every side but the top takes energy.
        List<MachineRules.Taker> takers = new ArrayList<>(Direction.values().length);
        for (Direction side : Direction.values()) {
            if (side == Direction.UP) {
                continue;
            }
            BlockEntity neighbour = f_58857_.m_7702_(f_58858_.m_121945_(side));
            if (neighbour == null) {
                continue;
            }
            // Neighbours without an energy storage, or whose storage cannot receive, are skipped;
            // the takers receive for real, not simulated.
            IEnergyStorage taker = neighbour.getCapability(ForgeCapabilities.ENERGY, side.m_122424_()).orElse(null);
            if (taker != null && taker.canReceive()) {
                takers.add(offered -> taker.receiveEnergy(offered, false));
            }
        }
        if (takers.isEmpty()) {
            return;
        }
        // MachineRules.push shares up to OUTPUT_PER_TICK among the takers and returns the total,
        // which is taken off energy here.
        long given = MachineRules.push(energy, OUTPUT_PER_TICK, takers);
        if (given > 0) {
            energy -= given;
            m_6596_();
        }
    }

    public boolean glowing() {
        return glowing;
    }

    /** Shows the status above the hotbar: whether it sees the sky and whether energy arrives. */
    void tell(Player player) {
        String ns = "teldavo_black_tech";
        // Missing sky wins over everything; otherwise the glow flag picks receiving or waiting.
        String key = !seesSky() ? "no_sky" : glowing ? "receiving" : "waiting";
        player.m_5661_(Component.m_237110_("message." + ns + ".energy_receiver." + key,
                ScreenRules.figure(energy), ScreenRules.figure(lastArrived))
                .m_130940_(glowing ? ChatFormatting.GOLD : ChatFormatting.GRAY), true);
    }

    /** Infinite, so the block entity is never culled. */
    @Override
    public AABB getRenderBoundingBox() {
        return INFINITE_EXTENT_AABB;
    }

    private void sync() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    // --- persistence + sync ------------------------------------------------

    static final String TAG_ENERGY = "ForgeEnergy";
    static final String TAG_GLOWING = "Glowing";

    /**
     * Only energy is written here; the glowing flag goes out through the update tag built in
     * m_5995_.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_ENERGY, energy);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Loaded energy is passed through MachineRules.clamp with CAPACITY.
        energy = MachineRules.clamp(tag.m_128454_(TAG_ENERGY), CAPACITY);
        glowing = tag.m_128471_(TAG_GLOWING);
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_(TAG_GLOWING, glowing);
        return tag;
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        glowing = tag.m_128471_(TAG_GLOWING);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        // A packet without a tag leaves glowing unchanged.
        if (packet.m_131708_() != null) {
            glowing = packet.m_131708_().m_128471_(TAG_GLOWING);
        }
    }

    // --- capability --------------------------------------------------------

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // A null side is not UP, so side-less queries also get the output storage.
        if (cap == ForgeCapabilities.ENERGY && side != Direction.UP) {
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
        energyCap = LazyOptional.of(() -> output);
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return getUpdatePacket();
    }
}
