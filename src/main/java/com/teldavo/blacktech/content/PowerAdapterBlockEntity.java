/*
 * Accepts energy only on its outer face, through the Forge energy capability, the spirit
 * capability or takeImmortalFrom, and sends all of it into offer with a form code (0 FE, 1 spirit,
 * 4 raw spirit, 2 immortal). offer uses host to pick a receiver in the block at
 * PowerAdapterBlock.host, limits intake by the per-window budget kept by left and spend, and
 * passes on whole batches sized by batch. The part of a batch not yet passed on stays in held,
 * tagged by heldForm, and is saved only while positive. invalidateCaps and reviveCaps must replace
 * the two LazyOptionals as a pair.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * 能量适配器的方块实体。从外向面收能量，换算成对面方块能接收的形态后转交；
 * 不足一整批的输入暂存在 {@link #held} 里。
 */
public class PowerAdapterBlockEntity extends BlockEntity implements ImmortalStore {
    /**
     * Saved and loaded together: a Held value loaded without HeldForm is thrown away, because the
     * stash cannot be converted without its form.
     */
    static final String TAG_HELD = "Held", TAG_HELD_FORM = "HeldForm";
    /** 已收下但还没换算出去的输入量。 */
    private long held;
    /** held 属于哪种输入形态；没有暂存时是 -1。 */
    private int heldForm = -1;


    /** 按计量桶（0 FE、1 精神能、2 不朽之能）分开记的已通过量。 */
    private final long[] usedBy = new long[3];
    /** usedBy 各桶所属的计量窗口。 */
    private final long[] usedAtBy = {-1, -1, -1};

    /**
     * Upper limit used to narrow long amounts to int for the FE API, both when asking the receiver
     * and when reporting back to the sender.
     */
    private static final long ASK = Integer.MAX_VALUE;

    public PowerAdapterBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechWires.POWER_ADAPTER_TYPE.get(), pos, state);
    }

    int grade() {
        // Gives 0 when the state's block is not a PowerAdapterBlock; the grade feeds
        // WireRules.rate, so it sets the budget and the reported capacities.
        return m_58900_().m_60734_() instanceof PowerAdapterBlock b ? b.grade() : 0;
    }

    /** 外向面；方块状态没有朝向时按北。 */
    Direction outer() {
        BlockState s = m_58900_();
        // Falling back to NORTH keeps outer() non-null, so the face checks in getCapability and
        // takeImmortalFrom always have a face to compare against.
        return s.m_61138_(PowerAdapterBlock.FACING) ? s.m_61143_(PowerAdapterBlock.FACING) : Direction.NORTH;
    }

    /** 暂存的输入量。 */
    public long held() {
        return held;
    }

    // ==================== 找对面的接收方 ====================

    /** 向对面交付一种能量：返回实际（或模拟）收下的量。 */
    private interface Taker {
        long take(long amount, boolean simulate);
    }

    /** 一个接收方：能量形态 + 交付方式。 */
    private record Host(int form, Taker taker) {
    }

    /**
     * 找对面能接收的形态，顺序为 FE → 精神能 → 原始精神能 → 不朽之能。
     * 优先选与输入同形态的，没有就取第一个可用的。
     */
    private Host host(int given) {
        // With no level yet there is no receiver to find, so offer accepts nothing.
        if (f_58857_ == null) {
            return null;
        }
        BlockPos at = PowerAdapterBlock.host(f_58858_, m_58900_());
        // The position must pass m_46749_ before its block entity is read; if it fails there is no
        // receiver this call.
        if (!f_58857_.m_46749_(at)) {
            return null;
        }
        BlockEntity te = f_58857_.m_7702_(at);
        // Another adapter is never used as a receiver, so adapters cannot feed straight into each
        // other.
        if (te == null || te instanceof PowerAdapterBlockEntity) {
            return null;
        }
        // Every capability on the receiver is queried on the outer face, the same face the adapter
        // takes input on.
        Direction face = outer();

        IEnergyStorage fe = te.getCapability(ForgeCapabilities.ENERGY, face).orElse(null);
        // FE receivers take int amounts, so each request is first clamped to ASK.
        Host feH = fe != null && fe.canReceive()
                ? new Host(0, (a, sim) -> fe.receiveEnergy((int) Math.min(ASK, a), sim)) : null;

        SpiritualEnergy sp = te.getCapability(BlackTechSpirit.SPIRIT, face).orElse(null);
        Host rawH = null;
        Host accH = null;
        if (sp != null && sp.canReceive()) {
            // 用 1 点模拟接收，试探对方接不接受这一种
            if (sp.receive(1, false, true) > 0) {
                // Passing false for the flag asks for spirit (form 1) and true asks for raw spirit
                // (form 4). One receiver can offer both.
                accH = new Host(1, (a, sim) -> sp.receive(a, false, sim));
            }
            if (sp.receive(1, true, true) > 0) {
                rawH = new Host(4, (a, sim) -> sp.receive(a, true, sim));
            }
        }

        // The immortal receiver is called through takeImmortalFrom with the outer face. Adapters
        // were already ruled out above.
        Host iseH = te instanceof ImmortalStore is && is.takesImmortal()
                ? new Host(2, (a, sim) -> is.takeImmortalFrom(face, a, sim)) : null;

        // The first pass keeps the input's own form when the receiver takes it. For example,
        // spirit input (1) with both FE and spirit on offer goes to accH unconverted. The second
        // pass falls back to the fixed order FE, spirit, raw spirit, immortal.
        for (Host h : new Host[]{feH, accH, rawH, iseH}) {
            if (h != null && h.form() == given) {
                return h;
            }
        }
        for (Host h : new Host[]{feH, accH, rawH, iseH}) {
            if (h != null) {
                return h;
            }
        }
        return null;
    }

    /**
     * 当前计量窗口内还能通过多少。
     *
     * @param form 输入形态；原始精神能（4）与精神能（1）共用额度
     */
    private long left(int form) {
        // 精神能按 20 刻一个窗口计量，其余形态按每刻计量
        int bucket = form == 4 ? 1 : form;
        // At game time 105 the spirit window is 105/20 = 5, while the other forms use window 105.
        long period = bucket == 1 ? 20 : 1;
        long window = f_58857_.m_46467_() / period;
        // Usage from an older window no longer counts, so a new window starts with the full rate.
        long spent = usedAtBy[bucket] == window ? usedBy[bucket] : 0;
        // Clamped at 0 so spending beyond the rate never yields a negative budget.
        return Math.max(0, WireRules.rate(bucket, grade()) - spent);
    }

    /** 记入本窗口已通过的量。 */
    private void spend(int form, long amount) {
        int bucket = form == 4 ? 1 : form;
        long period = bucket == 1 ? 20 : 1;
        long window = f_58857_.m_46467_() / period;
        // The first spend in a new window drops the old window's total before adding this amount.
        if (usedAtBy[bucket] != window) {
            usedAtBy[bucket] = window;
            usedBy[bucket] = 0;
        }
        usedBy[bucket] += amount;
    }

    /** from → into 的一整批换算：每批吃进多少、产出多少。 */
    static WireRules.Change batch(int from, int into) {
        // The spirit cost of one immortal unit comes from the Energies settings. It goes with the
        // FE ratios into WireRules.change, and WireRules.batch then sizes whole batches, given 50.
        // The item tooltip shows the same 50.
        long spiritCost = VoidRules.seOfOneIse(Energies.immortalChiPerIse, Energies.qiPerImmortalChi,
                Energies.qiPerSpiritualEnergy);
        WireRules.Change c = WireRules.change(from, into,
                Energies.forgeEnergyPerSpiritualEnergy, Energies.forgeEnergyToCondenseOne, spiritCost);
        return WireRules.batch(from, into, c, 50);
    }

    /**
     * 收下 qe 的 form 形态输入，按整批换算后交给对面；返回收下的量。
     */
    long offer(int form, long qe, boolean simulate) {
        // Returns 0 with no level, when m_5776_ reports true, or when nothing positive is offered.
        if (f_58857_ == null || f_58857_.m_5776_() || qe <= 0) {
            return 0;
        }
        Host host = host(form);
        if (host == null) {
            return 0;
        }
        // A stash of a different form is not added here. It is overwritten when this call commits.
        long h = heldForm == form ? held : 0;
        WireRules.Change c = batch(form, host.form());
        // A conversion that yields nothing per batch is refused outright, so no input is taken
        // that could never be passed on.
        if (c.out() <= 0) {
            return 0;
        }

        // 先模拟询问对面还能收多少
        long room = host.taker().take(Long.MAX_VALUE / 2, true);
        // How much to take is left to WireRules.adapterTakes, from the offer, the remaining window
        // budget, the current stash, the receiver's room and the batch ratio.
        long qin = WireRules.adapterTakes(qe, left(form), h, room, c);
        // A simulated call returns the quote without spending budget or touching the stash.
        if (qin <= 0 || simulate) {
            return qin;
        }
        // Budget is charged for everything accepted, including input that only goes into the
        // stash.
        spend(form, qin);
        h += qin;
        long b = WireRules.batches(h, room, c);
        if (b > 0) {
            long give = host.taker().take(b * c.out(), false);
            // 按对面实际收下的量向上取整成批数，再从暂存里扣除对应的输入
            long cle = Math.max(0L, give);
            // Example: with in 3 and out 2, stash 7 and two batches asked (4 out), if the receiver
            // accepts 3 then pack = (3+1)/2 = 2 and the stash drops to 7 - 6 = 1. A partial batch
            // is charged as a whole one.
            long pack = (cle + c.out() - 1) / c.out();
            h = Math.max(0L, h - pack * c.in());
        }
        held = h;
        // An empty stash resets the form to -1, so the next input of any form starts clean.
        heldForm = h > 0 ? form : -1;
        // Called on every committed intake, even when the stash ends up empty.
        m_6596_();
        return qin;
    }

    // ==================== ImmortalStore ====================

    /** 不接受不分方向的输入。 */
    @Override
    public long takeImmortal(long offered, boolean simulate) {
        // Input with no direction is always refused; immortal energy gets in only through
        // takeImmortalFrom.
        return 0;
    }

    /** 只从外向面收。 */
    @Override
    public long takeImmortalFrom(Direction from, long offered, boolean simulate) {
        // Only the outer face accepts input; every other face returns 0 without simulating.
        if (from != outer()) {
            return 0;
        }
        return offer(2, offered, simulate);
    }

    @Override
    public boolean offersImmortal(Direction from) {
        // Reports true for a null face as well as the outer face, even though takeImmortal with no
        // direction accepts nothing.
        return from == null || from == outer();
    }

    // ==================== 能力 ====================

    private final IEnergyStorage energyIn = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // A negative maxReceive becomes 0, which offer refuses. The long result is clamped
            // back into int range.
            return (int) Math.min(ASK, offer(0, Math.max(0, maxReceive), simulate));
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // The adapter stores nothing, so extraction always yields 0.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // Nothing is kept as FE; only the stash in held is stored.
            return 0;
        }

        @Override
        public int getMaxEnergyStored() {
            // Reports the FE window rate for this grade as capacity, clamped to int.
            return (int) Math.min(ASK, WireRules.rate(0, grade()));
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

    private final SpiritualEnergy spiritIn = new SpiritualEnergy() {
        @Override
        public long stored() {
            return 0;
        }

        @Override
        public long capacity() {
            // Capacity is the spirit window rate, the same figure left(1) starts each window with.
            return WireRules.rate(1, grade());
        }

        @Override
        public long receive(long asked, boolean allowAccelerated, boolean simulate) {
            // The flag picks raw spirit (4) or spirit (1); both draw on the same 20-tick budget in
            // left.
            return offer(allowAccelerated ? 4 : 1, asked, simulate);
        }

        @Override
        public long extract(long amount, boolean simulate) {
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
     * Not final, because reviveCaps replaces both optionals.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energyIn);
    private LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> spiritIn);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Null and non-outer faces expose only what super gives, so neither input handler is
        // reachable from them.
        if (side == null || side != outer()) {
            return super.getCapability(cap, side);
        }
        if (cap == ForgeCapabilities.ENERGY) {
            return energyCap.cast();
        }
        if (cap == BlackTechSpirit.SPIRIT) {
            return spiritCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidating lets holders of these optionals drop them when the capabilities go away.
        energyCap.invalidate();
        spiritCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // Fresh optionals are needed because invalidated ones stay invalid.
        energyCap = LazyOptional.of(() -> energyIn);
        spiritCap = LazyOptional.of(() -> spiritIn);
    }

    // ==================== 存盘 ====================

    /** 只在有暂存时写入。 */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // An empty adapter writes neither key, and loading then resets to no stash.
        if (held > 0 && heldForm >= 0) {
            tag.m_128356_(TAG_HELD, held);
            tag.m_128405_(TAG_HELD_FORM, heldForm);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Negative stored values are raised to 0.
        held = Math.max(0, tag.m_128454_(TAG_HELD));
        heldForm = tag.m_128441_(TAG_HELD_FORM) ? tag.m_128451_(TAG_HELD_FORM) : -1;
        // 没有形态的暂存无法换算，丢弃
        if (heldForm < 0) {
            held = 0;
        }
    }
}
