/*
 * Lightning rod machine that charges only from bolts and pushes the stored energy to its
 * neighbours. A static per-dimension set of rod positions, filled by onLoad and emptied by removal
 * or chunk unload, lets onBolt find the nearest rod that draws a bolt. onBolt moves the bolt above
 * that rod and calls strike(), which fills the buffer up to its grade cap. Each server tick,
 * push() offers energy through the sides set to give it and records the amount in given, which
 * feeds the status, readout and lamp signal. The same energy can also be pulled through the
 * extract-only capability on those sides.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.items.ItemStackHandler;

/**
 * A lightning rod: catches bolts and stores them in its own Forge Energy buffer, and gives
 * that out to neighbouring machines on the sides set to give energy.
 *
 * <p>Energy only ever comes from strikes — there is no FE input here — and the buffer is
 * filled up to its cap ({@link GeneratorRules#rodBufferAt(int)}). {@link #strike()} is the
 * only way it grows.
 *
 * <p>It also reports its status to a lamp through {@code signal}.
 */
public class ThunderRodBlockEntity extends MachineBlockEntity {
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";

    /** Sparks thrown off by a strike. */
    static final int STRIKE_SPARKS = 20;

    /**
     * Every rod standing in each dimension, kept by the rods themselves, so a bolt only has
     * to look through this set to find a rod.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> STANDING = new HashMap<>();

    /**
     * Kept as a long, but reported to Forge as an int capped at Integer.MAX_VALUE.
     */
    private long forgeEnergy;
    /**
     * Energy pushed or pulled out during the current tick; zero when nothing went out.
     */
    private long given;

    /** Only output to neighbours; nothing pushes into lightning. */
    private final IEnergyStorage energy = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // A neighbour pulling energy faces the same running check and per-tick push budget as
            // push(). A simulated call leaves the stored energy untouched.
            long left = ThunderRodBlockEntity.this.pushBudget() - given;
            if (!running() || left <= 0) return 0;
            int out = MachineRules.pushed(forgeEnergy, Math.min(maxExtract, left));
            if (!simulate && out > 0) {
                forgeEnergy -= out;
                given += out;
                m_6596_();
            }
            return out;
        }

        @Override
        public int getEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, forgeEnergy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, buffer());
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
     * Rebuilt by reviveCaps, because invalidateCaps invalidates this one and an invalidated
     * LazyOptional stays empty.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);

    public ThunderRodBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) BlackTechGenerators.THUNDER_ROD_TYPE.get(), pos, state);
    }

    @Override
    public String name() {
        return "thunder_rod";
    }

    @Override
    public Component m_5446_() {
        return this.m_58900_().m_60734_().m_49954_();
    }

    /** Outputs energy only, on the sides {@link GeneratorRules#givesEnergy} allows. */
    @Override
    protected MachineSides faces() {
        // Only the fourth side rule is set, to givesEnergy; the other three are null.
        return new MachineSides(null, null, null, GeneratorRules::givesEnergy);
    }

    long buffer() {
        return GeneratorRules.rodBufferAt(machineGrade());
    }

    long pushBudget() {
        return GeneratorRules.rodPushAt(machineGrade());
    }

    int status() {
        return GeneratorRules.rodStatus(forgeEnergy, buffer(), given);
    }

    @Override
    public MachineReadout readout() {
        return controlled(new MachineReadout(this::status, () -> forgeEnergy, this::buffer,
                () -> 0L, () -> 0L, () -> given,
                () -> GeneratorRules.rodStrikeAt(machineGrade())));
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new ThunderRodMenu(id, inventory, this);
    }

    @Override
    public void serverTick() {
        boolean dirty = false;
        given = 0; // push() sets it; reset here so a stalled tick never shows a stale rate
        // Energy is pushed only while running, and the block is marked changed only when energy
        // actually moved.
        if (running()) dirty |= push();
        if (dirty) m_6596_();
        // The lamp signal is sent every tick, even when the machine is stopped or nothing moved.
        signal(GeneratorRules.lampStatus(status()), forgeEnergy, buffer());
    }

    /**
     * A lightning bolt struck this rod: fill the buffer (up to its cap) and play a short
     * spark burst. Called on the server from {@link #onBolt}; does nothing while the machine
     * is not running.
     */
    public void strike() {
        if (!running()) return;
        forgeEnergy = GeneratorRules.struck(forgeEnergy, GeneratorRules.rodStrikeAt(machineGrade()), buffer());
        m_6596_();
        // Particles are sent only from a server level; elsewhere the charge still counts but
        // nothing is shown.
        if (this.f_58857_ instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_175830_,
                    this.f_58858_.m_123341_() + 0.5,
                    this.f_58858_.m_123342_() + 1.0,
                    this.f_58858_.m_123343_() + 0.5,
                    STRIKE_SPARKS, 0.3, 0.3, 0.3, 0.2);
        }
    }

    /**
     * Feed the neighbours that take energy, up to {@link #pushBudget()} a tick, and record
     * how much went out for the GUI.
     *
     * <p>Only sides set to give energy are asked at all.
     */
    boolean push() {
        if (this.f_58857_ == null || forgeEnergy <= 0) return false;
        List<MachineRules.Taker> takers = new ArrayList<>(Direction.values().length);
        for (Direction side : Direction.values()) {
            if (!givesEnergy(side)) continue;
            BlockEntity neighbor = this.f_58857_.m_7702_(this.f_58858_.m_121945_(side));
            if (neighbor == null) continue;
            // The neighbour is asked on the face that touches this rod, hence the opposite
            // direction.
            IEnergyStorage target = neighbor.getCapability(ForgeCapabilities.ENERGY, side.m_122424_()).orElse(null);
            if (target == null || !target.canReceive()) continue;
            // Each taker receives without simulating, so the amount MachineRules.push returns has
            // already been delivered when forgeEnergy is reduced.
            takers.add(offered -> target.receiveEnergy(offered, false));
        }
        // With no takers, given stays at the zero set by serverTick and the buffer is left
        // untouched.
        if (takers.isEmpty()) return false;
        long out = MachineRules.push(forgeEnergy, pushBudget(), takers);
        forgeEnergy -= out;
        given = out;
        return out > 0;
    }

    // Keep the per-dimension set of rods in step with loading, removal and unloading.

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.f_58857_ != null && !this.f_58857_.m_5776_()) {
            // Only rods on the server side are recorded, grouped by dimension, and a dimension's
            // set is created on first use.
            STANDING.computeIfAbsent(this.f_58857_.m_46472_(), key -> new HashSet<>()).add(this.f_58858_.m_7949_());
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        forget();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        forget();
    }

    private void forget() {
        if (this.f_58857_ != null && !this.f_58857_.m_5776_()) {
            Set<BlockPos> rods = STANDING.get(this.f_58857_.m_46472_());
            // A dimension with no set is ignored, and removing a position that is not in the set
            // does nothing.
            if (rods != null) rods.remove(this.f_58858_);
        }
    }

    /**
     * The block a bolt standing at this point hit: the one just below it.
     */
    static BlockPos landsOn(Vec3 at) {
        // The tiny drop makes a bolt standing exactly on a top face count for the block below it:
        // y 65.0 becomes 64.999999 and lands on block 64, where 65.0 alone would name the block
        // above.
        return BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 1.0e-6, at.f_82481_);
    }

    /**
     * A lightning bolt joining the world: if it does not land on a rod, it is moved onto the
     * nearest rod that draws it, and the rod it lands on is charged. The bolt itself is
     * never cancelled.
     */
    public static void onBolt(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof LightningBolt bolt)) return;
        // Bolts loaded from disk are skipped, so reloading a chunk never charges a rod a second
        // time.
        if (!(event.getLevel() instanceof ServerLevel level) || event.loadedFromDisk()) return;
        BlockPos under = landsOn(bolt.m_20182_());
        // On a rod already (lightning rod, or one of ours): keep the strike there.
        if (level.m_8055_(under).m_60713_(Blocks.f_152587_)
                || level.m_8055_(under).m_60734_() instanceof ThunderRodBlock) {
        } else {
            // Otherwise move it above the nearest rod that draws it.
            BlockPos rod = nearest(level, bolt);
            if (rod != null) {
                // The bolt moves to the bottom centre of the block above the rod, and under is
                // pointed at the rod so the check below charges it.
                bolt.m_20219_(Vec3.m_82539_(rod.m_7494_()));
                under = rod;
            }
        }
        // Only a ThunderRodBlock with its block entity is charged. A bolt that lands on the other
        // rod kind named above stays there and charges nothing here.
        if (level.m_8055_(under).m_60734_() instanceof ThunderRodBlock && level.m_7702_(under) instanceof ThunderRodBlockEntity rod) {
            rod.strike();
        }
    }

    /**
     * The nearest standing rod that draws this bolt, or {@code null} if none does.
     */
    private static BlockPos nearest(ServerLevel level, LightningBolt bolt) {
        Set<BlockPos> rods = STANDING.get(level.m_46472_());
        // The set may still hold rods whose chunk is not loaded or whose block is gone, so
        // each one is checked again.
        if (rods == null || rods.isEmpty()) return null;

        // Both flags depend only on the bolt, so they are worked out once and passed to
        // GeneratorRules.draws for every rod.
        boolean marked = !bolt.getPersistentData().m_128456_();
        boolean caused = bolt.m_147158_() != null;
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos rod : rods) {
            // Unloaded positions, and positions no longer holding a ThunderRodBlock, are skipped
            // but stay in the set.
            if (!level.m_46749_(rod) || !(level.m_8055_(rod).m_60734_() instanceof ThunderRodBlock)) continue;
            double distance = rod.m_203193_(bolt.m_20182_());
            // A rod counts as topmost when the surface heightmap of its column, minus one, equals
            // its own height, meaning no block stands above it.
            boolean topmost = rod.m_123342_() == level.m_6924_(
                    Heightmap.Types.WORLD_SURFACE, rod.m_123341_(), rod.m_123343_()) - 1;
            // Only a strictly nearer rod replaces the best, so at equal distances the first rod
            // the HashSet yields wins, and that order is not fixed.
            if (!GeneratorRules.draws(level.m_46470_(), caused, marked, distance, 128, topmost)
                    || !(distance < bestDistance)) continue;
            bestDistance = distance;
            best = rod;
        }
        return best;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        say(player, "thunder_rod.stores", figure(forgeEnergy), figure(buffer()));
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[0];
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy is exposed only on sides that give energy; other sides and other capabilities go
        // to the superclass.
        if (cap == ForgeCapabilities.ENERGY && givesEnergy(side)) return energyCap.cast();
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
        // A negative stored value is read as zero.
        forgeEnergy = Math.max(0, tag.m_128454_(TAG_FORGE_ENERGY));
    }
}
