/*
 * Defines the chest module items: each fixes a kind, one of the constants 0 to 6, and a grade, and
 * static helpers read kind, grade and a void module's mark from a stack. Void modules stack to 16
 * and every other kind to one; the mark is a long under TAG_MARK, 0 meaning unmarked. The tooltip
 * shows one grey line with a figure taken by grade from a QiankunRules table or from
 * QiankunConfig, after a mark line for void modules.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.QiankunConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A chest module: its kind and grade decide what it adds.
 */
public class QiankunModuleItem extends Item {

    /**
     * Kind numbers index KIND_WORDS, so that list must stay in this order.
     */
    public static final int STACK = 0;
    public static final int EXPANSION = 1;
    public static final int SORTING = 2;
    public static final int REFINING = 3;
    public static final int GATHERING = 4;
    public static final int RANGE = 5;
    public static final int VOID = 6;

    // The key word of each kind, in kind order, used in the tooltip keys.
    public static final List<String> KIND_WORDS = List.of("stack_module", "module_expansion", "sorting_module", "refining_module", "gathering_module", "range_module", "void_module");

    /** The tag a marked void module carries. */
    public static final String TAG_MARK = "VoidMark";
    /** How many void modules stack. */
    public static final int VOID_STACK = 16;

    private final int kind;
    private final int grade;

    public QiankunModuleItem(int kind, int grade, Properties properties) {
        // The stack size passed is VOID_STACK for void modules and 1 for every other kind.
        super(properties.m_41487_(kind == VOID ? VOID_STACK : 1));
        this.kind = kind;
        this.grade = grade;
    }

    public int kind() {
        return kind;
    }

    public int grade() {
        return grade;
    }

    /** The module's kind, or -1 if this isn't a module. */
    public static int kindOf(ItemStack stack) {
        return stack.m_41720_() instanceof QiankunModuleItem module ? module.kind : -1;
    }

    /** The grade of {@code stack} if it is a module of {@code kind}, else -1. */
    public static int gradeOf(ItemStack stack, int kind) {
        return stack.m_41720_() instanceof QiankunModuleItem module && module.kind == kind ? module.grade : -1;
    }

    /** A void module's mark, or 0 if it has none. */
    public static long markOf(ItemStack stack) {
        // Non-void stacks and stacks with no tag read as 0, the same as an unmarked void module.
        if (kindOf(stack) != VOID || !stack.m_41782_()) {
            return 0L;
        }
        return stack.m_41783_().m_128454_(TAG_MARK);
    }

    /** A copy of {@code stack} carrying {@code mark}; a zero mark is not written. */
    public static ItemStack marked(ItemStack stack, long mark) {
        ItemStack out = stack.m_41777_();
        // A zero mark leaves the copy's tag as it was, so marking with 0 does not clear a mark
        // already there.
        if (mark != 0L) {
            out.m_41784_().m_128356_(TAG_MARK, mark);
        }
        return out;
    }

    // The figure for a grade, with the grade clamped to the table.
    private static int at(List<Integer> figures, int grade) {
        // A grade past the table reads the last entry and a negative one the first: with four
        // figures, grade 7 reads index 3.
        return figures.get(Math.max(0, Math.min(figures.size() - 1, grade)));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The kind is clamped into KIND_WORDS too, so any kind still finds a key.
        String key = "tooltip.teldavo_black_tech."
            + KIND_WORDS.get(Math.max(0, Math.min(KIND_WORDS.size() - 1, kind))) + ".adds";
        MutableComponent line = switch (kind) {
            case STACK -> Component.m_237110_(key, MachineMenu.figure(at(QiankunRules.STACK_PERCENT, grade)));
            case EXPANSION -> Component.m_237110_(key, MachineMenu.figure(at(QiankunRules.EXPANSION_SLOTS, grade)));
            // Sorting, gathering and void lines take config figures and ignore the grade;
            // sortingTicks() / 20 drops the remainder, so 30 gives 1.
            case SORTING -> Component.m_237110_(key, MachineMenu.figure(QiankunConfig.sortingTicks() / 20), MachineMenu.figure(QiankunConfig.sortingPower()));
            case REFINING -> Component.m_237110_(key, MachineMenu.figure(at(QiankunRules.REFINE_ITEMS, grade)), MachineMenu.figure(QiankunConfig.refinePower()));
            case GATHERING -> Component.m_237110_(key, MachineMenu.figure(QiankunConfig.gatherReach()), MachineMenu.figure(QiankunConfig.gatherPower()));
            case VOID -> Component.m_237110_(key, MachineMenu.figure(QiankunConfig.voidPower()));
            // RANGE and any kind outside 0..6 fall to this default and read RANGE_BLOCKS.
            default -> Component.m_237110_(key, MachineMenu.figure(at(QiankunRules.RANGE_BLOCKS, grade)));
        };
        // The mark line goes before the adds line: red when unmarked, otherwise the mark as
        // QiankunRules.markWords renders it.
        if (kind == VOID) {
            long mark = markOf(stack);
            tooltip.add(mark == 0
                ? Component.m_237115_("tooltip.teldavo_black_tech.void_module.unmarked").m_130940_(ChatFormatting.RED)
                : Component.m_237110_("tooltip.teldavo_black_tech.void_module.mark",
                    QiankunRules.markWords(mark)).m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        tooltip.add(line.m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_black_tech.qiankun_module.how").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
