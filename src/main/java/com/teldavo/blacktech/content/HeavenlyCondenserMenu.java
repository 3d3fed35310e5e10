/*
 * Menu for the condenser, built two ways. On the server it wraps the real machine: its catalyst
 * slot, its readout, and a choice data block read live from `chosen`, `reach` and `waiting`. On
 * the client it reads the position from the buffer, looks up the catalyst handler at that spot in
 * the client level, and gets blank data blocks (30 and 3) that sync fills in. Only the server copy
 * can act on button 13 to cycle the stone.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

/**
 * 天上凝石机的菜单：一格催化槽，外加选石头的数据格和按钮。
 */
public class HeavenlyCondenserMenu extends MachineMenu implements StoneChoice {

    /** 客户端这份为 null。 */
    private final HeavenlyCondenserBlockEntity machine;
    /**
     * Stone-choice data, registered with `m_38884_` after the base menu's data so both sides hold
     * the same order.
     */
    private final ContainerData choice;

    public HeavenlyCondenserMenu(int id, Inventory inventory, HeavenlyCondenserBlockEntity machine) {
        // Edits through this menu are saved via the machine's `m_6596_`.
        super(BlackTechMenus.HEAVENLY_CONDENSER.get(), id, inventory, machine.catalyst(), machine::m_6596_, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()), BlackTechBlocks.HEAVENLY_CONDENSER.get());
        this.machine = machine;
        this.choice = StoneChoice.read(machine::chosen, machine::reach, machine::waiting);
        m_38884_(choice);
    }

    public HeavenlyCondenserMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // The client path, where the only opening data is the block position.
        this(id, inventory, buffer.m_130135_());
    }

    private HeavenlyCondenserMenu(int id, Inventory inventory, BlockPos pos) {
        // Nothing to save on this side, and the readout is an empty 30-slot block that sync fills
        // in.
        super(BlackTechMenus.HEAVENLY_CONDENSER.get(), id, inventory, catalystAt(inventory, pos), NOTHING_TO_SAVE,
                new SimpleContainerData(30), ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                BlackTechBlocks.HEAVENLY_CONDENSER.get());
        this.machine = null;
        this.choice = new SimpleContainerData(3);
        m_38884_(choice);
    }

    @Override
    public ContainerData choice() {
        return choice;
    }

    /** 按钮 13：换下一种石头（只在服务器端有机器）。 */
    @Override
    public boolean m_6366_(Player player, int id) {
        // Button 13 cycles the stone; the client copy returns false since it has no machine.
        if (id == 13) {
            if (machine == null) {
                return false;
            }
            machine.nextStone();
            return true;
        }
        return super.m_6366_(player, id);
    }

    private static IItemHandler catalystAt(Inventory inventory, BlockPos pos) {
        BlockEntity be = inventory.f_35978_.m_9236_().m_7702_(pos);
        // When the block there is not this machine, `nothing()` is used instead.
        return be instanceof HeavenlyCondenserBlockEntity machine ? machine.catalyst() : nothing();
    }

    @Override
    public boolean lampGold() {
        // Lit when slot 0 holds a catalyst-tagged item, matching the machine's `kindled()` test.
        return hasSlot() && f_38839_.get(0).m_7993_().m_204117_(HeavenlyCondenserBlockEntity.CATALYSTS);
    }

    @Override
    public String machine() {
        return "heavenly_condenser";
    }

    @Override
    protected int slotKind() {
        return 2;
    }

    @Override
    public String upperUnit() {
        return "immortal_spiritual_energy";
    }

    @Override
    public String lowerUnit() {
        // Only one unit is shown.
        return null;
    }
}
