/*
 * Builds the tooltip for a machine's block item. The block item's own lines come first, then lines
 * from an optional Figures callback for the block's grade. Last, carried reads the block entity
 * data saved on the stack and turns each key that CarryRules lists for that machine into a line.
 * carried is static and takes a flag, so other tooltips can reuse it and skip the energy line they
 * already show.
 */
package com.teldavo.blacktech.content;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The item for any machine's block. Its tooltip adds the machine's own figures, if it has any,
 * and then what the carried block entity data holds.
 */
public class MachineItem extends BlockItem {
    /**
     * Null when the machine adds no lines of its own, in which case the tooltip goes straight to
     * the carried data.
     */
    private final Figures figures;

    public MachineItem(Block block, Item.Properties properties) {
        this(block, properties, null);
    }

    /**
     * @param figures adds the machine's own lines to the tooltip, or {@code null} for none
     */
    public MachineItem(Block block, Item.Properties properties, Figures figures) {
        super(block, properties);
        this.figures = figures;
    }

    /** A machine's own additions to the tooltip, at the grade of its block. */
    @FunctionalInterface
    public interface Figures {
        void lines(int grade, List<Component> tooltip);
    }

    /**
     * Lines go in this order: the block item's own, then the figures, then the carried data, so
     * the saved contents always come last.
     */
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        if (figures != null) {
            // A block that is not a MachineBlock is given grade 0, and the figures are still
            // called.
            int grade = m_40614_() instanceof MachineBlock machine ? machine.grade() : 0;
            figures.lines(grade, tooltip);
        }
        carried(stack, tooltip, false);
    }

    /**
     * Lines for what the stack's carried block entity data holds, or a hint when it carries none.
     *
     * @param showsCharge whether the energy is already shown elsewhere, so its store line is skipped
     */
    public static void carried(ItemStack stack, List<Component> tooltip, boolean showsCharge) {
        String ns = "teldavo_black_tech";
        // The stack's saved block entity tag, or null when the stack carries none; only the null
        // case gives the hint line.
        CompoundTag data = m_186336_(stack);
        if (data == null) {
            tooltip.add(Component.m_237115_("tooltip." + ns + ".carry.hint").m_130940_(ChatFormatting.DARK_GRAY));
            return;
        }
        // A stack with data gets a header line before any of its per-key lines.
        tooltip.add(Component.m_237115_("tooltip." + ns + ".carry.whole").m_130940_(ChatFormatting.GOLD));
        String machine = data.m_128461_("id");
        // For an id of mod:grinder the colon sits at index 3, so the rules are looked up under
        // grinder; an id with no colon is used whole.
        int colon = machine.indexOf(':');
        // The rules are keyed by the block's path, without its namespace.
        Map<String, Integer> saves = CarryRules.saves(colon >= 0 ? machine.substring(colon + 1) : machine);
        for (var entry : saves.entrySet()) {
            String key = entry.getKey();
            // Keys that the rules list but this tag lacks give no line.
            if (!data.m_128441_(key)) continue;
            // The rule value picks how a key is shown: 0, 1 and 3 have their own arms, and 2 or
            // any other value lands in the default arm.
            switch (entry.getValue()) {
                case 0 -> { // a stored amount
                    // Inside an arrow arm, continue skips to the next key of the loop, since the
                    // arms do not fall through.
                    if (showsCharge && ("Energy".equals(key) || "SpiritualEnergy".equals(key))) continue;
                    long held = held(data, key);
                    String unit = CarryRules.UNITS.get(key);
                    // An empty store, or a key with no unit in CarryRules.UNITS, gives no line.
                    if (held > 0 && unit != null) {
                        tooltip.add(Component.m_237110_("tooltip." + ns + ".carry.store." + unit, MachineMenu.figure(held))
                                .m_130940_(ChatFormatting.GRAY));
                    }
                }
                case 1 -> { // saved item slots: one line a stack
                    // The saved slots are read back into a fresh handler, and each non-empty stack
                    // gets one line with its count and name.
                    ItemStackHandler slots = new ItemStackHandler();
                    slots.deserializeNBT(data.m_128469_(key));
                    for (int slot = 0; slot < slots.getSlots(); slot++) {
                        ItemStack items = slots.getStackInSlot(slot);
                        if (!items.m_41619_()) {
                            tooltip.add(Component.m_237110_("tooltip." + ns + ".carry.slot", MachineMenu.figure(items.m_41613_()), items.m_41786_())
                                    .m_130940_(ChatFormatting.GRAY));
                        }
                    }
                }
                case 3 -> {
                    if ("Progress".equals(key) && data.m_128451_(key) > 0) {
                        tooltip.add(Component.m_237115_("tooltip." + ns + ".carry.work").m_130940_(ChatFormatting.DARK_GRAY));
                    }
                    // Only the length of the Places int array is shown, as a count.
                    if ("Baseline".equals(key)) {
                        int places = data.m_128469_(key).m_128465_("Places").length;
                        tooltip.add(Component.m_237110_("tooltip." + ns + ".carry.baseline", MachineMenu.figure(places))
                                .m_130940_(ChatFormatting.GRAY));
                    }
                }
                default -> { // redstone mode and sides: a choice, kept
                    if ("RedstoneMode".equals(key)) {
                        // The saved int passes through MachineRules.redstoneMode before it indexes
                        // REDSTONE_WORDS, the same path that MachineMenu.redstoneMode takes for
                        // the synced value.
                        int mode = MachineRules.redstoneMode(data.m_128451_(key));
                        tooltip.add(Component.m_237115_("redstone." + ns + "." + MachineMenu.REDSTONE_WORDS[mode])
                                .m_130940_(ChatFormatting.DARK_GRAY));
                    } else if ("Sides".equals(key)) {
                        // Only a note that the side setup is kept; the faces themselves are not
                        // listed.
                        tooltip.add(Component.m_237115_("tooltip." + ns + ".carry.sides")
                                .m_130940_(ChatFormatting.DARK_GRAY));
                    }
                }
            }
        }
    }

    /** The sum of a long array's non-negative parts, else the plain long under the key. */
    private static long held(CompoundTag data, String key) {
        // Tag type 12 is the NBT long array. An amount split across several longs is summed, with
        // negative parts counted as zero, so [5, -3, 10] gives 15.
        if (data.m_128425_(key, 12)) {
            long total = 0;
            for (long piece : data.m_128467_(key)) total += Math.max(0, piece);
            return total;
        }
        // Otherwise the key is read as a single long.
        return data.m_128454_(key);
    }
}
