/*
 * Turns a screen block entity's stored reading, value, capacity and link data into display text.
 * Lookups by id string for fluids, items and blocks give null on a bad or unknown id, and callers
 * then fall back to a generic translated word. label, store and figure choose their wording from
 * the reading or store kind. share and storeShare prefer a percentage and fall back to the plain
 * figure when ScreenRules.percent returns -1.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.MatterRules;
import com.teldavo.blacktech.content.OxygenMenu;
import com.teldavo.blacktech.content.ScreenBlockEntity;
import com.teldavo.blacktech.content.ScreenRules;
import com.teldavo.blacktech.content.ScreenSources;

import java.math.BigInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 屏幕上各种读数、单位、状态与存储格的显示文字。
 */
final class ScreenWords {

    private static final String NS = "teldavo_black_tech";

    private ScreenWords() {
    }

    /** 读什么。 */
    static Component reading(String reading) {
        return ScreenSources.readingName(reading);
    }

    /** 这种读数的单位。 */
    static MutableComponent unit(String reading) {
        return Component.m_237115_("screen." + NS + ".unit." + ScreenRules.unit(reading));
    }

    /** 这块屏幕的单位——读格数时说"共 N 格"。 */
    static MutableComponent unit(ScreenBlockEntity screen) {
        // A slot-count reading shows its unit as the total number of slots, taken from capacity.
        if ("slots".equals(screen.reading())) {
            return Component.m_237110_("screen." + NS + ".of_slots", ScreenRules.figure(screen.capacity()));
        }
        return unit(screen.reading());
    }

    /** 联动状态。 */
    static MutableComponent status(int status) {
        // ScreenRules.status maps the raw value to an index into STATUS_WORDS before the key is
        // built.
        return Component.m_237115_("screen." + NS + ".status."
                + ScreenRules.STATUS_WORDS.get(ScreenRules.status(status)));
    }

    /** 离线的原因说明。 */
    static MutableComponent offlineWhy() {
        return Component.m_237115_("screen." + NS + ".offline.why");
    }

    static MutableComponent yes(boolean yes) {
        return Component.m_237115_("screen." + NS + (yes ? ".yes" : ".no"));
    }

    /** 按注册名取流体的名字；空或不认识则为 null。 */
    static Component fluid(String id) {
        // Gives null for a null or empty id or one that does not parse, and also when the registry
        // lookup yields null.
        if (id == null || id.isEmpty()) {
            return null;
        }
        ResourceLocation key = ResourceLocation.m_135820_(id);
        Fluid fluid = key == null || !ForgeRegistries.FLUIDS.containsKey(key) ? null : ForgeRegistries.FLUIDS.getValue(key);
        return fluid == null ? null : fluid.getFluidType().getDescription();
    }

    /** 屏上的标题：有打的字就用字，否则按读数取流体名、联动方块名或读数名。 */
    static Component label(ScreenBlockEntity screen, boolean filtered) {
        // Precedence: a trimmed typed first line, then the fluid name for fluid readings, then the
        // linked block's name for the all reading, then the reading's own name. A line of only
        // spaces trims to empty and falls through.
        String typed = screen.line(0, filtered).trim();
        if (!typed.isEmpty()) {
            return Component.m_237113_(typed);
        }
        if ("fluid".equals(screen.reading())) {
            Component fluid = fluid(screen.fluid());
            if (fluid != null) {
                return fluid;
            }
        }
        if ("all".equals(screen.reading()) && screen.linked()) {
            // 读整体时用联动方块的名字。
            ResourceLocation id = ResourceLocation.m_135820_(screen.linkBlock());
            Block block = id == null || !ForgeRegistries.BLOCKS.containsKey(id) ? null : ForgeRegistries.BLOCKS.getValue(id);
            if (block != null) {
                return block.m_49954_();
            }
        }
        return reading(screen.reading());
    }

    /** 一个存储格的名字：流体格取流体名，物品格取物品名，取不到则说第几格。 */
    static Component store(ScreenSources.Store store) {
        // Fallback names count from 1, so the store at index 0 reads as tank 1 or slot 1.
        switch (store.kind()) {
            case "fluid" -> {
                Component fluid = fluid(store.id());
                return fluid != null ? fluid : Component.m_237110_("screen." + NS + ".store.tank", store.index() + 1);
            }
            case "slot" -> {
                Item item = item(store.id());
                return item != null ? item.m_41466_() : Component.m_237110_("screen." + NS + ".store.slot", store.index() + 1);
            }
            case "qi" -> {
                return Component.m_237115_("screen." + NS + ".store.qi");
            }
            case "items" -> {
                return reading("items");
            }
            default -> {
                return reading(store.kind());
            }
        }
    }

    /** 按注册名取物品；空或不认识则为 null。 */
    static Item item(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null || !ForgeRegistries.ITEMS.containsKey(key) ? null : ForgeRegistries.ITEMS.getValue(key);
    }

    /** 一个存储格的量，带上该种格的单位。 */
    static Component storeFigure(ScreenSources.Store store) {
        String unit = ScreenRules.storeUnit(store.kind());
        // A store kind whose unit is none shows a bare number with no unit word.
        if ("none".equals(unit)) {
            return Component.m_237113_(ScreenRules.figure(store.value()));
        }
        return Component.m_237110_("screen." + NS + ".figure",
                ScreenRules.figure(store.value()), Component.m_237115_("screen." + NS + ".unit." + unit));
    }

    /** 一个存储格的百分比；算不出百分比则显示其量。 */
    static Component storeShare(ScreenSources.Store store) {
        int percent = ScreenRules.percent(store.value(), store.capacity());
        // -1 means no percentage can be computed, so the amount with its unit is shown instead.
        if (percent == -1) {
            return storeFigure(store);
        }
        return Component.m_237110_("screen." + NS + ".percent", percent);
    }

    /** 存储格的填充色：流体格取流体的着色，其余按格的种类取。 */
    static int storeFill(ScreenSources.Store store) {
        // A fluid store uses the fluid's tint forced fully opaque, e.g. 0x3F76E4 becomes
        // 0xFF3F76E4. A tint whose RGB bits are all set is treated as uncoloured and falls back to
        // the colour for the store's kind.
        if ("fluid".equals(store.kind()) && !store.id().isEmpty()) {
            ResourceLocation key = ResourceLocation.m_135820_(store.id());
            Fluid fluid = key == null ? null : ForgeRegistries.FLUIDS.getValue(key);
            if (fluid != null) {
                int tint = IClientFluidTypeExtensions.of(fluid).getTintColor();
                if ((tint & 0x00FFFFFF) != 0x00FFFFFF) {
                    return 0xFF000000 | tint;
                }
            }
        }
        return ScreenRules.storeFill(store.kind());
    }

    /** 列表页码。 */
    static Component page(int page, int pages) {
        // Pages are counted from 0 but shown from 1.
        return Component.m_237110_("screen." + NS + ".page", page + 1, pages);
    }

    /** 当前读值，按读数的种类写成气体份额、是否、格数或带单位的数。 */
    static Component figure(ScreenBlockEntity screen) {
        // Checks run in a fixed order: gas share, yes/no (any value above 0 is yes), used-of-total
        // slots, bare number, a byte amount written through MatterRules, and finally number plus
        // unit.
        String reading = screen.reading();
        if (ScreenRules.isGas(reading)) {
            return gasShare(screen);
        }
        if (ScreenRules.yesNo(reading)) {
            return yes(screen.value() > 0);
        }
        if ("slots".equals(reading)) {
            return Component.m_237110_("screen." + NS + ".slots_used",
                    ScreenRules.figure(screen.value()), ScreenRules.figure(screen.capacity()));
        }
        String unit = ScreenRules.unit(reading);
        if ("none".equals(unit)) {
            return Component.m_237113_(ScreenRules.figure(screen.value()));
        }
        if ("bytes".equals(unit)) {
            return Component.m_237113_(MatterRules.written(BigInteger.valueOf(screen.value())));
        }
        return Component.m_237110_("screen." + NS + ".figure", ScreenRules.figure(screen.value()), unit(reading));
    }

    /** 气体的份额；流体字段为 "absent" 时说没有气体。 */
    static Component gasShare(ScreenBlockEntity screen) {
        if ("absent".equals(screen.fluid())) {
            return Component.m_237115_("screen." + NS + ".gas_none");
        }
        // The value is clamped to 0..Integer.MAX_VALUE before the int cast so a long outside that
        // range can't wrap; e.g. -5 becomes 0.
        return OxygenMenu.share((int) Math.max(0L, Math.min((long) Integer.MAX_VALUE, screen.value())));
    }

    /** 进度条旁的字：能算百分比就用百分比，否则用当前读值。 */
    static Component share(ScreenBlockEntity screen) {
        if (ScreenRules.isGas(screen.reading())) {
            return gasShare(screen);
        }
        int percent = ScreenRules.percent(screen.value(), screen.capacity());
        // Yes/no readings always show yes or no, even when a percentage could be computed.
        if (percent == -1 || ScreenRules.yesNo(screen.reading())) {
            return figure(screen);
        }
        return Component.m_237110_("screen." + NS + ".percent", percent);
    }
}
