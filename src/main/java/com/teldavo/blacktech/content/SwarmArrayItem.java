/*
 * Drives drone formations from a held remote. A right-click where level.m_5776_() is false
 * advances the array stored in the stack tag and gathers idle drones from
 * DroneControllerItem.heard. It orders them, gives each a row in the new array or releases it,
 * then reports the result in the action bar. The tooltip reads the same tag and shares arrayKey
 * with the chat line.
 */
package com.teldavo.blacktech.content;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The swarm remote: each right-click cycles to the next array and puts the idle drones that
 * hear the player into it, or breaks the array when it cycles back to none.
 *
 * <p>The array is stored on the item, not picked in a menu, and the result is told in the
 * action bar.
 */
public class SwarmArrayItem extends Item {

    static final String TAG_ARRAY = "Array";

    public SwarmArrayItem(Properties properties) {
        super(properties);
    }

    /** The array's translation key, shared by the chat line and the tooltip. */
    static String arrayKey(int formation) {
        // clampArray keeps the index inside ARRAYS, so a bad stored value still yields a key.
        return "message.teldavo_black_tech.swarm.array."
                + FleetRules.ARRAYS[FleetRules.clampArray(formation)];
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Returns before the tag changes, so the array advances only when m_5776_() is false.
        if (level.m_5776_()) return InteractionResultHolder.m_19090_(stack);

        CompoundTag tag = stack.m_41784_();
        // The new array is written back before any drone moves, so the next click continues from
        // it.
        int formation = FleetRules.nextArray(tag.m_128451_(TAG_ARRAY));
        tag.m_128405_(TAG_ARRAY, formation);

        // Drones busy with a job are left out.
        List<DroneEntity> fleet = DroneControllerItem.heard(player);
        fleet.removeIf(DroneEntity::working);
        // Higher kinds first; among equals, the nearer to the player first.
        fleet.sort(Comparator
                .comparingInt((DroneEntity drone) -> -drone.kind())
                .thenComparingDouble(drone -> drone.m_20280_(player)));

        // At most 20 drones join the array; array 0 releases them all.
        int files = formation == 0 ? 0 : Math.min(fleet.size(), 20);
        // Every heard idle drone gets a call. Example: 25 drones and array 3 put rows 0 to 19 into
        // the array with files 20, while rows 20 to 24 get array 0; array 0 releases all 25.
        for (int row = 0; row < fleet.size(); row++) {
            fleet.get(row).setArray(row < files ? formation : 0, row, files);
        }

        String ns = "teldavo_black_tech";
        // The broken count is every idle drone heard, not only those that were in an array.
        Component line = formation == 0
                ? Component.m_237110_("message." + ns + ".swarm.broken",
                        fleet.size())
                : Component.m_237110_("message." + ns + ".swarm.formed",
                        Component.m_237115_(arrayKey(formation)), files,
                        FleetRules.bonusPercent(files));
        player.m_5661_(line, true);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        String ns = "teldavo_black_tech";
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag reads as array 0, and a stored value is clamped the same way as in
        // arrayKey.
        int formation = tag == null ? 0 : FleetRules.clampArray(tag.m_128451_(TAG_ARRAY));

        tooltip.add(Component.m_237110_("tooltip." + ns + ".swarm.array",
                Component.m_237115_(arrayKey(formation))).m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".swarm.use",
                100, 20)
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".swarm.strength",
                10, 100)
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".swarm.lead",
                5)
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
