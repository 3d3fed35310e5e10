/*
 * Item that, on a server right-click, gathers gas data and prints it to chat line by line. Its
 * sources are the player's persistent tags and the per-world air sent by inter-mod messages. Air
 * reported through those messages is kept in a shared map keyed by world id, which read() consults
 * as one source. A use runs read() to build a GasRules.Reading, looks up limits() only for room
 * readings, then calls tell(). tell() prints the header, the room walls, up to ten gases, and the
 * breathing and hazard lines. A 20-tick cooldown follows each server use.
 */
package com.teldavo.blacktech.content;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.InterModProcessEvent;

/** 气体测量仪：右键读出所在处的气体成分、压强与危险提示。 */
public class GasAnalyzerItem extends Item {

    /** 经 IMC 报来的各世界空气，按世界 id 存。 */
    private static final Map<String, GasRules.WorldAir> TOLD =
            new ConcurrentHashMap<>();

    public GasAnalyzerItem(Properties properties) {
        super(properties);
    }

    /** 接收 IMC 里的 "world_air" 消息。 */
    @Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Told {
        private Told() {}

        @SubscribeEvent
        public static void onWord(InterModProcessEvent event) {
            // Only messages with method "world_air" are taken, and only String payloads are used;
            // anything else is ignored.
            event.getIMCStream("world_air"::equals).forEach(msg -> {
                Object word = msg.messageSupplier().get();
                if (word instanceof String world) {
                    told(world);
                }
            });
        }
    }

    /**
     * The entry is keyed by the world id that the parsed WorldAir carries, not by the raw string.
     * A string that worldAir turns into null is dropped. A later message for the same world
     * replaces the earlier one.
     */
    static void told(String world) {
        GasRules.WorldAir air = GasRules.worldAir(world);
        if (air != null) {
            TOLD.put(air.world(), air);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Both branches return the same holder. Only the server builds and prints a reading and
        // starts the cooldown.
        if (!level.m_5776_() && level instanceof ServerLevel server) {
            GasRules.Reading reading = read(server, player);
            // Room limits are fetched only for kind 1 readings; every other kind gets
            // GasRules.UNTOLD.
            tell(player, reading, reading.kind() == 1 ? limits(player) : GasRules.UNTOLD);
            player.m_36335_().m_41524_(this, 20); // 20 tick 冷却
            return InteractionResultHolder.m_19090_(held);
        }
        return InteractionResultHolder.m_19090_(held);
    }

    /** 汇总玩家身上的数据与世界空气，得出读数。 */
    static GasRules.Reading read(ServerLevel level, Player player) {
        long now = level.m_46467_();
        CompoundTag data = player.getPersistentData();
        RoomGauge room = RoomGauge.read(data, now);
        // 99：任意数值类型的标签
        boolean pressureTold = data.m_128425_("RealmExpansionRoomPressure", 99);
        // The place and live-air timestamps are each judged against now, and the live air string
        // is parsed only when its timestamp is fresh.
        boolean placeFresh = GasRules.fresh(data.m_128425_("VoidIncursionPlaceAt", 99),
                data.m_128454_("VoidIncursionPlaceAt"), now);
        boolean liveFresh = GasRules.fresh(data.m_128425_("TeldavoWorldAirAt", 99),
                data.m_128454_("TeldavoWorldAirAt"), now);
        String world = level.m_46472_().m_135782_().toString();
        // This world's air combines three inputs through worldAirOf: the world id, the player's
        // fresh live air, and the entry from TOLD. The last two may be null.
        GasRules.WorldAir air = GasRules.worldAirOf(world, liveFresh
                ? GasRules.worldAir(data.m_128461_("TeldavoWorldAir")) : null, TOLD.get(world));
        // choose receives every source at once, room, told pressure, place air and world air, and
        // decides which one the reading rests on.
        return GasRules.choose(room.fresh(), room.gases(), pressureTold,
                data.m_128451_("RealmExpansionRoomPressure"), placeFresh,
                data.m_128445_("VoidIncursionPlaceAir"), air);
    }

    /** 当前房间的极限数据。 */
    static GasRules.Limits limits(Player player) {
        return RoomGauge.limits(player.getPersistentData());
    }

    /** 把读数逐行发到聊天栏。 */
    static void tell(Player player, GasRules.Reading reading, GasRules.Limits limits) {
        String p = "message.teldavo_black_tech.gas_analyzer.";
        String pressure = GasRules.pressureText(reading.pressure());
        // The header depends on kind: 1 is a room, 2 is open air, 3 is vacuum, and anything else
        // is unknown. An empty room prints room_empty without a pressure.
        switch (reading.kind()) {
            case 1 -> say(player, reading.ppm().isEmpty()
                    ? Component.m_237115_(p + "room_empty")
                    : Component.m_237110_(p + "room", new Object[]{pressure}), ChatFormatting.AQUA);
            case 2 -> say(player,
                    Component.m_237110_(p + "open", new Object[]{pressure}), ChatFormatting.AQUA);
            case 3 -> say(player, Component.m_237115_(p + "vacuum"), ChatFormatting.AQUA);
            default -> say(player, Component.m_237115_(p + "unknown"), ChatFormatting.AQUA);
        }
        if (reading.kind() == 1) {
            walls(player, p, reading, limits);
        }
        // present counts every gas with positive ppm, while listed counts only the printed ones,
        // so the closing line can report how many were left out. Example: 13 gases present print
        // 10 lines, then a "more" line with 3.
        int listed = 0;
        int present = 0;
        for (var e : GasRules.largestFirst(reading.ppm())) {
            if (e.getValue() <= 0) {
                continue;
            }
            present++;
            if (listed >= 10) {
                continue;
            }
            listed++;
            say(player, Component.m_237110_(p + "gas", new Object[]{named(e.getKey()),
                    GasRules.shareText(e.getValue()), GasRules.pressureText(GasRules.partial(reading, e.getKey())),
                    GasRules.massText(GasRules.molarMass(e.getKey()))}), ChatFormatting.GRAY);
        }
        if (present > listed) { // 最多列 10 行，其余只报个数
            say(player, Component.m_237110_(p + "more", new Object[]{present - listed}), ChatFormatting.DARK_GRAY);
        }
        if (reading.kind() == 3 || reading.kind() == 4) {
            return; // 真空或未知时不报呼吸与危险项
        }
        // The breathing verdict, oxygen toxicity, CO2 level, deadly gases and fire hazards are
        // independent checks, so several warnings can print together.
        switch (GasRules.verdict(reading)) {
            case 1 -> say(player, Component.m_237115_(p + "too_thin"), ChatFormatting.RED);
            case 2 -> say(player, Component.m_237115_(p + "no_oxygen"), ChatFormatting.RED);
            case 3 -> say(player, Component.m_237115_(p + "breathable"), ChatFormatting.GREEN);
            default -> say(player, Component.m_237115_(p + "no_air"), ChatFormatting.RED);
        }
        if (GasRules.oxygenToxic(reading)) {
            say(player, Component.m_237115_(p + "oxygen_toxic"), ChatFormatting.RED);
        }
        int co2 = GasRules.carbonDioxide(reading); // 1 偏高，2 中毒
        if (co2 == 1) {
            say(player, Component.m_237115_(p + "co2_heavy"), ChatFormatting.GOLD);
        }
        if (co2 == 2) {
            say(player, Component.m_237115_(p + "co2_poison"), ChatFormatting.RED);
        }
        for (String deadly : GasRules.deadly(reading)) {
            say(player, Component.m_237110_(p + "deadly", new Object[]{named(deadly)}), ChatFormatting.RED);
        }
        GasRules.Burning burning = GasRules.burning(reading);
        GasRules.Lit lit = GasRules.lit(reading, limits);
        // A flammable gas prints as igniting when lit() also lists it, otherwise as flammable.
        for (var g : burning.flammable()) {
            say(player, Component.m_237110_(p + (lit.igniting().contains(g) ? "igniting" : "flammable"),
                    new Object[]{named(g)}), ChatFormatting.RED);
        }
        for (var g : burning.waiting()) {
            if (!lit.backdraft().contains(g)) {
                // 会回燃的气体由下面的 backdraft 行报，这里跳过。
                say(player, Component.m_237110_(p + "volatile", new Object[]{named(g)}), ChatFormatting.GOLD);
            }
        }
        for (var g : lit.backdraft()) {
            say(player, Component.m_237110_(p + "backdraft", new Object[]{named(g)}), ChatFormatting.RED);
        }
    }

    /** 房间的墙体受压与温度两行。 */
    static void walls(Player player, String p, GasRules.Reading reading, GasRules.Limits limits) {
        // Walls are reported only for rooms. The printed gap is the absolute difference between
        // room pressure and outside, and pressedIn chooses whether it reads as walls pushed in or
        // out.
        double ratio = GasRules.strain(reading.pressure(), limits);
        if (ratio >= 0) { // strain 为负时不报
            say(player,
                    Component.m_237110_(p + (GasRules.pressedIn(reading.pressure(), limits)
                            ? "walls_in" : "walls_out"), new Object[]{GasRules.pressureText(limits.capacity()),
                            GasRules.pressureText(Math.abs(reading.pressure() - limits.outside())),
                            GasRules.strainText(ratio)}), ChatFormatting.GRAY);
            if (GasRules.straining(ratio)) {
                say(player, Component.m_237115_(p + "straining"), ChatFormatting.GOLD);
            }
        }
        if (limits.kelvin() > 0) { // 有温度才报
            say(player, Component.m_237110_(p + "heat", new Object[]{GasRules.celsiusText(limits.kelvin()),
                    GasRules.kelvinText(limits.kelvin())}), ChatFormatting.GRAY);
            if (GasRules.scalding(limits)) {
                say(player, Component.m_237115_(p + "scalding"), ChatFormatting.RED);
            }
        }
    }

    /**
     * A gas with a known formula shows it as literal text. Any other gas falls back to a
     * translation key under gas.teldavo_black_tech.
     */
    static Component named(String gasId) {
        return GasRules.FORMULAS.containsKey(gasId)
                ? Component.m_237113_(GasRules.formula(gasId))
                : Component.m_237115_("gas.teldavo_black_tech." + gasId);
    }

    private static void say(Player player, Component line, ChatFormatting colour) {
        player.m_5661_(line.m_6881_().m_130940_(colour), false); // 复制后再着色，不改原组件
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        String ns = "teldavo_black_tech";
        // Two fixed tooltip lines; the stack, level and flag are not consulted.
        tooltip.add(Component.m_237115_("tooltip." + ns + ".gas_analyzer.use").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".gas_analyzer.why").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
