/*
 * Runs one drone mob: the server counts down its assembly, drains or refills its battery, cools
 * its weapon and keeps its record, while job and combat goals given this drone call the helper
 * methods below. All mutable state lives on the server. The client sees only five synced values:
 * mode, battery percentage, assembly ticks, rail charge and rank. Capacities, drains, ranges and
 * costs come from DroneRules and FleetRules tables indexed by the clamped kind. Kills and distance
 * give experience, and experience sets the rank and its attribute bonuses. The save and load
 * overrides and the pair pack and setOut must agree on the same tag keys, or state is lost on
 * reload or repacking.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.DroneConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

import org.joml.Vector3f;

/**
 * Base class of every drone make.  A drone carries a battery and a task core,
 * keeps a record of what it has done, climbs in rank with it, and has a quirk
 * derived from its UUID.
 */
public abstract class DroneEntity extends PathfinderMob {

    /** Current mode, synced. */
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135028_);
    /** Battery as a percentage 0..100, synced for the client. */
    private static final EntityDataAccessor<Integer> POWER =
            SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135028_);
    /** Assembly progress, 0..60 ticks, synced. */
    private static final EntityDataAccessor<Integer> BUILT =
            SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135028_);
    /** Railgun charge-up progress in ticks, synced. */
    private static final EntityDataAccessor<Integer> RAIL =
            SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135028_);
    /** Rank, synced. */
    private static final EntityDataAccessor<Integer> RANK =
            SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Keys for the entity tag and the packed item's tag. pack and setOut reuse TAG_CHARGE,
     * TAG_HOME, TAG_JOB, TAG_COURIER and the record keys of the save and load overrides. Renaming
     * one makes existing saves and packed drones lose that value.
     */
    static final String TAG_OWNER = "Owner";
    static final String TAG_CHARGE = "Charge";
    static final String TAG_MODE = "Mode";
    static final String TAG_HOME = "Home";
    static final String TAG_GUARD = "Guard";
    static final String TAG_ROUTE = "Route";
    static final String TAG_ROUTE_AT = "RouteAt";
    static final String TAG_BUILT = "Built";
    static final String TAG_CHARGING = "Charging";
    static final String TAG_ARRAY = "Array";
    static final String TAG_ARRAY_SLOT = "ArraySlot";
    static final String TAG_ARRAY_MEMBERS = "ArrayMembers";
    /**
     * Remaining confusion ticks. They are saved so that a reload keeps counting down from where it
     * was.
     */
    static final String TAG_CONFUSED = "Confused";
    /** Record fields. */
    static final String TAG_KILLS = "Kills";
    /** Distance, in tenths of a block, so the odometer stays integral. */
    static final String TAG_TRAVELLED = "TravelledTenths";
    /**
     * Counted in setCharging each time charging stops while the drone is awake.
     */
    static final String TAG_RETURNS = "Returns";
    /**
     * Incremented by sow after each sapling is placed.
     */
    static final String TAG_PLANTED = "Planted";
    /**
     * Cargo trips, counted by unloadCargo and deliver.
     */
    static final String TAG_LOADS = "Loads";
    /**
     * On reading, a stored quirk that FleetRules does not know becomes -1, so quirk() recomputes
     * it from the uuid.
     */
    static final String TAG_QUIRK = "Quirk";
    /** The installed task core (0 = none). */
    static final String TAG_JOB = "Job";
    /** Carried item stacks. */
    static final String TAG_LOAD = "Load";
    /** The courier's target store. */
    static final String TAG_COURIER = "CourierTo";
    /** The sect of the gate it keeps. */
    static final String TAG_GATE_SECT = "GateSect";
    /** Attribute modifier ids for the rank bonuses. */
    private static final UUID RANK_HEALTH =
            UUID.fromString("5b1f2a60-3c40-4d10-9e20-6a7b8c9d0e10");
    /**
     * Each rank bonus has a fixed id of its own, because gain removes a modifier by id before
     * adding the new one. Keeping the id constant is what stops a second modifier piling onto the
     * first.
     */
    private static final UUID RANK_PACE =
            UUID.fromString("5b1f2a60-3c40-4d10-9e20-6a7b8c9d0e20");
    private static final UUID RANK_FLIGHT =
            UUID.fromString("5b1f2a60-3c40-4d10-9e20-6a7b8c9d0e30");
    /**
     * Written only into the packed item. setOut clamps it back into the range 1 to the maximum
     * health.
     */
    static final String TAG_HEALTH = "Health";


    /**
     * Red, green and blue on a 0..255 scale; beam divides each by 255, so 240 gives 0.94.
     */
    private static final int[] LASER_RGB = {90, 240, 160};
    /**
     * The rail's colour, read the same way as LASER_RGB.
     */
    private static final int[] BOLT_RGB = {170, 220, 250};
    /** Spacing of the dust motes along a beam, in hundredths of a block. */
    private static final int BEAM_STEP_HUNDREDTHS = 50;
    /**
     * Laser mote size in hundredths: 60 becomes a size of 0.6 in beam.
     */
    private static final int LASER_MOTE_HUNDREDTHS = 60;
    /**
     * The rail mote at 150 becomes 1.5, so a rail beam looks heavier than a laser beam.
     */
    private static final int BOLT_MOTE_HUNDREDTHS = 150;
    /** Laser shot sound, pitch and volume in hundredths. */
    private static final int LASER_PITCH = 200;

    /**
     * Divided by 100 when played, so the laser plays at volume 0.5 and pitch 2.0.
     */
    private static final int LASER_VOLUME = 50;

    /** Railgun shot sound, pitch and volume in hundredths. */
    private static final int BOLT_PITCH = 120;
    /**
     * Played as 0.6, and also reused for the charge-up sound in chargeRail.
     */
    private static final int BOLT_VOLUME = 60;

    /** Pitch of the sound when the rail starts charging. */
    private static final int CHARGE_PITCH = 150;


    /** Particles per assembly tick. */
    private static final int BUILD_MOTES = 10;

    /** Smoke interval in ticks and puff count while confused. */
    private static final int CONFUSED_SMOKE_TICKS = 10;
    /**
     * Number of puffs in each smoke burst; CONFUSED_SMOKE_TICKS sets how often a burst comes.
     */
    private static final int CONFUSED_SMOKE = 10;

    /** Launch from the dock: puffs and sound. */
    private static final int LAUNCH_PUFFS = 10;
    /**
     * Both are divided by 100 in launch, giving volume 0.4 and pitch 1.5.
     */
    private static final int LAUNCH_VOLUME = 40, LAUNCH_PITCH = 150;

    /** Putting out a fire: the foam puffs and the hiss. */
    private static final int FOAM_PUFFS = 20;
    /**
     * Played by douse at volume 0.6 and pitch 1.2.
     */
    private static final int FOAM_VOLUME = 60, FOAM_PITCH = 120;

    /** The bell when a stranger is warned at the gate. */
    private static final int GATE_BELL_VOLUME = 60, GATE_BELL_PITCH = 150;
    /** Particles when a sapling is planted. */
    private static final int SOW_MOTES = 10;

    /** Greeting sound. */
    private static final int GREET_VOLUME = 50;
    /**
     * Used by greet after division by 100.
     */
    private static final int GREET_PITCH = 150;
    /** The hum, quiet. */
    private static final int HUM_VOLUME = 30;
    /** The pitches a hum steps through. */
    private static final int[] HUM_PITCHES = {100, 120, 130, 150, 130, 120};
    /** 每帧转向上限（度），让转头有过渡而不是瞬移。 */
    private static final float LOOK_TURN = 30.0f;

    /** Which make this drone is. */
    private final int kind;
    /**
     * Null until setOut assigns a player or obeys lets a player claim the drone. ownerPlayer,
     * sameOwner, greetings and the gate all treat null as "no owner".
     */
    private UUID owner;

    /** Pocket battery, raw units (0..{@link DroneRules#CHARGE capacity}). */
    private long charge;

    /** The dock this drone answers to. */
    private BlockPos home;

    /** Guard post. */
    private BlockPos guard;
    /** Patrol points, flown in order. */
    private final List<BlockPos> route = new ArrayList<>();
    /** Index of the point being flown to. */
    private int routeAt;

    /** Set while the drone is charging at its dock. */
    private boolean charging;

    /** Ticks until the weapon may fire again; server only. */
    private int cooldown;

    /**
     * Server-side assembly counter, from 0 to 60. The tick mirrors it into BUILT while it is below
     * 60. setOut resets it to 0, so a drone that has just been set out assembles again.
     */
    private int built;

    /** Set when the pilot fires; cleared once handled. */
    private boolean aiming;

    /** The array it flies in, its slot and the member count. */
    private int array;
    /**
     * Slot 0 is the lead. Its death re-numbers every other member; see the death override.
     */
    private int arraySlot;
    /**
     * Kept at 1 or more while in an array, so strengthened never divides power among zero members.
     */
    private int arrayMembers;
    /** Ticks left without a lead. */
    private int confused;

    /** Its record, kept both when packed and in the world. */
    private int kills;
    /**
     * Whole blocks are travelledTenths / 10. For example, 12345 tenths reads as 1234 blocks.
     */
    private long travelledTenths;
    /**
     * Incremented only on a true-to-false change of charging while awake.
     */
    private int returns;
    /**
     * Only sow increments it; record shows it once it is above zero.
     */
    private int planted;
    /**
     * Incremented by unloadCargo when something left the load, and by deliver for job 1.
     */
    private int loads;
    /** Its quirk — a cached value of {@link FleetRules#quirkOf}, and only ever
     *  that: the value is a pure function of the uuid. */
    private int quirk = -1;
    /** Whether its owner was within greeting range last check. */
    private boolean ownerNear;
    /** When it last greeted; seeded far back so the first greeting is not held back. */
    private long greetedAt = Long.MIN_VALUE / 2;


    /** The installed task core (0 = none). */
    private int job;

    /** Carried items. */
    private final List<ItemStack> load = new ArrayList<>();

    /** The store it ferries to. */
    private BlockPos courierTo;

    /** Visitors already welcomed and warned, with the time they were seen. */
    private final Map<UUID, Long> greeted = new HashMap<>();
    /**
     * Both maps are keyed by player uuid and hold the game time of first contact. keepGate prunes
     * them once FleetRules.forgotten says so. setJob clears both when a guard core goes in, so
     * visitors are greeted and warned afresh.
     */
    private final Map<UUID, Long> warned = new HashMap<>();
    /** The sect of the gate it keeps; null until its owner has been seen. */
    private String gateSect;

    /**
     * kind is clamped first because every table lookup below indexes by it. The battery starts
     * full, at this kind's capacity.
     */
    protected DroneEntity(EntityType<? extends DroneEntity> type, Level level, int kind) {
        super(type, level);
        this.kind = DroneRules.clamp(kind);
        this.charge = DroneRules.CHARGE[this.kind];
        // Never despawns.
        m_21530_();
    }

    /**
     * Builds the attribute set for one kind from the DroneRules tables. Health and armour clamp
     * the kind themselves; the two speeds pass the raw kind to their DroneRules methods. The last
     * attribute is 60 for every kind.
     */
    public static AttributeSupplier.Builder attributes(int kind) {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, DroneRules.HEALTH[DroneRules.clamp(kind)])
                .m_22268_(Attributes.f_22284_, DroneRules.ARMOR[DroneRules.clamp(kind)])
                .m_22268_(Attributes.f_22279_, DroneRules.moveSpeed(kind))
                .m_22268_(Attributes.f_22280_, DroneRules.flySpeed(kind))
                .m_22268_(Attributes.f_22277_, 60.0);
    }

    /**
     * Registers the synced values with their defaults. Power 100 means full. BUILT starts at 60,
     * so a drone created without setOut counts as already assembled. The load override makes the
     * same choice when the key is missing.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Mode 0 is the start value; setOut also forces it back to 0, except for a guard core.
        f_19804_.m_135372_(MODE, 0);
        f_19804_.m_135372_(POWER, 100);
        f_19804_.m_135372_(BUILT, 60);
        f_19804_.m_135372_(RAIL, 0);
        f_19804_.m_135372_(RANK, 0);
    }

    /**
     * Goals are registered with priority numbers, and a lower number wins when two goals want the
     * same controls. Charging therefore outranks firing, firing outranks the job goals sharing
     * priority 3, and Command and Idle come last. Defend goes alone into the second selector.
     */
    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(1, new DroneGoals.Charge(this));
        f_21345_.m_25352_(2, new DroneGoals.Fire(this));
        f_21345_.m_25352_(3, new DroneGoals.CloseIn(this));
        // The job goals share one priority, so which one runs depends on each goal's own
        // conditions.
        f_21345_.m_25352_(3, new DroneGoals.Array(this));
        f_21345_.m_25352_(3, new DroneGoals.Harvest(this));
        f_21345_.m_25352_(3, new DroneGoals.Firefight(this));
        f_21345_.m_25352_(3, new DroneGoals.Courier(this));
        f_21345_.m_25352_(3, new DroneGoals.Gatekeep(this));
        f_21345_.m_25352_(3, new DroneGoals.Repair(this));
        f_21345_.m_25352_(3, new DroneGoals.Sow(this));
        f_21345_.m_25352_(5, new DroneGoals.Idle(this));
        f_21345_.m_25352_(4, new DroneGoals.Command(this));
        // The only goal in the second selector.
        f_21346_.m_25352_(1, new DroneGoals.Defend(this));
    }

    public int kind() {
        return kind;
    }

    /**
     * Clamped when read, so any synced integer still maps to a known mode.
     */
    public int mode() {
        return DroneRules.clampMode(f_19804_.m_135370_(MODE));
    }

    /** Battery percentage, synced — what the client reads, where the true
     *  long reserve is not visible. */
    public int powerShare() {
        return f_19804_.m_135370_(POWER);
    }

    public int builtTicks() {
        return f_19804_.m_135370_(BUILT);
    }

    /** Rail-charge ticks, synced from the server. */
    public int railTicks() {
        return f_19804_.m_135370_(RAIL);
    }

    /** Rank, synced. */
    public int rank() {
        return FleetRules.clampRank(f_19804_.m_135370_(RANK));
    }

    // ---- state ---------------------------------------------------------

    /** Assembled and powered — only then does it move or shoot. */
    public boolean awake() {
        // The client has no true charge, so it tests the synced percentage; the server tests the
        // raw long. Assembly must also have reached its 60 ticks.
        return builtTicks() >= 60
                && DroneRules.powered(m_9236_().m_5776_() ? powerShare() : charge);
    }

    /**
     * Free means it may act on its own: awake and not flown by a player.
     */
    public boolean free() {
        return awake() && !piloted();
    }

    /** Whether it carries a task core. */
    public boolean working() {
        // Job 0 means no core is fitted.
        return job != 0;
    }


    // ---- task ----------------------------------------------------------

    /** The installed task core. */
    public int job() {
        return job;
    }

    /** Installs a task core. */
    public void setJob(int now) {
        // The core number is clamped before anything else, so the later tests only ever see a
        // value clampJob allows.
        job = FleetRules.clampJob(now);
        // Job 4 is the guard core. It pins the post to where the drone stands, switches to mode 1
        // and forgets all visitors, so greetings and warnings from an earlier post do not carry
        // over.
        if (job == 4) {
            // A guard core guards where the drone stands.
            guard = m_20183_();
            f_19804_.m_135381_(MODE, 1);
            greeted.clear();
            warned.clear();
        }
        // Any other job drops what it carries.
        if (job != 1 && !m_9236_().m_5776_()) {
            for (ItemStack stack : load) m_19983_(stack);
            load.clear();
        }
        // Leave any array.
        setArray(0, 0, 0);
        m_21573_().m_26573_();
        m_6710_(null);
    }

    public boolean piloted() {
        // True only when the controlling passenger override returns a player, which happens only
        // for pilotable makes.
        return m_6688_() instanceof Player;
    }

    // ---- ownership & commands ----------------------------------------

    public UUID owner() {
        return owner;
    }

    /** The owner as text — how {@link DroneRules#mayCommand} compares it. */
    String ownerId() {
        // Null when unowned, so DroneRules.mayCommand and claims receive null rather than text.
        return owner == null ? null : owner.toString();
    }

    public Player ownerPlayer() {
        // Null both when the drone is unowned and when the owner is not in this level, so every
        // caller checks for null.
        return owner == null ? null : m_9236_().m_46003_(owner);
    }

    /** Whether both drones have the same known owner. */
    boolean sameOwner(DroneEntity other) {
        // Two unowned drones never match, because the null check fails first.
        return owner != null && owner.equals(other.owner);
    }

    /** Whether this player may command the drone; an eligible player claims it. */
    public boolean obeys(Player player) {
        String who = player.m_20148_().toString();
        if (!DroneRules.mayCommand(ownerId(), who)) return false;
        if (DroneRules.claims(ownerId(), who)) owner = player.m_20148_();
        return true;
    }

    public void setMode(int mode) {
        // Stores the clamped mode, but the branches below test the raw argument, so only exactly 1
        // or 2 triggers its set-up. Pathing stops either way.
        f_19804_.m_135381_(MODE, DroneRules.clampMode(mode));
        m_21573_().m_26573_();
        // Mode 1 keeps an existing guard post and only sets one where none exists yet.
        if (mode == 1 && guard == null) {
            guard = m_20183_();
        }
        // Mode 2 restarts the patrol from its first point.
        if (mode == 2) {
            routeAt = 0;
        }
    }

    public BlockPos home() {
        return home;
    }

    public void setHome(BlockPos at) {
        home = at;
    }

    public BlockPos guardPlace() {
        return guard;
    }

    public void setGuard(BlockPos at) {
        guard = at;
    }

    public List<BlockPos> route() {
        // Read-only view. Callers change the route only through setRoute, which enforces the size
        // limit.
        return Collections.unmodifiableList(route);
    }

    /**
     * Copies points in order until routeHasRoom refuses; extra points are dropped without notice.
     * The index resets to the first point.
     */
    public void setRoute(List<BlockPos> points) {
        route.clear();
        for (BlockPos point : points) {
            if (DroneRules.routeHasRoom(route.size())) route.add(point);
        }
        routeAt = 0;
    }

    /** The point to fly to now, or null on an empty route. */
    BlockPos routePoint() {
        // Returns null on an empty route, so callers must handle having nowhere to fly.
        if (route.isEmpty()) return null;
        // The saved index can outlive a shorter route. It is clamped and written back; for
        // example, index 5 on a 3-point route becomes 2.
        routeAt = Math.max(0, Math.min(route.size() - 1, routeAt));
        return route.get(routeAt);
    }

    void nextRoutePoint() {
        // DroneRules.nextPoint decides how the index advances at the end of the route.
        routeAt = DroneRules.nextPoint(routeAt, route.size());
    }

    // ---- battery -------------------------------------------------------

    public long charge() {
        return charge;
    }

    public long capacity() {
        // Capacity is fixed per kind; setCharge clamps against it.
        return DroneRules.CHARGE[kind];
    }

    boolean charging() {
        return charging;
    }

    /**
     * Counts a return only on the change from charging to not charging while awake, so a drone
     * that stays flat at the dock counts nothing. If it is also at its dock, it lifts off with
     * puffs and a sound.
     */
    void setCharging(boolean now) {
        // A drone that stops charging while awake has made a return.
        if (charging && !now && awake()) {
            returns++;
            if (atDock()) launch();
        }
        charging = now;
    }

    /** The dock at home, if its chunk is loaded and it is still there. */
    DroneDockBlockEntity dock() {
        // Checks that the chunk is loaded before reading the block entity, so asking never forces
        // a load. Returns null once the block at home is no longer a dock.
        if (home == null || !m_9236_().m_46749_(home)) return null;
        return m_9236_().m_7702_(home) instanceof DroneDockBlockEntity dock ? dock : null;
    }

    /** Whether it is at its home dock. */
    boolean atDock() {
        // Requires both closeness to the dock's centre, as judged by DroneRules.atHome, and a live
        // dock.
        return home != null && DroneRules.atHome(m_20238_(Vec3.m_82512_(home)))
                && dock() != null;
    }

    /** Whether it should return to be mended by its dock. */
    boolean needsMending() {
        // Without a reachable dock it never needs mending.
        DroneDockBlockEntity dock = dock();
        if (dock == null) return false;
        int worth = dock.platingWorth();
        // Health is rounded down and maximum health to the nearest whole number; 7.6 of 20.0
        // passes as 7 and 20. The last argument tells FleetRules that mending is already under
        // way.
        return FleetRules.mustMend(worth > 0, (int) Math.floor(m_21223_()),
                Math.round(m_21233_()), worth, charging && atDock());
    }

    /** Puffs and a sound as it lifts off the dock. */
    private void launch() {
        // Particles are sent through ServerLevel, so a client call does nothing.
        if (!(m_9236_() instanceof ServerLevel server)) return;
        server.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_(), m_20189_(),
                LAUNCH_PUFFS, m_20205_() / 2.0, 0.0, m_20205_() / 2.0, 0.0);
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11932_,
                SoundSource.NEUTRAL, LAUNCH_VOLUME / 100.0f,
                LAUNCH_PITCH / 100.0f);
    }



    void setCharge(long now) {
        // The only place charge changes. It clamps to 0..capacity and refreshes the synced
        // percentage, so the client never sees a stale battery. With capacity 1000, a request for
        // -50 stores 0 and sends 0 percent.
        charge = Math.max(0, Math.min(capacity(), now));
        f_19804_.m_135381_(POWER, DroneRules.percent(charge, capacity()));
    }

    /**
     * True when DroneRules says the battery needs a trip home, or when the dock can mend the
     * drone.
     */
    boolean needsCharge() {
        return DroneRules.mustCharge(home != null, charge, capacity(), charging)
                || needsMending();
    }


    /** Draws energy from the home block into the pocket battery; true if any
     *  was drawn. */
    boolean drawFromHome() {
        // Never forces a chunk load. The top face is asked first, then the side-less capability,
        // because a block may offer energy only one way.
        if (home == null || !m_9236_().m_46749_(home)) return false;
        BlockEntity block = m_9236_().m_7702_(home);
        if (block == null) return false;
        IEnergyStorage store = block.getCapability(ForgeCapabilities.ENERGY, Direction.UP).orElse(null);
        if (store == null) store = block.getCapability(ForgeCapabilities.ENERGY, null).orElse(null);
        if (store == null || !store.canExtract()) return false;
        // DroneRules.drawn chooses this tick's amount from the charge, the capacity and the kind's
        // rate. It is then capped to an int for the Forge energy call.
        long want = DroneRules.drawn(charge, capacity(), DroneRules.CHARGE_RATE[kind],
                Integer.MAX_VALUE);
        if (want <= 0) return false;
        // Takes the energy for real, not as a simulation, and adds only what the store actually
        // gave. A store that gives nothing makes this return false.
        int got = store.extractEnergy((int) Math.min(Integer.MAX_VALUE, want), false);
        if (got <= 0) return false;
        setCharge(charge + got);
        return true;
    }

    /** Whether the block offers extractable energy. */
    public static boolean givesPower(BlockEntity block) {
        // Uses the same two-step lookup as drawFromHome, so a block accepted here is one the drone
        // can draw from.
        if (block == null) return false;
        IEnergyStorage store = block.getCapability(ForgeCapabilities.ENERGY, Direction.UP).orElse(null);
        if (store == null) store = block.getCapability(ForgeCapabilities.ENERGY, null).orElse(null);
        return store != null && store.canExtract();
    }

    // ---- ticking -------------------------------------------------------

    @Override
    public void m_8107_() {
        // The superclass tick runs on both sides; everything after the side check is server logic.
        // The client only draws from the synced values.
        super.m_8107_();
        if (m_9236_().m_5776_()) return;

        // While assembling, the drone stands still, sends rising motes and skips all other upkeep,
        // including the drain.
        if (built < 60) {
            built++;
            f_19804_.m_135381_(BUILT, built);
            m_21573_().m_26573_(); // no moving while assembling
            buildMotes();
            return;
        }
        // Cooldown and confusion count down only after assembly.
        if (cooldown > 0) cooldown--;
        if (confused > 0) confusedTick();

        // Distance is added before docking and charging, using this tick's movement.
        travelTick();
        // At its dock: let the dock know, and be mended once a second.
        DroneDockBlockEntity dock = home != null && DroneRules.atHome(m_20238_(Vec3.m_82512_(home)))
                ? dock() : null;
        if (dock != null) {
            dock.markDocked();
            // mend runs on every twentieth tick, which is once a second at twenty ticks per
            // second; markDocked runs every tick.
            if (f_19797_ % 20 == 0) dock.mend(this);
        }
        // A shot requested by the pilot is handled here, one tick after pilotFire set the flag.
        if (aiming) aimForPilot();
        // Checked every ten ticks; watchForOwner itself reacts only when the owner's nearness
        // changes.
        if (f_19797_ % 10 == 0) watchForOwner();
        // Drawing from home replaces the drain for this tick. A docked, charging drone that
        // received energy spends nothing; otherwise the kind's DRAIN is taken while there is
        // power.
        boolean drew = charging && home != null
                && DroneRules.atHome(m_20238_(Vec3.m_82512_(home))) && drawFromHome();
        if (!drew && DroneRules.powered(charge)) {
            setCharge(DroneRules.drained(charge, DroneRules.DRAIN[kind]));
        }

        // With no power it stops moving, drops its target and empties the rail. If it is at home,
        // it marks itself charging and tries to draw at once.
        if (!DroneRules.powered(charge)) {
            m_21573_().m_26573_();
            m_6710_(null);
            setRail(0);
            // Out of power at home: start charging.
            if (home != null && DroneRules.atHome(m_20238_(Vec3.m_82512_(home)))) {
                charging = true;
                drawFromHome();
            }
        }
    }

    /** During assembly: motes rise with the model, from the bottom up. */
    private void buildMotes() {
        if (!(m_9236_() instanceof ServerLevel server)) return;
        // The motes rise with the percentage from DroneRules.assembled. A model 1.0 high at 50
        // percent puts them half a block up.
        double up = m_20206_() * DroneRules.assembled(built) / 100.0;
        double spread = m_20205_() / 2.0;
        server.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + up, m_20189_(),
                BUILD_MOTES, spread, 0.0, spread, 0.0);
    }

    // ---- weapons -------------------------------------------------------

    /** Ticks until the weapon may fire again. */
    int cooldown() {
        return cooldown;
    }

    void setRail(int ticks) {
        // Negative values are stored as 0, so the synced rail charge is never below zero.
        f_19804_.m_135381_(RAIL, Math.max(0, ticks));
    }

    /** Charged, cooled down, and with enough battery for one shot. */
    boolean weaponReady() {
        // DroneRules.ready combines the cooldown, the rail charge and the battery against the
        // kind's tables.
        return DroneRules.ready(kind, cooldown, railTicks(), charge);
    }

    /** Climbs one tick toward a charged rail shot, with a sound at the start. */
    void chargeRail() {
        // The charging sound plays only on the first tick, starting from 0. After that the rail
        // climbs one tick per call and stops at RAIL_CHARGE[kind].
        int now = railTicks();
        if (now == 0) {
            m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_11739_,
                    SoundSource.HOSTILE, BOLT_VOLUME / 100.0f,
                    CHARGE_PITCH / 100.0f);
        }
        setRail(Math.min(DroneRules.RAIL_CHARGE[kind], now + 1));
    }

    /** Where the shot leaves from: the eyes for a railgun, mid-height otherwise. */
    Vec3 muzzle() {
        // A railgun fires from the eyes and any other kind from half its height. Both fire and
        // inSights-driven shots depend on this start point.
        return DroneRules.railgun(kind)
                ? m_146892_()
                : m_20182_().m_82520_(0.0, m_20206_() * 0.5, 0.0);
    }

    /** Fires at a target.  A railgun may also break blocks around the strike;
     *  the other makes fire a plain laser. */
    void fire(LivingEntity target) {
        if (!(m_9236_() instanceof ServerLevel server)) return; // server owns the strike
        Vec3 from = muzzle();
        // Aims at the target's middle, half its height above its feet.
        Vec3 at = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        // A shot into a wall stops at the wall.
        BlockHitResult stop = m_9236_().m_45547_(new ClipContext(
                from, at, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // MISS means no block lay between muzzle and target; otherwise the beam ends where the
        // block was hit.
        boolean clear = stop.m_6662_() == HitResult.Type.MISS;
        Vec3 end = clear ? at : stop.m_82450_();
        // Battery, cooldown and rail are spent whether or not a wall stopped the shot.
        setCharge(charge - DroneRules.SHOT[kind]);
        cooldown = DroneRules.COOLDOWN[kind];
        setRail(0);

        boolean rail = DroneRules.railgun(kind);
        // Damage only on a clear line.
        if (clear) target.m_6469_(m_269291_().m_269333_(this),
                strengthened(DroneRules.damage(kind)));
        // A kill counts only when the target is no longer alive right after a clear hit, which
        // also triggers a rank check.
        if (clear && !target.m_6084_()) felled();
        beam(server, from, end, rail);
        SoundEvent sound = rail ? SoundEvents.f_215771_
                : SoundEvents.f_12417_;
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound,
                SoundSource.HOSTILE, (rail ? BOLT_VOLUME : LASER_VOLUME) / 100.0f,
                (rail ? BOLT_PITCH : LASER_PITCH) / 100.0f);

        if (rail) {
            // The rail breaks blocks only where the config and mob griefing allow.
            boolean allowed = DroneConfig.railgunBreaksBlocks()
                    && ForgeEventFactory.getMobGriefingEvent(m_9236_(), this);
            // The blast centres on the target when the line was clear, and otherwise on the point
            // where the wall was hit. DroneRules.blast receives whether block breaking is allowed
            // and returns the radius in tenths.
            blast(BlockPos.m_274446_(clear ? target.m_20182_() : end),
                    DroneRules.blast(kind, allowed));
        }
    }

    /** The beam, as a line of motes: large and pale blue for the rail, small
     *  and green otherwise, with a burst where it lands. */
    private static void beam(ServerLevel server,
                             Vec3 from, Vec3 end, boolean rail) {
        // The divisions by 255 and 100 turn the stored integers into the particle's colour and
        // size.
        int[] rgb = rail ? BOLT_RGB : LASER_RGB;
        DustParticleOptions mote = new DustParticleOptions(
                new Vector3f(rgb[0] / 255f, rgb[1] / 255f, rgb[2] / 255f),
                (rail ? BOLT_MOTE_HUNDREDTHS : LASER_MOTE_HUNDREDTHS) / 100f);
        Vec3 way = end.m_82546_(from);
        double length = way.m_82553_();
        double step = BEAM_STEP_HUNDREDTHS / 100.0;
        // A mote every half block from muzzle to end; a 2-block beam gets motes at 0, 0.5, 1, 1.5
        // and 2 blocks. Dividing by max(step, length) keeps a zero-length beam from dividing by
        // zero.
        for (double along = 0.0; along <= length; along += step) {
            Vec3 at = from.m_82549_(way.m_82490_(along / Math.max(step, length)));
            server.m_8767_(mote, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
        }
        // One landing particle marks the end; the rail adds a scattered burst of ten more.
        server.m_8767_(rail ? ParticleTypes.f_123747_ : ParticleTypes.f_175830_,
                end.f_82479_, end.f_82480_, end.f_82481_, 1, 0, 0, 0, 0);
        if (rail) server.m_8767_(ParticleTypes.f_175830_,
                end.f_82479_, end.f_82480_, end.f_82481_, 10, 0.5, 0.5, 0.5, 0.1);
    }

    /** Breaks the blocks within the blast around the strike. */
    private void blast(BlockPos strike, int radiusTenths) {
        // A radius of zero or less breaks nothing.
        if (radiusTenths <= 0) return;
        // Rounds the radius up to whole blocks to size the scanned cube; 25 tenths scans three
        // blocks each way. inBlast then trims the cube by the squared distance between block
        // centres.
        int reach = (int) Math.ceil(radiusTenths / 10.0);
        Vec3 middle = Vec3.m_82512_(strike);
        for (BlockPos at : BlockPos.m_121940_(
                strike.m_7918_(-reach, -reach, -reach), strike.m_7918_(reach, reach, reach))) {
            if (!DroneRules.inBlast(radiusTenths, middle.m_82557_(Vec3.m_82512_(at)))) continue;
            BlockState there = m_9236_().m_8055_(at);
            // Only what DroneRules lets break.
            if (!there.m_60795_() && DroneRules.breaks(
                    there.m_60800_(m_9236_(), at), there.m_155947_())) {
                // Drops the block's items and names this drone as the breaker.
                m_9236_().m_46953_(at, true, this);
            }
        }
    }

    // ---- piloting ------------------------------------------------------

    /** A pilotable make is controlled by the player riding it. */
    @Override
    public LivingEntity m_6688_() {
        // Only pilotable makes give control to a riding player; any other rider leaves the default
        // in place.
        return FleetRules.canPilot(kind) && m_146895_() instanceof Player player
                ? player : super.m_6688_();
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Takes a single passenger, and only a player.
        return FleetRules.canPilot(kind) && m_20197_().isEmpty()
                && passenger instanceof Player;
    }

    /** Seat height for pilotable makes. */
    @Override
    public double m_6048_() {
        // Seat height comes from FleetRules for pilotable makes only.
        return FleetRules.canPilot(kind) ? FleetRules.seat(kind) : super.m_6048_();
    }

    /** Turns the drone toward the pilot's view, a limited step each tick, and
     *  follows the pilot's head and pitch. */
    @Override
    protected void m_274498_(Player rider, Vec3 input) {
        super.m_274498_(rider, input);
        // FleetRules.turnToward receives 10 degrees as the limit on how far the yaw moves each
        // tick. The body and head follow so that model and heading agree.
        float yaw = FleetRules.turnToward(m_146908_(), rider.m_146908_(), 10.0f);
        m_146922_(yaw);
        f_20883_ = yaw;
        m_5616_(rider.m_146908_());
        m_146926_(rider.m_146909_());
    }

    /** The pilot's strafe and forward input drive the drone; one that is not
     *  awake does not move. */
    @Override
    protected Vec3 m_274312_(Player rider, Vec3 input) {
        // A drone that is not awake ignores the pilot's input entirely.
        if (!awake()) return Vec3.f_82478_;
        // FleetRules.riddenInput maps the pilot's strafe and forward values to x and z; the drone
        // gets no vertical input from here.
        double[] way = FleetRules.riddenInput(rider.f_20900_, rider.f_20902_);
        return new Vec3(way[0], 0.0, way[1]);
    }

    @Override
    protected float m_245547_(Player rider) {
        // Speed reads the attribute that RANK_PACE modifies, so rank bonuses make a piloted drone
        // faster too.
        return (float) m_21133_(Attributes.f_22279_);
    }

    @Override
    protected void m_20351_(Entity passenger) {
        // When a pilot steps off on the server, the drone parks. It drops any pending shot,
        // empties the rail and guards where it stopped. guard is set before setMode(1) so that
        // call keeps this post.
        super.m_20351_(passenger);
        if (m_9236_().m_5776_() || !FleetRules.canPilot(kind)
                || !(passenger instanceof Player player)) return;
        aiming = false;
        setRail(0);
        guard = m_20183_();
        setMode(1);
        tell(player, "cockpit.parked", m_7755_());
    }

    /** The pilot fires; handled on the next tick. */
    public void pilotFire(Player player) {
        // Only the current pilot of an awake drone can set the flag; the tick then calls
        // aimForPilot.
        if (m_6688_() != player || !awake()) return;
        aiming = true;
    }

    /** Fires at whatever is under the pilot's crosshair. */
    private void aimForPilot() {
        // If the pilot left or the power failed since the request, the shot is cancelled and the
        // rail emptied.
        if (!(m_6688_() instanceof Player player) || !awake()) {
            aiming = false;
            setRail(0);
            return;
        }
        LivingEntity target = inSights(player);
        if (target == null) {
            aiming = false;
            setRail(0);
            tell(player, "cockpit.no_target", DroneRules.REACH[kind]);
            return;
        }
        // Cooling down or short of power cancels the request, but the rail keeps its charge.
        if (cooldown > 0 || !DroneRules.canShoot(charge, DroneRules.SHOT[kind])) {
            aiming = false;
            tell(player, "cockpit.not_ready");
            return;
        }
        // Charge the rail while held; fire once it is full.
        if (railTicks() < DroneRules.RAIL_CHARGE[kind]) {
            chargeRail();
            return;
        }
        // The flag is cleared after the attempt, even if weaponReady refused.
        if (weaponReady()) fire(target);
        aiming = false;
    }

    /** What the pilot is looking at within reach, if anything; blocks stop the ray. */
    private LivingEntity inSights(Player player) {
        // Casts from the pilot's eye along their view for the kind's reach, cut short at the first
        // wall. The entity search covers that segment grown by one block. It skips the drone, the
        // pilot and drones of the same owner.
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20252_(1.0f).m_82490_(DroneRules.REACH[kind]));
        BlockHitResult wall = m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (wall.m_6662_() != HitResult.Type.MISS) {
            end = wall.m_82450_();
        }
        AABB aabb = player.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0);
        EntityHitResult hit = ProjectileUtil.m_37287_(
                player, eye, end, aabb,
                e -> e instanceof LivingEntity && e != this && e != player && e.m_6087_()
                        && (!(e instanceof DroneEntity brother) || !sameOwner(brother)),
                eye.m_82557_(end));
        return hit != null && hit.m_82443_() instanceof LivingEntity living ? living : null;
    }

    // ---- swarm ---------------------------------------------------------

    public boolean inArray() {
        // Array 0 means none; setArray keeps slot and members at 0 in that case.
        return array != 0;
    }

    public int arrayKind() {
        return array;
    }

    public int arraySlot() {
        return arraySlot;
    }

    public int arrayMembers() {
        return arrayMembers;
    }

    public int confused() {
        return confused;
    }

    public void setArray(int kindOfArray, int slot, int members) {
        // Leaving, with array 0, zeroes slot and members and ends confusion. Joining floors the
        // slot at 0 and the member count at 1.
        array = FleetRules.clampArray(kindOfArray);
        arraySlot = array == 0 ? 0 : Math.max(0, slot);
        arrayMembers = array == 0 ? 0 : Math.max(1, members);
        if (array == 0) confused = 0;
        m_21573_().m_26573_(); // re-path into the new formation
    }

    /** An array hits harder than its parts. */
    private float strengthened(float damage) {
        // Outside an array the damage is returned unchanged.
        return inArray() ? FleetRules.strengthened(damage, arrayMembers) : damage;
    }

    /** Counts down confusion, with a puff of smoke now and then. */
    private void confusedTick() {
        // Smoke comes when the remaining count is a multiple of ten; from 100 the puffs come at
        // 90, 80 and so on down to 0.
        confused--;
        if (confused % CONFUSED_SMOKE_TICKS != 0
                || !(m_9236_() instanceof ServerLevel server)) return;
        server.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + m_20206_(), m_20189_(),
                CONFUSED_SMOKE, m_20205_() / 2.0, 0.0, m_20205_() / 2.0, 0.0);
    }

    /** When the lead of an array dies, the rest of the array is re-numbered
     *  and left confused for a while. */
    @Override
    public void m_6667_(DamageSource source) {
        // The superclass runs first; the rest is server only. The owner hears of the loss only for
        // a veteran rank.
        super.m_6667_(source);
        if (m_9236_().m_5776_()) return;
        // A veteran's death is reported to its owner.
        Player mourner = ownerPlayer();
        if (mourner != null && FleetRules.veteran(rank())) {
            mourner.m_5661_(Component.m_237110_(
                    "message.teldavo_black_tech.drone.lost", m_7755_(),
                    Component.m_237115_(rankKey(rank())), kills, travelledTenths / 10), false);
        }
        // Only the lead's death, in slot 0, reorganises the array.
        if (!inArray() || arraySlot != 0) return;
        // Survivors are other living drones within 100 blocks that have the same owner and the
        // same array kind.
        List<DroneEntity> rest = m_9236_().m_6443_(DroneEntity.class,
                m_20191_().m_82400_(100.0), e -> e != this && e.m_6084_()
                        && sameOwner(e) && e.array == array);
        // Re-number the survivors in the order of their old slots.
        rest.sort(Comparator.comparingInt(DroneEntity::arraySlot));
        // Old slots 1, 3 and 4 become 0, 1 and 2 with three members, each confused for 100 ticks.
        // setArray runs before confused is set because setArray never sets confusion, it only
        // clears it.
        for (int place = 0; place < rest.size(); place++) {
            DroneEntity other = rest.get(place);
            other.setArray(array, place, rest.size());
            other.confused = 100;
        }
        Player father = ownerPlayer();
        if (father != null && !rest.isEmpty()) {
            tell(father, "swarm.lead_down", m_7755_(), rest.size());
        }
    }

    // ---- record & rank -------------------------------------------------

    /** Experience from kills and whole blocks travelled. */
    public int experience() {
        // Uses whole blocks, so partial tenths add no experience.
        return FleetRules.experience(kills, travelledTenths / 10);
    }

    /** Adds the distance moved this tick while awake; the rank is rechecked
     *  every hundred blocks. */
    private void travelTick() {
        // Counts only while awake. The step is the distance from the previous tick's position to
        // the current one.
        if (!awake()) return;
        double moved = Math.sqrt(
                (m_20185_() - f_19854_) * (m_20185_() - f_19854_)
                + (m_20186_() - f_19855_) * (m_20186_() - f_19855_)
                + (m_20189_() - f_19856_) * (m_20189_() - f_19856_));
        // FleetRules.travels decides whether this step counts at all.
        if (!FleetRules.travels(moved)) return;
        long before = travelledTenths / 10;
        // Stored in tenths, so 0.26 blocks adds 3.
        travelledTenths += Math.round(moved * 10.0);
        // The rank is rechecked only when the distance crosses a hundred-block mark; going from
        // 199.8 to 200.3 blocks moves from 199 to 200 whole blocks and triggers a check.
        if (travelledTenths / 10 / 100 != before / 100) updateRank(true);
    }

    /** Counts a kill. */
    private void felled() {
        // Every counted kill rechecks the rank and may tell the owner.
        kills++;
        updateRank(true);
    }

    /** Recomputes the rank and its attribute bonuses; tells the owner once if
     *  it rose.  A rank that falls says nothing. */
    private void updateRank(boolean tellOwner) {
        // Reads the raw synced value, so the rise test compares against what was stored. All three
        // bonuses are reapplied from the new rank, so a fall shrinks them as well.
        int was = f_19804_.m_135370_(RANK);
        int now = FleetRules.rank(experience());
        f_19804_.m_135381_(RANK, now);
        gain(Attributes.f_22276_, RANK_HEALTH, FleetRules.healthPercent(now));
        gain(Attributes.f_22279_, RANK_PACE, FleetRules.pacePercent(now));
        gain(Attributes.f_22280_, RANK_FLIGHT, FleetRules.pacePercent(now));
        if (tellOwner && now > was) {
            Player owner = ownerPlayer();
            // With the owner absent, the rank and bonuses still change; only the message is
            // skipped.
            if (owner == null) return;
            String ns = "teldavo_black_tech";
            owner.m_5661_(Component.m_237110_(
                    "message." + ns + (FleetRules.veteran(now)
                            ? ".drone.veteran" : ".drone.rank_up"),
                    m_7755_(), Component.m_237115_(rankKey(now))), false);
        }
    }

    private void gain(Attribute attribute,
                      UUID id, int percent) {
        // The modifier with this id is removed first so that reapplying never stacks. A percent of
        // 10 becomes a 0.1 multiply-base modifier, adding a tenth of the base value. A percent of
        // 0 leaves no modifier at all.
        AttributeInstance held = m_21051_(attribute);
        if (held == null) return;
        held.m_22120_(id);
        if (percent > 0) held.m_22125_(new AttributeModifier(id,
                "drone rank", percent / 100.0, AttributeModifier.Operation.MULTIPLY_BASE));
    }

    public static String rankKey(int rank) {
        // The rank is clamped before indexing RANKS, so any integer gives a valid key.
        return "message.teldavo_black_tech.drone.rank."
                + FleetRules.RANKS[FleetRules.clampRank(rank)];
    }

    /** Its record as one line. */
    Component record() {
        // Loads and planted lines are added only when above zero; the quirk line is always added.
        MutableComponent line = Component.m_237110_("message.teldavo_black_tech.drone.record",
                m_7755_(), Component.m_237115_(rankKey(rank())),
                kills, travelledTenths / 10, returns, experience());
        if (loads > 0) line.m_7220_(Component.m_237110_(
                "message.teldavo_black_tech.drone.loads", loads));
        if (planted > 0) line.m_7220_(Component.m_237110_(
                "message.teldavo_black_tech.drone.planted", planted));
        line.m_7220_(Component.m_237115_(quirkKey(quirk())));
        return line;
    }

    /**
     * Writes quirk() rather than the field, so a quirk that was never computed is saved as its
     * real value, not -1.
     */
    void writeRecord(CompoundTag tag) {
        tag.m_128405_(TAG_KILLS, kills);
        tag.m_128356_(TAG_TRAVELLED, travelledTenths);
        tag.m_128405_(TAG_RETURNS, returns);
        tag.m_128405_(TAG_PLANTED, planted);
        tag.m_128405_(TAG_LOADS, loads);
        tag.m_128405_(TAG_QUIRK, quirk());
    }

    /**
     * Negative stored counts are floored at 0. The rank is rebuilt without a message, because
     * reading a record is no promotion.
     */
    void readRecord(CompoundTag tag) {
        kills = Math.max(0, tag.m_128451_(TAG_KILLS));
        travelledTenths = Math.max(0, tag.m_128454_(TAG_TRAVELLED));
        returns = Math.max(0, tag.m_128451_(TAG_RETURNS));
        planted = Math.max(0, tag.m_128451_(TAG_PLANTED));
        loads = Math.max(0, tag.m_128451_(TAG_LOADS));
        quirk = tag.m_128441_(TAG_QUIRK) && FleetRules.knownQuirk(tag.m_128451_(TAG_QUIRK))
                ? tag.m_128451_(TAG_QUIRK) : -1;
        updateRank(false);
    }

    // ---- farmer job ----------------------------------------------------

    int loadStacks() {
        return load.size();
    }

    /** The nearest ripe crop in its field around the dock, or null. */
    BlockPos ripeCrop() {
        // Scans a box 21 wide by 7 high around home; FleetRules.inField narrows it to the field.
        // The nearest ripe crop to the drone wins. The position is copied because the box iterator
        // reuses one position object.
        if (home == null) return null;
        int reach = 10;
        int rise = 3;
        BlockPos best = null;
        double nearest = Double.MAX_VALUE;
        for (BlockPos at : BlockPos.m_121940_(
                home.m_7918_(-reach, -rise, -reach), home.m_7918_(reach, rise, reach))) {
            // The field is narrower than the scanned box.
            if (!FleetRules.inField(at.m_123341_() - home.m_123341_(), at.m_123342_() - home.m_123342_(),
                    at.m_123343_() - home.m_123343_())) continue;
            BlockState state = m_9236_().m_8055_(at);
            if (!(state.m_60734_() instanceof CropBlock crop) || !crop.m_52307_(state)) continue;
            double distance = m_20238_(Vec3.m_82512_(at));
            if (distance < nearest) { best = at.m_7949_(); nearest = distance; }
        }
        return best;
    }

    /** Harvests and replants one ripe crop; battery is spent only when it picks. */
    boolean pick(BlockPos at) {
        // Ripeness is checked again on the server, since the crop may have changed after ripeCrop
        // chose it. Needs mob griefing and at least 100 battery.
        if (!(m_9236_() instanceof ServerLevel server)) return false;
        BlockState state = server.m_8055_(at);
        if (!(state.m_60734_() instanceof CropBlock crop) || !crop.m_52307_(state)) return false;
        // Only where mob griefing is allowed.
        if (!ForgeEventFactory.getMobGriefingEvent(server, this)
                || !DroneRules.canShoot(charge, 100L)) return false;
        // Drops are computed with this drone as the breaker and an empty tool, and copied into a
        // list that takeOne can shrink.
        List<ItemStack> harvest = new ArrayList<>(Block
                .m_49874_(state, server, at, null, this, ItemStack.f_41583_));
        Item seed = crop.m_7397_(server, at, state).m_41720_();
        // Replant from the harvest, or else from what it carries.
        boolean replant = takeOne(harvest, seed) || takeOne(load, seed);
        server.m_46796_(2001, at, Block.m_49956_(state));
        // With no seed the crop block is cleared.
        server.m_7731_(at, replant ? replanted(crop, state)
                : Blocks.f_50016_.m_49966_(), 3);
        // Stowed after replanting, so the seed already taken is not stored.
        for (ItemStack drop : harvest) stow(drop);
        setCharge(charge - 100L);
        return true;
    }

    private static boolean takeOne(List<ItemStack> stacks,
                                   Item item) {
        // Takes one of the first stack holding the item and removes that stack once it is empty,
        // so the load never keeps empty stacks.
        for (int i = 0; i < stacks.size(); i++) {
            ItemStack stack = stacks.get(i);
            if (!stack.m_150930_(item)) continue;
            stack.m_41774_(1);
            if (stack.m_41619_()) stacks.remove(i);
            return true;
        }
        return false;
    }

    /** A fresh crop that keeps the ripe one's value of every property that
     *  growing does not change. */
    private static BlockState replanted(CropBlock crop, BlockState ripe) {
        // Keeps from the ripe state only properties whose value is equal at age 0 and at full age.
        // Properties that growth leaves alone are copied over, while the growing ones stay fresh.
        BlockState fresh = crop.m_52289_(0);
        BlockState grown = crop.m_52289_(crop.m_7419_());
        for (Property<?> property : ripe.m_61147_()) {
            if (fresh.m_61138_(property)
                    && fresh.m_61143_(property).equals(grown.m_61143_(property))) {
                fresh = copied(fresh, ripe, property);
            }
        }
        return fresh;
    }

    /**
     * A generic helper that binds the property's value type, which the wildcard loop in replanted
     * cannot do itself.
     */
    private static <T extends Comparable<T>> BlockState
            copied(BlockState to,
                   BlockState from,
                   Property<T> property) {
        return to.m_61124_(property, from.m_61143_(property));
    }

    /** Keeps what was picked: onto a stack already carried, then as a new one,
     *  then — with the load full — dropped on the ground. */
    private void stow(ItemStack stack) {
        // Fills matching stacks first. With 40 carried wheat of a 64 maximum and 30 picked, the
        // carried stack reaches 64 and 6 are left. The leftover becomes a new stack while
        // FleetRules allows, and otherwise drops at the drone.
        for (ItemStack held : load) {
            if (stack.m_41619_()) return;
            if (ItemStack.m_150942_(held, stack)
                    && held.m_41613_() < held.m_41741_()) {
                int moved = Math.min(stack.m_41613_(), held.m_41741_() - held.m_41613_());
                held.m_41769_(moved);
                stack.m_41774_(moved);
            }
        }
        if (stack.m_41619_()) return;
        if (!FleetRules.loadFull(load.size())) load.add(stack);
        else m_19983_(stack);
    }

    /** On death it drops what it carries and its task core. */
    @Override
    protected void m_5907_() {
        // The load and any fitted core are dropped here, so none of them is lost on death.
        super.m_5907_();
        for (ItemStack stack : load) m_19983_(stack);
        load.clear();
        if (working()) m_19983_(new ItemStack(BlackTechFleet.coreItem(job)));
    }

    // ---- firefighter job -----------------------------------------------

    /** The nearest fire in its watch around the dock, or null.  Fire that
     *  burns forever does not count; burning creatures do. */
    BlockPos nearestFire() {
        // Scans a box 41 wide by 13 high around home; FleetRules.inWatch trims it. Fire on blocks
        // below that burn forever is ignored.
        if (home == null) return null;
        int reach = 20;
        int rise = 6;
        BlockPos best = null;
        double nearest = Double.MAX_VALUE;
        for (BlockPos at : BlockPos.m_121940_(
                home.m_7918_(-reach, -rise, -reach), home.m_7918_(reach, rise, reach))) {
            // The watch is narrower than the scanned box.
            if (!FleetRules.inWatch(at.m_123341_() - home.m_123341_(), at.m_123342_() - home.m_123342_(),
                    at.m_123343_() - home.m_123343_())) continue;
            if (!m_9236_().m_8055_(at).m_204336_(BlockTags.f_13076_)) continue;
            if (burnsForever(at)) continue;
            double distance = m_20238_(Vec3.m_82512_(at));
            if (distance < nearest) { best = at.m_7949_(); nearest = distance; }
        }
        // Burning creatures in the same box compete with fire blocks by squared distance to the
        // drone. A creature wins with its own position.
        AABB watched = new AABB(home).m_82377_(reach, rise, reach);
        for (LivingEntity creature : m_9236_().m_6443_(
                LivingEntity.class, watched, this::douses)) {
            double distance = m_20280_(creature);
            if (distance < nearest) { best = creature.m_20183_(); nearest = distance; }
        }
        return best;
    }

    /** Fire on its dimension's infiniburn blocks never goes out. */
    private boolean burnsForever(BlockPos flame) {
        // Fire counts as everlasting when the block under it carries the dimension's infiniburn
        // tag.
        return m_9236_().m_8055_(flame.m_7495_())
                .m_204336_(m_9236_().m_6042_().f_63836_());
    }

    /** Whether this is a creature it may put out: alive, burning and not hostile. */
    private boolean douses(LivingEntity creature) {
        // Anything counted as an Enemy is left burning.
        return creature != this
                && creature.m_6084_()
                && creature.m_6060_()
                && !(creature instanceof Enemy);
    }

    /** Puts out the fire and burning creatures around a spot. */
    boolean douse(BlockPos at) {
        // Needs 200 battery, which is spent even when nothing was burning.
        if (!(m_9236_() instanceof ServerLevel server)
                || !DroneRules.canShoot(charge, 200L)) return false;
        int foam = 2;
        // The foam reaches a rounded area.
        for (BlockPos near : BlockPos.m_121940_(at.m_7918_(-foam, -foam, -foam),
                at.m_7918_(foam, foam, foam))) {
            // FleetRules.foamed trims the 5-block cube to the foam's rounded shape; only fire that
            // can go out is removed.
            if (!FleetRules.foamed(near.m_123341_() - at.m_123341_(), near.m_123342_() - at.m_123342_(),
                    near.m_123343_() - at.m_123343_())) continue;
            if (server.m_8055_(near).m_204336_(BlockTags.f_13076_)
                    && !burnsForever(near)) {
                server.m_7471_(near, false);
            }
        }
        AABB under = new AABB(at).m_82400_(foam);
        for (LivingEntity creature : server.m_6443_(
                LivingEntity.class, under, this::douses)) {
            // Burning creatures inside a box two blocks out from the spot are put out.
            creature.m_20095_();
        }
        Vec3 middle = Vec3.m_82512_(at);
        server.m_8767_(ParticleTypes.f_123796_, middle.f_82479_, middle.f_82480_, middle.f_82481_,
                FOAM_PUFFS, foam * 0.5, 0.3, foam * 0.5, 0.02);
        server.m_5594_(null, at, SoundEvents.f_11937_,
                SoundSource.NEUTRAL, FOAM_VOLUME / 100f, FOAM_PITCH / 100f);
        setCharge(charge - 200L);
        return true;
    }

    // ---- courier job ---------------------------------------------------

    BlockPos courierTo() {
        return courierTo;
    }

    /** Ties a courier drone to a marked store, telling the player why not
     *  if it cannot be tied. */
    public void tieCourier(Player player, ServerLevel level,
                           String world, BlockPos marked) {
        // The checks run in order and each failure tells the player why: ownership, a courier core
        // (job 3), a home, then a valid mark.
        if (!obeys(player)) {
            tell(player, "drone.not_yours", m_7755_());
            return;
        }
        if (job != 3) {
            tell(player, "courier.no_core", m_7755_());
            return;
        }
        if (home == null) {
            tell(player, "courier.no_home", m_7755_());
            return;
        }
        // The mark must name this level's dimension, lie in a loaded chunk and be a store
        // StoreGroups recognises.
        boolean ours = world.equals(
                level.m_46472_().m_135782_().toString()) && level.m_46749_(marked)
                && StoreGroups.inventory(level, marked);
        if (!ours) {
            tell(player, "courier.no_mark", m_7755_());
            return;
        }
        // Refuse a store right beside home.
        if (marked.m_123333_(home) <= 1) {
            tell(player, "courier.beside_home", m_7755_());
            return;
        }
        // Computed as longs so the squared sum cannot overflow int. The rounded range is only
        // shown to the player; FleetRules.courierReaches decides.
        long dx = marked.m_123341_() - home.m_123341_();
        long dy = marked.m_123342_() - home.m_123342_();
        long dz = marked.m_123343_() - home.m_123343_();
        long range = Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
        if (!FleetRules.courierReaches(dx, dy, dz)) {
            tell(player, "courier.far", range, m_7755_(), 300);
            return;
        }
        courierTo = marked.m_7949_();
        m_21573_().m_26573_();
        tell(player, "courier.tied", m_7755_(),
                level.m_8055_(marked).m_60734_().m_49954_(), range);
    }

    /** The item handler of a block entity, tried from the given side first,
     *  then from every side, then from none. */
    private static IItemHandler handlerOf(
            BlockEntity block, Direction toward) {
        // Tries the given face, then every face, then no face, so a store that exposes items only
        // on one side is still reached.
        IItemHandler handler = block.getCapability(ForgeCapabilities.ITEM_HANDLER, toward).orElse(null);
        if (handler != null) return handler;
        for (Direction any : Direction.values()) {
            handler = block.getCapability(ForgeCapabilities.ITEM_HANDLER, any).orElse(null);
            if (handler != null) return handler;
        }
        return block.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElse(null);
    }

    /** Loads cargo from the stores beside its dock, if it carries nothing yet;
     *  true if it carries anything afterwards. */
    boolean loadCargo() {
        // A drone that already carries something loads nothing more and returns true. Otherwise it
        // fills up to courierStacks(kind) stacks from the six blocks around home, skipping docks.
        // It takes at most a full stack per slot and asks each store from the face touching the
        // dock.
        if (home == null || !load.isEmpty()) return !load.isEmpty();
        int most = FleetRules.courierStacks(kind);
        for (Direction direction : Direction.values()) {
            BlockEntity block = m_9236_().m_7702_(home.m_121945_(direction));
            if (block == null || block instanceof DroneDockBlockEntity) continue;
            IItemHandler store = handlerOf(block, direction.m_122424_());
            if (store == null) continue;
            for (int slot = 0; slot < store.getSlots() && load.size() < most; slot++) {
                ItemStack there = store.getStackInSlot(slot);
                if (there.m_41619_()) continue;
                ItemStack taken = store.extractItem(slot, there.m_41741_(), false);
                if (!taken.m_41619_()) load.add(taken);
            }
        }
        return !load.isEmpty();
    }

    /** Unloads into every store of the target's group that has room. */
    void unloadCargo() {
        // The count aboard is taken before anything is inserted, so the last line can tell whether
        // any item left.
        if (courierTo == null) return;
        int aboard = carriedCount();
        if (!(m_9236_() instanceof ServerLevel server)
                || load.isEmpty()) return;
        // Every member of the target's group is tried in turn. Stacks that emptied are removed
        // after each store, and the loop stops once the load is gone.
        for (BlockPos at : StoreGroups.of(server).members(server, courierTo)) {
            BlockEntity there = server.m_46749_(at)
                    ? server.m_7702_(at) : null;
            IItemHandler store = there == null ? null : handlerOf(there, Direction.UP);
            if (store == null) continue;
            for (int i = 0; i < load.size(); i++) {
                load.set(i, ItemHandlerHelper
                        .insertItemStacked(store, load.get(i), false));
            }
            load.removeIf(ItemStack::m_41619_);
            if (load.isEmpty()) break;
        }
        // A trip counts only if something was unloaded.
        if (carriedCount() < aboard) loads++;
    }

    /** Items still aboard, counted singly. */
    private int carriedCount() {
        int count = 0;
        for (ItemStack stack : load) count += stack.m_41613_();
        return count;
    }

    // ---- guard job -----------------------------------------------------

    /** One watch at the gate: welcomes friends once, warns strangers once,
     *  and targets strangers who keep pressing on. */
    void keepGate() {
        if (!(m_9236_() instanceof ServerLevel server)
                || guard == null) return;
        // Uses game time, matching what the greeted and warned maps store.
        long now = server.m_46467_();
        Player keeper = ownerPlayer();
        // The gate's sect follows its owner while the owner is around.
        if (keeper != null) gateSect = SquadDome.sect(keeper);
        Vec3 post = Vec3.m_82512_(guard);
        // Forgets old entries, so a visitor seen long ago is welcomed or warned again.
        greeted.values().removeIf(at -> FleetRules.forgotten(now - at));
        warned.values().removeIf(at -> FleetRules.forgotten(now - at));

        // Drop a target that has left the watch.
        if (m_5448_() instanceof Player gone
                && !FleetRules.inGateWatch(gone.m_20238_(post))) {
            // Its target is dropped once that player has left the gate watch.
            m_6710_(null);
        }
        // Searches a box 10 blocks around the post; inGateWatch then narrows it by squared
        // distance.
        for (Player comer : server.m_6443_(Player.class,
                new AABB(guard).m_82400_(10.0),
                p -> p.m_6084_() && !p.m_5833_() && !p.m_7500_())) {
            double km = comer.m_20238_(post);
            if (!FleetRules.inGateWatch(km)) continue;
            boolean mine = comer.m_20148_().equals(owner);
            // FleetRules.welcome decides from the owner test, a team test against the owner, and
            // the two sects.
            if (FleetRules.welcome(mine, keeper != null && keeper.m_7307_(comer),
                    SquadDome.sect(comer), gateSect)) {
                // putIfAbsent makes the welcome go out once per remembered visit.
                if (greeted.putIfAbsent(comer.m_20148_(), now) == null) {
                    tell(comer, "gate.welcome", m_7755_(), comer.m_7755_());
                }
                continue;
            }
            // A stranger's first time gets a warning and a bell, and time starts counting from it.
            Long at = warned.get(comer.m_20148_());
            if (at == null) {
                warned.put(comer.m_20148_(), now);
                tell(comer, "gate.halt", m_7755_());
                server.m_5594_(null, m_20183_(),
                        SoundEvents.f_11699_,
                        SoundSource.NEUTRAL, GATE_BELL_VOLUME / 100f,
                        GATE_BELL_PITCH / 100f);
                continue;
            }
            // Only a warned stranger who keeps pressing on, by distance and time since the
            // warning, becomes the target, and only when the server flag also holds. The owner is
            // told once, because the target test skips a comer already targeted.
            if (FleetRules.pressesOn(km, now - at) && server.m_7654_().m_129799_()
                    && m_5448_() != comer) {
                m_6710_(comer);
                if (keeper != null) tell(keeper, "gate.pressed", m_7755_(), comer.m_7755_());
            }
        }
    }

    // ---- preserver job -------------------------------------------------

    /** The lead of the holo projector nearest its dock, or null. */
    HoloProjectorBlockEntity watchedProjector() {
        // Distance is measured from home, not from the drone. The result is the lead of the
        // nearest projector, and a projector whose lead is not a projector is passed over.
        if (home == null) return null;
        int reach = 10;
        HoloProjectorBlockEntity best = null;
        double nearest = Double.MAX_VALUE;
        for (BlockPos at : BlockPos.m_121940_(
                home.m_7918_(-reach, -reach, -reach), home.m_7918_(reach, reach, reach))) {
            if (!(m_9236_().m_7702_(at) instanceof HoloProjectorBlockEntity projector)) continue;
            double distance = at.m_123331_(home);
            if (distance < nearest && m_9236_().m_7702_(projector.lead())
                    instanceof HoloProjectorBlockEntity lead) {
                best = lead;
                nearest = distance;
            }
        }
        return best;
    }

    // ---- engineer job --------------------------------------------------

    /** Takes one item of the block from the stores beside its dock, if it
     *  carries nothing yet. */
    boolean fetchBlock(Block block) {
        // Takes exactly one item, and only into an empty load. Blocks whose item form is the empty
        // item cannot be fetched.
        if (home == null || !load.isEmpty()) return false;
        Item wanted = block.m_5456_();
        if (wanted == Items.f_41852_) return false;
        for (Direction direction : Direction.values()) {
            BlockEntity beside = m_9236_().m_7702_(home.m_121945_(direction));
            if (beside == null || beside instanceof DroneDockBlockEntity) continue;
            IItemHandler store = handlerOf(beside, direction.m_122424_());
            if (store == null) continue;
            for (int slot = 0; slot < store.getSlots(); slot++) {
                if (!store.getStackInSlot(slot).m_150930_(wanted)) continue;
                ItemStack taken = store.extractItem(slot, 1, false);
                if (!taken.m_41619_()) { load.add(taken); return true; }
            }
        }
        return false;
    }

    /** Places the carried block at a replaceable spot. */
    boolean rebuild(BlockPos at, Block block) {
        // Needs the first carried stack to be the block's item, a replaceable spot, mob griefing
        // and at least 200 battery. It places the block's default state.
        if (!(m_9236_() instanceof ServerLevel server)
                || load.isEmpty() || !load.get(0).m_150930_(block.m_5456_())) return false;
        if (!server.m_8055_(at).m_247087_()) return false;
        if (!ForgeEventFactory.getMobGriefingEvent(server, this)
                || !DroneRules.canShoot(charge, 200L)) return false;
        BlockState state = block.m_49966_();
        server.m_7731_(at, state, 3);
        load.get(0).m_41774_(1);
        load.removeIf(ItemStack::m_41619_);
        server.m_5594_(null, at, state.m_60827_().m_56777_(),
                SoundSource.BLOCKS, 1.0f, 1.0f);
        server.m_46796_(2001, at, Block.m_49956_(state));
        setCharge(charge - 200L);
        return true;
    }

    // ---- planter job ---------------------------------------------------

    /** The sapling block the load carries, read from the item, or null. */
    Block sapling() {
        // The first stack must be a block item in the sapling tag; anything else means no sapling.
        if (load.isEmpty() || !(load.get(0).m_41720_() instanceof BlockItem item)
                || !load.get(0).m_204117_(ItemTags.f_13180_)) return null;
        return item.m_40614_();
    }

    /** Takes a stack of saplings from the stores beside its dock, if it
     *  carries nothing yet. */
    boolean fetchSaplings() {
        // Takes a full stack from the first matching slot of any store beside home, only into an
        // empty load.
        if (home == null || !load.isEmpty()) return false;
        for (Direction direction : Direction.values()) {
            BlockEntity beside = m_9236_().m_7702_(home.m_121945_(direction));
            if (beside == null || beside instanceof DroneDockBlockEntity) continue;
            IItemHandler store = handlerOf(beside, direction.m_122424_());
            if (store == null) continue;
            for (int slot = 0; slot < store.getSlots(); slot++) {
                ItemStack there = store.getStackInSlot(slot);
                if (!there.m_204117_(ItemTags.f_13180_)) continue;
                if (!(there.m_41720_() instanceof BlockItem)) continue;
                ItemStack taken = store.extractItem(slot, there.m_41741_(), false);
                if (!taken.m_41619_()) { load.add(taken); return true; }
            }
        }
        return false;
    }

    /** A random spot around its dock where the carried sapling can grow and
     *  no tree stands close, or null after twenty tries. */
    BlockPos sowingSpot() {
        Block sapling = sapling();
        if (home == null || sapling == null) return null;
        int reach = 40;
        int gap = 4;
        for (int tried = 0; tried < 20; tried++) {
            // Each try picks dx and dz in -40..40; the bound of 81 minus 40 covers both ends.
            int dx = m_217043_().m_188503_(reach * 2 + 1) - reach;
            int dz = m_217043_().m_188503_(reach * 2 + 1) - reach;
            if (!FleetRules.inSowing(dx, dz)
                    || !m_9236_().m_46749_(home.m_7918_(dx, 0, dz))) continue;
            int x = home.m_123341_() + dx;
            int z = home.m_123343_() + dz;
            // The spot is the heightmap's top ignoring leaves, so canopy does not hide the ground.
            // It must be replaceable, the sapling must survive there, and no tree may crowd it.
            BlockPos spot = new BlockPos(x, m_9236_().m_6924_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            if (!m_9236_().m_8055_(spot).m_247087_()) continue;
            if (!sapling.m_49966_().m_60710_(m_9236_(), spot)) continue;
            if (crowded(spot, gap)) continue;
            return spot;
        }
        return null;
    }

    /** Whether a tree stands too close to the spot. */
    private boolean crowded(BlockPos spot, int gap) {
        // Checks from one block below up to gap blocks above, and gap blocks to each side, trimmed
        // by FleetRules.crowds. Either of the two tags marks a tree.
        for (BlockPos near : BlockPos.m_121940_(spot.m_7918_(-gap, -1, -gap),
                spot.m_7918_(gap, gap, gap))) {
            if (!FleetRules.crowds(near.m_123341_() - spot.m_123341_(), near.m_123342_() - spot.m_123342_(),
                    near.m_123343_() - spot.m_123343_())) continue;
            BlockState there = m_9236_().m_8055_(near);
            if (there.m_204336_(BlockTags.f_13104_)
                    || there.m_204336_(BlockTags.f_13106_)) return true;
        }
        return false;
    }

    /** Puts a sapling in the ground. */
    boolean sow(BlockPos at) {
        // Re-checks the spot at planting time and needs mob griefing and 100 battery. Only a
        // successful planting counts toward the record.
        Block sapling = sapling();
        if (!(m_9236_() instanceof ServerLevel server) || sapling == null) return false;
        BlockState state = sapling.m_49966_();
        if (!server.m_8055_(at).m_247087_() || !state.m_60710_(server, at)) return false;
        // Planting obeys mob griefing like any other block placement.
        if (!ForgeEventFactory.getMobGriefingEvent(server, this)
                || !DroneRules.canShoot(charge, 100L)) return false;
        server.m_7731_(at, state, 3);
        load.get(0).m_41774_(1);
        load.removeIf(ItemStack::m_41619_);
        server.m_5594_(null, at, state.m_60827_().m_56777_(),
                SoundSource.BLOCKS, 1.0f, 1.0f);
        server.m_8767_(ParticleTypes.f_123748_,
                at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5, SOW_MOTES, 0.3, 0.3, 0.3, 0.0);
        setCharge(charge - 100L);
        planted++;
        return true;
    }

    // ---- personality ---------------------------------------------------

    /** A pure function of the uuid, cached. */
    public int quirk() {
        // -1, or any value FleetRules does not know, is recomputed from the uuid's low bits, so
        // the same drone always gets the same quirk.
        if (!FleetRules.knownQuirk(quirk)) {
            quirk = FleetRules.quirkOf(m_20148_().getLeastSignificantBits());
        }
        return quirk;
    }

    /** The translation key of a quirk. */
    static String quirkKey(int quirk) {
        // Indexes QUIRKS directly, so callers pass quirk() rather than a raw stored value.
        return "message.teldavo_black_tech.drone.quirk." + FleetRules.QUIRKS[quirk];
    }

    /** Greets its owner when the owner comes near.  Edge, not level: one
     *  approach is one greeting. */
    private void watchForOwner() {
        // Runs every ten ticks. FleetRules.greets sees the old and new nearness and the time since
        // the last greeting.
        Player keeper = ownerPlayer();
        boolean near = keeper != null && FleetRules.nearOwner(
                m_20280_(keeper));
        long now = m_9236_().m_46467_();
        if (free() && FleetRules.greets(ownerNear, near, now - greetedAt)) {
            greet(keeper, now);
        }
        // Nearness is updated even when the drone is not free, so an approach made while it was
        // piloted or powerless is not greeted later.
        ownerNear = near;
    }

    /**
     * The greeting text comes from the quirk. A proud drone also hops by adding 0.4 upward speed.
     */
    private void greet(Player keeper, long now) {
        greetedAt = now;
        String way = FleetRules.QUIRKS[quirk()];
        tell(keeper, "drone.greet." + way, m_7755_(), keeper.m_7755_());
        // Glance at the owner.
        m_21563_().m_24960_(keeper, LOOK_TURN, LOOK_TURN);
        if ("proud".equals(way)) m_20256_(m_20184_().m_82520_(0.0, 0.4, 0.0));
        m_9236_().m_5594_(null, m_20183_(),
                SoundEvents.f_12211_.m_203334_(),
                SoundSource.NEUTRAL, GREET_VOLUME / 100f,
                GREET_PITCH / 100f);
    }

    // ---- the hum -------------------------------------------------------

    /** A quiet hum whose pitch steps through {@link #HUM_PITCHES} every 400 ticks. */
    void hum() {
        // The step changes every 400 ticks and cycles through the six pitches: tick 1300 gives
        // 1300 / 400 = 3, so pitch 1.5. floorMod keeps the index in range as the tick count grows.
        float pitch = HUM_PITCHES[Math.floorMod(
                f_19797_ / 400, HUM_PITCHES.length)] / 100f;
        m_9236_().m_5594_(null, m_20183_(),
                SoundEvents.f_12212_.m_203334_(),
                SoundSource.NEUTRAL, HUM_VOLUME / 100f, pitch);
    }

    // ---- carrier job ---------------------------------------------------

    /** Puts what it carries into the stores beside its dock; what does not fit
     *  is dropped on top of the dock. */
    void deliver() {
        // For a carrier (job 1) the trip counts before any insertion. Only the exact facing side
        // of each store is asked. Whatever still does not fit drops above home.
        if (home == null || load.isEmpty()) return;
        // A carrier's trip counts whatever happens to the cargo.
        if (job == 1) loads++;
        for (Direction direction : Direction.values()) {
            BlockEntity block = m_9236_().m_7702_(home.m_121945_(direction));
            if (block == null || block instanceof DroneDockBlockEntity) continue;
            IItemHandler store = block.getCapability(ForgeCapabilities.ITEM_HANDLER,
                    direction.m_122424_()).orElse(null);
            if (store == null) continue;
            for (int i = 0; i < load.size(); i++) {
                load.set(i, ItemHandlerHelper
                        .insertItemStacked(store, load.get(i), false));
            }
            load.removeIf(ItemStack::m_41619_);
            if (load.isEmpty()) return;
        }
        for (ItemStack stack : load) {
            Containers.m_18992_(m_9236_(),
                    home.m_123341_() + 0.5, home.m_123342_() + 1.0, home.m_123343_() + 0.5, stack);
        }
        load.clear();
    }

    // ---- interaction ---------------------------------------------------

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Acts only on an empty main hand, so held items pass to their own use. The client just
        // reports success and the server decides.
        ItemStack held = player.m_21120_(hand);
        if (hand != InteractionHand.MAIN_HAND || !held.m_41619_()) {
            return InteractionResult.PASS;
        }
        if (m_9236_().m_5776_()) return InteractionResult.SUCCESS;
        if (!obeys(player)) {
            tell(player, "drone.not_yours", m_7755_());
            return InteractionResult.CONSUME;
        }
        // Sneak-click packs it.
        if (player.m_6144_()) {
            pack(player);
            return InteractionResult.CONSUME;
        }
        // A pilotable make takes the player aboard.
        if (FleetRules.canPilot(kind) && !m_20160_()) {
            if (player.m_20329_(this)) {
                tell(player, "cockpit.boarded", m_7755_());
                player.m_5661_(record(), false);
            }
            return InteractionResult.CONSUME;
        }
        // Otherwise it reports mode, battery percentage, rounded health and whether it has a home,
        // followed by the record.
        tell(player, "drone.status",
                m_7755_(), Component.m_237115_(modeKey(mode())),
                DroneRules.percent(charge, capacity()),
                Math.round(m_21223_()), Math.round(m_21233_()),
                Component.m_237115_("message.teldavo_black_tech"
                        + (home == null ? ".drone.no_home" : ".drone.has_home")));
        player.m_5661_(record(), false);
        return InteractionResult.CONSUME;
    }

    public static String modeKey(int mode) {
        // The mode is clamped before indexing MODES.
        return "message.teldavo_black_tech.drone.mode." + DroneRules.MODES[DroneRules.clampMode(mode)];
    }

    /**
     * The item keeps charge, health, home, record, job and courier target. Mode, route, guard
     * post, array and gate sect are not stored. The load goes to the player's inventory or the
     * ground before the drone is removed.
     */
    private void pack(Player player) {
        ItemStack item = new ItemStack(BlackTechDrones.droneItem(kind));
        CompoundTag tag = item.m_41784_();
        tag.m_128356_(TAG_CHARGE, charge);
        tag.m_128350_(TAG_HEALTH, m_21223_());
        if (home != null) tag.m_128356_(TAG_HOME, home.m_121878_());
        writeRecord(tag);
        tag.m_128405_(TAG_JOB, job);
        if (courierTo != null) tag.m_128356_(TAG_COURIER, courierTo.m_121878_());
        // What it carries goes to the player, or on the ground.
        for (ItemStack stack : load) {
            if (!player.m_150109_().m_36054_(stack)) m_19983_(stack);
        }
        load.clear();
        // DroneItem.mark receives the owner uuid, which may be null, and the packing player's
        // name.
        DroneItem.mark(item, owner, player.m_36316_().getName());
        if (!player.m_150109_().m_36054_(item)) m_19983_(item);
        tell(player, "drone.packed", m_7755_());
        m_146870_();
    }

    /** Gives the drone to the player and restores what its item saved; it
     *  then assembles anew. */
    public void setOut(Player player, ItemStack from) {
        // The setting player always becomes the owner. Missing charge means full, and saved health
        // is clamped to at least 1 and at most the maximum.
        owner = player.m_20148_();
        CompoundTag tag = from.m_41783_();
        setCharge(tag != null && tag.m_128441_(TAG_CHARGE)
                ? tag.m_128454_(TAG_CHARGE) : capacity());
        // Saved health comes back, at least 1 and at most the maximum.
        if (tag != null && tag.m_128441_(TAG_HEALTH)) {
            m_21153_(Math.max(1.0f, Math.min(m_21233_(), tag.m_128457_(TAG_HEALTH))));
        }
        if (tag != null && tag.m_128441_(TAG_HOME)) {
            home = BlockPos.m_122022_(tag.m_128454_(TAG_HOME));
        }
        if (tag != null) readRecord(tag);
        if (tag != null) job = FleetRules.clampJob(tag.m_128451_(TAG_JOB));
        if (tag != null && tag.m_128441_(TAG_COURIER)) {
            courierTo = BlockPos.m_122022_(tag.m_128454_(TAG_COURIER));
        }
        // Assembly restarts from 0, so the drone stays idle for 60 ticks, and the mode goes back
        // to 0.
        built = 0;
        f_19804_.m_135381_(BUILT, 0);
        f_19804_.m_135381_(MODE, 0);
        // A guard core guards where it is set out.
        if (job == 4) {
            guard = m_20183_();
            f_19804_.m_135381_(MODE, 1);
        }
    }

    /**
     * Sends the text with the overlay flag set, unlike the record lines, which pass false.
     */
    void tell(Player player, String key, Object... args) {
        player.m_5661_(Component.m_237110_(
                "message.teldavo_black_tech." + key, args), true);
    }

    // ---- persistence ---------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        // Every field the tick relies on is written, including the load as item tags.
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_(TAG_OWNER, owner);
        tag.m_128356_(TAG_CHARGE, charge);
        tag.m_128405_(TAG_MODE, mode());
        if (home != null) tag.m_128356_(TAG_HOME, home.m_121878_());
        if (guard != null) tag.m_128356_(TAG_GUARD, guard.m_121878_());
        // The route is stored as an array of packed positions, in order.
        long[] points = new long[route.size()];
        for (int i = 0; i < points.length; i++) points[i] = route.get(i).m_121878_();
        tag.m_128388_(TAG_ROUTE, points);
        tag.m_128405_(TAG_ROUTE_AT, routeAt);
        tag.m_128405_(TAG_BUILT, built);
        tag.m_128379_(TAG_CHARGING, charging);
        tag.m_128405_(TAG_ARRAY, array);
        tag.m_128405_(TAG_ARRAY_SLOT, arraySlot);
        tag.m_128405_(TAG_ARRAY_MEMBERS, arrayMembers);
        tag.m_128405_(TAG_CONFUSED, confused);
        writeRecord(tag);
        tag.m_128405_(TAG_JOB, job);
        ListTag carried = new ListTag();
        // Each stack is saved as its own compound in the list.
        for (ItemStack stack : load) carried.add(stack.m_41739_(new CompoundTag()));
        tag.m_128365_(TAG_LOAD, carried);
        if (courierTo != null) tag.m_128356_(TAG_COURIER, courierTo.m_121878_());
        if (gateSect != null) tag.m_128359_(TAG_GATE_SECT, gateSect);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // A missing charge reads as full. A missing BUILT reads as assembled, so an entity without
        // that key does not assemble again.
        super.m_7378_(tag);
        owner = tag.m_128403_(TAG_OWNER) ? tag.m_128342_(TAG_OWNER) : null;
        setCharge(tag.m_128441_(TAG_CHARGE)
                ? tag.m_128454_(TAG_CHARGE) : capacity());
        // The mode is clamped here, but routeAt is stored raw; routePoint clamps it on first use.
        f_19804_.m_135381_(MODE, DroneRules.clampMode(tag.m_128451_(TAG_MODE)));
        home = tag.m_128441_(TAG_HOME) ? BlockPos.m_122022_(tag.m_128454_(TAG_HOME)) : null;
        guard = tag.m_128441_(TAG_GUARD) ? BlockPos.m_122022_(tag.m_128454_(TAG_GUARD)) : null;
        route.clear();
        // The route is cut to routeHasRoom's limit just as setRoute cuts it.
        for (long point : tag.m_128467_(TAG_ROUTE)) {
            if (DroneRules.routeHasRoom(route.size())) route.add(BlockPos.m_122022_(point));
        }
        routeAt = tag.m_128451_(TAG_ROUTE_AT);
        built = tag.m_128441_(TAG_BUILT) ? tag.m_128451_(TAG_BUILT) : 60;
        f_19804_.m_135381_(BUILT, built);
        charging = tag.m_128471_(TAG_CHARGING);
        array = FleetRules.clampArray(tag.m_128451_(TAG_ARRAY));
        arraySlot = Math.max(0, tag.m_128451_(TAG_ARRAY_SLOT));
        arrayMembers = Math.max(0, tag.m_128451_(TAG_ARRAY_MEMBERS));
        confused = Math.max(0, tag.m_128451_(TAG_CONFUSED));
        // readRecord also rebuilds the rank and its bonuses from the loaded kills and distance.
        readRecord(tag);
        job = FleetRules.clampJob(tag.m_128451_(TAG_JOB));
        load.clear();
        ListTag carried = tag.m_128437_(TAG_LOAD, 10);
        // The load is cut to FleetRules.loadFull's limit, and stacks that read back empty are
        // skipped.
        for (int i = 0; i < carried.size()
                && !FleetRules.loadFull(load.size()); i++) {
            ItemStack stack = ItemStack.m_41712_(carried.m_128728_(i));
            if (!stack.m_41619_()) load.add(stack);
        }
        courierTo = tag.m_128441_(TAG_COURIER) ? BlockPos.m_122022_(tag.m_128454_(TAG_COURIER)) : null;
        gateSect = tag.m_128441_(TAG_GATE_SECT) ? tag.m_128461_(TAG_GATE_SECT) : null;
    }

    // ---- misc ----------------------------------------------------------

    /** Never despawns by distance. */
    @Override
    public boolean m_6785_(double distanceSquared) {
        // Returning false for every distance keeps a drone loaded far from players.
        return false;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12008_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12059_;
    }

    /** A machine does not drown. */
    @Override
    public boolean m_6040_() {
        return true;
    }

}
