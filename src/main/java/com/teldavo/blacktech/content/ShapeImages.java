/*
 * Works out which multiblock a block or held item refers to, whether that multiblock is built, and
 * which cells of its image to draw as ghosts around the controller. controllerOf and shownBy name
 * the kind, and front picks the orientation. ghosts walks the image cells from ImageRules, places
 * each one through Works.at, classifies the world block with kind, and lets ImageRules decide
 * whether to draw the cell and whether it is wrong. The cultivation chamber goes through a static
 * Chamber hook that is set from outside; while it is unset, the chamber counts as formed,
 * controllerOf never names it, and it yields no block to draw.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.RegistryObject;

/**
 * The ghost images of multiblocks: which multiblock a controller or held item
 * shows, whether the shape is formed, and which cells of it to draw.
 */
public final class ShapeImages {

    /** What a diagram shows: every multiblock. */
    public static final String EVERY = "*";

    /**
     * Never instantiated; the only state is the static chamber hook.
     */
    private ShapeImages() {
    }

    /** How the cultivation chamber is read, supplied from outside through {@link #chamber(Chamber)}. */
    public interface Chamber {
        /** Whether this is the chamber's core. */
        boolean isCore(BlockState state);

        /** Whether the chamber at this core is formed. */
        boolean formed(Level level, BlockPos core, BlockState state);

        /** The block to draw for a letter of the chamber's image. */
        BlockState shows(char asks, Level level, BlockPos core);
    }

    /**
     * Shared by every caller and null until chamber(Chamber) is called; each use checks for null
     * first.
     */
    private static Chamber chamber;

    /** Sets how the chamber is read. */
    public static void chamber(Chamber reading) {
        // Replaces any earlier reading; passing null turns the chamber handling off again.
        chamber = reading;
    }

    /**
     * One cell of the image, laid in the world.
     *
     * @param pos   where
     * @param shows the block to draw, or null
     * @param wrong whether the cell holds something it should not
     * @param up    the place's height in the image
     */
    public record Ghost(BlockPos pos, BlockState shows, boolean wrong, int up) {
    }

    /**
     * The multiblock a controller block is the controller of, if any.
     *
     * @param state the block in the world
     * @return the multiblock's kind, or null for a block that controls nothing
     */
    public static String controllerOf(BlockState state) {
        // The checks run in a fixed order and the first match wins, so a block that matches
        // several tests takes the earliest kind.
        Block block = state.m_60734_();
        if (block instanceof WorksControllerBlock c) {
            return c.kind();
        }
        // Only consulted once a Chamber hook is set.
        if (chamber != null && chamber.isCore(state)) {
            return "cultivation_chamber";
        }
        if (block instanceof ReservoirControllerBlock) {
            return "qi_reservoir";
        }
        // The valve itself, not the power port.
        if (block instanceof TurbineValveBlock && !(block instanceof TurbinePowerPortBlock)) {
            return "spirit_turbine";
        }
        // isPresent is checked before get, so an absent registration simply does not match.
        if (BlackTechBlocks.CELESTIAL_FOCUS.isPresent()
                && block == BlackTechBlocks.CELESTIAL_FOCUS.get()) {
            return "celestial_array";
        }
        if (block instanceof QiBatteryBlock) {
            return "grand_qi_battery";
        }
        return null;
    }

    /**
     * The multiblock an item shows, if it shows one: a controller's block item, or
     * a diagram.
     *
     * @return the kind, {@link #EVERY} for a diagram, or null
     */
    public static String shownBy(ItemStack held) {
        if (held.m_41619_()) {
            return null;
        }
        // The diagram is tested first and shows every kind.
        if (BlackTechBlocks.FORMATION_DIAGRAM.isPresent()
                && held.m_150930_(BlackTechBlocks.FORMATION_DIAGRAM.get())) {
            return EVERY;
        }
        Item item = held.m_41720_();
        // A block item is passed on to controllerOf, so holding a controller's item names the same
        // kind as the placed controller.
        if (item instanceof BlockItem b) {
            return controllerOf(b.m_40614_().m_49966_());
        }
        return null;
    }

    /** Whether a held item shows this multiblock — a diagram shows them all. */
    public static boolean shows(String held, String multiblock) {
        // A null on either side never matches; EVERY matches any named kind.
        return held != null && multiblock != null
                && (EVERY.equals(held) || held.equals(multiblock));
    }

    /**
     * The way a controller faces: toward the viewer for the turbine and the array
     * (north without a viewer), else the block's own facing.
     */
    public static Direction front(String kind, BlockState state, BlockPos pos,
                                   Vec3 eye) {
        // These two kinds ignore the block's state and face whichever horizontal way the viewer
        // stands from the block, measured from its centre through the 0.5 offsets, with the
        // vertical difference passed as 0.
        if ("spirit_turbine".equals(kind) || "celestial_array".equals(kind)) {
            return eye == null
                    ? Direction.NORTH
                    : Direction.m_122366_(
                            eye.f_82479_ - (pos.m_123341_() + 0.5d),
                            0,
                            eye.f_82481_ - (pos.m_123343_() + 0.5d));
        }
        if (state.m_61138_(ReservoirControllerBlock.FACING)) {
            return state.m_61143_(ReservoirControllerBlock.FACING);
        }
        return FacingMachineBlock.front(state);
    }

    /**
     * Whether the multiblock at this controller is formed. Without a chamber
     * reading the chamber counts as formed.
     */
    public static boolean formed(Level level, BlockPos at, BlockState state, String kind) {
        // With no hook set, the chamber is taken as formed.
        if ("cultivation_chamber".equals(kind)) {
            return chamber == null || chamber.formed(level, at, state);
        }
        if (ImageRules.shaped(kind)) {
            // Shaped kinds are scanned in the world from the controller, using
            // FacingMachineBlock's facing rather than the viewer-based front.
            return Works.scan(level, at, kind, FacingMachineBlock.front(state)).formed();
        }
        // Unknown kinds fall through the inner default and count as formed; the reservoir needs
        // both checks on its FORMED property to hold, and the battery counts as formed when its
        // part value is not 0.
        return switch (kind) {
            case "qi_reservoir" -> state.m_61138_(ReservoirControllerBlock.FORMED)
                    && state.m_61143_(ReservoirControllerBlock.FORMED);
            case "spirit_turbine" -> Turbines.find(level, at).whole();
            default -> switch (kind) {
                case "celestial_array" -> CelestialRules.ring(
                        (dx, dz) -> arrayKind(level, at.m_7918_(dx, 0, dz))).formed();
                case "grand_qi_battery" -> QiBatteryBlock.part(state) != 0;
                default -> true;
            };
        };
    }

    /** What kind of block stands at a cell of the image, as the multiblock reads it. */
    static int kind(Level level, BlockPos at, String multiblock, BlockState formed) {
        // Shaped kinds are classified by Works.holds; the others read the block at the cell and
        // map it through each multiblock's own rules.
        if (ImageRules.shaped(multiblock)) {
            return Works.holds(level, at);
        }
        BlockState state = level.m_8055_(at);
        // formed carries the controller's state, which only the battery uses, to compare grades;
        // unknown kinds give -1.
        return switch (multiblock) {
            case "qi_reservoir" -> Reservoirs.kind(state);
            case "spirit_turbine" -> Turbines.kind(state);
            case "celestial_array" -> arrayKind(level, at);
            case "grand_qi_battery" -> batteryKind(state, formed);
            default -> -1;
        };
    }

    /**
     * Mirror is tested before focus, and anything else gives 1.
     */
    static int arrayKind(Level level, BlockPos at) {
        BlockState state = level.m_8055_(at);
        if (BlackTechFormations.CELESTIAL_MIRROR.isPresent()
                && state.m_60713_(BlackTechFormations.CELESTIAL_MIRROR.get())) {
            return 2;
        }
        if (BlackTechBlocks.CELESTIAL_FOCUS.isPresent()
                && state.m_60713_(BlackTechBlocks.CELESTIAL_FOCUS.get())) {
            return 3;
        }
        return 1;
    }

    /** 0 for air, 1 for a battery block of the controller's grade with part 0, 2 for anything else. */
    static int batteryKind(BlockState at, BlockState formed) {
        if (at.m_60795_()) {
            return 0;
        }
        // A battery block of the same grade as the controller with part 0 gives 1; the same block
        // with a nonzero part, or one of another grade, gives 2.
        return at.m_60734_() instanceof QiBatteryBlock part
                && formed.m_60734_() instanceof QiBatteryBlock base
                && part.grade() == base.grade()
                && QiBatteryBlock.part(at) == 0
                ? 1 : 2;
    }

    private static BlockState of(RegistryObject<? extends Block> block) {
        // Gives null when the entry is not present, which callers pass on as nothing to draw.
        return block.isPresent() ? block.get().m_49966_() : null;
    }

    /** The block a letter of the image stands for, or null when there is none. */
    static BlockState shows(String multiblock, char asks, Level level, BlockPos at,
                             BlockState formed) {
        // The chamber defers entirely to the hook and yields nothing without one.
        if ("cultivation_chamber".equals(multiblock)) {
            return chamber == null ? null : chamber.shows(asks, level, at);
        }
        if (ImageRules.shaped(multiblock)) {
            // Shaped kinds map three letters to casings; any other letter draws nothing.
            return switch (asks) {
                case '#' -> of(BlackTechLines.WORKS_CASING);
                case 'K' -> of(BlackTechDecor.COILED_MACHINE_CASING);
                case 'V' -> of(BlackTechDecor.VENTED_MACHINE_CASING);
                default -> null;
            };
        }
        // Reservoir letters other than L all draw casing, turbine letters outside the five listed
        // draw turbine casing, the array draws a mirror for any letter, and the battery draws a
        // state from the controller's own block.
        return switch (multiblock) {
            case "qi_reservoir" -> asks == 'L'
                    ? of(BlackTechFormations.RESERVOIR_CELL)
                    : of(BlackTechFormations.RESERVOIR_CASING);
            case "spirit_turbine" -> switch (asks) {
                case 'S' -> of(BlackTechFormations.ROTOR_SHAFT);
                case 'E' -> of(BlackTechFormations.TURBINE_VENT);
                case 'P' -> of(BlackTechFormations.TURBINE_POWER_PORT);
                case 'X' -> of(BlackTechFormations.ROTATIONAL_COMPLEX);
                case 'O' -> of(BlackTechFormations.ELECTROMAGNETIC_COIL);
                default -> of(BlackTechFormations.TURBINE_CASING);
            };
            case "celestial_array" -> of(BlackTechFormations.CELESTIAL_MIRROR);
            case "grand_qi_battery" -> formed.m_60734_().m_49966_();
            default -> null;
        };
    }

    /** The cells of the image to draw around a controller, skipping unloaded ones. */
    public static List<Ghost> ghosts(Level level, BlockPos controller, BlockState state,
                                      String multiblock, Direction front) {
        // Places are resolved relative to controller and front, so the same image turns with the
        // controller.
        List<Ghost> out = new ArrayList<>();
        Function<WorksRules.Place, BlockPos> at = p -> Works.at(controller, front, p);
        for (WorksRules.Place place : ImageRules.image(multiblock)) {
            BlockPos pos = at.apply(place);
            // Cells that fail this level check are skipped before their block is read.
            if (!level.m_46749_(pos)) {
                continue;
            }
            int kind = kind(level, pos, multiblock, state);
            // show combines whether the found kind fits the letter with whether it counts as
            // empty; a result of 0 skips the cell and 2 marks it wrong.
            int shown = ImageRules.show(ImageRules.fits(multiblock, place.asks(), kind),
                    ImageRules.empty(multiblock, kind), place.asks());
            if (shown == 0) {
                continue;
            }
            // A block is looked up only when drawsBlock allows it for this result and letter;
            // otherwise the ghost carries a null block.
            BlockState drawn = ImageRules.drawsBlock(shown, place.asks())
                    ? shows(multiblock, place.asks(), level, controller, state) : null;
            // Each kept cell becomes a Ghost with its image height, and the size check after
            // adding stops at exactly 2000 ghosts.
            out.add(new Ghost(pos, drawn, shown == 2, place.up()));
            if (out.size() >= 2000) { // cap on cells drawn
                break;
            }
        }
        return out;
    }
}
