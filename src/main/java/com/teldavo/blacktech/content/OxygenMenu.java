/*
 * Builds the one menu shared by every oxygen machine's window, and turns the machine's synced
 * numbers into its bars, status line and main line. The server constructor reads slots, a change
 * callback and the readout straight from the block entity. The client constructor gets only a
 * position from the buffer, finds its slots in the client level and starts from a blank 30-number
 * readout that sync fills in. Both paths end in the private all-arguments constructor, which also
 * adds the stored-gas slots for the storing families. Text is then chosen by switching on the
 * machine and on the status word at index 24, using the two figures at indices 4 and 5.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

/**
 * The menu behind every oxygen machine's window. What the window carries is
 * settled by the machine: its slots, its bars, its status lines and, for the
 * storing families, the four gas stores.
 */
public class OxygenMenu extends MachineMenu {
    /** The window buttons. */
    public static final int MODE_BUTTON = 13, GAS_BUTTON = 14;
    /**
     * Button ids handled in m_6366_; any other id falls through to the base menu.
     */
    public static final int SHOWS_BUTTON = 15, COLOUR_BUTTON = 16, ALARM_BUTTON = 17;

    /** The rate unit the vent's room side and the detector read in. */
    public static final String PERCENT_RATE = "percent";

    /**
     * Picks every per-machine choice below: the bar units, the bar words, the main line and which
     * slots exist.
     */
    private final BlackTechOxygen.Machine machine;
    /**
     * The same readout handed to the base menu; lineStatus reads its index 24, and firstValue and
     * secondValue read indices 4 and 5 through number.
     */
    private final ContainerData numbers;
    /**
     * Null in a client-side menu, so the detector and tank checks in m_6875_ and m_6366_ only
     * match on the server's menu.
     */
    private final MachineBlockEntity entity;
    private final BlockPos pos;
    /**
     * Null unless keepsFour holds, in which case keptFigure reads every store as 0.
     */
    private final ContainerData kept;

    /**
     * Four int slots per store, because each store's figure is a long rebuilt by
     * MachineRules.joined from four pieces; store 2, for example, sits in slots 8 to 11.
     */
    public static final int KEPT_SLOTS = OxygenRules.REFINED.length * 4;

    /** How near a player must stay to keep a detector's window open. */
    public static final double NEAR = 8;

    /** The server side, reading straight from the machine. */
    public OxygenMenu(BlackTechOxygen.Machine machine, int id, Inventory inventory, MachineBlockEntity entity) {
        // The block comes from the entity's own state, and entity::m_6596_ is the callback the
        // base menu runs on change.
        this(machine, id, inventory, entity, slotOf(entity, false), slotOf(entity, true),
                entity::m_6596_, entity.readout(),
                ContainerLevelAccess.m_39289_(entity.m_58904_(), entity.m_58899_()),
                entity.m_58900_().m_60734_(), entity.m_58899_());
    }

    /** A menu past the wire keeps only where it stands, the machine by that. */
    public OxygenMenu(BlackTechOxygen.Machine machine, int id, Inventory inventory, FriendlyByteBuf data) {
        // Only a BlockPos is read from the buffer, so whatever opens this window must write
        // exactly one position.
        this(machine, id, inventory, data.m_130135_());
    }

    /**
     * Has no entity; the slots are looked up by position in the player's level, nothing is saved
     * on change, and the 30 numbers start blank until the server's readout arrives.
     */
    private OxygenMenu(BlackTechOxygen.Machine machine, int id, Inventory inventory, BlockPos pos) {
        this(machine, id, inventory, null, slotAt(inventory, pos, false, machine),
                slotAt(inventory, pos, true, machine), NOTHING_TO_SAVE, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_(), pos);
    }

    /**
     * For a FourGases machine, returns a live read-only view. Slot index / 4 picks the store and
     * index % 4 picks the piece, so index 6 reads piece 2 of store 1. Writes are dropped because
     * every read is worked out afresh from the refiner.
     */
    private static ContainerData keptOf(MachineBlockEntity entity) {
        if (entity instanceof OxygenMachine.FourGases refiner) {
            return new ContainerData() {
                @Override
                public int m_6413_(int index) {
                    return MachineRules.piece(refiner.keptFigure(index / 4), index % 4);
                }

                @Override
                public void m_8050_(int index, int value) {
                }

                @Override
                public int m_6499_() {
                    return KEPT_SLOTS;
                }
            };
        }
        // Any other entity still gets KEPT_SLOTS blank slots, so the count stays equal to the
        // client's.
        return new SimpleContainerData(KEPT_SLOTS);
    }

    private OxygenMenu(BlackTechOxygen.Machine machine, int id, Inventory inventory,
                       MachineBlockEntity entity, IItemHandler slot, IItemHandler output,
                       Runnable changed, ContainerData data, ContainerLevelAccess access,
                       Block block, BlockPos pos) {
        // hasInventory tells the base menu whether to lay out the player's inventory.
        super(machine.menu(), id, inventory, slot, output, changed, data, access,
                block, hasInventory(machine));
        this.machine = machine;
        this.numbers = data;
        this.entity = entity;
        this.pos = pos;
        // The storing families keep the client's copy in step with the machine's.
        if (keepsFour(machine)) {
            // On the client the entity is null, so a blank store of the same size is registered
            // and filled by sync.
            this.kept = entity == null ? new SimpleContainerData(KEPT_SLOTS) : keptOf(entity);
            m_38884_(kept);
        } else {
            this.kept = null;
        }
    }

    /** Whether the window carries the usual inventory; the detector and the storing families do without. */
    public static boolean hasInventory(BlackTechOxygen.Machine machine) {
        // False for the detector and for the three storing machines.
        return machine != BlackTechOxygen.Machine.DETECTOR && !keepsFour(machine);
    }

    /** Whether this machine keeps four gas stores of its own. */
    public static boolean keepsFour(BlackTechOxygen.Machine machine) {
        return machine == BlackTechOxygen.Machine.REFINER
                || machine == BlackTechOxygen.Machine.MIXER
                || machine == BlackTechOxygen.Machine.COLUMN;
    }

    /** How much a store holds. */
    public long kept(int store) {
        // A store's packed figure carries the amount in its high half and the capacity in its low
        // half.
        return OxygenRules.high(keptFigure(store));
    }

    /** The capacity of a store. */
    public long keptCapacity(int store) {
        return OxygenRules.low(keptFigure(store));
    }

    private long keptFigure(int store) {
        // Guards out-of-range stores and menus with no kept data, giving a figure of 0 rather than
        // a failed read.
        if (kept == null || store < 0 || store >= OxygenRules.REFINED.length) return 0;
        // The four pieces of store n sit at n*4 to n*4+3, read in that order; store 3, for
        // example, reads slots 12 to 15.
        int at = store * 4;
        return MachineRules.joined(kept.m_6413_(at), kept.m_6413_(at + 1),
                kept.m_6413_(at + 2), kept.m_6413_(at + 3));
    }

    /** The line of a store's bar, the column reading its own bars. */
    public Component keptLine(int store) {
        // Unlike kept, this has no range check, so store must index COLUMN_BARS or REFINED. The
        // column names its bars by index, and the other families use the name of the gas at
        // REFINED[store].
        String gas = machine == BlackTechOxygen.Machine.COLUMN
                ? OxygenRules.COLUMN_BARS.get(store)
                : OxygenRules.gasName(OxygenRules.REFINED[store]);
        return line("bar." + gas, figure(kept(store)), figure(keptCapacity(store)));
    }

    @Override
    public BlockPos pos() {
        // Set on both sides: from the entity on the server and from the buffer on the client.
        return pos;
    }

    /**
     * Any entity that is not an OxygenMachine yields null for both the slot and the output.
     */
    private static IItemHandler slotOf(MachineBlockEntity entity, boolean output) {
        if (entity instanceof OxygenMachine machine) {
            return output ? machine.windowOutput() : machine.windowSlot();
        }
        return null;
    }

    /** The slot of a position at the far end, and only if its machine keeps one. */
    private static IItemHandler slotAt(Inventory inventory, BlockPos pos, boolean output,
                                       BlackTechOxygen.Machine machine) {
        // Machines without a slot get null, and an output is asked for only from the splitter and
        // the deatomizer. Only then is the client level searched at pos.
        if (!hasSlot(machine) || (output && !hasOutput(machine))) return null;
        BlockEntity found = inventory.f_35978_.m_9236_().m_7702_(pos);
        if (found instanceof OxygenMachine own) {
            IItemHandler handler = output ? own.windowOutput() : own.windowSlot();
            if (handler != null) return handler;
        }
        // No machine there: an empty handler rather than none.
        return nothing();
    }

    /** Whether a machine keeps a slot in its window. */
    public static boolean hasSlot(BlackTechOxygen.Machine machine) {
        // The four machines whose window shows an item slot.
        return machine == BlackTechOxygen.Machine.SPLITTER
                || machine == BlackTechOxygen.Machine.DEATOMIZER
                || machine == BlackTechOxygen.Machine.REATOMIZER
                || machine == BlackTechOxygen.Machine.PURIFIER;
    }

    /** Whether such a machine also keeps an output slot. */
    public static boolean hasOutput(BlackTechOxygen.Machine machine) {
        // Must be read together with hasSlot, since slotAt checks hasSlot first.
        return machine == BlackTechOxygen.Machine.SPLITTER
                || machine == BlackTechOxygen.Machine.DEATOMIZER;
    }

    /** The path of the machine this menu opens up to. */
    @Override
    public String machine() {
        // The id string of the machine enum constant.
        return machine.id;
    }

    /** The unit of the upper bar. */
    @Override
    public String upperUnit() {
        // The eighteen listed machines show energy on top, and the tank, gatherer, vent and
        // detector show fluid.
        return switch (machine) {
            case SPLITTER, ENGINE, REFINER, DEATOMIZER, REATOMIZER, LIQUEFIER, HEATER, COOLER,
                    PURIFIER, MIXER, RADIATOR, EXCHANGER, PUMP, LITHOGRAPHY, CRYO, VAPORIZER,
                    CRUCIBLE, COLUMN -> "forge_energy";
            default -> "fluid";
        };
    }

    /** The unit of the lower bar, or none. */
    @Override
    public String lowerUnit() {
        // An enum switch expression with no default must name every constant, so a new machine
        // will not compile until it is placed here. Null means no lower bar.
        return switch (machine) {
            case SPLITTER, ENGINE, REFINER, LIQUEFIER, MIXER, CRYO, PURIFIER,
                    VAPORIZER, CRUCIBLE, COLUMN -> "fluid";
            case DEATOMIZER, REATOMIZER, LITHOGRAPHY, VENT, DETECTOR -> "progress";
            // These show no lower bar.
            case HEATER, COOLER, RADIATOR, EXCHANGER, PUMP, TANK, GATHERER -> null;
        };
    }

    /** The status word the machine reports. */
    public int lineStatus() {
        // Raw status word as the machine wrote it, before status folds it down.
        return numbers.m_6413_(24);
    }

    /** Status 13 passes through; otherwise working or idle. */
    @Override
    public int status() {
        // Folds the word down to the base menu's three states: 13 stays 13, a word that
        // OxygenRules.working accepts becomes 11, and anything else becomes 0.
        int word = lineStatus();
        if (word == 13) return 13;
        return OxygenRules.working(word) ? 11 : 0;
    }

    /** The name of a gas in these menus, nothing when nothing is held. */
    public static String gasKey(int gas) {
        // An empty gas name, meaning nothing is held, maps to the shared nothing key instead of a
        // fluid key.
        String name = OxygenRules.gasName(gas);
        return name.isEmpty() ? "oxygen.teldavo_black_tech.nothing"
                : "fluid_type.teldavo_black_tech." + name;
    }

    /** A translated line under the family's keys. */
    private static net.minecraft.network.chat.Component line(String key, Object... args) {
        // Every key gets the family prefix; line("bar.water", a, b) looks up
        // oxygen.teldavo_black_tech.bar.water with a and b as its arguments.
        return net.minecraft.network.chat.Component.m_237110_("oxygen.teldavo_black_tech." + key, args);
    }

    /** The same, for callers outside this menu. */
    public static Component lineOf(String key, Object... args) {
        return line(key, args);
    }

    /** A gas under the family's name, with its plain name as fallback. */
    public static Component gasName(String gas) {
        return net.minecraft.network.chat.Component.m_264568_(
                "gas.teldavo_black_tech." + gas, OxygenRules.plainName(gas));
    }
    /** A share of the air under a word for how much. */
    public static Component share(int ppm) {
        // The kind picks a word out of SHARE_WORDS, and the figure shown comes separately from
        // shareFigure.
        int kind = OxygenRules.shareKind(ppm);
        return line("share." + OxygenRules.SHARE_WORDS.get(kind), OxygenRules.shareFigure(ppm));
    }

    /**
     * Index 4 of the readout; each status word and machine decides how this figure is unpacked.
     */
    private long firstValue() {
        return number(4);
    }

    /**
     * Index 5 of the readout, often packed with two halves or a room reading.
     */
    private long secondValue() {
        return number(5);
    }

    @Override
    public String rateUnit(String unit, boolean upper) {
        // The vent's lower side is its room and the detector reads in percent.
        boolean room = (machine == BlackTechOxygen.Machine.VENT && !upper)
                || machine == BlackTechOxygen.Machine.DETECTOR;
        return room ? PERCENT_RATE : super.rateUnit(unit, upper);
    }

    /** The line of the bar whatever it stands in for. */
    @Override
    public Component barLine(String unit, long held, long capacity) {
        // A bar counts as upper only when its unit and both figures match the upper bar, so a
        // lower bar that matches all three would also be read as upper.
        boolean upper = unit.equals(upperUnit()) && held == upper()
                && capacity == upperCapacity();
        // A null word hands the line to the base menu. The tank names the gas held in firstValue,
        // or "empty" when that name is blank.
        String word = switch (machine) {
            case SPLITTER, PURIFIER -> upper ? null : "water";
            case ENGINE -> upper ? null : "hydrogen";
            case REFINER, MIXER, COLUMN -> upper ? null : "raw_air";
            case DEATOMIZER, REATOMIZER, LITHOGRAPHY -> upper ? null : "work";
            case LIQUEFIER -> upper ? null : "oxygen";
            case TANK -> OxygenRules.gasName((int) firstValue()).isEmpty() ? "empty"
                    : OxygenRules.gasName((int) firstValue());
            case GATHERER -> "raw_air";
            case VENT -> upper ? "oxygen" : "room_oxygen";
            case DETECTOR -> upper ? "room_oxygen" : "room_co2";
            case HEATER, COOLER, RADIATOR, EXCHANGER, PUMP -> null;
            case CRYO, VAPORIZER, CRUCIBLE -> null;
        };
        // The crucible's lower bar names the fluid of its current melt, or shows phase_empty while
        // status 105 leaves no melt.
        if (machine == BlackTechOxygen.Machine.CRUCIBLE && !upper) {
            MeltRules.Melt melt = crucibleMelt();
            if (melt == null) return line("bar.phase_empty", figure(held), figure(capacity));
            return line("bar.phase", fluidName(melt.fluid()), figure(held), figure(capacity));
        }
        // The lower bar names the cryo chamber's gas and the vaporizer's liquid, which is the
        // opposite phase from the one that made() names for each.
        if ((machine == BlackTechOxygen.Machine.CRYO || machine == BlackTechOxygen.Machine.VAPORIZER) && !upper) {
            PhaseRules.Pair pair = phasePair();
            if (pair == null) return line("bar.phase_empty", figure(held), figure(capacity));
            String name = machine == BlackTechOxygen.Machine.VAPORIZER ? pair.liquid() : pair.gas();
            return line("bar.phase", fluidName(name), figure(held), figure(capacity));
        }
        // Reached for the upper bars and for every machine whose word is null.
        return word == null ? super.barLine(unit, held, capacity)
                : line("bar." + word, figure(held), figure(capacity));
    }

    /** The status line, filled in from the machine's two figures. */
    @Override
    public Component statusLine() {
        int word = lineStatus();
        // Word 13, and any word without a status word, keep the base menu's line.
        if (word == 13 || OxygenRules.statusWord(word).isEmpty()) return super.statusLine();
        String key = "status." + OxygenRules.statusWord(word);
        // Each word decides which figure fills which argument and how it is unpacked. For 117, for
        // example, the high and low halves of firstValue become the two numbers, and for 119 the
        // high half of secondValue goes through secondsLeft.
        return switch (word) {
            case 100 -> line(key);
            case 101 -> line(key, Component.m_237115_(gasKey((int) firstValue())));
            case 102 ->
                    line(key, Component.m_237115_(gasKey((int) firstValue())), figure(OxygenRules.low(secondValue())));
            case 103 -> line(key, figure(firstValue()), figure(secondValue()));
            case 105 -> line(key, figure(firstValue()));
            case 107 -> line(key, figure(firstValue()), figure(secondValue()));
            case 109 -> line(key, figure(firstValue()));
            // Word 114 reports only the room state packed in secondValue.
            case 114 -> room(secondValue());
            case 115 -> line(key, figure(secondValue()), figure(firstValue()));
            case 117, 130, 148 -> line(key, figure(OxygenRules.high(firstValue())),
                    figure(OxygenRules.low(firstValue())));
            case 119 -> line(key, figure(firstValue()),
                    figure(MachineRules.secondsLeft(OxygenRules.high(secondValue()))));
            case 121 -> line(key, figure(firstValue()));
            // Word 123 uses a fixed key rather than the one built from its status word.
            case 123 -> line("status.open_air");
            case 124 -> line(key, figure(OxygenRules.high(firstValue())),
                    figure(OxygenRules.low(firstValue())));
            case 125, 126 -> line(key, figure(firstValue()), figure(secondValue()));
            case 127 -> line(key, figure(secondValue()));
            case 128 -> line(key, figure(firstValue()));
            case 132, 133, 136, 139 -> line(key, figure(firstValue()));
            case 141 -> line(key, figure(OxygenRules.high(firstValue())),
                    figure(OxygenRules.low(firstValue())));
            case 142, 144 -> phaseLine(key);
            // The .none key is chosen when the crucible reports no melt; otherwise the low half of
            // firstValue is the figure.
            case 146 -> crucibleMelt() == null
                    ? line(key + ".none")
                    : line(key, fluidName(crucibleMelt().fluid()), figure(OxygenRules.low(firstValue())));
            default -> line(key);
        };
    }

    /** Whether the room was found, and whether it is sealed and pressurized. */
    private static Component room(long packed) {
        // Checked in order: a room that was not found stops first, and pressurization is asked
        // only of a sealed room.
        if (!OxygenRules.roomFresh(packed)) return line("status.no_room");
        if (!OxygenRules.roomSealed(packed)) return line("room.breached");
        return line(OxygenRules.roomPressurized(packed) ? "room.pressurized" : "room.sealed");
    }

    /** The machine's main line. */
    @Override
    public Component heavenLine() {
        // Exhaustive over the machines, like the other enum switches here, so every constant must
        // have a main line.
        return switch (machine) {
            case SPLITTER -> line("line.water_splitter");
            case ENGINE -> line("line.hydrogen_engine");
            case REFINER -> line("line.oxygen_refiner",
                    figure(OxygenRules.high(secondValue())), figure(OxygenRules.low(secondValue())));
            case DEATOMIZER -> line("line.atoms_waiting", figure(OxygenRules.low(secondValue())));
            case REATOMIZER -> line("line.oxygen_held",
                    figure(OxygenRules.high(secondValue())), figure(OxygenRules.low(secondValue())));
            case LIQUEFIER -> line("line.oxygen_liquefier",
                    figure(OxygenRules.high(secondValue())), figure(OxygenRules.low(secondValue())));
            // The heater and cooler show a fixed 293.15 rounded to 293, not a figure from the
            // readout.
            case HEATER -> line("line.room_heater", figure(Math.round(293.15)));
            case COOLER -> line("line.room_cooler", figure(Math.round(293.15)));
            case PURIFIER -> line("line.water_purifier",
                    figure(OxygenRules.high(secondValue())), figure(OxygenRules.low(secondValue())));
            case MIXER -> line("line.gas_mixer",
                    figure(OxygenRules.high(secondValue())), figure(OxygenRules.low(secondValue())));
            case RADIATOR -> line("line.radiator",
                    figure(OxygenRules.high(secondValue())), figure(OxygenRules.low(secondValue())));
            case EXCHANGER -> line("line.heat_exchanger",
                    figure(OxygenRules.high(secondValue())), figure(OxygenRules.low(secondValue())));
            case PUMP -> line("line.gas_pump", figure(secondValue()));
            case LITHOGRAPHY -> line("line.lithography_machine", figure(secondValue()));
            case CRYO, VAPORIZER -> made();
            case CRUCIBLE -> line("line.crucible",
                    figure(OxygenRules.high(secondValue())), figure(OxygenRules.low(secondValue())));
            case COLUMN -> line("line.rare_gas_column",
                    figure(OxygenRules.high(secondValue())), figure(OxygenRules.low(secondValue())));
            case TANK -> line("line.oxygen_tank");
            // The gatherer's two figures are the constants 10 and 100.
            case GATHERER -> line("line.oxygen_gatherer",
                    figure(10L), figure(100L));
            case VENT -> roomLine(secondValue());
            // The room volume, the mode word and the signal all come from the same packed
            // secondValue.
            case DETECTOR -> line("line.oxygen_detector",
                    figure(OxygenRules.roomVolume(secondValue())),
                    line("mode." + OxygenRules.MODE_WORDS.get(OxygenRules.mode(detectorMode()))),
                    line(detectorSignal() ? "signal.on" : "signal.off"));
        };
    }

    /** The melt the crucible works, none while it reports status 105. */
    private MeltRules.Melt crucibleMelt() {
        // The high half of firstValue is one past the melt's index, so a high half of 3 selects
        // melt 2.
        if (lineStatus() == 105) return null;
        return MeltRules.melt((int) OxygenRules.high(firstValue()) - 1);
    }

    /**
     * Fluid names use their own key family, without the oxygen prefix that line adds.
     */
    private static Component fluidName(String name) {
        return net.minecraft.network.chat.Component.m_237115_("fluid_type.teldavo_black_tech." + name);
    }

    /** The pair the chamber runs, none while it reports status 105. */
    private PhaseRules.Pair phasePair() {
        if (lineStatus() == 105) return null;
        // Uses the same one-past encoding as crucibleMelt, for the phase pairs.
        return PhaseRules.pair((int) OxygenRules.high(firstValue()) - 1);
    }

    /** The pair's gas, expansion and liquid under the given key. */
    private Component phaseLine(String key) {
        PhaseRules.Pair pair = phasePair();
        if (pair == null) return line(key + ".none");
        // Fills the key with the gas, the expansion figure and the liquid, in that order.
        return line(key, fluidName(pair.gas()), figure(pair.expansion()), fluidName(pair.liquid()));
    }

    /** What the chamber has made so far against the most it holds. */
    private Component made() {
        PhaseRules.Pair pair = phasePair();
        // High half of secondValue is the amount made so far, and its low half is the most the
        // chamber holds.
        long made = OxygenRules.high(secondValue());
        long most = OxygenRules.low(secondValue());
        if (pair == null) return line("line.phase_none", figure(made), figure(most));
        String name = machine == BlackTechOxygen.Machine.VAPORIZER ? pair.gas() : pair.liquid();
        return line("line.phase", fluidName(name), figure(made), figure(most));
    }

    private static Component roomLine(long packed) {
        // A room that was not found gives the none line; otherwise CO2, sealed, pressurized and
        // volume are all read from the one packed value.
        if (!OxygenRules.roomFresh(packed)) return line("room.none");
        return line("room.reading", figure(OxygenRules.roomCo2(packed)),
                line(OxygenRules.roomSealed(packed) ? "room.word.sealed" : "room.word.breached"),
                line(OxygenRules.roomPressurized(packed) ? "room.word.pressurized" : "room.word.unpressurized"),
                figure(OxygenRules.roomVolume(packed)));
    }

    /** The gas the tank takes, 0 for any. */
    public int tankTakes() {
        // Taken from the high half of secondValue, the same half that other machines use for
        // amounts.
        return OxygenRules.tankTakes((int) OxygenRules.high(secondValue()));
    }

    /** The gas the tank takes, as a line. */
    public Component takesLine() {
        int gas = tankTakes();
        // A gas of 0 shows the "any" word in place of a gas name.
        return line("takes", gas == 0 ? line("takes.any") : Component.m_237115_(gasKey(gas)));
    }

    public int detectorMode() {
        // Decoded from secondValue by OxygenRules, alongside detectorSignal and the room volume.
        return OxygenRules.detectorMode(secondValue());
    }

    public boolean detectorSignal() {
        return OxygenRules.detectorSignal(secondValue());
    }

    /** The lines explaining the detector's mode. */
    public List<Component> modeLines() {
        // A mode's name line, then its .means line, then the shared line on how to press for the
        // next mode.
        String mode = OxygenRules.MODE_WORDS.get(OxygenRules.mode(detectorMode()));
        return List.of(line("mode." + mode), line("mode." + mode + ".means"), line("mode.press"));
    }

    @Override
    public boolean m_6875_(Player player) {
        // The detector's window closes once it is removed, unpowered or left behind.
        if (entity instanceof OxygenDetectorBlockEntity detector) {
            // Stays open only while the detector is not removed, is powered and the player is
            // within NEAR blocks.
            return !detector.m_58901_() && detector.powered() && detector.near(player, NEAR);
        }
        return super.m_6875_(player);
    }

    @Override
    public boolean m_6366_(Player player, int button) {
        // An unpowered detector ignores every button.
        if (entity instanceof OxygenDetectorBlockEntity detector && !detector.powered()) {
            // Refused before any other check, so an unpowered detector also blocks the ids that
            // would otherwise reach the base menu.
            return false;
        }
        // The mode button works only on a detector; on other machines, and on the client where
        // entity is null, it is refused.
        if (button == MODE_BUTTON) {
            if (entity instanceof OxygenDetectorBlockEntity detector) {
                detector.nextMode();
                return true;
            }
            return false;
        }
        // The detector's display settings.
        if (entity instanceof OxygenDetectorBlockEntity detector
                && (button == SHOWS_BUTTON || button == COLOUR_BUTTON || button == ALARM_BUTTON)) {
            // Each display button steps one setting of the detector, and returning true marks the
            // click as handled.
            if (button == SHOWS_BUTTON) {
                detector.nextShows();
            } else if (button == COLOUR_BUTTON) {
                detector.nextColour();
            } else {
                detector.nextAlarm();
            }
            return true;
        }
        // The gas button steps the detector's gas or the tank's accepted gas, and is refused on
        // any other machine.
        if (button == GAS_BUTTON) {
            if (entity instanceof OxygenDetectorBlockEntity detector) {
                detector.nextGas();
                return true;
            }
            if (entity instanceof OxygenTankBlockEntity tank) {
                tank.nextTakes();
                return true;
            }
            return false;
        }
        // Ids outside 13 to 17 go to the base menu.
        return super.m_6366_(player, button);
    }
}
