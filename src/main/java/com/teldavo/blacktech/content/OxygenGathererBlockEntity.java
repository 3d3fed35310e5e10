/*
 * Runs on the server tick while the machine is running. Every 100 ticks it rescans a 21-block cube
 * for plants that breathes accepts. Every 20 ticks it adds raw air to one GasStore in proportion
 * to that count, capped by free room. Each running tick it also pushes stored air out through
 * faces that gathererGivesRawAir allows, at a grade-dependent rate. The amount added drives the
 * quiet counter, which sets the light, and the store level drives chime. The same store is exposed
 * as a fluid handler only on outlet faces, and its amount is saved under RawAir.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.DeadBushBlock;
import net.minecraft.world.level.block.GrassBlock;
import net.minecraft.world.level.block.MushroomBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * 氧气采集机：统计周围能呼吸的植物数量，按数量每 20 tick 产出粗空气存入储槽，
 * 并向出气面推送。
 */
public class OxygenGathererBlockEntity extends MachineBlockEntity implements OxygenMachine {
    // 粗空气储量的 NBT 键。
    static final String TAG_RAW_AIR = "RawAir";

    /** 能呼吸的植物方块标签；其余植物按下方 breathes 的类型判断。 */
    public static final TagKey<Block> BREATHING_PLANTS = BlockTags.create(
            new ResourceLocation("teldavo_black_tech", "breathing_plants"));

    /**
     * Capacity is a supplier, so it follows machineGrade() each time the store asks for it.
     */
    private final GasStore raw = new GasStore(3, () -> OxygenRules.store(10000L, machineGrade()), this::m_6596_);
    /**
     * Both counters start at 0, so the first running tick takes them to -1 and at once counts
     * plants and produces.
     */
    private int clock, countClock;
    // 最近一次统计到的植物数（最多 100）。
    private int plants;
    /** 最近一次的产出量（关机时为 0）。 */
    private long gatheredLast;
    /**
     * Carried between ticks through MachineRules.quietAfter. The light is derived from this
     * counter, not from the added amount directly.
     */
    private int quiet = 40;
    private final GasStore.Faces outlet = new GasStore.Faces(new GasStore[]{raw},
            new boolean[]{false}, new boolean[]{true}, this::running);
    private LazyOptional<IFluidHandler> outletCap = LazyOptional.of(() -> outlet);

    public OxygenGathererBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechOxygen.Machine.GATHERER.type(), pos, state);
    }

    @Override
    public String name() {
        return "oxygen_gatherer";
    }

    public static boolean breathes(BlockState state) {
        // 标签优先；否则灌木类与草方块算，枯灌木、蘑菇、下界疣不算。
        if (state.m_204336_(BREATHING_PLANTS)) return true;
        Block b = state.m_60734_();
        // DeadBushBlock, MushroomBlock and NetherWartBlock extend BushBlock in vanilla, so they
        // must be rejected before the BushBlock test below.
        if (b instanceof DeadBushBlock || b instanceof MushroomBlock
                || b instanceof NetherWartBlock) return false;
        return b instanceof BushBlock || b instanceof GrassBlock;
    }

    /** 数半径 R 立方范围内（不含中心、只看已加载区块）能呼吸的植物，数到 THRESHOLD 即提前返回。 */
    static int count(Level level, BlockPos from) {
        // With R = 10 the cube is 21 × 21 × 21, which is up to 9_260 positions besides the centre,
        // scanned each time countClock runs out.
        final int R = 10;
        final int THRESHOLD = 100;
        int n = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -R; dx <= R; dx++) {
            for (int dy = -R; dy <= R; dy++) {
                for (int dz = -R; dz <= R; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    m.m_122178_(from.m_123341_() + dx, from.m_123342_() + dy, from.m_123343_() + dz);
                    if (!level.m_46805_(m)) continue;
                    // Because of short-circuiting, n only grows for breathing blocks, so plants
                    // never exceeds 100.
                    if (breathes(level.m_8055_(m)) && ++n >= THRESHOLD) return n;
                }
            }
        }
        return n;
    }

    // 状态码：116 没有植物、106 储槽已满、115 运行中。
    int status() {
        // Plants are checked first, so a full store with no plants reports 116.
        if (plants <= 0) return 116;
        if (raw.room() <= 0L) return 106;
        return 115;
    }

    /** 面板读数：状态、储量、容量、植物数与每轮产量。 */
    @Override
    public MachineReadout readout() {
        return controlled(new MachineReadout(
                this::status, raw::amount, raw::capacity,
                () -> 0L, () -> 0L,
                () -> plants,
                () -> OxygenRules.gathered(plants, machineGrade())));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
        return new OxygenMenu(BlackTechOxygen.Machine.GATHERER, id, inv, this);
    }

    @Override
    public void serverTick() {
        if (f_58857_ == null) return;
        // Starting from the last value keeps a round's output in effect for the 19 ticks between
        // rounds, so quiet keeps seeing production between them.
        long added = gatheredLast;
        if (running()) {
            // 每 100 tick 重数一次植物。
            if (--countClock <= 0) {
                countClock = 100;
                plants = count(f_58857_, f_58858_);
            }
            // 每 20 tick 按植物数产出，不超过剩余空间。
            if (--clock <= 0) {
                clock = 20;
                // Example: a yield of 50 with 30 room left adds 30, and a full store adds 0, which
                // also stops the quiet counter from seeing production.
                added = Math.min(OxygenRules.gathered(plants, machineGrade()), raw.room());
                raw.add(3, added);
            }
            // Pushing runs on every running tick, independent of the 20-tick production clock.
            raw.push(f_58857_, f_58858_, OxygenRules::gathererGivesRawAir,
                    OxygenRules.speed(1000L, machineGrade()));
        } else {
            added = 0L;  // 关机不产出
        }
        gatheredLast = added;
        quiet = MachineRules.quietAfter(added > 0L, quiet);
        light(MachineRules.lit(quiet));
        chime(raw.amount(), raw.capacity());
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        // Reports the last plant count and the current store, not the per-round yield.
        say(player, "oxygen_gatherer.stores", figure(plants), figure(raw.amount()));
    }

    @Override
    protected ItemStackHandler[] held() {
        // The gatherer holds no item slots.
        return new ItemStackHandler[0];
    }

    @Override
    protected int fluidShows(boolean raw, Direction facing) {
        // Only the raw-air gauge is shown, and only on a face that the outlet rule allows.
        return raw ? FaceRules.show(false, OxygenRules.gathererGivesRawAir(OxygenMachine.face(facing))) : 0;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // 只在出气面（或无方向查询时）提供流体能力。
        if (cap == ForgeCapabilities.FLUID_HANDLER
                && (side == null || OxygenRules.gathererGivesRawAir(OxygenMachine.face(side)))) return outletCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        outletCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // A fresh LazyOptional is needed because the one invalidated in invalidateCaps stays
        // invalid.
        outletCap = LazyOptional.of(() -> outlet);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // An empty store writes no key at all.
        if (raw.amount() > 0) tag.m_128356_(TAG_RAW_AIR, raw.amount());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Reads the key written above and passes the same first argument 3 that production uses
        // when adding.
        raw.load(3, tag.m_128454_(TAG_RAW_AIR));
    }
}
