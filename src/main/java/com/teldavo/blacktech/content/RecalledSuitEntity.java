/*
 * Drives an entity that carries up to four armour pieces, kept in synced data in head, chest,
 * legs, feet order, through walls toward the player whose UUID it stores. All logic runs on the
 * server tick. The entity drops its pieces and vanishes if the wearer is missing or dead, or after
 * 1200 ticks. Otherwise it steps toward the wearer's mid-height, sidestepping collisions, until
 * WristbandRules.arrived reports arrival. After that it follows the wearer, dresses pieces on the
 * ticks chosen by WristbandRules.dressing, and forces on any left after PIECES.length × TRAIL
 * ticks before removing itself. Save and load write the wearer, tick counters, speed and pieces,
 * so a flight in progress survives a reload.
 */
package com.teldavo.blacktech.content;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 被召回的战衣：带着各件盔甲飞向穿戴者，到达后逐件穿上；
 * 穿戴者不在或飞得太久时就把盔甲掉在原地。
 */
public class RecalledSuitEntity extends Entity {

    /** 各件盔甲对应的装备槽，与 PIECES 的顺序一致。 */
    static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** 同步到客户端的各件盔甲。 */
    private static final EntityDataAccessor<ItemStack>[] PIECES =
            new EntityDataAccessor[]{
                    SynchedEntityData.m_135353_(RecalledSuitEntity.class, EntityDataSerializers.f_135033_),
                    SynchedEntityData.m_135353_(RecalledSuitEntity.class, EntityDataSerializers.f_135033_),
                    SynchedEntityData.m_135353_(RecalledSuitEntity.class, EntityDataSerializers.f_135033_),
                    SynchedEntityData.m_135353_(RecalledSuitEntity.class, EntityDataSerializers.f_135033_)};

    private static final String TAG_WEARER = "Wearer";
    private static final String TAG_PIECES = "Pieces";
    private static final String TAG_FLOWN = "Flown";
    private static final String TAG_COME = "Come";
    private static final String TAG_SPEED = "Speed";

    /** 每刻拖尾粒子数，也是到达后每件盔甲之间的刻数。 */
    private static final int TRAIL = 10;

    /**
     * A spread of 10 hundredths gives 0.1 on each axis.
     */
    private static final int TRAIL_SPREAD_HUNDREDTHS = 10;

    /**
     * Arrival plays at pitch 1.2. Dressing starts at 0.8 and rises by 0.1 per slot index, so the
     * head piece plays at 0.8 and the feet piece at 1.1.
     */
    private static final int ARRIVE_PITCH_PERCENT = 120;
    private static final int DRESS_PITCH_PERCENT = 80;
    private static final int DRESS_PITCH_STEP = 10;
    private static final int DRESS_VOLUME_PERCENT = 60;

    private UUID wearer;
    /**
     * Counts every server tick, in flight and while dressing. Once it passes 1200, the pieces are
     * dropped.
     */
    private int flown;
    /** -1 = 还在飞；否则为到达后经过的刻数。 */
    private int come = -1;
    /**
     * The default 80 is also used on load when no speed was saved. Stored speeds always pass
     * through WristbandRules.speed.
     */
    private int speed = 80;

    public RecalledSuitEntity(EntityType<? extends RecalledSuitEntity> type, Level level) {
        super(type, level);
        // 穿墙飞行，不受重力。
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Only builds and positions the suit; adding it to the level is left to the caller. Pieces
     * beyond four, or beyond the array's length, are ignored, and slots with no given piece stay
     * empty.
     */
    public static RecalledSuitEntity flying(Level level, Player wearer, ItemStack[] pieces, int speed, Vec3 from) {
        RecalledSuitEntity suit = new RecalledSuitEntity(BlackTechBattlesuit.RECALLED_SUIT.get(), level);
        suit.wearer = wearer.m_20148_();
        suit.speed = WristbandRules.speed(speed);
        for (int i = 0; i < PIECES.length && i < pieces.length; i++) {
            suit.setPiece(i, pieces[i]);
        }
        suit.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        return suit;
    }

    @Override
    protected void m_8097_() {
        // Every piece starts empty, so piece() always returns a stack and never null.
        for (EntityDataAccessor<ItemStack> piece : PIECES) {
            this.f_19804_.m_135372_(piece, ItemStack.f_41583_);
        }
    }

    public ItemStack piece(int index) {
        return this.f_19804_.m_135370_(PIECES[index]);
    }

    private void setPiece(int index, ItemStack stack) {
        // Copies the stack, so later changes to the caller's stack do not reach the synced data. A
        // null stack is stored as empty.
        this.f_19804_.m_135381_(PIECES[index], stack == null ? ItemStack.f_41583_ : stack.m_41777_());
    }

    /** 附近是否已有飞向该玩家的战衣。 */
    public static boolean flyingFor(Level level, Player wearer) {
        // Searches an 80-block margin around the player for a suit with the same wearer UUID. A
        // suit whose wearer is null never matches.
        AABB region = wearer.m_20191_().m_82400_(80.0);
        return !level.m_6443_(RecalledSuitEntity.class, region,
                suit -> wearer.m_20148_().equals(suit.wearer)).isEmpty();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Targeting, movement, dressing and dropping all happen on the server side only.
        if (this.m_9236_().m_5776_()) {
            return;
        }

        Player target = this.wearer == null ? null : this.m_9236_().m_46003_(this.wearer);
        this.flown++;

        // The wearer is looked up again each tick, so a logged-out or dead wearer leads to the
        // drop on the next tick.
        if (target == null || !target.m_6084_() || this.flown > 1200) {
            this.layDown();
            return;
        }

        if (this.come < 0) {
            this.fly(target);
        } else {
            this.arrive(target);
        }
    }

    /** 朝穿戴者身体中部飞一步，到达时开始穿戴。 */
    private void fly(Player target) {
        Vec3 here = this.m_20182_();
        // Aims at half the wearer's height above their position, not at their feet.
        Vec3 aim = target.m_20182_().m_82520_(0, target.m_20206_() / 2, 0);
        Vec3 to = aim.m_82546_(here);
        double dist = to.m_82553_();

        // arrived is given the squared distance, not the distance itself.
        if (WristbandRules.arrived(dist * dist)) {
            // Setting come to 0 switches m_8119_ to arrive() from the next tick on. The arrival
            // tick itself only plays the sound and calls SuitRecall.caught.
            this.come = 0;
            SuitRecall.caught(target);
            this.m_9236_().m_5594_(null, target.m_20183_(),
                    BlackTechSounds.BATTLESUIT_SUIT_UP.get(), SoundSource.PLAYERS, 1, ARRIVE_PITCH_PERCENT / 100f);
            return;
        }

        // The step is a share of the full offset, computed by stepShare from the distance and the
        // per-tick speed.
        Vec3 step = to.m_82490_(WristbandRules.stepShare(dist, WristbandRules.perTick(speed)));
        Vec3 next = this.clear(here, step);
        this.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);

        // Particles are spawned at the position before the move, at the entity's mid-height, so
        // the trail lies behind it.
        if (this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123810_, here.f_82479_, here.f_82480_ + this.m_20206_() / 2,
                    here.f_82481_, TRAIL, TRAIL_SPREAD_HUNDREDTHS / 100d, TRAIL_SPREAD_HUNDREDTHS / 100d, TRAIL_SPREAD_HUNDREDTHS / 100d, 0);
        }
    }

    /**
     * 选下一步的位移：依次试原方向、向上、左右两侧，取第一个不会碰撞的；
     * 都不行或当前已在方块里时照原方向走。
     */
    private Vec3 clear(Vec3 here, Vec3 step) {
        // The sideways tries are the step rotated a quarter turn either way in the horizontal
        // plane. They have the length of the step's horizontal part, and the up try has the step's
        // full length.
        double len = step.m_82553_();
        Vec3 up = new Vec3(0, len, 0);
        Vec3 side = new Vec3(-step.f_82481_, 0, step.f_82479_);
        Vec3 other = new Vec3(step.f_82481_, 0, -step.f_82479_);
        AABB box = this.m_20191_();

        // If the current box already fails the check, there is nothing to steer away from, so the
        // original step is taken.
        if (!this.m_9236_().m_45756_(this, box)) {
            return here.m_82549_(step);
        }
        for (Vec3 attempt : new Vec3[]{step, up, side, other}) {
            // A purely vertical step gives zero-length sideways vectors, and this length check
            // skips them.
            if (attempt.m_82556_() > 0
                    && this.m_9236_().m_45756_(this, box.m_82383_(attempt))) {
                return here.m_82549_(attempt);
            }
        }
        return here.m_82549_(step);
    }

    /** 到达后跟着穿戴者，逐件穿上；最后把剩下的全部穿上并消失。 */
    private void arrive(Player target) {
        // Snaps to the wearer's feet position every tick, so the entity follows them while
        // dressing.
        this.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        // dressing maps the ticks since arrival to a piece index, or to a negative value on ticks
        // where nothing is put on.
        int piece = WristbandRules.dressing(this.come, PIECES.length);
        if (piece >= 0) {
            dress(target, piece);
        }
        this.come++;

        // With four pieces and TRAIL 10, this ends on the tick come reaches 40. dress() skips
        // emptied slots, so pieces already worn are not put on twice.
        if (this.come >= PIECES.length * TRAIL) {
            for (int left = 0; left < PIECES.length; left++) {
                dress(target, left);
            }
            this.m_146870_();
        }
    }

    /** 穿上一件；原来穿着的放进背包，放不下就丢出。 */
    private void dress(Player target, int index) {
        ItemStack piece = piece(index);
        if (piece.m_41619_()) {
            return;
        }
        EquipmentSlot slot = SLOTS[index];
        // The current item is copied before the slot is overwritten, so it can still be returned
        // to the player.
        ItemStack replaced = target.m_6844_(slot).m_41777_();
        target.m_8061_(slot, piece.m_41777_());
        // Emptying the slot keeps layDown and the final pass in arrive from handing out the same
        // piece again.
        setPiece(index, ItemStack.f_41583_);
        // The displaced item goes into the inventory when it fits there, and is dropped from the
        // player when it does not.
        if (!replaced.m_41619_() && !target.m_150109_().m_36054_(replaced)) {
            target.m_36176_(replaced, false);
        }
        m_9236_().m_5594_(null, target.m_20183_(), BlackTechSounds.BATTLESUIT_SUIT_UP.get(),
                SoundSource.PLAYERS, DRESS_VOLUME_PERCENT / 100f, (DRESS_PITCH_PERCENT + index * DRESS_PITCH_STEP) / 100f);
    }

    /** 把各件盔甲掉在原地并消失。 */
    private void layDown() {
        for (int i = 0; i < PIECES.length; i++) {
            ItemStack piece = piece(i);
            if (!piece.m_41619_()) {
                // Each piece is spawned as a copy and its slot is then emptied, so a later save
                // holds no piece that was already dropped.
                this.m_19983_(piece.m_41777_());
            }
            setPiece(i, ItemStack.f_41583_);
        }
        this.m_146870_();
    }

    @Override
    public boolean m_6087_() {
        // Always false, whatever the entity's state.
        return false;
    }

    @Override
    public boolean m_6783_(double distance) {
        // The incoming distance is compared against 160 squared, which implies it is a squared
        // distance.
        double r = 160.0;
        return distance < r * r;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A missing wearer loads as null, which makes the next server tick drop the pieces.
        this.wearer = tag.m_128403_(TAG_WEARER) ? tag.m_128342_(TAG_WEARER) : null;
        this.flown = tag.m_128451_(TAG_FLOWN);
        // A missing Come key loads as still flying. The save method always writes it, so this
        // default only applies to tags that lack it.
        this.come = tag.m_128441_(TAG_COME) ? tag.m_128451_(TAG_COME) : -1;
        this.speed = tag.m_128441_(TAG_SPEED) ? WristbandRules.speed(tag.m_128451_(TAG_SPEED)) : 80;
        // 10 = 复合标签
        ListTag saved = tag.m_128437_(TAG_PIECES, 10);
        for (int i = 0; i < PIECES.length; i++) {
            // Slots beyond the saved list's length load as empty.
            setPiece(i, i < saved.size() ? ItemStack.m_41712_(saved.m_128728_(i)) : ItemStack.f_41583_);
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.wearer != null) {
            tag.m_128362_(TAG_WEARER, this.wearer);
        }
        tag.m_128405_(TAG_FLOWN, this.flown);
        tag.m_128405_(TAG_COME, this.come);
        tag.m_128405_(TAG_SPEED, this.speed);
        ListTag saved = new ListTag();
        for (int i = 0; i < PIECES.length; i++) {
            // All four slots are written, empty ones included, so the list order matches PIECES on
            // load.
            saved.add(piece(i).m_41739_(new CompoundTag()));
        }
        tag.m_128365_(TAG_PIECES, saved);
    }
}
