/*
 * Every 20 server ticks it counts living entities within 10 blocks, excluding players and
 * spectators, into one count per kind. It sets POWERED when the selected kind reaches its
 * threshold. The counts are offered as named readings. Clicking cycles the kind or the threshold,
 * and `tell` recounts on demand and lists the entity types found. Only the kind and the threshold
 * are saved, so after loading, readings report none(5) until the first count.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.beast.BeastCapability;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * <p>每秒数一次周围的活物（不含玩家与旁观者），所选那一类的数达到门限时输出红石信号</p>
 *
 * <p>每一类的计数也作为读数供外部读取</p>
 */
public class HeadCountSensorBlockEntity extends BlockEntity implements SensorReading {

    private static final String TAG_COUNTED = "Counted";
    private static final String TAG_FIGURE = "Figure";

    /** 数哪一类——SensorRules.COUNTS 里的下标 */
    private int counted = 0;
    /** 输出门限 */
    private int figure = 10;
    /** 最近一次各类的计数 */
    private final long[] counts = new long[SensorRules.COUNTS.length];
    /**
     * False until the first count after this block entity is created or loaded; it is never saved.
     */
    private boolean read;
    /** 每 20 tick 数一次 */
    private int clock;

    public HeadCountSensorBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechSensors.HEAD_COUNT_TYPE.get(), pos, state);
    }

    void serverTick() {
        // The clock advances only on the server, so counting happens on every 20th server tick.
        if (!(f_58857_ instanceof ServerLevel server) || ++clock < 20) {
            return;
        }
        clock = 0;
        // 数一趟，记下每一类有多少
        Arrays.fill(counts, 0);
        for (LivingEntity one : around(server)) {
            // One entity can add to several kinds, so a monster counts both in kind 0, which
            // matches all, and in kind 1.
            for (int kind = 0; kind < counts.length; kind++) {
                if (is(one, kind)) {
                    counts[kind]++;
                }
            }
        }
        read = true;
        boolean high = SensorRules.passes(counts[counted], figure);
        BlockState state = m_58900_();
        // The state is written only when the block has POWERED and its value changes, which avoids
        // needless block updates.
        if (state.m_61138_(HeadCountSensorBlock.POWERED)
                && state.m_61143_(HeadCountSensorBlock.POWERED) != high) {
            server.m_7731_(this.f_58858_, state.m_61124_(HeadCountSensorBlock.POWERED, high), 3);
        }
    }

    /** 周围 10 格内活着的生物，不含旁观者与玩家 */
    private List<LivingEntity> around(ServerLevel server) {
        // The box reaches 10 blocks out on every axis, so it is a cube, not a sphere.
        AABB box = new AABB(this.f_58858_).m_82400_(10.0);
        return server.m_6443_(LivingEntity.class, box,
                one -> one.m_6084_() && !one.m_5833_() && !(one instanceof Player));
    }

    /** 这个活物算不算这一类 */
    static boolean is(LivingEntity one, int kind) {
        // The kind is normalised through SensorRules.counted first; any value other than 1, 2 or 3
        // matches everything.
        return switch (SensorRules.counted(kind)) {
            case 1 -> one.m_6095_().m_20674_() == MobCategory.MONSTER;
            case 2 -> one instanceof Animal;
            case 3 -> cultivated(one);
            default -> true;
        };
    }

    /** 修仙模组的兽类数据不可用后就不再去查 */
    private static volatile boolean beastsGone;

    /** 有修为境界的才算 */
    static boolean cultivated(LivingEntity one) {
        // After one linkage failure, beasts always count as false for the rest of the run;
        // `volatile` makes that visible across threads.
        if (beastsGone) {
            return false;
        }
        try {
            // A missing capability or a null realm counts as false.
            return BeastCapability.get(one).map(data -> data.getRealm() != null).orElse(false);
        } catch (LinkageError error) {
            beastsGone = true;
            return false;
        } catch (RuntimeException ex) {
            // Other runtime errors return false for this entity but leave the lookup enabled.
            return false;
        }
    }

    /** 点一下：换数的类别。潜行点一下：换门限 */
    void use(Player player, boolean sneaking) {
        String ns = "teldavo_black_tech";
        if (sneaking) {
            // The new threshold goes to the action bar; the redstone output only changes at the
            // next count.
            figure = SensorRules.nextFigure(figure);
            m_6596_();
            player.m_5661_(Component.m_237110_("message." + ns + ".head_count.figure",
                    kindName(counted), MachineMenu.figure(figure)), true);
            return;
        }
        counted = SensorRules.nextCounted(counted);
        m_6596_();
        tell(player);
    }

    /**
     * <p>报一次数：按当前所选的那一类重新数一遍，报总数，再按实体种类列出</p>
     */
    void tell(Player player) {
        if (!(f_58857_ instanceof ServerLevel server)) {
            return;
        }
        String ns = "teldavo_black_tech";
        // 先数总数，同时按实体种类合并
        Map<String, Long> byKind = new LinkedHashMap<>();
        Map<String, EntityType<?>> types = new LinkedHashMap<>();
        long all = 0;
        // This is a fresh scan for the selected kind and leaves `counts` untouched.
        for (LivingEntity one : around(server)) {
            if (!is(one, counted)) {
                continue;
            }
            all++;
            ResourceLocation id = EntityType.m_20613_(one.m_6095_());
            String key = id == null ? "" : id.toString();
            byKind.merge(key, 1L, Long::sum);
            // The first type seen under each key supplies its display name.
            types.putIfAbsent(key, one.m_6095_());
        }
        player.m_5661_(Component.m_237110_("message." + ns + ".head_count.reading",
                MachineMenu.figure(all), kindName(counted), MachineMenu.figure(10L),
                MachineMenu.figure(figure)).m_130940_(ChatFormatting.AQUA), false);
        // SensorRules.tally sets the order; with none found, only the total line is sent.
        List<Map.Entry<String, Long>> tally = SensorRules.tally(byKind);
        if (tally.isEmpty()) {
            return;
        }
        // 各种类拼成一行
        MutableComponent line = Component.m_237119_();
        for (int i = 0; i < tally.size(); i++) {
            if (i > 0) {
                line.m_130946_(", ");
            }
            // A key with no recorded type is shown as its raw text.
            EntityType<?> type = types.get(tally.get(i).getKey());
            line.m_7220_(Component.m_237110_("message." + ns + ".head_count.each",
                    type == null ? Component.m_237113_(tally.get(i).getKey()) : type.m_20676_(),
                    MachineMenu.figure(tally.get(i).getValue())));
        }
        player.m_5661_(line.m_130940_(ChatFormatting.GRAY), false);
    }

    static Component kindName(int kind) {
        return Component.m_237115_("sensor." + "teldavo_black_tech" + ".count." + SensorRules.COUNTS[SensorRules.counted(kind)]);
    }

    @Override
    public boolean offersReading(String reading) {
        // 每一类是一个读数
        return place(reading) >= 0;
    }

    /**
     * The returned indices are used directly as positions in `counts`.
     */
    static int place(String reading) {
        if ("creatures".equals(reading)) {
            return 0;
        }
        if ("monsters".equals(reading)) {
            return 1;
        }
        if ("animals".equals(reading)) {
            return 2;
        }
        if ("beasts".equals(reading)) {
            return 3;
        }
        return -1;
    }

    @Override
    public ScreenSources.Reading sensorReading(String reading) {
        int place = place(reading);
        if (place < 0) {
            // Unknown names report none(2), and names asked for before the first count report
            // none(5).
            return ScreenSources.Reading.none(2);
        }
        // 还没数过一次
        if (!read) {
            return ScreenSources.Reading.none(5);
        }
        return ScreenSources.Reading.of(counts[place], 0);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(TAG_COUNTED, counted);
        tag.m_128405_(TAG_FIGURE, figure);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Both loaded values pass through SensorRules normalisers, and a missing threshold falls
        // back to 10.
        counted = SensorRules.counted(tag.m_128451_(TAG_COUNTED));
        figure = tag.m_128441_(TAG_FIGURE) ? SensorRules.figure(tag.m_128451_(TAG_FIGURE)) : 10;
    }
}
