/*
 * Holds spirit energy in two pools that share one capacity: stable energy can leave through output
 * faces, while raw energy only comes in and drives a strain timer that ends in a single blast. The
 * input and output capability handlers, push() and serverTick() all share the per-second budgets
 * inBudget and outBudget. serverTick() refills both budgets once every 20 ticks, with each block
 * offset by its position, and also clamps the pools, pushes stable energy out, updates the light,
 * runs strain() and then StoreBank.tick. Both pools, the strain timer and the grade capacity go to
 * the tooltip, the menu readout and the chat report.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

/**
 * 灵能方块（Spiritual Energy Cube）方块实体。
 * <p>
 * <b>双池分离</b>：稳定灵能池 {@link #stable} 可按每秒预算外输；
 * 未失控灵能池 {@link #raw} 不能提出/线路输出，持有时累计失控计时，到点即爆炸。
 */
public class SpiritualEnergyCubeBlockEntity extends MachineBlockEntity implements StoreBank.Banked {

    /**
     * Key for the stable pool; SpiritualEnergyCubeItem.charge reads the same key from the item's
     * block-entity tag, so both must stay in step.
     */
    public static final String TAG_SPIRITUAL_ENERGY = "SpiritualEnergy";

    /** 未失控灵能存量（NBT）。 */
    public static final String TAG_RAW_ENERGY = "RawEnergy";
    /** 失控计时（NBT），跨重启保留，加载时封顶。 */
    public static final String TAG_STRAIN = "Strain";

    /**
     * Periods in strain ticks for effects in shown(): an effect fires only when strainTicks is a
     * multiple of its period, e.g. sparks at 20, 40, 60.
     */
    static final int SPARKS_EVERY = 20;
    static final int SMOKE_EVERY = 10;
    static final int HISS_EVERY = 40;
    static final int WHINE_EVERY = 10;

    /**
     * The pools share capacity; serverTick and load keep stable ≤ capacity() and raw ≤ capacity()
     * − stable, with stable clamped first so it has priority.
     */
    private long stable;
    private long raw;

    /** 每秒(20t) 可接收预算。 */
    private long inBudget;
    /** 每秒(20t) 可外输预算（稳定池）。 */
    private long outBudget;
    /** 本秒已实收的入电。 */
    private long takenSince;
    /** 本秒已外输出电（稳定池）。 */
    private long givenSince;
    /**
     * Totals of the last full second, copied from takenSince/givenSince on each second boundary;
     * status, figureA/B, the light countdown and interact read these, not the running counters.
     */
    private long takenLast;
    private long givenLast;

    /**
     * Passed through MachineRules.quietAfter every tick together with whether the last second
     * moved any energy; light() takes its value through MachineRules.lit.
     */
    private int quiet = 40;
    private final StoreBank bank = new StoreBank();
    /**
     * One SpiritRun per Direction, all created in the constructor so push never sees null; push
     * indexes it by the side's m_122411_() value.
     */
    private final SpiritRun[] runs = new SpiritRun[Direction.values().length];

    /** 失控累计 tick；满即爆。 */
    private int strainTicks;
    /** 本实例是否已爆；爆过不再应力化或再爆。 */
    private boolean burst;

    /**
     * Receive-only handler handed to input faces; stored() reports both pools together so
     * neighbours see the full fill level.
     */
    private final SpiritualEnergy input = new SpiritualEnergy() {
        @Override
        public long stored() {
            return stable + raw;
        }

        @Override
        public long capacity() {
            return SpiritualEnergyCubeBlockEntity.this.capacity();
        }

        @Override
        public long receive(long maxSpirit, boolean isRaw, boolean simulate) {
            if (!running()) {
                return 0;
            }
            // 总容量=稳定+未失控
            long had = MachineRules.room(stable + raw, capacity());
            // Room counts raw and stable together, so raw intake can block stable intake;
            // SpiritRules.taken bounds the amount by the request, that room and the budget left
            // this second.
            long taken = SpiritRules.taken(maxSpirit, had, inBudget);
            if (!simulate && taken > 0) {
                // Raw input is added in full, while stable input goes through bank.kept, so stable
                // may rise by less or more than taken; budget and counters are still charged the
                // full taken amount.
                if (isRaw) {
                    raw += taken;
                } else {
                    stable += bank.kept(taken);
                }
                inBudget -= taken;
                takenSince += taken;
                m_6596_();
            }
            return taken;
        }

        // 输入面绝不往外吐
        @Override
        public long extract(long maxSpirit, boolean simulate) {
            return 0;
        }

        @Override
        public boolean canReceive() {
            return true;
        }

        @Override
        public boolean canExtract() {
            return false;
        }
    };

    /**
     * Extract-only handler handed to output faces; it draws only from stable, so raw energy can
     * never leave through it.
     */
    private final SpiritualEnergy output = new SpiritualEnergy() {
        @Override
        public long stored() {
            return stable + raw;
        }

        @Override
        public long capacity() {
            return SpiritualEnergyCubeBlockEntity.this.capacity();
        }

        @Override
        public long receive(long maxSpirit, boolean isRaw, boolean simulate) {
            return 0;
        }

        @Override
        public long extract(long maxSpirit, boolean simulate) {
            if (!running()) {
                return 0;
            }
            // Negative requests become 0 and the rest is capped by the budget, e.g. outBudget 300
            // with a request of 1000 gives 300, and givable then limits that by stable.
            maxSpirit = Math.min(Math.max(0, maxSpirit), outBudget);
            long given = SpiritRules.givable(stable, maxSpirit);
            if (!simulate && given > 0) {
                stable -= given;
                outBudget -= given;
                givenSince += given;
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

    /**
     * Recreated in reviveCaps after invalidateCaps has invalidated them, so callers always get a
     * live handler.
     */
    private LazyOptional<SpiritualEnergy> inputCap = LazyOptional.of(() -> input);
    private LazyOptional<SpiritualEnergy> outputCap = LazyOptional.of(() -> output);

    public SpiritualEnergyCubeBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechSpirit.SPIRITUAL_ENERGY_CUBE_TYPE.get(), pos, state);
        // Budgets start full, so the block can take and give energy before its first second
        // boundary.
        inBudget = perSecond();
        outBudget = perSecond();
        for (int i = 0; i < runs.length; i++) runs[i] = new SpiritRun();
    }

    /** 稳定灵能池：可外输的灵能。 */
    public long stable() {
        return stable;
    }

    /** 未失控灵能池：会累计失控的灵能。 */
    public long raw() {
        return raw;
    }

    /** 是否处于失控应力状态。 */
    public boolean strained() {
        // True only while not burst, the block is not immortal and SpiritRules.burstsWhenBroken
        // accepts the raw amount.
        return !burst && !ImmortalBlocks.isImmortal(m_58900_()) && SpiritRules.burstsWhenBroken(raw);
    }

    public boolean burst() {
        return burst;
    }

    public int strainTicks() {
        return strainTicks;
    }

    @Override
    public String name() {
        return "spiritual_energy_cube";
    }

    @Override
    protected MachineSides faces() {
        Direction f = front();
        // Input and output faces are worked out against the current front() every time, so they
        // follow the block when it is turned.
        return new MachineSides(null, null, s -> MachineRules.batteryTakesEnergy(s, f), s -> MachineRules.batteryGivesEnergy(s, f));
    }

    public long capacity() {
        return SpiritRules.cubeStore(machineGrade());
    }

    public long perSecond() {
        return SpiritRules.cubePerSecond(machineGrade());
    }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    /**
     * 档位属性 tooltip 行：容量/速率现查 {@link SpiritRules#cubeStore(int)} /
     * {@code cubePerSecond}。
     */
    public static void gradeLines(int grade, long stored, List<Component> tooltip) {
        // Static so the item tooltip can use it without a block entity; stored is shown capped,
        // e.g. 1500 against a capacity of 1000 reads 1000/1000, and the raw and store-bank lines
        // are always added.
        final String PACK = "teldavo_black_tech";
        final long cap = SpiritRules.cubeStore(grade);
        // 存量 / 容量
        tooltip.add(Component.m_237110_("tooltip." + PACK + ".spiritual_energy_cube.charge",
                        figure(Math.min(stored, cap)), figure(cap))
                .m_130940_(ChatFormatting.GRAY));
        // 每秒速率
        tooltip.add(Component.m_237110_("tooltip." + PACK + ".spiritual_energy_cube.rate",
                        figure(SpiritRules.cubePerSecond(grade)))
                .m_130940_(ChatFormatting.DARK_GRAY));
        // 灵能种类
        tooltip.add(Component.m_237115_("tooltip." + PACK + ".spiritual_energy_cube.kind")
                .m_130940_(ChatFormatting.DARK_GRAY));
        // 未失控池提示（红色）
        tooltip.add(Component.m_237115_("tooltip." + PACK + ".spiritual_energy_cube.raw")
                .m_130940_(ChatFormatting.RED));
        // 存库行
        tooltip.add(Component.m_237115_("tooltip." + PACK + ".store_bank")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    int status() {
        // Built from raw, the strain timer, the stage length and last second's flow; see
        // SpiritRules.cubeStatus for the codes.
        return SpiritRules.cubeStatus(raw, strainTicks, SpiritRules.strainStageTicks, takenLast, givenLast);
    }

    // 失控时显示距下一阶的秒数，否则显示上秒入电
    long figureA() {
        if (raw > 0) {
            // While any raw energy is held, this shows the seconds left until the next strain
            // stage in place of last second's intake.
            return SpiritRules.secondsToNext(strainTicks, SpiritRules.strainStageTicks, SpiritRules.fuseTicks);
        }
        return takenLast;
    }

    /**
     * While raw energy is held, output always shows 0 so the second figure doesn't hide the strain
     * countdown.
     */
    long figureB() {
        // 失控时外输显示 0
        return raw > 0 ? 0 : givenLast;
    }

    @Override
    public MachineReadout readout() {
        // While the store bank holds the energy, the menu shows the bank's held, most and stores
        // values in place of the pool sum and capacity.
        return controlled(new MachineReadout(this::status,
                () -> bank.inBank() ? bank.held() : stable + raw,
                () -> bank.inBank() ? bank.most() : capacity(),
                () -> bank.inBank() ? bank.stores() : 0L,
                () -> 0L,
                this::figureA, this::figureB));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new SpiritualEnergyCubeMenu(id, inventory, this);
    }

    // ===================== 整秒节拍 =====================

    /**
     * 是否到整秒（每 20 服务端 tick）。按 pos 错开各方块的预算重置。
     */
    boolean onTheSecond() {
        if (f_58857_ == null) return false;
        int period = 20;
        // floorMod keeps the offset in 0..19 even for negative packed positions; with offset 7 the
        // second falls where game time mod 20 is 13. With no level this never fires.
        long offset = Math.floorMod(f_58858_.m_121878_(), period);
        return (f_58857_.m_46467_() + offset) % period == 0;
    }

    @Override
    public void serverTick() {
        // 钳制：稳定≤容量，未失控≤容量-稳定
        long cap = capacity();
        // capacity() is recomputed from machineGrade() every tick, so both pools are clamped again
        // here before anything else uses them.
        stable = MachineRules.clamp(stable, cap);
        raw = MachineRules.clamp(raw, Math.max(0, cap - stable));

        if (onTheSecond()) {
            // Budgets are refilled to perSecond rather than topped up, so unused budget never
            // carries over into the next second.
            takenLast = takenSince;
            givenLast = givenSince;
            takenSince = 0;
            givenSince = 0;
            inBudget = perSecond();
            outBudget = perSecond();
            // push uses the freshly refilled outBudget; any extract calls later in the same second
            // draw from whatever it leaves.
            if (running() && push()) m_6596_();
        }
        quiet = MachineRules.quietAfter(takenLast > 0 || givenLast > 0, quiet);
        light(MachineRules.lit(quiet));
        chime(stable + raw, cap);
        // 失控应力化
        if (f_58857_ instanceof ServerLevel sl) strain(sl);
        // Runs last, after the pools are clamped and strain has run for this tick.
        StoreBank.tick(this);
    }

    @Override
    public long bankHeld() {
        // The store bank only ever sees the stable pool; raw energy is never banked.
        return stable;
    }

    @Override
    public long bankMost() {
        return capacity();
    }

    @Override
    public void bankHold(long held) {
        stable = MachineRules.clamp(held, capacity());
        m_6596_();
    }

    @Override
    public boolean banks() {
        // Banking is blocked while any raw energy, strain time or a past burst is present, so a
        // strained cube can't move its energy into the bank.
        return running() && raw <= 0 && strainTicks <= 0 && !burst;
    }

    @Override
    public StoreBank bank() {
        return bank;
    }

    /**
     * 失控渐变：按 raw 累计失控计时，到点即爆；阶段变化时更新方块外观并播放表现。
     */
    void strain(ServerLevel sl) {
        // Burst or immortal blocks freeze the timer where it stands; the blast check comes before
        // any display change so a bursting tick shows nothing else.
        if (burst || ImmortalBlocks.isImmortal(m_58900_())) return; // 不朽方块不失控
        int before = strainTicks;
        strainTicks = SpiritRules.strainAfter(strainTicks, raw, SpiritRules.strainStageTicks, SpiritRules.fuseTicks);
        if (SpiritRules.bursts(strainTicks, SpiritRules.strainStageTicks, SpiritRules.fuseTicks)) {
            burst(sl);
            return;
        }
        // An unchanged timer means no save mark, block-state change or effects this tick.
        if (strainTicks == before) return;
        m_6596_();
        int look = SpiritRules.look(strainTicks, SpiritRules.strainStageTicks);
        BlockState cur = m_58900_();
        // The STRAIN property is updated (flag 3) only when the block state has it and the stage
        // differs, and the stage sound plays only on that change.
        if (cur.m_61138_(SpiritualEnergyCubeBlock.STRAIN)
                && cur.m_61143_(SpiritualEnergyCubeBlock.STRAIN) != look) {
            sl.m_7731_(f_58858_, cur.m_61124_(SpiritualEnergyCubeBlock.STRAIN, look), 3);
            stageReached(sl, look);
        }
        shown(sl, look);
    }

    /** 阶段提升时的提示音。 */
    private void stageReached(ServerLevel sl, int look) {
        // Stages 1 to 3 each have their own sound; any other look value falls to the default
        // sound.
        switch (look) {
            case 1 -> sl.m_5594_(null, f_58858_, SoundEvents.f_11983_, SoundSource.BLOCKS, 0.6F, 0.6F);
            case 2 -> sl.m_5594_(null, f_58858_, SoundEvents.f_144108_, SoundSource.BLOCKS, 1.0F, 0.5F);
            case 3 -> sl.m_5594_(null, f_58858_, SoundEvents.f_12031_, SoundSource.BLOCKS, 1.0F, 0.8F);
            default -> sl.m_5594_(null, f_58858_, SoundEvents.f_12512_, SoundSource.BLOCKS, 1.0F, 0.6F);
        }
    }

    /** 按阶段周期播放粒子与声音。 */
    private void shown(ServerLevel sl, int look) {
        // Effects are centred on the block and gated by the strain timer modulo each period, so
        // they pace with the timer and not with world time.
        double x = f_58858_.m_123341_() + 0.5, y = f_58858_.m_123342_() + 0.5, z = f_58858_.m_123343_() + 0.5;
        if (look >= 1 && strainTicks % SPARKS_EVERY == 0) {
            sl.m_8767_(ParticleTypes.f_175830_, x, y, z, 6, 0.4, 0.4, 0.4, 0.05);
        }
        if (look >= 2 && strainTicks % SMOKE_EVERY == 0) {
            sl.m_8767_(ParticleTypes.f_123762_, x, y + 0.4, z, 4, 0.3, 0.2, 0.3, 0.01);
        }
        if (look == 3 && strainTicks % HISS_EVERY == 0) {
            sl.m_5594_(null, f_58858_, SoundEvents.f_12031_, SoundSource.BLOCKS, 0.7F, 1.2F);
        }
        // Stages above 3 are the fuse; pitch comes from how many ticks of the fuse have burnt
        // against fuseTicks.
        if (look > 3 && strainTicks % WHINE_EVERY == 0) { // 引信燃烧：音调随燃烧进度变化
            sl.m_5594_(null, f_58858_, SoundEvents.f_11739_, SoundSource.BLOCKS, 1.0F,
                    SpiritRules.whinePitch(SpiritRules.fuseBurnt(strainTicks, SpiritRules.strainStageTicks), SpiritRules.fuseTicks));
            sl.m_8767_(ParticleTypes.f_123747_, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * 爆炸：清空两池并引爆，只触发一次。
     */
    public void burst(ServerLevel sl) {
        if (burst) return; // 只爆一次
        // The flag is set and both pools zeroed before VolatileBlast.burst runs, so any later call
        // returns at once and there is no energy left to hand out.
        burst = true;
        raw = 0;
        stable = 0;
        m_6596_();
        VolatileBlast.burst(sl, f_58858_);
    }

    /**
     * 按每秒外输预算，向各输出面外输稳定池。
     *
     * @return 是否有输出
     */
    boolean push() {
        // Each side's share is worked out again after the sides before it, so sides earlier in
        // Direction order are served first, and the loop stops once stable or the budget runs out.
        if (f_58857_ == null || stable <= 0 || outBudget <= 0) return false;
        boolean pushed = false;
        for (Direction side : Direction.values()) {
            if (!givesEnergy(side) || stable <= 0 || outBudget <= 0) continue;
            long store = SpiritRules.givable(stable, outBudget);
            long g = SpiritRun.give(f_58857_, f_58858_, side, runs[side.m_122411_()], store, false, false);
            if (g > 0) {
                stable -= g;
                outBudget -= g;
                givenSince += g;
                pushed = true;
            }
        }
        return pushed;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        // Reports both pools separately, unlike the readout, which shows them summed.
        say(player, "spiritual_energy_cube.stores", m_5446_(), figure(stable),
                figure(raw), figure(capacity()),
                figure(takenLast), figure(givenLast));
    }

    @Override
    protected ItemStackHandler[] held() {
        // The cube holds no items.
        return new ItemStackHandler[0];
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap == BlackTechSpirit.SPIRIT) {
            // A side that both gives and takes gets the output handler; any other capability, or a
            // side with neither role, goes to the superclass.
            if (givesEnergy(side)) return outputCap.cast();
            if (takesEnergy(side)) return inputCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        inputCap.invalidate();
        outputCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        inputCap = LazyOptional.of(() -> input);
        outputCap = LazyOptional.of(() -> output);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only positive values are written; SpiritualEnergyCubeItem.charge treats a missing key as
        // 0.
        if (stable > 0) tag.m_128356_(TAG_SPIRITUAL_ENERGY, stable);
        if (raw > 0) tag.m_128356_(TAG_RAW_ENERGY, raw);
        if (strainTicks > 0) tag.m_128405_(TAG_STRAIN, strainTicks);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Clamped in the same order as serverTick: stable to capacity first, then raw to what is
        // left.
        stable = MachineRules.clamp(tag.m_128454_(TAG_SPIRITUAL_ENERGY), capacity());
        // raw 钳制到容量减稳定的余量
        raw = MachineRules.clamp(tag.m_128454_(TAG_RAW_ENERGY), Math.max(0, capacity() - stable));
        // The saved strain is kept within 0 and the blast point, so a reload can't push the timer
        // past it.
        strainTicks = Math.max(0, Math.min(SpiritRules.blastAt(SpiritRules.strainStageTicks, SpiritRules.fuseTicks),
                tag.m_128451_(TAG_STRAIN))); // 封顶到起爆点
    }
}
