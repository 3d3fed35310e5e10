/*
 * Moves a platform entity between stop blocks in one shaft. The server decides when and where it
 * goes, and clients only smooth its position. On the server, a docked lift counts down its wait
 * each tick. nextStop then picks a destination, queued calls first and the stop list next in round
 * mode. leave boards whoever stands on the deck and switches to moving, glide steps toward the
 * dock point, and arrive sets riders down and lights the stop. Target stop, facing, state, speed
 * and seat offsets are synced entity data, while the stop list, call queue, round flag, leg and
 * wait are kept server-side and saved to NBT.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.LiftConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityMountEvent;

/**
 * 升降台 —— 在同一井道的各扇门牌（{@link LiftStopBlock}）之间移动的实体。
 *
 * <p>它自己决定去哪：先去叫停的门牌，轮转模式下再按门牌单依次走。出发时把站在台面上的实体
 * 收为乘客，到站后放下。</p>
 *
 * <h3>状态</h3>
 * <p>靠一个字节记着：停着 / 动着 / 受阻（前方没空间时停下，等一会再试）。</p>
 */
public class LiftPlatform extends Entity
{

    /** 码 —— 停在一处。 */
    public static final byte DOCKED = 0;
    /** 码 —— 往前跑。 */
    public static final byte MOVING = 1;
    /** 码 —— 前方受阻，等一会再试。 */
    public static final byte BLOCKED = 2;

    /** 停在哪扇门牌前头。 */
    private static final EntityDataAccessor<BlockPos> STOP = SynchedEntityData
            .m_135353_(LiftPlatform.class, EntityDataSerializers.f_135038_);
    /** 脸朝哪面墙。 */
    private static final EntityDataAccessor<Byte> FACE = SynchedEntityData
            .m_135353_(LiftPlatform.class, EntityDataSerializers.f_135027_);
    /** 什么状态。 */
    private static final EntityDataAccessor<Byte> STATE = SynchedEntityData
            .m_135353_(LiftPlatform.class, EntityDataSerializers.f_135027_);
    /** 跑多快。服务端定好就同步出去，客户端跟着动。 */
    private static final EntityDataAccessor<Integer> SPEED = SynchedEntityData
            .m_135353_(LiftPlatform.class, EntityDataSerializers.f_135028_);

    /** 脚低于台面多少仍算站在台上。 */
    private static final double STANDING_UNDER = 0.1D;
    /** 脚高出台面多少仍算站在台上。 */
    private static final double STANDING_OVER = 1.3D;
    /** 量空间时碰撞箱缩进的余量。 */
    private static final double MARGIN = 0.001D;
    /** 差这么一点（格）就算到了。 */
    private static final double THERE = 0.0001D;
    /** 每位乘客相对台心的座位偏移，按 UUID 记。 */
    private static final EntityDataAccessor<CompoundTag> SEATS = SynchedEntityData
            .m_135353_(LiftPlatform.class, EntityDataSerializers.f_135042_);

    /** 这台升降机的门牌单。 */
    private final List<BlockPos> stops = new ArrayList<>();

    /** 叫过还没去的门牌。 */
    private final Deque<BlockPos> calls = new ArrayDeque<>();

    /** 是否轮转模式。 */
    private boolean round;
    /** 轮转跑到门牌单里的第几扇。 */
    private int leg = -1;
    /** 停稳后再等几刻才走；受阻时等几刻再试。 */
    private int wait;
    /** 上一刻走了多远。 */
    private double pace;
    /** 客户端：服务端位置离停靠点还差多远。NaN = 不知道。 */
    private double serverLeft = Double.NaN;

    public LiftPlatform(final EntityType<? extends LiftPlatform> type, final Level level)
    {
        super(type, level);
        this.f_19794_ = true;
        this.f_19850_ = true;
    }

    @Override
    protected void m_8097_()
    {
        // Until settle or a load runs, the lift targets the origin block, faces north and is
        // docked. The default speed of 40 is replaced by LiftConfig.speed() on every departure and
        // on every load.
        this.f_19804_.m_135372_(LiftPlatform.STOP, BlockPos.f_121853_);
        this.f_19804_.m_135372_(LiftPlatform.FACE, (byte) Direction.NORTH.m_122411_());
        this.f_19804_.m_135372_(LiftPlatform.STATE, DOCKED);
        this.f_19804_.m_135372_(LiftPlatform.SPEED, 40);
        this.f_19804_.m_135372_(LiftPlatform.SEATS, new CompoundTag());
    }

    /** 停哪扇门牌前头。 */
    public BlockPos stop()
    {
        return this.f_19804_.m_135370_(LiftPlatform.STOP);
    }

    /** 脸朝哪面墙。 */
    public Direction face()
    {
        final Direction d = Direction.m_122376_(this.f_19804_.m_135370_(LiftPlatform.FACE));
        // Any stored byte whose direction fails the axis check falls back to NORTH, so dock
        // offsets are always computed from an accepted facing even if FACE holds an odd value.
        return d.m_122434_().m_122479_() ? d : Direction.NORTH;
    }

    /** 什么状态。 */
    public byte state()
    {
        return this.f_19804_.m_135370_(LiftPlatform.STATE);
    }

    /** 它停在这扇门牌前头、真到门口了吗。 */
    public boolean isDockedAt(final BlockPos stop)
    {
        // Docked state plus a matching stop is not enough. The entity must also lie within one
        // block of the dock point, so a client copy still sliding in does not count as arrived.
        return this.state() == LiftPlatform.DOCKED && this.stop().equals(stop)
                && this.m_20182_().m_82557_(this.dock()) < 1.0D;
    }

    /** 当前目标门牌的停靠位置。 */
    public Vec3 dock()
    {
        return LiftPlatform.dock(this.stop(), this.face());
    }

    /** 停在 stop、朝 face 时的停靠位置。 */
    public static Vec3 dock(final net.minecraft.core.BlockPos stop, final Direction face)
    {
        // The dock point is derived by LiftRules from the stop's coordinates and the facing's x/z
        // step. Height depends only on the stop's y, which is why sameShaft can compare x and z
        // alone.
        return new Vec3(LiftRules.dockX(stop.m_123341_(), face.m_122429_()), LiftRules.dockY(stop.m_123342_()),
                LiftRules.dockZ(stop.m_123343_(), face.m_122431_()));
    }

    /** 找升降台时的水平搜索范围。 */
    public static int reach()
    {
        return LiftConfig.reach();
    }

    /** 停到这处，认这扇门牌。 */
    void settle(final BlockPos stop, final Direction face)
    {
        // Sets all three synced fields together and snaps the position onto the dock, so the first
        // tick starts already arrived instead of gliding.
        this.f_19804_.m_135381_(LiftPlatform.STOP, stop.m_7949_());
        this.f_19804_.m_135381_(LiftPlatform.FACE, (byte) face.m_122411_());
        this.f_19804_.m_135381_(LiftPlatform.STATE, DOCKED);
        this.m_146884_(LiftPlatform.dock(stop, face));
        // A repeated settle at the same stop leaves the list unchanged. Unlike join, this path
        // applies neither the 20-stop cap nor the height sort.
        if (!this.stops.contains(stop))
        {
            this.stops.add(stop.m_7949_());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Tick
    // ---------------------------------------------------------------------------------------------

    @Override
    public void m_8119_()
    {
        super.m_8119_();
        // 客户端只管把位置推匀，什么时候动由服务端定。
        if (this.m_9236_().m_5776_())
        {
            this.glide();
            return;
        }

        final byte state = this.state();

        if (state == LiftPlatform.DOCKED)
        {
            // wait is set by arrive from LiftConfig.waitTicks() and zeroed by sendOn. Only at zero
            // is a destination looked for. If nextStop returns null, the lift simply checks again
            // every tick.
            if (this.wait > 0)
            {
                this.wait--;
                return;
            }
            final BlockPos next = this.nextStop();
            if (next != null)
            {
                this.leave(next);
            }
            return;
        }

        // 受阻：等够了再把台上的人收上来，接着走。
        if (state == LiftPlatform.BLOCKED)
        {
            // hold sets wait to 20, and the pre-decrement returns while it falls from 19 to 1. On
            // the twentieth tick it reaches 0 and the lift retries. It boards again first because
            // people may have stepped on or off while it stood.
            if (--this.wait > 0)
            {
                return;
            }
            this.board();
            this.f_19804_.m_135381_(LiftPlatform.STATE, LiftPlatform.MOVING);
        }
        // Reached for a moving lift or one just released from BLOCKED. If there is still no room,
        // glide calls hold again and restarts the 20-tick wait.
        this.glide();
    }

    /**
     * 往停靠点推一刻。服务端到头就报到；客户端只做平滑。
     */
    private void glide()
    {
        final boolean client = this.m_9236_().m_5776_();
        final byte state = this.state();
        final Vec3 now = this.m_20182_();
        final Vec3 dock = this.dock();
        final Vec3 way = dock.m_82546_(now);
        // left is the straight-line distance to the current dock. It drives the arrival test, the
        // step length and the direction scaling below.
        final double left = way.m_82553_();

        // 受阻不动；客户端停着却离停靠点太远时也不动，等服务端的位置。
        if (state == LiftPlatform.BLOCKED || (client && state == LiftPlatform.DOCKED && left > 1.0D))
        {
            this.pace = 0.0D;
            return;
        }

        // Within THERE (0.0001 block) counts as arrived, and a leftover gap is snapped shut. Only
        // a server-side MOVING lift reports arrival here; a docked one just keeps pace at zero.
        if (left < LiftPlatform.THERE)
        {
            this.pace = 0.0D;
            if (left > 0.0D)
            {
                this.m_146884_(dock);
            }
            if (!client && state == LiftPlatform.MOVING)
            {
                this.arrive();
            }
            return;
        }

        // The synced speed is turned into a per-tick distance, and LiftRules.pace shapes it using
        // last tick's pace and the distance left. pace is reset to zero on departure, hold,
        // arrival and direct client position updates, so every run starts from the same point.
        double step = LiftRules.pace(LiftRules.perTick(this.f_19804_.m_135370_(LiftPlatform.SPEED)),
                this.pace, left);
        // 客户端按服务端还差的距离调整步长。
        if (client && state == LiftPlatform.MOVING)
        {
            // serverLeft is NaN whenever no recent small position packet was recorded, because it
            // is reset on stop or state changes and on directly applied updates.
            step = LiftRules.caughtUp(step, left, this.serverLeft);
        }
        // A non-positive step changes neither position nor pace this tick.
        if (step <= 0.0D)
        {
            return;
        }
        // Scaling way by step/left gives a vector of length step toward the dock. For example,
        // with 4 blocks left and a 0.5 step the factor is 0.125.
        final Vec3 move = way.m_82490_(step / left);

        // 服务端：台和乘客都有空间才动，不然停下等着。客户端不查。
        if (!client && !this.roomFor(move))
        {
            // The room check runs before pace or position change, so a blocked tick leaves the
            // lift exactly where it was.
            this.hold();
            return;
        }

        this.pace = step;
        // A step that would reach or pass the dock lands exactly on it. The same step >= left test
        // then reports arrival on the server in that same tick.
        this.m_146884_(step >= left ? dock : now.m_82549_(move));
        // 服务端走到头就报到。
        if (!client && step >= left)
        {
            this.arrive();
        }
    }

    /** 台和每个乘客移动 move 后是否都不撞。 */
    private boolean roomFor(final Vec3 move)
    {
        // The deck box and each rider's box are shifted by the full move and shrunk by MARGIN on
        // every side, so surfaces merely touching do not count as a hit. Any one failing box stops
        // the whole lift, riders included.
        if (!this.m_9236_()
                .m_45756_(this, this.m_20191_().m_82383_(move).m_82406_(LiftPlatform.MARGIN)))
        {
            return false;
        }
        for (final Entity rider : this.m_20197_())
        {
            if (!this.m_9236_().m_45756_(rider,
                    rider.m_20191_().m_82383_(move).m_82406_(LiftPlatform.MARGIN)))
            {
                return false;
            }
        }
        return true;
    }

    /** 受阻：停下等 20 刻，并告诉台上的玩家。 */
    private void hold()
    {
        this.f_19804_.m_135381_(LiftPlatform.STATE, LiftPlatform.BLOCKED);
        this.pace = 0.0D;
        // The 20 here is the retry delay consumed by the BLOCKED branch of the tick. Only riders
        // that are players get the notice.
        this.wait = 20;
        for (final Entity rider : this.m_20197_())
        {
            if (rider instanceof Player player)
            {
                player.m_5661_(Component.m_237115_("message.teldavo_black_tech.lift.blocked"), true);
            }
        }
    }

    /** 出发去 next —— 门牌要是没了，就从单子上忘掉它。 */
    private void leave(final BlockPos next)
    {
        // Facing is read from the world at departure. null means the stop block is gone, so it is
        // dropped from both lists and the lift stays docked. Since wait is still zero, it tries
        // another stop on the next tick.
        final Direction face = LiftStopBlock.facing(this.m_9236_(), next);
        if (face == null)
        {
            this.forget(next);
            return;
        }
        // 熄灭当前门牌的灯。
        LiftStopBlock.light(this.m_9236_(), this.stop(), false);
        // STOP switches before boarding, so dock() already points at the new target while board()
        // still measures against the deck where it stands. Speed is refreshed from config each
        // time, so a config change applies on the next departure.
        this.f_19804_.m_135381_(LiftPlatform.STOP, next.m_7949_());
        this.f_19804_.m_135381_(LiftPlatform.FACE, (byte) face.m_122411_());
        this.f_19804_.m_135381_(LiftPlatform.SPEED, LiftConfig.speed());
        this.pace = 0.0D;
        // Riders are attached while the state is still DOCKED. MOVING is set last, and only from
        // then on does onMount hold sneaking players aboard.
        this.board();
        this.f_19804_.m_135381_(LiftPlatform.STATE, LiftPlatform.MOVING);
    }

    /** 到站：点亮门牌、放下乘客，停一会再走。 */
    private void arrive()
    {
        this.f_19804_.m_135381_(LiftPlatform.STATE, LiftPlatform.DOCKED);
        this.pace = 0.0D;
        // Every queued call for the stop just reached is removed so it is not visited again
        // straight away. The light goes on before riders are set down.
        this.wait = LiftConfig.waitTicks();
        final BlockPos here = this.stop();
        this.calls.removeIf(here::equals);
        LiftStopBlock.light(this.m_9236_(), here, true);

        this.setDown();
    }

    /** 该停哪扇。叫停的先，轮转的后；都没有就停着别动。 */
    private BlockPos nextStop()
    {
        // Calls are taken from the front. sendOn pushes its choice there, and call() appends at
        // the back. A call for the current stop is thrown away and the next one tried, so an empty
        // queue, or one holding only the current stop, falls through to round mode.
        while (!this.calls.isEmpty())
        {
            final BlockPos call = this.calls.pollFirst();
            if (!call.equals(this.stop()))
            {
                return call;
            }
        }
        // 轮转：按门牌单依次走。
        if (this.round && this.stops.size() >= 2)
        {
            // Each try advances leg with LiftRules.next and skips an entry equal to the current
            // stop. leg keeps its advanced value even when null is returned. Capping tries at the
            // list size stops a list of duplicates of the current stop from looping forever.
            for (int tries = 0; tries < this.stops.size(); tries++)
            {
                this.leg = LiftRules.next(this.stops.size(), this.leg);
                final BlockPos next = this.stops.get(this.leg);
                if (!next.equals(this.stop()))
                {
                    return next;
                }
            }
        }
        return null;
    }

    /** 这扇门牌不在了——从单子上抹掉。 */
    private void forget(final BlockPos stop)
    {
        this.stops.removeIf(stop::equals);
        this.calls.removeIf(stop::equals);
        // leg is reset only when it falls off the end. For example, leg 2 with three stops becomes
        // -1 once one is removed and two remain.
        if (this.leg >= this.stops.size())
        {
            this.leg = -1;
        }
    }

    /** 把站在台面上的实体收为乘客，记下各自的座位。 */
    private void board()
    {
        // The query box spans the deck's horizontal footprint, from STANDING_UNDER below to
        // STANDING_OVER above the deck top. standsOn uses the same window.
        final AABB deck = this.m_20191_();
        final AABB over = new AABB(deck.f_82288_, deck.f_82292_ - LiftPlatform.STANDING_UNDER,
                deck.f_82290_, deck.f_82291_, deck.f_82292_ + LiftPlatform.STANDING_OVER, deck.f_82293_);

        // Seat entries are added to the tag read here and written back after each rider, before
        // that rider mounts, so the offset already exists when positioning first reads it.
        final CompoundTag seats = this.f_19804_.m_135370_(LiftPlatform.SEATS).m_6426_();
        // Entities whose centre is more than 1.5 blocks from the lift centre on x or z are
        // skipped. The same half-width is used by standsOn and by the dismount clamp.
        final double half = 1.5D;
        for (final Entity standing : this.m_9236_().m_6249_(this, over, LiftPlatform::boards))
        {
            // The limit of 10 counts riders already aboard and matches the passenger check further
            // down, so boarding stops once mounting would no longer be allowed.
            if (this.m_20197_().size() >= 10)
            {
                break;
            }
            // 脚低于台面的不算。
            if (standing.m_20186_() < deck.f_82292_ - LiftPlatform.STANDING_UNDER)
            {
                continue;
            }
            if (Math.abs(standing.m_20185_() - this.m_20185_()) > half
                    || Math.abs(standing.m_20189_() - this.m_20189_()) > half)
            {
                continue;
            }
            final CompoundTag seat = new CompoundTag();
            // Each offset comes from LiftRules.seat, given the rider's distance from the lift
            // centre and its width. It is stored under the rider's UUID string so positioning can
            // find it again each tick.
            seat.m_128347_("x", LiftRules.seat(standing.m_20185_() - this.m_20185_(), standing.m_20205_()));
            seat.m_128347_("z", LiftRules.seat(standing.m_20189_() - this.m_20189_(), standing.m_20205_()));
            seats.m_128365_(standing.m_20149_(), seat);
            this.f_19804_.m_135381_(LiftPlatform.SEATS, seats.m_6426_());
            standing.m_7998_(this, true);
        }
    }

    /** 活着、不是旁观者、没在骑别的东西的生物才上台。 */
    private static boolean boards(final Entity e)
    {
        return e instanceof LivingEntity && e.m_6084_() && !e.m_5833_() && !e.m_20159_();
    }

    /** 放下所有乘客，清空座位。 */
    private void setDown()
    {
        // The loop runs over List.copyOf because each dismount removes the rider from the live
        // passenger list. The removal hook below also deletes each seat, and the tag is then
        // cleared as a whole.
        for (final Entity rider : List.copyOf(this.m_20197_()))
        {
            rider.m_8127_();
        }
        this.f_19804_.m_135381_(LiftPlatform.SEATS, new CompoundTag());
    }

    // ---------------------------------------------------------------------------------------------
    // 载人
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void m_19956_(final Entity rider, final MoveFunction move)
    {
        // Each rider is placed at the lift centre plus its stored x/z offset and 0.5 above the
        // lift's y. Riders keep their spread across the deck instead of stacking at the centre.
        if (!this.m_20363_(rider))
        {
            return;
        }
        final CompoundTag seats = this.f_19804_.m_135370_(LiftPlatform.SEATS);
        final CompoundTag seat = seats.m_128469_(rider.m_20149_());
        move.m_20372_(rider, this.m_20185_() + seat.m_128459_("x"), this.m_20186_() + 0.5D,
                this.m_20189_() + seat.m_128459_("z"));
    }

    @Override
    public Vec3 m_7688_(final LivingEntity rider)
    {
        // Offsets are clamped to ±1.5 so a leaving rider lands over the deck. For example, a rider
        // 2.3 east of centre is put 1.5 east, at the lift's y plus 0.5.
        final double half = 1.5D;
        // x/z 夹在台面范围内，高度落在台面上方。
        return new Vec3(
                this.m_20185_() + Math.max(-half, Math.min(half, rider.m_20185_() - this.m_20185_())),
                this.m_20186_() + 0.5D,
                this.m_20189_() + Math.max(-half, Math.min(half, rider.m_20189_() - this.m_20189_())));
    }

    @Override
    protected void m_20351_(final Entity rider)
    {
        super.m_20351_(rider);
        // Only the server edits the synced seats. A rider without an entry needs no update.
        if (this.m_9236_().m_5776_() || !this.f_19804_.m_135370_(LiftPlatform.SEATS).m_128441_(rider.m_20149_()))
        {
            return;
        }
        // 下台的人不再占座。
        final CompoundTag seats = this.f_19804_.m_135370_(LiftPlatform.SEATS).m_6426_();
        seats.m_128473_(rider.m_20149_());
        this.f_19804_.m_135381_(LiftPlatform.SEATS, seats);
    }

    @Override
    protected boolean m_7310_(final Entity passenger)
    {
        // Caps passengers at 10, matching the limit in board().
        return this.m_20197_().size() < 10;
    }

    @Override
    public boolean shouldRiderSit()
    {
        return false;
    }

    @Override
    public boolean canRiderInteract()
    {
        return true;
    }

    /** 动着时不让还在线的玩家按潜行下台。 */
    public static void onMount(final EntityMountEvent event)
    {
        // Cancels a dismount only on the server, while the lift is MOVING (not docked or blocked),
        // for a live, non-removed player who is sneaking. ServerPlayers for which m_8958_ is true
        // are let off.
        if (!event.isDismounting() || event.getLevel().m_5776_())
        {
            return;
        }
        if (!(event.getEntityBeingMounted() instanceof LiftPlatform lift) || lift.m_213877_()
                || lift.state() != LiftPlatform.MOVING)
        {
            return;
        }
        if (!(event.getEntityMounting() instanceof Player player) || !player.m_6084_()
                || player.m_213877_() || !player.m_6144_())
        {
            return;
        }
        if (player instanceof ServerPlayer server && server.m_8958_())
        {
            return;
        }
        event.setCanceled(true);
        player.m_5661_(Component.m_237115_("message.teldavo_black_tech.lift.hold_on"), true);
    }

    /** 这扇门牌，是不是它单子上的。 */
    public boolean stopsAt(final BlockPos stop)
    {
        return this.stops.contains(stop);
    }

    /** 叫它来这扇门牌。已经停在这儿返回 false；否则记下（最多 20 个）并返回 true。 */
    public boolean call(final net.minecraft.core.BlockPos stop)
    {
        // Returns false only when the lift is already docked at that stop. If the lift is heading
        // there, or the stop is already queued, it returns true without queuing again. Past 20
        // queued calls, new ones are dropped but true is still returned.
        if (stop.equals(this.stop()) && this.state() == LiftPlatform.DOCKED)
        {
            return false;
        }
        if (stop.equals(this.stop()) || this.calls.contains(stop))
        {
            return true;
        }
        if (this.calls.size() < 20)
        {
            this.calls.addLast(stop.m_7949_());
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // 门牌单
    // ---------------------------------------------------------------------------------------------

    /**
     * 记上这扇门牌（最多 20 扇）；单子上的门牌全在同一井道时按高度排序。
     */
    void join(final net.minecraft.core.BlockPos stop)
    {
        // Duplicates and stops beyond the 20th are ignored. The new stop is appended first and
        // kept even if sorting is then skipped.
        if (this.stops.contains(stop) || this.stops.size() >= 20)
        {
            return;
        }
        this.stops.add(stop.m_7949_());
        final Vec3 shaft = this.dock();
        // If any listed stop block is missing, or its dock lies outside this shaft, the method
        // returns and the list keeps insertion order.
        for (final net.minecraft.core.BlockPos known : this.stops)
        {
            final Direction face = LiftStopBlock.facing(this.m_9236_(), known);
            if (face == null || !LiftPlatform.sameShaft(LiftPlatform.dock(known, face), shaft))
            {
                return;
            }
        }
        // 从低到高。
        this.stops.sort((a, b) -> Integer.compare(a.m_123342_(), b.m_123342_()));
    }

    /** 两处停靠点在同一口井里：水平位置相同，高度不计。 */
    static boolean sameShaft(final Vec3 a, final Vec3 b)
    {
        // Docks count as the same shaft when x and z each differ by less than 0.0001; y is
        // ignored.
        return Math.abs(a.f_82479_ - b.f_82479_) < 0.0001D && Math.abs(a.f_82481_ - b.f_82481_) < 0.0001D;
    }

    /** 管这扇门牌的那台升降机 —— 没记着就找同井的，合过去。 */
    public static LiftPlatform serving(final ServerLevel level, final net.minecraft.core.BlockPos stop)
    {
        final Direction face = LiftStopBlock.facing(level, stop);
        if (face == null)
        {
            return null;
        }
        final int reach = LiftPlatform.reach();
        // The search box reaches reach blocks horizontally around the stop and a vertical extent
        // taken from level.m_141928_(). Only lifts passing the m_6084_ filter are considered.
        final AABB around = new AABB(stop).m_82377_(reach, level.m_141928_(), reach);
        final List<LiftPlatform> lifts = level.m_6443_(LiftPlatform.class, around,
                Entity::m_6084_);
        // 先找单子上已经有这扇门牌的。
        final LiftPlatform known = LiftPlatform.nearest(lifts, stop, lift -> lift.stopsAt(stop));
        if (known != null)
        {
            return known;
        }
        // 再找同一井道的，把门牌记上。
        final Vec3 dock = LiftPlatform.dock(stop, face);
        final LiftPlatform shaft = LiftPlatform.nearest(lifts, stop,
                lift -> LiftPlatform.sameShaft(lift.dock(), dock));
        if (shaft != null)
        {
            // join may skip the stop if the list is already full, yet this lift is still returned
            // as the one serving it.
            shaft.join(stop);
        }
        return shaft;
    }

    /** 合条件、离门牌最近的一台。 */
    private static LiftPlatform nearest(final List<LiftPlatform> lifts,
            final net.minecraft.core.BlockPos stop, final Predicate<LiftPlatform> ok)
    {
        LiftPlatform best = null;
        // The comparison is strict, so the first lift in a tie wins. An empty list, or one with no
        // match, gives null.
        double bestFar = Double.MAX_VALUE;

        for (final LiftPlatform lift : lifts)
        {
            if (!ok.test(lift))
            {
                continue;
            }
            // Distance is measured to the centre of the stop block, +0.5 on each axis.
            final double far = lift.m_20275_(stop.m_123341_() + 0.5D, stop.m_123342_() + 0.5D,
                    stop.m_123343_() + 0.5D);
            if (far < bestFar)
            {
                best = lift;
                bestFar = far;
            }
        }
        return best;
    }

    /** 停在这扇门牌前头的升降台，没有就是 null。 */
    public static LiftPlatform dockedAt(final Level level, final net.minecraft.core.BlockPos stop)
    {
        final Direction face = LiftStopBlock.facing(level, stop);
        if (face == null)
        {
            return null;
        }
        final Vec3 dock = LiftPlatform.dock(stop, face);
        // Only lifts within one block of the dock point are checked, and the first one actually
        // docked at this stop is returned.
        for (final LiftPlatform lift : level.m_45976_(LiftPlatform.class,
                new AABB(dock, dock).m_82400_(1.0D)))
        {
            if (lift.isDockedAt(stop))
            {
                return lift;
            }
        }
        return null;
    }

    /**
     * 右键 —— 拿遥控器：潜行切换轮转，否则把遥控器的路线交给它。
     *
     * <p>不拿遥控器（主手）：停着且站在台上就发车，否则报状态。</p>
     */
    @Override
    public InteractionResult m_6096_(final Player player, final InteractionHand hand)
    {
        final ItemStack held = player.m_21120_(hand);
        // The remote works from either hand. The bare-hand path below accepts only the main hand.
        if (held.m_41720_() instanceof LiftRemoteItem)
        {
            // The client returns SUCCESS without changing anything. All state changes happen on
            // the server.
            if (this.m_9236_().m_5776_())
            {
                return InteractionResult.SUCCESS;
            }
            if (player.m_36341_())
            {
                // 潜行：切换轮转。
                this.round = !this.round;
                // Resetting leg makes the next round trip start from the beginning of the list.
                this.leg = -1;
                player.m_5661_(Component.m_237115_(this.round
                        ? "message.teldavo_black_tech.lift.remote.round"
                        : "message.teldavo_black_tech.lift.remote.called"), true);
                return InteractionResult.CONSUME;
            }
            final List<BlockPos> route = LiftRemoteItem.route(held);
            if (route.isEmpty())
            {
                player.m_5661_(Component.m_237115_("message.teldavo_black_tech.lift.remote.empty"),
                        true);
                return InteractionResult.CONSUME;
            }
            // 整份替换门牌单，叫停的也清掉。
            this.stops.clear();
            this.stops.addAll(route);
            this.calls.clear();
            this.leg = -1;
            player.m_5661_(Component.m_237110_("message.teldavo_black_tech.lift.remote.given",
                    this.stops.size()), true);
            return InteractionResult.CONSUME;
        }
        // 只认主手。
        if (hand != InteractionHand.MAIN_HAND)
        {
            return InteractionResult.PASS;
        }

        if (this.m_9236_().m_5776_())
        {
            return InteractionResult.SUCCESS;
        }

        // 停着 + 站在台上就发车；不然报状态，别让人干看着。
        if (this.state() == LiftPlatform.DOCKED && this.standsOn(player))
        {
            this.sendOn(player);
        }
        else
        {
            final boolean round = this.round;
            player.m_5661_(Component.m_237110_("message.teldavo_black_tech.lift.status",
                    this.stops.size(),
                    Component.m_237115_(round ? "message.teldavo_black_tech.lift.mode.round"
                            : "message.teldavo_black_tech.lift.mode.called")), true);
        }
        return InteractionResult.CONSUME;
    }

    /** 脚落在这层台子上吗。 */
    private boolean standsOn(final Entity entity)
    {
        final AABB deck = this.m_20191_();
        final double half = 1.5D;
        // Uses the same vertical window and 1.5 half-width as board(), with inclusive edges, so
        // anyone standsOn accepts also passes board's position checks.
        return entity.m_20186_() >= deck.f_82292_ - LiftPlatform.STANDING_UNDER
                && entity.m_20186_() <= deck.f_82292_ + LiftPlatform.STANDING_OVER
                && Math.abs(entity.m_20185_() - this.m_20185_()) <= half
                && Math.abs(entity.m_20189_() - this.m_20189_()) <= half;
    }

    /**
     * 按玩家视线的俯仰挑一扇门牌发过去 —— 朝上/朝下就找那头的，平视就去单子上的下一扇。
     *
     * <p>那头没门牌，停着别动，给个明白。</p>
     */
    private void sendOn(final Player player)
    {
        // LiftRules.way turns the player's pitch into a direction. A positive value means up, as
        // the none_above message shows, and zero means looking level.
        final int way = LiftRules.way(player.m_146909_());
        BlockPos to = null;

        if (way != 0)
        {
            // 只按高度找。
            final int[] heights = new int[this.stops.size()];
            for (int i = 0; i < heights.length; i++)
            {
                heights[i] = this.stops.get(i).m_123342_();
            }
            // toward chooses among the stops' heights relative to the current height in that
            // direction. A negative index means there is no stop that way.
            final int at = LiftRules.toward(heights, this.stop().m_123342_(), way);
            if (at < 0)
            {
                // 那头没门牌——停着别动，给个明白（到顶/到底了）。
                player.m_5661_(Component.m_237115_(way > 0
                        ? "message.teldavo_black_tech.lift.none_above"
                        : "message.teldavo_black_tech.lift.none_below"), true);
                return;
            }
            to = this.stops.get(at);
        }
        else
        {
            // If the current stop is not listed, indexOf gives -1 and LiftRules.next decides from
            // there. A result equal to the current stop leaves to null and shows no_other.
            final int at = LiftRules.next(this.stops.size(), this.stops.indexOf(this.stop()));
            if (at >= 0 && !this.stops.get(at).equals(this.stop()))
            {
                to = this.stops.get(at);
            }
        }

        if (to == null)
        {
            player.m_5661_(Component.m_237115_("message.teldavo_black_tech.lift.no_other"), true);
            return;
        }

        // 排到最前头，马上走。
        final net.minecraft.core.BlockPos going = to;
        // Removing any earlier copy and pushing to the front, with wait set to 0, means the next
        // server tick's nextStop takes this stop and departs.
        this.calls.removeIf(going::equals);
        this.calls.addFirst(going);
        this.wait = 0;
        player.m_5661_(Component.m_237110_("message.teldavo_black_tech.lift.going",
                going.m_123341_(), going.m_123342_(), going.m_123343_()), true);
    }

    /**
     * 被打 —— 不在台上的玩家潜行亲手打停着的台子，才拆得下来。
     *
     * <p>创造不掉物品。</p>
     */
    @Override
    public boolean m_6469_(final DamageSource source, final float amount)
    {
        // Ignored on the client, once removed, or when the source cannot hurt this entity.
        if (this.m_9236_().m_5776_() || this.m_213877_() || this.m_6673_(source))
        {
            return false;
        }
        // The hit must come from a player directly, with the player as both causing and direct
        // entity, so projectiles do not count. Riders cannot break the lift they stand on.
        if (!(source.m_7639_() instanceof Player player) || source.m_7640_() != player
                || this.m_20363_(player))
        {
            return false;
        }
        // 动着的不许拆。
        if (this.state() != LiftPlatform.DOCKED)
        {
            return false;
        }
        if (!player.m_6144_())
        {
            // 不潜行只提示。
            player.m_5661_(Component.m_237115_("message.teldavo_black_tech.lift.take_up"), true);
            return false;
        }
        // Only players without instant-build abilities get the platform item back.
        if (!player.m_150110_().f_35937_)
        {
            this.m_19983_(new ItemStack(BlackTechLifts.PLATFORM_ITEM.get()));
        }
        // The stop's light is turned off because the lift will no longer be docked there.
        LiftStopBlock.light(this.m_9236_(), this.stop(), false);
        this.m_20153_();
        this.m_146870_();
        return true;
    }

    /** 乘客的攻击不算。 */
    @Override
    public boolean m_7313_(final Entity attacker)
    {
        return this.m_20363_(attacker);
    }

    @Override
    public ItemStack m_142340_()
    {
        return new ItemStack(BlackTechLifts.PLATFORM_ITEM.get());
    }

    @Override
    public boolean m_5829_()
    {
        return true;
    }

    @Override
    public boolean m_6087_()
    {
        return !this.m_213877_();
    }

    @Override
    public boolean m_6094_()
    {
        return false;
    }

    @Override
    public void m_7334_(final Entity entity)
    {
    }

    @Override
    public void m_6453_(final double x, final double y, final double z, final float yRot,
            final float xRot, final int steps, final boolean teleport)
    {
        // gliding covers a MOVING lift, or a docked one whose squared distance to the dock is
        // above 1e-8 and at most 1.0.
        final Vec3 dock = this.dock();
        final double far = this.m_20182_().m_82531_(x, y, z);
        // 动着，或者停着但还没贴到停靠点：小幅的位置包只记服务端还差多远，由本地平滑去追。
        final boolean gliding = this.state() == LiftPlatform.MOVING || (this.state() == LiftPlatform.DOCKED
                && this.m_20182_().m_82557_(dock) > 1.0e-8D && this.m_20182_().m_82557_(dock) <= 1.0D);
        // A nearby packet while gliding only records the packet position's distance to the dock
        // for caughtUp, and the position itself is ignored. For example, a lift at y 70.0 that
        // receives y 70.4 has squared offset 0.16, so only serverLeft changes.
        if (gliding && far < 1.0D)
        {
            this.serverLeft = dock.m_82554_(new net.minecraft.world.phys.Vec3(x, y, z));
            return;
        }
        // 否则直接采用服务端的位置。
        this.serverLeft = Double.NaN;
        this.pace = 0.0D;
        super.m_6453_(x, y, z, yRot, xRot, steps, teleport);
    }

    @Override
    public void m_7350_(final EntityDataAccessor<?> key)
    {
        super.m_7350_(key);
        // 目标或状态变了，服务端还差多远就不作数了。
        if (LiftPlatform.STOP.equals(key) || LiftPlatform.STATE.equals(key))
        {
            this.serverLeft = Double.NaN;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // NBT
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void m_7380_(final CompoundTag tag)
    {
        tag.m_128365_("Stop", NbtUtils.m_129224_(this.stop()));
        tag.m_128344_("Face", this.f_19804_.m_135370_(LiftPlatform.FACE));
        // BLOCKED is saved as MOVING, so after loading the lift resumes glide and checks for room
        // again on its first tick. Speed is not saved.
        tag.m_128344_("State", this.state() == LiftPlatform.DOCKED ? LiftPlatform.DOCKED
                : LiftPlatform.MOVING);
        tag.m_128365_("Stops", LiftPlatform.written(this.stops));
        tag.m_128365_("Calls", LiftPlatform.written(this.calls));
        tag.m_128379_("Round", this.round);
        tag.m_128405_("Leg", this.leg);
        tag.m_128405_("Wait", this.wait);
        tag.m_128365_("Seats", this.f_19804_.m_135370_(LiftPlatform.SEATS).m_6426_());
    }

    @Override
    protected void m_7378_(final CompoundTag tag)
    {
        this.f_19804_.m_135381_(LiftPlatform.STOP,
                NbtUtils.m_129239_(tag.m_128469_("Stop")));
        // The face byte is restored unchecked, and face() applies the fallback on read.
        this.f_19804_.m_135381_(LiftPlatform.FACE, tag.m_128445_("Face"));
        this.f_19804_.m_135381_(LiftPlatform.STATE,
                tag.m_128445_("State") == LiftPlatform.DOCKED ? LiftPlatform.DOCKED
                        : LiftPlatform.MOVING);
        // Speed always comes from current config on load.
        this.f_19804_.m_135381_(LiftPlatform.SPEED, LiftConfig.speed());
        this.stops.clear();
        // 10 is the NBT compound tag type, so only compound entries are read.
        this.stops.addAll(LiftPlatform.read(tag.m_128437_("Stops", 10)));
        // 门牌单最多 20 扇。
        while (this.stops.size() > 20)
        {
            this.stops.remove(this.stops.size() - 1);
        }
        this.calls.clear();
        this.calls.addAll(LiftPlatform.read(tag.m_128437_("Calls", 10)));
        this.round = tag.m_128471_("Round");
        // leg is clamped to [-1, size-1]. For example, a saved 7 with three stops becomes 2, and
        // with no stops it becomes -1.
        this.leg = Math.max(-1, Math.min(this.stops.size() - 1, tag.m_128451_("Leg")));
        // A negative saved wait becomes 0, so a docked lift may depart on its first tick.
        this.wait = Math.max(0, tag.m_128451_("Wait"));
        this.f_19804_.m_135381_(LiftPlatform.SEATS, tag.m_128469_("Seats"));
    }

    /**
     * Iteration order is kept, so the stop order and the call queue order survive a save and load.
     */
    private static ListTag written(final Iterable<BlockPos> stops)
    {
        final ListTag list = new ListTag();
        for (final BlockPos stop : stops)
        {
            list.add(NbtUtils.m_129224_(stop));
        }
        return list;
    }

    private static List<BlockPos> read(final ListTag list)
    {
        final List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
        {
            out.add(NbtUtils.m_129239_(list.m_128728_(i)));
        }
        return out;
    }
}
