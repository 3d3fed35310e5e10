/*
 * Runs the qi reservoir controller. It periodically scans the shell around it, and while formed it
 * stores charge, links the shell's ports to itself and moves energy through them within a per-tick
 * rate. serverTick rolls the flow counters, rescans on a clock, refills the in and out budgets,
 * then pushes charge out of linked ports. take and give are the entry points for energy moving in
 * and out, and both draw on those same budgets. A successful scan sizes capacity and rate from the
 * counted cells and conduits. A failed one keeps only the charge the surviving cells can hold,
 * unforms, and records the fault and its position for the menu readout.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

public class ReservoirControllerBlockEntity extends BlockEntity implements MenuProvider {
    public static final String TAG_CHARGE = "Charge";
    public static final String TAG_CELLS = "Cells";
    private static final String TAG_CONDUITS = "Conduits";
    private static final String TAG_PORTS = "Ports";
    private static final String TAG_FORMED = "Formed";
    private static final String TAG_BOX = "Box";

    private long charge;
    private int cells;
    private int conduits;
    private int ports;
    private boolean formed;
    private FormationRules.Box box;

    /**
     * Starts at 1 and is never saved, so a freshly loaded controller reports 1 until a scan
     * changes it.
     */
    private int fault = 1;
    private int faultX, faultY, faultZ;

    /** The ports linked to this controller. */
    private final List<BlockPos> linked = new ArrayList<>();

    /**
     * Starts at 20 so the first tick scans at once: ++clock makes 21, which meets the 20-tick
     * interval used while there is no box.
     */
    private int clock = 20;
    /** Energy it may still admit / still give this tick. */
    private long inBudget;
    private long outBudget;
    /**
     * Energy moved in and out since the current tick began. serverTick copies these into takenLast
     * and givenLast, which the readout shows as the last full tick's flow.
     */
    private long takenSince;
    private long givenSince;
    private long takenLast;
    private long givenLast;

    public ReservoirControllerBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechFormations.RESERVOIR_CONTROLLER_TYPE.get(), pos, state);
    }

    /** The direction the controller faces, or north if the state has no facing. */
    private Direction front() {
        BlockState state = m_58900_();
        return state.m_61138_(ReservoirControllerBlock.FACING)
                ? state.m_61143_(ReservoirControllerBlock.FACING) : Direction.NORTH;
    }

    public boolean formed() { return formed; }
    public long charge() { return charge; }
    /**
     * Capacity and rate are recomputed from the cell and conduit counts on every call, so they
     * follow each scan without being stored.
     */
    public long capacity() { return FormationRules.reservoirCapacity(cells, MachineNumbers.reservoirCellEnergy); }
    public long rate() { return FormationRules.reservoirRate(conduits, MachineNumbers.reservoirConduitPerTick); }

    public void serverTick() {
        if (f_58857_ == null || f_58857_.m_5776_()) return;

        // Rolled first, so take and give calls made by other blocks between two of this entity's
        // ticks count toward the tick just finished.
        takenLast = takenSince;
        givenLast = givenSince;
        takenSince = 0;
        givenSince = 0;

        if (++clock >= readEvery()) {
            clock = 0;
            read();
        }

        // Budgets refill after the scan, so a reservoir formed this tick already moves energy and
        // one that just unformed gets none. take, give and push all draw them down until the next
        // tick.
        inBudget = formed ? rate() : 0;
        outBudget = formed ? rate() : 0;

        if (formed) push();
    }

    /** Ticks between shell scans, scaled by the shell's volume. */
    int readEvery() {
        // With no box yet, the interval is the base 20 ticks. Otherwise FormationRules.readTicks
        // derives it from the box's volume.
        return box == null ? 20 : FormationRules.readTicks(box.volume(), 20);
    }

    void read() {
        if (f_58857_ == null) return;
        FormationRules.Shell shell = Reservoirs.read(f_58857_, f_58858_, front());
        // A scan reporting fault 1 changes nothing: the previous formation, counts and fault stay
        // as they were.
        if (shell.fault() == 1) return;

        if (shell.formed()) {
            // reservoirKept must see the old cell count before cells is replaced. The clamp must
            // come after, because capacity() follows the new count. A fault of 0 marks the shell
            // as sound.
            charge = FormationRules.reservoirKept(charge, cells, shell.cells());
            cells = shell.cells();
            conduits = shell.conduits();
            ports = shell.ports();
            box = shell.box();
            charge = MachineRules.clamp(charge, capacity());
            fault = 0;
            formed = true;
            Reservoirs.stand(f_58857_, f_58858_, box);
            link();
            show(true);
            m_6596_();
            return;
        }

        // Shell broken: if fewer cells remain inside the old box, keep only the
        // charge they can hold, then unform and record the fault.
        if (box != null) {
            // Only a drop in cell count is applied. A negative count from cellsInside, or an equal
            // or larger one, leaves cells and charge alone.
            int alive = FormationRules.cellsInside(Reservoirs.blocks(f_58857_), box);
            if (alive >= 0 && alive < cells) {
                charge = FormationRules.reservoirKept(charge, cells, alive);
                cells = alive;
            }
        }
        unform();
        fault = shell.fault();
        faultX = shell.x();
        faultY = shell.y();
        faultZ = shell.z();
        m_6596_();
    }

    /** Point every port in the shell at us; idempotent. */
    private void link() {
        // Unlinking first clears the previous list, so a rescan never links a port twice or keeps
        // ports that have left the shell.
        unlink();
        if (f_58857_ == null || box == null) return;

        for (int y = box.y(); y <= box.maxY(); y++) {
            for (int z = box.z(); z <= box.maxZ(); z++) {
                for (int x = box.x(); x <= box.maxX(); x++) {
                    // Only positions that FormationRules.place classes as 2 are considered. Of
                    // those, only port block entities are linked, each told the outward direction
                    // of its face.
                    if (FormationRules.place(box, x, y, z) != 2) continue;
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!(f_58857_.m_7702_(pos) instanceof ReservoirPortBlockEntity port)) continue;
                    int[] out = FormationRules.outward(box, x, y, z);
                    port.link(f_58858_, Direction.m_122378_(out[0], out[1], out[2]));
                    linked.add(pos);
                }
            }
        }
    }

    private void unlink() {
        if (f_58857_ != null) {
            for (BlockPos pos : linked) {
                // Ports that fail the check are skipped, but the list is cleared in full either
                // way.
                if (f_58857_.m_46749_(pos) && f_58857_.m_7702_(pos) instanceof ReservoirPortBlockEntity port) {
                    port.unlink(f_58858_);
                }
            }
        }
        linked.clear();
    }

    /** Give the shell up: release its parts, unlink the ports, unlight the front. */
    void unform() {
        // Called from read and from the block when it is replaced. Parts are released only on the
        // server. formed is cleared and marked dirty only if it was set, while show(false) runs
        // every time.
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            Reservoirs.fall(f_58857_, f_58858_);
        }
        unlink();
        if (formed) {
            formed = false;
            m_6596_();
        }
        show(false);
    }

    private void show(boolean lit) {
        // Nothing is written from a removed entity, for a state without FORMED, or when the state
        // already shows the wanted value. That last guard keeps each scan from rewriting the same
        // state.
        if (f_58857_ == null || m_58901_()) return;
        BlockState state = m_58900_();
        if (!state.m_61138_(ReservoirControllerBlock.FORMED) || state.m_61143_(ReservoirControllerBlock.FORMED) == lit) return;
        // Only write the state while the block here is still a controller.
        if (!(f_58857_.m_8055_(f_58858_).m_60734_() instanceof ReservoirControllerBlock)) return;
        f_58857_.m_7731_(f_58858_, state.m_61124_(ReservoirControllerBlock.FORMED, lit), 3);
    }

    // ── the shell's energy ───────────────────────────────────────────────────

    /** Take in at most {@code offered}; committed only when {@code simulate} is false. */
    int take(int offered, boolean simulate) {
        if (!formed) return 0;
        // Acceptance is bounded by the offer, the free room below capacity, and what is left of
        // this tick's in-budget. A simulated call reports the same amount without changing
        // anything.
        int accepted = MachineRules.received(offered, MachineRules.room(charge, capacity()), inBudget);
        if (!simulate && accepted > 0) {
            charge += accepted;
            inBudget -= accepted;
            takenSince += accepted;
            m_6596_();
        }
        return accepted;
    }

    /** Give up at most {@code asked}; committed only when {@code simulate} is false. */
    int give(int asked, boolean simulate) {
        if (!formed) return 0;
        // A negative ask counts as 0. The amount is capped by the out-budget before
        // MachineRules.pushed limits it by the stored charge.
        long wanted = Math.min(Math.max(0, asked), outBudget);
        int handed = MachineRules.pushed(charge, wanted);
        if (!simulate && handed > 0) {
            charge -= handed;
            outBudget -= handed;
            givenSince += handed;
            m_6596_();
        }
        return handed;
    }

    /** Hand the charge out through every linked port's outward face. */
    private void push() {
        // Runs at the end of this entity's tick, after the budgets refill. Energy it hands out
        // leaves less for give() calls from other blocks before the next tick.
        if (f_58857_ == null || charge <= 0 || outBudget <= 0) return;

        List<MachineRules.Taker> takers = new ArrayList<>();
        for (BlockPos pos : linked) {
            if (!f_58857_.m_46749_(pos) || !(f_58857_.m_7702_(pos) instanceof ReservoirPortBlockEntity port)) continue;
            if (!port.gives()) continue;
            Direction out = port.outward();
            if (out == null) continue;

            // Never push into another reservoir port.
            BlockPos beside = pos.m_121945_(out);
            if (!f_58857_.m_46749_(beside)) continue;
            BlockEntity neighbour = f_58857_.m_7702_(beside);
            // Skipping port neighbours keeps reservoirs from passing charge back and forth through
            // their own ports.
            if (neighbour == null || neighbour instanceof ReservoirPortBlockEntity) continue;

            // The capability is requested on the neighbour's side that faces the port, and only
            // storages that can receive are kept. Each taker commits energy directly, with no
            // simulation.
            IEnergyStorage taker = neighbour.getCapability(ForgeCapabilities.ENERGY, out.m_122424_()).orElse(null);
            if (taker == null || !taker.canReceive()) continue;
            takers.add(amount -> taker.receiveEnergy(amount, false));
        }
        if (takers.isEmpty()) return;

        // MachineRules.push decides how the charge and the remaining out-budget are shared among
        // the takers. Its returned total is then deducted from the charge and the budget.
        long handed = MachineRules.push(charge, outBudget, takers);
        if (handed <= 0) return;
        charge -= handed;
        outBudget -= handed;
        givenSince += handed;
        m_6596_();
    }

    // ── menu ─────────────────────────────────────────────────────────────────

    private final ContainerData readout = new FormationMenu.Readout(
            () -> charge, this::capacity,
            () -> takenLast, () -> givenLast,
            this::rate,
            () -> cells, () -> conduits, () -> ports,
            () -> box == null ? 0L : box.sizeX(),
            () -> box == null ? 0L : box.sizeY(),
            () -> box == null ? 0L : box.sizeZ(),
            () -> fault, () -> faultX, () -> faultY, () -> faultZ,
            () -> 0L,
            () -> 0L,
            () -> 0L);

    @Override
    public Component m_5446_() {
        return Component.m_237115_("container.teldavo_black_tech.qi_reservoir");
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        // The menu reads live values through the readout suppliers. Box sizes read 0 when no box
        // is known, and the last three slots always read 0.
        return new FormationMenu(BlackTechFormations.QI_RESERVOIR_MENU.get(), id, "qi_reservoir", readout,
                ContainerLevelAccess.m_39289_(f_58857_, f_58858_),
                m_58900_().m_60734_());
    }

    // ── persistence ──────────────────────────────────────────────────────────

    @Override
    protected void m_183515_(CompoundTag tag) {
        // The fault and its position are not saved, only the charge, counts, formed flag and box.
        super.m_183515_(tag);
        tag.m_128356_(TAG_CHARGE, charge);
        tag.m_128405_(TAG_CELLS, cells);
        tag.m_128405_(TAG_CONDUITS, conduits);
        tag.m_128405_(TAG_PORTS, ports);
        tag.m_128379_(TAG_FORMED, formed);
        // The box is written as x, y, z followed by the three sizes, and is omitted entirely when
        // there is none.
        if (box != null) {
            tag.m_128385_(TAG_BOX, new int[]{box.x(), box.y(), box.z(), box.sizeX(), box.sizeY(), box.sizeZ()});
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Negative stored values are clamped to 0.
        charge = Math.max(0, tag.m_128454_(TAG_CHARGE));
        cells = Math.max(0, tag.m_128451_(TAG_CELLS));
        conduits = Math.max(0, tag.m_128451_(TAG_CONDUITS));
        ports = Math.max(0, tag.m_128451_(TAG_PORTS));
        // formed is restored from the tag, but linked starts empty, so push hands nothing out
        // until a formed scan relinks the ports.
        formed = tag.m_128471_(TAG_FORMED);
        int[] b = tag.m_128465_(TAG_BOX);
        // A box array of any length other than 6, including an absent one, leaves box null.
        box = b.length == 6 ? new FormationRules.Box(b[0], b[1], b[2], b[3], b[4], b[5]) : null;
        // linked is rebuilt on the next read().
    }

    @Override
    public void m_7651_() {
        // Releases the shell's parts, on the server only. Unlike unform, it does not unlink ports
        // or touch FORMED.
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            Reservoirs.fall(f_58857_, f_58858_);
        }
        super.m_7651_();
    }
}
