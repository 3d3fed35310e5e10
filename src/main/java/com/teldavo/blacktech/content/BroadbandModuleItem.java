/*
 * An item that keeps one spirit stone key in its tag and derives its reach from BroadbandRules
 * with the configured figures. The reach, the tooltip and the glint all read the key back through
 * stone, so a stack with no tag or an invalid key shows the blank tooltip and gets no glint from
 * its stone.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.BroadbandConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * A broadband module carrying a spirit stone, whose grade and level decide its reach. The stone
 * is kept as its key (for example {@code immortal_5}) in the stack's tag.
 */
public class BroadbandModuleItem extends Item {

    public static final String TAG_STONE = "Stone";

    public BroadbandModuleItem(Properties properties) {
        super(properties);
    }

    /**
     * The stone it carries, if any.
     *
     * @param stack the module
     * @return the stone's key, blank when it carries none
     */
    public static String stone(ItemStack stack) {
        // A stack without a tag carries no stone; a tag without the key gives a blank string from
        // the tag read, which BroadbandRules treats as no stone.
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "" : tag.m_128461_(TAG_STONE);
    }

    /**
     * A module carrying the stone.
     *
     * @param item the module item
     * @param key  the stone
     * @return the stack
     */
    public static ItemStack of(Item item, String key) {
        ItemStack stack = new ItemStack(item);
        // Creates the tag if absent and writes the key unchecked; an invalid key just gives a
        // reach of 0.
        stack.m_41784_().m_128359_(TAG_STONE, key);
        return stack;
    }

    /**
     * The reach this module lends, under the configured figures.
     *
     * @param stack the module
     * @return the reach, {@code 0} for anything that is not a module or carries no valid stone
     */
    public static int reach(ItemStack stack) {
        // The item check keeps other items that happen to have a Stone tag from lending reach.
        if (!(stack.m_41720_() instanceof BroadbandModuleItem)) return 0;
        return BroadbandRules.reach(stone(stack), BroadbandConfig.figures());
    }

    /**
     * The stone's own name.
     *
     * @param key the stone
     * @return its item's name, or the grade and level for a stone with no registered item
     */
    static Component stoneName(String key) {
        // Called from the tooltip only when reach is above zero, so the key here names a valid
        // stone and grade and level are both set.
        String grade = BroadbandRules.gradeOf(key);
        int level = BroadbandRules.levelOf(key);
        Item stone = ForgeRegistries.ITEMS.getValue(new ResourceLocation(
            BroadbandRules.stoneItem(grade, level)));
        // When nothing is registered under the built id, the grade and level are shown as plain
        // text, such as immortal 5.
        if (stone == null || stone == Items.f_41852_) {
            return Component.m_237113_(grade + " " + level);
        }
        return stone.m_41466_();
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Modules carrying an immortal stone glint.
        return BroadbandRules.IMMORTAL.equals(BroadbandRules.gradeOf(stone(stack)))
            || super.m_5812_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        final String ns = "teldavo_black_tech";
        String key = stone(stack);
        int reach = reach(stack);
        // A reach of 0 covers both a missing stone and a key naming a stone no module takes, so
        // both get the blank line.
        if (reach <= 0) {
            tooltip.add(Component.m_237115_("tooltip." + ns + ".broadband_module.blank")
                .m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237110_("tooltip." + ns + ".broadband_module.stone", stoneName(key))
                .m_130940_(ChatFormatting.GOLD));
            tooltip.add(Component.m_237110_("tooltip." + ns + ".broadband_module.reach", ScreenRules.figure(reach))
                .m_130940_(ChatFormatting.AQUA));
        }
        // The how line is added in both cases, always last.
        tooltip.add(Component.m_237115_("tooltip." + ns + ".broadband_module.how")
            .m_130940_(ChatFormatting.GRAY));
    }
}
