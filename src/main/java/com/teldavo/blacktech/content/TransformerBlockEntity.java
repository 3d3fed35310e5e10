/*
 * Accepts one energy form on the back face, converts it in whole batches described by
 * WireRules.Change, and hands the result out of the front. Incoming amounts from every back-side
 * port pass through takeIn, which limits them by back-side room and a per-window rate, and land in
 * taken. Each server tick while running, change() moves batches from taken into made, then give()
 * pushes made to the front neighbour; the FE front port also lets neighbours pull directly. Kind 4
 * additionally spends forgeEnergy, gathered through the side ports, on each conversion. Only
 * taken, made and forgeEnergy are saved; the ports offered on each side depend on kind's takes and
 * gives forms.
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

/** 电流转换器：背面收一种能量，按 {@link WireRules.Change} 换成另一种，从正面递出。
 *  门的种类（{@link #kind()}）不存盘，由方块决定；等级见 {@link MachineBlock#grade()}。 */
public class TransformerBlockEntity extends MachineBlockEntity implements ImmortalStore {

    /**
     * NBT keys shared by m_183515_ and m_142466_; renaming one makes existing saves load that
     * amount as 0.
     */
    static final String TAG_TAKEN = "Taken";
    static final String TAG_MADE = "Made";
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";

    /** 背面收下、尚未转换的量。 */
    private long taken;
    /** 已转换、等着从正面递出的量。 */
    private long made;
    /** 自锁端口收下的 FE，自锁门转换时扣除。 */
    private long forgeEnergy;

    /** 当前速率窗口内已收的量，别一窗把速率算双了。 */
    private long usedAt = -1L;
    /**
     * Only counts when usedAt equals the current window number, so a new window starts fresh
     * without anything having to reset used beforehand.
     */
    private long used;

    /** 每 20 tick 结算一次的进出流量。 */
    private long inSince, outSince;
    /**
     * Totals from the last finished 20-tick period; status(), readout() and interact() read these,
     * never the running counters.
     */
    private long inLast, outLast;
    /**
     * Counts ticks 0 to 19; give() sends the once-per-period forms only when it reads 0.
     */
    private int clock;

    /**
     * Handed to SpiritRun.give on every front send and kept across calls.
     */
    private final SpiritRun frontRun = new SpiritRun();

    /**
     * Always registers under CURRENT_TRANSFORMER, whatever the block's kind or grade.
     */
    public TransformerBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechTransformers.CURRENT_TRANSFORMER.get(), pos, state);
    }

    @Override
    public String name() {
        return "current_transformer";
    }

    /** 它是哪一扇门。不存，看方块。 */
    public int kind() {
        // Falls back to 0 when the block is not a TransformerBlock.
        return m_58900_().m_60734_() instanceof TransformerBlock t ? t.kind() : 0;
    }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_(); // 名字由方块给。
    }

    /** 该门一次转换的进出量。 */
    public static WireRules.Change change(int kind) {
        // Recomputed on every call from three Energies values, so the ratio follows whatever those
        // fields hold at that moment.
        long perIse = VoidRules.seOfOneIse(Energies.immortalChiPerIse, Energies.qiPerImmortalChi, Energies.qiPerSpiritualEnergy);
        return WireRules.change(WireRules.takes(kind), WireRules.gives(kind),
                Energies.forgeEnergyPerSpiritualEnergy, Energies.forgeEnergyToCondenseOne, perIse);
    }

    /** 自锁门转换时要耗 FE。 */
    private boolean steadies() {
        // Checks the raw kind() value against 4.
        return kind() == 4;
    }

    /** 背面能留住多少。 */
    long holds() {
        // Depends on kind, grade and the batch ratio together, so a changed ratio also changes how
        // much the back may hold.
        return WireRules.transformerHolds(kind(), machineGrade(), change(kind()));
    }

    /** 正面的容量。 */
    long store() {
        return WireRules.transformerStore(kind(), machineGrade());
    }

    /** 自锁端口的 FE 容量。 */
    long steadyingStore() {
        return MachineGrades.store(100000L, machineGrade()); // 基数 10 万 FE，按等级放大。
    }

    /** 当前窗口里背面还能收多少：速率减去已收。 */
    private long left() {
        // Without a level nothing can be taken, which also makes takeIn refuse.
        if (f_58857_ == null) return 0;
        long cool = WireRules.carriedAs(WireRules.takes(kind())) == 1 ? 20L : 1L; // 按秒计的形式一窗 20 tick，其余一窗 1 tick。
        long win = f_58857_.m_46467_() / cool;
        // Example: rate 1000, usedAt equals the current window, used 300, leaves 700; once the
        // window number moves on, the full 1000 is available again. The floor keeps the result at
        // 0 if used ever exceeds the rate.
        return Math.max(0, WireRules.transformerRate(kind(), machineGrade()) - (usedAt == win ? used : 0));
    }

    /** 背面收受，受容量与速率限制。 */
    long takeIn(long amount, boolean simulate) {
        // Shared entry for the FE, spirit and immortal back ports; zero or negative requests move
        // nothing.
        if (f_58857_ == null || amount <= 0) return 0;
        long cap = MachineRules.room(taken, holds());
        // Takes the smallest of request, rate left and room. Example: amount 500, left 700, room
        // 200 gives 200.
        long moved = Math.max(0, Math.min(amount, Math.min(left(), cap)));
        // A simulated call reports the amount but leaves every counter untouched.
        if (!simulate && moved > 0) {
            long cool = WireRules.carriedAs(WireRules.takes(kind())) == 1 ? 20L : 1L;
            long win = f_58857_.m_46467_() / cool;
            // The window rolls lazily on the first real intake after it changes; the window size
            // must match the one used in left().
            if (usedAt != win) {
                usedAt = win;
                used = 0;
            }
            // used, taken and inSince all grow by the same amount, so rate, stock and flow stay
            // consistent.
            used += moved;
            taken += moved;
            inSince += moved;
            m_6596_();
        }
        return moved;
    }

    // 计量

    /** 有进出即忙；否则看正面是否装得下一次转换。 */
    int status() {
        // Returns 72 when anything moved in the last period; otherwise 7 when the front room is
        // smaller than one batch's output, else 0. Example: if room gives 50 and a batch yields
        // 100, the status is 7.
        boolean zero = inLast <= 0 && outLast <= 0;
        if (zero) return MachineRules.room(made, store()) < change(kind()).out()
                ? 7 : 0;
        return 72;
    }

    @Override
    public MachineReadout readout() {
        // Passes suppliers, so the readout reads live values on every query rather than a
        // snapshot.
        return controlled(new MachineReadout(this::status, () -> taken, this::holds,
                () -> made, this::store, () -> inLast, () -> outLast));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
        // The menu gets this entity; its server constructor takes readout() from it.
        return new TransformerMenu(id, inv, this);
    }

    // tick
    @Override
    public void serverTick() {
        if (++clock >= 20) { // 每 20 tick 结算一次流量。
            clock = 0;
            // Publishes the finished period's totals and restarts the running counters.
            inLast = inSince;
            outLast = outSince;
            inSince = 0;
            outSince = 0;
        }

        boolean dirty = false;
        // Conversion runs before sending so output made this tick can leave this tick; neither
        // runs while stopped.
        if (running()) {
            dirty |= change();
            dirty |= give();
        }
        // The entity is marked changed at most once per tick.
        if (dirty) m_6596_();
        // Sent every tick, stopped or not.
        signal(status(), made, store());
    }

    /** 把背面收下的量按转换率换到正面；自锁门另扣 FE。 */
    boolean change() {
        WireRules.Change change = change(kind());
        // units is the number of whole batches changesNow allows from the back stock, front room,
        // ratio, stored FE and per-SE FE price, with the FE check applied only when steadies()
        // holds.
        long units = WireRules.changesNow(taken, MachineRules.room(made, store()), change,
                forgeEnergy, SpiritRules.stabilizerFePerSe, steadies());
        if (units <= 0) return false;

        // Example: in 100, out 80 and 3 units take 300 from taken and add 240 to made.
        taken -= units * change.in();
        made += units * change.out();
        if (steadies()) {
            // The FE charged comes from steadyingPrice for the same unit count.
            forgeEnergy -= SpiritRules.steadyingPrice(units, SpiritRules.stabilizerFePerSe);
        }
        return true;
    }

    /** 按输出形式从正面递出：FE 给相邻的能量容器，真气给相邻的 {@link ImmortalStore}，
     *  其余每秒一次经 {@link SpiritRun} 递出。 */
    boolean give() {
        // Nothing to send without a level or a positive stock.
        if (f_58857_ == null || made <= 0) return false;

        Direction face = front();
        int gave = WireRules.gives(kind());
        long sent = 0;
        // Form 0 is FE: the neighbour in front is asked through its face pointing back at this
        // block.
        if (gave == 0) {
            BlockEntity neighbor = f_58857_.m_7702_(f_58858_.m_121945_(face));
            IEnergyStorage target = neighbor == null ? null
                    : neighbor.getCapability(ForgeCapabilities.ENERGY, face.m_122424_()).orElse(null);
            if (target != null && target.canReceive()) {
                // Offers the amount MachineRules.pushed returns for made and applies it at once.
                sent = target.receiveEnergy(MachineRules.pushed(made, made), false);
            }
        } else if (gave == 2) {
            BlockEntity neighbor = f_58857_.m_7702_(f_58858_.m_121945_(face));
            // Immortal output goes only to a neighbouring ImmortalStore that is not this block,
            // offered from the side facing us.
            if (neighbor instanceof ImmortalStore store && neighbor != this) {
                sent = store.takeImmortalFrom(face.m_122424_(), made, false);
            }
        } else if (clock == 0) {
            sent = SpiritRun.give(f_58857_, f_58858_, face, frontRun, made, gave == 4, false);
        }
        // Clamps what the receiver reports into 0 to made, so a reply that is negative or larger
        // than offered cannot drive made below zero.
        sent = Math.max(0, Math.min(made, sent));
        if (sent <= 0) return false;
        made -= sent;
        outSince += sent;
        return true;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        // Sends the name, both stocks and the last period's in and out totals to the player.
        say(player, "transformer.stores", m_5446_(),
                figure(taken), figure(made), figure(inLast), figure(outLast));
    }

    @Override
    protected ItemStackHandler[] held() {
        // No item slots.
        return new ItemStackHandler[0];
    }

    /** 该门的说明：转换率、速率、端口朝向，自锁门另加 FE 消耗。 */
    public static void gradeLines(int kind, int grade, List<Component> tooltip) {
        // Namespace shared by every translation key built below.
        String ns = "teldavo_black_tech";
        WireRules.Change c = change(kind);
        // The rate text is keyed by the entry of WireRules.TRANSFORMERS chosen by
        // WireRules.transformer(kind), filled with the batch's in and out figures.
        tooltip.add(Component
                .m_237110_("tooltip." + ns + ".transformer." + WireRules.TRANSFORMERS.get(WireRules.transformer(kind)), figure(c.in()), figure(c.out()))
                .m_130940_(ChatFormatting.GRAY));
        // Forms carried as 1 pick the per-second key, all others the per-tick key, matching the
        // window sizes in left() and takeIn.
        boolean perSecond = WireRules.carriedAs(WireRules.takes(kind)) == 1;
        tooltip.add(Component.m_237110_("tooltip." + ns + ".transformer.rate" + (perSecond ? "_second" : "_tick"),
                        figure(WireRules.transformerRate(kind, grade)), Component.m_237115_("unit." + ns + "." + unit(WireRules.takes(kind))))
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".transformer.faces").m_130940_(ChatFormatting.DARK_GRAY));
        // The FE cost line checks WireRules.transformer(kind), not the raw kind that steadies()
        // uses.
        if (WireRules.transformer(kind) == 4) {
            tooltip.add(Component.m_237110_("tooltip." + ns + ".transformer.steadying", figure(SpiritRules.stabilizerFePerSe))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    /** 量之形的单位名。 */
    public static String unit(int form) {
        // Form 4 is labelled raw; every other form takes its name from WireRules.current.
        return form == 4 ? "raw" : WireRules.current(form);
    }

    // 接线层

    /** 背面取来，正面递出。 */
    private Direction back() {
        // The back is always opposite the front, so turning the block moves both ports.
        return front().m_122424_();
    }

    /** 背面只收。 */
    private final IEnergyStorage energyIn = new IEnergyStorage() {
        // Refuses while stopped; otherwise routes through takeIn, with negative requests treated
        // as 0 and the long result clamped to the int range.
        @Override public int receiveEnergy(int maxReceive, boolean simulate) {
            if (!running()) return 0;
            return (int) Math.min(Integer.MAX_VALUE, takeIn(Math.max(0, maxReceive), simulate));
        }
        @Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
        // Long stocks are capped to Integer.MAX_VALUE for the int-only FE interface.
        @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, taken); }
        @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, holds()); }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    };

    /** 正面只递。 */
    private final IEnergyStorage energyOut = new IEnergyStorage() {
        @Override public int receiveEnergy(int maxReceive, boolean simulate) { return 0; }
        // Lets neighbours pull FE directly from made, counted as output like give().
        @Override public int extractEnergy(int maxExtract, boolean simulate) {
            if (!running()) return 0;
            // MachineRules.pushed bounds the pull by made and the request, with negative requests
            // treated as 0.
            int moved = MachineRules.pushed(made, Math.max(0, maxExtract));
            if (!simulate && moved > 0) { made -= moved; outSince += moved; m_6596_(); }
            return moved;
        }
        @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, made); }
        @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, store()); }
        @Override public boolean canExtract() { return true; }
        @Override public boolean canReceive() { return false; }
    };

    /** 侧面的自锁 FE 端口，只收。 */
    private final IEnergyStorage steadying = new IEnergyStorage() {
        @Override public int receiveEnergy(int maxReceive, boolean simulate) {
            if (!running()) return 0;
            // Accepts the least that MachineRules.received allows from the request, the room left
            // in the FE store and the grade's per-tick limit.
            int got = MachineRules.received(maxReceive, MachineRules.room(forgeEnergy, steadyingStore()),
                    SpiritRules.stabilizerFePerTick(machineGrade()));
            if (!simulate && got > 0) { forgeEnergy += got; m_6596_(); }
            return got;
        }
        @Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
        @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, forgeEnergy); }
        @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, steadyingStore()); }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    };

    /**
     * Accepts only when the offer's raw flag matches whether the back form is 4, so a raw offer to
     * a non-raw back, or the reverse, gets 0.
     */
    private final SpiritualEnergy spiritIn = new SpiritualEnergy() {
        @Override public long stored() { return taken; }
        @Override public long capacity() { return holds(); }
        @Override public long receive(long amount, boolean raw, boolean simulate) {
            if (!running() || raw != (WireRules.takes(kind()) == 4)) return 0;
            return takeIn(amount, simulate);
        }
        @Override public long extract(long amount, boolean simulate) { return 0; }
        @Override public boolean canReceive() { return true; }
        @Override public boolean canExtract() { return false; }
    };

    /**
     * Reports made and store() to holders of the front spirit capability; it takes nothing in.
     */
    private final SpiritualEnergy spiritOut = new SpiritualEnergy() {
        @Override public long stored() { return made; }
        @Override public long capacity() { return store(); }
        @Override public long receive(long amount, boolean raw, boolean simulate) { return 0; }
        @Override public long extract(long amount, boolean simulate) { return 0; }
        @Override public boolean canReceive() { return false; }
        @Override public boolean canExtract() { return true; }
    };

    /**
     * Created once, invalidated in invalidateCaps and recreated in reviveCaps, so a neighbour
     * holding an old one sees it become invalid.
     */
    private LazyOptional<IEnergyStorage> energyInCap = LazyOptional.of(() -> energyIn);
    private LazyOptional<IEnergyStorage> energyOutCap = LazyOptional.of(() -> energyOut);
    private LazyOptional<IEnergyStorage> steadyingCap = LazyOptional.of(() -> steadying);
    private LazyOptional<SpiritualEnergy> spiritInCap = LazyOptional.of(() -> spiritIn);
    private LazyOptional<SpiritualEnergy> spiritOutCap = LazyOptional.of(() -> spiritOut);

    @Override
    public long takeImmortal(long amount, boolean simulate) {
        return 0; // 不分面的真气一律不收，只认 takeImmortalFrom 的背面。
    }

    @Override
    public long takeImmortalFrom(Direction fromFace, long amount, boolean simulate) {
        // Takes immortal energy only while running, only through the back face and only when the
        // back form is 2.
        if (!running() || fromFace != back() || WireRules.takes(kind()) != 2) return 0;
        return takeIn(amount, simulate);
    }

    @Override
    public boolean takesImmortal() {
        return WireRules.takes(kind()) == 2;
    }

    @Override
    public boolean offersImmortal(Direction face) { // 不分面时，任一头是真气即真。
        if (face == null) return WireRules.takes(kind()) == 2 || WireRules.gives(kind()) == 2;
        // Here && binds before ||: true for the back when it takes form 2, or the front when it
        // gives form 2.
        return face == back() && WireRules.takes(kind()) == 2 || face == front() && WireRules.gives(kind()) == 2;
    }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Sideless queries skip the per-face ports entirely.
        if (side == null) return super.getCapability(cap, side);
        int takes = WireRules.takes(kind()), gives = WireRules.gives(kind());
        // The back offers FE for form 0 and spirit for forms carried as 1; front and side mirror
        // this with the give form and the FE port.
        if (side == back()) {
            if (cap == ForgeCapabilities.ENERGY && takes == 0) return energyInCap.cast();
            if (cap == BlackTechSpirit.SPIRIT && WireRules.carriedAs(takes) == 1) return spiritInCap.cast();
        } else if (side == front()) {
            if (cap == ForgeCapabilities.ENERGY && gives == 0) return energyOutCap.cast();
            if (cap == BlackTechSpirit.SPIRIT && WireRules.carriedAs(gives) == 1) return spiritOutCap.cast();
        } else if (cap == ForgeCapabilities.ENERGY && steadies()) return steadyingCap.cast(); // 其余各面为自锁 FE 端口。
        return super.getCapability(cap, side);
    }

    @Override public void invalidateCaps() {
        // Every wrapper is invalidated so neighbours drop their references.
        super.invalidateCaps();
        energyInCap.invalidate();
        energyOutCap.invalidate();
        steadyingCap.invalidate();
        spiritInCap.invalidate();
        spiritOutCap.invalidate();
    }

    @Override protected void m_183515_(CompoundTag tag) { // 存盘
        // Flow totals, rate window and clock are not saved and restart from zero after loading.
        super.m_183515_(tag);
        tag.m_128356_(TAG_TAKEN, taken);
        tag.m_128356_(TAG_MADE, made);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
    }

    @Override public void m_142466_(CompoundTag tag) { // 读取
        super.m_142466_(tag);
        // Negative saved values load as 0.
        taken = Math.max(0, tag.m_128454_(TAG_TAKEN));
        made = Math.max(0, tag.m_128454_(TAG_MADE));
        forgeEnergy = Math.max(0, tag.m_128454_(TAG_FORGE_ENERGY));
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // Fresh wrappers replace the ones invalidateCaps ended.
        energyInCap = LazyOptional.of(() -> energyIn);
        energyOutCap = LazyOptional.of(() -> energyOut);
        steadyingCap = LazyOptional.of(() -> steadying);
        spiritInCap = LazyOptional.of(() -> spiritIn);
        spiritOutCap = LazyOptional.of(() -> spiritOut);
    }
}
