/*
 * Lends a served multiblock controller's item slots and energy storage through this port block,
 * and on a timer swaps items with the containers next to it. serve and release record or clear the
 * controller position, and each change drops the cached capabilities so they are rebuilt. served()
 * yields the controller only while it is present and whole, so nothing is lent otherwise.
 * serverTick first pushes finished goods from the controller to each neighbour, and pulls raw
 * material into the charge slots only when nothing was given to that neighbour this tick. Handlers
 * are built lazily in getCapability and cached until offerAnew or invalidateCaps drops them.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * 外侧槽的本体。
 * 它不存物，只借出所服务控制器的物品槽（进：充能槽；出：成品区；双向：两者）
 * 与电力接口。找不到成形的控制器，就什么都不提供。
 * 运转时定时与相邻容器交换：先交出成品，本拍没交出才抽取原料。
 */
public class WorksPortBlockEntity extends BlockEntity {

    /** 自己被「服务」的那台控制器的坐标；为 null = 咬不上，不提供。 */
    private BlockPos controller;
    /**
     * Advanced on every server tick, even while unserved; only MachineRules.pushDue on its value
     * decides when a pump pass runs.
     */
    private int clock;
    /**
     * Empty until the first item request made while a controller is served; then it holds the
     * handler chosen for the mode at that moment.
     */
    private LazyOptional<IItemHandler> itemsCap = LazyOptional.empty();
    /** 借出的电力接口：转手控制器的 IEnergyStorage（见 getCapability）。 */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.empty();

    public WorksPortBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechLines.WORKS_PORT_TYPE.get(), pos, state);
    }

    /**
     * Duplex comes from the block type, not from a state property: it is true only when the block
     * is a WorksPortBlock that reports duplex.
     */
    public boolean duplex() {
        return m_58900_().m_60734_() instanceof WorksPortBlock p && p.duplex();
    }

    /**
     * Duplex ports count as out; otherwise this is true only when the state carries the OUT
     * property and it is set, so a state without OUT reads as an in port.
     */
    public boolean out() {
        return duplex() || m_58900_().m_61138_(WorksPortBlock.OUT)
                && m_58900_().m_61143_(WorksPortBlock.OUT);
    }

    /**
     * A non-duplex port is exactly one of in or out; a duplex port is both.
     */
    public boolean in() {
        return duplex() || !out();
    }

    /** 记下的控制器仍在且已成形时返回它，否则 null。 */
    private WorksControllerBlockEntity served() {
        // No recorded position or no level means no controller, and every capability falls back to
        // the base class.
        if (controller == null || f_58857_ == null) return null;
        return f_58857_.m_7702_(controller) instanceof WorksControllerBlockEntity c && c.whole() ? c : null;
    }

    public void serve(BlockPos by) {
        // A repeat call from the same controller returns early, so neighbours are not told about a
        // change that did not happen.
        if (by.equals(controller)) return;
        controller = by.m_7949_();
        offerAnew();
    }

    public void release(BlockPos by) {
        // Only the controller that was recorded can clear it; a release from any other position is
        // ignored.
        if (controller != null && controller.equals(by)) {
            controller = null;
            offerAnew();   // 失联了：丢掉旧的能力引用，下次重新问一遍
        }
    }

    public void turned() {
        offerAnew();       // 进出面被重新朝向：按新面向重新架设物品面
    }

    /** 重新架设对外能力，不留旧控制器的引用，并通知邻居。 */
    private void offerAnew() {
        // Invalidating first tells anyone holding the old optionals to drop them; resetting to
        // empty makes the next getCapability rebuild from the current controller and mode.
        itemsCap.invalidate();
        energyCap.invalidate();
        itemsCap = LazyOptional.empty();
        energyCap = LazyOptional.empty();
        if (f_58857_ != null) f_58857_.m_46672_(f_58858_, m_58900_().m_60734_());
    }

    // ── 泵送 ─────────────────────────────────────────────────────────────────
    public void serverTick() {
        // The clock is updated before the due check so the interval keeps counting on skipped
        // passes.
        clock = MachineRules.pushClock(clock, MachineNumbers.pushEveryTicks);
        if (!MachineRules.pushDue(clock) || f_58857_ == null) return;
        WorksControllerBlockEntity c = served();
        // Pumping happens only while the controller is whole and running.
        if (c == null || !c.running()) return;
        IItemHandler charge = c.chargeHandler();   // 充能槽：在此收料
        IItemHandler made = c.output();            // 完工库：在此交出（仅 out 模式）
        boolean takeMade = out(), giveIn = in();
        for (Direction side : Direction.values()) {
            BlockPos bp = f_58858_.m_121945_(side);
            // The controller face and other ports or controllers are skipped, so goods are never
            // shuffled between parts of the same structure.
            if (bp.equals(controller)) continue;
            BlockEntity be = f_58857_.m_7702_(bp);
            if (be == null || be instanceof WorksPortBlockEntity || be instanceof WorksControllerBlockEntity) continue;
            // The neighbour is asked for its handler on the face that points back at this port.
            IItemHandler other = be.getCapability(ForgeCapabilities.ITEM_HANDLER, side.m_122424_()).orElse(null);
            if (other == null) continue;
            // 出：成品区 → 邻居。先给后取，本拍给出了就不再抽取，免得形成回路。
            if (WorksPortRules.drawAfterGiving(takeMade && move(made, other), giveIn)) {
                // The short-circuit keeps an in-only port from ever taking goods out. For a duplex
                // port, a neighbour that accepted a stack gives drawAfterGiving(true, true) =
                // false, so nothing is drawn back from it that tick. An out-only port never draws,
                // because giveIn is false.
                move(other, charge);
            }
        }
    }

    /** 搬一组走；返回是否真的搬动了，好让上游据此防回环。 */
    private static boolean move(IItemHandler from, IItemHandler to) {
        // Slots are scanned in order. A simulated extract of up to 64 and a simulated insert
        // decide the count, via MachineRules.moved on the wanted size and the simulated remainder.
        // Only then are the real extract and insert done.
        for (int i = 0; i < from.getSlots(); i++) {
            ItemStack want = from.extractItem(i, 64, true);
            if (want.m_41619_()) continue;
            int ok = MachineRules.moved(want.m_41613_(),
                    ItemHandlerHelper.insertItem(to, want, true).m_41613_());
            if (ok > 0) {
                ItemStack pulled = from.extractItem(i, ok, false);
                ItemStack over = ItemHandlerHelper.insertItem(to, pulled, false);
                // Whatever the real insert refused is offered back to the source slots.
                if (!over.m_41619_()) ItemHandlerHelper.insertItem(from, over, false);
                return true;   // 一组/次（多组靠下个节拍）
            }
        }
        return false;
    }

    // ── 能力 ─────────────────────────────────────────────────────────────────
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        WorksControllerBlockEntity c = served();
        if (c != null && cap == ForgeCapabilities.ITEM_HANDLER) {
            // The handler is chosen once and kept, so a change of facing or mode must go through
            // turned or offerAnew, or the old choice stays lent.
            if (!itemsCap.isPresent()) {
                // 双向：充能槽只进、成品区只出；出：成品区；进：充能槽。
                IItemHandler h = duplex() ? new BothWays(c.chargeHandler(), c.output())
                        : out() ? c.output() : c.chargeHandler();
                itemsCap = LazyOptional.of(() -> h);
            }
            return itemsCap.cast();
        }
        if (c != null && cap == ForgeCapabilities.ENERGY) {
            if (!energyCap.isPresent()) {
                IEnergyStorage store = c.energyHandler();
                energyCap = LazyOptional.of(() -> store);
            }
            return energyCap.cast();
        }
        // Without a whole controller, the base class answers and no items or energy are exposed.
        return super.getCapability(cap, side);
    }

    /** 双修转手：前段槽（充能区）走进、后段槽（成品区）走出，各段按自家规则收发。 */
    static final class BothWays implements IItemHandler {
        /**
         * Charge slots come first in the combined index, then output. With 2 charge and 3 output
         * slots, indices 0–1 are charge and 2–4 map to output 0–2.
         */
        private final IItemHandler charge, output;

        BothWays(IItemHandler charge, IItemHandler output) {
            this.charge = charge;
            this.output = output;
        }

        @Override public int getSlots() { return charge.getSlots() + output.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) {
            return slot < charge.getSlots() ? charge.getStackInSlot(slot)
                    : output.getStackInSlot(slot - charge.getSlots());
        }
        @Override public ItemStack insertItem(int slot, ItemStack s, boolean sim) {
            // Returning the stack untouched tells the caller that an output slot accepted nothing.
            return slot < charge.getSlots() ? charge.insertItem(slot, s, sim) : s; // 成品区只出不进
        }
        @Override public ItemStack extractItem(int slot, int n, boolean sim) {
            // Charge slots always answer with the empty stack, so nothing can be pulled out of
            // them.
            return slot < charge.getSlots() ? ItemStack.f_41583_   // 充能区只进不出
                    : output.extractItem(slot - charge.getSlots(), n, sim);
        }
        @Override public int getSlotLimit(int slot) {
            return slot < charge.getSlots() ? charge.getSlotLimit(slot) : output.getSlotLimit(slot - charge.getSlots());
        }
        @Override public boolean isItemValid(int slot, ItemStack s) {
            // Output slots are never reported valid for insertion.
            return slot < charge.getSlots() && charge.isItemValid(slot, s);
        }
    }

    @Override
    public void invalidateCaps() {
        // The cached optionals are invalidated too, so holders drop references to the controller's
        // handlers.
        super.invalidateCaps();
        itemsCap.invalidate();
        energyCap.invalidate();
    }
}
