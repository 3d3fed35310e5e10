/*
 * Finds the item inventory one block beyond a pipe face and routes stack insertion into it. `of`
 * resolves that neighbour, and `offers` reduces it to a yes/no answer. `offeredBy` answers the
 * same question for an entity the caller already holds. `insert` hands digital-store handlers
 * their own insertion path, and `takes` measures acceptance with a simulated `insert`. Other pipes
 * never count as inventories, so links from one pipe to another are settled by the pipe block.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Which block entities offer an item inventory to a neighbouring pipe face.
 * Digital storage and the Akashic reader are treated as inventories on every
 * face; everything else through its item handler capability.
 */
public final class ItemLinks {

  /**
   * Holds static helpers only, so it is never instantiated.
   */
  private ItemLinks() {
  }

  /** The handler a block face offers to its pipe, or {@code null} when it
   * offers nothing there. Looks one block along the face that the pipe is
   * attached to. */
  public static IItemHandler of(Level level, BlockPos pipe, Direction face) {
    if (level == null) {
      return null;
    }
    BlockPos at = pipe.m_121945_(face);
    // If the position check fails, the result is null, the same as having no inventory; the block
    // entity is not looked up.
    if (!level.m_46749_(at)) {
      return null;
    }
    BlockEntity entity = level.m_7702_(at);
    // A pipe neighbour, or an entity failing the second check, gives null.
    if (entity == null || entity.m_58901_()
        || entity instanceof ItemPipeBlockEntity) {
      return null;
    }
    // Digital storage and the Akashic reader answer at any face.
    if (entity instanceof DigitalStorageBlockEntity store) {
      // Any face works here, so `face` plays no part for these two types.
      return store.whole();
    }
    if (entity instanceof AkashicReaderBlockEntity reader) {
      return reader.whole();
    }
    // Everything else exposes what is on its face toward the pipe.
    return entity.getCapability(ForgeCapabilities.ITEM_HANDLER, face.m_122424_())
        .resolve().orElse(null);
  }

  /** Whether {@code entity} offers an item handler on {@code face}. Presence
   * check only; no handler is materialised. */
  public static boolean offeredBy(BlockEntity entity, Direction face) {
    if (entity == null || entity.m_58901_()
        || entity instanceof ItemPipeBlockEntity) {
      return false;
    }
    if (entity instanceof DigitalStorageBlockEntity
        || entity instanceof AkashicReaderBlockEntity) {
      return true;
    }
    // Unlike `of`, the capability is queried on `face` itself, so callers must pass the face of
    // `entity` that turns toward the pipe.
    return entity.getCapability(ForgeCapabilities.ITEM_HANDLER, face).isPresent();
  }

  /** Whether an item handler sits on the far side of {@code face} from the
   * pipe at {@code pipe}. */
  public static boolean offers(Level level, BlockPos pipe, Direction face) {
    // Builds the handler only to test it for null; `offeredBy` avoids that when the entity is
    // already at hand.
    return of(level, pipe, face) != null;
  }

  /**
   * Inserts a stack, through the digital store's own insertion when the
   * inventory is one, and returns what is left over.
   */
  public static ItemStack insert(IItemHandler inventory, ItemStack stack, boolean simulate) {
    // A null inventory or an empty stack hands back the very same stack object, meaning nothing
    // was inserted.
    if (inventory == null || stack.m_41619_()) {
      return stack;
    }
    // `DigitalStore.Faces` handlers use their own insert rather than the slot-by-slot stacking
    // helper.
    if (inventory instanceof DigitalStore.Faces store) {
      return store.insert(stack, simulate);
    }
    return ItemHandlerHelper.insertItemStacked(inventory, stack, simulate);
  }

  /** How many of {@code stack} the inventory would accept, simulated. */
  public static int takes(IItemHandler inventory, ItemStack stack) {
    if (inventory == null || stack.m_41619_()) {
      return 0;
    }
    // Example: with a stack of 64 and a simulated leftover of 24, the result is 40.
    return stack.m_41613_()
        - insert(inventory, stack.m_41777_(), true).m_41613_();
  }
}
