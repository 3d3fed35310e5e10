/*
 * Builds the emitter item's tooltip from the kind and grade fixed at construction. It uses the
 * same EmitterRules figures as the block entity and adds the charge stored in the item's block
 * data when there is any.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The emitter's item: its tooltip tells what it carries, its reach, its rate
 * and store, and the charge it was picked up with.
 */
public class PowerEmitterItem extends BlockItem {

  /**
   * Fixed per item, so each kind and grade pair needs its own PowerEmitterItem.
   */
  private final String current;
  private final int grade;

  public PowerEmitterItem(Block block, String current, int grade, Item.Properties properties) {
    super(block, properties);
    this.current = current;
    this.grade = grade;
  }

  @Override
  public void m_7373_(ItemStack stack, Level level, List<Component> lines,
      TooltipFlag flag) {
    super.m_7373_(stack, level, lines, flag);
    // Every tooltip key is built as tooltip.<ns>.power_emitter.<suffix>.
    String ns = "teldavo_black_tech";
    lines.add(Component.m_237115_("tooltip." + ns + ".power_emitter." + current)
        .m_130940_(ChatFormatting.GRAY));
    // Shows the grade's base reach, without the screen setting or the wide_reach bonus, beside the
    // fixed figure 100.
    lines.add(Component.m_237110_("tooltip." + ns + ".power_emitter.reach",
            ScreenRules.figure(EmitterRules.reach(grade)),
            ScreenRules.figure(100L))
        .m_130940_(ChatFormatting.DARK_AQUA));
    // Rate and store use the same percents and grade as the block entity's rate() and capacity(),
    // so a placed emitter starts with these figures.
    lines.add(Component.m_237110_("tooltip." + ns + ".power_emitter.rate." + current,
            ScreenRules.figure(EmitterRules.rate(
                current, MachineGrades.speedPercent, grade)),
            ScreenRules.figure(EmitterRules.store(
                current, MachineGrades.storePercent, grade)),
            ScreenRules.figure(10L))
        .m_130940_(ChatFormatting.DARK_GRAY));
    lines.add(Component.m_237115_("tooltip." + ns + ".power_emitter.screens")
        .m_130940_(ChatFormatting.GOLD));
    // The charge carried in the item's saved block data.
    CompoundTag carried = BlockItem.m_186336_(stack);
    // Only stacks with block data get this line; carried() omits that data for an emitter left at
    // defaults, and a negative stored value shows as 0.
    if (carried != null) {
      long held = Math.max(0, carried.m_128454_(PowerEmitterBlockEntity.TAG_HELD));
      lines.add(Component.m_237110_("tooltip." + ns + ".power_emitter.carried",
              ScreenRules.figure(held))
          .m_130940_(ChatFormatting.AQUA));
    }
  }
}
