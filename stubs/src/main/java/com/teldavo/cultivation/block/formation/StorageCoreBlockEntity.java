// Replacement for the cultivation mod's `StorageCoreBlockEntity`: only the members this mod calls.
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.technology.LocatedStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemStackHandler;

/** A storage core: a block of item slots that a STORAGE formation links into one store. */
public class StorageCoreBlockEntity extends BlockEntity {
    /** Slots in one core. */
    public static final int SLOTS = 27;

    private final Slots items = new Slots();

    public StorageCoreBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The core's slots, as a store that knows its position. */
    public Slots items() {
        return items;
    }

    @Override
    public void m_142466_(CompoundTag tag) { // load
        super.m_142466_(tag);
        items.deserializeNBT(tag.m_128469_("Items")); // getCompound
    }

    @Override
    protected void m_183515_(CompoundTag tag) { // saveAdditional
        super.m_183515_(tag);
        tag.m_128365_("Items", items.serializeNBT()); // put
    }

    /** The core's slots; every change marks the core changed. */
    public final class Slots extends ItemStackHandler implements LocatedStorage {
        Slots() {
            super(SLOTS);
        }

        @Override
        public BlockPos storagePosition() {
            return f_58858_;
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_(); // setChanged
        }
    }
}
