/*
 * Builds multiblock formations block by block, then checks them through their block entities,
 * capabilities and client-side menus. Each test starts a fresh game. lay copies a Codex page's
 * pattern into the world, reservoir hand-builds the smallest storage shell, and use calls a
 * block's use handler directly. The formations only settle after a tick, so every test ticks
 * between building and reading.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teldavo.blacktech.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.Test;
import standin.Boot;

class FormationsTest {
    /** Lays a Codex multiblock page as the designer does: the first layer on top, rows along x, letters along z. */
    private static void lay(ServerLevel level, String page, BlockPos at) {
        // Pattern layers run top-first, so layer 0 goes highest. With 3 layers, layer 0 sits 2
        // above at and the last layer sits at at's height.
        JsonObject multiblock = BlackTechDesigns.codexPicture(page);
        JsonArray layers = multiblock.getAsJsonArray("pattern");
        JsonObject mapping = multiblock.getAsJsonObject("mapping");
        for (int layer = 0; layer < layers.size(); layer++) {
            JsonArray rows = layers.get(layer).getAsJsonArray();
            for (int row = 0; row < rows.size(); row++) {
                String line = rows.get(row).getAsString();
                for (int letter = 0; letter < line.length(); letter++) {
                    String key = String.valueOf(line.charAt(letter));
                    // Letters missing from the mapping leave that cell untouched.
                    if (!mapping.has(key)) continue;
                    String id = mapping.get(key).getAsString();
                    // An id like "mod:block[facing=north]" splits into the block "mod:block" and
                    // the property text "facing=north"; an id without '[' gets empty properties.
                    int open = id.indexOf('[');
                    BlockState state = open < 0 ? BlackTechDesigns.state(id, "")
                            : BlackTechDesigns.state(id.substring(0, open), id.substring(open + 1, id.length() - 1));
                    level.m_7731_(at.m_7918_(row, layers.size() - 1 - layer, letter), state, 3);
                }
            }
        }
    }

    /** A 3 x 3 x 4 shell of casing, its controller facing north, a cell then a conduit inside, a port at the back. */
    private static void reservoir(ServerLevel level, BlockPos at) {
        // Fills all 36 cells with casing, then overwrites the middle column from front to back.
        // The controller sits at z 0 in the front face, the port at z 3 in the back face, and only
        // the cell and conduit are inside.
        for (int x = 0; x < 3; x++)
            for (int y = 0; y < 3; y++)
                for (int z = 0; z < 4; z++)
                    level.m_7731_(at.m_7918_(x, y, z), BlackTechDesigns.state("teldavo_black_tech:reservoir_casing", ""), 3);
        level.m_7731_(at.m_7918_(1, 1, 0), BlackTechDesigns.state("teldavo_black_tech:reservoir_controller", "facing=north"), 3);
        level.m_7731_(at.m_7918_(1, 1, 1), BlackTechDesigns.state("teldavo_black_tech:reservoir_cell", ""), 3);
        level.m_7731_(at.m_7918_(1, 1, 2), BlackTechDesigns.state("teldavo_black_tech:reservoir_conduit", ""), 3);
        level.m_7731_(at.m_7918_(1, 1, 3), BlackTechDesigns.state("teldavo_black_tech:reservoir_port", ""), 3);
    }

    /**
     * Passes the current state and a hit at the centre of the block's top face, as a click from
     * above would.
     */
    private static InteractionResult use(Boot game, BlockPos pos) {
        BlockState state = game.level().m_8055_(pos);
        return state.m_60734_().m_6227_(state, game.level(), pos, game.player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    @Test
    void reservoirFormsAndTakesThroughItsPort() {
        Boot game = Game.fresh();
        BlockPos at = new BlockPos(0, 70, 0);
        reservoir(game.level(), at);
        // One tick lets the controller check the shell.
        game.tick(1);
        var controller = (ReservoirControllerBlockEntity) game.level().m_7702_(at.m_7918_(1, 1, 0));
        assertTrue(controller.formed());
        // One cell gives 100,000,000 capacity.
        assertEquals(100_000_000L, controller.capacity());
        BlockPos port = at.m_7918_(1, 1, 3);
        var energy = game.level().m_7702_(port).getCapability(ForgeCapabilities.ENERGY, Direction.SOUTH).orElseThrow(IllegalStateException::new);
        // The port's energy, read from its south face, takes only 100,000 of an offered 250,000 in
        // one call, and all of it reaches the controller.
        assertEquals(100_000, energy.receiveEnergy(250_000, false));
        assertEquals(100_000L, controller.charge());
    }

    @Test
    void statusWindowShowsTheReservoirOnTheClient() {
        Boot game = Game.fresh();
        BlockPos at = new BlockPos(0, 70, 0);
        reservoir(game.level(), at);
        game.tick(1);
        BlockPos controller = at.m_7918_(1, 1, 0);
        // Stands the player just north of the controller so the use reaches it and opens the
        // window.
        game.player().m_6034_(1.5, 70, -2.5);
        assertEquals(InteractionResult.CONSUME, use(game, controller));
        // The menu reaches the local player only after a tick.
        game.tick(1);
        FormationMenu menu = assertInstanceOf(FormationMenu.class, game.localPlayer().f_36096_);
        assertEquals(100_000_000L, menu.number(FormationMenu.CAPACITY));
        assertEquals(1L, menu.number(FormationMenu.CELLS));
        assertEquals("message.teldavo_black_tech.formation.shell.formed", ((net.minecraft.network.chat.contents.TranslatableContents) menu.faultLine().m_214077_()).m_237508_());
    }

    @Test
    void turbineTurnsSteamIntoEnergyAndItsThrottleSteps() {
        Boot game = Game.fresh();
        BlockPos at = new BlockPos(0, 70, 0);
        lay(game.level(), "formations/spirit_turbine.json#0", at);
        // Two blades go onto this shaft before the turbine is first checked.
        BlockPos shaft = at.m_7918_(2, 1, 2);
        game.level().m_7731_(shaft, game.level().m_8055_(shaft).m_61124_(RotorShaftBlock.BLADES, 2), 3);
        game.tick(1);
        BlockPos valvePos = at.m_7918_(0, 1, 2);
        var valve = (TurbineValveBlockEntity) game.level().m_7702_(valvePos);
        assertTrue(valve.formed());
        assertEquals(90_000L, valve.steamCapacity());
        assertEquals(1_000_000L, valve.energyCapacity());
        IFluidHandler inlet = valve.getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElseThrow(IllegalStateException::new);
        // 10,000 of steam is taken whole, well under the 90,000 capacity.
        assertEquals(10_000, inlet.fill(new FluidStack(BlackTechFluids.SPIRIT_STEAM.get(), 10_000), IFluidHandler.FluidAction.EXECUTE));

        game.player().m_6034_(0.5, 70, -1.5);
        use(game, valvePos);
        game.tick(2);
        FormationMenu menu = (FormationMenu) game.localPlayer().f_36096_;
        // Two ticks with the window open show 600 steam taken and 420 energy given.
        assertEquals(600L, menu.number(FormationMenu.TAKEN));
        assertEquals(420L, menu.number(FormationMenu.GIVEN));
        int before = valve.throttle();
        // Sends the THROTTLE button for this menu, as the client does when it is pressed. One tick
        // later both the valve and the menu show nextThrottle of the old value.
        game.minecraft().f_91072_.m_105208_(menu.f_38840_, FormationMenu.THROTTLE);
        game.tick(1);
        assertEquals(TurbineRules.nextThrottle(before), valve.throttle());
        assertEquals(valve.throttle(), menu.number(FormationMenu.THROTTLE));
    }

    @Test
    void turbineOpenToTheEastShowsItsFaultToTheEast() {
        Boot game = Game.fresh();
        BlockPos at = new BlockPos(0, 70, 0);
        lay(game.level(), "formations/spirit_turbine.json#0", at);
        // Copies the block at at into the cell west of the valve, then clears the cell at x 4 on
        // the valve's row, which opens the turbine to the east.
        game.level().m_7731_(at.m_7918_(-1, 1, 2), game.level().m_8055_(at), 3);
        game.level().m_7731_(at.m_7918_(4, 1, 2), Blocks.f_50016_.m_49966_(), 3);
        game.tick(1);
        BlockPos valvePos = at.m_7918_(0, 1, 2);
        game.player().m_6034_(0.5, 70, -1.5);
        use(game, valvePos);
        game.tick(2);
        FormationMenu menu = (FormationMenu) game.localPlayer().f_36096_;
        // The fault number and position come through the menu, so they must reach the client after
        // the window opens.
        assertEquals(TurbineRules.TOO_WIDE, menu.number(FormationMenu.FAULT));
        // The first cell past the 98-cell walk east of the inside cell beside the valve.
        assertEquals(at.m_123341_() + 1 + 99, menu.number(FormationMenu.FAULT_X));
        assertEquals(at.m_123343_() + 2, menu.number(FormationMenu.FAULT_Z));
    }

    @Test
    void rotorShaftTakesBladesFromTheHand() {
        Boot game = Game.fresh();
        BlockPos pos = new BlockPos(0, 70, 0);
        game.level().m_7731_(pos, BlackTechFormations.ROTOR_SHAFT.get().m_49966_(), 3);
        game.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BlackTechBlocks.ROTOR_BLADE.get(), 3));
        // Using a rotor blade stack on a bare shaft puts one blade on and uses one of the three.
        assertEquals(InteractionResult.CONSUME, use(game, pos));
        assertEquals(1, game.level().m_8055_(pos).m_61143_(RotorShaftBlock.BLADES));
        assertEquals(2, game.player().m_21120_(InteractionHand.MAIN_HAND).m_41613_());
    }

    @Test
    void sneakClickOnAnUnformedControllerTogglesItsImage() {
        Boot game = Game.fresh();
        BlockPos pos = new BlockPos(0, 70, 0);
        game.level().m_7731_(pos, BlackTechFormations.RESERVOIR_CONTROLLER.get().m_49966_(), 3);
        // Sneaking marks the click as the toggle.
        game.player().m_20260_(true);
        assertEquals(InteractionResult.m_19078_(false), use(game, pos));
        // The player's menu is unchanged, so the sneak-click opened no window.
        assertSame(game.player().f_36095_, game.player().f_36096_);
    }

    @Test
    void celestialFocusCountsTheMirror() {
        Boot game = Game.fresh();
        BlockPos focus = new BlockPos(0, 70, 0);
        game.level().m_7731_(focus, BlackTechBlocks.CELESTIAL_FOCUS.get().m_49966_(), 3);
        // A mirror 3 blocks east on the same level as the focus.
        game.level().m_7731_(focus.m_7918_(3, 0, 0), BlackTechFormations.CELESTIAL_MIRROR.get().m_49966_(), 3);
        var entity = (CelestialFocusBlockEntity) game.level().m_7702_(focus);
        // read is called directly rather than waiting for a tick, and it counts the one mirror.
        entity.read();
        assertEquals(1, entity.ring().mirrors());
    }
}
