/*
 * Defines the numbered buttons of the holo projector screen and the menu that routes their presses
 * to the projector. The server constructor wraps a live HoloProjectorBlockEntity and uses its
 * readout. The client constructor reads a position from the opening buffer and looks up the block
 * there for its grade. It also gives the base menu a blank 30-slot data holder. Presses in the two
 * holo id ranges go to the projector's press method on the server and are refused on the client,
 * where no projector is held. Static helpers build button ids and the grade tooltip.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.Block;

/**
 * What the buttons on a holo projector do.
 *
 * Every button is known by its number alone, so the screen reads the numbers
 * from here by name.
 */
public class HoloProjectorMenu extends MachineMenu {

    /** Takes a new baseline. */
    public static final int BASELINE_BUTTON = 13;

    public static final int SPIN_BUTTON = 14;

    public static final int SHOW_BUTTON = 15;

    /** Cycles the zoom through {@link HoloRules#ZOOMS}. */
    public static final int ZOOM_BUTTON = 16;

    // ----- the holo helper: colour and scale ------------------------------------------

    /** The colour buttons, {@code COLOUR_BUTTON_FIRST + colour}. */
    public static final int COLOUR_BUTTON_FIRST = 17;
    /**
     * The three colour buttons take ids 17 to 19, ending just where SIDE_BUTTON_FIRST begins.
     */
    public static final int COLOURS = 3;

    /** Changing one side of the box: {@code SIDE_BUTTON_FIRST + side*SIDE_KEYS},
     * plus 2 to grow it and 1 to take a leap rather than a step. */
    public static final int SIDE_BUTTON_FIRST = 20;
    public static final int SIDES = 3;
    /**
     * Three sides of four keys each take ids 20 to 31, so the side block ends exactly at
     * LEVEL_BUTTON_FIRST.
     */
    public static final int SIDE_KEYS = 4;

    /** Picks the level shown, {@code LEVEL_BUTTON_FIRST + level}; level 0 shows
     * every level. */
    public static final int LEVEL_BUTTON_FIRST = 32;
    /**
     * One button per level plus level 0, sized from the last REACH entry, 50. That makes 51
     * buttons on ids 32 to 82, and BUTTONS_END is 83.
     */
    public static final int LEVEL_BUTTONS = HoloRules.REACH[HoloRules.REACH.length - 1] + 1;
    public static final int BUTTONS_END = LEVEL_BUTTON_FIRST + LEVEL_BUTTONS;

    /** The sky buttons count from {@code SKY_BUTTON_FIRST}: {@code setting*SKY_KEYS},
     * plus 2 to raise it and 1 to take a leap. */
    public static final int MOST_BUTTON = 127;
    /**
     * The sky ids are negative so they stay apart from the positive ranges. Three settings of four
     * keys run from -128 to -117, which makes PROJECT_BUTTON -116 and SKY_BUTTONS_END -115.
     */
    public static final int SKY_BUTTON_FIRST = -128;
    public static final int SKY_SETTINGS = 3;
    public static final int SKY_KEYS = 4;
    public static final int PROJECT_BUTTON = SKY_BUTTON_FIRST + SKY_SETTINGS * SKY_KEYS;

    public static final int SKY_BUTTONS_END = PROJECT_BUTTON + 1;

    /**
     * TRUE_LOOK_BUTTON is -115 and BAND_BUTTON -114, so LOOK_BUTTONS_END, -113, closes the
     * negative range m_6366_ checks.
     */
    public static final int TRUE_LOOK_BUTTON = SKY_BUTTONS_END;
    public static final int BAND_BUTTON = TRUE_LOOK_BUTTON + 1;

    public static final int LOOK_BUTTONS_END = BAND_BUTTON + 1;

    /** The sky settings, as {@link #skyButton} takes them. */
    public static final int LIFT = 0;
    public static final int SCALE = 1;
    public static final int RADIUS = 2;

    /** The grade of its block, kept because the client side has no projector to ask. */
    private final int grade;
    /** Where the projector is. */
    private final BlockPos pos;
    /** The projector itself, on the server; null on the client. */
    private final HoloProjectorBlockEntity projector;

    /** The sky button for {@code setting}: 0 the lift, 1 the scale, 2 the radius. */
    public static int skyButton(int setting, boolean larger, boolean leap) {
        // The setting is clamped to 0..2 but the flags are added as they come. For example,
        // skyButton(RADIUS, true, true) is -128 + 8 + 2 + 1 = -117, the last sky id, and
        // skyButton(7, false, false) counts as setting 2, giving -120.
        return SKY_BUTTON_FIRST + Math.max(0, Math.min(SKY_SETTINGS - 1, setting)) * SKY_KEYS
                + (larger ? 2 : 0) + (leap ? 1 : 0);
    }

    /** The side button for side {@code side}. */
    public static int sideButton(int side, boolean larger, boolean leap) {
        // Unlike skyButton, side is not clamped, so callers must pass 0 to SIDES - 1 to stay in
        // 20..31. For example, sideButton(1, true, false) is 20 + 4 + 2 = 26.
        return SIDE_BUTTON_FIRST + side * SIDE_KEYS + (larger ? 2 : 0) + (leap ? 1 : 0);
    }

    /** The button that takes the projection onto {@code level}. */
    public static int levelButton(int level) {
        // Clamped to 0..LEVEL_BUTTONS - 1, so levelButton(60) gives 82 and any negative level
        // gives 32, the every-level button.
        return LEVEL_BUTTON_FIRST + Math.max(0, Math.min(LEVEL_BUTTONS - 1, level));
    }

    /** Built on the server, with the projector at hand. */
    public HoloProjectorMenu(int container_id, Inventory inventory, HoloProjectorBlockEntity projector) {
        // Here the projector's own readout backs the menu data, while the client builds an empty
        // holder instead.
        super(BlackTechHolo.PROJECTOR_MENU.get(), container_id, inventory, null, null,
                NOTHING_TO_SAVE, projector.readout(),
                ContainerLevelAccess.m_39289_(projector.m_58904_(), projector.m_58899_()),
                projector.m_58900_().m_60734_(), false);
        this.grade = projector.grade();
        this.pos = projector.m_58899_();
        this.projector = projector;
    }

    /** Built on the client, from the position sent with the opening. */
    public HoloProjectorMenu(int container_id, Inventory inventory, FriendlyByteBuf data) {
        // Only a block position is read from the buffer, so the opening side must write exactly
        // that position.
        this(container_id, inventory, data.m_130135_());
    }

    /** Reads the block at the position to learn the grade. */
    private HoloProjectorMenu(int container_id, Inventory inventory, BlockPos pos) {
        // The client gets a blank 30-slot SimpleContainerData in place of the projector's readout,
        // and the block is read from the player's own level at pos.
        this(container_id, inventory, new SimpleContainerData(30), pos,
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    private HoloProjectorMenu(int container_id, Inventory inventory, SimpleContainerData readout,
            BlockPos pos, Block block) {
        super(BlackTechHolo.PROJECTOR_MENU.get(), container_id, inventory, null, null, NOTHING_TO_SAVE,
                readout, ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos), block, false);
        // Any block that is not a MachineBlock gives grade 0, which every HoloRules accessor
        // treats as the first table entry.
        this.grade = block instanceof MachineBlock machine ? machine.grade() : 0;
        this.pos = pos;
        // A null projector marks the client copy, and m_6366_ relies on it to refuse holo presses
        // there.
        this.projector = null;
    }

    @Override
    public BlockPos pos() { return pos; }

    public int grade() { return grade; }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Two ranges count as holo buttons. The first is 13 to 82: baseline, spin, show, zoom,
        // colour, side and level. The second is -128 to -114: sky, project, true-look and band.
        // Any other id goes to MachineMenu.
        if (id >= BASELINE_BUTTON && id < BUTTONS_END
                || id >= SKY_BUTTON_FIRST && id < LOOK_BUTTONS_END) {
            // On the client the projector is null, so this returns false. On the server the press
            // is also refused once m_58901_ is true, and otherwise press decides the result.
            return projector != null && !projector.m_58901_()
                    && projector.press(player, id);
        }
        return super.m_6366_(player, id);
    }

    @Override public String machine() { return "holo_projector"; }
    /** Grades that run on spiritual energy read it; the rest read forge energy. */
    @Override public String upperUnit() {
        // Compares the literal "se" with the grade's CURRENT entry, so grades 3 and 4 read
        // spiritual energy and grades 0 to 2, or any grade clamped to them, read forge energy.
        return "se".equals(HoloRules.current(grade)) ? "spiritual_energy" : "forge_energy";
    }
    @Override public String lowerUnit() { return null; }
    @Override public Component gradeLine() {
        // Both figures come through HoloRules' clamping, so grade 2 shows 30 and 2000 and an
        // out-of-range grade shows its nearest table entry.
        return Component.m_237110_("screen.teldavo_black_tech.holo.reach",
                new Object[]{figure(HoloRules.reach(grade)), figure(HoloRules.mostBlocks(grade))});
    }

    /** The tooltip of a grade: its reach and most blocks, its power draw and
     * store, and a line on the helper. */
    public static void gradeLines(int grade, List<Component> tooltip) {
        final String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + ns + ".holo_projector.grade",
                new Object[]{figure(HoloRules.reach(grade)), figure(HoloRules.mostBlocks(grade))})
                .m_130940_(ChatFormatting.GRAY));
        // The key ends in the grade's current. For example, grade 0 uses the power.fe key with 400
        // and 40000, while grade 4 uses power.se with 20 and 2000.
        tooltip.add(Component.m_237110_("tooltip." + ns + ".holo_projector.power."
                + HoloRules.current(grade), new Object[]{figure(HoloRules.draw(grade)),
                figure(HoloRules.store(grade))}).m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".holo_projector.helper")
                .m_130940_(ChatFormatting.DARK_AQUA));
    }
}
