/*
 * Tests hall blocks, namely pillars, lights, sliding doors, switches and links, in one world
 * booted once for the class. hall() finds a block by name, and placeOnTop places it through its
 * item as a player click would. use() activates a block in place, floor() lays casing underneath,
 * and link() runs the QI_LINK tool over a switch and then its target. Each test builds at its own
 * coordinates, since the world and player are shared.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import standin.Boot;

class HallsTest {
    static Boot game;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
        level = game.level();
    }

    static Block hall(String name) {
        // Looks the name up in LIGHTS, then DOORS, and falls through to METAL with no containsKey
        // check.
        return BlackTechHalls.LIGHTS.containsKey(name) ? BlackTechHalls.LIGHTS.get(name).get()
                : BlackTechHalls.DOORS.containsKey(name) ? BlackTechHalls.DOORS.get(name).get()
                : BlackTechHalls.METAL.get(name).get();
    }

    /** Places a block as a player would, clicking the top of the block at {@code below}. */
    static BlockPos placeOnTop(Block block, BlockPos below) {
        ItemStack stack = new ItemStack(block);
        game.player().m_21008_(InteractionHand.MAIN_HAND, stack);
        ((BlockItem) stack.m_41720_()).m_6225_(new UseOnContext(game.player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(below).m_82520_(0, 0.5, 0), Direction.UP, below, false)));
        return below.m_7494_();
    }

    static void use(BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        state.m_60734_().m_6227_(state, level, pos, game.player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    static void floor(BlockPos pos) {
        level.m_46597_(pos, BlackTechDecor.MACHINE_CASING.get().m_49966_());
    }

    @Test
    void blackenedIronFamilyRegistered() {
        assertNotNull(ForgeRegistries.BLOCKS.getValue(new ResourceLocation("teldavo_black_tech", "blackened_iron_stairs")));
        assertNotNull(ForgeRegistries.BLOCKS.getValue(new ResourceLocation("teldavo_black_tech", "blackened_iron_tile_slab")));
    }

    @Test
    void stackedPillarsJoin() {
        BlockPos ground = new BlockPos(0, 64, 20);
        floor(ground);
        BlockPos first = placeOnTop(hall("white_glowing_pillar"), ground);
        BlockPos second = placeOnTop(hall("white_glowing_pillar"), first);
        BlockPos third = placeOnTop(hall("white_glowing_pillar"), second);
        // Three stacked pillars must take BOTTOM, MIDDLE and TOP, so each placement updates its
        // neighbours' part.
        assertEquals(GlowingPillarBlock.Part.BOTTOM, level.m_8055_(first).m_61143_(GlowingPillarBlock.PART));
        assertEquals(GlowingPillarBlock.Part.MIDDLE, level.m_8055_(second).m_61143_(GlowingPillarBlock.PART));
        assertEquals(GlowingPillarBlock.Part.TOP, level.m_8055_(third).m_61143_(GlowingPillarBlock.PART));
    }

    @Test
    void panelLightFollowsPowerAndHand() {
        BlockPos ground = new BlockPos(10, 64, 20);
        floor(ground);
        BlockPos light = placeOnTop(hall("white_panel_light"), ground);
        BlockPos lever = light.m_122029_();
        floor(lever.m_7495_());
        // The switch sits one step from the light, on floor casing, with face FLOOR.
        level.m_46597_(lever, BlackTechHalls.QI_SWITCH.get().m_49966_()
                .m_61124_(QiSwitchBlock.f_53179_, net.minecraft.world.level.block.state.properties.AttachFace.FLOOR));
        assertFalse(level.m_8055_(light).m_61143_(QiLightBlock.LIT));
        use(lever);
        assertTrue(level.m_8055_(light).m_61143_(QiLightBlock.LIT));
        // Flipping the switch lights the lamp at value 15.
        assertEquals(15, level.m_8055_(light).m_60791_());
        use(light);
        assertFalse(level.m_8055_(light).m_61143_(QiLightBlock.LIT));
        // Using the light by hand turns LIT off while POWERED stays true, so the hand overrides
        // the power.
        assertTrue(level.m_8055_(light).m_61143_(QiLightBlock.POWERED));
    }

    @Test
    void slidingDoorOpensAndShutsItself() {
        BlockPos ground = new BlockPos(30, 64, 30);
        // A 5x5 floor around the door spot.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) floor(ground.m_7918_(x, 0, z));
        BlockPos door = placeOnTop(hall("blackened_iron_sliding_door"), ground);
        assertTrue(level.m_8055_(door).m_60734_() instanceof SlidingDoorBlock);
        use(door);
        game.tick(10);
        BlockState open = level.m_8055_(door);
        assertEquals(10, open.m_61143_(SlidingDoorBlock.SLIDE));
        // After 10 ticks SLIDE reaches 10 and the open state must pass m_7357_ for LAND.
        assertTrue(open.m_60734_().m_7357_(open, level, door, PathComputationType.LAND));

        use(door);
        game.tick(10);
        assertEquals(0, level.m_8055_(door).m_61143_(SlidingDoorBlock.SLIDE));
        game.player().m_20260_(true);
        // Using the door between m_20260_(true) and m_20260_(false) sets AUTO rather than moving
        // it.
        use(door);
        game.player().m_20260_(false);
        assertTrue(level.m_8055_(door).m_61143_(SlidingDoorBlock.AUTO));
        use(door);
        game.tick(10);
        assertTrue(level.m_8055_(door).m_61143_(SlidingDoorBlock.OPEN));
        game.tick(100);
        // With AUTO set, the door opens on use and is closed again after another 100 ticks with no
        // further input.
        assertFalse(level.m_8055_(door).m_61143_(SlidingDoorBlock.OPEN));
    }

    @Test
    void qiSwitchFlipsALinkedLightFarAway() {
        BlockPos ground = new BlockPos(50, 64, 20);
        floor(ground);
        BlockPos lever = ground.m_7494_();
        level.m_46597_(lever, BlackTechHalls.QI_SWITCH.get().m_49966_()
                .m_61124_(QiSwitchBlock.f_53179_, net.minecraft.world.level.block.state.properties.AttachFace.FLOOR));
        BlockPos far = new BlockPos(60, 64, 20);
        floor(far);
        BlockPos light = placeOnTop(hall("white_panel_light"), far);
        // The light stands 10 blocks away and is reached through the link alone.
        link(lever, light);
        use(lever);
        assertTrue(level.m_8055_(light).m_61143_(QiLightBlock.LIT));
    }

    static void link(BlockPos lever, BlockPos target) {
        ItemStack tool = new ItemStack(BlackTechHalls.QI_LINK.get());
        game.player().m_21008_(InteractionHand.MAIN_HAND, tool);
        // The tool is used on the lever first and the target second.
        for (BlockPos at : new BlockPos[] {lever, target}) {
            tool.m_41720_().onItemUseFirst(tool, new UseOnContext(game.player(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false)));
        }
    }

    @Test
    void linkedMachineWaitsForItsSwitch() {
        BlockPos ground = new BlockPos(70, 64, 20);
        floor(ground);
        BlockPos lever = ground.m_7494_();
        level.m_46597_(lever, BlackTechHalls.QI_SWITCH.get().m_49966_()
                .m_61124_(QiSwitchBlock.f_53179_, net.minecraft.world.level.block.state.properties.AttachFace.FLOOR));
        BlockPos at = new BlockPos(75, 65, 20);
        // The machine is one block up and five away from the switch. It runs until linked, stops
        // once linked, and resumes after the switch is used.
        level.m_46597_(at, BlackTechBlocks.UNWINDER.get().m_49966_());
        MachineBlockEntity machine = (MachineBlockEntity) level.m_7702_(at);
        assertTrue(machine.running());
        link(lever, at);
        game.tick(1);
        assertFalse(machine.running());
        use(lever);
        game.tick(1);
        assertTrue(machine.running());
    }
}
