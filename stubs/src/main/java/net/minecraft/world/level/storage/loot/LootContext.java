// Stand-in for Minecraft's `LootContext` (host): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** What a loot roll knows: its random, the table being rolled, the broken block's state and entity, an explosion's radius. */
public class LootContext {
    private final RandomSource random;
    private final ResourceLocation tableId;
    private final BlockState state;
    private final BlockEntity blockEntity;
    private final Float explosionRadius;

    public LootContext(RandomSource random) { this(random, null, null, null, null); }

    public LootContext(RandomSource random, ResourceLocation tableId, BlockState state, BlockEntity blockEntity, Float explosionRadius) {
        this.random = random;
        this.tableId = tableId;
        this.state = state;
        this.blockEntity = blockEntity;
        this.explosionRadius = explosionRadius;
    }

    public RandomSource m_230907_() { return random; } // getRandom

    /** Forge: the id of the loot table being rolled (null when none). */
    public ResourceLocation getQueriedLootTableId() { return tableId; }

    /** The broken block's state, or null. */
    public BlockState blockState() { return state; }

    /** The broken block's entity, or null. */
    public BlockEntity blockEntity() { return blockEntity; }

    /** The radius of the explosion that broke the block, or null when none did. */
    public Float explosionRadius() { return explosionRadius; }
}
