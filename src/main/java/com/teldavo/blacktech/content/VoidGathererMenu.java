/*
 * Menu for the void gatherer, in two forms. The public entity constructor is used on the server
 * and wires the entity's live handlers, its m_6596_ callback and its readout. The byte-buffer
 * constructor reads a position instead and looks the machine up in the player's level, falling
 * back to nothing() when no gatherer is there. It pairs that with a fresh SimpleContainerData and
 * NOTHING_TO_SAVE.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

/**
 * Gatherer view: the stone slot, the dark matter slot and the readout. The
 * server menu binds the live block entity's handlers; the client looks the
 * machine up from the position sent along.
 */
public class VoidGathererMenu extends MachineMenu {

  public VoidGathererMenu(int containerId, Inventory inventory, VoidGathererBlockEntity entity) {
    super(BlackTechMenus.VOID_GATHERER.get(), containerId, inventory, entity.stones(), entity.output(),
        entity::m_6596_, entity.readout(),
        ContainerLevelAccess.m_39289_(entity.m_58904_(), entity.m_58899_()),
        BlackTechBlocks.VOID_GATHERER.get());
  }

  public VoidGathererMenu(int containerId, Inventory inventory, FriendlyByteBuf extra) {
    // The position sent along is the only payload read from the buffer.
    this(containerId, inventory, extra.m_130135_());
  }

  private VoidGathererMenu(int containerId, Inventory inventory, BlockPos pos) {
    super(BlackTechMenus.VOID_GATHERER.get(), containerId, inventory,
        stonesAt(inventory, pos), outputAt(inventory, pos),
        NOTHING_TO_SAVE, new SimpleContainerData(30),
        ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
        BlackTechBlocks.VOID_GATHERER.get());
  }

  private static IItemHandler stonesAt(Inventory inventory, BlockPos pos) {
    BlockEntity entity = inventory.f_35978_.m_9236_().m_7702_(pos);
    // Anything other than a gatherer at the position gives the nothing() handler, so the menu
    // still builds with no machine present.
    return entity instanceof VoidGathererBlockEntity machine ? machine.stones() : nothing();
  }

  private static IItemHandler outputAt(Inventory inventory, BlockPos pos) {
    BlockEntity entity = inventory.f_35978_.m_9236_().m_7702_(pos);
    return entity instanceof VoidGathererBlockEntity machine ? machine.output() : nothing();
  }

  @Override public String machine() { return "void_gatherer"; }
  /**
   * Both readout bars show SE: the buffer over BUFFER and bound over DARK_MATTER_SE.
   */
  @Override public String upperUnit() { return "spiritual_energy"; }
  @Override public String lowerUnit() { return "spiritual_energy"; }
}
