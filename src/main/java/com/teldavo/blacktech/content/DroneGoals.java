/*
 * Drives a drone's behaviour through nested Goal subclasses. Each goal holds its DroneEntity and
 * checks the drone's own state (free, job, mode, inArray, home, target) to decide whether it runs,
 * while DroneRules and FleetRules answer the distance and rule questions. Almost every move goes
 * through goTo, whose repath flag each goal rate-limits with a throttle or scan countdown;
 * resetting that countdown to zero makes the next tick act at once. Defend writes the target that
 * Fire and CloseIn then read. Job goals each require their own job number, and all of them stand
 * down while the drone is in a formation.
 */
package com.teldavo.blacktech.content;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// The AI goals of a drone: one goal per job, the combat goals (target picking,
// closing in, firing), formation holding, charging and the command modes.
// Fly-or-path movement is shared in {@code goTo}.
final class DroneGoals {
    /** Speed modifier used for every move. */
    private static final double PACE = 1.0;
    /** Head turn limit used when looking at an entity. */
    private static final float TURN = 30.0F;
    private static final int CLIMB_TENTHS = 20;

    /**
     * Private, so DroneGoals serves only as a holder for goTo, over and the nested goal classes.
     */
    private DroneGoals() {
    }

    /** Steer toward {@code (x, y, z)}. A flyer steers straight there, climbing when
     * it runs into a wall. A walker plans a new path when {@code repath} is set; if
     * no path is being followed it steers straight at the point instead. */
    static void goTo(DroneEntity drone, double x, double y, double z, boolean repath) {
        // A flyer only ever sets a direct target through m_21566_ and returns, so repath has no
        // effect for it.
        if (DroneRules.flies(drone.kind())) {
            // When f_19862_ is set, the aim height is raised to at least two above the drone's
            // m_20186_. For example, a drone at 64 aiming for 60 steers to 66, while aiming for 70
            // keeps 70.
            double lift = drone.f_19862_ ? Math.max(y, drone.m_20186_() + 2.0) : y;
            drone.m_21566_().m_6849_(x, lift, z, PACE);
            return;
        }
        // For a walker, a successful m_26519_ ends the step. A false return falls through to the
        // direct-steer check below.
        if (repath && drone.m_21573_().m_26519_(x, y, z, PACE)) {
            return;
        }
        // Between repaths, a path that m_21573_ is still following is not overridden by direct
        // steering.
        if (drone.m_21573_().m_26571_()) {
            drone.m_21566_().m_6849_(x, y, z, PACE);
        }
    }

    /** Air clearance: a flyer aims two blocks above the given height. */
    static double over(DroneEntity drone, double y) {
        // Callers usually pass a block's y plus one. So for a pad block at y 64, a flyer aims at
        // 67 and a walker at 65.
        return DroneRules.flies(drone.kind()) ? y + 2.0 : y;
    }

    /** Returns to its charger when it needs power or is in home mode, and charges
     * there. */
    static final class Charge extends Goal {
        private final DroneEntity drone;
        /** Re-plans the path home only every few ticks. */
        private int throttle;

        Charge(DroneEntity drone) {
            this.drone = drone;
            // Claims only MOVE, so it can run alongside Fire, which claims only LOOK.
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        /**
         * m_8036_ and m_8045_ both call this, so every check refreshes the drone's charging flag
         * as a side effect.
         */
        private boolean applies() {
            if (!drone.free() || drone.home() == null) {
                // No charger bound: clear the charging flag.
                drone.setCharging(false);
                return false;
            }
            boolean charging = drone.needsCharge();
            drone.setCharging(charging);
            // Mode 3 keeps the goal running even when no charge is needed, so such a drone stays
            // on its charger.
            return charging || drone.mode() == 3;
        }

        @Override
        public boolean m_8036_() {
            return applies();
        }

        @Override
        public boolean m_8045_() {
            return applies();
        }

        @Override
        public void m_8056_() {
            // Zero makes the first tick's decrement reach -1, which triggers an immediate repath.
            throttle = 0;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            BlockPos home = drone.home();
            Vec3 pad = Vec3.m_82512_(home);
            // Arriving stops the m_21573_ path, so a walker does not keep pressing past the pad.
            if (DroneRules.atHome(drone.m_20238_(pad))) {
                drone.m_21573_().m_26573_();
                // A docked flyer is held one block above the charger block, at the pad's x and z,
                // on every tick it stays there.
                if (DroneRules.flies(drone.kind()) && drone.dock() != null) {
                    drone.m_21566_().m_6849_(pad.f_82479_, home.m_123342_() + 1.0, pad.f_82481_, PACE);
                }
                // On the pad: charge unless already full.
                if (drone.charge() < drone.capacity()) {
                    drone.setCharging(true);
                }
                return;
            }
            // Trace of the throttle: from 0 it reaches -1 and repaths, then restarts at 10. It
            // counts 9 down to 1 without repathing and repaths again at 0, so the path home is
            // re-planned once every ten ticks.
            throttle--;
            // The goal height is over(home y + 1): three blocks above the charger block for a
            // flyer, one for a walker.
            goTo(drone, pad.f_82479_, over(drone, home.m_123342_() + 1.0), pad.f_82481_, throttle <= 0);
            if (throttle <= 0) {
                throttle = 10;
            }
        }
    }

    /** Aims at the target and shoots while it is within weapon reach. */
    static final class Fire extends Goal {
        private final DroneEntity drone;

        Fire(DroneEntity drone) {
            this.drone = drone;
            // LOOK only, so a MOVE goal such as CloseIn or Charge can keep moving the drone while
            // it aims and shoots.
            m_7021_(EnumSet.of(Goal.Flag.LOOK));
        }

        /**
         * The same test gates starting and continuing. The goal ends when the drone is not free or
         * has any non-zero confused value, when the target is null or dead, or when inReach
         * rejects the squared distance m_20280_.
         */
        private boolean live(LivingEntity target) {
            return drone.free() && drone.confused() == 0 && target != null && target.m_6084_()
                    && DroneRules.inReach(drone.kind(), drone.m_20280_(target));
        }

        @Override
        public boolean m_8036_() {
            return live(drone.m_5448_());
        }

        @Override
        public boolean m_8045_() {
            return live(drone.m_5448_());
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            LivingEntity target = drone.m_5448_();
            if (target == null) {
                return;
            }
            // The drone turns toward the target every tick, even when m_142582_ then blocks the
            // shot.
            drone.m_21563_().m_24960_(target, TURN, TURN);
            if (!drone.m_142582_(target)) {
                return;
            }
            int kind = drone.kind();
            // A rail gun charges up before it fires, as long as it can afford the shot.
            if (DroneRules.railgun(kind) && drone.cooldown() <= 0 && drone.railTicks() < DroneRules.RAIL_CHARGE[kind]
                    && DroneRules.canShoot(drone.charge(), DroneRules.SHOT[kind])) {
                drone.chargeRail();
                return;
            }
            if (drone.weaponReady()) {
                drone.fire(target);
            }
        }

        @Override
        public void m_8041_() {
            // Drop any rail charge when the goal stops.
            drone.setRail(0);
        }
    }

    /** Moves toward the target when the rules say it should close in. */
    static final class CloseIn extends Goal {
        private final DroneEntity drone;
        /** Re-plans only every few ticks. */
        private int throttle;

        CloseIn(DroneEntity drone) {
            this.drone = drone;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        /**
         * DroneRules.closeIn has the final say, given the kind, the squared distance and whether
         * the target is in sight.
         */
        private boolean applies() {
            LivingEntity target = drone.m_5448_();
            // Working drones and formation members do not chase.
            if (!drone.free() || drone.inArray() || drone.working() || target == null || !target.m_6084_()) {
                return false;
            }
            return DroneRules.closeIn(drone.kind(), drone.m_20280_(target), drone.m_142582_(target));
        }

        @Override
        public boolean m_8036_() {
            return applies();
        }

        @Override
        public boolean m_8045_() {
            return applies();
        }

        @Override
        public void m_8056_() {
            throttle = 0;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            LivingEntity target = drone.m_5448_();
            if (target == null) {
                return;
            }
            // pace holds a height, not a speed. For a flyer it is the target's m_20186_ plus
            // m_20206_ plus 3, so 64 plus 1.8 gives 68.8; a walker uses m_20186_ alone.
            double pace = DroneRules.flies(drone.kind()) ? target.m_20186_() + target.m_20206_() + 3.0 : target.m_20186_();
            throttle--;
            // The target's x and z are read fresh every tick, so direct steering tracks it between
            // the ten-tick repaths.
            goTo(drone, target.m_20185_(), pace, target.m_20189_(), throttle <= 0);
            if (throttle <= 0) {
                throttle = 10;
            }
        }

        @Override
        public void m_8041_() {
            // Stopping the m_21573_ path keeps a walker from finishing a route toward a target it
            // has dropped.
            drone.m_21573_().m_26573_();
        }
    }

    /** Carries out the command mode: hold the guard post, walk the patrol route or
     * follow the owner. */
    static final class Command extends Goal {
        private final DroneEntity drone;
        /** Re-plans only every few ticks. */
        private int throttle;

        Command(DroneEntity drone) {
            this.drone = drone;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Beyond these shared checks, each mode needs its own data: mode 1 a guard place, mode
            // 2 a non-empty route.
            if (!drone.free() || drone.inArray() || drone.working()) {
                return false;
            }
            int mode = drone.mode();
            if (mode == 1) {
                return drone.guardPlace() != null;
            }
            if (mode == 2) {
                return !drone.route().isEmpty();
            }
            // Home mode with a charger leaves the move to Charge; otherwise follow
            // the owner when there is one.
            if (mode == 3 && drone.home() != null) {
                return false;
            }
            // Every other mode, including mode 3 without a charger, falls back to following the
            // owner.
            return drone.ownerPlayer() != null;
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8056_() {
            throttle = 0;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            // Unlike Charge and CloseIn, the throttle is refilled before branching, so one repath
            // value serves whichever mode runs this tick.
            throttle--;
            boolean repath = throttle <= 0;
            if (repath) {
                throttle = 10;
            }
            int mode = drone.mode();
            if (mode == 1) {
                Vec3 post = Vec3.m_82512_(drone.guardPlace());
                // Arrival counts horizontal distance only, so a flyer hovering over the post stops
                // steering.
                if (!DroneRules.arrived(horizontal(drone, post))) {
                    goTo(drone, post.f_82479_, over(drone, drone.guardPlace().m_123342_()), post.f_82481_, repath);
                }
                return;
            }
            if (mode == 2) {
                // A null waypoint skips the tick without moving.
                BlockPos point = drone.routePoint();
                if (point == null) {
                    return;
                }
                Vec3 at = Vec3.m_82512_(point);
                // The arrival tick advances the route and moves nowhere.
                if (DroneRules.arrived(horizontal(drone, at))) {
                    drone.nextRoutePoint();
                    // Plan a path to the new waypoint on the next tick.
                    throttle = 0;
                } else {
                    goTo(drone, at.f_82479_, over(drone, point.m_123342_()), at.f_82481_, repath);
                }
                return;
            }
            follow(repath);
        }

        private void follow(boolean repath) {
            Player owner = drone.ownerPlayer();
            if (owner == null) {
                return;
            }
            // A flyer aims at a point above the owner's position, raised by the owner's m_20206_
            // plus two. A walker aims at the owner's position itself.
            double lift = DroneRules.flies(drone.kind()) ? owner.m_20206_() + 2.0 : 0.0;
            Vec3 side = owner.m_20182_().m_82520_(0.0, lift, 0.0);
            double dist = drone.m_20238_(side);
            // The branches run in order: catchUp, then closeEnough, then shouldFollow. So which
            // DroneRules threshold matches first decides what a given distance does.
            if (DroneRules.catchUp(dist)) {
                // Jump straight to the owner when the drone's box fits there.
                AABB into = drone.m_20191_().m_82386_(side.f_82479_ - drone.m_20185_(),
                        side.f_82480_ - drone.m_20186_(), side.f_82481_ - drone.m_20189_());
                if (drone.m_9236_().m_45756_(drone, into)) {
                    // Passing m_146908_ and m_146909_ keeps the drone's rotation, so only its
                    // position jumps; stopping the path drops the route from the old spot.
                    drone.m_7678_(side.f_82479_, side.f_82480_, side.f_82481_, drone.m_146908_(), drone.m_146909_());
                    drone.m_21573_().m_26573_();
                }
                return;
            }
            if (DroneRules.closeEnough(dist)) {
                drone.m_21573_().m_26573_();
                return;
            }
            // A flyer follows at any distance past closeEnough; a walker follows only when
            // shouldFollow agrees.
            if (DroneRules.shouldFollow(dist) || DroneRules.flies(drone.kind())) {
                goTo(drone, side.f_82479_, side.f_82480_, side.f_82481_, repath);
            }
        }

        /**
         * Squared distance ignoring y. For example, dx 3 and dz 4 give 25, which
         * DroneRules.arrived receives as is.
         */
        private static double horizontal(DroneEntity drone, Vec3 point) {
            double dx = drone.m_20185_() - point.f_82479_;
            double dz = drone.m_20189_() - point.f_82481_;
            return dx * dx + dz * dz;
        }
    }

    /** Holds its slot in the owner's formation. */
    static final class Array extends Goal {
        private final DroneEntity drone;
        /** Re-plans only every few ticks. */
        private int throttle;

        Array(DroneEntity drone) {
            this.drone = drone;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Also requires confused to be 0. Command rejects inArray drones, so a confused
            // formation member runs neither goal.
            return drone.free() && drone.inArray() && drone.confused() == 0 && drone.ownerPlayer() != null;
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8056_() {
            throttle = 0;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            Player owner = drone.ownerPlayer();
            if (owner == null) {
                return;
            }
            throttle--;
            boolean repath = throttle <= 0;
            if (repath) {
                throttle = 10;
            }
            LivingEntity foe = drone.m_5448_();
            int array = drone.arrayKind();
            // Some formations centre on the foe; with a foe the formation faces it.
            Vec3 center = FleetRules.onFoe(array) && foe != null ? foe.m_20182_() : owner.m_20182_();
            // heading takes the owner's x and z first and the foe's second. So the formation faces
            // from owner toward foe even when it is centred on the foe.
            double face = foe != null ? FleetRules.heading(owner.m_20185_(), owner.m_20189_(),
                    foe.m_20185_(), foe.m_20189_()) : owner.m_146908_();
            // The formation's spin follows the world time.
            double serial = drone.m_9236_().m_46467_() * 20L / 10.0;
            // slot[0] is added to the centre's x and slot[1] to its z.
            double[] slot = FleetRules.slot(array, drone.arraySlot(), drone.arrayMembers(), serial, face);
            // A flyer holds three blocks above the centre's y; a walker uses that y directly.
            double lift = DroneRules.flies(drone.kind()) ? center.f_82480_ + 3.0 : center.f_82480_;
            goTo(drone, center.f_82479_ + slot[0], lift, center.f_82481_ + slot[1], repath);
        }
    }

    /** Flies out to the nearest ripe crop, picks it, and carries the cargo home to
     * deliver when it is full. */
    static final class Harvest extends Goal {
        private final DroneEntity drone;
        /** The ripe crop being flown to, or null while scanning. */
        private BlockPos crop;
        /** Ticks until the next scan for a ripe crop. */
        private int scan;
        /** The drone is carrying its cargo home. */
        private boolean homeward;

        Harvest(DroneEntity drone) {
            this.drone = drone;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Runs only for job 1; like the other job goals, it needs a home and stands down
            // inside a formation.
            return drone.free() && drone.job() == 1 && drone.home() != null && !drone.inArray();
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8056_() {
            // A restart forgets any crop and homeward trip, and the first tick scans.
            crop = null;
            scan = 0;
            homeward = false;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            BlockPos home = drone.home();
            if (home == null) {
                return;
            }
            // On the trip home, the only work is reaching home and calling deliver; zeroing scan
            // then makes the next tick scan at once.
            if (homeward) {
                Vec3 at = Vec3.m_82512_(home);
                if (DroneRules.atHome(drone.m_20238_(at))) {
                    drone.deliver();
                    homeward = false;
                    scan = 0;
                } else {
                    // Trips home repath every tick, unlike the idle wait further down.
                    goTo(drone, at.f_82479_, over(drone, home.m_123342_() + 1.0), at.f_82481_, true);
                }
                return;
            }
            // Because of short-circuiting, --scan runs only while crop is null. So the 40-tick
            // countdown pauses while the drone flies to a crop.
            if (crop == null && --scan <= 0) {
                scan = 40;
                crop = drone.ripeCrop();
                // The rules decide whether to take the cargo home now.
                if (FleetRules.flyHome(drone.loadStacks(), crop != null)) {
                    homeward = true;
                    crop = null;
                    return;
                }
            }
            // With no crop, the drone waits over its home point without repathing.
            if (crop == null) {
                Vec3 at = Vec3.m_82512_(home);
                goTo(drone, at.f_82479_, over(drone, home.m_123342_() + 1.0), at.f_82481_, false);
                return;
            }
            Vec3 at = Vec3.m_82512_(crop);
            // canPick gets the squared distance to the crop's centre. After a pick, scan 0 makes
            // the next tick look for another crop.
            if (FleetRules.canPick(drone.m_20238_(at))) {
                drone.pick(crop);
                crop = null;
                scan = 0;
                // A full load after any pick sends the drone home without waiting for a scan.
                if (FleetRules.loadFull(drone.loadStacks())) {
                    homeward = true;
                }
            } else {
                // Aims one block above the crop for flyers and walkers alike, since over is not
                // applied, and never repaths.
                goTo(drone, at.f_82479_, crop.m_123342_() + 1.0, at.f_82481_, false);
            }
        }
    }

    /** Flies out to the nearest fire and douses it, waiting at home when there is
     * none. */
    static final class Firefight extends Goal {
        private final DroneEntity drone;
        /** The burning block being flown to, or null while scanning. */
        private BlockPos fire;
        /** Ticks until the next scan for a nearby fire. */
        private int scan;

        Firefight(DroneEntity drone) {
            this.drone = drone;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Runs only for job 2.
            return drone.free() && drone.job() == 2 && drone.home() != null && !drone.inArray();
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8056_() {
            fire = null;
            scan = 0;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            BlockPos home = drone.home();
            if (home == null) {
                return;
            }
            // Unlike Harvest, this rescans every 20 ticks even while a fire is targeted. fire is
            // overwritten with whatever nearestFire returns.
            if (--scan <= 0) {
                scan = 20;
                fire = drone.nearestFire();
            }
            if (fire == null) {
                Vec3 at = Vec3.m_82512_(home);
                goTo(drone, at.f_82479_, over(drone, home.m_123342_() + 1.0), at.f_82481_, false);
                return;
            }
            Vec3 at = Vec3.m_82512_(fire);
            // Zeroing scan makes the next tick look for another fire at once.
            if (FleetRules.canDouse(drone.m_20238_(at))) {
                drone.douse(fire);
                fire = null;
                scan = 0;
            } else {
                // Approaches two blocks above the burning block, repathing every tick.
                goTo(drone, at.f_82479_, fire.m_123342_() + 2.0, at.f_82481_, true);
            }
        }
    }

    /** Rebuilds blocks missing from the watched holo projector's structure,
     * fetching each block before flying out to place it. */
    static final class Repair extends Goal {
        private final DroneEntity drone;
        /** The missing spot being flown to, or null while scanning. */
        private BlockPos place;
        /**
         * The block to place at place; it is set and cleared together with place.
         */
        private Block block;
        /** Ticks until the next scan of the projector's missing blocks. */
        private int scan;

        Repair(DroneEntity drone) {
            this.drone = drone;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Runs only for job 5.
            return drone.free() && drone.job() == 5 && drone.home() != null && !drone.inArray();
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8056_() {
            place = null;
            block = null;
            scan = 0;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            BlockPos home = drone.home();
            if (home == null) {
                return;
            }
            // A chosen spot is pursued until canRebuild allows it. rebuild then receives the
            // position and block that the scan paired.
            if (place != null) {
                Vec3 at = Vec3.m_82512_(place);
                if (FleetRules.canRebuild(drone.m_20238_(at))) {
                    drone.rebuild(place, block);
                    place = null;
                    block = null;
                } else {
                    goTo(drone, at.f_82479_, place.m_123342_() + 1.0, at.f_82481_, true);
                }
                return;
            }
            Vec3 at = Vec3.m_82512_(home);
            // Leftover cargo is delivered home first.
            if (drone.loadStacks() > 0) {
                if (DroneRules.atHome(drone.m_20238_(at))) {
                    drone.deliver();
                } else {
                    goTo(drone, at.f_82479_, over(drone, home.m_123342_() + 1.0), at.f_82481_, true);
                }
                return;
            }
            if (--scan <= 0) {
                scan = 40;
                HoloProjectorBlockEntity watch = drone.watchedProjector();
                if (watch != null) {
                    // Takes the first missing entry that passes both tests. Short-circuiting means
                    // fetchBlock is called only for replaceable spots, and a false return moves on
                    // to the next entry.
                    for (Map.Entry<BlockPos, Block> hole : watch.missing()) {
                        // Only a replaceable spot whose block could be fetched is a job.
                        if (drone.m_9236_().m_8055_(hole.getKey()).m_247087_()
                                && drone.fetchBlock(hole.getValue())) {
                            place = hole.getKey();
                            block = hole.getValue();
                            return;
                        }
                    }
                }
            }
            // Reached whenever no spot was chosen this tick: the drone steers home without
            // repathing.
            goTo(drone, at.f_82479_, over(drone, home.m_123342_() + 1.0), at.f_82481_, false);
        }
    }

    /** Plants saplings: restocks at home, then flies each sapling to a sowing
     * spot and plants it. */
    static final class Sow extends Goal {
        private final DroneEntity drone;
        /** The spot being flown to, or null while scanning. */
        private BlockPos spot;
        /** Ticks until the next scan. */
        private int scan;

        Sow(DroneEntity drone) {
            this.drone = drone;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Runs only for job 6.
            return drone.free() && drone.job() == 6 && drone.home() != null && !drone.inArray();
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8056_() {
            spot = null;
            scan = 0;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            BlockPos home = drone.home();
            if (home == null) {
                return;
            }
            if (spot != null) {
                Vec3 at = Vec3.m_82512_(spot);
                if (FleetRules.canSow(drone.m_20238_(at))) {
                    drone.sow(spot);
                    // spot is cleared but scan is not reset, so the next scan waits out the rest
                    // of the 40-tick countdown.
                    spot = null;
                } else {
                    goTo(drone, at.f_82479_, spot.m_123342_() + 1.0, at.f_82481_, true);
                }
                return;
            }
            Vec3 at = Vec3.m_82512_(home);
            if (--scan <= 0) {
                scan = 40;
                // Without a sapling, unload and restock at home; otherwise look
                // for a spot to plant.
                if (drone.sapling() == null) {
                    // Restocking happens only if the drone is at home on a scan tick, so a drone
                    // that just arrived may wait up to 40 ticks.
                    if (DroneRules.atHome(drone.m_20238_(at))) {
                        if (drone.loadStacks() > 0) {
                            drone.deliver();
                        }
                        // fetchSaplings runs after any delivery.
                        drone.fetchSaplings();
                    }
                } else {
                    spot = drone.sowingSpot();
                    if (spot != null) {
                        return;
                    }
                }
            }
            // Reached with no spot, including right after restocking; the drone steers home
            // without repathing.
            goTo(drone, at.f_82479_, over(drone, home.m_123342_() + 1.0), at.f_82481_, false);
        }
    }

    /** Looks around while the drone has nothing to do. */
    static final class Idle extends Goal {
        private final DroneEntity drone;
        /**
         * Countdown to the next random glance; at 0 the first eligible tick glances at once.
         */
        private int glance;

        Idle(DroneEntity drone) {
            this.drone = drone;
            // LOOK only, so movement goals keep running beside it.
            m_7021_(EnumSet.of(Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Stops once a target is set, work starts or the drone joins a formation.
            return drone.free() && drone.m_5448_() == null && !drone.working() && !drone.inArray();
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            // Quirks: a humming drone hums now and then, and a curious drone looks
            // at the nearest living thing.
            String way = FleetRules.QUIRKS[drone.quirk()];
            // Hums on ticks where f_19797_ is a multiple of 400.
            if ("hums".equals(way) && drone.f_19797_ % 400 == 0) {
                drone.hum();
            }
            // Watch the owner when close.
            Player keeper = drone.ownerPlayer();
            // Watching the owner outranks curiosity and returns early, leaving glance untouched.
            if (keeper != null && FleetRules.nearOwner(drone.m_20280_(keeper))) {
                drone.m_21563_().m_24960_(keeper, TURN, TURN);
                return;
            }
            if ("curious".equals(way)) {
                // Looks up one LivingEntity near the drone's position, within the drone's box
                // passed through m_82400_(10.0), and turns toward it if one is found.
                LivingEntity near = drone.m_9236_().m_45963_(LivingEntity.class, TargetingConditions.m_148353_(),
                        drone, drone.m_20185_(), drone.m_20186_(), drone.m_20189_(),
                        drone.m_20191_().m_82400_(10.0));
                if (near != null) {
                    drone.m_21563_().m_24960_(near, TURN, TURN);
                    return;
                }
            }
            if (--glance > 0) {
                return;
            }
            // spin is m_188500_() scaled by 2π, and cos and sin place the look point one block
            // away at that angle. For example, spin 0 looks one block along +x at m_20188_ height.
            glance = 60;
            double spin = drone.m_217043_().m_188500_() * Math.PI * 2.0;
            drone.m_21563_().m_24946_(drone.m_20185_() + Math.cos(spin), drone.m_20188_(), drone.m_20189_() + Math.sin(spin));
        }
    }

    /** Picks the drone's target: whoever attacks the drone or its owner, whoever
     * the owner attacks, else the nearest hostile mob. */
    static final class Defend extends Goal {
        private final DroneEntity drone;
        /**
         * Countdown between target searches; at 0 the first eligible m_8036_ call searches.
         */
        private int wait;

        Defend(DroneEntity drone) {
            this.drone = drone;
            m_7021_(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override
        public boolean m_8036_() {
            // A working drone still searches when its job is 4.
            if (!drone.free() || (drone.working() && drone.job() != 4)) {
                return false;
            }
            // Look for a target only every ten ticks.
            if (--wait > 0) {
                return false;
            }
            wait = 10;
            LivingEntity pick = pick();
            if (pick == null) {
                return false;
            }
            // The target is stored here with m_6710_, before the goal starts, which is what Fire
            // and CloseIn read.
            drone.m_6710_(pick);
            return true;
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = drone.m_5448_();
            // Continuing rechecks only valid and bounded, not the preference order. So a kept
            // target is not swapped for a preferred one while this holds.
            return drone.free() && valid(target) && bounded(target);
        }

        @Override
        public void m_8041_() {
            // Clearing the target on stop also makes Fire and CloseIn stop, since both require a
            // non-null target.
            drone.m_6710_(null);
        }

        /** Home mode answers only its own attacker. Guards do not side with the
         * owner; other modes first take the owner's attacker, then the owner's
         * target. After that the drone's own attacker, then the nearest foe. */
        private LivingEntity pick() {
            int mode = drone.mode();
            LivingEntity attacker = drone.m_21188_();
            // Mode 3 skips bounded, so the drone's attacker is answered at any distance.
            if (mode == 3) {
                return valid(attacker) ? attacker : null;
            }
            if (mode != 1) {
                Player owner = drone.ownerPlayer();
                if (owner != null) {
                    // Each candidate must pass both valid and bounded; one that fails is passed
                    // over for the next in line.
                    if (valid(owner.m_21188_()) && bounded(owner.m_21188_())) {
                        return owner.m_21188_();
                    }
                    if (valid(owner.m_21214_()) && bounded(owner.m_21214_())) {
                        return owner.m_21214_();
                    }
                }
            }
            if (valid(attacker) && bounded(attacker)) {
                return attacker;
            }
            // mode is passed on so nearestFoe can centre its search on the guard post.
            return nearestFoe(mode);
        }

        /** The nearest hostile mob within 20 blocks of the guard post, or of the
         * drone when it is not guarding. */
        private LivingEntity nearestFoe(int mode) {
            boolean ringed = mode == 1 && drone.guardPlace() != null;
            Vec3 from = ringed ? Vec3.m_82512_(drone.guardPlace()) : drone.m_20182_();
            double reach = ringed ? 20.0 : 20.0;
            // The search box is the point widened by reach through m_82400_, keeping only valid
            // Enemy instances. Nearness is then measured from the drone itself, not from the post.
            List<LivingEntity> near = drone.m_9236_().m_6443_(LivingEntity.class,
                    new AABB(from, from).m_82400_(reach),
                    e -> e instanceof Enemy && valid(e));
            LivingEntity best = null;
            double bestDist = Double.MAX_VALUE;
            for (LivingEntity e : near) {
                double dist = drone.m_20280_(e);
                // Strict less-than keeps the first of equally near entities; an empty list returns
                // null.
                if (dist < bestDist) {
                    best = e;
                    bestDist = dist;
                }
            }
            return best;
        }

        private boolean valid(LivingEntity target) {
            if (target == null || !target.m_6084_() || target == drone) {
                return false;
            }
            // An entity whose m_20148_ equals drone.owner() is rejected, so the owner is never
            // picked.
            if (drone.owner() != null && drone.owner().equals(target.m_20148_())) {
                return false;
            }
            // Never target a drone of the same owner.
            if (target instanceof DroneEntity other && drone.sameOwner(other)) {
                return false;
            }
            // Never target creative or spectator players.
            if (target instanceof Player wearer && (wearer.m_7500_() || wearer.m_5833_())) {
                return false;
            }
            return true;
        }

        private boolean bounded(LivingEntity target) {
            // A guarding drone measures from the post, not from itself, using inGuard on the
            // squared distance.
            if (drone.mode() == 1 && drone.guardPlace() != null) {
                return DroneRules.inGuard(target.m_20238_(Vec3.m_82512_(drone.guardPlace())));
            }
            // Otherwise stay within weapon reach plus a margin.
            double grip = DroneRules.REACH[drone.kind()] + 20;
            return drone.m_20280_(target) <= grip * grip;
        }
    }

    /** Holds its guard post and keeps the gate there. */
    static final class Gatekeep extends Goal {
        private final DroneEntity drone;
        /** Ticks until the next gate check. */
        private int scan;

        Gatekeep(DroneEntity drone) {
            this.drone = drone;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Job 4 needs a guardPlace rather than a home.
            return drone.free() && drone.job() == 4
                    && drone.guardPlace() != null && !drone.inArray();
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8056_() {
            scan = 0;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            BlockPos post = drone.guardPlace();
            if (post == null) {
                return;
            }
            // keepGate runs on the first tick and then every 10 ticks.
            if (--scan <= 0) {
                scan = 10;
                drone.keepGate();
            }
            // stand comes from m_82539_ rather than m_82512_, and the distance uses the drone's
            // own y. So only horizontal offset reaches offPost.
            Vec3 stand = Vec3.m_82539_(post);
            if (FleetRules.offPost(drone.m_20275_(stand.f_82479_, drone.m_20186_(), stand.f_82481_))) {
                // Repaths every tick while the drone is off its post.
                goTo(drone, stand.f_82479_, over(drone, post.m_123342_()), stand.f_82481_, true);
            }
        }
    }

    /** Shuttles cargo from its home to the courier target and back. */
    static final class Courier extends Goal {
        private final DroneEntity drone;
        /** True while flying the cargo out, false while flying home. */
        private boolean outbound;
        /** Ticks to wait at home between runs. */
        private int rest;

        Courier(DroneEntity drone) {
            this.drone = drone;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Job 3 needs both a home and a courierTo target.
            return drone.free() && drone.job() == 3
                    && drone.home() != null && drone.courierTo() != null && !drone.inArray();
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8056_() {
            // Resume where the cargo left off: a loaded drone flies out, an empty
            // one flies home and loads up.
            outbound = drone.loadStacks() > 0;
            rest = 0;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            BlockPos home = drone.home();
            BlockPos to = drone.courierTo();
            if (home == null || to == null) {
                return;
            }
            if (outbound) {
                Vec3 drop = Vec3.m_82512_(to);
                // After unloadCargo, the homeward leg starts whatever was unloaded.
                if (FleetRules.atDrop(drone.m_20238_(drop))) {
                    drone.unloadCargo();
                    outbound = false;
                } else {
                    goTo(drone, drop.f_82479_, over(drone, to.m_123342_() + 1.0), drop.f_82481_, true);
                }
                return;
            }
            Vec3 pad = Vec3.m_82512_(home);
            if (!DroneRules.atHome(drone.m_20238_(pad))) {
                goTo(drone, pad.f_82479_, over(drone, home.m_123342_() + 1.0), pad.f_82481_, true);
                return;
            }
            // At home: deliver what is left, then wait before loading the next run.
            if (drone.loadStacks() > 0) {
                drone.deliver();
                // A delivery restarts the rest, so loading follows 100 ticks later.
                rest = 100;
            }
            // rest starts at 0, so the first arrival loads at once: -1 is not above 0.
            if (--rest > 0) {
                return;
            }
            // If loadCargo fails, outbound stays false and the next attempt comes 100 ticks later.
            rest = 100;
            if (drone.loadCargo()) {
                outbound = true;
            }
        }
    }

}
