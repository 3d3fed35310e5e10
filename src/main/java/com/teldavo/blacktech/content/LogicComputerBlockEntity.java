/*
 * Holds one chip, up to ten linked device positions and a LogicProgram.State, and runs the chip's
 * program one step per server tick through LogicProgram.tick. It acts as the program's Devices, so
 * reads and writes go to linked blocks or to its own redstone output. Clicks arrive through use: a
 * chip swaps into the slot, one of two book items burns its pages onto the chip, and an empty hand
 * either takes the chip out or prints status and links. Every chip change or burn calls restart,
 * which clears the machine state and the cached parse, so the program is parsed again lazily. The
 * chip, links, full machine state and output level are saved to and loaded from the block's tag.
 */
package com.teldavo.blacktech.content;

import com.google.gson.JsonParseException;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A Logic Computer block: a slot for a {@link LogicChipItem chip} and a small machine that
 * runs its program, with up to ten linked devices and its own redstone output.
 */
public class LogicComputerBlockEntity extends BlockEntity implements LogicProgram.Devices {
    private static final String TAG_CHIP = "Chip";
    private static final String TAG_DEVICES = "Devices";
    private static final String TAG_LINKED = "Linked";
    private static final String TAG_REGISTERS = "Registers";
    private static final String TAG_MEMORY = "Memory";
    private static final String TAG_STACK = "Stack";
    private static final String TAG_LINE = "Line";
    private static final String TAG_SLEEPING = "Sleeping";
    private static final String TAG_STOPPED = "Stopped";
    private static final String TAG_ERROR = "Error";
    private static final String TAG_ERROR_LINE = "ErrorLine";
    private static final String TAG_ALIASES = "Aliases";
    private static final String TAG_DEFINES = "Defines";
    private static final String TAG_REDSTONE = "Redstone";
    private static final String TAG_PAGES = "pages";

    /**
     * Empty stack when no chip is inserted; takeChip hands this stack out and puts the empty stack
     * back.
     */
    private ItemStack chip = ItemStack.f_41583_;
    /**
     * Positions for slots d0 to d9; a value only counts when the matching linked entry is true,
     * and clearLinks writes 0 to every slot.
     */
    private final long[] devices = new long[10];
    private final boolean[] linked = new boolean[10];
    private final LogicProgram.State state = new LogicProgram.State();
    /**
     * Cached parse of the chip's program, built by program() and set back to null whenever the
     * chip or its text may have changed.
     */
    private LogicProgram.Program program;
    /**
     * Own redstone output, clamped to 0..15 on load; at run time it only changes through
     * setRedstone, so neighbours hear about it.
     */
    private int redstone;

    public LogicComputerBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechSensors.LOGIC_COMPUTER_TYPE.get(), pos, state);
    }

    boolean running() {
        // Needs a chip with non-empty program text and a state not marked stopped, so a program
        // that ended or failed counts as not running.
        return !chip.m_41619_() && !LogicChipItem.program(chip).isEmpty() && !state.stopped;
    }

    private LogicProgram.Program program() {
        // Parses lazily, so a restart or load costs one parse on the next use instead of one at
        // every change.
        if (program == null) {
            program = LogicProgram.parse(LogicChipItem.program(chip));
        }
        return program;
    }

    void serverTick() {
        if (!(f_58857_ instanceof ServerLevel)) {
            return;
        }
        // Runs one program step with this entity as the Devices, then calls the level for this
        // position so the changed state is recorded.
        if (running()) {
            LogicProgram.tick(program(), state, this);
            f_58857_.m_151543_(f_58858_);
        }
        // Running is checked again after the step because the step can stop the program. The block
        // state is only rewritten when RUNNING differs, and the block's same-block check keeps
        // that rewrite from dropping the chip.
        boolean lit = running();
        BlockState here = m_58900_();
        if (here.m_61143_(LogicComputerBlock.RUNNING) != lit) {
            f_58857_.m_7731_(f_58858_, here.m_61124_(LogicComputerBlock.RUNNING, lit), 3);
        }
    }

    private void restart() {
        // Clears the registers, memory and flags, drops the cached parse and zeroes the output, so
        // a new or reburned program starts from nothing.
        state.reset();
        program = null;
        setRedstone(0);
        m_6596_();
    }

    /** The redstone output, read by {@link LogicComputerBlock#m_6378_}. */
    int redstone() {
        return redstone;
    }

    private void setRedstone(int signal) {
        // Equal values return early, so a program that writes the same signal every tick does not
        // notify neighbours each time.
        if (signal == redstone) {
            return;
        }
        redstone = signal;
        // The level can be null here, and the output value is still kept in that case.
        if (f_58857_ != null) {
            // Tell the neighbours about the new signal.
            f_58857_.m_46672_(f_58858_, m_58900_().m_60734_());
        }
    }

    /** Position for {@code d<n>}: a slot's device, or the computer itself as device 10. */
    private BlockPos place(int device) {
        // Device 10 is the computer itself. For example, place(3) gives the stored position only
        // when linked[3] is true, while -1, 11 or an unlinked slot all give null.
        if (device == 10) {
            return f_58858_;
        }
        if (device < 0 || device >= 10 || !linked[device]) {
            return null;
        }
        return BlockPos.m_122022_(devices[device]);
    }

    @Override
    public boolean linked(int device) {
        return place(device) != null;
    }

    @Override
    public Double read(int device, String reading) {
        BlockPos at = place(device);
        // Null tells the program that the reading is unavailable: there is no device, no level, or
        // the position fails the level's check.
        if (at == null || f_58857_ == null || !f_58857_.m_46749_(at)) {
            return null;
        }
        // The computer itself answers only "redstone", giving its current output.
        if (device == 10 && "redstone".equals(reading)) {
            return (double) redstone;
        }
        // Other readings must be among those ScreenSources offers at that position. A status of 2
        // then gives null, 0 gives the value, and any other status gives 0.
        if (!ScreenSources.offers(f_58857_, at).contains(reading)) {
            return null;
        }
        ScreenSources.Reading result = ScreenSources.read(f_58857_, at, reading, 0);
        if (result.status() == 2) {
            return null;
        }
        return result.status() == 0 ? (double) result.value() : 0D;
    }

    @Override
    public boolean write(int device, String setting, double value) {
        // Device 10 accepts only "redstone", with the number turned into a signal by
        // SensorRules.logicSignal before setRedstone.
        if (device == 10) {
            if (!"redstone".equals(setting)) {
                return false;
            }
            setRedstone(SensorRules.logicSignal(value));
            return true;
        }
        BlockPos at = place(device);
        if (at == null || f_58857_ == null || !f_58857_.m_46749_(at)) {
            return false;
        }
        // Other devices accept a write only when their block entity is a LogicTarget that takes
        // the setting; every other case returns false.
        return f_58857_.m_7702_(at) instanceof LogicTarget target && target.logicWrite(setting, value);
    }

    // ---------------------------------------------------------------- burning

    /** Returns true when the click was handled. */
    boolean use(Player player, InteractionHand hand) {
        // Order matters: a chip in hand is inserted, a book is burned, any other non-empty item
        // returns false so normal item use goes on, and only an empty hand reaches the last two
        // branches.
        ItemStack held = player.m_21120_(hand);
        if (held.m_150930_(BlackTechSensors.LOGIC_CHIP.get())) {
            putChip(player, hand, held);
            return true;
        }
        if (held.m_150930_(Items.f_42614_) || held.m_150930_(Items.f_42615_)) {
            burn(player, held);
            return true;
        }
        if (!held.m_41619_()) {
            return false;
        }
        // When this player check holds, the chip goes straight into the empty hand; otherwise a
        // status report is printed.
        if (player.m_36341_()) {
            if (chip.m_41619_()) {
                say(player, "no_chip", ChatFormatting.GRAY);
            } else {
                player.m_21008_(hand, takeChip());
                say(player, "chip_out", ChatFormatting.GRAY);
            }
            return true;
        }
        tell(player);
        return true;
    }

    private void putChip(Player player, InteractionHand hand, ItemStack held) {
        // The old chip is taken out before the new one goes in, so restart runs once against the
        // new chip. If the player cannot take the old chip back, it is dropped.
        ItemStack out = takeChip();
        chip = held.m_41620_(1);
        restart();
        if (!out.m_41619_() && !player.m_36356_(out)) {
            player.m_36176_(out, false);
        }
        // The message tells the player whether the inserted chip carries a program that will run.
        if (LogicChipItem.program(chip).isEmpty()) {
            say(player, "chip_in_blank", ChatFormatting.GRAY);
        } else {
            say(player, "chip_in", ChatFormatting.GREEN);
        }
    }

    /**
     * The block also calls this when it is removed. restart zeroes the output and clears the
     * state, so an empty slot never keeps running.
     */
    ItemStack takeChip() {
        ItemStack out = chip;
        chip = ItemStack.f_41583_;
        restart();
        return out;
    }

    private void burn(Player player, ItemStack book) {
        // Needs an inserted chip and non-blank text. The chip stack is rewritten in place, and
        // restart makes program() parse the new text for the report.
        if (chip.m_41619_()) {
            say(player, "burn_no_chip", ChatFormatting.RED);
            return;
        }
        String text = pages(book);
        if (text.isBlank()) {
            say(player, "burn_empty", ChatFormatting.RED);
            return;
        }
        LogicChipItem.burn(chip, text);
        restart();
        String ns = "teldavo_black_tech";
        LogicProgram.Program burned = program();
        // A sound program reports only its line count, while an unsound one adds the failing line
        // and the translated error key.
        if (burned.sound()) {
            player.m_5661_(Component.m_237110_("message." + ns + ".logic_computer.burned",
                            ScreenRules.figure(LogicProgram.lineCount(text)))
                    .m_130940_(ChatFormatting.GREEN), false);
        } else {
            player.m_5661_(Component.m_237110_("message." + ns + ".logic_computer.burned_wrong",
                            ScreenRules.figure(LogicProgram.lineCount(text)),
                            ScreenRules.figure(burned.errorLine()),
                            error(burned.error()))
                    .m_130940_(ChatFormatting.RED), false);
        }
    }

    /** A book's pages as one newline-joined string; signed books arrive as JSON text. */
    static String pages(ItemStack book) {
        // For example, pages "a" and "b" give "a\nb". For the signed item, each page is read as
        // JSON text and replaced by its plain string, and a page that fails to parse is kept raw.
        CompoundTag tag = book.m_41783_();
        // 9 is the list tag type, 8 the string tag type.
        if (tag == null || !tag.m_128425_(TAG_PAGES, 9)) {
            return "";
        }
        ListTag pages = tag.m_128437_(TAG_PAGES, 8);
        boolean signed = book.m_150930_(Items.f_42615_);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            if (i > 0) {
                out.append('\n');
            }
            String page = pages.m_128778_(i);
            if (signed) {
                try {
                    MutableComponent text = Component.Serializer.m_130701_(page);
                    if (text != null) {
                        page = text.getString();
                    }
                } catch (JsonParseException ignored) {
                }
            }
            out.append(page);
        }
        return out.toString();
    }

    private void tell(Player player) {
        // Prints one status line: no chip, a blank chip, running, stopped with an error, or ended
        // cleanly. After that it lists the linked devices.
        String ns = "teldavo_black_tech";
        if (chip.m_41619_()) {
            say(player, "no_chip", ChatFormatting.GRAY);
        } else if (LogicChipItem.program(chip).isEmpty()) {
            say(player, "blank", ChatFormatting.GRAY);
        } else if (!state.stopped) {
            player.m_5661_(Component.m_237110_("message." + ns + ".logic_computer.running",
                    ScreenRules.figure(state.line + 1L),
                    LogicProgram.written(state.registers[0]), LogicProgram.written(state.registers[1]),
                    LogicProgram.written(state.registers[2]), LogicProgram.written(state.registers[3]),
                    ScreenRules.figure(redstone)).m_130940_(ChatFormatting.GREEN), false);
        } else if (!state.error.isEmpty()) {
            player.m_5661_(Component.m_237110_("message." + ns + ".logic_computer.stopped",
                    ScreenRules.figure(state.errorLine),
                    error(state.error)).m_130940_(ChatFormatting.RED), false);
        } else {
            say(player, "ended", ChatFormatting.GRAY);
        }
        // Builds a list such as "d0 <name>, d3 <name>" over linked slots only, with "?" when the
        // position fails the level's check.
        MutableComponent list = Component.m_237119_();
        int count = 0;
        for (int d = 0; d < 10; d++) {
            if (!linked[d]) {
                continue;
            }
            if (count++ > 0) {
                list.m_130946_(", ");
            }
            BlockPos at = BlockPos.m_122022_(devices[d]);
            Component name = f_58857_ != null && f_58857_.m_46749_(at)
                    ? f_58857_.m_8055_(at).m_60734_().m_49954_() : Component.m_237113_("?");
            list.m_130946_("d" + d + " ").m_7220_(name);
        }
        if (count == 0) {
            say(player, "devices_none", ChatFormatting.GRAY);
        } else {
            player.m_5661_(Component.m_237110_("message." + ns + ".logic_computer.devices", list)
                    .m_130940_(ChatFormatting.AQUA), false);
        }
    }

    static Component error(String word) {
        return Component.m_237115_("logic.teldavo_black_tech.error." + word);
    }

    private static void say(Player player, String key, ChatFormatting colour) {
        player.m_5661_(Component.m_237115_("message.teldavo_black_tech.logic_computer." + key)
                .m_130940_(colour), false);
    }

    // ------------------------------------------------------------------ links

    /** Links a source block to the first free device slot, if it is close enough. */
    void link(BlockPos source, Component name, Player player) {
        // Rejects its own position, a source already linked (naming its slot) and a source outside
        // the 50-block range from ScreenRules.within. Otherwise it fills the lowest free slot, so
        // after d2 is freed the next link takes d2.
        String ns = "teldavo_black_tech";
        if (source.equals(f_58858_)) {
            say(player, "link_self", ChatFormatting.RED);
            return;
        }
        for (int d = 0; d < 10; d++) {
            if (linked[d] && devices[d] == source.m_121878_()) {
                player.m_5661_(Component.m_237110_("message." + ns + ".logic_computer.link_already",
                        name, "d" + d).m_130940_(ChatFormatting.RED), false);
                return;
            }
        }
        long dx = source.m_123341_() - f_58858_.m_123341_();
        long dy = source.m_123342_() - f_58858_.m_123342_();
        long dz = source.m_123343_() - f_58858_.m_123343_();
        if (!ScreenRules.within(50, true, dx, dy, dz)) {
            player.m_5661_(Component.m_237110_("message." + ns + ".logic_computer.link_far",
                    ScreenRules.figure(ScreenRules.blocksAway(dx, dy, dz)),
                    ScreenRules.figure(50L)).m_130940_(ChatFormatting.RED), false);
            return;
        }
        for (int d = 0; d < 10; d++) {
            if (!linked[d]) {
                linked[d] = true;
                devices[d] = source.m_121878_();
                m_6596_();
                player.m_5661_(Component.m_237110_("message." + ns + ".logic_computer.linked",
                        name, "d" + d).m_130940_(ChatFormatting.GREEN), false);
                return;
            }
        }
        // Only reached when all ten slots are linked.
        say(player, "link_full", ChatFormatting.RED);
    }

    void clearLinks(Player player) {
        // Clears every slot at once but leaves the program state as it is; later reads or writes
        // to those devices fail through place.
        Arrays.fill(linked, false);
        Arrays.fill(devices, 0L);
        m_6596_();
        say(player, "links_cleared", ChatFormatting.GRAY);
    }

    // ------------------------------------------------------------- persistence

    @Override
    protected void m_183515_(CompoundTag tag) {
        // Doubles are saved as raw bit patterns through bits, so loaded values match exactly.
        // Aliases and defines become nested tags keyed by name.
        super.m_183515_(tag);
        if (!chip.m_41619_()) {
            tag.m_128365_(TAG_CHIP, chip.m_41739_(new CompoundTag()));
        }
        // clone keeps the saved array separate from the live slots.
        tag.m_128388_(TAG_DEVICES, devices.clone());
        byte[] links = new byte[10];
        for (int d = 0; d < links.length; d++) {
            links[d] = (byte) (linked[d] ? 1 : 0);
        }
        tag.m_128382_(TAG_LINKED, links);
        tag.m_128388_(TAG_REGISTERS, bits(state.registers));
        tag.m_128388_(TAG_MEMORY, bits(state.memory));
        tag.m_128405_(TAG_STACK, state.stack);
        tag.m_128405_(TAG_LINE, state.line);
        tag.m_128405_(TAG_SLEEPING, state.sleeping);
        tag.m_128379_(TAG_STOPPED, state.stopped);
        tag.m_128359_(TAG_ERROR, state.error);
        tag.m_128405_(TAG_ERROR_LINE, state.errorLine);
        CompoundTag aliases = new CompoundTag();
        for (Map.Entry<String, String> e : state.aliases.entrySet()) {
            aliases.m_128359_(e.getKey(), e.getValue());
        }
        tag.m_128365_(TAG_ALIASES, aliases);
        CompoundTag defines = new CompoundTag();
        for (Map.Entry<String, Double> e : state.defines.entrySet()) {
            defines.m_128347_(e.getKey(), e.getValue());
        }
        tag.m_128365_(TAG_DEFINES, defines);
        tag.m_128405_(TAG_REDSTONE, redstone);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // 10 is the compound tag type.
        chip = tag.m_128425_(TAG_CHIP, 10) ? ItemStack.m_41712_(tag.m_128469_(TAG_CHIP)) : ItemStack.f_41583_;
        // The parse cache is dropped because the loaded chip may differ from the one parsed.
        program = null;
        long[] places = tag.m_128467_(TAG_DEVICES);
        byte[] links = tag.m_128463_(TAG_LINKED);
        for (int d = 0; d < 10; d++) {
            // Short or missing arrays leave the remaining slots at 0 and unlinked.
            devices[d] = d < places.length ? places[d] : 0L;
            linked[d] = d < links.length && links[d] != 0;
        }
        // reset runs first so the arrays and maps hold no leftovers before loaded values go in,
        // since aliases and defines are only added to.
        state.reset();
        unbits(tag.m_128467_(TAG_REGISTERS), state.registers);
        unbits(tag.m_128467_(TAG_MEMORY), state.memory);
        // Stored counters are clamped: stack to 0..500, and line and sleeping to at least 0.
        state.stack = Math.max(0, Math.min(500, tag.m_128451_(TAG_STACK)));
        state.line = Math.max(0, tag.m_128451_(TAG_LINE));
        state.sleeping = Math.max(0, tag.m_128451_(TAG_SLEEPING));
        state.stopped = tag.m_128471_(TAG_STOPPED);
        state.error = tag.m_128461_(TAG_ERROR);
        state.errorLine = tag.m_128451_(TAG_ERROR_LINE);
        CompoundTag aliases = tag.m_128469_(TAG_ALIASES);
        for (String key : aliases.m_128431_()) {
            state.aliases.put(key, aliases.m_128461_(key));
        }
        CompoundTag defines = tag.m_128469_(TAG_DEFINES);
        for (String key : defines.m_128431_()) {
            state.defines.put(key, defines.m_128459_(key));
        }
        // Assigned directly rather than through setRedstone, so loading does not notify
        // neighbours.
        redstone = Math.max(0, Math.min(15, tag.m_128451_(TAG_REDSTONE)));
    }

    /** Doubles as their bit patterns, so values survive exactly in a long array. */
    private static long[] bits(double[] values) {
        // For example, 1.5 is stored as its 64-bit pattern and read back as exactly 1.5.
        long[] out = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = Double.doubleToLongBits(values[i]);
        }
        return out;
    }

    private static void unbits(long[] saved, double[] into) {
        // Copies up to the shorter length and turns non-finite values into 0, so a saved NaN or
        // infinity loads as 0.
        for (int i = 0; i < into.length && i < saved.length; i++) {
            double value = Double.longBitsToDouble(saved[i]);
            into[i] = Double.isFinite(value) ? value : 0D;
        }
    }
}
