/*
 * Draws immortal energy from the sky on every server tick while the machine runs and
 * `heaven.open()` is true. It turns that energy into qi and grows the chosen spirit stone one
 * piece at a time into a one-slot tray. It then hands stones and energy to neighbours on the
 * allowed sides. The steps run in a fixed order: `draw`, `crystallise`, `pushStones`, `push`. They
 * share `energy`, `qiHeld`, the `crystal` progress counter and the stone choice. The element is
 * re-derived from the biome every 20 ticks, and all of this state round-trips through NBT, with
 * keys for default values left out.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.item.SpiritStoneItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;

/**
 * 天上的凝石机：天开时吸仙元，按所选的石头逐粒结出灵石放进托盘，再把石头和仙元推给相邻的机器。
 */
public class HeavenlyCondenserBlockEntity extends MachineBlockEntity implements ImmortalStore {

    /**
     * NBT keys for save and load. Each optional key is written only when its value differs from
     * the default, so on load a missing key means the default.
     */
    static final String TAG_IMMORTAL_ENERGY = "ImmortalEnergy";
    static final String TAG_ELEMENT = "Element";
    static final String TAG_CATALYST = "Catalyst";
    static final String TAG_STONE = "Stone";
    static final String TAG_QI = "QiHeld";
    static final String TAG_TRAY = "Tray";
    /** 可放进催化槽的物品。 */
    public static final TagKey<Item> CATALYSTS = ItemTags.create(
            new ResourceLocation("teldavo_black_tech", "condenser_catalysts"));

    /**
     * Stored immortal energy. Load clamps it against `condenserStore`, `draw` adds to it, and
     * `crystallise` and `push` take from it.
     */
    private long energy;
    private String element = "";
    /** 所在生物群系对应的元素，每 20 刻刷新一次。 */
    private String plane = "";
    /**
     * Starts at 20, so the first `draw` call brings it to 21 and refreshes `plane` at once instead
     * of waiting 20 ticks.
     */
    private int planeClock = 20;
    private final HeavenSight heaven = new HeavenSight();
    /** 当前对准的石头，"none" 表示未选。 */
    private String stone = "none";
    /** 已折成灵气、还没结进石头的余量。 */
    private long qiHeld;
    /**
     * Ticks of progress toward the next stone. It is reset to 0 whenever a stone is made, the
     * choice changes, or making is blocked.
     */
    private int crystal;

    /**
     * One-slot catalyst holder that accepts only `CATALYSTS`-tagged items, at most one.
     * `kindled()` reads it to adjust `rate()`, and any change marks the block entity changed
     * through `m_6596_`.
     */
    private final ItemStackHandler catalyst = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.m_204117_(CATALYSTS);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };

    /** 结出的灵石。 */
    private final ItemStackHandler tray = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // `setStackInSlot` in `ItemStackHandler` skips this check, so `crystallise` can still
            // fill the tray, and `extractItem` in `interact` can still take from it.
            return false; // 托盘只由机器自己装，外面不往里填
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };

    public HeavenlyCondenserBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMachines.HEAVENLY_CONDENSER.get(), pos, state);
    }

    @Override
    public String name() {
        return "heavenly_condenser";
    }

    public long ise() {
        return energy;
    }

    public ItemStackHandler catalyst() {
        return catalyst;
    }

    public int reach() {
        return CondenserRules.HEAVEN_REACH;
    }

    /** 它现在对准的一种石头。 */
    public String chosen() {
        // Every caller uses this normalised value instead of the raw `stone` field, so a stored
        // name that `held` rejects or changes never reaches the crafting logic.
        return CondenserRules.held(stone, reach());
    }

    /** 托盘里等着送出的石头数。 */
    public int waiting() {
        return tray.getStackInSlot(0).m_41613_();
    }

    /** 换到下一种石头，结晶进度归零。 */
    public void nextStone() {
        // Steps from the normalised choice, and progress is cleared so ticks spent on the old kind
        // do not count toward the new one.
        stone = CondenserRules.next(chosen(), reach());
        crystal = 0;
        m_6596_();
    }

    boolean kindled() {
        return catalyst.getStackInSlot(0).m_204117_(CATALYSTS);
    }

    boolean active() {
        // The same gate `serverTick` uses before drawing or crafting.
        return running() && heaven.open();
    }

    long rate() {
        // The base per-tick draw depends on whether the sky is open, whether `heaven.reach()` is
        // 2, and on the element and plane. The result is then adjusted by whether a catalyst sits
        // in the slot.
        return HeavenRules.catalysed(
                HeavenRules.drawn(HeavenRules.condenserPerTick, heaven.open(), heaven.reach() == 2, element, plane),
                kindled());
    }

    int status() {
        return HeavenRules.condenserStatus(heaven.open(), MachineRules.room(energy, HeavenRules.condenserStore), rate());
    }

    @Override
    public MachineReadout readout() {
        // Channels the condenser has no use for are filled with constant zeros, and the heaven
        // reach is attached last.
        return controlled(new MachineReadout(this::status, () -> energy,
                () -> HeavenRules.condenserStore, () -> 0L, () -> 0L,
                this::rate, () -> 0L)).heaven(heaven::reach);
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
        return new HeavenlyCondenserMenu(id, inv, this);
    }

    @Override
    public void serverTick() {
        // `look` runs every tick, even when the machine is stopped, so the open state stays
        // current. A true return means something changed and must be saved.
        if (heaven.look(f_58857_, null)) {
            m_6596_();
        }
        boolean changed = false;
        if (running() && heaven.open()) {
            changed = draw();
            // 结 → 送
            changed |= crystallise();
            changed |= pushStones();
            changed |= push();
        }
        if (changed) {
            m_6596_();
        }
        // The signal is updated every tick, running or not.
        signal(status(), energy, HeavenRules.condenserStore);
    }

    /** 从天上吸一刻的仙元；每 20 刻按所在生物群系重新定元素。 */
    boolean draw() {
        boolean changed = false;
        // When the level is null, `&&` short-circuits and the clock does not advance.
        if (f_58857_ != null && ++planeClock >= 20) {
            planeClock = 0;
            // The biome key's text, or null when it has none, is mapped to the plane's element.
            plane = HeavenRules.planeElement(f_58857_.m_204166_(f_58858_).m_203543_()
                    .map(key -> key.m_135782_().toString()).orElse(null));
            // Only at reach 2 is the element re-attuned to the plane; otherwise it stays as it
            // was. `changed` is set only when the result differs.
            String now = heaven.reach() == 2 ? HeavenRules.attuned(element, plane) : element;
            if (!now.equals(element)) {
                element = now;
                changed = true;
            }
        }
        long taken = HeavenRules.taken(energy, HeavenRules.condenserStore, rate());
        // Nothing to add, so the method still reports whether the element changed.
        if (taken <= 0L) {
            return changed;
        }
        // Any positive draw counts as a change.
        energy = MachineRules.clamp(energy + taken, HeavenRules.condenserStore);
        return true;
    }

    /** 用仙元折成灵气，够了刻数就结一粒对准的石头放进托盘。 */
    boolean crystallise() {
        SpiritStoneItem made = CondenserBlockEntity.stoneOf(chosen());
        ItemStack waiting = tray.getStackInSlot(0);
        // 没有可结的石头，或托盘放不下这一种 → 不结
        if (made == null || made.qiAmount() <= 0 || !(waiting.m_41619_() || waiting.m_41720_() == made
                && waiting.m_41613_() < Math.min(MachineNumbers.condenserTray, made.m_41459_()))) {
            crystal = 0;
            return false;
        }
        long perIse = CondenserRules.qiPerIse(Energies.immortalChiPerIse, Energies.qiPerImmortalChi);
        // Energy needed for one stone, counting the qi already held over from earlier stones.
        long unwind = CondenserRules.iseFor(made.qiAmount(), qiHeld, perIse);
        if (unwind > energy) {
            // Energy is checked on every tick, so running short at any point restarts the count
            // from zero.
            crystal = 0; // 仙元不够结这一粒
            return false;
        }
        // Energy is deducted only on the tick the count reaches `ticks(...)` for this stone index
        // at `HEAVEN_GRADE`; earlier ticks only advance `crystal`.
        if (++crystal < CondenserRules.ticks(CondenserRules.index(chosen()), CondenserRules.HEAVEN_GRADE)) {
            return false;
        }
        crystal = 0;
        energy -= unwind;
        // Adds the qi unwound from energy and subtracts the stone's cost. For example, with
        // `qiHeld` 30, `perIse` 40 and a cost of 100, if `unwind` came to 2 the result is 30 + 80
        // − 100 = 10.
        qiHeld = MachineRules.clamp(qiHeld + unwind * perIse, Long.MAX_VALUE) - made.qiAmount(); // 多出的灵气留到下一粒
        // Starts a stack of one or writes back a stack one larger.
        tray.setStackInSlot(0, waiting.m_41619_() ? new ItemStack(made, 1) : waiting.m_255036_(waiting.m_41613_() + 1));
        return true;
    }

    boolean pushStones() {
        // Stones use the same side filter `condenserGives` as the energy push.
        return StoneOutlet.push(f_58857_, f_58858_, tray, HeavenRules::condenserGives);
    }

    /** 把仙元推给允许出口方向上的相邻仙元仓。 */
    boolean push() {
        if (f_58857_ != null && energy > 0L) {
            // One taker is built per allowed side whose neighbour is an `ImmortalStore` other than
            // this block.
            List<MachineRules.Taker> takers = new ArrayList<>(Direction.values().length);
            for (Direction side : Direction.values()) {
                if (HeavenRules.condenserGives(side.m_122411_())) {
                    BlockEntity neighbour = f_58857_.m_7702_(f_58858_.m_121945_(side));
                    if (neighbour instanceof ImmortalStore taker && neighbour != this) {
                        // The opposite side, so the neighbour sees the face it is touched on.
                        Direction face = side.m_122424_();
                        // A real transfer, not simulated; the accepted amount is capped at
                        // `offered` and narrowed to `int`.
                        takers.add(offered -> (int) Math.min(offered,
                                taker.takeImmortalFrom(face, offered, false)));
                    }
                }
            }
            if (takers.isEmpty()) {
                return false;
            }
            // Shares out at most `condenserPushPerTick` among the takers, and subtracts the total
            // actually accepted.
            long given = MachineRules.push(energy, HeavenRules.condenserPushPerTick, takers);
            energy -= given;
            return given > 0L;
        }
        return false;
    }

    @Override
    public long takeImmortal(long offered, boolean simulate) {
        // Never accepts energy from outside; `takesImmortal` agrees.
        return 0L;
    }

    @Override
    public boolean takesImmortal() {
        return false;
    }

    @Override
    public boolean offersImmortal(Direction face) {
        // A null face counts as offering, so side-less queries always see energy.
        return face == null || HeavenRules.condenserGives(face.m_122411_());
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        // 空手取走托盘里的石头；否则报告仙元、速率和元素
        ItemStack waiting = tray.getStackInSlot(0);
        // An empty hand takes the whole tray stack, reports its count and name, then gives it to
        // the player.
        if (player.m_21120_(hand).m_41619_() && !waiting.m_41619_()) {
            ItemStack out = tray.extractItem(0, waiting.m_41613_(), false);
            say(player, "condenser.gave", out.m_41613_(), out.m_41786_());
            ItemHandlerHelper.giveItemToPlayer(player, out);
            m_6596_();
            return;
        }
        // Otherwise the player gets the stored energy, the rate and the element, with a separate
        // message when a catalyst is in.
        Component elem = element.isEmpty() ? Component.m_237115_("element.teldavo_black_tech.none")
                : Component.m_237115_("element.teldavo_black_tech." + element);
        say(player, kindled() ? "heavenly_condenser.stores_kindled" : "heavenly_condenser.stores",
                figure(energy), figure(rate()), elem);
    }

    @Override
    protected ItemStackHandler[] held() {
        // Catalyst first, then tray.
        return new ItemStackHandler[]{catalyst, tray};
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_IMMORTAL_ENERGY, energy);
        if (!element.isEmpty()) {
            tag.m_128359_(TAG_ELEMENT, element);
        }
        if (!catalyst.getStackInSlot(0).m_41619_()) {
            tag.m_128365_(TAG_CATALYST, catalyst.serializeNBT());
        }
        if (!"none".equals(stone)) {
            tag.m_128359_(TAG_STONE, stone);
        }
        if (qiHeld > 0) {
            tag.m_128356_(TAG_QI, qiHeld);
        }
        if (!tray.getStackInSlot(0).m_41619_()) {
            tag.m_128365_(TAG_TRAY, tray.serializeNBT());
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Energy is clamped to capacity. Element and stone are normalised the same way as at
        // runtime, and a missing stone key means "none".
        energy = MachineRules.clamp(tag.m_128454_(TAG_IMMORTAL_ENERGY), HeavenRules.condenserStore);
        element = HeavenRules.element(tag.m_128461_(TAG_ELEMENT));
        if (tag.m_128441_(TAG_CATALYST)) {
            // When the key is absent the handler keeps whatever it already holds.
            catalyst.deserializeNBT(tag.m_128469_(TAG_CATALYST));
        }
        stone = tag.m_128441_(TAG_STONE) ? CondenserRules.held(tag.m_128461_(TAG_STONE), reach()) : "none";
        // Negative stored qi is floored at zero.
        qiHeld = Math.max(0L, tag.m_128454_(TAG_QI));
        if (tag.m_128441_(TAG_TRAY)) {
            tray.deserializeNBT(tag.m_128469_(TAG_TRAY));
        }
    }
}
