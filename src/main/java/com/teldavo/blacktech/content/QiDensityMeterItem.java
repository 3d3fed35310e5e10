/*
 * Turns a one-off survey of the player's block position into chat lines. The use handler runs the
 * survey only on the server, takes a QiSurvey.Found record and hands it to tell. When the survey
 * has no reading, tell prints only an unread notice. Otherwise it prints the held/10/share line,
 * then a density line built from needle, the figure and the band name in the band's colour, then
 * element and formation lines only when they apply. bandName and colour both clamp the band into
 * their SensorRules arrays, and the tooltip shows the same figure 10 used in the reading line.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The qi density meter.
 *
 * <p>Right-click reads the square the player is standing on: how much qi is held there, the
 * density band, the strongest element present, and whether a formation is gathering there.
 */
public class QiDensityMeterItem extends Item {

    public QiDensityMeterItem(Properties props) {
        super(props);
    }

    /** Surveys the player's square on the server and reports it, then sets a one-second cooldown. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // On the client neither the survey, the chat lines nor the cooldown happen; both sides
        // return the same result holder for the stack.
        if (!level.m_5776_() && level instanceof ServerLevel sl) {
            tell(player, QiSurvey.at(sl, player.m_20183_()));
            // The cooldown is set only after a reading has been sent; 20 ticks is the one second
            // named in the method doc.
            player.m_36335_().m_41524_(this, 20);
            return InteractionResultHolder.m_19090_(stack);
        }
        return InteractionResultHolder.m_19090_(stack);
    }

    static void tell(Player player, QiSurvey.Found cached) {
        if (!cached.read()) {
            player.m_5661_(
                    Component.m_237115_("message.teldavo_black_tech.qi_meter.unread")
                            .m_130940_(ChatFormatting.GRAY), false);
            return;
        }
        long density = cached.density();
        int band = cached.band();
        // held / 10 / share
        player.m_5661_(Component.m_237110_(
                        "message.teldavo_black_tech.qi_meter.reading",
                        MachineMenu.figure(cached.held()),
                        MachineMenu.figure(10L),
                        MachineMenu.figure(cached.share()))
                .m_130940_(ChatFormatting.AQUA), false);
        player.m_5661_(Component.m_237110_(
                        "message.teldavo_black_tech.qi_meter.density",
                        needle(density), MachineMenu.figure(density), bandName(band).m_130940_(colour(band)))
                .m_130940_(ChatFormatting.GRAY), false);
        int leading = cached.leading();
        // A negative leading index skips the element line entirely.
        if (leading >= 0) {
            player.m_5661_(Component.m_237110_(
                            "message.teldavo_black_tech.qi_meter.element", QiSurvey.elementName(leading))
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        // A gathering of zero or less prints no formation line.
        if (cached.gathering() > 0) {
            player.m_5661_(Component.m_237110_(
                            "message.teldavo_black_tech.qi_meter.formation",
                            MachineMenu.figure(cached.gathering()))
                    .m_130940_(ChatFormatting.GRAY), false);
        }
    }

    static MutableComponent bandName(int band) {
        // Clamps band into 0..length-1. With five bands, for example, band 7 reads as index 4 and
        // band -2 as index 0, so no band can index out of range.
        int index = Math.max(0, Math.min(SensorRules.BANDS.length - 1, band));
        return Component.m_237115_("sensor.teldavo_black_tech.qi_band." + SensorRules.BANDS[index]);
    }

    static ChatFormatting colour(int band) {
        int index = Math.max(0, Math.min(SensorRules.BAND_COLOURS.length - 1, band));
        ChatFormatting named = ChatFormatting.m_126657_(SensorRules.BAND_COLOURS[index]);
        // A colour entry that names no known formatting falls back to gray instead of leaving the
        // style null.
        return named == null ? ChatFormatting.GRAY : named;
    }

    /** A ten-segment bar, lit up to the needle reading in the band's colour. */
    static Component needle(long density) {
        int lit = SensorRules.needle(density);
        MutableComponent bar = Component.m_237113_("|".repeat(lit))
                .m_130940_(colour(SensorRules.band(density)));
        // The dark-gray rest is 10 - lit bars, so a needle of 3 gives three coloured bars and
        // seven dark-gray ones, ten in all.
        return bar.m_7220_(Component.m_237113_("|".repeat(10 - lit)).m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        String k = "tooltip.teldavo_black_tech.";
        tooltip.add(Component.m_237110_(k + "qi_meter.use", MachineMenu.figure(10L))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_(k + "qi_meter.why").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
