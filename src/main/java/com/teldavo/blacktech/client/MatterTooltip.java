package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.CompressedItem;
import com.teldavo.blacktech.content.DenseRules;
import com.teldavo.blacktech.content.EssenceRules;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.MatterRules;
import com.teldavo.blacktech.content.MatterWorth;
import com.teldavo.blacktech.content.SectsMatter;

import java.math.BigInteger;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Adds an item's matter worth to its tooltip; the atoms per element are listed
 * while shift is held.
 */
@SuppressWarnings("null")
@Mod.EventBusSubscriber(modid = "teldavo_black_tech",
        bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class MatterTooltip {

    private MatterTooltip() {
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.m_41619_()) {
            return;
        }

        List<Component> lines = event.getToolTip();
        // The namespace that builds every translation key below.
        String ns = "teldavo_black_tech";

        // items that can never become matter say so and nothing more
        if (MatterWorth.never(stack.m_41720_())) {
            lines.add(Component.m_237115_("tooltip." + ns + ".matter.never")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            return;
        }

        if (stack.m_41720_() instanceof CompressedItem) {
            // whole is null when the compressed stack has no atoms to show, and then no line is
            // added; either way the return keeps compressed items out of the element listing.
            BigInteger[] whole = MatterWorth.compressedAtoms(stack);
            if (whole != null) {
                lines.add(Component.m_237110_("tooltip." + ns + ".matter.worth",
                        DenseRules.compact(MatterWorth.compressedWorth(stack)),
                        DenseRules.compact(MatterRules.total(whole)))
                        .m_130940_(ChatFormatting.GRAY));
            }
            return;
        }

        // items without a worth get no matter lines
        MatterRules.Worth worth = MatterWorth.worth(stack);
        if (worth == null) {
            return;
        } else {
            lines.add(Component.m_237110_("tooltip." + ns + ".matter.worth",
                    MachineMenu.figure(worth.se()),
                    MachineMenu.figure(worth.atomsDecompiled()))
                    .m_130940_(ChatFormatting.GRAY));
        }

        if (MatterWorth.unprinted(stack.m_41720_())) {
            lines.add(Component.m_237115_("tooltip." + ns + ".matter.fuel")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }

        // essence items show their years and the percent those years give
        long years = MatterWorth.years(stack);
        // A negative years value means the item is not an essence, so it gets no essence line.
        if (years >= 0) {
            lines.add(Component.m_237110_("tooltip." + ns + ".matter.essence",
                    MachineMenu.figure(years),
                    MachineMenu.figure(EssenceRules.percentAt(years)))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }

        // core items show their tier
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // An item with no registry key counts as tier 0 and gets no core line; the second figure
        // on the line is always 160.
        int tier = id == null ? 0 : SectsMatter.coreTier(id.toString());
        if (tier > 0) {
            lines.add(Component.m_237110_("tooltip." + ns + ".matter.core",
                    MachineMenu.figure(tier),
                    MachineMenu.figure(160L))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }

        // Without shift, a hint line takes the place of the element breakdown.
        if (!Screen.m_96638_()) {
            lines.add(Component.m_237115_("tooltip." + ns + ".matter.shift")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            return;
        }

        for (int e : MatterRules.present(MatterRules.decompiled(worth))) {
            lines.add(Component.m_237110_("tooltip." + ns + ".matter.element",
                    MatterRules.ELEMENTS[e],
                    Component.m_237115_("element." + ns + "." + MatterRules.ELEMENT_WORDS[e]),
                    MachineMenu.figure(worth.decompiled(e)))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
