/*
 * Stores a program as text under the "Program" entry of an item stack's tag and reads it back,
 * with an empty string meaning a blank chip. The static program and burn helpers are the only code
 * that touches that entry. The computer block entity and this item's own tooltip and glint both
 * use them. The tooltip shows a blank notice, or the line count plus, when LogicProgram.parse
 * finds the program unsound, the failing line and a translated error key.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class LogicChipItem extends Item {
    static final String TAG_PROGRAM = "Program";

    public LogicChipItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Returns an empty string when the stack has no tag or the entry is missing or not a string,
     * so callers only need to test isEmpty.
     */
    public static String program(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // 8 is the string tag type.
        return tag != null && tag.m_128425_(TAG_PROGRAM, 8) ? tag.m_128461_(TAG_PROGRAM) : "";
    }

    /**
     * A null program is stored as an empty string, which program() then reports as a blank chip.
     */
    public static void burn(ItemStack stack, String program) {
        stack.m_41784_().m_128359_(TAG_PROGRAM, program == null ? "" : program);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        String ns = "teldavo_black_tech";
        String program = program(stack);
        if (program.isEmpty()) {
            lines.add(Component.m_237115_("tooltip." + ns + ".logic_chip.blank").m_130940_(ChatFormatting.GRAY));
            return;
        }
        lines.add(Component.m_237110_("tooltip." + ns + ".logic_chip.lines",
                ScreenRules.figure(LogicProgram.lineCount(program))).m_130940_(ChatFormatting.AQUA));
        LogicProgram.Program parsed = LogicProgram.parse(program);
        if (!parsed.sound()) {
            lines.add(Component.m_237110_("tooltip." + ns + ".logic_chip.wrong",
                    ScreenRules.figure(parsed.errorLine()),
                    Component.m_237115_("logic." + ns + ".error." + parsed.error()))
                    .m_130940_(ChatFormatting.RED));
        }
    }

    // A chip holding a program glints like an enchanted item.
    @Override
    public boolean m_5812_(ItemStack stack) {
        // The glint follows the same emptiness test as the tooltip, so a chip burned with empty
        // text looks blank.
        return !program(stack).isEmpty();
    }
}
