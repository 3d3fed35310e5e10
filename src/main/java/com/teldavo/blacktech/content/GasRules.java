/*
 * Pure static gas calculations, with no mutable state; every lookup table is built once into an
 * unmodifiable map when the class loads. A space-separated world-air string is parsed into
 * WorldAir, and raw gas amounts are normalised into ppm shares that sum to exactly a million.
 * choose() then picks one Reading from a room, place, reported-world or default-Earth source. From
 * that Reading plus Limits, the later methods derive the breathing verdict, oxygen and carbon
 * dioxide hazards, flammability, ignition, pressure strain and the combined Dangers. The text
 * helpers at the end turn those numbers into display strings.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 气体成分、压强与危险判断的纯计算规则。
 */
public final class GasRules {
    /**
     * Never instantiated; every member is static.
     */
    private GasRules() {
    }

    public static final String KEY_PRESSURE = "RealmExpansionRoomPressure";
    public static final String KEY_PLACE_AIR = "VoidIncursionPlaceAir";
    public static final String KEY_PLACE_AT = "VoidIncursionPlaceAt";
    public static final String KEY_WORLD_AIR = "TeldavoWorldAir";
    public static final String KEY_WORLD_AIR_AT = "TeldavoWorldAirAt";
    public static final String KEY_CAPACITY = "RealmExpansionRoomCapacity";
    public static final String KEY_OUTSIDE = "RealmExpansionRoomOutside";
    public static final String KEY_TEMPERATURE = "RealmExpansionRoomTemperature";
    public static final String KEY_OUTSIDE_TEMPERATURE = "RealmExpansionRoomOutsideTemperature";

    /**
     * Place codes read by choose(): a fresh PLACE_VACUUM forces a VACUUM reading, and a fresh
     * PLACE_FOUL gives UNKNOWN only when no world air was reported.
     */
    public static final int PLACE_AIR = 0;
    public static final int PLACE_FOUL = 1;
    public static final int PLACE_VACUUM = 2;
    /**
     * Maximum age for fresh(), inclusive, in the same units as its at and now arguments: at 100 is
     * fresh at now 140 but not at now 141.
     */
    public static final int FRESH = 40;

    public static final String TELL_AIR = "world_air";

    /** 标准大气压，Pa。 */
    public static final double ATMOSPHERE = 101_325.0;
    /**
     * The total every ppm() result is made to reach exactly, and the divisor that partial() uses
     * to turn shares into fractions.
     */
    public static final int MILLION = 1_000_000;

    /** 相对原子质量，单位 u。 */
    public static final Map<String, Double> ATOMIC_WEIGHTS = table(
            "H", 1.008, "He", 4.0026, "C", 12.011, "N", 14.007, "O", 15.999, "F", 18.998,
            "Ne", 20.18, "S", 32.06, "Cl", 35.45, "Ar", 39.95, "Kr", 83.798, "Xe", 131.29);

    /** 气体名到化学式。 */
    public static final Map<String, String> FORMULAS = names(
            "nitrogen", "N2",
            "oxygen", "O2",
            "argon", "Ar",
            "carbon_dioxide", "CO2",
            "neon", "Ne",
            "helium", "He",
            "methane", "CH4",
            "krypton", "Kr",
            "hydrogen", "H2",
            "xenon", "Xe",
            "water_vapour", "H2O",
            "ammonia", "NH3",
            "sulfur_dioxide", "SO2",
            "carbon_monoxide", "CO",
            "hydrogen_sulfide", "H2S",
            "ozone", "O3",
            "nitrous_oxide", "N2O",
            "hydrogen_chloride", "HCl",
            "hydrogen_fluoride", "HF",
            "chlorine", "Cl2",
            "nitrogen_dioxide", "NO2",
            "hydrogen_cyanide", "HCN",
            "phosgene", "COCl2",
            "carbonyl_sulfide", "COS");

    /** 地球空气成分（ppm）。 */
    public static final Map<String, Double> EARTH = table(
            "nitrogen", 780_840.0, "oxygen", 209_460.0, "argon", 9_340.0,
            "carbon_dioxide", 400.0, "neon", 18.18, "helium", 5.24,
            "methane", 1.87, "krypton", 1.14, "hydrogen", 0.55, "xenon", 0.087,
            "water_vapour", 2_500.0);

    /** 氧分压至少这么多（Pa）才可呼吸。 */
    public static final double OXYGEN_BREATHABLE = 10_000.0;
    /** 总压低于这个数（Pa）就算太稀薄。 */
    public static final double THIN = 1_000.0;

    /** 二氧化碳分压（Pa）的两档警戒线。 */
    public static final double CO2_HEAVY = 1_000.0;
    public static final double CO2_POISON = 4_000.0;
    /**
     * Oxygen partial pressure in Pa at or above which oxygenToxic() reports true.
     */
    public static final double OXYGEN_TOXIC = 162_120.0;
    /**
     * Percentage compared against strain(); a strain of 80 or more counts as straining.
     */
    public static final double STRAINING = 80.0;

    /** 冰点，K。 */
    public static final double FREEZING = 273.15;

    /** 沸点，K。 */
    public static final double SCALDING = 373.15;

    /** 各气在一个标准大气压下的致命浓度（ppm）。 */
    public static final Map<String, Double> DEADLY_PPM = table(
            "carbon_monoxide", 1_200.0, "sulfur_dioxide", 100.0, "ammonia", 300.0,
            "hydrogen_sulfide", 100.0, "ozone", 5.0, "hydrogen_chloride", 50.0,
            "hydrogen_fluoride", 30.0, "chlorine", 10.0, "nitrogen_dioxide", 13.0,
            "hydrogen_cyanide", 50.0, "phosgene", 2.0,
            "qi_dissolving_miasma", 100.0, "immortal_bane_miasma", 10.0);

    /**
     * 可燃物。爆炸下/上限 % 与最低着火氧量 % 及常压自燃温度 K。
     */
    public record Fuel(double lowest, double highest, double oxygen, double lightsAt) {
    }

    /**
     * Keys must match the gas names used in ppm maps, because burning() only considers gases found
     * here and lit() relies on every name it receives being a key.
     */
    public static final Map<String, Fuel> FUELS = fuels();

    private static Map<String, Fuel> fuels() {
        var out = new LinkedHashMap<String, Fuel>();
        out.put("methane", new Fuel(5, 15, 12, 810));
        out.put("hydrogen", new Fuel(4, 75, 5, 858));
        out.put("carbon_monoxide", new Fuel(12.5, 74, 5.5, 882));
        out.put("hydrogen_sulfide", new Fuel(4, 46, 7.5, 505));
        out.put("ammonia", new Fuel(15, 28, 15, 924));
        return Collections.unmodifiableMap(out);
    }

    /** 列表最多列出这么多项。 */
    public static final int MOST_LISTED = 10;

    /** 读数来源。 */
    public static final int ROOM = 1;
    /**
     * Reading kinds set by choose() and dangers(); verdict() treats only VACUUM specially by kind,
     * while UNKNOWN readings carry no gases and fail the emptiness check instead.
     */
    public static final int OPEN = 2;
    public static final int VACUUM = 3;
    public static final int UNKNOWN = 4;

    /** 器械自己判呼吸的四个结论。 */
    public static final int NO_AIR = 0;
    /**
     * Return codes of verdict(), ordered from worst to best.
     */
    public static final int TOO_THIN = 1;
    public static final int NO_OXYGEN = 2;
    public static final int BREATHABLE = 3;

    /** 化学式拆成各元素的原子数。大写字母开个新元素。 */
    public static Map<String, Integer> atoms(String formula) {
        // Each token is an uppercase letter, any following lowercase letters, then an optional
        // count, and repeated symbols are summed: "COCl2" gives C=1, O=1, Cl=2. A token that
        // starts with anything other than an uppercase letter, such as "h2" or "2H", makes the
        // whole result empty. A digit run too large for an int makes Integer.parseInt throw.
        var out = new LinkedHashMap<String, Integer>();
        if (formula == null) {
            return out;
        }
        int i = 0;
        while (i < formula.length()) {
            char c = formula.charAt(i);
            if (!Character.isUpperCase(c)) {
                return new LinkedHashMap<>();
            }
            int end = i + 1;
            while (end < formula.length() && Character.isLowerCase(formula.charAt(end))) {
                end++;
            }
            String symbol = formula.substring(i, end);
            int digit = end;
            while (digit < formula.length() && Character.isDigit(formula.charAt(digit))) {
                digit++;
            }
            int count = digit > end ? Integer.parseInt(formula.substring(end, digit)) : 1;
            out.merge(symbol, count, Integer::sum);
            i = digit;
        }
        return out;
    }

    /**
     * Sums each atom weight times its count; "carbon_dioxide" gives 12.011 + 2 × 15.999 = 44.009.
     * It returns 0 for a gas missing from FORMULAS, for an element missing from ATOMIC_WEIGHTS, or
     * for a malformed formula whose atom map is empty.
     */
    public static double molarMass(String gas) {
        String formula = FORMULAS.get(gas);
        if (formula == null) {
            return 0;
        }
        double mass = 0;
        for (var atom : atoms(formula).entrySet()) {
            Double weight = ATOMIC_WEIGHTS.get(atom.getKey());
            if (weight == null) {
                return 0;
            }
            mass += weight * atom.getValue();
        }
        return mass;
    }

    /** 化学式，数字换成下标。 */
    public static String formula(String gas) {
        // Digits are shifted onto the subscript block by their offset from '₀', so "CH4" becomes
        // "CH₄". Unknown gases fall back to their name with underscores turned into spaces, and
        // null gives an empty string.
        String formula = FORMULAS.get(gas);
        if (formula == null) {
            return gas == null ? "" : gas.replace('_', ' ');
        }
        StringBuilder out = new StringBuilder();
        for (char c : formula.toCharArray()) {
            out.append(Character.isDigit(c) ? (char) ('₀' + (c - '0')) : c);
        }
        return out.toString();
    }

    /**
     * 格式：{@code 维度 总压 气 份额 ...}。名字不合规或份额不为正的气滤掉。
     */
    public record WorldAir(String world, double pressure, Map<String, Double> gases) {
    }

    /**
     * For example "a:b 500 oxygen 1 nitrogen 3" gives world "a:b", 500 Pa and two gases. The first
     * token must contain ':' somewhere after its first character. A zero pressure is accepted, and
     * choose() later reads it as vacuum. A trailing token without a share is ignored, and a
     * repeated gas keeps its last share.
     */
    public static WorldAir worldAir(String word) {
        if (word == null) {
            return null;
        }
        String[] parts = word.trim().split("\\s+");
        if (parts.length < 2 || parts[0].indexOf(':') <= 0) {
            return null;
        }
        double pressure = number(parts[1]);
        if (pressure < 0 || !Double.isFinite(pressure)) {
            return null;
        }
        var gases = new LinkedHashMap<String, Double>();
        for (int i = 2; i + 1 < parts.length; i += 2) {
            double share = number(parts[i + 1]);
            if (!named(parts[i]) || share <= 0 || !Double.isFinite(share)) {
                continue;
            }
            gases.put(parts[i], share);
        }
        return new WorldAir(parts[0], pressure, Collections.unmodifiableMap(gases));
    }

    /**
     * Unparseable text becomes NaN, so callers can reject it with their isFinite and comparison
     * checks instead of catching exceptions.
     */
    static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException notOne) {
            return Double.NaN;
        }
    }

    /**
     * Accepts lowercase words joined by single underscores: "carbon_dioxide" passes, while "CO2",
     * "_a" and "a__b" fail.
     */
    public static boolean named(String gas) {
        return gas != null && gas.matches("[a-z]+(_[a-z]+)*");
    }

    /**
     * 各分量换成百万分之一，用最大余数法补齐，使总和恰好为百万。
     */
    public static Map<String, Integer> ppm(Map<String, Double> amounts) {
        // Only positive, finite amounts count, and the output keeps their input order. Each share
        // is floored, then the missing units go out one at a time by largest remainder. With
        // amounts 1, 1 and 1, each exact share is 333333.33 and floors to 333333, leaving 1 unit,
        // which goes to the first gas on the tie.
        var out = new LinkedHashMap<String, Integer>();
        if (amounts == null) {
            return out;
        }
        double sum = 0;
        for (double v : amounts.values()) {
            if (v > 0 && Double.isFinite(v)) {
                sum += v;
            }
        }
        if (sum <= 0) {
            return out;
        }
        var names = new ArrayList<String>();
        var rests = new ArrayList<Double>();
        long given = 0;
        for (var gas : amounts.entrySet()) {
            double v = gas.getValue();
            if (v <= 0 || !Double.isFinite(v)) {
                continue;
            }
            double exact = v / sum * MILLION;
            int whole = (int) Math.floor(exact);
            out.put(gas.getKey(), whole);
            given += whole;
            names.add(gas.getKey());
            rests.add(exact - whole);
        }
        // 余量按余数从大到小分出，余数相同按出现次序。
        var order = new ArrayList<Integer>();
        for (int i = 0; i < names.size(); i++) {
            order.add(i);
        }
        order.sort((a, b) -> {
            int byRest = Double.compare(rests.get(b), rests.get(a));
            return byRest != 0 ? byRest : Integer.compare(a, b);
        });
        // Every floor loses less than one unit, so left is below the gas count; the index still
        // wraps so the loop always ends.
        long left = MILLION - given;
        int i = 0;
        while (left > 0 && !order.isEmpty()) {
            String name = names.get(order.get(i));
            out.put(name, out.get(name) + 1);
            left--;
            i = (i + 1) % order.size();
        }
        return out;
    }

    /**
     * pressure is in Pa, and ppm holds integer shares that are not re-normalised here.
     */
    public record Reading(int kind, double pressure, Map<String, Integer> ppm) {
    }

    /**
     * Requires a recorded, positive timestamp that is not in the future and at most FRESH old.
     */
    public static boolean fresh(boolean written, long at, long now) {
        return written && at > 0 && at <= now && now - at <= FRESH;
    }

    /**
     * The live air is used only when it describes the requested world; otherwise the reported
     * value is returned, which may be null.
     */
    public static WorldAir worldAirOf(String world, WorldAir live, WorldAir told) {
        return live != null && world != null && world.equals(live.world()) ? live : told;
    }

    /**
     * 挑出该用的读数：房间、真空、所报世界空气，或默认的地球空气。
     */
    public static Reading choose(
            boolean roomFresh, Map<String, Integer> roomPpm, boolean pressureTold, int roomPressure,
            boolean placeFresh, int place, WorldAir told
    ) {
        // 房间读数优先。
        if (roomFresh) {
            // A fresh room overrides every other source. A null or empty gas map yields a ROOM
            // reading at 0 Pa, which verdict() treats as no air. An untold pressure defaults to
            // one atmosphere, and a negative one is clamped to 0.
            var gases = roomPpm == null ? Map.<String, Integer>of() : roomPpm;
            if (gases.isEmpty()) {
                return new Reading(ROOM, 0, Map.of());
            }
            return new Reading(
                    ROOM, pressureTold ? Math.max(0, roomPressure) : ATMOSPHERE, gases);
        }
        // A fresh vacuum place outranks reported world air, but not a fresh room.
        if (placeFresh && place == PLACE_VACUUM) {
            return new Reading(VACUUM, 0, Map.of());
        }
        if (told != null) {
            // The negated comparison also catches a NaN pressure; reported air with no pressure or
            // no gases counts as vacuum.
            if (!(told.pressure() > 0) || told.gases().isEmpty()) {
                return new Reading(VACUUM, 0, Map.of());
            }
            return new Reading(OPEN, told.pressure(), ppm(told.gases()));
        }
        if (placeFresh && place == PLACE_FOUL) {
            return new Reading(UNKNOWN, 0, Map.of());
        }
        // 什么都不知道时按地球空气算。
        return new Reading(OPEN, ATMOSPHERE, ppm(EARTH));
    }

    /** 某气的分压。 */
    public static double partial(Reading reading, String gas) {
        // Pressure times share over a million: Earth air gives 101325 × 209460 / 1e6 ≈ 21223 Pa of
        // oxygen. A missing gas or a null reading gives 0.
        if (reading == null) {
            return 0;
        }
        Integer share = reading.ppm().get(gas);
        return share == null ? 0 : reading.pressure() * share / MILLION;
    }

    /** 份额大的在前，同分按名字字母序。 */
    public static List<Map.Entry<String, Integer>> largestFirst(Map<String, Integer> ppm) {
        // Sorts a new list, leaving the map itself unchanged; the name tie-break makes the order
        // deterministic.
        var out = new ArrayList<>(ppm.entrySet());
        out.sort((a, b) -> {
            int by = Integer.compare(b.getValue(), a.getValue());
            return by != 0 ? by : a.getKey().compareTo(b.getKey());
        });
        return out;
    }

    /**
     * 呼吸判断。
     */
    public static int verdict(Reading reading) {
        // The checks run in order of no air, then too thin, then oxygen. The default Earth reading
        // has about 21223 Pa of oxygen, which meets OXYGEN_BREATHABLE, so it is BREATHABLE.
        if (reading == null || reading.kind() == VACUUM || reading.ppm().isEmpty() || !(reading.pressure() > 0)) {
            return NO_AIR;
        }
        if (reading.pressure() < THIN) {
            return TOO_THIN;
        }
        return partial(reading, "oxygen") >= OXYGEN_BREATHABLE ? BREATHABLE : NO_OXYGEN;
    }

    /** 氧分压过高。 */
    public static boolean oxygenToxic(Reading reading) {
        return partial(reading, "oxygen") >= OXYGEN_TOXIC;
    }

    /** 0 正常，1 偏高，2 中毒。 */
    public static int carbonDioxide(Reading reading) {
        // Default Earth air has 400 ppm at one atmosphere, about 40.5 Pa, which is below both
        // thresholds, so it returns 0.
        double co2 = partial(reading, "carbon_dioxide");
        return co2 >= CO2_POISON ? 2 : co2 >= CO2_HEAVY ? 1 : 0;
    }

    /**
     * The gases of DEADLY_PPM present at a deadly dose, in largestFirst order. The table holds
     * shares at one atmosphere, so each is compared as a partial pressure: chlorine at 10 ppm is
     * deadly from about 1.01 Pa, so 20 ppm at one atmosphere is deadly but 20 ppm at a quarter
     * atmosphere is not. A null reading lists none.
     */
    public static List<String> deadly(Reading reading) {
        var out = new ArrayList<String>();
        if (reading == null) {
            return out;
        }
        for (var gas : largestFirst(reading.ppm())) {
            Double share = DEADLY_PPM.get(gas.getKey());
            if (share != null && partial(reading, gas.getKey()) >= ATMOSPHERE * share / MILLION) {
                out.add(gas.getKey());
            }
        }
        return out;
    }

    /**
     * 已在可燃范围内的气，与补进氧气后才可燃的气。
     */
    public record Burning(List<String> flammable, List<String> waiting) {
    }

    /**
     * Works in volume percent, where ppm / 10000 gives the percent, and pressure only has to be
     * positive. For example methane at 10% with oxygen at 18.9% lies within 5–15 and meets 12%
     * oxygen, so it is flammable. Both lists follow largestFirst order, and a gas is placed in at
     * most one of them.
     */
    public static Burning burning(Reading reading) {
        var flammable = new ArrayList<String>();
        var waiting = new ArrayList<String>();
        if (reading == null || !(reading.pressure() > 0)) {
            return new Burning(flammable, waiting);
        }
        double oxygen = reading.ppm().getOrDefault("oxygen", 0) * 100.0 / MILLION;
        for (var gas : largestFirst(reading.ppm())) {
            Fuel fuel = FUELS.get(gas.getKey());
            if (fuel == null) {
                continue;
            }
            double share = gas.getValue() * 100.0 / MILLION;
            if (share >= fuel.lowest() && share <= fuel.highest() && oxygen >= fuel.oxygen()) {
                flammable.add(gas.getKey());
                continue;
            }
            if (oxygenWouldLight(fuel, share, oxygen)) {
                waiting.add(gas.getKey());
            }
        }
        return new Burning(flammable, waiting);
    }

    /**
     * 补进纯氧后，能否在不稀释到爆炸下限以下的前提下进入可燃范围。
     */
    public static boolean oxygenWouldLight(Fuel fuel, double share, double oxygen) {
        // Adding x parts of pure oxygen to 100 parts of mix dilutes the fuel to 100·share/(100+x).
        // Staying at or above the lower limit caps x at most, while reaching the upper limit and
        // the oxygen minimum set least. Methane at 30% with 14% oxygen gives most = 500 and least
        // = 100, so it returns true. A share below the lower limit can only be diluted further.
        // fuel.oxygen < 100 keeps the divisor non-zero.
        if (fuel == null || !(share >= fuel.lowest()) || !(fuel.oxygen() < 100)) {
            return false;
        }
        double most = 100 * share / fuel.lowest() - 100;
        double least = Math.max(
                0, Math.max(100 * share / fuel.highest() - 100,
                100 * (fuel.oxygen() - oxygen) / (100 - fuel.oxygen())));
        return least <= most;
    }

    /** 负值表示未知。 */
    public record Limits(double capacity, double outside, double kelvin) {
    }

    /**
     * Sentinel where every field is -1, meaning unknown.
     */
    public static final Limits UNTOLD = new Limits(-1, -1, -1);

    /**
     * Capacity and temperature must be positive to count, while an outside pressure of 0 is kept
     * as known.
     */
    public static Limits limits(
            boolean capacityTold, int capacity, boolean outsideTold, int outside,
            boolean kelvinTold, int kelvin
    ) {
        return new Limits(
                capacityTold && capacity > 0 ? capacity : UNTOLD.capacity(),
                outsideTold && outside >= 0 ? outside : UNTOLD.outside(),
                kelvinTold && kelvin > 0 ? kelvin : UNTOLD.kelvin());
    }

    /** 内外压差占容量的百分比，未知时为 -1。 */
    public static double strain(double pressure, Limits limits) {
        // For pressure 150000, outside 101325 and capacity 50000, |48675| / 50000 × 100 = 97.35,
        // which is straining. Unknown inputs return -1, which straining() sees as below the
        // threshold.
        if (limits == null || !(limits.capacity() > 0) || limits.outside() < 0 || !(pressure >= 0)) {
            return -1;
        }
        return Math.abs(pressure - limits.outside()) / limits.capacity() * 100;
    }

    public static boolean straining(double strain) {
        return strain >= STRAINING;
    }

    /**
     * An untold outside pressure is -1, so it never exceeds a non-negative pressure.
     */
    public static boolean pressedIn(double pressure, Limits limits) {
        return limits != null && limits.outside() > pressure;
    }

    /**
     * An untold temperature is -1, so it is never scalding.
     */
    public static boolean scalding(Limits limits) {
        return limits != null && limits.kelvin() >= SCALDING;
    }

    /**
     * 温度已达自燃点的可燃气与回燃气。
     */
    public record Lit(List<String> igniting, List<String> backdraft) {
    }

    /**
     * Splits burning() results by temperature: flammable gases at or above their lightsAt go to
     * igniting, and waiting gases that hot go to backdraft. An unknown temperature gives two empty
     * lists.
     */
    public static Lit lit(Reading reading, Limits limits) {
        var igniting = new ArrayList<String>();
        var backdraft = new ArrayList<String>();
        if (reading == null || limits == null || !(limits.kelvin() > 0)) {
            return new Lit(igniting, backdraft);
        }
        Burning burning = burning(reading);
        for (var fuel : burning.flammable()) {
            if (limits.kelvin() >= FUELS.get(fuel).lightsAt()) {
                igniting.add(fuel);
            }
        }
        for (var fuel : burning.waiting()) {
            if (limits.kelvin() >= FUELS.get(fuel).lightsAt()) {
                backdraft.add(fuel);
            }
        }
        return new Lit(igniting, backdraft);
    }

    public record Dangers(boolean straining, boolean scalding, boolean fire) {
    }

    /**
     * Shared all-false result returned for stale data.
     */
    public static final Dangers SAFE = new Dangers(false, false, false);

    public static Dangers dangers(
            boolean fresh, boolean sealed, Map<String, Integer> gases, boolean pressureTold, int pressure, Limits limits
    ) {
        if (!fresh) {
            return SAFE;
        }
        // An untold pressure defaults to one atmosphere only when gases exist, so an empty room
        // stays at 0 Pa.
        var air = gases == null ? Map.<String, Integer>of() : gases;
        Reading reading = new Reading(
                ROOM, pressureTold ? Math.max(0, pressure) : air.isEmpty() ? 0 : ATMOSPHERE, air);
        // Strain is checked only for a sealed room with a told pressure.
        boolean straining = sealed && pressureTold && straining(strain(reading.pressure(), limits));
        // Any flammable mix counts as fire whatever the temperature; igniting is a subset of
        // flammable, so only backdraft adds to it.
        boolean fire = !burning(reading).flammable().isEmpty() || !lit(reading, limits).backdraft().isEmpty();
        return new Dangers(straining, scalding(limits), fire);
    }

    /**
     * ppm 转成文字，100 ppm 起用百分比。
     */
    public static String shareText(int ppm) {
        // Shares from 100 ppm up are shown as percent with two decimals: 100 gives "0.01%" and
        // 209460 gives "20.95%". Smaller negative values are clamped to "0 ppm".
        if (ppm >= 100) {
            return String.format(Locale.ROOT, "%.2f%%", ppm / 10_000.0);
        }
        return Math.max(0, ppm) + " ppm";
    }

    /**
     * Picks the largest unit the value reaches: 101325 gives "101.3 kPa" and 0.5 gives "0.50 Pa".
     * Negative input is clamped to 0.
     */
    public static String pressureText(double pascals) {
        double p = Math.max(0, pascals);
        if (p >= 1_000_000) {
            return String.format(Locale.ROOT, "%.1f MPa", p / 1_000_000);
        }
        if (p >= 1_000) {
            return String.format(Locale.ROOT, "%.1f kPa", p / 1_000);
        }
        if (p >= 1) {
            return String.format(Locale.ROOT, "%.0f Pa", p);
        }
        return String.format(Locale.ROOT, "%.2f Pa", p);
    }

    /**
     * Rounds half up after the offset, so 373.15 gives "100".
     */
    public static String celsiusText(double kelvin) {
        return Long.toString(Math.round(kelvin - 273.15));
    }

    public static String kelvinText(double kelvin) {
        return Long.toString(Math.round(kelvin));
    }

    /**
     * The unknown strain of -1 is clamped and shows as "0%".
     */
    public static String strainText(double strain) {
        return Math.round(Math.max(0, strain)) + "%";
    }

    /**
     * Non-positive masts, including the 0 that molarMass() returns for unknown gases, show as "-".
     */
    public static String massText(double grams) {
        return grams > 0 ? String.format(Locale.ROOT, "%.2f", grams) : "-";
    }

    /**
     * Arguments alternate between a String name and a Number, and a trailing unpaired argument is
     * ignored. A wrong type throws during class initialisation. Insertion order is preserved.
     */
    private static Map<String, Double> table(Object... pairs) {
        var out = new LinkedHashMap<String, Double>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            out.put((String) pairs[i], ((Number) pairs[i + 1]).doubleValue());
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Same pairing as table(), for name-to-formula strings.
     */
    private static Map<String, String> names(String... pairs) {
        var out = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            out.put(pairs[i], pairs[i + 1]);
        }
        return Collections.unmodifiableMap(out);
    }

}
