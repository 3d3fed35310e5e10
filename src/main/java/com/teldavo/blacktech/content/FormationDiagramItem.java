package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The book of formation diagrams. Used, it opens the diagram screen on the client. Used on a
 * formation's block, it reads that formation through {@link FormationGuide}: the client marks the
 * formation or its fault, and the server shows the verdict to the player above the hotbar.
 */
public class FormationDiagramItem extends Item {
    public FormationDiagramItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.m_5776_()) FormationGuide.open();
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.m_43725_();
        FormationGuide.Reading reading = FormationGuide.read(level, context.m_8083_());
        if (reading == null) return InteractionResult.PASS;
        Player player = context.m_43723_();
        if (level.m_5776_()) {
            FormationGuide.mark(reading.mark());
        } else if (player != null) {
            player.m_5661_(reading.line(), true);
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237115_("tooltip." + ns + ".formation_diagram.use").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".formation_diagram.check").m_130940_(ChatFormatting.GRAY));
    }
}
