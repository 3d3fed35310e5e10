/*
 * A handheld controller whose item data keeps the mode, the guard point, the route and the home,
 * and which pushes that data to every drone in range. Right-clicking the air either fires from the
 * drone being piloted or, if not piloting, cycles the mode and rebroadcasts it. Right-clicking a
 * block writes a guard point, a route waypoint or a home into the tag and then rebroadcasts. Every
 * write to the tag comes before the broadcast, because command reads the guard and the route back
 * out of the same tag.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.phys.AABB;

/**
 * 无人机控制器。
 * <p>
 * 右键空气：轮换模式并下令（潜行则清空航线）。
 * 右键方块：集结模式下把方块上方标为集结点，航线模式下追加航点。
 * 潜行右键供能方块：设为家。
 * <p>控制组：100 格内活着、且听你命令的无人机，一条指令全队执行。
 */
public class DroneControllerItem extends Item {
    /**
     * NBT keys on the controller stack: the mode as an int, the guard and home as packed longs,
     * and the route as a long array of packed positions.
     */
    static final String TAG_MODE = "Mode";
    static final String TAG_GUARD = "Guard";
    static final String TAG_ROUTE = "Route";
    static final String TAG_HOME = "Home";

    public DroneControllerItem(Properties props) {
        super(props);
    }

    /** 这把控制器"听得见"的无人机：活的、听我命令的。 */
    static List<DroneEntity> heard(Player player) {
        // Drones are searched in the player's bounding box grown by 100 blocks on every side, so
        // reach is measured from the box edge rather than the player's centre.
        AABB box = player.m_20191_().m_82400_(100);
        return player.m_9236_().m_45976_(DroneEntity.class, box).stream()
                .filter(drone -> drone.m_6084_() && drone.obeys(player))
                .collect(Collectors.toList());
    }

    /** 把一条指令广播给这个人听得见的全部无人机，返回听令数。 */
    static int command(Player player, ItemStack stack, int mode) {
        CompoundTag tag = stack.m_41784_();
        // A missing guard key gives null here, and mode 1 then falls back to each drone's own
        // block position.
        BlockPos guard = tag.m_128441_(TAG_GUARD) ? BlockPos.m_122022_(tag.m_128454_(TAG_GUARD)) : null;
        List<BlockPos> route = route(tag);
        List<DroneEntity> heard = heard(player);
        for (var drone : heard) {
            drone.setArray(0, 0, 0);
            // Only modes 1 and 2 receive a target; every drone gets the same route list and the
            // same mode number.
            if (mode == 1) drone.setGuard(guard != null ? guard : drone.m_20183_());
            if (mode == 2) drone.setRoute(route);
            drone.setMode(mode);
        }
        return heard.size();
    }

    /** 这把控制器上记录的航线。 */
    static List<BlockPos> route(CompoundTag tag) {
        List<BlockPos> out = new ArrayList<>();
        // A missing Route key reads as an empty long array, so the result is an empty list rather
        // than null.
        for (long packed : tag.m_128467_(TAG_ROUTE)) {
            out.add(BlockPos.m_122022_(packed));
        }
        return out;
    }

    /** 玩家正在驾驶的无人机；没在驾驶返回 null。 */
    static DroneEntity piloting(Player player) {
        // Counts as piloting only when the player rides a drone and is also its controlling
        // passenger; a passenger who is not controlling it gets null.
        return player.m_20202_() instanceof DroneEntity drone && drone.m_6688_() == player ? drone : null;
    }

    /** 驾驶中右键开火；没在驾驶才轮模式，潜行则清空航线。 */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        DroneEntity own = piloting(player);
        if (own != null) {
            // Firing runs on the server only; each side then returns its own result so the client
            // does not repeat the action.
            if (!level.m_5776_()) own.pilotFire(player);
            return level.m_5776_() ? InteractionResultHolder.m_19090_(stack) : InteractionResultHolder.m_19096_(stack);
        }

        if (level.m_5776_())
            return InteractionResultHolder.m_19090_(stack);

        CompoundTag tag = stack.m_41784_();
        // Sneaking clears the route but leaves the mode and the drones untouched; the drones keep
        // whatever route they were last sent.
        if (player.m_6144_()) {
            tag.m_128473_(TAG_ROUTE);
            tell(player, "controller.route_cleared");
            return InteractionResultHolder.m_19096_(stack);
        }
        // The new mode is saved before the broadcast so the tooltip and the next click start from
        // it.
        int next = DroneRules.nextMode(tag.m_128451_(TAG_MODE));
        tag.m_128405_(TAG_MODE, next);
        int heard = command(player, stack, next);
        tell(player, "controller.mode", Component.m_237115_(DroneEntity.modeKey(next)), heard);
        // An empty route is still broadcast; the warning only tells the player that the drones
        // have no waypoints.
        if (next == 2 && route(tag).isEmpty()) {
            tell(player, "controller.route_empty");
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    /** 点方块：标记集结点 / 追加航点；潜行点供能方块设家（驾驶中跳过）。 */
    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Player player = ctx.m_43723_();
        if (player == null) return InteractionResult.PASS;
        // While piloting, block clicks pass through so the drone being flown is not reissued
        // orders.
        if (piloting(player) != null) return InteractionResult.PASS;
        Level level = ctx.m_43725_();
        ItemStack stack = ctx.m_43722_();
        CompoundTag tag = stack.m_41784_();
        int mode = DroneRules.clampMode(tag.m_128451_(TAG_MODE));
        // Sneaking always takes the set-home path, whatever the mode. Without sneaking, a block
        // click does something only in mode 1 or 2, and every other mode passes at the next check.
        boolean markZone = player.m_6144_()
                ? false
                : (mode == 1 || mode == 2);
        if (!player.m_6144_() && !markZone) return InteractionResult.PASS;
        // The client reports success without touching the tag; the server does the real work.
        if (level.m_5776_()) return InteractionResult.SUCCESS;

        BlockPos clicked = ctx.m_8083_();
        if (player.m_6144_()) {
            // The home must be a block whose block entity DroneEntity.givesPower accepts;
            // otherwise the block's name is reported and nothing is stored.
            if (!DroneEntity.givesPower(level.m_7702_(clicked))) {
                tell(player, "controller.no_power", level.m_8055_(clicked).m_60734_().m_49954_());
                return InteractionResult.CONSUME;
            }
            tag.m_128356_(TAG_HOME, clicked.m_121878_());
            List<DroneEntity> heard = heard(player);
            for (var drone : heard) {
                drone.setHome(clicked);
            }
            tell(player, "controller.home", level.m_8055_(clicked).m_60734_().m_49954_(), heard.size());
            return InteractionResult.CONSUME;
        }

        // The target is the block next to the face that was clicked. Clicking the top of a block
        // at (0, 64, 0) gives (0, 65, 0).
        BlockPos at = clicked.m_121945_(ctx.m_43719_());
        if (mode == 1) {
            // The guard is written first so that command, called inside the message arguments,
            // reads this new point from the tag.
            tag.m_128356_(TAG_GUARD, at.m_121878_());
            tell(player, "controller.guard_here", at.m_123341_(), at.m_123342_(), at.m_123343_(),
                    command(player, stack, mode));
            return InteractionResult.CONSUME;
        }

        long[] points = tag.m_128467_(TAG_ROUTE);
        // The limit of 10 shown in the message is fixed here, while DroneRules.routeHasRoom
        // decides whether the route is full.
        if (!DroneRules.routeHasRoom(points.length)) {
            tell(player, "controller.route_full", 10);
            return InteractionResult.CONSUME;
        }
        // The route grows by one. With 3 stored points the new array has 4 entries, and the
        // message shows 4 of 10 before all heard drones get the whole route.
        long[] grown = Arrays.copyOf(points, points.length + 1);
        grown[points.length] = at.m_121878_();
        tag.m_128388_(TAG_ROUTE, grown);
        tell(player, "controller.point", grown.length, 10, command(player, stack, mode));
        return InteractionResult.CONSUME;
    }

    /** 控制器 tooltip：当前模式、航点数、是否设家与操作提示。 */
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        String ns = "teldavo_black_tech";
        // The tooltip reads the tag without creating one, so a fresh controller shows mode 0, a
        // route of 0 and no home.
        CompoundTag tag = stack.m_41783_();
        int mode = tag == null ? 0 : DroneRules.clampMode(tag.m_128451_(TAG_MODE));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".controller.mode", 
                Component.m_237115_(DroneEntity.modeKey(mode)))
                .m_130940_(ChatFormatting.AQUA));
        int routeLen = tag == null ? 0 : tag.m_128467_(TAG_ROUTE).length;
        tooltip.add(Component.m_237110_("tooltip." + ns + ".controller.route",
                routeLen, 10)
                .m_130940_(ChatFormatting.GRAY));
        boolean hasHome = tag != null && tag.m_128441_(TAG_HOME);
        tooltip.add(Component.m_237115_("message." + ns + (hasHome ? ".drone.has_home" : ".drone.no_home"))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".controller.use", 
                100)
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".controller.mark")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".controller.home")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    private static void tell(Player player, String key, Object... args) {
        // The message is sent with the overlay flag set, so it appears above the hotbar rather
        // than in chat.
        player.m_5661_(Component.m_237110_("message.teldavo_black_tech." + key, args), true);
    }
}
