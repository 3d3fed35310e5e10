/*
 * Tests transformers in one shared booted game. An FE-to-SE transformer facing a low spiritual
 * energy cube converts only whole batches and pushes the stable output into the cube. A sneaking,
 * empty-handed use reports the transformer's stores.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Boot;

class TransformersTest {
    static Boot game;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
        level = game.level();
    }

    @Test
    void feToSeTransformerChangesWholeBatchesAndPushesThemIntoACube() {
        BlockPos at = new BlockPos(0, 64, 0);
        // Transformer blocks are listed kind by kind, with MachineGrades.count() grades each, so
        // kind * count is the first grade of that kind.
        int kind = WireRules.TRANSFORMERS.indexOf("fe_to_se");
        level.m_46597_(at, BlackTechTransformers.TRANSFORMERS.get(kind * MachineGrades.count()).get().m_49966_()
                .m_61124_(FacingMachineBlock.FACING, Direction.EAST));
        TransformerBlockEntity transformer = (TransformerBlockEntity) level.m_7702_(at);
        level.m_46597_(at.m_122029_(), BlackTechSpirit.LOW_SPIRITUAL_ENERGY_CUBE.get().m_49966_()
                .m_61124_(FacingMachineBlock.FACING, Direction.EAST));
        SpiritualEnergyCubeBlockEntity cube = (SpiritualEnergyCubeBlockEntity) level.m_7702_(at.m_122029_());
        WireRules.Change batch = TransformerBlockEntity.change(kind);
        // Offers exactly ten batches' worth of input through the west side, and all of it must be
        // accepted. Twenty ticks later the cube holds ten batches' worth of output.
        int offered = (int) (10 * batch.in());
        assertEquals(offered, transformer.getCapability(ForgeCapabilities.ENERGY, Direction.WEST).orElseThrow()
                .receiveEnergy(offered, false));
        game.tick(20);
        assertEquals(10 * batch.out(), cube.stable());
        assertEquals(72, transformer.status());
    }

    @Test
    void sneakClickReportsTheTransformersStores() {
        BlockPos at = new BlockPos(0, 64, 20);
        level.m_46597_(at, BlackTechTransformers.TRANSFORMERS.get(0).get().m_49966_());
        ServerPlayer player = game.player();
        // Uses an empty hand while sneaking to get the report. Sneaking is cleared afterwards
        // because the player is shared with the other test.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_20260_(true);
        level.m_8055_(at).m_60734_().m_6227_(level.m_8055_(at), level, at, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false));
        player.m_20260_(false);
        Component said = player.messages().get(player.messages().size() - 1);
        assertEquals("message.teldavo_black_tech.transformer.stores", ((TranslatableContents) said.m_214077_()).m_237508_());
    }
}
