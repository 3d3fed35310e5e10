/*
 * Reads an ItemStack's facts: block shape, tags, whether it stores things, stack size, whether
 * DensePressing claims it, whether it is already a cell, and the veto tag. It then hands them to
 * CompressRules.compressible for the verdict. Tag keys are built once when the class loads. Cube
 * answers per block are cached in a concurrent map that never removes entries, so each block's
 * shape is tested once.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.item.StorageBagItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

/**
 * Decides which item stacks may be compressed: full cubes and tagged items, never anything vetoed,
 * holding a store, unstackable or already compressed.
 */
public final class Compressing {
    private Compressing() {
    }

    /** The tags from {@link CompressRules#TAGS}. */
    private static final List<TagKey<Item>> TAGS = tags();

    /** The opt-in: a thing tagged this presses, cube or not. */
    public static final TagKey<Item> COMPRESSIBLE =
            ItemTags.create(new ResourceLocation("teldavo_black_tech", CompressRules.COMPRESSIBLE_TAG));

    /** The veto: a thing tagged this is never pressed, for any reason. */
    public static final TagKey<Item> NEVER =
            ItemTags.create(new ResourceLocation("teldavo_black_tech", CompressRules.NEVER_TAG));

    private static List<TagKey<Item>> tags() {
        ArrayList<TagKey<Item>> out = new ArrayList<>();
        for (String name : CompressRules.TAGS) {
            // These names carry their own namespace, unlike COMPRESSIBLE and NEVER, which are put
            // under teldavo_black_tech.
            out.add(ItemTags.create(new ResourceLocation(name)));
        }
        return Collections.unmodifiableList(out);
    }

    // =====================================================================================================================
    //  The verdict
    // =====================================================================================================================

    /** Whether {@code stack} may be pressed at all; see {@link CompressRules#compressible}. */
    public static boolean compressible(ItemStack stack) {
        // Null and empty stacks are refused here, because the readers below all assume a real
        // stack.
        if (stack == null || stack.m_41619_()) return false;
        boolean cell = stack.m_41720_() instanceof CompressedItem;
        // Items with their own dense-pressing ladder are left to it.
        boolean own = DensePressing.kind(stack) != 0;
        // Stackable means a max stack size above 1. Every fact is read even when an earlier one
        // already rules the stack out.
        return CompressRules.compressible(fullCube(stack), tagged(stack), hasStore(stack), stack.m_41741_() > 1, own, cell, stack.m_204117_(NEVER));
    }

    // =====================================================================================================================
    //  Reading a cube
    // =====================================================================================================================

    /** Whether a block is a full cube, asked once per block and remembered. */
    private static final Map<Block, Boolean> CUBES = new ConcurrentHashMap<>();

    /** Whether the block the item places is a full cube; {@code false} for items that place no block. */
    public static boolean fullCube(ItemStack stack) {
        if (!(stack.m_41720_() instanceof BlockItem block)) return false;
        // computeIfAbsent runs cube at most once per block, and cube catches its own runtime
        // failures, so a failed reading is cached as false.
        return CUBES.computeIfAbsent(block.m_40614_(), Compressing::cube);
    }

    /** The test itself: a block with a block entity is not a cube whatever its shape says. */
    private static boolean cube(Block block) {
        // Entity blocks are refused before their shape is read.
        if (block instanceof EntityBlock) return false;
        try {
            // The default state is tested at the origin of an empty world, so shapes that depend
            // on neighbours or position are judged as they would be there.
            return block.m_49966_().m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
        } catch (RuntimeException noShapeAlone) {
            // A block whose shape cannot be read without a real world counts as no cube.
            return false;
        }
    }

    /** Whether {@code stack} carries the compressible tag or one of {@link CompressRules#TAGS}. */
    public static boolean tagged(ItemStack stack) {
        // The opt-in tag is checked first, and any single listed tag is enough.
        if (stack.m_204117_(COMPRESSIBLE)) return true;
        for (TagKey<Item> tag : TAGS) {
            if (stack.m_204117_(tag)) return true;
        }
        return false;
    }

    /** Whether {@code stack} is, or may be, a store of other content. */
    public static boolean hasStore(ItemStack stack) {
        // Checks run from the item's class, to NBT keys, to the capability query, and the first
        // that finds a store answers true.
        Item item = stack.m_41720_();
        // The item of a block with a block entity.
        if (item instanceof BlockItem block && block.m_40614_() instanceof EntityBlock) return true;
        // Storage bags and our own drives count as stores even while empty.
        if (item instanceof StorageBagItem || item instanceof ItemDriveItem || item instanceof LiquidDriveItem
                || item instanceof PowerDriveItem || item instanceof MemoryDriveItem
                || item instanceof MatterDriveItem) return true;
        // Items that keep an inventory in their NBT.
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            // Only the presence of a key counts, so even an empty list under Items marks a store.
            for (String key : CompressRules.STORE_KEYS) if (tag.m_128441_(key)) return true;
        }
        // Anything exposing an item handler.
        try {
            // A null side asks for the capability without a direction.
            return stack.getCapability(ForgeCapabilities.ITEM_HANDLER, null).isPresent();
        } catch (RuntimeException unreadable) {
            // A capability that throws is treated as one that holds things.
            return true;
        }
    }

}
