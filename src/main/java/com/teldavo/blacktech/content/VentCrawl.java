/*
 * Forces players into the swimming (crawl) pose while they are in a duct or an open hatch, and
 * releases it when they leave. On every player tick, onPlayerTickInDucts asks atDuct, which tests
 * the feet cell, every cell the bounding box overlaps, and the cell just ahead; gap gives the
 * distance to that cell. A boolean under CRAWLING in the player's persistent data records that
 * this class set the pose, so only a pose it locked is ever released.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 检修时你得蹲进通风里爬：钻进风管或开着的检修口身位，就把姿势锁进去。
 *
 * 走的是 {@link Player#setForcedPose(net.minecraft.world.entity.Pose)}：在管里锁成游泳（爬行）姿势，
 * 出了管再松开。
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VentCrawl {

    /** 风管接管姿势时记在玩家持久数据里的标记。 */
    static final String CRAWLING = "BlackTechDuctCrawl";
    /** 离面前敞开的检修口或风管开口在这距离以内，就算钻进去了。 */
    static final double REACH = 0.3;
    /** 判定时把碰撞箱边界往里缩一点，免得贴边的浮点误差算进相邻格。 */
    private static final double SLIVER = 1.0e-4;

    private VentCrawl() {}

    @SubscribeEvent
    public static void onPlayerTickInDucts(TickEvent.PlayerTickEvent event) {
        // The player tick event fires in both phases; acting only at START keeps the check to once
        // per tick.
        if (event.phase != TickEvent.Phase.START) return;
        Player player = event.player;
        /// 旁观或骑乘时不管。
        if (player.m_5833_() || player.m_20159_()) return;

        CompoundTag data = player.getPersistentData();
        // ours is true only after this class has locked the pose, so leaving a duct never clears a
        // pose that other code forced.
        boolean ours = data.m_128471_(CRAWLING);
        if (atDuct(player)) {
            /// 每 tick 都确认姿势锁在游泳（爬行）姿势上。
            if (player.getForcedPose() != Pose.SWIMMING) {
                player.setForcedPose(Pose.SWIMMING);
            }
            if (!ours) data.m_128379_(CRAWLING, true);
        } else if (ours) {
            /// 出了风管就松开；姿势已被换成别的就不替它动手。
            if (player.getForcedPose() == Pose.SWIMMING) {
                player.setForcedPose(null);
            }
            // The flag is removed whether or not the pose was released, so a later exit will not
            // touch a pose that something else set.
            data.m_128473_(CRAWLING);
        }
    }

    /** 人是不是在风管里——脚在敞开的检修口里、身子碰到风管，或正贴着面前敞开的口或风管开口。 */
    static boolean atDuct(Player player) {
        Level level = player.m_9236_();
        AABB box = player.m_20191_();
        // Shrinking by SLIVER keeps faces that only touch out of the range: a box spanning x 3.4
        // to 4.0 gives x0 = 3 and x1 = floor(3.9999) = 3, not 4.
        int x0 = Mth.m_14107_(box.f_82288_ + SLIVER), x1 = Mth.m_14107_(box.f_82291_ - SLIVER);
        int y0 = Mth.m_14107_(box.f_82289_ + SLIVER), y1 = Mth.m_14107_(box.f_82292_ - SLIVER);
        int z0 = Mth.m_14107_(box.f_82290_ + SLIVER), z1 = Mth.m_14107_(box.f_82293_ - SLIVER);
        BlockState feet = level.m_8055_(BlockPos.m_274561_(player.m_20185_(), box.f_82289_ + SLIVER, player.m_20189_()));
        /// 脚在可通过的检修口里就算在管里。
        boolean inHatch = feet.m_60734_() instanceof VentHatchBlock && VentRules.hatchPasses(VentHatchBlock.swung(feet));
        if (inHatch) return true;
        /// 脚在检修梯上时，碰到风管也不算钻进去。
        boolean climbing = feetOnHatchWay(level, player, box);
        // While climbing is true no duct cell returns true, so the check falls through to the
        // tests on the cell ahead.
        for (BlockPos pos : BlockPos.m_121976_(x0, y0, z0, x1, y1, z1)) {
            if (level.m_8055_(pos).m_60734_() instanceof DuctBlock && !climbing) return true;
        }
        /// 面前是朝着自己敞开的检修口，贴得够近就算钻了进去。
        Direction facing = player.m_6350_();
        BlockPos ahead = BlockPos.m_274561_(player.m_20185_(), box.f_82289_ + SLIVER, player.m_20189_()).m_121945_(facing);
        BlockState aheadState = level.m_8055_(ahead);
        if (aheadState.m_60734_() instanceof VentHatchBlock && VentHatchBlock.swung(aheadState)
            && aheadState.m_61143_(VentHatchBlock.FACING) == facing.m_122424_()) {
            // Example: facing south toward a hatch at z = 10 with box max z 9.75 gives a gap of
            // 0.25, within REACH, so the result is true; at 9.6 the gap is 0.4 and the result is
            // false, without trying the duct test.
            return gap(facing, box, ahead) <= REACH;
        }
        /// 面前风管朝自己这面的连接状态为 2 时同理。
        if (aheadState.m_60734_() instanceof DuctBlock
            && DuctBlock.link(aheadState, facing.m_122424_().m_122411_()) == 2) {
            return gap(facing, box, ahead) <= REACH;
        }
        return false;
    }

    /** 脚下那格是不是检修梯。 */
    private static boolean feetOnHatchWay(Level level, Player player, AABB box) {
        BlockPos feet = BlockPos.m_274561_(player.m_20185_(), box.f_82289_ + SLIVER, player.m_20189_());
        return level.m_8055_(feet).m_60734_() instanceof VentHatchLadderBlock;
    }

    /** 碰撞箱到面前那格靠自己一侧的水平距离。 */
    private static double gap(Direction facing, AABB box, BlockPos ahead) {
        return switch (facing) {
            // Each case measures from the box's leading face to the near face of the ahead cell;
            // NORTH adds 1 to z because that cell's near face is its south side, and an overlap
            // gives a negative value that still counts as within REACH.
            case NORTH -> box.f_82290_ - (ahead.m_123343_() + 1.0);
            case SOUTH -> ahead.m_123343_() - box.f_82293_;
            case WEST -> box.f_82288_ - (ahead.m_123341_() + 1.0);
            default -> ahead.m_123341_() - box.f_82291_;
        };
    }
}
