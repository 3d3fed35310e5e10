/*
 * Tests decorative blocks in one level that is booted once and shared by every test. Two casings
 * must map to the glyph letters that Works.holds reports. A catwalk grating's half and collision
 * box must depend on the face that was clicked. A white qi lamp must report light 15. The catwalk
 * test goes through catwalkOn, which sets a casing, uses a grating on one of its faces and reads
 * back the neighbouring state.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.Boot;

class DecorTest {
    /**
     * Shared by all tests in the class, so each test uses positions no other test touches.
     */
    static Boot game;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
        level = game.level();
    }

    @Test
    void coiledAndVentedCasingsReadAsWorksGlyphs() {
        BlockPos coil = new BlockPos(0, 70, 0);
        BlockPos vent = new BlockPos(1, 70, 0);
        level.m_46597_(coil, BlackTechDecor.COILED_MACHINE_CASING.get().m_49966_());
        level.m_46597_(vent, BlackTechDecor.VENTED_MACHINE_CASING.get().m_49966_());
        // The coiled casing must read as 'K' and the vented casing as 'V'.
        assertEquals('K', Works.holds(level, coil));
        assertEquals('V', Works.holds(level, vent));
    }

    /** Places the catwalk by clicking a face of the block at {@code against} at the given hit point. */
    static BlockState catwalkOn(BlockPos against, Direction face, Vec3 hit) {
        // The clicked block has to exist before the grating is used on it, so a casing goes at
        // against first.
        level.m_46597_(against, BlackTechDecor.MACHINE_CASING.get().m_49966_());
        ItemStack stack = new ItemStack(BlackTechDecor.CATWALK_GRATING.get());
        game.player().m_21008_(InteractionHand.MAIN_HAND, stack);
        ((BlockItem) stack.m_41720_()).m_6225_(new UseOnContext(game.player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(hit, face, against, false)));
        // The grating lands one step from against along the clicked face, so clicking DOWN on
        // (10,80,0) reads the state one block below it.
        return level.m_8055_(against.m_121945_(face));
    }

    @Test
    void catwalkHeightFollowsTheClickedFace() {
        BlockPos ceiling = new BlockPos(10, 80, 0);
        // Clicking the underside of a ceiling block hangs the grating in the top half of the space
        // below.
        BlockState under = catwalkOn(ceiling, Direction.DOWN, new Vec3(10.5, 80.0, 0.5));
        assertEquals(Half.TOP, under.m_61143_(CatwalkBlock.HALF));
        AABB high = under.m_60734_().m_5940_(under, level, ceiling.m_7495_(), null).m_83215_();
        // The box runs from 13/16 to 1.0, a slab 3/16 thick at the top of the block.
        assertEquals(13 / 16.0, high.f_82289_, 1e-9);
        assertEquals(1.0, high.f_82292_, 1e-9);

        BlockPos floor = new BlockPos(12, 70, 0);
        // Clicking the top face of a floor block gives a bottom-half grating whose box runs from 0
        // to 3/16.
        BlockState over = catwalkOn(floor, Direction.UP, new Vec3(12.5, 71.0, 0.5));
        assertEquals(Half.BOTTOM, over.m_61143_(CatwalkBlock.HALF));
        AABB low = over.m_60734_().m_5940_(over, level, floor.m_7494_(), null).m_83215_();
        assertEquals(0.0, low.f_82289_, 1e-9);
        assertEquals(3 / 16.0, low.f_82292_, 1e-9);
    }

    @Test
    void qiLampsShine() {
        // Only the white lamp is checked, and its default state must give the top light level of
        // 15.
        assertEquals(15, BlackTechDecor.QI_LAMPS.get("white").get().m_49966_().m_60791_());
    }
}
