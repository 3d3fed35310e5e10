/*
 * Moves immortal energy along a wire of type 2. An offer made on a connected face first travels
 * along that face's run to end stores. Whatever they refuse may be kept as charge, up to the
 * grade's store, if the neighbour on that face allows it. Each server tick the charge is pushed
 * out through a separate run. On removal, unless the chunk is unloading, any remaining charge goes
 * to WireSparks.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A wire carrying immortal energy (wire type 2). It passes offers along its
 * run to the ends and keeps a small charge, up to its store, that it pushes
 * out each server tick.
 */
public class ImmortalConduitBlockEntity extends BlockEntity implements ImmortalStore {

    /** Ends are immortal stores that take immortal energy and offer it on the given face. */
    static final Wires.Takes TAKES = (entity, face) -> entity instanceof ImmortalStore store
            && store.takesImmortal() && store.offersImmortal(face);

    /**
     * One run per incoming face, indexed by the face and created on first use; offers from
     * different faces do not share a run.
     */
    private final WireRun[] runs = new WireRun[Direction.values().length];

    public ImmortalConduitBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechWires.ISE_WIRE_TYPE.get(), pos, state);
    }

    private WireRun run(Direction face) {
        int at = face.m_122411_();
        if (runs[at] == null) runs[at] = new WireRun(2);
        return runs[at];
    }

    @Override
    public long takeImmortal(long available, boolean simulate) {
        // Energy offered without a face is never accepted; only takeImmortalFrom takes anything.
        return 0;
    }

    @Override
    public long takeImmortalFrom(Direction face, long available, boolean simulate) {
        // Client levels, a missing face and offers of zero or less all take nothing.
        if (f_58857_ == null || f_58857_.m_5776_() || face == null || available <= 0) return 0;
        // Nothing is taken on a face the wire does not connect to.
        if (!Wires.carries(m_58900_(), face, WireRules.ISE)) return 0;
        // Pass the offer along the run to its ends first.
        long toEnds = run(face).carry(f_58857_, f_58858_, face, available, TAKES,
                (entity, side, amount) -> entity instanceof ImmortalStore store
                        ? store.takeImmortalFrom(side, amount, simulate) : 0L,
                simulate);
        // The rest may be kept as charge, up to the store, when the neighbour allows it.
        if (!Grid.gives(f_58857_, f_58858_.m_121945_(face).m_121878_(), 2)) return toEnds;
        // Only the part the ends refused is offered to the charge. If 100 is offered and the ends
        // take 60, kept() decides how much of the remaining 40 fits beside the current charge.
        long taken = WireRules.kept(available - toEnds, charge, store());
        // A simulated offer reports the same amount but leaves the charge unchanged.
        if (!simulate && taken > 0) {
            charge += taken;
            m_6596_();
        }
        return toEnds + taken;
    }

    /**
     * Never negative: loading clamps it to the store, and ticking subtracts with a floor of 0.
     */
    private long charge;
    private final WireRun out = new WireRun(2);

    /** The grade of the wire block, or 0 when it is not a wire. */
    int grade() {
        return m_58900_().m_60734_() instanceof WireBlock wire ? wire.grade() : 0;
    }

    public long store() {
        // The store depends on the wire type and the block's grade; a block that is not a wire has
        // grade 0.
        return WireRules.store(2, grade());
    }

    /** The held charge. */
    public long held() {
        return charge;
    }

    /** Pushes the held charge out to the ends of the wire. */
    public void serverTick() {
        // Without a level or with no charge, the tick does nothing.
        if (f_58857_ == null || charge <= 0) return;
        long given = out.carryOut(f_58857_, f_58858_, charge, TAKES,
                (entity, from, amount) -> entity instanceof ImmortalStore store
                        ? store.takeImmortalFrom(from, amount, false) : 0L);
        if (given <= 0) return;
        // The floor of 0 keeps the charge from going negative if more is reported given than was
        // held.
        charge = Math.max(0, charge - given);
        m_6596_();
    }

    public static final String TAG_CHARGE = "Charge";

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // A zero charge is not saved, and loading reads a missing entry as 0.
        if (charge > 0) tag.m_128356_(TAG_CHARGE, charge);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The loaded value is clamped to between 0 and the current store.
        charge = Math.max(0, Math.min(store(), tag.m_128454_(TAG_CHARGE)));
    }

    private boolean unloading;

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Set on unload so the removal that follows is not treated as the wire being broken.
        unloading = true;
    }

    /**
     * On removal a held charge is let out through WireSparks, unless the
     * chunk is only unloading.
     */
    @Override
    public void m_7651_() {
        super.m_7651_();
        if (!unloading && f_58857_ != null && !f_58857_.m_5776_() && charge > 0) {
            WireSparks.broken(f_58857_, f_58858_, charge, store());
        }
        // The charge is cleared on every removal, whether or not sparks were made.
        charge = 0;
    }

}
