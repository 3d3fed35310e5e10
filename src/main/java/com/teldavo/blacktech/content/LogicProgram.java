/*
 * Parses and runs a small line-based register language, a bounded number of lines per tick. parse
 * splits a source into a Program of word arrays plus a label-to-line map, checking each
 * instruction name and operand count against OPERANDS. A parse error yields an empty Program,
 * which tick turns into a stopped State. tick resumes a State from State.line across calls, counts
 * down sleep, and sends each line through run, which resolves operands with named, number, set,
 * linked and target. Every runtime error is thrown as a Stop and caught in tick, which records the
 * code and a one-based line in the State and halts it.
 */
package com.teldavo.blacktech.content;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A small line-based logic language and its interpreter. "{@code 1.0}" means true and {@code 0.0}
 * false.
 *
 * <h2>the words (one per line; {@code #} opens a note to the end of the line; {@code name:} marks
 * a place to jump to; registers are {@code r0}..{@code r19} plus any name given by {@code alias})</h2>
 * <ul>
 * <li>{@code move a b} and {@code add sub mul div mod min max pow atan2 slt sgt sle sge seq sne and or}
 * (each {@code a b c}; division by zero stops the machine)
 * <li>{@code abs sqrt round floor ceil trunc exp log sin cos tan asin acos atan not} (each {@code a b};
 * the trigonometry works in degrees; square root and logarithm of numbers out of range stop the machine;
 * not is true where b is zero)
 * <li>{@code j label}; {@code beqz a label}, {@code bnez a label}; {@code beq bne blt bgt ble bge}
 * (each {@code a b label}; jump when the named test holds)
 * <li>{@code l a d property} (read device d's property into a), {@code s d property v} (write v to it);
 * {@code get a i} and {@code put i b} (read and write memory place i)
 * <li>{@code define name value} gives a value a name
 * <li>{@code push a}, {@code pop a} and {@code peek a} work on a stack kept at the bottom of memory
 * <li>{@code alias name d3} or {@code alias name r0} names a device or a register; {@code db} is d10
 * <li>{@code sleep s} pauses for s seconds; {@code yield} ends the tick; {@code stop} halts
 * </ul>
 *
 * A machine runs at most {@link #MOST_STEPS} lines a tick and a program may have at most
 * {@link #MOST_LINES} lines; memory has {@link #MEMORY} places.
 */
public final class LogicProgram {

    private LogicProgram() {
    }

    /** Number of registers. */
    public static final int REGISTERS = 20;
    /** Number of device addresses d0..d9. */
    public static final int DEVICES = 10;
    /** The device address of {@code db}. */
    public static final int SELF = 10;

    /** Memory places, shared by the stack and {@code get}/{@code put}. */
    public static final int MEMORY = 500;

    /** The most lines a program may have; more is refused. */
    public static final int MOST_LINES = 200;

    /** Lines a machine runs in one tick; labels and empty lines are free. */
    public static final int MOST_STEPS = 100;

    /** Twenty ticks to the second; sleep reads seconds. */
    public static final int SECOND_TICKS = 20;

    /** Values are clamped to plus or minus this limit. */
    public static final double MOST = 1_000_000_000_000_000D;

    /** The error codes a program can stop with. */
    public static final String UNKNOWN = "unknown", OPERAND = "operand", NO_DEVICE = "no_device",
            NO_READING = "no_reading", NO_SETTING = "no_setting", NOTHING = "nothing", NO_LABEL = "no_label",
            MEMORY_FULL = "memory_full", MEMORY_EMPTY = "memory_empty", OUT_OF_MEMORY = "out_of_memory",
            TOO_LONG = "too_long";

    /** A parsed program: its lines of words, its labels, and the parse error if any. */
    public record Program(List<String[]> lines, Map<String, Integer> labels, String error, int errorLine) {
        /**
         * A Program can run only when error is empty; parse uses "" on success and an error code
         * otherwise.
         */
        public boolean sound() {
            return error.isEmpty();
        }
    }

    /** Counts the lines of a source, ignoring trailing blank ones. */
    public static int lineCount(String source) {
        if (source == null) {
            return 0;
        }
        // Carriage returns are dropped and trailing whitespace, including blank lines, is stripped
        // before counting, so "a\nb\n\n" counts 2; the -1 limit in split keeps empty middle lines,
        // so "a\n\nb" counts 3.
        String kept = source.replace("\r", "").stripTrailing();
        return kept.isEmpty() ? 0 : kept.split("\n", -1).length;
    }

    /** The written value: rounded to three decimals with trailing zeros trimmed; non-finite values print as 0. */
    public static String written(double value) {
        if (!Double.isFinite(value)) {
            return "0";
        }
        // Example: 1.23456 becomes Math.round(1234.56) = 1235, then 1.235; 2.0 stays 2.0.
        double rounded = Math.round(value * THOUSAND) / THOUSAND;
        // stripTrailingZeros turns 2.0 into "2", and toPlainString keeps large values out of
        // exponent notation, so 1e15 prints as all digits.
        return java.math.BigDecimal.valueOf(rounded).stripTrailingZeros().toPlainString();
    }

    private static final double THOUSAND = 1000D;

    /** All instruction names, sorted. */
    public static java.util.List<String> instructions() {
        // Builds a fresh sorted copy of the OPERANDS keys on each call, so callers may change the
        // returned list without touching the table.
        var words = new java.util.ArrayList<>(OPERANDS.keySet());
        words.sort(String::compareTo);
        return words;
    }

    /** Lex and label one source. A source past the line cap parses to an error. */
    public static Program parse(String source) {
        List<String[]> lines = new ArrayList<>();
        Map<String, Integer> labels = new HashMap<>();
        // A null source parses as zero lines, giving an empty but sound Program that stops on its
        // first tick; the -1 limit keeps trailing empty lines, which count toward MOST_LINES.
        String[] raw = source == null ? new String[0] : source.replace("\r", "").split("\n", -1);
        if (raw.length > MOST_LINES) {
            // A source over the cap is reported at line MOST_LINES + 1, that is 201, the first
            // line past the limit.
            return new Program(List.of(), Map.of(), TOO_LONG, MOST_LINES + 1);
        }
        for (int i = 0; i < raw.length; i++) {
            String line = raw[i];
            // Everything from the first # onward is a note, so a # anywhere ends the usable part
            // of the line.
            int note = line.indexOf('#');
            if (note >= 0) {
                line = line.substring(0, note);
            }
            String[] words = line.trim().isEmpty() ? new String[0] : line.trim().split("\\s+");
            // A label is a single word ending in a colon; a bare ":" is not a label and falls
            // through to the instruction check, where it is refused as UNKNOWN.
            if (words.length == 1 && words[0].endsWith(":") && words[0].length() > 1) {
                // Every raw line, blank ones included, adds exactly one entry to lines, so this
                // index equals the zero-based source line; a repeated label keeps its last
                // position.
                labels.put(words[0].substring(0, words[0].length() - 1).toLowerCase(Locale.ROOT), lines.size());
                // The label's own line is an empty entry, which tick skips without counting a
                // step.
                lines.add(new String[0]);
                continue;
            }
            if (words.length > 0) {
                // Only the instruction word is lower-cased here; operands keep their case and are
                // lower-cased when resolved.
                words[0] = words[0].toLowerCase(Locale.ROOT);
                Integer wanted = OPERANDS.get(words[0]);
                if (wanted == null) {
                    return new Program(List.of(), Map.of(), UNKNOWN, i + 1);
                }
                // wanted counts the words after the instruction, e.g. add needs 3, so "add r0 r1"
                // fails with OPERAND at its one-based line.
                if (words.length - 1 != wanted) {
                    return new Program(List.of(), Map.of(), OPERAND, i + 1);
                }
            }
            lines.add(words);
        }
        return new Program(lines, labels, "", 0);
    }

    /** What the machine holds between ticks. */
    public static final class State {
        public final double[] registers = new double[REGISTERS];
        public final double[] memory = new double[MEMORY];
        /**
         * Index into Program.lines of the next line to run; jumps in run overwrite it.
         */
        public int line;
        /**
         * Ticks still to skip; tick counts this down before running anything.
         */
        public int sleeping;
        /**
         * Number of stack entries, which is also the next free memory index for push;
         * memory[0..stack) holds the stack, and put may overwrite those places.
         */
        public int stack;
        public boolean stopped;
        /**
         * Error code and one-based line after a failure; empty and 0 otherwise.
         */
        public String error = "";
        public int errorLine;
        /**
         * Lower-cased name to lower-cased register or device word, written by alias and read by
         * named; resolution is one level only.
         */
        final Map<String, String> aliases = new HashMap<>();
        /**
         * Lower-cased name to value, written by define and consulted by number after registers.
         */
        final Map<String, Double> defines = new HashMap<>();

        /** Clears registers, memory, stack, position, halt, error, aliases and defines. */
        public void reset() {
            Arrays.fill(registers, 0D);
            Arrays.fill(memory, 0D);
            stack = 0;
            line = 0;
            sleeping = 0;
            stopped = false;
            error = "";
            errorLine = 0;
            aliases.clear();
            defines.clear();
        }

        /**
         * Stores the zero-based line index as a one-based errorLine, matching parse's numbering,
         * and halts.
         */
        void fail(String why, int at) {
            stopped = true;
            error = why;
            errorLine = at + 1;
        }
    }

    /** What a tick may touch outside the machine: linked devices. */
    public interface Devices {
        /**
         * Returns null when the device has no such reading, which run turns into NO_READING.
         */
        Double read(int device, String property);

        /**
         * False means the write was refused, which stops the program with NO_SETTING.
         */
        boolean write(int device, String property, double value);

        /**
         * Checked before every l and s; an unlinked device stops the program with NO_DEVICE.
         */
        boolean linked(int device);
    }

    private static final class Stop extends RuntimeException {
        final String why;

        Stop(String reason) {
            // No cause, suppression off and no stack trace written, so throwing a Stop for every
            // runtime error stays cheap; only why is read when tick catches it.
            super(reason, null, false, false);
            why = reason;
        }
    }

    /**
     * Instruction name to operand count, filled once in the static block; parse checks every line
     * against it and instructions lists its keys.
     */
    private static final Map<String, Integer> OPERANDS = new HashMap<>();

    static {
        for (String op : List.of("yield", "stop")) {
            OPERANDS.put(op, 0);
        }
        for (String op : List.of("j", "sleep", "push", "pop", "peek")) {
            OPERANDS.put(op, 1);
        }
        for (String op : List.of("move", "abs", "sqrt", "round", "floor", "ceil", "trunc", "exp", "log",
                "sin", "cos", "tan", "asin", "acos", "atan", "not", "beqz", "bnez", "get", "put", "alias", "define")) {
            OPERANDS.put(op, 2);
        }
        for (String op : List.of("add", "sub", "mul", "div", "mod", "min", "max", "pow", "atan2",
                "slt", "sgt", "sle", "sge", "seq", "sne", "and", "or",
                "beq", "bne", "blt", "bgt", "ble", "bge", "l", "s")) {
            OPERANDS.put(op, 3);
        }
    }

    /** Advance one tick: sleep counts down, then lines run until one yields, sleeps or stops,
     *  or until {@link #MOST_STEPS} lines have run. */
    public static void tick(Program program, State state, Devices devices) {
        // A stopped machine stays idle until its State is reset.
        if (state.stopped) {
            return;
        }
        // An unparsable program never runs; its parse error and line are copied so the state
        // reports them.
        if (!program.sound()) {
            state.stopped = true;
            state.error = program.error();
            state.errorLine = program.errorLine();
            return;
        }
        // A sleeping tick only counts down: with sleeping = 3, three ticks idle and lines run
        // again on the fourth.
        if (state.sleeping > 0) {
            state.sleeping--;
            return;
        }
        // step grows only for lines with words, so labels and blank lines are free, but every line
        // still advances state.line.
        for (int step = 0; step < MOST_STEPS; ) {
            // Falling past the last line halts without an error code, as does an empty program.
            if (state.line < 0 || state.line >= program.lines().size()) {
                state.stopped = true;
                return;
            }
            int at = state.line;
            String[] words = program.lines().get(at);
            // The next position is set before running, so a jump in run can overwrite it and a
            // line that yields or sleeps resumes at the following line next tick.
            state.line = at + 1;
            if (words.length == 0) {
                continue;
            }
            step++;
            try {
                // run returns false for yield, stop and sleep, which ends this tick; state.line
                // already points past that line.
                if (!run(words, program, state, devices)) {
                    return;
                }
            } catch (Stop stop) {
                // at is the failing line's index, which fail stores one-based.
                state.fail(stop.why, at);
                return;
            }
            if (state.stopped) {
                return;
            }
        }
    }

    /** Run one line. False ends the tick. */
    private static boolean run(String[] w, Program program, State state, Devices devices) {
        // Each case reads its operands from w by position; parse has already matched their count
        // to OPERANDS.
        switch (w[0]) {
            case "yield" -> {
                return false;
            }
            case "stop" -> {
                state.stopped = true;
                return false;
            }
            case "sleep" -> {
                // Seconds become ticks at SECOND_TICKS, rounded and kept at least 0, minus one
                // because the tick running sleep is the first spent. Example: sleep 1 gives 20 - 1
                // = 19, so 19 idle ticks pass and the next line runs 20 ticks later. sleep 0 or a
                // negative value gives -1, which acts like yield.
                state.sleeping = (int) Math.max(0L, Math.min(Integer.MAX_VALUE,
                        Math.round(number(w[1], state) * SECOND_TICKS))) - 1;
                return false;
            }
            case "alias" -> {
                String target = w[2].toLowerCase(Locale.ROOT);
                // The target must be a register or device word such as r3, d2 or db; it is taken
                // literally, not through existing aliases.
                if (register(target) < 0 && device(target) < 0) {
                    throw new Stop(OPERAND);
                }
                state.aliases.put(w[1].toLowerCase(Locale.ROOT), target);
            }
            case "define" -> {
                // The value is evaluated once, now; later changes to a register named here do not
                // change the define.
                state.defines.put(w[1].toLowerCase(Locale.ROOT), number(w[2], state));
            }
            case "move" -> set(w[1], number(w[2], state), state);
            case "abs", "sqrt", "round", "floor", "ceil", "trunc", "exp", "log", "sin", "cos", "tan", "asin",
                    "acos", "atan", "not" -> set(w[1], unary(w[0], number(w[2], state)), state);
            case "add", "sub", "mul", "div", "mod", "min", "max", "pow", "atan2", "slt", "sgt", "sle",
                    "sge", "seq", "sne", "and", "or" ->
                    set(w[1], binary(w[0], number(w[2], state), number(w[3], state)), state);
            case "j" -> state.line = target(w[1], program, state);
            case "beqz", "bnez" -> {
                double a = number(w[1], state);
                // Jumps when the zero test matches the instruction: beqz with a = 0 gives true ==
                // true, and bnez with a = 3 gives false == false; both jump.
                if ((a == 0D) == "beqz".equals(w[0])) {
                    state.line = target(w[2], program, state);
                }
            }
            case "beq", "bne", "blt", "bgt", "ble", "bge" -> {
                double a = number(w[1], state), b = number(w[2], state);
                boolean jump = switch (w[0]) {
                    case "beq" -> a == b;
                    case "bne" -> a != b;
                    case "blt" -> a < b;
                    case "bgt" -> a > b;
                    case "ble" -> a <= b;
                    // default is bge, the only remaining case.
                    default -> a >= b;
                };
                if (jump) {
                    state.line = target(w[3], program, state);
                }
            }
            case "push" -> {
                // The stack fills memory from index 0 upward; with stack at MEMORY every place is
                // in use.
                if (state.stack >= MEMORY) {
                    throw new Stop(MEMORY_FULL);
                }
                state.memory[state.stack++] = number(w[1], state);
            }
            case "pop", "peek" -> {
                if (state.stack <= 0) {
                    throw new Stop(MEMORY_EMPTY);
                }
                // peek reads the same top entry as pop but leaves stack unchanged.
                double top = state.memory[state.stack - 1];
                if ("pop".equals(w[0])) {
                    state.stack--;
                }
                set(w[1], top, state);
            }
            // place refuses a fractional or out-of-range index before memory is read.
            case "get" -> set(w[1], state.memory[place(number(w[2], state))], state);
            // put may write any place, including ones the stack is using.
            case "put" -> state.memory[place(number(w[1], state))] = number(w[2], state);
            case "l" -> {
                int d = linked(w[2], state, devices);
                // The property name is lower-cased before it reaches Devices, so L and l name the
                // same property.
                Double read = devices.read(d, w[3].toLowerCase(Locale.ROOT));
                if (read == null) {
                    throw new Stop(NO_READING);
                }
                set(w[1], held(read), state);
            }
            case "s" -> {
                int d = linked(w[1], state, devices);
                // The value comes from number, so it is already finite and within MOST.
                if (!devices.write(d, w[2].toLowerCase(Locale.ROOT), number(w[3], state))) {
                    throw new Stop(NO_SETTING);
                }
            }
            default -> throw new Stop(UNKNOWN);
        }
        return true;
    }

    /** A value the registers can hold: NaN becomes zero, everything else is clamped to plus or minus {@link #MOST}. */
    static double held(double value) {
        if (Double.isNaN(value)) {
            return 0D;
        }
        // Example: Infinity becomes MOST, -2e20 becomes -MOST, and NaN has already become 0.
        return Math.max(-MOST, Math.min(MOST, value));
    }

    private static double unary(String op, double a) {
        // Every result goes through held, so an oversized result such as tan 90, about 1.6e16, is
        // clamped to MOST.
        return held(switch (op) {
            case "abs" -> Math.abs(a);
            case "sqrt" -> {
                if (a < 0D) {
                    throw new Stop(OPERAND);
                }
                yield Math.sqrt(a);
            }
            // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
            case "round" -> Math.round(a);
            case "floor" -> Math.floor(a);
            case "ceil" -> Math.ceil(a);
            // Rounds toward zero: -2.7 gives -2 and 2.7 gives 2.
            case "trunc" -> a < 0D ? Math.ceil(a) : Math.floor(a);
            // The input is capped at 34, so the result is at most e^34, about 5.8e14, which is
            // below MOST.
            case "exp" -> Math.exp(Math.min(a, 34D));
            case "log" -> {
                if (a <= 0D) {
                    throw new Stop(OPERAND);
                }
                yield Math.log(a);
            }
            case "sin" -> Math.sin(Math.toRadians(a));
            case "cos" -> Math.cos(Math.toRadians(a));
            case "tan" -> Math.tan(Math.toRadians(a));
            // Inputs are clamped to [-1, 1], so asin and acos never give NaN; asin 2 gives 90.
            case "asin" -> Math.toDegrees(Math.asin(Math.max(-1D, Math.min(1D, a))));
            case "acos" -> Math.toDegrees(Math.acos(Math.max(-1D, Math.min(1D, a))));
            case "atan" -> Math.toDegrees(Math.atan(a));
            // not gives 1 for zero and 0 for anything else, negatives included.
            default -> a == 0D ? 1D : 0D;
        });
    }

    private static double binary(String op, double a, double b) {
        return held(switch (op) {
            case "add" -> a + b;
            case "sub" -> a - b;
            case "mul" -> a * b;
            case "div" -> {
                if (b == 0D) {
                    throw new Stop(NOTHING);
                }
                yield a / b;
            }
            case "mod" -> {
                if (b == 0D) {
                    throw new Stop(NOTHING);
                }
                double m = a % b;
                // Moves the result into [0, |b|): -7 mod 3 gives -1 + 3 = 2, and 7 mod -3 gives 1.
                yield m < 0D ? m + Math.abs(b) : m;
            }
            case "min" -> Math.min(a, b);
            case "max" -> Math.max(a, b);
            // pow can give NaN, e.g. pow -8 0.5, which held stores as 0.
            case "pow" -> Math.pow(a, b);
            // a is the y argument and b the x argument of Math.atan2, with the result in degrees:
            // atan2 1 1 gives 45.
            case "atan2" -> Math.toDegrees(Math.atan2(a, b));
            case "slt" -> a < b ? 1D : 0D;
            case "sgt" -> a > b ? 1D : 0D;
            case "sle" -> a <= b ? 1D : 0D;
            case "sge" -> a >= b ? 1D : 0D;
            case "seq" -> a == b ? 1D : 0D;
            case "sne" -> a != b ? 1D : 0D;
            case "and" -> a != 0D && b != 0D ? 1D : 0D;
            // or gives 0 only when both values are zero.
            default -> a == 0D && b == 0D ? 0D : 1D;
        });
    }

    /** A memory place must be a whole number inside the machine's memory. */
    private static int place(double at) {
        // Example: 499 is accepted, 500 and -1 are out of range, and 2.5 is not whole; each of
        // these stops with OUT_OF_MEMORY.
        if (at < 0D || at >= MEMORY || at != Math.floor(at)) {
            throw new Stop(OUT_OF_MEMORY);
        }
        return (int) at;
    }

    /** {@code r0}..{@code r19}; anything else is no register. */
    static int register(String word) {
        if (word.length() < 2 || word.charAt(0) != 'r') {
            return -1;
        }
        try {
            // parseInt also accepts a leading plus sign and zeros, so r+3 and r03 both name
            // register 3, while r-1 and r20 are refused.
            int n = Integer.parseInt(word.substring(1));
            return n >= 0 && n < REGISTERS ? n : -1;
        } catch (NumberFormatException notOne) {
            return -1;
        }
    }

    /** {@code d0}..{@code d9}; {@code db} is {@link #SELF}. Any other word is no device. */
    static int device(String word) {
        if ("db".equals(word)) {
            return SELF;
        }
        if (word.length() == 2 && word.charAt(0) == 'd') {
            // Only the second character is checked, so d0..d9 map to 0..9 and any other character
            // falls outside that range and is refused.
            int n = word.charAt(1) - '0';
            return n >= 0 && n < DEVICES ? n : -1;
        }
        return -1;
    }

    /** The lower-cased word, or what it is aliased to. */
    private static String named(String word, State state) {
        String lower = word.toLowerCase(Locale.ROOT);
        // Aliases are resolved one level deep and before registers and defines, so an alias hides
        // a define of the same name.
        String aliased = state.aliases.get(lower);
        return aliased == null ? lower : aliased;
    }

    /** A register's value, a defined name's value, or a finite literal number. */
    static double number(String word, State state) {
        // Lookup order is register, then define, then literal, so a define named like a register,
        // such as r0, is never reached.
        String name = named(word, state);
        int r = register(name);
        if (r >= 0) {
            return state.registers[r];
        }
        Double defined = state.defines.get(name);
        if (defined != null) {
            return defined;
        }
        double value;
        try {
            // Double.parseDouble accepts forms such as 1e3 and -0.5; Infinity and NaN parse but
            // are refused below.
            value = Double.parseDouble(name);
        } catch (NumberFormatException notANumber) {
            throw new Stop(OPERAND);
        }
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new Stop(OPERAND);
        }
        // A literal beyond MOST is clamped: 1e20 reads as 1e15.
        return held(value);
    }

    private static void set(String word, double value, State state) {
        // The destination must resolve to a register; a literal, define or device word stops with
        // OPERAND.
        int r = register(named(word, state));
        if (r < 0) {
            throw new Stop(OPERAND);
        }
        state.registers[r] = held(value);
    }

    private static int linked(String word, State state, Devices devices) {
        // A word that is no device is an OPERAND error, while a valid but unlinked device is
        // NO_DEVICE.
        int d = device(named(word, state));
        if (d < 0) {
            throw new Stop(OPERAND);
        }
        if (!devices.linked(d)) {
            throw new Stop(NO_DEVICE);
        }
        return d;
    }

    private static int target(String word, Program program, State state) {
        // Labels are looked up by the lower-cased word itself, ahead of aliases, registers and
        // defines.
        Integer label = program.labels().get(word.toLowerCase(Locale.ROOT));
        if (label != null) {
            return label;
        }
        double line;
        try {
            // Otherwise the word is a line index given as a number, register or define, and any
            // failure to read it becomes NO_LABEL. Example: with r0 = 4, j r0 continues at index
            // 4, the fifth source line.
            line = number(word, state);
        } catch (Stop notANumber) {
            throw new Stop(NO_LABEL);
        }
        // The index must be whole and inside the program, so 3.5, or a value equal to the line
        // count, is refused.
        if (line < 0D || line >= program.lines().size() || line != Math.floor(line)) {
            throw new Stop(NO_LABEL);
        }
        return (int) line;
    }
}
