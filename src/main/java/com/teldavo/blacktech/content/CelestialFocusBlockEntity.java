/*
 * The core of a celestial array. Every 20 ticks it scans the ring around itself, counts mirrors
 * with open sky above, checks its own sky and whether it is day, and keeps these readings in
 * fields. status() combines them with the heaven link and free room, and gather() turns that
 * status into FE by day or into the immortal store by night, scaled by open mirrors. Both pools
 * only leave the block: push() sends them to neighbours on energy-giving sides each tick, and the
 * FE capability only allows extraction. The same readings feed the panel readout, the redstone
 * signal and the chat summary.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

/**
 * 天象聚能台核心：先读阵数定 {@link CelestialRules#ring}，后据天时定产；
 * 昼收 FE，夜入蓄能库，双池皆只出不入。
 */
public class CelestialFocusBlockEntity extends MachineBlockEntity implements ImmortalStore {
    /**
     * NBT keys for the two pools, both stored as longs.
     */
    static final String TAG_IMMORTAL_ENERGY = "ImmortalEnergy";
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";

    /** 夜蓄能库。 */
    private long ise;
    /** 昼所收，只出不入。 */
    private long forgeEnergy;
    /**
     * look() runs every server tick, and open() gates production, pushing and extraction.
     */
    private final HeavenSight heaven = new HeavenSight();
    /** 阵数；读时重定，首读前先给默认值。 */
    private CelestialRules.Ring ring = new CelestialRules.Ring(1, 0, 0, 0, new int[0]);
    /**
     * Mirrors from the last accepted ring whose cell above sees the sky; both yields scale with
     * it.
     */
    private int openMirrors;
    /**
     * This and day are only refreshed by read(), so they can lag the world by up to 20 ticks.
     */
    private boolean focusSky;
    private boolean day;
    /** 首 tick 即读。 */
    private int readClock = 20;
    /** 轮取轮面次数计。 */
    private long starClock;

    /**
     * The FE face of the block: it refuses input and gives FE only while running with heaven open,
     * at most arrayFePushPerTick per call.
     */
    private final IEnergyStorage output = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            if (!running()) return 0;
            if (!active()) return 0;
            // MachineRules.pushed sets the int amount from the pool and the request capped by the
            // per-tick push limit.
            int given = MachineRules.pushed(forgeEnergy, Math.min(maxExtract, HeavenRules.arrayFePushPerTick));
            // A simulated call reports the amount without draining the pool or marking the entity
            // changed.
            if (!simulate && given > 0) {
                forgeEnergy -= given;
                m_6596_();
            }
            return given;
        }

        @Override
        public int getEnergyStored() {
            // The pools are longs, so the reported value is capped: 3,000,000,000 stored reads as
            // 2,147,483,647.
            return (int) Math.min(Integer.MAX_VALUE, forgeEnergy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, HeavenRules.arrayFeBuffer);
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
     * Not final, because reviveCaps must replace it after it is invalidated.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> output);

    public CelestialFocusBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMachines.CELESTIAL_FOCUS.get(), pos, state);
    }

    @Override
    public String name() {
        return "celestial_focus";
    }

    public long ise() {
        return ise;
    }

    public long forgeEnergy() {
        return forgeEnergy;
    }

    boolean active() {
        return running() && heaven.open();
    }

    public CelestialRules.Ring ring() {
        return ring;
    }

    @Override
    protected MachineSides faces() {
        // Only the light test is supplied; the other three side rules are null.
        return new MachineSides(null, null, null, CelestialFocusBlockEntity::givesLight);
    }

    /** 出能之侧亮；null 方位必亮。 */
    private static boolean givesLight(Direction side) {
        // A non-null side is judged by its numeric direction index.
        return side == null || CelestialRules.focusGives(side.m_122411_());
    }

    /** 扫圈重读阵数与地表/天时。 */
    void read() {
        // There is nothing to scan before the entity has a level.
        if (f_58857_ == null) return;
        // The ring scan asks about each horizontal offset. Unloaded cells give 0, a mirror 2,
        // another focus 3, and any other loaded block 1.
        CelestialRules.Ring now = CelestialRules.ring((dx, dz) -> {
            BlockPos at = f_58858_.m_7918_(dx, 0, dz);
            if (!f_58857_.m_46749_(at)) return 0;
            BlockState state = f_58857_.m_8055_(at);
            if (state.m_60713_(BlackTechFormations.CELESTIAL_MIRROR.get())) return 2;
            if (state.m_60713_(BlackTechBlocks.CELESTIAL_FOCUS.get())) return 3;
            // 其他已载入方块。
            return 1;
        });
        // 故障 1 新出时续用旧读。
        if (now.fault() == 1 && ring.fault() != 1) return;
        // This is reached only when the new reading is kept. The early return above also leaves
        // openMirrors, focusSky and day at their previous values.
        ring = now;
        int open = 0;
        int[] places = ring.places();
        // places holds dx, dz pairs, and a trailing odd entry is ignored. For example {3, 0, -3,
        // 0} checks the cells one above (3,0) and (-3,0).
        for (int i = 0; i + 1 < places.length; i += 2) {
            // 镜上一格能见天空才算开口。
            if (f_58857_.m_45527_(f_58858_.m_7918_(places[i], 1, places[i + 1]))) open++;
        }
        openMirrors = open;
        // 地表显在：正顶可见天空。
        focusSky = f_58857_.m_45527_(f_58858_.m_7494_());
        // This value feeds both the darkening term and the daylight formula, together with sky
        // light at the cell above; any positive result counts as day.
        float sun = f_58857_.m_46490_(1.0F);
        day = MachineRules.daylight(f_58857_.m_45517_(LightLayer.SKY, f_58858_.m_7494_()),
                MachineRules.clearSkyDarken(sun), sun) > 0;
    }

    /** 昼看 FE 池余量，夜看蓄能库余量。 */
    long room() {
        return day ? MachineRules.room(forgeEnergy, HeavenRules.arrayFeBuffer)
                : MachineRules.room(ise, HeavenRules.arrayIseStore);
    }

    int status() {
        // Every production and display choice goes through this one code, built from the last read
        // values, the heaven state and the current room.
        return CelestialRules.status(heaven.open(), ring.fault(), focusSky, openMirrors, day, room());
    }

    /** 甲栏：产时为产量，否则为镜数。 */
    long figureA() {
        int status = status();
        // Shows the full sunYield or starYield before any room cap; at night gather() adds only a
        // starShare of starYield each tick.
        if (status == 25) return CelestialRules.sunYield(HeavenRules.arrayFePerMirror, openMirrors);
        if (status == 26)
            return CelestialRules.starYield(HeavenRules.arrayIsePerMirror, openMirrors);
        return ring.mirrors();
    }

    /** 乙栏：状态 28、29 显定值，否则为开口镜数。 */
    long figureB() {
        int status = status();
        if (status == 28) return 8L;
        if (status == 29) return 80L;
        return openMirrors;
    }

    @Override
    public MachineReadout readout() {
        // The values are suppliers, so each read of the readout sees the current fields rather
        // than a snapshot.
        return controlled(new MachineReadout(
                this::status,
                () -> ise,
                () -> HeavenRules.arrayIseStore,
                () -> forgeEnergy,
                () -> HeavenRules.arrayFeBuffer,
                this::figureA,
                this::figureB)).heaven(heaven::reach);
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new CelestialFocusMenu(id, inventory, this);
    }

    @Override
    public void serverTick() {
        // When look() reports a change, the entity is marked changed.
        if (heaven.look(f_58857_, null)) m_6596_();
        // After each read the counter resets, so reads repeat every 20 ticks.
        if (++readClock >= 20) {
            readClock = 0;
            read();
        }
        boolean changed = false;
        // Gathering and pushing both stop whenever the machine is off or heaven is closed, even
        // when the pools are full.
        if (running() && heaven.open()) {
            changed = gather();
            // |= rather than ||, so push runs even when gather added nothing.
            changed |= push();
        }
        if (changed) m_6596_();
        // The signal follows the FE pool by day and the immortal store by night, each with its
        // matching capacity.
        signal(status(), day ? forgeEnergy : ise, day ? HeavenRules.arrayFeBuffer : HeavenRules.arrayIseStore);
    }

    /** 日取量、夜轮面；池满即止。 */
    boolean gather() {
        // Only the two producing statuses do anything; every other status returns false.
        int status = status();
        if (status == 25) {
            // Example: a yield of 100 with 30 room left adds 30; with no room it returns false and
            // nothing changes.
            long gained = Math.min(CelestialRules.sunYield(HeavenRules.arrayFePerMirror, openMirrors),
                    MachineRules.room(forgeEnergy, HeavenRules.arrayFeBuffer));
            if (gained <= 0) return false;
            forgeEnergy = MachineRules.clamp(forgeEnergy + gained, HeavenRules.arrayFeBuffer);
            return true;
        }
        if (status == 26) {
            // starClock advances on every call with this status, even when the store is full, so
            // the share sequence keeps moving.
            long share = CelestialRules.starShare(CelestialRules.starYield(HeavenRules.arrayIsePerMirror, openMirrors),
                    starClock++);
            long gained = Math.min(share, MachineRules.room(ise, HeavenRules.arrayIseStore));
            if (gained <= 0) return false;
            ise = MachineRules.clamp(ise + gained, HeavenRules.arrayIseStore);
            return true;
        }
        return false;
    }

    /** 向出能各面邻居主动推送 FE 与蓄能。 */
    boolean push() {
        // Exits early with no level or when both pools are empty. Otherwise both pools are offered
        // every tick, day or night.
        if (f_58857_ == null || (forgeEnergy <= 0 && ise <= 0)) return false;
        List<MachineRules.Taker> fe = new ArrayList<>(Direction.values().length);
        List<MachineRules.Taker> immortal = new ArrayList<>(Direction.values().length);
        for (Direction side : Direction.values()) {
            if (!givesEnergy(side)) continue;
            BlockEntity neighbour = f_58857_.m_7702_(f_58858_.m_121945_(side));
            // Sides with no entity are skipped, and so is this entity itself.
            if (neighbour == null || neighbour == this) continue;
            if (neighbour instanceof ImmortalStore taker) {
                Direction face = side.m_122424_();
                // The neighbour is asked through the face it sees, and its answer is capped at the
                // amount offered before it is counted.
                immortal.add(offered -> (int) Math.min(offered, taker.takeImmortalFrom(face, offered, false)));
            }
            // FE goes through the Forge capability on the opposite face, and only if that storage
            // accepts energy. One neighbour can take both kinds.
            IEnergyStorage energy = neighbour.getCapability(ForgeCapabilities.ENERGY, side.m_122424_()).orElse(null);
            if (energy != null && energy.canReceive()) {
                fe.add(offered -> energy.receiveEnergy(offered, false));
            }
        }
        // Each kind is split among its takers by MachineRules.push with its own per-tick limit.
        // The amounts returned are then taken off the pools.
        long givenFe = fe.isEmpty() ? 0 : MachineRules.push(forgeEnergy, HeavenRules.arrayFePushPerTick, fe);
        long givenIse = immortal.isEmpty() ? 0 : MachineRules.push(ise, HeavenRules.arrayIsePushPerTick, immortal);
        forgeEnergy -= givenFe;
        ise -= givenIse;
        // When this returns true, serverTick marks the entity changed.
        return givenFe > 0 || givenIse > 0;
    }

    @Override
    public long takeImmortal(long offered, boolean simulate) {
        // Refuses all incoming immortal energy, matching takesImmortal below.
        return 0;
    }

    @Override
    public boolean takesImmortal() {
        return false;
    }

    @Override
    public boolean offersImmortal(Direction face) {
        // A null face counts as offering; otherwise only energy-giving sides do.
        return face == null || givesEnergy(face);
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        // Sends the FE pool, the immortal store, the open mirrors and the total mirrors under the
        // celestial_focus.stores key.
        say(player,
                "celestial_focus.stores",
                figure(forgeEnergy),
                figure(ise),
                figure(openMirrors),
                figure(ring.mirrors()));
    }

    @Override
    protected ItemStackHandler[] held() {
        // The machine has no item slots; each call returns a new empty array.
        return new ItemStackHandler[0];
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy is exposed only on energy-giving sides; other sides and capabilities go to the
        // parent.
        if (cap == ForgeCapabilities.ENERGY && givesEnergy(side)) return energyCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // An invalidated LazyOptional cannot serve again, so reviveCaps builds a new one.
        energyCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> output);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_IMMORTAL_ENERGY, ise);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Loaded pools are clamped to the current capacities: 5000 saved against a 4000 buffer
        // loads as 4000.
        ise = MachineRules.clamp(tag.m_128454_(TAG_IMMORTAL_ENERGY), HeavenRules.arrayIseStore);
        forgeEnergy = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY), HeavenRules.arrayFeBuffer);
    }
}
