// Stand-in for Minecraft's `EntityDataSerializers` (host): only the members this mod calls.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** The kinds of synced entity values the mod uses. */
public class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> f_135027_ = EntityDataSerializer.of(v -> v); // BYTE
    public static final EntityDataSerializer<Integer> f_135028_ = EntityDataSerializer.of(v -> v); // INT
    public static final EntityDataSerializer<ItemStack> f_135033_ = EntityDataSerializer.of(ItemStack::m_41777_); // ITEM_STACK
    public static final EntityDataSerializer<BlockPos> f_135038_ = EntityDataSerializer.of(v -> v); // BLOCK_POS
    public static final EntityDataSerializer<CompoundTag> f_135042_ = EntityDataSerializer.of(CompoundTag::m_6426_); // COMPOUND_TAG
}
