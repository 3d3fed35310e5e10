// Replacement for the cultivation mod's `BlockQiSpecs`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.qi;

import com.teldavo.cultivation.cultivation.QiElement;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** Which blocks hold qi, by block id. Blocks not listed hold none. */
public final class BlockQiSpecs {
    private static final Map<String, BlockQiSpec> SPECS = new HashMap<>();

    static {
        put("teldavo_cultivation:low_spirit_stone_ore", QiElement.EARTH, 100);
        put("teldavo_cultivation:deepslate_low_spirit_stone_ore", QiElement.EARTH, 120);
        put("teldavo_cultivation:mid_spirit_stone_ore", QiElement.EARTH, 400);
        put("teldavo_cultivation:deepslate_mid_spirit_stone_ore", QiElement.EARTH, 480);
        put("teldavo_cultivation:high_spirit_stone_ore", QiElement.EARTH, 1600);
        put("teldavo_cultivation:deepslate_high_spirit_stone_ore", QiElement.EARTH, 1920);
        put("teldavo_cultivation:supreme_spirit_stone_ore", QiElement.EARTH, 6400);
        put("teldavo_cultivation:deepslate_supreme_spirit_stone_ore", QiElement.EARTH, 7680);
        put("minecraft:oak_log", QiElement.WOOD, 8);
        put("minecraft:birch_log", QiElement.WOOD, 8);
        put("minecraft:spruce_log", QiElement.WOOD, 8);
        put("minecraft:oak_leaves", QiElement.WOOD, 2);
        put("minecraft:grass_block", QiElement.WOOD, 2);
        put("minecraft:water", QiElement.WATER, 4);
        put("minecraft:ice", QiElement.WATER, 6);
        put("minecraft:lava", QiElement.FIRE, 12);
        put("minecraft:magma_block", QiElement.FIRE, 8);
        put("minecraft:iron_ore", QiElement.METAL, 10);
        put("minecraft:gold_ore", QiElement.METAL, 20);
        put("minecraft:iron_block", QiElement.METAL, 30);
        put("minecraft:stone", QiElement.EARTH, 1);
        put("minecraft:dirt", QiElement.EARTH, 1);
    }

    private BlockQiSpecs() {
    }

    private static void put(String id, QiElement element, int qi) {
        SPECS.put(id, new BlockQiSpec(element, qi));
    }

    /** The qi spec of this block state's block, or null when the block holds no qi. */
    public static BlockQiSpec of(BlockState state) {
        if (state == null) return null;
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_()); // getBlock
        return id == null ? null : SPECS.get(id.toString());
    }
}
