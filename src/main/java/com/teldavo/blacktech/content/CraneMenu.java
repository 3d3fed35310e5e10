/*
 * Backs the conveyor crane's screen. On the server it binds the crane's filter handler, readout
 * and m_6596_ callback. On the client it reads a position from the buffer, finds a filter handler
 * there in the client level, and starts from thirty blank synced numbers. Status display maps the
 * crane's status number, read from slot 24, onto the shared lamp and a lang line through
 * CraneRules. The reach and mode buttons go through m_6366_ and act only where the server-side
 * crane reference exists.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

/**
 * The conveyor crane's screen: one filter slot, the Forge Energy bar and the
 * status line, plus two buttons that cycle the crane's reach and mode.
 */
public class CraneMenu extends MachineMenu {
    /** {@link #m_6366_} id asking the crane for its next reach. */
    public static final int REACH_BUTTON = 13;

    /** {@link #m_6366_} id asking the crane for its other mode. */
    public static final int MODE_BUTTON = 14;

    /** The synced numbers the screen reads. */
    private final ContainerData numbers;

    /** The crane the buttons drive; null on the client side. */
    private final ConveyorCraneBlockEntity crane;

    /** Server side, from the crane itself. */
    public CraneMenu(int windowId, Inventory inventory, ConveyorCraneBlockEntity crane) {
        super(BlackTechConveyors.CRANE_MENU.get(), windowId, inventory,
                crane.filter(), crane::m_6596_, crane.readout(),
                ContainerLevelAccess.m_39289_(crane.m_58904_(), crane.m_58899_()),
                crane.m_58900_().m_60734_());
        // The synced numbers are kept here as well, so that told() reads slot 24 the same way on
        // either side.
        this.numbers = crane.readout();
        this.crane = crane;
    }

    /** Client side, from the buffer the server wrote. */
    public CraneMenu(int windowId, Inventory inventory, FriendlyByteBuf buf) {
        this(windowId, inventory, buf.m_130135_());
    }

    private CraneMenu(int windowId, Inventory inventory, BlockPos pos) {
        this(windowId, inventory, pos, new SimpleContainerData(30));
    }

    private CraneMenu(int windowId, Inventory inventory, BlockPos pos, SimpleContainerData numbers) {
        // NOTHING_TO_SAVE stands where the server passes the crane's m_6596_, so filter edits on
        // this side call nothing on a block entity.
        super(BlackTechConveyors.CRANE_MENU.get(), windowId, inventory,
                slotAt(inventory, pos), NOTHING_TO_SAVE, numbers,
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
        this.numbers = numbers;
        this.crane = null;
    }

    /** The filter of the crane at {@code pos}, or an empty handler when no
     *  crane stands there. */
    private static IItemHandler slotAt(Inventory inventory, BlockPos pos) {
        BlockEntity be = inventory.f_35978_.m_9236_().m_7702_(pos);
        // Falls back to nothing() when the block entity there is missing or is not a crane.
        return be instanceof ConveyorCraneBlockEntity found ? found.filter() : nothing();
    }

    @Override
    public String machine() {
        return "conveyor_crane";
    }

    @Override
    protected int slotKind() {
        return 2;
    }

    @Override
    public String upperUnit() {
        return "forge_energy";
    }

    @Override
    public String lowerUnit() {
        return null;        // the crane has no second bar
    }

    /** The crane's status number, straight off the synced readout. */
    public final int told() {
        // Before sync this reads 0, which statusWord maps to null.
        return numbers.m_6413_(24);
    }

    /** The lamp for the crane's status, or 0 when it falls outside the shared
     *  status words. */
    @Override
    public int status() {
        int local = CraneRules.lampStatus(told());
        // Guards against lamp numbers outside STATUS_WORDS; a base status passed through by
        // lampStatus but beyond the table shows 0.
        return local >= 0 && local < STATUS_WORDS.length ? local : 0;
    }

    @Override
    public Component statusLine() {
        // A crane status gets its own line, filled with readout numbers 4 and 5;
        // anything else keeps the base's line.
        String local = CraneRules.statusWord(told());
        if (local == null) return super.statusLine();
        return Component.m_237110_(
                "status.teldavo_black_tech." + local,
                figure(number(4)),
                figure(number(5)));
    }

    @Override
    public boolean m_6366_(net.minecraft.world.entity.player.Player player, int id) {
        // Only a live server-side crane answers the reach and mode buttons.
        if (id == REACH_BUTTON || id == MODE_BUTTON) {
            // crane is null on the client, so the press is refused there; a crane for which
            // m_58901_ reports true is refused too.
            if (crane == null || crane.m_58901_()) return false;
            if (id == REACH_BUTTON) crane.nextReach();
            else crane.nextMode();
            // Returning true reports the click as handled.
            return true;
        }
        return super.m_6366_(player, id);
    }
}
