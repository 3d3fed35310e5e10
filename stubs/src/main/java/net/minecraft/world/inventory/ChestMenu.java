// Stand-in for Minecraft's `ChestMenu` (host): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The generic chest window: rows of nine slots over a container, then the player's inventory. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    /** Client side: the rows over an empty container of the same size, filled by the server's updates. */
    public ChestMenu(MenuType<?> type, int id, Inventory inventory, int rows) {
        this(type, id, inventory, new SimpleContainer(9 * rows), rows);
    }

    public ChestMenu(MenuType<?> type, int id, Inventory inventory, Container container, int rows) {
        super(type, id);
        m_38869_(container, rows * 9);
        this.container = container;
        this.rows = rows;
        container.m_5856_(inventory.f_35978_);
        int offset = (rows - 4) * 18;
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 103 + row * 18 + offset));
        for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col, 8 + col * 18, 161 + offset));
    }

    public static ChestMenu m_39255_(int id, Inventory inventory) { return new ChestMenu(MenuType.f_39959_, id, inventory, 3); } // threeRows (client)

    public static ChestMenu m_39266_(int id, Inventory inventory) { return new ChestMenu(MenuType.f_39962_, id, inventory, 6); } // sixRows (client)

    public static ChestMenu m_39237_(int id, Inventory inventory, Container container) { // threeRows
        return new ChestMenu(MenuType.f_39959_, id, inventory, container, 3);
    }

    public static ChestMenu m_39246_(int id, Inventory inventory, Container container) { // sixRows
        return new ChestMenu(MenuType.f_39962_, id, inventory, container, 6);
    }

    @Override
    public boolean m_6875_(Player player) { return container.m_6542_(player); }

    /** Shift-click: chest slots go to the inventory (from its end), inventory slots into the chest. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack before = stack.m_41777_();
        int chest = rows * 9;
        boolean moved = index < chest ? m_38903_(stack, chest, f_38839_.size(), true) : m_38903_(stack, 0, chest, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return before;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        container.m_5785_(player);
    }
}
