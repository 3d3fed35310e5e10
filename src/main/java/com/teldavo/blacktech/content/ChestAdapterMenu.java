/*
 * Drives the chest adapter's container screen: four module slots backed by an item handler, then
 * the player's 27 main and 9 hotbar slots, plus two synced integers for reach and store presence.
 * The server constructor reads live values from the block entity through an anonymous data view.
 * The client constructor uses a fresh four-slot handler and plain data that menu syncing fills in.
 * Slot order matters: indices 0–3 are modules and 4 onward are player slots, and shift-click
 * relies on that split.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChestAdapterMenu extends AbstractContainerMenu {

    /**
     * Layout values are screen pixels, and PITCH is the 18-pixel slot spacing, so module slot n
     * sits at x = 53 + 18n; for example, slot 3 is at 107.
     */
    public static final int WIDTH = 176;
    public static final int HEIGHT = 166;
    public static final int PITCH = 18;
    public static final int LEFT = 8;
    public static final int MODULES_Y = 20;
    public static final int MODULES_X = LEFT + 45;
    public static final int REACH_Y = 44;
    public static final int STORE_Y = 56;
    public static final int INVENTORY_Y = 84;

    /**
     * These are indices into the data view, and DATA_COUNT must cover both so the client container
     * holds every index the server reports.
     */
    public static final int DATA_REACH = 0;
    public static final int DATA_STORE = 1;
    public static final int DATA_COUNT = 2;

    private final BlockPos pos;
    /**
     * Null only on the client-built menu, which is what the validity check keys on.
     */
    @Nullable
    private final ChestAdapterBlockEntity adapter;
    private final ContainerData data;

    public ChestAdapterMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        this(id, inventory, buffer.m_130135_(), new ItemStackHandler(4), null, new SimpleContainerData(DATA_COUNT));
    }

    public ChestAdapterMenu(int id, Inventory inventory, ChestAdapterBlockEntity adapter) {
        // Values are computed on every read, so reach and store state follow the block entity
        // without being stored in the menu; the setter does nothing, so written values are
        // dropped.
        this(id, inventory, adapter.m_58899_(), adapter.modules, adapter, new ContainerData() {
            @Override
            public int m_6413_(int index) {
                return switch (index) {
                    case DATA_REACH -> adapter.reach();
                    case DATA_STORE -> adapter.store() != null ? 1 : 0;
                    default -> 0;
                };
            }

            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return DATA_COUNT;
            }
        });
    }

    private ChestAdapterMenu(int id, Inventory inventory, BlockPos pos, IItemHandler modules, @Nullable ChestAdapterBlockEntity adapter, ContainerData data) {
        super(BlackTechBroadband.ADAPTER_MENU.get(), id);
        this.pos = pos;
        this.adapter = adapter;
        this.data = data;

        // Module slots are added first so they take indices 0–3; shift-click treats any index
        // below 4 as a module slot.
        for (int slot = 0; slot < 4; ++slot) {
            m_38897_(new SlotItemHandler(modules, slot, MODULES_X + slot * PITCH, MODULES_Y) {
                @Override
                public boolean m_5857_(@NotNull ItemStack stack) {
                    return stack.m_41720_() instanceof BroadbandModuleItem;
                }

                @Override
                public int m_6641_() {
                    // Slots hold a single module item.
                    return 1;
                }
            });
        }

        for (int row = 0; row < 3; ++row) {
            for (int slot = 0; slot < 9; ++slot) {
                // Inventory index 9 + row*9 + slot skips the nine hotbar entries; for example, row
                // 2, slot 8 is index 35, drawn at y = 84 + 36 = 120.
                m_38897_(new Slot(inventory, 9 + row * 9 + slot, LEFT + slot * PITCH, INVENTORY_Y + row * PITCH));
            }
        }
        for (int slot = 0; slot < 9; ++slot) {
            // Hotbar entries 0–8 sit 58 pixels below the grid's top, which is three 18-pixel rows
            // (54) plus a 4-pixel gap, giving y = 142.
            m_38897_(new Slot(inventory, slot, LEFT + slot * PITCH, INVENTORY_Y + 58));
        }

        // Registering the data view lets reach and store presence reach the client copy, which
        // reach() and hasStore() then read.
        m_38884_(data);
    }

    public int reach() {
        return data.m_6413_(DATA_REACH);
    }

    public boolean hasStore() {
        return data.m_6413_(DATA_STORE) != 0;
    }

    public BlockPos pos() {
        return pos;
    }

    @Override
    public boolean m_6875_(Player player) {
        if (adapter == null) {
            // Client-side mirror before syncing; the server menu carries the real check.
            return true;
        }
        // The menu stays open while the block entity is not removed and the player's squared
        // distance to the block centre is at most 64, that is, within 8 blocks.
        return !adapter.m_58901_()
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack moved = slot.m_7993_();
        ItemStack snapshot = moved.m_41777_();
        // Items in module slots move out to the player slots (4 to the end), filling from the end
        // backwards.
        if (index < 4) {
            if (!m_38903_(moved, 4, f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else {
            boolean placed = false;
            // Player items try each empty module slot that accepts them and stop at the first
            // success; with the one-item limit, a single item leaves per shift-click.
            for (int module = 0; module < 4 && !placed; ++module) {
                Slot target = f_38839_.get(module);
                if (!target.m_6657_() && target.m_5857_(moved)) {
                    placed = m_38903_(moved, module, module + 1, false);
                }
            }
            if (!placed) {
                return ItemStack.f_41583_;
            }
        }
        if (moved.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // An unchanged count means nothing moved, so empty is returned to signal that no transfer
        // happened.
        if (moved.m_41613_() == snapshot.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, moved);
        return snapshot;
    }
}
