// Stand-in for Minecraft's `LootParams` (host): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** The inputs of a loot roll (a block's drops). */
public class LootParams {
    /** Collects the inputs. */
    public static class Builder {
        private final ServerLevel level;
        private BlockEntity blockEntity;
        private ItemStack tool = ItemStack.f_41583_;
        private Entity breaker;
        private Float explosionRadius;

        public Builder(ServerLevel level) { this.level = level; }

        public ServerLevel m_287258_() { return level; } // getLevel

        public Builder blockEntity(BlockEntity entity) { this.blockEntity = entity; return this; }
        public Builder tool(ItemStack stack) { this.tool = stack == null ? ItemStack.f_41583_ : stack; return this; }
        public Builder breaker(Entity entity) { this.breaker = entity; return this; }
        public Builder explosionRadius(Float radius) { this.explosionRadius = radius; return this; }

        public BlockEntity blockEntity() { return blockEntity; }
        public ItemStack tool() { return tool; }
        public Entity breaker() { return breaker; }

        /** The context for rolling the given table for the given broken state with these inputs. */
        public LootContext context(net.minecraft.resources.ResourceLocation tableId, net.minecraft.world.level.block.state.BlockState state) {
            return new LootContext(level.m_213780_(), tableId, state, blockEntity, explosionRadius);
        }
    }
}
