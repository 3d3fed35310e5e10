/*
 * Handles a job core used on a drone, with all the work done on the server. A plain click fits
 * this core's job into a drone that obeys the player and hands back any core the drone was already
 * running. A sneaking click pulls the drone's current core out and sets the drone to job 0. Every
 * outcome ends in an action-bar message, some built from the job's name, and the tooltip shows a
 * fixed figure for each job number.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A job core: right-click one onto your drone to set its job (handing back
 * the core it ran before), shift-right-click a working drone to take its
 * core back out.
 */
public class JobCoreItem extends Item {

    /**
     * The job this core installs, clamped once here through FleetRules.clampJob; key() indexes
     * FleetRules.JOBS with it, and the tooltip's chain of checks matches on its number.
     */
    private final int job;

    public JobCoreItem(Properties properties, int job) {
        super(properties);
        this.job = FleetRules.clampJob(job);
    }

    /**
     * Builds a job-specific message key: the job's entry in JOBS followed by a suffix such as
     * ".set" or ".walker".
     */
    private String key(String what) {
        return "message.teldavo_black_tech." + FleetRules.JOBS[job] + what;
    }

    /**
     * Runs when the player uses the core on a living entity. Anything that is not a DroneEntity
     * passes to other handling. On the client SUCCESS is returned with nothing changed, so the
     * swing shows while the server decides.
     */
    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player,
            LivingEntity target, InteractionHand hand) {
        if (!(target instanceof DroneEntity drone)) return InteractionResult.PASS;
        if (player.m_9236_().m_5776_()) return InteractionResult.SUCCESS;

        String ns = "teldavo_black_tech";
        // A drone that does not obey this player is left as it is; CONSUME still ends the
        // interaction, so nothing else acts on the click.
        if (!drone.obeys(player)) {
            player.m_5661_(Component.m_237110_("message." + ns + ".drone.not_yours",
                    drone.m_7755_()), true);
            return InteractionResult.CONSUME;
        }

        if (player.m_6144_()) {
            // shift-click takes whatever the drone is running off it
            if (!drone.working()) {
                player.m_5661_(Component.m_237110_("message." + ns + ".core.none",
                        drone.m_7755_()), true);
                return InteractionResult.CONSUME;
            }
            // The core item is looked up before setJob(0), because afterwards drone.job() would no
            // longer name the core being removed.
            Item held = BlackTechFleet.coreItem(drone.job());
            drone.setJob(0);
            giveBack(player, held);
            player.m_5661_(Component.m_237110_("message." + ns + ".core.removed",
                    held.m_41466_(), drone.m_7755_()), true);
            return InteractionResult.CONSUME;
        }

        // FleetRules.takesCore decides from the job and whether the drone's kind flies; a refused
        // core stays in the player's hand.
        if (!FleetRules.takesCore(job, DroneRules.flies(drone.kind()))) {
            player.m_5661_(Component.m_237110_(key(".walker"), drone.m_7755_()), true);
            return InteractionResult.CONSUME;
        }
        // Fitting the same job again would swap a core for an identical one, so it is refused and
        // the stack is left untouched.
        if (drone.job() == job) {
            player.m_5661_(Component.m_237110_("message." + ns + ".core.already",
                    drone.m_7755_(), m_41466_()), true);
            return InteractionResult.CONSUME;
        }

        // a drone holds one core — give the player back the one it was running
        if (drone.working()) {
            // The old core must be returned before setJob overwrites drone.job().
            giveBack(player, BlackTechFleet.coreItem(drone.job()));
        }
        drone.setJob(job);
        // A player with the instant-build (creative) ability keeps the stack.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);

        // Whether the drone has a home picks the message key; FleetRules.reach(job) is passed as
        // its figure.
        player.m_5661_(Component.m_237110_(drone.home() == null ? key(".set_homeless") : key(".set"),
                drone.m_7755_(), FleetRules.reach(job)), true);
        return InteractionResult.CONSUME;
    }

    /**
     * Adds one of the core to the inventory; when the inventory has no room, it is dropped in the
     * world at the player instead.
     */
    private static void giveBack(Player player, Item core) {
        ItemStack back = new ItemStack(core);
        if (!player.m_150109_().m_36054_(back)) player.m_36176_(back, false);
    }

    /**
     * Adds a usage line for the job with its figure as a translation argument, then a closing line
     * shown on every core; a job number outside 1 to 6 gets only the closing line.
     */
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip,
            TooltipFlag flag) {
        String ns = "teldavo_black_tech";
        if (job == 1) {
            tooltip.add(Component.m_237110_("tooltip." + ns + ".harvest.use",
                    10, 10)
                    .m_130940_(ChatFormatting.GRAY));
        } else if (job == 2) {
            tooltip.add(Component.m_237110_("tooltip." + ns + ".firefight.use",
                    20).m_130940_(ChatFormatting.GRAY));
        } else if (job == 3) {
            tooltip.add(Component.m_237110_("tooltip." + ns + ".courier.use",
                    300).m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237115_("tooltip." + ns + ".courier.tie")
                    .m_130940_(ChatFormatting.GRAY));
        } else if (job == 4) {
            tooltip.add(Component.m_237110_("tooltip." + ns + ".gate.use",
                    10).m_130940_(ChatFormatting.GRAY));
        } else if (job == 5) {
            tooltip.add(Component.m_237110_("tooltip." + ns + ".repair.use",
                    10).m_130940_(ChatFormatting.GRAY));
        } else if (job == 6) {
            tooltip.add(Component.m_237110_("tooltip." + ns + ".sow.use",
                    40).m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(Component.m_237115_("tooltip." + ns + ".core.back")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
