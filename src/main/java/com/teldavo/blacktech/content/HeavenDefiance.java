/*
 * Applies four battlesuit modules that work against the cultivation mod's rules. A per-tick pass
 * from tick records which wearers shed awe and cuts their pressure short, and every twentieth tick
 * pulses the emitter, which extends a pressure end time in the persistent data of each qualifying
 * entity in reach. carried takes a wearer's struck and landed damage and adds back an affordable
 * share, paying SE for it, while onHurt takes a share off tribulation damage and banks it in the
 * frame. Once a cultivation call fails to link, its volatile flag stays set and that check is
 * skipped from then on.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.event.RealmOpposition;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TribulationHandler;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Battlesuit modules that act against cultivation: the heaven-defying core adds back part of
 * the damage a wearer's hit lost, the qi suppression emitter holds realm pressure on those in
 * reach, the awe suppressor lifts pressure from the wearer, and the tribulation grounding
 * module turns part of tribulation damage into stored SE (the numbers are in
 * {@link HeavenDefianceRules}).
 *
 * <p>Every read from the cultivation mod is guarded: a {@link LinkageError} switches that one
 * read off and the module falls back to a neutral answer.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HeavenDefiance {

    private HeavenDefiance() {}

    /** Persistent-data key holding the game time until which realm pressure lasts. */
    public static final String PRESSURE_UNTIL = "teldavo_cultivation.realmPressureUntil";

    /** Players whose awe suppressor is running (server side). */
    private static final Set<java.util.UUID> SHEDDING = ConcurrentHashMap.newKeySet();

    /** Set once {@link RealmOpposition} can no longer be linked; positions then fall back to the realm rank. */
    private static volatile boolean positionGone;

    /** Set once the eternal qi immunity check can no longer be linked — see {@link #immune}. */
    private static volatile boolean immunityGone;

    /** Soul state and sect hostility checks both at once — see {@link #mayPress}. */
    private static volatile boolean friendsGone;

    /** Set once the tribulation damage check can no longer be linked — see {@link #tribulation}. */
    private static volatile boolean tribulationGone;

    /**
     * Equal to the Integer.MIN_VALUE that upToRank returns when a realm name cannot be resolved.
     */
    static final int NONE = Integer.MIN_VALUE;

    /** Whether this entity is a server-side player whose awe suppressor is running. */
    public static boolean shedsAwe(LivingEntity who) {
        // Only the server's answer counts; on the client this always reads false.
        return who instanceof Player player
                && !player.m_9236_().m_5776_()
                && SHEDDING.contains(player.m_20148_());
    }

    /** Per-tick pass for a wearer: tracks the awe suppressor and pulses the emitter once a second. */
    static void tick(Player player, BattlesuitWearer.State state) {
        // A grade of 0 or more adds the wearer to SHEDDING and cuts their pressure short on every
        // tick; a negative grade removes them, so the set follows the module from tick to tick.
        if (state.runningGrade("awe_suppressor") >= 0) {
            SHEDDING.add(player.m_20148_());
            lift(player);
        } else {
            SHEDDING.remove(player.m_20148_());
        }
        int grade = state.runningGrade("qi_suppression_emitter");
        // The emitter pulses only when f_19797_ % 20 is zero, and each pulse holds pressure
        // SUPPRESSION_HOLD_TICKS (40) past now.
        if (grade >= 0 && player.f_19797_ % 20 == 0) press(player, grade);
    }

    /** Ends any realm pressure still running on the wearer. */
    private static void lift(Player player) {
        var data = player.getPersistentData();
        // With no key there is nothing to lift. Otherwise lifted only pulls a future end back to
        // now, and the tag is rewritten only when that changes it: until 500 at time 480 becomes
        // 480, while until 400 stays.
        if (!data.m_128441_(PRESSURE_UNTIL)) return;
        long until = data.m_128454_(PRESSURE_UNTIL);
        long after = HeavenDefianceRules.lifted(until, player.m_9236_().m_46467_());
        if (after != until) data.m_128356_(PRESSURE_UNTIL, after);
    }

    /** Holds realm pressure on every pressable entity within the grade's reach of the wearer. */
    private static void press(Player wearer, int grade) {
        // Only a ServerLevel is searched and tagged; anywhere else the pulse does nothing.
        if (!(wearer.m_9236_() instanceof ServerLevel level)) return;
        int upTo = upToRank(grade);
        // The test is against Integer.MIN_VALUE and not -1, because -1 is upToRank's
        // no-upper-limit answer and must still press.
        if (upTo == Integer.MIN_VALUE) return; // a name this side does not know
        int reach = HeavenDefianceRules.suppressionReach(grade);
        // most is reach squared, so m_20280_ is compared as a squared value; reach 10 admits
        // values up to 100.
        double most = (double) reach * reach;
        long now = level.m_46467_();
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                wearer.m_20191_().m_82400_(reach),
                e -> e != wearer && e.m_6084_() && !e.m_5833_())) {
            if (target.m_20280_(wearer) > most) continue;
            if (!pressable(level, wearer, target, upTo)) continue;
            CompoundTag data = target.getPersistentData();
            // Only ever extends the pressure already held.
            long until = data.m_128454_(PRESSURE_UNTIL);
            // heldUntil keeps the later of the stored end and now + 40, so at now 1000 a stored 0
            // becomes 1040 and a stored 1100 stays.
            long held = HeavenDefianceRules.heldUntil(until, now);
            if (held != until) data.m_128356_(PRESSURE_UNTIL, held);
        }
    }

    /** Major rank of the highest realm this grade suppresses; -1 for no limit,
     * {@link Integer#MIN_VALUE} when the realm name cannot be resolved. */
    static int upToRank(int grade) {
        // The grade goes through BattlesuitRules.clampGrade before indexing the five-entry table,
        // whose last slot is null for no limit.
        String name = HeavenDefianceRules.SUPPRESSES_UP_TO[BattlesuitRules.clampGrade(grade)];
        if (name == null) return -1;       // no upper limit
        try {
            // valueOf throws IllegalArgumentException for a name the Realm type lacks; both that
            // and a LinkageError turn into Integer.MIN_VALUE, so press skips the pulse.
            return com.teldavo.cultivation.cultivation.realm.Realm.valueOf(name).majorRank();
        } catch (IllegalArgumentException | LinkageError gone) {
            return Integer.MIN_VALUE;       // no answer: press nobody
        }
    }

    /** Whether this entity in reach may be pressed: within the band, not an ally, not shedding
     * awe, not the wearer's own pet, a player only where PvP is allowed, not immune, and
     * allowed by soul state and sect rules. */
    private static boolean pressable(ServerLevel level, Player wearer, LivingEntity target,
            int upTo) {
        // The band test comes first; immune and mayPress, the other calls into the cultivation
        // mod, run only after the alliance, awe, ownership and PvP checks pass.
        if (!HeavenDefianceRules.presses(position(target), upTo)) return false;
        if (target.m_7307_(wearer) || shedsAwe(target)) return false;
        if (target instanceof net.minecraft.world.entity.OwnableEntity owned
                && wearer.m_20148_().equals(owned.m_21805_())) return false;
        // A player is spared only when m_7654_ is non-null and m_129799_ is false; with a null
        // m_7654_ players pass this check.
        if (target instanceof Player && level.m_7654_() != null
                && !level.m_7654_().m_129799_()) return false;
        if (immune(target)) return false;
        return mayPress(wearer, target);
    }

    /** The target's realm position as the cultivation mod reports it, or its rank as a fallback. */
    private static double position(LivingEntity target) {
        if (!positionGone) {
            try {
                // Once positionGone is set, every later call goes straight to rankOf for as long
                // as the class stays loaded.
                return RealmOpposition.position(target);
            } catch (LinkageError closed) {
                positionGone = true;  // stop asking and fall back to the rank
            }
        }
        // rankOf returns a whole major rank. For example, 2 presses with upTo 2 because 2 < 3, and
        // its -1 for no realm fails presses' floor of 1.0.
        return rankOf(target);
    }

    /** The target's major realm rank, or -1 when it has none or it cannot be read. */
    private static double rankOf(LivingEntity target) {
        try {
            com.teldavo.cultivation.cultivation.realm.Realm realm = null;
            if (target instanceof Player player) {
                // Players are read through the capability and other cultivators through
                // CultivatorLike; any other entity keeps realm null and gets -1.
                realm = com.teldavo.cultivation.cultivation.CultivationCapability.get(player)
                        .map(com.teldavo.cultivation.cultivation.CultivationData::getRealm)
                        .orElse(null);
            } else if (target instanceof com.teldavo.cultivation.entity.npc.CultivatorLike c) {
                realm = c.getRealm();
            }
            return realm == null ? -1 : realm.majorRank();
        } catch (LinkageError changed) {
            return -1;
        }
    }

    /** Whether eternal qi makes the target immune to suppression. */
    private static boolean immune(LivingEntity target) {
        // A failed link here answers not immune, so the target can still be pressed.
        if (immunityGone) return false;
        try {
            return com.teldavo.cultivation.cultivation.technique.EternalQiTechnique
                    .isSuppressionImmune(target);
        } catch (LinkageError changed) {
            immunityGone = true;
            return false;
        }
    }

    /**
     * Both the soul state and the sect rule must allow the effect; a LinkageError from either sets
     * friendsGone and turns off both checks together.
     */
    private static boolean mayPress(Player wearer, LivingEntity target) {
        if (friendsGone) return true; // the checks are unavailable: allow
        try {
            return SoulStateHandler.canOrdinaryAffect(wearer, target)
                    && SectCombatHandler.canTargetOffensiveEffect(wearer, target);
        } catch (LinkageError changed) {
            friendsGone = true;
            return true;
        }
    }

    /**
     * The heaven-defying core: when a wearer's hit lands for less than it struck, adds back a
     * share of the difference, limited to what the frame's working SE can pay, and pays for it.
     * Returns the damage that lands.
     */
    public static float carried(LivingEntity target, LivingEntity attacker, float struck,
            float lands) {
        // Returns lands unchanged unless the hit lost damage, the target is not the attacker and
        // the attacker is a ServerPlayer; the negated comparison also returns lands when either
        // value is NaN.
        if (!(lands < struck) || target == attacker
                || !(attacker instanceof ServerPlayer wearer)) {
            return lands;
        }
        BattlesuitWearer.State state = BattlesuitWearer.state(wearer);
        int grade = state.runningGrade("heaven_defying_core");
        if (grade < 0) return lands;
        // For example, struck 10 and lands 4 at a 600 per-mille share gives 3.6. Working SE of 25
        // affords only 2 whole points, so 2.0 is added at a cost of ceil(2) × 10 = 20 SE, and 6.0
        // lands.
        float carried = HeavenDefianceRules.affordable(
                HeavenDefianceRules.carried(struck, lands, grade), state.working());
        // The negated test also catches NaN, so SE is paid only when a positive amount is added.
        if (!(carried > 0f)) return lands;
        BattlesuitWearer.pay(state, HeavenDefianceRules.defianceCost(carried));
        return lands + carried;
    }

    /**
     * The tribulation grounding module: takes a share of tribulation damage off a wearer and
     * banks it as SE in the frame.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        // Runs at LOW priority, so higher-priority handlers have already changed the amount it
        // takes a share of. The tribulation check comes last, so the cultivation mod is only asked
        // about positive damage to a server-side player.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().m_5776_()
                || !(event.getAmount() > 0f) || !tribulation(event.getSource())) return;
        BattlesuitWearer.State state = BattlesuitWearer.state(player);
        // When BattlesuitRules.socket gives a negative index, f_41583_ is used instead of a module
        // and fails the kind check below.
        int socket = BattlesuitRules.socket(3, "ground");
        ItemStack module = socket < 0 ? ItemStack.f_41583_ : state.module(socket);
        if (!"tribulation_ground".equals(BattlesuitModuleItem.kindOf(module))) return;
        int grade = BattlesuitModuleItem.gradeOf(module);
        // For example, a 20-point strike at 300 per mille grounds 6.0, leaving 14 to land, and
        // banks 600 SE within the frame's free capacity.
        float grounded = HeavenDefianceRules.grounded(event.getAmount(), grade);
        if (!(grounded > 0f)) return;
        event.setAmount(event.getAmount() - grounded);
        bank(state, HeavenDefianceRules.banked(grounded));
    }

    /** Whether the damage is tribulation damage; false once the check cannot be linked. */
    private static boolean tribulation(DamageSource source) {
        if (tribulationGone) return false;
        try {
            return TribulationHandler.isTribulationDamage(source);
        } catch (LinkageError changed) {
            tribulationGone = true;
            return false;
        }
    }

    /** Adds SE to the worn frame's charge, clamped to its free capacity. */
    private static void bank(BattlesuitWearer.State state, long se) {
        net.minecraft.world.item.ItemStack frame = state.frame();
        // Nothing is banked for a non-positive amount, for a frame where m_41619_ is true or for
        // one without capacity; BattlesuitRules.charged decides how much of se fits.
        if (se <= 0 || frame.m_41619_() || state.capacity() <= 0) return;
        long added = BattlesuitRules.charged(state.se(), state.capacity(), se);
        if (added > 0) BattlesuitRules.setSE(frame.m_41784_(), state.se() + added);
    }

    @SubscribeEvent
    public static void onLoggedOut(
            net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        java.util.UUID id = event.getEntity().m_20148_();
        // Removing the id keeps SHEDDING from holding players who left; tick adds them back once
        // the suppressor runs again.
        SHEDDING.remove(id);
    }
}
