/*
 * Registers the large and great oxygen canister items and the stackable condensed oxygen item on
 * one deferred register. It also holds the pure rules for canister capacity, how much a transfer
 * can fit, gauge width and breathing time. capacity reads both configured sizes on every call and
 * hands them to Rules. Rules clamps each size into its own range and keeps the great canister at
 * least as large as the clamped large one. register must be given the mod event bus so the
 * deferred items get created, and it also registers the common oxygen config that capacity reads.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.OxygenConfig;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 储氧罐相关物品的注册，以及三档储氧罐的容量规则。
 */
public final class OxygenCanisters {
    private OxygenCanisters() {}

    /**
     * Each entry is built from a supplier, so the item objects are created when the bus fires the
     * item registry, not when this class loads.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");

    // 储氧罐不可堆叠（maxStackSize 1）。
    public static final RegistryObject<Item> LARGE_OXYGEN_CANISTER = ITEMS.register(Rules.NAMES.get(Rules.LARGE),
            () -> new OxygenCanisterItem(new Item.Properties().m_41487_(1)
                    .m_41497_(BlackTechBattlesuit.rarity(Rules.GRADES[Rules.LARGE])), Rules.LARGE));

    public static final RegistryObject<Item> GREAT_OXYGEN_CANISTER = ITEMS.register(Rules.NAMES.get(Rules.GREAT),
            () -> new OxygenCanisterItem(new Item.Properties().m_41487_(1)
                    .m_41497_(BlackTechBattlesuit.rarity(Rules.GRADES[Rules.GREAT])), Rules.GREAT));

    // 压缩氧，可堆叠至 64。
    public static final RegistryObject<Item> CONDENSED_OXYGEN = ITEMS.register("condensed_oxygen",
            () -> new CondensedOxygenItem(new Item.Properties().m_41487_(64)
                    .m_41497_(BlackTechBattlesuit.rarity(Rules.GRADES[Rules.GREAT]))));

    /** 按档位取储氧罐容量：标准罐为固定值，大/巨储氧罐由配置决定（经 Rules 夹取）。 */
    public static long capacity(int grade) {
        // The config values are fetched on every call and then clamped by Rules, so an
        // out-of-range setting still yields a capacity inside the Rules bounds.
        return Rules.capacity(grade, OxygenConfig.largeCanister(), OxygenConfig.greatCanister());
    }

    /** 三档储氧罐的名字、等级与容量公式。 */
    public static final class Rules {
        private Rules() {}

        /** 三档储氧罐的注册名。 */
        public static final List<String> NAMES = List.of("oxygen_canister", "large_oxygen_canister",
                "great_oxygen_canister");

        /** 档位：0 标准 · 1 大储氧罐 · 2 巨储氧罐。 */
        public static final int STANDARD = 0, LARGE = 1, GREAT = 2;

        public static final int[] GRADES = {0, 1, 2};


        /** 标准罐容量（常量）。 */
        public static final long STANDARD_MB = 10_000L;
        /** 大储氧罐默认容量。 */
        public static final long LARGE_MB = 100_000L;
        /** 大储氧罐配置下/上限。 */
        public static final long LARGE_LEAST = 20_000L;
        public static final long LARGE_MOST = 1_000_000L;
        /** 巨储氧罐默认容量与配置下/上限。 */
        public static final long GREAT_MB = 1_000_000L;
        public static final long GREAT_LEAST = 200_000L;
        public static final long GREAT_MOST = 10_000_000L;

        /** 贮气条像素宽。 */
        public static final int BAR_PIXELS = 13;

        /** 规整档位：1、2 原样返回，其余一律视为标准罐 0。 */
        public static int size(int i) {
            // Example: size(5) and size(-1) both give 0, so capacity falls back to STANDARD_MB for
            // any unknown grade.
            return i == LARGE || i == GREAT ? i : STANDARD;
        }

        /** 大储氧罐容量夹到 [LARGE_LEAST, LARGE_MOST]。 */
        public static long large(long mb) {
            return Math.max(LARGE_LEAST, Math.min(LARGE_MOST, mb));
        }

        /** 巨储氧罐容量夹到 [GREAT_LEAST, GREAT_MOST]，且不低于大储氧罐容量。 */
        public static long great(long mb, long largeCapacityMb) {
            // Example: a large config of 1_000_000 with a great config of 300_000 gives
            // max(1_000_000, 300_000) = 1_000_000. A great config of 50_000 with a large config of
            // 5_000 gives max(20_000, 200_000) = 200_000.
            return Math.max(large(largeCapacityMb), Math.max(GREAT_LEAST, Math.min(GREAT_MOST, mb)));
        }

        /** 按档位算容量：0 标准固定值 · 1 大储氧罐夹取 · 2 巨储氧罐夹取。 */
        public static long capacity(int size, long largeCfg, long greatCfg) {
            return switch (size(size)) {
                case LARGE -> large(largeCfg);
                case GREAT -> great(greatCfg, largeCfg);
                default -> STANDARD_MB;
            };
        }

        /** long 容量夹到 int 范围，供流体 handler 使用。 */
        public static int handlerCapacity(long capacity) {
            // Negative capacities become 0, and anything above Integer.MAX_VALUE is capped there
            // before the narrowing cast.
            return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, capacity));
        }

        /** 可收下的量：不超过提供量，也不超过剩余空间。 */
        public static long fits(long offered, long held, long capacity) {
            // A negative offered or held amount counts as 0, and a held amount above capacity
            // leaves no room. Example: offered 500, held 9_800, capacity 10_000 gives min(500,
            // 200) = 200.
            return Math.max(0L, Math.min(Math.max(0L, offered), capacity - Math.max(0L, held)));
        }

        /** 贮气条像素宽：比例夹到 [0,1] 后乘 BAR_PIXELS 取整。 */
        public static int barWidth(long amount, long cap) {
            // A zero or negative capacity gives an empty bar instead of dividing by it.
            if (cap <= 0L) {
                return 0;
            }
            float f = Math.max(0f, Math.min(1f, (float) amount / cap));
            // Example: 5_000 of 10_000 gives 0.5 × 13 = 6.5, which rounds to 7. Amounts above cap
            // stay at 13.
            return Math.round(BAR_PIXELS * f);
        }

        /** 可供呼吸的秒数：存量除以 10。 */
        public static long airSeconds(long amount) {
            // Example: 1_234 gives 123 seconds, and a negative amount gives 0.
            return Math.max(0L, amount) / 10L;
        }
    }

    /** 把储氧罐与压缩氧加入创造模式物品栏。 */
    static void accept(BuildCreativeModeTabContentsEvent e) {
        e.accept(LARGE_OXYGEN_CANISTER);
        e.accept(GREAT_OXYGEN_CANISTER);
        e.accept(CONDENSED_OXYGEN);
    }

    /** Mod 总线注册：物品表 + 氧气配置文件。 */
    public static void register(IEventBus bus) {
        // Without this call the deferred items are never added to the item registry. The file name
        // given below is where the oxygen settings are kept.
        ITEMS.register(bus);
        ModLoadingContext.get()
                .registerConfig(ModConfig.Type.COMMON, OxygenConfig.SPEC, "teldavo_black_tech-oxygen.toml");
    }
}
