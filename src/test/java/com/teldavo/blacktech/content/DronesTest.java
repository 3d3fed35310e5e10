package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.Boot;

class DronesTest {
    static Boot game;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
        level = game.level();
        player = game.player();
    }

    static InteractionResult useOn(ItemStack stack, BlockPos pos, Direction face) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), face, pos, false);
        return stack.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    @Test
    void setOutDrone() {
        BlockPos ground = new BlockPos(0, 64, 0);
        level.m_46597_(ground, Blocks.f_152555_.m_49966_());
        player.m_146922_(30f);
        ItemStack stack = new ItemStack(BlackTechDrones.droneItem(DroneRules.SPARROW), 2);
        assertEquals(InteractionResult.CONSUME, useOn(stack, ground, Direction.UP));
        DroneEntity drone = level.m_6443_(DroneEntity.class, new net.minecraft.world.phys.AABB(ground).m_82400_(3), d -> true).get(0);
        assertEquals(new Vec3(0.5, 65, 0.5), drone.m_20182_());
        assertEquals(210f, drone.m_146908_());
        assertEquals(player.m_20148_(), drone.owner());
        assertEquals(100_000, drone.charge());
        assertEquals(0, drone.builtTicks());
        assertEquals(0, drone.mode());
        assertEquals(1, stack.m_41613_());

        ItemStack marked = new ItemStack(BlackTechDrones.droneItem(DroneRules.SPARROW));
        DroneItem.mark(marked, UUID.randomUUID(), "Other");
        assertEquals(InteractionResult.FAIL, useOn(marked, ground, Direction.UP));
        assertEquals(1, marked.m_41613_());
    }
}
