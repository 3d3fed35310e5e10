/*
 * Builds the furnace's melt table and its feed list from SubstanceRules.ALL when the class loads,
 * then supplies plain arithmetic for pricing feed and metering each pour. MELTS is filled first
 * and SOURCES is built from it, so each Source.melt is an index into MELTS, and the two static
 * initialisers must stay in that order. worth turns a source into millilitres using the clamped
 * ingot or pearl size. pour decides how much moves in one step and what it costs, and opens
 * decides whether a fluid may enter the buffer.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 熔炉的纯规则：可熔流体、供料标签及其份量，不依赖 {@code net.minecraft.world}，可以单独验证。
 */
public final class MeltRules {

    private MeltRules() {}

    /** 一种可熔流体及其温度（K）。 */
    public record Melt(String fluid, int kelvin) {}

    /**
     * 一条供料：标签 {@code tag}，供入第 {@code melt} 种熔流；{@code pearl} 为真时按珍珠计量，
     * 否则按锭计量；每 {@code per} 个供料折 {@code parts} 份。
     */
    public record Source(String tag, int melt, boolean pearl, int parts, int per) {}

    /** 参与熔化的标签形状。 */
    public static final List<String> SHAPES =
            List.of("ingots", "dusts", "plates", "raw_materials", "nuggets", "rods", "gears", "storage_blocks");

    /** {@link #SHAPES} 每一项的 {份数, 每多少个}。 */
    static final int[][] WORTH = {
            {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 9}, {1, 2}, {4, 1}, {9, 1}
    };

    /** 材料在标签中的别名。 */
    static final Map<String, java.util.List<String>> ALSO = Map.of("aluminium", java.util.List.of("aluminum"),
            "sulfur", java.util.List.of("sulphur"),
            "carbon", java.util.List.of("graphite"));

    /** 碳的额外供料：钻石。 */
    public static final String DIAMONDS = "forge:gems/diamond";

    /** 一份锭折合的流体量，毫升。 */
    public static final int INGOT_MB = 90;
    /**
     * worth clamps the ingot size to these bounds, so a configured 5 becomes 10 and 2000 becomes
     * 1000.
     */
    public static final int INGOT_MB_LEAST = 10;
    public static final int INGOT_MB_MOST = 1000;
    /** 一颗末影珍珠折合的流体量，毫升。 */
    public static final int PEARL_MB = 250;
    /**
     * worth clamps the pearl size to these bounds in the same way as the ingot size.
     */
    public static final int PEARL_MB_LEAST = 10;
    public static final int PEARL_MB_MOST = 1000;

    /** 每 tick 最多熔出的量，毫升。 */
    public static final int RATE = 10;
    public static final int RATE_LEAST = 1;
    public static final int RATE_MOST = 1000;

    /** 耗电量。 */
    public static final int POWER = 20;
    public static final int POWER_LEAST = 0;
    public static final int POWER_MOST = 10000;

    /** 每档温度的开尔文数。 */
    public static final int KELVIN_STEP = 1000;

    /** 缓冲容量，毫升。 */
    public static final long STORE = 4000L;

    /** 水银的流体名。 */
    public static final String MERCURY = "mercury";

    /** 液态末影的流体名。 */
    public static final String ENDER = "liquid_ender";

    /** 末影珍珠标签。 */
    public static final String PEARLS = "forge:ender_pearls";

    /** 所有可熔流体。 */
    public static final List<Melt> MELTS = melts();
    /** 所有供料。 */
    public static final List<Source> SOURCES = sources();

    /** 种类为 3 的物质，加上水银和液态末影。 */
    private static List<Melt> melts() {
        List<Melt> out = new ArrayList<>();
        // The loop keeps the order of SubstanceRules.ALL, so a fluid's index here follows its
        // place in that list; reordering that list renumbers every Source.melt.
        for (SubstanceRules.Substance s : SubstanceRules.ALL) {
            if (s.kind() == 3 || s.name().equals(MERCURY) || s.name().equals(ENDER)) {
                out.add(new Melt(s.name(), s.temperature()));
            }
        }
        return Collections.unmodifiableList(out);
    }

    /** 流体对应的材料名：去掉 molten_ 前缀；水银就是 mercury；其余为空串。 */
    public static String element(String fluid) {
        // The prefix check runs first, so molten_copper yields copper and a fluid named
        // molten_mercury would also yield mercury; any other name yields the empty string.
        if (fluid.startsWith("molten_")) return fluid.substring("molten_".length());
        return fluid.equals(MERCURY) ? "mercury" : "";
    }

    private static List<Source> sources() {
        List<Source> out = new ArrayList<>();
        for (int i = 0; i < MELTS.size(); i++) {
            String fluid = MELTS.get(i).fluid();
            // Ender is registered only as pearls and then skipped, because element has no material
            // name for it and would otherwise produce shape tags with no material.
            if (fluid.equals(ENDER)) {
                out.add(new Source(PEARLS, i, true, 1, 1));
                continue;
            }
            // Carbon also takes diamonds as one extra source worth one full ingot unit, on top of
            // its shape tags.
            if (element(fluid).equals("carbon")) {
                out.add(new Source(DIAMONDS, i, false, 1, 1));
            }
            // 材料名与它的别名都登记；水银只认粉。
            List<String> names = new ArrayList<>();
            names.add(element(fluid));
            // Aliases follow the real name, so aluminium produces forge:ingots/aluminium and then
            // forge:ingots/aluminum for each shape, both with the same worth.
            names.addAll(ALSO.getOrDefault(element(fluid), List.of()));
            for (int shape = 0; shape < SHAPES.size(); shape++) {
                // Mercury is therefore fed only through forge:dusts/mercury.
                if (fluid.equals(MERCURY) && !SHAPES.get(shape).equals("dusts")) continue;
                for (String name : names) {
                    out.add(new Source("forge:" + SHAPES.get(shape) + "/" + name, i, false,
                            WORTH[shape][0], WORTH[shape][1]));
                }
            }
        }
        return Collections.unmodifiableList(out);
    }

    /** 第 {@code index} 种熔流；越界为 {@code null}。 */
    public static Melt melt(int index) {
        // Negative and too-large indices both return null rather than throwing.
        return index < 0 || index >= MELTS.size() ? null : MELTS.get(index);
    }

    /** 流体 {@code fluid} 在 {@link #MELTS} 中的序号，没有则 -1。 */
    public static int ofFluid(String fluid) {
        // This is a linear scan that returns the first match.
        for (int i = 0; i < MELTS.size(); i++) if (MELTS.get(i).fluid().equals(fluid)) return i;
        return -1;
    }

    /** 一条供料折合的毫升数，至少 1。 */
    public static long worth(Source source, int ingotMb, int pearlMb) {
        // Pearl sources use the pearl size and all others use the ingot size, each clamped first.
        // At the default 90 mB, a nugget (1 part per 9) gives 90*1/9 = 10, a gear 360 and a
        // storage block 810. per is floored at 1 so the division cannot be by zero, and the outer
        // max keeps the result at least 1.
        long unit = source.pearl() ? clamp(pearlMb, PEARL_MB_LEAST, PEARL_MB_MOST)
                : clamp(ingotMb, INGOT_MB_LEAST, INGOT_MB_MOST);
        return Math.max(1, unit * source.parts() / Math.max(1, source.per()));
    }

    /** 温度折成的档数：每 1000 K 一档，向上取整，至少 1。 */
    public static int heatSteps(int kelvin) {
        // Negative temperatures count as 0, and 0 still gives one step; 1000 K gives one step,
        // 1001 K two and 2500 K three.
        return Math.max(1, (Math.max(0, kelvin) + 1000 - 1) / 1000);
    }

    /** 一次浇注的结果：熔出量和耗电。 */
    public record Poured(long poured, long fe) {}

    /**
     * @param open 还可接收的量
     * @param room 缓冲剩余空间
     * @param fe 可用能量
     * @param rate 速率上限
     * @param cost 每档耗电
     * @param kelvin 温度
     */
    public static Poured pour(long open, long room, long fe, long rate, long cost, int kelvin) {
        // The cost per step is floored at 0 and multiplied by the steps, so a 2500 K melt at cost
        // 20 needs 60 FE. Nothing moves unless demand, room and rate are positive and the full
        // charge is affordable. Otherwise the amount is the smallest of open, rate and room, and
        // the full charge is paid regardless: open 500, rate 10 and room 40 pour 10 and charge 60.
        long due = Math.max(0, cost) * heatSteps(kelvin);
        if (open <= 0 || room <= 0 || rate <= 0 || fe < due) return new Poured(0, 0);
        return new Poured(Math.min(open, Math.min(rate, room)), due);
    }

    /** 是否接收 {@code offered} 这种熔流：{@code offered} 有效且 {@code open} 不为正，并且缓冲为空或已是同种。 */
    public static boolean opens(int holding, long open, long held, int offered) {
        // A buffer with held at zero or below accepts any non-negative index, while a non-empty
        // buffer accepts only the index it already holds.
        return offered >= 0 && open <= 0 && (held <= 0 || holding == offered);
    }

    /** 把 {@code value} 限制在 [{@code least}, {@code most}] 内。 */
    public static long clamp(long value, long least, long most) {
        // If least exceeds most, the result is least.
        return Math.max(least, Math.min(most, value));
    }
}
