// Stand-in for Minecraft's `BlockItem` (host): only the members this mod calls.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The item form of a block: using it on a block places the block. */
public class BlockItem extends Item {
    public static final String f_150696_ = "BlockEntityTag"; // BLOCK_ENTITY_TAG
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block m_40614_() { return block; } // getBlock

    public static CompoundTag m_186336_(ItemStack stack) { return stack.m_41737_(f_150696_); } // getBlockEntityData

    /** Stores (or, for an empty tag, removes) the block entity data the placed block will load. */
    public static void m_186338_(ItemStack stack, net.minecraft.world.level.block.entity.BlockEntityType<?> type, CompoundTag data) { // setBlockEntityData
        if (data.m_128456_()) {
            stack.m_41749_(f_150696_);
        } else {
            CompoundTag copy = data.m_6426_();
            stack.m_41784_().m_128365_(f_150696_, copy);
        }
    }

    public void m_6192_(Map<Block, Item> map, Item item) { map.put(block, item); } // registerBlocks

    /** Forge: undoes registerBlocks. */
    public void removeFromBlockToItemMap(Map<Block, Item> map, Item item) { map.remove(block); }

    @Override
    public InteractionResult m_6225_(UseOnContext context) { // useOn
        return m_40576_(new BlockPlaceContext(context));
    }

    /** Places the block at the context's spot, copies the stack's block entity data, and uses up one item. */
    public InteractionResult m_40576_(BlockPlaceContext context) { // place
        if (!context.m_7059_()) return InteractionResult.FAIL;
        BlockState state = m_5965_(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState before = level.m_8055_(pos);
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        ItemStack stack = context.m_43722_();
        Player player = context.m_43723_();
        BlockState placed = level.m_8055_(pos);
        CompoundTag data = m_186336_(stack);
        if (data != null) {
            BlockEntity entity = level.m_7702_(pos);
            if (entity != null) {
                CompoundTag merged = entity.m_187482_();
                merged.m_128391_(data);
                entity.m_142466_(merged);
                entity.m_6596_();
            }
        }
        placed.m_60734_().m_6402_(level, pos, placed, player, stack);
        // Forge: the placing entity's place event; a cancelled placement is undone.
        BlockState against = level.m_8055_(pos.m_121945_(context.m_43719_().m_122424_()));
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent(level, pos, placed, against, player))) {
            level.m_7731_(pos, before, 11);
            return InteractionResult.FAIL;
        }
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.m_5776_());
    }

    protected BlockState m_5965_(BlockPlaceContext context) { // getPlacementState
        BlockState state = block.m_5573_(context);
        return state != null && state.m_60710_(context.m_43725_(), context.m_8083_()) ? state : null;
    }

    @Override
    public String m_5524_() { return block.m_7705_(); } // getDescriptionId
}
