/*
 * Checks that every registered machine block-entity type builds an entity of that same type for
 * each block it accepts, and that each type accepts at least one block. It also checks that the
 * unwinder type, looked up by its id, builds an UnwinderBlockEntity.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

class MachineBeTypesTest {
    @BeforeAll
    static void boot() {
        Game.fresh();
    }

    @Test
    void eachMachineTypeBuildsItsOwnBlockEntityForEveryBlockItLists() {
        // The count is pinned at 18, so adding or removing a machine type means this number has to
        // change too.
        assertEquals(18, BlackTechMachines.TYPES.getEntries().size());
        BlockPos pos = new BlockPos(0, 64, 0);
        for (RegistryObject<BlockEntityType<?>> entry : BlackTechMachines.TYPES.getEntries()) {
            BlockEntityType<?> type = entry.get();
            int listed = 0;
            for (Block block : ForgeRegistries.BLOCKS.getValues()) {
                // Only blocks that the type accepts are checked, and each of them is cast to
                // EntityBlock to build its entity.
                if (!type.m_155262_(block.m_49966_())) continue;
                listed++;
                BlockEntity made = ((EntityBlock) block).m_142194_(pos, block.m_49966_());
                assertSame(type, made.m_58903_(), entry.getId() + " for " + ForgeRegistries.BLOCKS.getKey(block));
            }
            // A type that accepts no block fails here, with the type's id as the message.
            assertTrue(listed > 0, entry.getId().toString());
        }
        BlockEntityType<?> unwinder = ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(new ResourceLocation("teldavo_black_tech", "unwinder"));
        assertInstanceOf(UnwinderBlockEntity.class, unwinder.m_155264_(pos, BlackTechBlocks.UNWINDER.get().m_49966_()));
    }
}
