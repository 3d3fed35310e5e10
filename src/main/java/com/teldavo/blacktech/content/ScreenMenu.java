/*
 * Container menu behind a screen. One constructor binds it to a ScreenBlockEntity, and the other
 * rebuilds the position from the open data that ScreenBlock writes, leaving screen null. Button
 * ids 0 to 9 go to the screen's press; the client copy always refuses them and always stays valid.
 * On the side that has the entity, the menu stays valid while the entity is not removed and the
 * player is within NEAR of it.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class ScreenMenu extends AbstractContainerMenu implements Camo.Socket {

    /**
     * The distance passed to screen.near in m_6875_.
     */
    private static final double NEAR = 8;

    private final BlockPos pos;

    /** Present on the server only. */
    private final ScreenBlockEntity screen;

    /** Server-side, bound to the screen block entity. */
    public ScreenMenu(int id, Inventory inventory, ScreenBlockEntity screen) {
        super(BlackTechScreens.SCREEN_MENU.get(), id);
        this.pos = screen.m_58899_();
        this.screen = screen;
    }

    /** Client-side, reading the screen's position from the open data. */
    public ScreenMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        super(BlackTechScreens.SCREEN_MENU.get(), id);
        // Reads the position that NetworkHooks.openScreen wrote, so both sides must use the same
        // field.
        this.pos = data.m_130135_();
        this.screen = null;
    }

    public BlockPos pos() {
        return pos;
    }

    @Override
    public BlockPos socketAt() {
        return pos;
    }

    /** A button click: buttons 0..9 are passed to the screen. Server-side only. */
    @Override
    public boolean m_6366_(Player player, int button) {
        // Ids outside 0 to 9 are refused before the screen is touched, and screen is null on the
        // client copy, so nothing is pressed there.
        if (screen == null || button < 0 || button >= 10) {
            return false;
        }
        return screen.press(button);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // The menu has no slots of its own, so this always returns ItemStack.f_41583_.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        if (screen == null) {
            return true; // the client copy: the truth lives where the block entity does.
        }
        return !screen.m_58901_() && screen.near(player, NEAR);
    }
}
