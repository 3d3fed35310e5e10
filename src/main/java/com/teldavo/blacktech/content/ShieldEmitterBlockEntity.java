/*
 * Runs one shield emitter: energy from whichever face its kind enables (Forge energy for kind 0,
 * SpiritualEnergy for 1, immortal essence for 2, strong grades for 3 to 5) all enters one buffer
 * through take. Every 20 ticks second turns part of the buffer into shield points, charges the
 * upkeep of a standing shell and raises or drops the shield. While the shield is up, each tick
 * scans nearby projectiles and mobs: inbound shots are removed, and mobs are pushed out or strike
 * the shell. Every blow goes through struck, which charges points and may hurt the attacker. stand
 * keeps the LIT state, the Shields registry and client updates in step.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.CultivatorLike;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * The shield emitter. A single buffer takes whatever energy the emitter's
 * kind runs on; each second part of it is turned into shield points, and a
 * standing shield pays its upkeep from those points.
 */
@SuppressWarnings("UnstableApiUsage")
public class ShieldEmitterBlockEntity extends BlockEntity implements ImmortalStore, StrongStore {

    /**
     * Points and Current go only to disk, Share and Hit only into the client update tag, and
     * Radius, On and Up into both.
     */
    static final String TAG_POINTS = "Points";
    static final String TAG_CURRENT = "Current";
    static final String TAG_RADIUS = "Radius";
    static final String TAG_ON = "On";
    static final String TAG_UP = "Up";
    static final String TAG_SHARE = "Share";
    static final String TAG_HIT = "Hit";
    /** Persistent-data key holding the game time a mob may strike the shield again. */
    static final String BLOW_KEY = "teldavo_black_tech.shieldBlow";

    /**
     * Shield points: spent by upkeep and blows, and clamped at zero in second, struck and load.
     */
    private long points;
    /**
     * The energy buffer, bounded by ShieldRules.BUFFER for the current kind because take only adds
     * up to that room.
     */
    private long current;
    private int radius = ShieldRules.RADII[1];
    /**
     * The switch defaults to on, so a new emitter rises once it has enough points; a saved tag
     * without On also loads as on.
     */
    private boolean on = true;
    /**
     * Whether the shell stands; it changes only through stand, so the sound, LIT state and
     * registry stay in step.
     */
    private boolean up;
    /** Share as last received from the server. */
    private int share;
    /** Game time of the last hit the shield took. */
    private long hitAt = Long.MIN_VALUE;
    /** Game time of the last block update sent to clients. */
    private long toldAt = Long.MIN_VALUE;

    /**
     * The Forge energy face only receives, and only when the kind is 0; any other kind sees a
     * buffer that is empty and has no capacity.
     */
    private final IEnergyStorage forge = new IEnergyStorage() {

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // The cast cannot overflow, because take never returns more than the int it was
            // offered.
            return kind() == 0 ? (int) ShieldEmitterBlockEntity.this.take(maxReceive, simulate) : 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // The long buffer is capped at the int maximum because this interface reports ints.
            return kind() == 0 ? (int) Math.min(current, Integer.MAX_VALUE) : 0;
        }

        @Override
        public int getMaxEnergyStored() {
            return kind() == 0 ? (int) Math.min(ShieldRules.BUFFER[0], Integer.MAX_VALUE) : 0;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return kind() == 0;
        }
    };

    /**
     * The face for kind 1; raw offers are always refused, and only non-raw ones reach the buffer.
     */
    private final SpiritualEnergy spirit = new SpiritualEnergy() {

        @Override
        public long stored() {
            return kind() == 1 ? current : 0;
        }

        @Override
        public long capacity() {
            return kind() == 1 ? ShieldRules.BUFFER[1] : 0;
        }

        @Override
        public long receive(long amount, boolean raw, boolean simulate) {
            return kind() == 1 && !raw
                    ? ShieldEmitterBlockEntity.this.take(amount, simulate)
                    : 0;
        }

        @Override
        public long extract(long amount, boolean simulate) {
            return 0;
        }

        @Override
        public boolean canReceive() {
            return kind() == 1;
        }

        @Override
        public boolean canExtract() {
            return false;
        }
    };

    /**
     * These are rebuilt in reviveCaps because invalidating them leaves them unusable.
     */
    private LazyOptional<IEnergyStorage> forgeCap = LazyOptional.of(() -> forge);
    private LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> spirit);

    public ShieldEmitterBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechShields.EMITTER_TYPE.get(), pos, state);
    }

    public int kind() {
        // The kind comes from the block in the current state; if that block is not an emitter, the
        // entity acts as kind 0.
        return m_58900_().m_60734_() instanceof ShieldEmitterBlock block
                ? block.kind()
                : 0;
    }

    public int radius() {
        return radius;
    }

    public boolean up() {
        return up;
    }

    /** The live share on the server while the shield is up; otherwise the
     * last synced value. */
    public int share() {
        // The server computes the share from the live points while the shield stands; clients use
        // the synced field, as does the server while the shield is down.
        return up && f_58857_ != null && !f_58857_.f_46443_
                ? ShieldRules.share(points, kind())
                : share;
    }

    public long hitAt() {
        return hitAt;
    }

    public Vec3 middle() {
        return Vec3.m_82512_(f_58858_);
    }

    /** Whether a point is inside the standing sphere. */
    public boolean holds(Vec3 at) {
        // When down, nothing counts as inside, so owners of shots and targets of mobs get no
        // cover.
        if (!up) {
            return false;
        }
        Vec3 m = middle();
        return ShieldRules.inside(at.f_82479_ - m.f_82479_, at.f_82480_ - m.f_82480_, at.f_82481_ - m.f_82481_, radius);
    }

    /** Adds to the buffer as far as it has room; returns the amount taken. */
    private long take(long offered, boolean simulate) {
        // Room is the kind's buffer size minus the stored energy, never negative. For example,
        // with a buffer of 1000, 900 stored and 250 offered, the room is 100 and 100 is taken. A
        // negative offer takes 0. A simulated call reports the same amount without storing it.
        long room = Math.max(0, ShieldRules.BUFFER[kind()] - current);
        long taken = Math.max(0, Math.min(offered, room));
        if (!simulate && taken > 0) {
            current += taken;
            m_6596_();
        }
        return taken;
    }

    // ----- the immortal-essence face

    /** The strong-energy grade each kind accepts, or -1 for none. */
    static int strongGrade(int kind) {
        // Kinds 3, 4 and 5 take strong grades 2, 3 and 4; every other kind gets -1, which
        // takesStrong rejects.
        return switch (kind) {
            case 3 -> 2;
            case 4 -> 3;
            case 5 -> 4;
            default -> -1;
        };
    }

    @Override
    public long takeImmortal(long offered, boolean simulate) {
        return kind() == 2 ? take(offered, simulate) : 0;
    }

    @Override
    public boolean takesImmortal() {
        return kind() == 2;
    }

    @Override
    public boolean offersImmortal() {
        return kind() == 2;
    }

    @Override
    public long takeStrong(int grade, Direction face, long offered, boolean simulate) {
        return takesStrong(grade, face) ? take(offered, simulate) : 0;
    }

    @Override
    public boolean takesStrong(int grade, Direction face) {
        // Only the grade matching this kind is accepted, from any face.
        int own = strongGrade(kind());
        // The face is ignored; only the grade has to match.
        return own != -1 && grade == own;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        // A capability is exposed only when the kind matches it. The immortal and strong faces are
        // reached through this class's interfaces, not through capabilities.
        if (cap == ForgeCapabilities.ENERGY && kind() == 0) {
            return forgeCap.cast();
        }
        if (cap == BlackTechSpirit.SPIRIT && kind() == 1) {
            return spiritCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        forgeCap.invalidate();
        spiritCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        forgeCap = LazyOptional.of(() -> forge);
        spiritCap = LazyOptional.of(() -> spirit);
    }

    // ----- life ---------------------------------------------------------

    public void serverTick() {
        if (!(f_58857_ instanceof ServerLevel server)) {
            return;
        }
        long time = server.m_46467_();

        // Charging is keyed to world time, so it runs on ticks where the game time is a multiple
        // of 20, not counted from placement.
        if (time % 20 == 0) {
            second();
        }

        if (!up) {
            return;
        }

        // Projectiles and mobs within reach of the shell.
        AABB box = new AABB(f_58858_).m_82400_(radius + 2.0 + 1.0);

        // anyMatch works as a loop that can stop early: once a blow drops the shield mid-scan, the
        // next entity returns true and the remaining ones are skipped.
        server.m_6249_((Entity) null, box, e -> e instanceof Projectile || e instanceof Mob)
                .stream()
                .anyMatch(e -> {
                    if (!up) {
                        return true;
                    }
                    if (e instanceof Projectile shot) {
                        shot(shot);
                        return false;
                    }
                    // Mobs are handled every other tick.
                    if (time % 2 == 0 && e instanceof Mob mob) {
                        creature(mob, time);
                    }
                    return false;
                });
    }

    private void second() {
        int kind = kind();

        // Take what fills the cap, as far as the buffer allows.
        long wanted = Math.min(ShieldRules.CHARGE[kind],
                Math.max(0, ShieldRules.POINTS[kind] - points));
        // Going by how the result is used, buy returns the points gained in [0] and the energy
        // spent in [1].
        long[] bought = ShieldRules.buy(kind, current, wanted);
        if (bought[0] > 0) {
            points += bought[0];
            current -= bought[1];
            m_6596_();
        }

        if (up) {
            // Upkeep for holding the shell; the shield falls when the points
            // run out or it is switched off.
            points -= ShieldRules.upkeep(radius);
            // Points can go negative by the upkeep, so they are clamped before the shield drops.
            // Switching off also drops the shield here if toggle had not already done so.
            if (points <= 0 || !on) {
                points = Math.max(0, points);
                stand(false);
            }
        } else if (on && ShieldRules.rises(points, kind)) {
            stand(true);
        }

        // The per-second update is throttled, so it is sent at most every four ticks.
        tellScreens(false);
    }

    private void stand(boolean standing) {
        // Repeat calls with the same value do nothing, so the sound and the registry change happen
        // once per transition.
        if (up == standing || f_58857_ == null) {
            return;
        }
        up = standing;
        m_6596_();
        BlockState state = m_58900_();
        // LIT is written only when the state has it and it differs, which avoids a needless block
        // change.
        if (state.m_61138_(ShieldEmitterBlock.LIT)
                && state.m_61143_(ShieldEmitterBlock.LIT) != standing) {
            f_58857_.m_7731_(f_58858_, state.m_61124_(ShieldEmitterBlock.LIT, standing), 3);
        }
        // The pitch rises by 0.1 per kind.
        f_58857_.m_5594_(null, f_58858_,
                standing ? SoundEvents.f_11736_ : SoundEvents.f_11738_,
                SoundSource.BLOCKS, 1.0F, 0.8F + kind() * 0.1F);
        if (standing) {
            Shields.stands(f_58857_, f_58858_);
        } else {
            Shields.falls(f_58857_, f_58858_);
        }
        // A rise or fall is sent to clients at once, bypassing the throttle.
        tellScreens(true);
    }

    // ----- the things that hit it ---------------------------------------

    private void shot(Projectile shot) {
        Vec3 m = middle();
        Vec3 now = shot.m_20182_();
        Vec3 was = new Vec3(shot.f_19854_, shot.f_19855_, shot.f_19856_);
        boolean in = ShieldRules.inside(now.f_82479_ - m.f_82479_, now.f_82480_ - m.f_82480_, now.f_82481_ - m.f_82481_, radius);
        boolean wasIn = ShieldRules.inside(was.f_82479_ - m.f_82479_, was.f_82480_ - m.f_82480_, was.f_82481_ - m.f_82481_, radius);

        // Only a shot whose last position was outside and whose current one is inside is stopped;
        // shots already inside, or moving outwards, are ignored.
        if (in && !wasIn) {
            // Shots whose owner stands inside the shield are let through.
            Entity owner = shot.m_19749_();
            if (owner != null && holds(owner.m_20182_())) {
                return;
            }
            // Non-arrows count as 4. An arrow's base damage is multiplied by its speed, with a
            // factor of at least 1; for example, base 2 at speed 3 gives 6.
            float damage = 4.0F;
            if (shot instanceof AbstractArrow arrow) {
                damage = (float) (arrow.m_36789_() * Math.max(1.0, arrow.m_20184_().m_82553_()));
            }
            // The shot is removed before the blow is charged, so it cannot go on to hit anything.
            shot.m_146870_();
            // The impact point is placed on the shell toward where the shot came from.
            struck(owner instanceof LivingEntity living ? living : null, damage, surface(was));
        }
    }

    private void creature(Mob mob, long time) {
        // Only monsters and mobs hunting someone inside the shield are dealt with.
        LivingEntity target = mob.m_5448_();
        boolean wants = target != null && target.m_6084_() && holds(target.m_20182_());

        if (!(mob instanceof Enemy) && !wants) {
            return;
        }

        Vec3 m = middle();
        Vec3 at = mob.m_20182_();
        Vec3 out = at.m_82546_(m);
        double d = out.m_82553_();
        // This is the outward unit direction. A mob at the centre gets +x instead, which avoids
        // dividing by almost zero.
        Vec3 dir = d < 1.0E-4 ? new Vec3(1, 0, 0) : out.m_82490_(1 / d);

        if (d < radius) {
            // Near the skin: put it just outside, then push it outwards.
            if (d >= radius - 1.0) {
                Vec3 back = m.m_82549_(dir.m_82490_(radius + 0.3));
                mob.m_6021_(back.f_82479_, Math.max(back.f_82480_, at.f_82480_), back.f_82481_);
            }
            // The mob's motion is set outward at 0.5 along the direction.
            mob.m_20256_(dir.m_82490_(0.5));
            mob.f_19864_ = true;
            return;
        }

        // A hunting mob close outside strikes the shell, at most once a second.
        if (wants && d <= radius + 2.0) {
            // The next allowed strike time lives in the mob's persistent data; a missing entry
            // reads as 0, so the first strike is never delayed.
            long next = mob.getPersistentData().m_128454_(BLOW_KEY);
            if (time < next) {
                return;
            }
            mob.getPersistentData().m_128356_(BLOW_KEY, time + 20);
            mob.m_6674_(InteractionHand.MAIN_HAND);
            // Damage is the mob's value for that attribute when it has one, and 2 otherwise.
            float damage = mob.m_21204_().m_22171_(Attributes.f_22281_)
                    ? (float) mob.m_21133_(Attributes.f_22281_)
                    : 2.0F;
            struck(mob, damage, surface(at));
        }
    }

    /** A heavy blow landing on the top of the shell. */
    void blast(@Nullable LivingEntity source) {
        // A fixed 20-damage blow at the top of the shell, which goes through the same charging as
        // any other hit.
        struck(source, 20.0F, middle().m_82520_(0, radius, 0));
    }

    /**
     * Charges one blow against the shield's points and answers the attacker.
     */
    void struck(@Nullable LivingEntity attacker, float damage, Vec3 at) {
        if (!(f_58857_ instanceof ServerLevel server)) {
            return;
        }
        int kind = kind();

        // Going by use, blow returns the points lost in [0] and the damage returned in [1],
        // weighing the attacker's rank against the kind's rank.
        long[] r = ShieldRules.blow(kind, damage, rankOf(attacker), gradeRank(kind));
        if (r[0] > 0) {
            points = Math.max(0, points - r[0]);
            m_6596_();
        }
        // Damage is returned only to a living attacker that is still alive; shots without a living
        // owner get nothing back.
        if (r[1] > 0 && attacker != null && attacker.m_6084_()) {
            attacker.m_6469_(server.m_269111_().m_269425_(), r[1]);
        }

        server.m_8767_(ParticleTypes.f_175830_, at.f_82479_, at.f_82480_, at.f_82481_, 10, 0.3, 0.3, 0.3, 0.1);
        server.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_144245_,
                SoundSource.BLOCKS, 1.0F, 0.6F + kind * 0.1F);
        // The hit time reaches clients through the update tag.
        hitAt = server.m_46467_();

        // A shield emptied by the blow falls at once; otherwise a throttled update is sent.
        if (points <= 0) {
            stand(false);
        } else {
            tellScreens(false);
        }
    }

    /** The point on the shell in the direction of the given position. */
    private Vec3 surface(Vec3 from) {
        Vec3 m = middle();
        Vec3 d = from.m_82546_(m);
        double l = d.m_82553_();
        // The offset is scaled to length radius. For example, with radius 8 and the source 4
        // blocks east, the scale is 2 and the point is 8 east of the centre. At the centre, the
        // top of the shell is used.
        return l < 1.0E-4 ? m.m_82520_(0, radius, 0) : m.m_82549_(d.m_82490_(radius / l));
    }

    /**
     * Each kind's realm rank, looked up by name once. A kind without a realm
     * gets negative infinity; a name that cannot be resolved falls back to the
     * previous kind's rank, or to the immortal kind's rank.
     */
    private static final double[] GRADE_RANKS = new double[ShieldRules.KINDS.size()];
    /**
     * The ranks are filled on the first call and reused afterwards.
     */
    private static boolean ranksRead;

    static double gradeRank(int kind) {
        if (!ranksRead) {
            ranksRead = true;
            // Until kind 2 is resolved, the fallback is the highest possible rank. After that, the
            // fallback becomes kind 2's rank, which is what later kinds fall back to when the
            // previous kind has no rank.
            double immortal = Double.MAX_VALUE;
            for (int k = 0; k < GRADE_RANKS.length; k++) {
                String name = ShieldRules.GRADE_REALMS[k];
                if (name == null) {
                    GRADE_RANKS[k] = Double.NEGATIVE_INFINITY;
                    continue;
                }
                double rank;
                try {
                    rank = Realm.valueOf(name).majorRank();
                } catch (IllegalArgumentException | LinkageError gone) {
                    rank = k > 0 && GRADE_RANKS[k - 1] != Double.NEGATIVE_INFINITY
                            ? GRADE_RANKS[k - 1]
                            : immortal;
                }
                GRADE_RANKS[k] = rank;
                if (k == 2) {
                    immortal = rank;
                }
            }
        }
        // The index is normalised first, so an out-of-range kind maps the same way as everywhere
        // else.
        return GRADE_RANKS[ShieldRules.kind(kind)];
    }

    /**
     * The major realm rank of a cultivating player or NPC; -1 for anyone else
     * or when the cultivation classes cannot be linked.
     */
    static double rankOf(@Nullable LivingEntity who) {
        if (who == null) {
            return -1.0;
        }
        try {
            Realm realm = null;
            if (who instanceof Player player) {
                realm = CultivationCapability.get(player)
                        .map(CultivationData::getRealm)
                        .orElse(null);
            } else if (who instanceof CultivatorLike cultivator) {
                realm = cultivator.getRealm();
            }
            return realm == null ? -1.0 : realm.majorRank();
        } catch (LinkageError changed) {
            return -1.0;
        }
    }

    /** Steps the radius to the next size. */
    public void widen() {
        // The new radius is used from the next scan and the next upkeep; a standing shell is not
        // re-checked here.
        radius = ShieldRules.nextRadius(radius);
        m_6596_();
        tellScreens(true);
    }

    public void toggle() {
        // Switching off drops the shield at once; switching on waits for the next second to rise.
        on = !on;
        if (!on) {
            stand(false);
        }
        m_6596_();
        tellScreens(true);
    }

    public void tell(Player player) {
        String key = "message.teldavo_black_tech.shield_emitter.";
        // Off takes priority over up or down, so an emitter that is switched off reports off even
        // if its state says otherwise.
        String state = !on ? "off" : up ? "up" : "down";
        player.m_5661_(
                Component.m_237110_(key + "status",
                        new Object[]{Component.m_237115_(key + state), points, ShieldRules.POINTS[kind()], radius}),
                true);
    }

    /** Sends a block update to clients; unless {@code now}, at most every four ticks. */
    private void tellScreens(boolean now) {
        // Updates are sent only from the server, and at most every four ticks unless now is set;
        // the initial sentinel lets the first one through.
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }
        long time = f_58857_.m_46467_();
        if (!now && toldAt != Long.MIN_VALUE && time - toldAt < 4L) {
            return;
        }
        // The time is recorded first, so the next throttled call measures from this send.
        toldAt = time;
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    // ----- persistence --------------------------------------------------

    public void onLoad() {
        super.onLoad();
        // A shield saved while up registers again when loaded.
        if (up && f_58857_ != null && !f_58857_.f_46443_) {
            Shields.stands(f_58857_, f_58858_);
        }
    }

    @Override
    public void m_7651_() {
        // The registry entry is dropped on the server before the entity goes away, so Shields does
        // not keep a stale position.
        if (f_58857_ != null && !f_58857_.f_46443_) {
            Shields.falls(f_58857_, f_58858_);
        }
        super.m_7651_();
    }

    @Override
    public void onChunkUnloaded() {
        if (f_58857_ != null && !f_58857_.f_46443_) {
            Shields.falls(f_58857_, f_58858_);
        }
        super.onChunkUnloaded();
    }

    @Override
    public AABB getRenderBoundingBox() {
        // While up, the render box grows to radius plus 1, so the sphere is not culled when the
        // block itself is out of view.
        return up
                ? new AABB(f_58858_).m_82400_(radius + 1.0)
                : super.getRenderBoundingBox();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Share and Hit are not saved, so after a reload from disk they keep their defaults.
        tag.m_128356_(TAG_POINTS, points);
        tag.m_128356_(TAG_CURRENT, current);
        tag.m_128405_(TAG_RADIUS, radius);
        tag.m_128379_(TAG_ON, on);
        tag.m_128379_(TAG_UP, up);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Negative saved values are clamped, and the radius goes through ShieldRules.radius before
        // use.
        points = Math.max(0, tag.m_128454_(TAG_POINTS));
        current = Math.max(0, tag.m_128454_(TAG_CURRENT));
        radius = ShieldRules.radius(tag.m_128451_(TAG_RADIUS));
        on = !tag.m_128441_(TAG_ON) || tag.m_128471_(TAG_ON);
        up = tag.m_128471_(TAG_UP);
        // Share and Hit appear only in update tags, so a load from disk leaves them untouched.
        if (tag.m_128441_(TAG_SHARE)) {
            share = tag.m_128451_(TAG_SHARE);
        }
        if (tag.m_128441_(TAG_HIT)) {
            hitAt = tag.m_128454_(TAG_HIT);
        }
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(TAG_RADIUS, radius);
        tag.m_128379_(TAG_ON, on);
        tag.m_128379_(TAG_UP, up);
        // Clients get the share computed from the points; the points and the buffer themselves are
        // never sent.
        tag.m_128405_(TAG_SHARE, ShieldRules.share(points, kind()));
        tag.m_128356_(TAG_HIT, hitAt);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
