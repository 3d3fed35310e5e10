/*
 * A block entity that stands in for the item store directly behind it. Every item handler request
 * gets a Through wrapper that resolves store() on each call, so the adapter follows whatever block
 * stands behind it now. Four single-item slots accept only BroadbandModuleItem, and reach() is the
 * widest of their reaches. Slot changes, server-side loading, chunk unloading and removal all
 * update BroadbandIndex. The modules and the owner UUID persist in NBT, and the entity opens a
 * ChestAdapterMenu.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
A chest adapter. It holds up to four broadband modules — the widest
reach among them is its reach — and passes item handling through to
the store behind it.
*/
public class ChestAdapterBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * These keys are in saved data, so renaming them would lose existing modules and owners on
     * load.
     */
    private static final String TAG_MODULES = "AdapterModules";
    private static final String TAG_OWNER = "Owner";

    /** The adapter's own reach modules. */
    final ItemStackHandler modules = new ItemStackHandler(4) {
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return stack.m_41720_() instanceof BroadbandModuleItem;
        }

        @Override
        public int getSlotLimit(int slot) {
            // One module per slot caps the adapter at four modules.
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Marks the entity dirty so the slots are saved, and notes it in the index again so
            // the new reach is seen.
            m_6596_();
            BroadbandIndex.note(ChestAdapterBlockEntity.this);
        }
    };

    /** Who owns it. */
    @Nullable
    private UUID owner;

    /**
     * Replaced in reviveCaps, because an invalidated LazyOptional cannot be handed out again.
     */
    private LazyOptional<IItemHandler> offer = LazyOptional.of(() -> new Through(this));

    public ChestAdapterBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechBroadband.ADAPTER_TYPE.get(), pos, state);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    void own(UUID player) {
        owner = player;
        // Marks the entity dirty so the new owner is saved.
        m_6596_();
    }

    /** The adapter's facing; its store sits behind it. North without one. */
    public Direction facing() {
        BlockState state = m_58900_();
        // Falls back to NORTH when the state has no FACING property.
        return state.m_61138_(ChestAdapterBlock.FACING)
                ? state.m_61143_(ChestAdapterBlock.FACING)
                : Direction.NORTH;
    }

    /** The position behind the facing: what the adapter stands in for. */
    public BlockPos storePos() {
        // One step opposite the facing: an adapter facing east stands in for its west neighbour.
        return f_58858_.m_121945_(facing().m_122424_());
    }

    /**
     * The item handler behind, the facing side first, then the
     * unsided one. None when unloaded, or when another adapter or an
     * uplink stands behind, so no loop can start.
     */
    @Nullable
    public IItemHandler store() {
        // Without a level, or with the position behind not loaded, no handler is returned.
        if (f_58857_ == null || !f_58857_.m_46749_(storePos())) {
            return null;
        }
        BlockEntity behind = f_58857_.m_7702_(storePos());
        if (behind == null
                || behind instanceof ChestAdapterBlockEntity
                || behind instanceof MeridianUplinkBlockEntity) {
            return null;
        }
        // The adapter's facing is also the store's side that touches the adapter. For an adapter
        // facing east, the store to the west is asked for its east side first.
        IItemHandler faced = behind.getCapability(ForgeCapabilities.ITEM_HANDLER, facing())
                .resolve().orElse(null);
        return faced != null
                ? faced
                : behind.getCapability(ForgeCapabilities.ITEM_HANDLER, null)
                        .resolve().orElse(null);
    }

    /** The widest reach among the installed modules. */
    public int reach() {
        // One entry per slot, with empty slots read through BroadbandModuleItem.reach like any
        // other. BroadbandRules.widest picks the result.
        int[] reaches = new int[modules.getSlots()];
        for (int i = 0; i < reaches.length; i++) {
            reaches[i] = BroadbandModuleItem.reach(modules.getStackInSlot(i));
        }
        return BroadbandRules.widest(reaches);
    }

    /** Empties the modules out, handing back copies of what was there. */
    List<ItemStack> takeAll() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < modules.getSlots(); i++) {
            ItemStack stack = modules.getStackInSlot(i);
            if (!stack.m_41619_()) {
                // A copy is kept before the slot is emptied. Every slot is cleared, empty or not,
                // and each clear runs onContentsChanged.
                out.add(stack.m_41777_());
            }
            modules.setStackInSlot(i, ItemStack.f_41583_);
        }
        return out;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server-side instances enter the index; client copies never do.
        if (f_58857_ instanceof ServerLevel) {
            BroadbandIndex.note(this);
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Forgotten both on chunk unload and on removal, so the index never keeps an unloaded or
        // removed adapter.
        BroadbandIndex.forget(f_58857_, f_58858_);
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        BroadbandIndex.forget(f_58857_, f_58858_);
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            // Every side, null included, gets the same pass-through; the modules handler is never
            // exposed through this capability.
            return offer.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidating tells holders to drop the cached pass-through.
        offer.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        offer = LazyOptional.of(() -> new Through(this));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(TAG_MODULES, modules.serializeNBT());
        if (owner != null) {
            // The owner is written only when set. Loading resets it to null when the tag is
            // missing, so an old owner never survives a load.
            tag.m_128362_(TAG_OWNER, owner);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_(TAG_MODULES)) {
            // When the tag is missing, the slots keep what they hold.
            modules.deserializeNBT(tag.m_128469_(TAG_MODULES));
        }
        owner = tag.m_128403_(TAG_OWNER) ? tag.m_128342_(TAG_OWNER) : null;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.teldavo_black_tech.chest_adapter");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new ChestAdapterMenu(id, inventory, this);
    }

    /** The adapter as an item pass-through: calls to the store, live. */
    static final class Through implements IItemHandler {

        private final ChestAdapterBlockEntity adapter;

        Through(ChestAdapterBlockEntity adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getSlots() {
            // No handler is cached. The store is looked up on every call, so a chest swapped
            // behind the adapter is used at once, and with no store the adapter reports no slots.
            IItemHandler store = adapter.store();
            return store == null ? 0 : store.getSlots();
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            IItemHandler store = adapter.store();
            // Slots are checked against the store's current size. An out-of-range slot gives an
            // empty stack instead of reaching the store.
            return store == null || slot < 0 || slot >= store.getSlots()
                    ? ItemStack.f_41583_
                    : store.getStackInSlot(slot);
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            IItemHandler store = adapter.store();
            // Returning the stack whole means nothing was inserted.
            return store == null || slot < 0 || slot >= store.getSlots()
                    ? stack
                    : store.insertItem(slot, stack, simulate);
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            IItemHandler store = adapter.store();
            return store == null || slot < 0 || slot >= store.getSlots()
                    ? ItemStack.f_41583_
                    : store.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            IItemHandler store = adapter.store();
            // A missing store or an out-of-range slot allows 0 items.
            return store == null || slot < 0 || slot >= store.getSlots()
                    ? 0
                    : store.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            IItemHandler store = adapter.store();
            return store != null
                    && slot >= 0
                    && slot < store.getSlots()
                    && store.isItemValid(slot, stack);
        }
    }
}
