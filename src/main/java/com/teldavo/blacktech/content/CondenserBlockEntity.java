/*
 * A machine that buys spiritual energy with forge energy and stores it, sends it to neighbours
 * once a second, and turns it into condensed stones in a one-slot tray. Forge energy comes in only
 * through the input capability, limited by a per-tick budget that serverTick resets every tick.
 * While running, each tick goes condense, then give when this block's second comes round, then
 * crystallise. That order lets fresh energy be sent out the same tick and leaves crystals whatever
 * remains. status, figureA and figureB turn this state into lamp and number readouts, and the NBT
 * methods keep both energies, the tray and the player's stone choice.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.item.SpiritStoneItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 凝晶机 —— 以火能凝出灵能，每秒向外送出灵能，并把灵能结成灵晶放入托盘。
 */
public class CondenserBlockEntity extends MachineBlockEntity {

    /**
     * These keys are used by both the save and load methods below, so renaming one breaks loading
     * of older saved data.
     */
    static final String TAG_SPIRITUAL_ENERGY = "SpiritualEnergy";
    static final String TAG_FORGE_ENERGY     = "ForgeEnergy";
    static final String TAG_TRAY             = "Tray";
    static final String TAG_STONE            = "Stone";

    /** 灵能之量。 */
    private long spiritualEnergy;

    /** 玩家所选之晶；为空则用默认。 */
    private String picked;

    /** 结晶之刻——至{@link CondenserRules#ticks 所需之数}则成一晶。 */
    private int crystal;

    /** 火能之存。 */
    private long forgeEnergy;

    /** 上一秒送出之灵能。 */
    private long givenLast;

    /** 各面送灵之路。 */
    private final SpiritRun[] runs = new SpiritRun[Direction.values().length];

    /** 本刻尚可收之火能额。 */
    private long budget = MachineNumbers.condenserReceivePerTick(machineGrade());

    public CondenserBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMachines.CONDENSER.get(), pos, state);
        // One SpiritRun per direction, indexed by the direction's index, which give uses to find
        // each face's run.
        for (int i = 0; i < runs.length; i++) runs[i] = new SpiritRun();
    }

    public long spiritualEnergy() { return spiritualEnergy; }
    public long forgeEnergy()     { return forgeEnergy; }
    /** 结出之晶。 */
    public ItemStackHandler tray() { return tray; }

    @Override
    public String name() { return "condenser"; }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    /** 某品阶凝晶机之说明行。 */
    public static void gradeLines(int grade, List<Component> tip) {
        // Static so an item tooltip can describe a grade with no block entity present. It shows
        // intake and buffer, then store and cost per unit, then the highest stone the grade can
        // make.
        String it = "teldavo_black_tech";
        tip.add(Component.m_237110_("tooltip." + it + ".condenser.grade",
            new Object[]{figure(MachineNumbers.condenserReceivePerTick(grade)),
            figure(MachineNumbers.condenserBuffer(grade))}).m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237110_("tooltip." + it + ".condenser.store",
            new Object[]{figure(MachineNumbers.condenserStore(grade)),
            figure(Energies.forgeEnergyToCondenseOne)}).m_130940_(ChatFormatting.DARK_GRAY));
        // reach(grade) is used as a count here, so its last stone sits at index reach − 1 of
        // STONES.
        tip.add(Component.m_237110_("tooltip." + it + ".condenser.reach",
            new Object[]{StoneChoice.stoneName(CondenserRules.STONES[CondenserRules.reach(grade) - 1], true)})
            .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    protected MachineSides faces() {
        return new MachineSides(null,
            MachineRules::condenserGivesStones,    // 晶出一侧
            MachineRules::condenserTakesEnergy,    // 火能一侧
            MachineRules::condenserGivesSpirit);   // 灵能一侧
    }

    @Override
    protected IItemHandler itemsOut() { return tray; }

    // ===== 结晶 =====

    /** 此机品阶所能结之晶。 */
    public int reach() { return CondenserRules.reach(machineGrade()); }

    /** 本当所结；未选则用默认。 */
    public String chosen() { return CondenserRules.held(picked == null ? MachineNumbers.condenserStone : picked, reach()); }

    /** 换下一种晶，结晶之刻归零。 */
    public void nextStone() {
        // The next stone follows the current effective choice, so the first press moves on from
        // the default. Resetting crystal stops progress made on the old stone from counting toward
        // the new one.
        picked = CondenserRules.next(chosen(), reach());
        crystal = 0;
        m_6596_();
    }

    /** 一枚晶所值之灵能。 */
    static long worth(SpiritStoneItem stone) {
        // The value is in spiritual energy, derived from the stone's qi and
        // Energies.qiPerSpiritualEnergy. A missing stone is worth 0.
        return stone == null ? 0L : MachineRules.stoneWorth(stone.qiAmount(), Energies.qiPerSpiritualEnergy);
    }

    int trayRoom(SpiritStoneItem stone) {
        if (stone == null) return 0;
        ItemStack staged = tray.getStackInSlot(0);
        if (!staged.m_41619_() && staged.m_41720_() != stone) return 0;
        // A different item in the slot gives 0. Otherwise the room is the smaller of condenserTray
        // and stone.m_41459_(), minus what is staged. For example, a limit of 16 with 10 staged
        // leaves 6, never below 0.
        return Math.max(0, Math.min(MachineNumbers.condenserTray, stone.m_41459_()) - staged.m_41613_());
    }

    /** 此刻何燈。 */
    int status() {
        // 上一秒有送出，则显送出之状
        if (givenLast > 0) return 64;
        // Otherwise the lamp comes from MachineRules.condenserStatus, using forge energy, stored
        // spiritual energy, free store room, stone worth and tray room.
        SpiritStoneItem stone = madeOf(chosen());
        return MachineRules.condenserStatus(forgeEnergy, spiritualEnergy,
            MachineRules.room(spiritualEnergy, MachineNumbers.condenserStore(machineGrade())),
            worth(stone), trayRoom(stone));
    }

    /** 左格之义视灯而生。 */
    long figureA() {
        // status is read once and the value is branched on, so the number shown matches that lamp.
        int lamp = status();
        if (lamp == 64) return givenLast;         // 上一秒已送之灵能
        if (lamp == 3)  return spiritualEnergy;   // 待结之灵能
        if (lamp == 2)  return price();           // 凝一份之耗
        return 0;
    }

    long figureB() {
        // This is non-zero only in state 3, where it shows the worth of one stone next to the
        // pending energy that figureA reports.
        return status() == 3 ? worth(madeOf(chosen())) : 0;
    }

    @Override
    public MachineReadout readout() {
        // Every field is a supplier, so each query reads live values, including the overclocked
        // buffer and the figures.
        return controlled(new MachineReadout(this::status,
            () -> forgeEnergy, this::buffer,
            () -> spiritualEnergy, () -> MachineNumbers.condenserStore(machineGrade()),
            this::figureA, this::figureB));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new CondenserMenu(id, inventory, this);
    }

    /** 谱上某级灵石——取已注册之器。 */
    public static SpiritStoneItem stoneOf(String grade) {
        // Returns null when MachineRules.stonePath has no path for the grade, or when the
        // registered item is not a SpiritStoneItem.
        String path = MachineRules.stonePath(grade);
        if (path == null) return null;
        Item item = ForgeRegistries.ITEMS.getValue(
            new ResourceLocation("teldavo_cultivation", path));
        return item instanceof SpiritStoneItem stone ? stone : null;
    }

    /** 某级灵石所结之晶。 */
    public static SpiritStoneItem madeOf(String grade) {
        String path = MachineRules.stonePath(grade);
        if (path == null) return null;
        // The condensed stone's name is PREFIX plus the same path under this mod's namespace, and
        // it must be a CondensedStoneItem.
        Item item = ForgeRegistries.ITEMS.getValue(
            new ResourceLocation("teldavo_black_tech", CondensedStoneItem.PREFIX + path));
        return item instanceof CondensedStoneItem stone ? stone : null;
    }

    // ===== 加速 =====

    @Override
    protected boolean overclockable() { return true; }

    /** 火能缓存之额，随加速而变。 */
    long buffer() { return OverclockRules.faster(MachineNumbers.condenserBuffer(machineGrade()), overclock()); }

    /** 凝一份之耗量。 */
    long price() { return OverclockRules.faster(Energies.forgeEnergyToCondenseOne, overclock()); }

    @Override
    public void serverTick() {
        // 每刻重算收火能之额，随加速而变
        budget = OverclockRules.dearer(MachineNumbers.condenserReceivePerTick(machineGrade()), overclock());
        // The step results are OR-ed together, so the block is marked changed at most once per
        // tick.
        boolean changed = false;
        if (running()) {
            changed = condense();
            if (onTheSecond()) changed |= give();
            changed |= crystallise();
        } else {
            givenLast = 0;   // 停机时不显送出
        }
        if (changed) m_6596_();

        // Signalling happens even while stopped, so the lamp and fill levels stay current.
        SpiritStoneItem stone = madeOf(chosen());
        signal(status(), filled(stone), fillable(stone));
    }

    /** 今所结之器盛几。 */
    long filled(SpiritStoneItem stone) {
        // For a known stone, the fill is the tray's capacity minus its room, which is the stones
        // already staged. With no stone it falls back to stored spiritual energy against the
        // store.
        return stone == null ? spiritualEnergy : fillable(stone) - trayRoom(stone);
    }

    /** 今当所结満之量。 */
    long fillable(SpiritStoneItem stone) {
        return stone == null ? MachineNumbers.condenserStore(machineGrade())
            : Math.max(0, Math.min(MachineNumbers.condenserTray, stone.m_41459_()));
    }

    /** 每二十刻一次，按方块位置错开。 */
    boolean onTheSecond() {
        // Returns false before the block entity has a level.
        if (f_58857_ == null) return false;
        // floorMod keeps the offset in 0..19 even for negative packed positions, which spreads
        // machines across the second. An offset of 7 fires when the time is 13, 33, 53 and so on.
        long slot = Math.floorMod(f_58858_.m_121878_(), 20);
        return (f_58857_.m_46467_() + slot) % 20 == 0;
    }

    /** 送出一秒之灵能。 */
    boolean give() {
        // Clearing givenLast first means a second with nothing sent drops the lamp out of state
        // 64.
        givenLast = 0;
        if (f_58857_ == null || spiritualEnergy <= 0) return false;

        // This local budget shadows the intake field. It is one second's allowance shared by all
        // faces in Direction order, so an earlier face can use all of it.
        long budget = OverclockRules.faster(SpiritRules.condenserGivePerSecond(machineGrade()), overclock());
        // 各出灵之面共此一秒之份
        for (Direction dir : Direction.values()) {
            if (!givesEnergy(dir) || budget <= 0 || spiritualEnergy <= 0) continue;
            // Each face is offered at most the lesser of the stored energy and the allowance left.
            long given = SpiritRun.give(f_58857_, f_58858_, dir, runs[dir.m_122411_()],
                Math.min(spiritualEnergy, budget), true, false);
            if (given <= 0) continue;
            spiritualEnergy -= given;
            // Both the store and the allowance drop by what was taken, so the faces together never
            // exceed either one.
            budget -= given;
            givenLast += given;
        }
        return givenLast > 0;
    }

    /** 以火能凝出灵能；返回是否有所凝。 */
    boolean condense() {
        long price = price();
        // MachineRules.condensed decides how many units the forge energy buys at the current
        // price, limited by free store room. priceOf then charges exactly that many.
        long fired = MachineRules.condensed(forgeEnergy, price,
            MachineRules.room(spiritualEnergy, MachineNumbers.condenserStore(machineGrade())));
        if (fired <= 0) return false;
        forgeEnergy   -= MachineRules.priceOf(fired, price);
        // The clamp holds spiritual energy at or below this grade's store.
        spiritualEnergy = MachineRules.clamp(spiritualEnergy + fired, MachineNumbers.condenserStore(machineGrade()));
        return true;
    }

    /** 刻数够则结一枚晶入盘。返回盘是否变。 */
    boolean crystallise() {
        SpiritStoneItem stone = madeOf(chosen());
        // Without a registered stone for the choice, progress resets and nothing else happens.
        if (stone == null) { crystal = 0; return false; }

        ItemStack staged = tray.getStackInSlot(0);
        // 盘有异品——等人取走
        if (!staged.m_41619_() && staged.m_41720_() != stone) return false;

        // 盘尚余几格
        int cells = Math.max(0, Math.min(MachineNumbers.condenserTray, stone.m_41459_())) - staged.m_41613_();
        long worth = MachineRules.stoneWorth(stone.qiAmount(), Energies.qiPerSpiritualEnergy);
        // Math.min(1, …) caps each completion at one stone, even when energy and room would allow
        // more.
        int grown = Math.min(1, MachineRules.crystallised(spiritualEnergy, worth, cells));
        // A lack of energy or room resets the counter, so progress is not carried across a stall.
        if (grown <= 0) { crystal = 0; return false; }

        // The counter only advances while a stone can be made. The target is CondenserRules.ticks
        // for the chosen stone's index and the machine grade, paced by overclock.
        if (++crystal < OverclockRules.paced(CondenserRules.ticks(CondenserRules.index(chosen()), machineGrade()), overclock())) return false;
        crystal = 0;

        // grown is 1 here, so exactly one stone's worth is spent.
        spiritualEnergy -= grown * worth;
        // An empty tray gets a new stack; otherwise the staged stack is copied with its count
        // raised by grown.
        ItemStack next = staged.m_41619_() ? new ItemStack(stone, grown)
            : staged.m_255036_(staged.m_41613_() + grown);
        // setStackInSlot fires onContentsChanged, which marks the block changed.
        tray.setStackInSlot(0, next);
        return true;
    }

    /** 空手取晶；否则报存量。 */
    @Override
    public void interact(Player player, InteractionHand hand) {
        ItemStack staged = tray.getStackInSlot(0);
        // Only an empty hand with a non-empty tray takes the whole staged stack. Every other case
        // just reports the stores and the staged count.
        if (player.m_21120_(hand).m_41619_() && !staged.m_41619_()) {
            ItemStack out = tray.extractItem(0, staged.m_41613_(), false);
            say(player, "condenser.gave", out.m_41613_(), out.m_41786_());
            ItemHandlerHelper.giveItemToPlayer(player, out);
            m_6596_();
            return;
        }
        say(player, "condenser.stores", figure(forgeEnergy), figure(spiritualEnergy),
            staged.m_41613_());
    }

    @Override
    protected ItemStackHandler[] held() { return new ItemStackHandler[] { tray }; }

    // ===== 能力 =====

    /** 结晶之盘，外部不可放入。 */
    private final ItemStackHandler tray = new ItemStackHandler(1) {
        // Insertion through the handler is always refused, so only crystallise fills the tray,
        // through setStackInSlot. Extraction still works on faces that give stones.
        @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
        @Override protected void onContentsChanged(int slot)            { m_6596_(); }
    };

    private final IEnergyStorage input = new IEnergyStorage() {
        @Override public int receiveEnergy(int maxReceive, boolean simulate) {
            if (!running()) return 0;   // 停机时不收
            // MachineRules.received limits intake by free buffer room and this tick's budget. Only
            // a real receive spends the budget, so simulations leave the allowance intact.
            int taken = MachineRules.received(maxReceive,
                MachineRules.room(forgeEnergy, buffer()), budget);
            if (!simulate && taken > 0) {
                forgeEnergy += taken;
                budget      -= taken;
                m_6596_();
            }
            return taken;
        }
        @Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
        // Forge reports energy as int, so larger stores are capped at Integer.MAX_VALUE.
        @Override public int getEnergyStored()                { return (int) Math.min(Integer.MAX_VALUE, forgeEnergy); }
        @Override public int getMaxEnergyStored()             { return (int) Math.min(Integer.MAX_VALUE, buffer()); }
        @Override public boolean canExtract()                 { return false; }
        @Override public boolean canReceive()                 { return true; }
    };

    /**
     * Neighbours can read the store and capacity, but receive and extract both return 0. Spiritual
     * energy leaves only when give pushes it.
     */
    private final SpiritualEnergy rawOut = new SpiritualEnergy() {
        @Override public long stored()                                          { return spiritualEnergy; }
        @Override public long capacity()                                        { return MachineNumbers.condenserStore(machineGrade()); }
        @Override public long receive(long amount, boolean inf, boolean sim)    { return 0; }
        @Override public long extract(long amount, boolean simulate)            { return 0; }
        @Override public boolean canReceive() { return false; }
        @Override public boolean canExtract() { return true; }
    };

    /**
     * These are not final because reviveCaps must create new ones after invalidateCaps has spent
     * them.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> input);
    private LazyOptional<IItemHandler>   trayCap   = LazyOptional.of(() -> tray);
    private LazyOptional<SpiritualEnergy> rawCap = LazyOptional.of(() -> rawOut);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Each capability is offered only on the faces its side rule allows; all other requests go
        // to the superclass.
        if (cap == ForgeCapabilities.ENERGY       && takesEnergy(side)) return energyCap.cast();
        if (cap == BlackTechSpirit.SPIRIT         && givesEnergy(side)) return rawCap.cast();
        if (cap == ForgeCapabilities.ITEM_HANDLER && givesItems(side))  return trayCap.cast();
        return super.getCapability(cap, side);
    }

    @Override public void invalidateCaps() {
        super.invalidateCaps();
        // The superclass handles its own capabilities; these three belong to this class and must
        // be invalidated here.
        energyCap.invalidate(); trayCap.invalidate(); rawCap.invalidate();
    }

    @Override public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> input);
        trayCap   = LazyOptional.of(() -> tray);
        rawCap    = LazyOptional.of(() -> rawOut);
    }

    // ===== NBT =====

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_SPIRITUAL_ENERGY, spiritualEnergy);
        tag.m_128356_(TAG_FORGE_ENERGY,     forgeEnergy);
        tag.m_128365_(TAG_TRAY,             tray.serializeNBT());
        // picked is written only when set, so a default choice stays absent and loads back as
        // null.
        if (picked != null) tag.m_128359_(TAG_STONE, picked);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Loaded energies are clamped to the store and buffer limits in force at load, which cuts
        // saved values above them.
        spiritualEnergy = MachineRules.clamp(tag.m_128454_(TAG_SPIRITUAL_ENERGY),
            MachineNumbers.condenserStore(machineGrade()));
        forgeEnergy     = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY),     buffer());
        // Without a Tray key, the tray keeps its current contents.
        if (tag.m_128441_(TAG_TRAY))  tray.deserializeNBT(tag.m_128469_(TAG_TRAY));
        picked = tag.m_128441_(TAG_STONE) ? tag.m_128461_(TAG_STONE) : null;
    }
}
