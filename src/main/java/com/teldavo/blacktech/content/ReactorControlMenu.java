/*
 * Menu that carries the 13 reactor status values to the client as 39 int slots and sends button
 * ids back as actions. The server copy holds the block entity and reads status at most once per
 * game tick; the client copy, built from a buffer holding only the position, has plain int storage
 * filled by syncing. value() joins three slots back into one long.
 */
package com.teldavo.blacktech.content;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public class ReactorControlMenu extends AbstractContainerMenu {

    /**
     * Compared with m_20275_ to the block centre, so the limit is 8 × 8 = 64.
     */
    private static final double REACH_SQUARED = 8 * 8;

    @Nullable
    private final ReactorControlBlockEntity control;
    private final BlockPos pos;
    private final ContainerData data;
    private long[] status = new long[13];
    /**
     * Starts at Long.MIN_VALUE so the first read always fetches fresh status.
     */
    private long statusAt = Long.MIN_VALUE;

    public ReactorControlMenu(int id, Inventory inventory, ReactorControlBlockEntity control) {
        super(BlackTechFusion.CONTROL_MENU.get(), id);
        this.control = control;
        this.pos = control.m_58899_();
        // Each status value is sent as three int pieces.
        this.data = new ContainerData() {
            @Override public int m_6413_(int index) {
                // Index 7 reads value 2, piece 1.
                return ReactorStatus.piece(now()[index / 3], index % 3);
            }
            // Writes are ignored; the server side only reads from the reactor.
            @Override public void m_8050_(int index, int value) {}
            @Override public int m_6499_() { return 39; }
        };
        m_38884_(data);
    }

    public ReactorControlMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        super(BlackTechFusion.CONTROL_MENU.get(), id);
        control = null;
        pos = buf.m_130135_();
        // 39 = 13 values × 3 pieces, matching the server copy's count.
        data = new SimpleContainerData(39);
        m_38884_(data);
    }

    private long[] now() {
        if (control != null && control.m_58904_() != null) {
            long tick = control.m_58904_().m_46467_();
            // All 39 slot reads in one tick share a single status() call; with no block entity or
            // level the last cached array, at first all zeros, is returned.
            if (tick != statusAt) { status = control.status(); statusAt = tick; }
        }
        return status;
    }

    public long value(int piece) {
        int base = piece * 3;
        return ReactorStatus.joined(data.m_6413_(base), data.m_6413_(base + 1), data.m_6413_(base + 2));
    }

    public BlockPos pos() { return pos; }

    @Override
    public boolean m_6366_(Player player, int id) {
        // The client copy has no block entity and always returns false.
        if (control != null && ReactorStatus.action(id)) { control.act(id); return true; }
        return false;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The client copy never closes itself; only the server copy checks removal and distance.
        if (control == null) return true;
        return !control.m_58901_() && player.m_20275_(pos.m_123341_() + 0.5,
                pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= REACH_SQUARED;
    }
}
