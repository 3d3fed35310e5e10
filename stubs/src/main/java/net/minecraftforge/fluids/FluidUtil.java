// Stand-in for Forge's `FluidUtil` (host): moving fluid between handlers and container items (buckets, canisters).
package net.minecraftforge.fluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.wrappers.FluidBucketWrapper;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.PlayerMainInvWrapper;

public class FluidUtil {
    private FluidUtil() {
    }

    /**
     * The fluid handler of this very stack (not a copy): the stack's own capability (from
     * Item.initCapabilities), or the bucket wrapper for buckets.
     */
    public static LazyOptional<IFluidHandlerItem> getFluidHandler(ItemStack itemStack) {
        if (itemStack.m_41619_()) return LazyOptional.empty();
        LazyOptional<IFluidHandlerItem> found = itemStack.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM, null);
        if (found.isPresent()) return found;
        if (FluidBucketWrapper.isBucket(itemStack.m_41720_())) {
            FluidBucketWrapper wrapper = new FluidBucketWrapper(itemStack);
            return LazyOptional.of(() -> wrapper);
        }
        return LazyOptional.empty();
    }

    /** The fluid handler of the block entity at pos, from that side. */
    public static LazyOptional<IFluidHandler> getFluidHandler(Level level, BlockPos blockPos, Direction side) {
        BlockEntity blockEntity = level.m_7702_(blockPos);
        if (blockEntity == null) return LazyOptional.empty();
        return blockEntity.getCapability(ForgeCapabilities.FLUID_HANDLER, side);
    }

    /** The fluid held by a container item, or EMPTY. */
    public static java.util.Optional<FluidStack> getFluidContained(ItemStack container) {
        if (container.m_41619_()) return java.util.Optional.empty();
        ItemStack copy = ItemHandlerHelper.copyStackWithSize(container, 1);
        return getFluidHandler(copy).map(handler -> handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE)).filter(s -> !s.isEmpty());
    }

    /** The player's held container fills from or empties into the block's fluid handler. */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, Level level, BlockPos pos, Direction side) {
        return getFluidHandler(level, pos, side).map(handler -> interactWithFluidHandler(player, hand, handler)).orElse(false);
    }

    /** Fills the held container from the handler, or else empties it into the handler; the result goes in the hand or the inventory. */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, IFluidHandler handler) {
        ItemStack heldItem = player.m_21120_(hand);
        if (heldItem.m_41619_()) return false;
        IItemHandler playerInventory = new PlayerMainInvWrapper(player.m_150109_());
        FluidActionResult result = tryFillContainerAndStow(heldItem, handler, playerInventory, Integer.MAX_VALUE, player, true);
        if (!result.isSuccess()) {
            result = tryEmptyContainerAndStow(heldItem, handler, playerInventory, Integer.MAX_VALUE, player, true);
        }
        if (result.isSuccess()) {
            player.m_21008_(hand, result.getResult());
            return true;
        }
        return false;
    }

    /** Fills one of the container from the source; the result is the filled container. */
    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler fluidSource, int maxAmount, Player player, boolean doFill) {
        ItemStack containerCopy = ItemHandlerHelper.copyStackWithSize(container, 1);
        return getFluidHandler(containerCopy).map(containerFluidHandler -> {
            FluidStack simulatedTransfer = tryFluidTransfer(containerFluidHandler, fluidSource, maxAmount, false);
            if (!simulatedTransfer.isEmpty()) {
                if (doFill) {
                    // When doFill is set and the player is not null, Forge's FluidUtil also plays
                    // the fluid type's bucket-fill sound at the player. This stub ignores the
                    // player and plays no sound.
                    tryFluidTransfer(containerFluidHandler, fluidSource, maxAmount, true);
                } else {
                    containerFluidHandler.fill(simulatedTransfer, IFluidHandler.FluidAction.EXECUTE);
                }
                return new FluidActionResult(containerFluidHandler.getContainer());
            }
            return FluidActionResult.FAILURE;
        }).orElse(FluidActionResult.FAILURE);
    }

    /** Empties one of the container into the destination; the result is the emptied container. */
    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler fluidDestination, int maxAmount, Player player, boolean doDrain) {
        ItemStack containerCopy = ItemHandlerHelper.copyStackWithSize(container, 1);
        return getFluidHandler(containerCopy).map(containerFluidHandler -> {
            // When doDrain is set and the player is not null, Forge's FluidUtil also plays the
            // fluid type's bucket-empty sound at the player. This stub ignores the player and
            // plays no sound.
            if (doDrain) {
                FluidStack transfer = tryFluidTransfer(fluidDestination, containerFluidHandler, maxAmount, true);
                if (transfer.isEmpty()) return FluidActionResult.FAILURE;
            } else {
                FluidStack simulatedTransfer = tryFluidTransfer(fluidDestination, containerFluidHandler, maxAmount, false);
                if (simulatedTransfer.isEmpty()) return FluidActionResult.FAILURE;
                containerFluidHandler.drain(simulatedTransfer, IFluidHandler.FluidAction.EXECUTE);
            }
            return new FluidActionResult(containerFluidHandler.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }

    /**
     * Fills one container of the stack; a single container is replaced, else the filled one goes into
     * the inventory (or is dropped at the player) and the stack shrinks by one. Creative players keep
     * their container unchanged.
     */
    public static FluidActionResult tryFillContainerAndStow(ItemStack container, IFluidHandler fluidSource, IItemHandler inventory,
            int maxAmount, Player player, boolean doFill) {
        if (container.m_41619_()) return FluidActionResult.FAILURE;
        if (player != null && player.m_7500_()) {
            FluidActionResult filledReal = tryFillContainer(container, fluidSource, maxAmount, player, doFill);
            if (filledReal.isSuccess()) return new FluidActionResult(container);
            return FluidActionResult.FAILURE;
        }
        if (container.m_41613_() == 1) {
            return tryFillContainer(container, fluidSource, maxAmount, player, doFill);
        }
        FluidActionResult filledSimulated = tryFillContainer(container, fluidSource, maxAmount, player, false);
        if (!filledSimulated.isSuccess()) return FluidActionResult.FAILURE;
        return stow(container, filledSimulated.getResult(), inventory, player, doFill,
                () -> tryFillContainer(container, fluidSource, maxAmount, player, true));
    }

    /** As tryFillContainerAndStow, emptying the container into the destination. */
    public static FluidActionResult tryEmptyContainerAndStow(ItemStack container, IFluidHandler fluidDestination, IItemHandler inventory,
            int maxAmount, Player player, boolean doDrain) {
        if (container.m_41619_()) return FluidActionResult.FAILURE;
        if (player != null && player.m_7500_()) {
            FluidActionResult emptiedReal = tryEmptyContainer(container, fluidDestination, maxAmount, player, doDrain);
            if (emptiedReal.isSuccess()) return new FluidActionResult(container);
            return FluidActionResult.FAILURE;
        }
        if (container.m_41613_() == 1) {
            return tryEmptyContainer(container, fluidDestination, maxAmount, player, doDrain);
        }
        FluidActionResult emptiedSimulated = tryEmptyContainer(container, fluidDestination, maxAmount, player, false);
        if (!emptiedSimulated.isSuccess()) return FluidActionResult.FAILURE;
        return stow(container, emptiedSimulated.getResult(), inventory, player, doDrain,
                () -> tryEmptyContainer(container, fluidDestination, maxAmount, player, true));
    }

    private static FluidActionResult stow(ItemStack container, ItemStack simulatedResult, IItemHandler inventory, Player player,
            boolean doIt, java.util.function.Supplier<FluidActionResult> real) {
        ItemStack remainder = inventory == null ? simulatedResult : ItemHandlerHelper.insertItemStacked(inventory, simulatedResult, true);
        if (!remainder.m_41619_() && player == null) return FluidActionResult.FAILURE;
        if (doIt) {
            FluidActionResult done = real.get();
            ItemStack left = inventory == null ? done.getResult() : ItemHandlerHelper.insertItemStacked(inventory, done.getResult(), false);
            if (!left.m_41619_() && player != null) ItemHandlerHelper.giveItemToPlayer(player, left);
        }
        ItemStack containerCopy = container.m_41777_();
        containerCopy.m_41774_(1);
        return new FluidActionResult(containerCopy);
    }

    /** Moves up to maxAmount of whatever the source holds into the destination; returns what moved (or would). */
    public static FluidStack tryFluidTransfer(IFluidHandler fluidDestination, IFluidHandler fluidSource, int maxAmount, boolean doTransfer) {
        FluidStack drainable = fluidSource.drain(maxAmount, IFluidHandler.FluidAction.SIMULATE);
        if (!drainable.isEmpty()) return transfer(fluidDestination, fluidSource, drainable, doTransfer);
        return FluidStack.EMPTY;
    }

    /** Moves up to resource's amount of that fluid from the source into the destination. */
    public static FluidStack tryFluidTransfer(IFluidHandler fluidDestination, IFluidHandler fluidSource, FluidStack resource, boolean doTransfer) {
        FluidStack drainable = fluidSource.drain(resource, IFluidHandler.FluidAction.SIMULATE);
        if (!drainable.isEmpty() && resource.isFluidEqual(drainable)) return transfer(fluidDestination, fluidSource, drainable, doTransfer);
        return FluidStack.EMPTY;
    }

    private static FluidStack transfer(IFluidHandler fluidDestination, IFluidHandler fluidSource, FluidStack drainable, boolean doTransfer) {
        int fillableAmount = fluidDestination.fill(drainable, IFluidHandler.FluidAction.SIMULATE);
        if (fillableAmount > 0) {
            drainable.setAmount(fillableAmount);
            if (doTransfer) {
                FluidStack drained = fluidSource.drain(drainable, IFluidHandler.FluidAction.EXECUTE);
                if (!drained.isEmpty()) {
                    drained.setAmount(fluidDestination.fill(drained, IFluidHandler.FluidAction.EXECUTE));
                    return drained;
                }
            } else {
                return drainable;
            }
        }
        return FluidStack.EMPTY;
    }
}
