/*
 * Menu for the overseer block, built on MachineMenu. On the server it wraps the block entity and
 * shows the entity's readout. On the client it is rebuilt from a position read off the network
 * buffer, using a blank 30-value data holder and no block entity. Button ids from 13 up to, but
 * not including, 20 are passed to the overseer's press. All other button ids go to the base menu.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.Block;

/** The overseer's screen. */
public class OverseerMenu extends MachineMenu {
    /** Buttons from PREVIOUS_BUTTON up to BUTTONS_END land on the overseer. */
    public static final int PREVIOUS_BUTTON = 13;
    public static final int NEXT_BUTTON = 14;
    public static final int FOCUS_BUTTON = 15;
    public static final int CUT_BUTTON = 16;
    public static final int CAP_BUTTON = 17;
    public static final int DRAW_BUTTON = 18;
    public static final int REMOVE_BUTTON = 19;
    public static final int BUTTONS_END = 20;

    private final BlockPos pos;
    private final OverseerBlockEntity overseer;

    public OverseerMenu(final int id, final Inventory inventory, final OverseerBlockEntity overseer) {
        super((MenuType) BlackTechGrid.OVERSEER_MENU.get(), id, inventory, null, null, NOTHING_TO_SAVE, overseer.readout(),
                ContainerLevelAccess.m_39289_(overseer.m_58904_(), overseer.m_58899_()), overseer.m_58900_().m_60734_(), false);
        this.pos = overseer.m_58899_();
        this.overseer = overseer;
    }

    public OverseerMenu(final int id, final Inventory inventory, final FriendlyByteBuf data) {
        // Only the block position is read from the buffer.
        this(id, inventory, data.m_130135_());
    }

    private OverseerMenu(final int id, final Inventory inventory, final BlockPos pos) {
        // Thirty values are synced into this holder. The block is taken from the player's own
        // level at that position.
        this(id, inventory, new SimpleContainerData(30), pos, inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    private OverseerMenu(final int id, final Inventory inventory, final SimpleContainerData data, final BlockPos pos, final Block block) {
        super((MenuType) BlackTechGrid.OVERSEER_MENU.get(), id, inventory, null, null, NOTHING_TO_SAVE, data,
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos), block, false);
        this.pos = pos;
        // With no block entity on this side, overseer buttons pressed here always return false.
        this.overseer = null;
    }

    @Override
    public BlockPos pos() { return this.pos; }
    OverseerBlockEntity overseer() { return this.overseer; }

    @Override
    public boolean m_6366_(final Player player, final int button) {
        // The range is half-open: 13 through 19 are the overseer's, and 20 goes to the base menu.
        if (button < PREVIOUS_BUTTON || button >= BUTTONS_END) return super.m_6366_(player, button);
        // Also refuses when the entity reports true from m_58901_.
        if (this.overseer == null || this.overseer.m_58901_()) return false;
        return this.overseer.press(player, button);
    }

    @Override public String machine() { return "overseer"; }

    @Override public String upperUnit() { return "forge_energy"; }
    @Override public String lowerUnit() { return "spiritual_energy"; }
}
