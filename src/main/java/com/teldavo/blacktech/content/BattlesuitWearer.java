/*
 * Drives a worn battlesuit from the server's player tick and from Forge events. Each handler first
 * rebuilds a State snapshot from the four worn armor slots and decides which sockets run. The tick
 * applies per-tick effects: attribute modifiers, flight, night vision and dashes. Once every 20
 * ticks it settles the suit pool: upkeep is drawn, air, flight, shield and qi enhancement each
 * take from what remains, a top-up refills it, and the result is written back to the frame's tag.
 * Jump and fall events pay their own costs from the pool, the shield absorbs damage, and tooltips
 * read the same snapshot.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.FlightAbilityLeaseHandler;
import com.teldavo.cultivation.network.ClientOnlyGlowPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies a worn battlesuit's running modules to its wearer: attribute modifiers,
 * flight, night vision, dashes, the shield and the suit pool's upkeep.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BattlesuitWearer {
    /**
     * Only static members are used; the class is never instantiated.
     */
    private BattlesuitWearer() {}

    /** Each modifier gets its own UUID; one UUID may be on an attribute only once. */
    public static final UUID ENGINES_ID = UUID.fromString("5a2e9a1c-7c3d-4f0b-9e6a-3d1b8c2f4a60");
    /**
     * Display name stored with the engine modifier; the UUID, not this name, is what engines looks
     * up and removes.
     */
    private static final String ENGINES_NAME = "Battlesuit engine units";

    /** Power rune arrays: attack damage modifier. */
    public static final UUID POWER_ID = UUID.fromString("9009a137-6cdb-48e5-9f3e-f2f593b81e72");
    private static final String POWER_NAME = "Battlesuit power rune arrays";
    /** Air paths: step height modifier. */
    public static final UUID PATHS_ID = UUID.fromString("1a0ad19c-1cb8-48b5-94c2-5a17ec7096a4");
    private static final String PATHS_NAME = "Battlesuit air paths";

    /**
     * Indexed by piece number: 0 is the helmet, 1 the chest frame that holds the reactor and pool,
     * 2 the legs, 3 the feet. The code in state and onTooltip relies on this order.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** Entity ids currently outlined by the soundwave unit, per player. */
    private static final java.util.Map<UUID, java.util.Set<Integer>> SENSED = new java.util.HashMap<>();
    /** Per player: whether they sprinted last tick, and the game time of the last dash. */
    private static final java.util.Map<UUID, long[]> DASHES = new java.util.HashMap<>();

    /** A snapshot of the worn suit: its frame, pool, sockets running and pieces. */
    public record State(ItemStack frame, long se, long capacity, boolean[] running,
                        ItemStack[] pieces, long carry, int realm) {

        /** The suit pool at the suit's realm. */
        public long working() {
            // Uses the se and carry captured when the snapshot was taken, so it does not see later
            // writes to the frame's tag; take a fresh state to read them.
            return SuitPoolRules.working(se, carry, realm);
        }

        /** The shield's ceiling at the suit's realm. */
        public long shieldCapacity() {
            // Reads the shield capacity from the frame's tag at call time and scales it by the
            // snapshot's realm.
            return SuitPoolRules.shieldPoints(BattlesuitRules.shieldCapacity(frame.m_41783_()), realm);
        }

        /** The module in a socket (empty when unfitted). */
        public ItemStack module(int socket) {
            // Each socket belongs to one piece; a socket whose piece is not worn has no module,
            // whatever any tag says.
            ItemStack piece = pieces[BattlesuitRules.socketPiece(socket)];
            if (piece.m_41619_()) return ItemStack.f_41583_;
            // The module is kept as a saved stack under the socket's name inside the piece's tag;
            // ItemStack.of builds a new stack on every call, so changing the returned stack does
            // not change the suit.
            CompoundTag tag = BattlesuitRules.module(piece.m_41783_(), BattlesuitRules.socketName(socket));
            return tag == null ? ItemStack.f_41583_ : ItemStack.m_41712_(tag);
        }

        /** The grade of the running power module of this kind (-1 = none runs). */
        public int runningGrade(String kind) {
            // Scans sockets in order and returns the grade of the first running one of that kind,
            // so with two running sockets of one kind only the lower-numbered socket counts.
            for (int i = 0; i < running.length; i++) {
                if (running[i] && BattlesuitRules.socketKind(i).equals(kind)) return BattlesuitModuleItem.gradeOf(module(i));
            }
            return -1;
        }

        /** The upkeep the suit is draining per second now ("in_use" modules are paid
         *  by activity, not by the clock). */
        public long drainPerSecond() {
            long total = 0;
            for (int i = 0; i < running.length; i++) {
                // Skips idle sockets and socket kinds that BattlesuitRules.paysInUse marks as paid
                // by activity rather than by the clock.
                if (!running[i] || BattlesuitRules.paysInUse(BattlesuitRules.socketKind(i))) continue;
                ItemStack m = module(i);
                // The cost is looked up by the fitted module's own kind and grade, not by the
                // socket's kind.
                total += BattlesuitRules.drainPerSecond(BattlesuitModuleItem.kindOf(m), BattlesuitModuleItem.gradeOf(m));
            }
            return total;
        }

        /** The helmet. */
        public ItemStack helm() {
            return pieces[0];
        }

        /** The frame's air-tank capacity (0 = none). */
        public int tankCapacity() {
            // Tank capacity is a property of the frame and is read from the chest piece's tag,
            // even though the air itself is kept in the helmet.
            return BattlesuitRules.tankCapacity(frame.m_41783_());
        }

        /** Seconds of air held in the helmet. */
        public int airSeconds() {
            return BattlesuitRules.airSeconds(helm().m_41783_());
        }

        /** Whether anything at all is running. */
        public boolean powered() {
            // True as soon as any socket runs.
            for (boolean r : running) if (r) return true;
            return false;
        }
    }

    /**
     * Normal snapshot: sockets run only if the real pool can power the suit.
     */
    public static State state(Player player) {
        return state(player, false);
    }

    public static State state(Player player, boolean forceRunning) {
        ItemStack[] pieces = new ItemStack[BattlesuitRules.PIECES.length];
        for (int i = 0; i < pieces.length; i++) {
            ItemStack worn = player.m_6844_(SLOTS[i]);
            // A stack counts only if it is the battlesuit piece meant for that slot; anything else
            // is treated as an empty piece.
            pieces[i] = BattlesuitArmorItem.pieceOf(worn) == i ? worn : ItemStack.f_41583_;
        }
        // The chest piece is the frame; its tag holds SE, carry, reactor capacity, processor runs
        // and shield, so an empty chest gives an empty frame.
        ItemStack frame = pieces[1];
        long se = BattlesuitRules.se(frame.m_41783_());
        long capacity = BattlesuitRules.reactorCapacity(frame.m_41783_());
        int runs = BattlesuitRules.processorRuns(frame.m_41783_());
        long carry = BattlesuitRules.carry(frame.m_41783_());
        int realm = realmNumber(player);
        long working = SuitPoolRules.working(se, carry, realm);
        // Every socket starts off and is only considered when the suit as a whole is powered.
        boolean[] run = new boolean[BattlesuitRules.socketCount()];
        // Forced running counts an empty pool as powered.
        if (BattlesuitRules.poweredSuit(capacity, runs, forceRunning ? Math.max(working, 1L) : working)) {
            // A socket runs when its kind needs power, its piece is worn and the module fitted
            // there is of the socket's own kind; a mismatched module never runs.
            for (int i = 0; i < run.length; i++) {
                ItemStack piece = pieces[BattlesuitRules.socketPiece(i)];
                run[i] = BattlesuitRules.powered(BattlesuitRules.socketKind(i))
                        && !piece.m_41619_()
                        && BattlesuitRules.socketKind(i).equals(BattlesuitRules.moduleKind(
                        piece.m_41783_(), BattlesuitRules.socketName(i)));
            }
        }
        // The candidate flags pass through BattlesuitRules.running together with the processor's
        // run count before they reach the snapshot.
        return new State(frame, se, capacity, BattlesuitRules.running(runs, run),
                pieces, carry, realm);
    }

    /** The wearer's realm as a number, from its 0-based power index. */
    public static int realmNumber(Player player) {
        // A null player, or one without cultivation data, maps to index -1;
        // SuitPoolRules.realmNumber then converts it like any other index.
        java.util.Optional<CultivationData> data = player == null ? java.util.Optional.empty()
                : CultivationCapability.get(player);
        Realm r = data.isPresent() ? data.get().getRealm() : null;
        int index = r == null ? -1 : r.powerIndex();
        return SuitPoolRules.realmNumber(index);
    }

    /** The realm's name for the suit's line, resolved from its 0-based power index. */
    public static Component realmName(int number) {
        // This undoes realmNumber's offset: number 3 looks for the realm whose power index is 2.
        int index = number - 1;
        // Linear search over every realm; the first match wins.
        for (Realm r : Realm.values()) if (r.powerIndex() == index) return r.displayName();
        return Component.m_237113_(MachineMenu.figure(number)); // no matching realm: the number itself
    }

    /** The wearer's own qi as suit energy, when the frame draws qi. */
    public static long ownPool(Player player, CompoundTag frameTag) {
        // Zero for a missing player or for a frame that does not draw qi.
        if (player == null || !BattlesuitRules.drawsQi(frameTag)) return 0L;
        java.util.Optional<CultivationData> d = CultivationCapability.get(player);
        // No cultivation data also gives zero; otherwise current and max qi are converted to suit
        // energy at the qi-per-SE rate.
        return d.isEmpty() ? 0L : SuitPoolRules.ownPool(true, d.get().getCurrentQi(),
                d.get().getMaxQi(), Energies.qiPerSpiritualEnergy);
    }

    /** Writes the suit pool back as SE and carry at the suit's realm. */
    private static void store(State state, long working) {
        // Nothing is written for an empty frame, so paying with no chest piece does nothing.
        if (state.frame().m_41619_()) return;
        // The working pool is split back into the two stored numbers at the snapshot's realm, the
        // same realm used to build it.
        BattlesuitRules.setSE(state.frame().m_41784_(), SuitPoolRules.seOf(working, state.realm()));
        BattlesuitRules.setCarry(state.frame().m_41784_(), SuitPoolRules.carryOf(working, state.realm()));
        // An emptied tag is dropped.
        if (state.frame().m_41783_() != null && state.frame().m_41783_().m_128456_())
            state.frame().m_41751_(null);
    }

    /** Pays a cost out of the suit pool. */
    static void pay(State state, long qi) {
        // Zero or negative costs are ignored, so nothing is written to the frame.
        if (qi <= 0) return;
        // Draws from the snapshot's pool, not from the frame's current tag. Two pays on the same
        // State would each start from the same pool, so take a fresh state between payments.
        store(state, SuitPoolRules.drawn(state.working(), qi));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the end phase and on the server only, so suit effects and costs
        // are not applied twice or on the client.
        if (event.phase != TickEvent.Phase.END || !event.side.isServer()) return;
        Player player = event.player;
        // One snapshot serves the whole tick, including the once-a-second accounting below.
        State state = state(player);
        engines(player, state.runningGrade("engine_unit"));
        // Attack damage is multiplied by the power array's share scaled by realm. An amount of 0
        // when nothing runs makes worn remove the modifier.
        worn(player.m_21051_(Attributes.f_22281_), POWER_ID, POWER_NAME,
                state.runningGrade("power_rune_array") < 0 ? 0.0
                        : SuitPoolRules.blowShare(BattlesuitRules
                        .powerShare(state.runningGrade("power_rune_array")), state.realm()),
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        // While the air paths run, step height gets an added amount that
        // BattlesuitRules.stepAddition derives from the player's current step value.
        worn(player.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get()), PATHS_ID, PATHS_NAME,
                state.runningGrade("air_paths") < 0 ? 0.0
                        : BattlesuitRules.stepAddition(player.m_274421_()),
                AttributeModifier.Operation.ADDITION);
        wings(player, wingsGrade(state));
        lens(player, state.runningGrade("night_lens") >= 0);
        dash(player, state.runningGrade("air_paths"));
        HeavenDefiance.tick(player, state);

        // A tickCount divisible by 20 passes once every 20 ticks, once a second at the normal
        // rate; all other ticks stop here.
        if (player.f_19797_ % 20 != 0) return;

        // Once a second: the upkeep first, then each consumer draws from what is left.
        long working = state.working();
        long drain = state.drainPerSecond();
        // With no upkeep the pool passes through untouched.
        long se = drain <= 0 ? working : SuitPoolRules.drawn(working, drain);
        // Each step receives the pool left by the one before and returns what it leaves, so this
        // order decides who goes without when the pool runs short: air, then flight, then shield,
        // then qi enhancement.
        se = breathe(player, state, se);
        se = flight(player, state, se);
        se = recharge(state, se);
        se = enhance(player, state, se);
        // The reserve is the upkeep of a forced-running snapshot, so a top-up is judged against
        // the cost of powering the suit even while the real pool is empty.
        long stored = topUp(player, state, se, state(player, true).drainPerSecond());
        // The frame's tag is written only when the pool actually changed.
        if (stored != working) store(state, stored);

        sense(player, state);
    }

    /** Per player, the last second's top-up: {source, SE added, qi drawn}. */
    private static final java.util.Map<UUID, long[]> LAST_SECOND = new java.util.HashMap<>();
    /**
     * Shared default for players with no entry; callers of lastSecond must not write into it, or
     * every such player would see the change.
     */
    private static final long[] NOTHING = {0, 0, 0};

    /** The last second's top-up for the HUD. */
    public static long[] lastSecond(Player player) {
        // Returns the stored array itself, not a copy.
        return LAST_SECOND.getOrDefault(player.m_20148_(), NOTHING);
    }

    /** Tops the suit pool up from a spirit stone held by the frame, or else from the
     *  wearer's own qi, while the reactor has room. {@code reserved} is the powered
     *  upkeep a top-up has to pay for. */
    static long topUp(Player player, State state, long se, long reserved) {
        ItemStack frame = state.frame();
        long capacity = state.capacity();
        // With no frame, no reactor or no server player there is no top-up, and the HUD record is
        // cleared so it does not show a stale second.
        if (frame.m_41619_() || capacity <= 0 || !(player instanceof ServerPlayer server)) {
            LAST_SECOND.remove(player.m_20148_());
            return se;
        }
        int realm = state.realm();
        // The working pool is split into stored SE (pool) and carry; stones and qi add to the
        // stored part, which is what the reactor's capacity limits.
        long pool = SuitPoolRules.seOf(se, realm);
        long carried = SuitPoolRules.carryOf(se, realm);
        // The reserve is converted at the same realm before it is compared.
        reserved = SuitPoolRules.storeCost(reserved, realm);
        int grade = BattlesuitArmorItem.gradeOf(frame);
        boolean fromStone = false;
        // Stones first, at most one a second.
        long fromTank = 0;
        // The loop stops after the first stone is burnt, so at most one stone is used per second
        // even with several stone slots.
        for (int i = 0; i < SuitRules.stoneSlots(grade) && !fromStone; i++) {
            ItemStack held = SuitMenu.stone(player, frame, i);
            long qi = StoneWorth.qiOf(held);
            // Empty or worthless slots are skipped.
            if (qi <= 0) continue;
            long se2 = MachineRules.stoneWorth(qi, Energies.qiPerSpiritualEnergy);
            // A stone is skipped when the reactor cannot take its worth or when adding it would
            // not pay the reserve; the next slot is then tried.
            if (!BattlesuitRules.takesStone(se2, pool, capacity)
                    || !SuitRules.topUpPays(pool, se2, reserved)) continue;
            // The slot gets back a copy one item smaller through SuitMenu.setStone, rather than
            // the held stack being changed in place.
            ItemStack burnt = held.m_41777_();
            burnt.m_41774_(1);
            SuitMenu.setStone(player, frame, i, burnt);
            pool += se2;
            fromTank = se2;
            fromStone = true;
        }
        // Then the wearer's own qi.
        long qiDrawn = 0;
        // Qi is only tried in a second where no stone was burnt.
        if (!fromStone) {
            java.util.Optional<CultivationData> found = CultivationCapability.get(player);
            if (found.isPresent()) {
                CultivationData d = found.get();
                // The amount depends on whether the frame draws qi, on the wearer's qi, on the
                // frame grade and on the reactor's room; fromStone is always false here.
                long qi = SuitRules.qiDrawn(BattlesuitRules.drawsQi(frame.m_41783_()), fromStone,
                        d.getCurrentQi(), d.getMaxQi(), grade, BattlesuitRules.room(pool, capacity),
                        Energies.qiPerSpiritualEnergy);
                // Qi is consumed only after the top-up is found worth paying; if consumeQi fails,
                // nothing is added.
                if (qi > 0L && SuitRules.topUpPays(pool, SuitRules.seOfQi(qi, Energies.qiPerSpiritualEnergy),
                        reserved) && d.consumeQi(qi)) {
                    qiDrawn = qi;
                    fromTank = SuitRules.seOfQi(qi, Energies.qiPerSpiritualEnergy);
                    pool += fromTank;
                    // The client sync is optional: if the method cannot be linked, the top-up
                    // still stands.
                    try {
                        com.teldavo.cultivation.event.CapabilityEvents.syncToClient(server);
                    } catch (LinkageError ignored) {}
                }
            }
        }
        // The record is stored every second this path is reached, even when nothing was added, so
        // the HUD shows zeros rather than an old top-up.
        LAST_SECOND.put(player.m_20148_(), new long[]{SuitRules.source(fromStone, qiDrawn), fromTank, qiDrawn});
        // A pool clamped to the reactor's capacity drops its carry.
        long newPool = BattlesuitRules.clamp(pool, capacity);
        // Example: with capacity 1000 and a pool of 1020 after a stone, the pool is clamped to
        // 1000 and the carry reset to 0; an unclamped pool keeps its carry.
        long newCarry = newPool < pool ? 0 : carried;
        return SuitPoolRules.working(newPool, newCarry, realm);
    }

    /** A running air processor fills the helmet's air, capped at what the tank
     *  holds, only while breaths are banked and the pool can pay its drain.
     *  Returns the pool after breathing. */
    static long breathe(Player player, State state, long se) {
        int socket = BattlesuitRules.socket(0, "air");
        // socket(0, "air") gives -1 when no such socket exists, and then nothing happens.
        if (socket < 0 || !state.running()[socket]) return se;
        ItemStack helm = state.helm();
        int grade = BattlesuitModuleItem.gradeOf(state.module(socket));
        int tank = state.tankCapacity();
        int fill = state.airSeconds();
        long upkeep = BattlesuitRules.drainPerSecond("air_processor", grade);
        // Filtering needs both conditions: banks decides from the current fill, the tank and the
        // air reading in persistent data, and the pool must pay the processor's drain.
        boolean filtering = BattlesuitRules.banks(fill, tank, BattlesuitRules.airAround(player.getPersistentData())) &&
                SuitPoolRules.pays(se, upkeep);
        // The new fill is computed every second, even when not filtering; the tag is written only
        // if the fill changed.
        int updated = BattlesuitRules.airAfterSecond(fill, BattlesuitRules.airFillPerSecond(grade), tank, filtering);
        if (updated != fill) {
            BattlesuitRules.setAirSeconds(helm.m_41784_(), updated);
            // An emptied helmet tag is dropped, as store does for the frame.
            if (helm.m_41783_() != null && helm.m_41783_().m_128456_()) helm.m_41751_(null);
        }
        // The drain is charged only in seconds that filtered.
        return filtering ? SuitPoolRules.drawn(se, upkeep) : se;
    }

    /** Engine units: a movement speed modifier by grade, replaced when the grade changes. */
    static void engines(Player player, int grade) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        // Players without a movement speed attribute are left alone.
        if (speed == null) return;
        AttributeModifier current = speed.m_22111_(ENGINES_ID);
        // Example: a grade whose engineSpeedPercent is 20 gives 0.2, which as MULTIPLY_TOTAL makes
        // speed 1.2 times its total.
        double share = grade < 0 ? 0.0 : BattlesuitRules.engineSpeedPercent(grade) / 100.0;
        // A stale modifier is removed when the engines stop or the share changed, since one UUID
        // cannot be on the attribute twice; an unchanged modifier stays.
        if (current != null && (grade < 0 || current.m_22218_() != share)) {
            speed.m_22120_(ENGINES_ID);
            current = null;
        }
        // Added only when missing, so a matching modifier already present is not re-added each
        // tick.
        if (grade >= 0 && current == null) {
            speed.m_22118_(new AttributeModifier(ENGINES_ID, ENGINES_NAME, share,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /** Keeps one modifier on an attribute at the given amount; none when the amount is 0. */
    static void worn(AttributeInstance attribute, UUID id, String name, double amount,
            AttributeModifier.Operation operation) {
        if (attribute == null) return;
        AttributeModifier current = attribute.m_22111_(id);
        // Same replace-on-change rule as engines; any amount of 0 or below counts as off.
        if (current != null && (amount <= 0.0 || current.m_22218_() != amount)) {
            attribute.m_22120_(id);
            current = null;
        }
        if (amount > 0.0 && current == null) attribute.m_22118_(new AttributeModifier(id, name, amount, operation));
    }

    /** The wings' grade when the frame's artifact spirit lets them run, else -1. */
    static int wingsGrade(State state) {
        // The artifact spirit check on the frame's tag gates the wings separately from the socket
        // running.
        if (!ArtifactSpiritRules.runs(1, state.frame().m_41783_())) return -1;
        return state.runningGrade("spiritual_wings");
    }

    /** Grants flight while the wings fly and takes back only flight it gave, so a
     *  creative mode's or another source's flight is never touched. */
    static void wings(Player player, int grade) {
        // Grades for which wingsFly is false only glide and never want flight granted.
        boolean wanted = grade >= 0 && BattlesuitRules.wingsFly(grade);
        CompoundTag data = player.getPersistentData();
        // The Flight mark in persistent data records that the wings gave mayfly; it lasts between
        // ticks and is what permits taking flight back.
        boolean given = BattlesuitRules.marked(data, "Flight");
        Abilities abilities = player.m_150110_();
        // The creative / spectator tiers fly on their own and must never be touched.
        boolean ownsFlight = player.m_7500_() || player.m_5833_();
        if (wanted && !ownsFlight) {
            boolean touched = false;
            // takesFlight decides from the current mayfly flag whether the wings grant it; when
            // they do, the mark is set at the same time.
            if (BattlesuitRules.takesFlight(true, abilities.f_35936_)) {
                abilities.f_35936_ = true;
                BattlesuitRules.mark(data, "Flight", true);
                given = true;
                touched = true;
            }
            // While the flight is ours, keep the flying speed at the wings' pace.
            if (given) {
                // keepPace gets the current speed on every tick the flight is ours, before the
                // speed is changed.
                BattlesuitRules.keepPace(data, abilities.m_35942_());
                float level = SuitLineRules.wingsPace(
                        BattlesuitRules.flyingSpeed(BattlesuitRules.markedPace(data), grade),
                        BattlesuitArmorItem.lineOf(player.m_6844_(EquipmentSlot.CHEST)));
                // The speed is set only when it differs; a computed pace of 0 or less leaves it as
                // it is.
                if (level > 0 && abilities.m_35942_() != level) {
                    abilities.m_35943_(level);
                    touched = true;
                }
            }
            // Abilities are pushed to the client only when something changed.
            if (touched) player.m_6885_();
            return;
        }
        // Reached when the wings do not want flight; only a marked flight is taken back.
        if (!BattlesuitRules.givesFlightBack(wanted && !ownsFlight, given)) return;
        // Restore the pace saved when the flight was given.
        float pace = BattlesuitRules.markedPace(data);
        // A flight lease still supplying flight keeps it on.
        boolean leaseCovers = player instanceof ServerPlayer sp && leaseSuppliesFlight(sp);
        // Creative and spectator players, and players whose lease still supplies flight, keep
        // mayfly; for everyone else mayfly and flying both go off.
        if (!ownsFlight && !leaseCovers) {
            abilities.f_35936_ = false;
            abilities.f_35935_ = false;
        }
        // A saved pace of 0 or less leaves the speed alone.
        if (pace > 0) abilities.m_35943_(pace);
        // The mark is cleared in every case, so the next tick does not try again.
        BattlesuitRules.mark(data, "Flight", false);
        player.m_6885_();
    }

    /** Whether this worn frame's wings glide rather than fly. */
    public static boolean glides(Player player, ItemStack frame) {
        State state = state(player);
        // Compared by identity, so a copy of the worn frame, or a frame in the inventory, does not
        // count.
        if (state.frame() != frame) return false; // only the worn frame glides
        int grade = wingsGrade(state);
        return grade >= 0 && !BattlesuitRules.wingsFly(grade);
    }

    /** Charges the wings' drain for each second spent aloft. */
    static long flight(Player player, State state, long se) {
        int grade = wingsGrade(state);
        if (grade < 0) return se;
        // Aloft: flying on the flight the wings gave, or gliding.
        boolean flying = BattlesuitRules.wingsFly(grade)
                ? player.m_150110_().f_35935_ && BattlesuitRules.marked(player.getPersistentData(), "Flight")
                : player.m_21255_();
        if (!flying) return se;
        long hold = BattlesuitRules.drainPerSecond("spiritual_wings", grade);
        return SuitPoolRules.drawn(se, hold);
    }

    /** Night lens: keeps night vision refreshed while the lens runs (280 ticks left →
     *  a fresh 300), and removes the lens's effect once it stops. */
    static void lens(Player player, boolean runs) {
        CompoundTag data = player.getPersistentData();
        boolean given = BattlesuitRules.marked(data, "Lens");
        MobEffectInstance sight = player.m_21124_(MobEffects.f_19611_);
        // Left is 0 without the effect, so a fresh effect is applied at once.
        int left = sight == null ? 0 : sight.m_19557_();
        if (runs) {
            // The effect is refreshed at 280 ticks or fewer left, so a fresh 300 arrives about
            // every 20 ticks; it is ambient, without particles, and shows its icon.
            if (left <= 280) player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 300, 0, true, false, true));
            if (!given) BattlesuitRules.mark(data, "Lens", true);
            return;
        }
        // Without the Lens mark the effect came from elsewhere and is not touched.
        if (!given) return;
        // lensEnds decides from the remaining duration whether the effect is removed; the mark is
        // cleared either way.
        if (BattlesuitRules.lensEnds(false, true, left)) player.m_21195_(MobEffects.f_19611_);
        BattlesuitRules.mark(data, "Lens", false);
    }

    /** Air paths: starting a sprint on the ground gives a horizontal surge along the look direction. */
    static void dash(Player player, int grade) {
        if (grade < 0) {
            // Dropping the entry means the next time the module comes on starts a new baseline.
            DASHES.remove(player.m_20148_());
            return;
        }
        boolean sprinting = player.m_20142_();
        long now = player.m_9236_().m_46467_();
        long[] state = DASHES.get(player.m_20148_());
        if (state == null) {
            // first tick after the module came on: take the current sprint state as
            // the baseline — a sprint already held does not dash.
            DASHES.put(player.m_20148_(), new long[]{sprinting ? 1L : 0L, Long.MIN_VALUE});
            return;
        }
        // Only on the ground; whether to dash is left to dashes, given the current and last sprint
        // state, the game time and the last dash time.
        if (player.m_20096_() && BattlesuitRules.dashes(sprinting, state[0] != 0L, now, state[1])) {
            net.minecraft.world.phys.Vec3 look = player.m_20154_();
            // The vertical part of the look is dropped so the surge is horizontal; looking
            // straight up or down leaves a zero vector and no dash.
            net.minecraft.world.phys.Vec3 flat = new net.minecraft.world.phys.Vec3(look.f_82479_, 0, look.f_82481_);
            if (flat.m_82556_() > 0) {
                // Example: a dashSpeed of 1.5 adds 1.5 blocks per tick along the flat look
                // direction to the current motion.
                player.m_20256_(player.m_20184_().m_82549_(flat.m_82541_().m_82490_(BattlesuitRules.dashSpeed(grade))));
                // Marking the player hurt makes the server send the changed motion to the client.
                player.f_19864_ = true;
                // Only a dash that actually happened updates the last dash time.
                state[1] = now;
            }
        }
        // The sprint state is recorded every tick so the next tick can see a change.
        state[0] = sprinting ? 1L : 0L;
    }

    /** Recharges the shield at the emitter's rate, paid out of the pool. */
    static long recharge(State state, long se) {
        int grade = state.runningGrade("qi_shield_emitter");
        if (grade < 0) return se;
        CompoundTag tag = state.frame().m_41783_();
        long ceiling = state.shieldCapacity();
        // A stored shield above the current ceiling, as after a realm change, is clamped first.
        long held = BattlesuitRules.clampShield(BattlesuitRules.shield(tag), ceiling);
        // The recharge is limited by the room left under the ceiling, by the realm-scaled rate and
        // by the pool passed in.
        long mended = BattlesuitRules.shieldRecharged(held, ceiling,
                SuitPoolRules.shieldRecharge(BattlesuitRules.shieldRechargePerSecond(grade), state.realm()), se);
        if (mended <= 0) return se;
        BattlesuitRules.setShield(state.frame().m_41784_(), held + mended);
        // The pool pays shieldPrice for the points actually restored, not for the full rate.
        return SuitPoolRules.drawn(se, BattlesuitRules.shieldPrice(mended));
    }

    /** Enhancement rune array: restores the wearer's qi, paid out of the pool; does
     *  nothing on a frame that draws qi. */
    static long enhance(Player player, State state, long se) {
        int grade = state.runningGrade("enhancement_rune_array");
        if (grade < 0 || !(player instanceof ServerPlayer server)) return se;
        if (BattlesuitRules.drawsQi(state.frame().m_41783_())) return se;
        long qiAsSe = SuitPoolRules.cost("enhancement_rune_array",
                BattlesuitRules.drainPerSecond("enhancement_rune_array", grade), state.realm());
        // Checked before anything is restored, so a pool that cannot pay leaves qi unchanged.
        if (!SuitPoolRules.pays(se, qiAsSe)) return se;
        java.util.Optional<CultivationData> found = CultivationCapability.get(player);
        if (found.isEmpty()) return se;
        CultivationData data = found.get();
        long restored = BattlesuitRules.qiRestored(data.getCurrentQi(), data.getMaxQi(),
                BattlesuitRules.enhanceQiPerSecond(grade));
        // A restore of 0 or less costs nothing.
        if (restored <= 0) return se;
        data.setCurrentQi(data.getCurrentQi() + restored);
        try {
            com.teldavo.cultivation.event.CapabilityEvents.syncToClient(server);
        } catch (LinkageError ignored) {}
        // The full cost is charged even when the restore was less than the per-second amount.
        return SuitPoolRules.drawn(se, qiAsSe);
    }

    /** Soundwave unit: outlines the nearest living entities in reach, and clears
     *  the outlines of those no longer sensed. */
    static void sense(Player player, State state) {
        if (!(player instanceof ServerPlayer server)) return;
        {
            int grade = state.runningGrade("soundwave_unit");
            // Ids outlined last second, or an immutable empty set when there are none.
            java.util.Set<Integer> shown = SENSED.getOrDefault(player.m_20148_(), java.util.Set.of());
            java.util.List<Integer> sustained = new java.util.ArrayList<>();
            if (grade >= 0) {
                int range = BattlesuitRules.sensesReach(grade);
                // Distances are compared squared: a range of 16 gives 256.
                double reach = (double) range * range;
                // The box is grown by range in each direction, and the squared-distance test then
                // trims its corners to a sphere.
                java.util.List<net.minecraft.world.entity.LivingEntity> found = player.m_9236_()
                        .m_6443_(net.minecraft.world.entity.LivingEntity.class,
                                player.m_20191_().m_82400_(range),
                                living -> living != player && living.m_6084_() && !living.m_5833_()
                                        && !(living instanceof net.minecraft.world.entity.decoration.ArmorStand)
                                        && living.m_20280_(player) <= reach);
                // Nearest first, so the cap of 500 keeps the closest entities.
                found.sort(java.util.Comparator.comparingDouble(living -> living.m_20280_(player)));
                for (int i = 0; i < found.size() && i < 500; i++) {
                    sustained.add(found.get(i).m_19879_());
                }
            }
            // Entities no longer sensed get a zero-length outline to clear it.
            java.util.Set<Integer> kept = new java.util.HashSet<>(sustained);
            java.util.List<Integer> gone = new java.util.ArrayList<>();
            // Ids that were outlined last second but are not sensed now.
            for (Integer id : shown) if (!kept.contains(id)) gone.add(id);
            // Once the glow packet fails to link, it is not tried again.
            if (!outlineGone) try {
                // A length of 0 clears outlines; the sensed ones are sent with 40 every second, so
                // they stay refreshed while they are sensed.
                if (!gone.isEmpty()) ClientOnlyGlowPacket.send(server, gone, 0);
                if (!sustained.isEmpty()) ClientOnlyGlowPacket.send(server, sustained, 40);
            } catch (LinkageError compat) { outlineGone = true; }
            // Players with nothing sensed keep no map entry.
            if (kept.isEmpty()) SENSED.remove(player.m_20148_());
            else SENSED.put(player.m_20148_(), kept);
        }
    }

    /** Set once the glow packet failed to link. */
    private static volatile boolean outlineGone;
    /** Set once the flight lease handler failed to link, so it is not called again. */
    private static volatile boolean leaseGone;
    /**
     * Asks the cultivation side's flight lease whether it still grants mayfly; after one linking
     * failure it answers false from then on.
     */
    private static boolean leaseSuppliesFlight(ServerPlayer player) {
        if (leaseGone) return false;
        try {
            return FlightAbilityLeaseHandler.passiveLeaseSuppliesMayfly(player);
        } catch (LinkageError changed) {
            leaseGone = true;
            return false;
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops all per-player memory so the maps do not keep players who left; the next login
        // starts with a fresh dash baseline.
        SENSED.remove(event.getEntity().m_20148_());
        DASHES.remove(event.getEntity().m_20148_());
        LAST_SECOND.remove(event.getEntity().m_20148_());
    }

    /** The shield takes the blow first; what it cannot hold goes through. */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        // Only players, and only on the server.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().m_5776_()) return;
        // Damage of the tagged type skips the shield entirely.
        if (event.getSource().m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) return;
        State state = state(player);
        if (state.runningGrade("qi_shield_emitter") < 0) return;
        CompoundTag tag = state.frame().m_41783_();
        // The shield is clamped to the current ceiling before it absorbs anything.
        long held = BattlesuitRules.clampShield(BattlesuitRules.shield(tag), state.shieldCapacity());
        // shieldTakes gives how much of the blow the shield absorbs; the stored shield drops by
        // exactly that, throughShield gives the damage left for the event, and no suit energy is
        // spent.
        long taken = BattlesuitRules.shieldTakes(held, event.getAmount());
        if (taken <= 0) return;
        BattlesuitRules.setShield(state.frame().m_41784_(), held - taken);
        event.setAmount(BattlesuitRules.throughShield(event.getAmount(), taken));
    }

    /** Power rune arrays speed up mining. */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // Builds a full snapshot on every break speed query.
        int grade = state(event.getEntity()).runningGrade("power_rune_array");
        // Scales the speed already set on the event, so earlier changes to it are kept.
        if (grade >= 0) event.setNewSpeed(BattlesuitRules.digSpeed(event.getNewSpeed(), grade));
    }

    /** Lift engine: raises the jump's upward motion, paid per jump out of the pool. */
    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        State state = state(player);
        int grade = state.runningGrade("lift_engine");
        // The jump is boosted only if the pool can pay the lift cost.
        if (grade < 0 || !SuitPoolRules.pays(state.working(),
                BattlesuitRules.liftCost(grade))) return;
        Vec3 motion = player.m_20184_();
        // Only vertical motion is scaled: a liftPercent of 50 turns an upward speed of 0.42 into
        // 0.63.
        player.m_20334_(motion.f_82479_, motion.f_82480_ * (1.0 + BattlesuitRules.liftPercent(grade) / 100.0),
                motion.f_82481_);
        // The motion changes on both sides, but the cost is paid on the server only, so the pool
        // is charged once.
        if (!player.m_9236_().m_5776_()) pay(state, BattlesuitRules.liftCost(grade));
    }

    /** The damper spends SE to cancel the fall; a fall the pool cannot pay hurts
     *  as usual. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // A fall whose landing cost is 0 or less is left alone.
        long cost = BattlesuitRules.landingCost(event.getDistance());
        if (cost <= 0) return;
        State state = state(player);
        if (state.runningGrade("landing_damper") < 0 || !SuitPoolRules.pays(state.working(), cost)) return;
        // Paid on the server only, while the fall is cancelled on both sides.
        if (!player.m_9236_().m_5776_()) pay(state, cost);
        event.setCanceled(true);
    }

    /** Adds the frame's shield and pool lines right after its SE (or no-reactor) line. */
    private static void frameLines(Player player, ItemStack frame, List<Component> lines) {
        String id = "teldavo_black_tech";
        CompoundTag tag = frame.m_41783_();
        // Uses the realm of the player viewing the tooltip.
        int realm = realmNumber(player);
        java.util.List<Component> adds = new ArrayList<>();
        long cap = SuitPoolRules.shieldPoints(BattlesuitRules.shieldCapacity(tag), realm);
        // No shield line when the scaled capacity is 0.
        if (cap > 0) adds.add(Component.m_237110_("tooltip." + id + ".battlesuit.shield",
                new Object[]{MachineMenu.figure(BattlesuitRules.clampShield(BattlesuitRules.shield(tag), cap)), MachineMenu.figure(cap)})
                .m_130940_(ChatFormatting.AQUA));
        if (BattlesuitRules.reactorCapacity(tag) > 0) adds.add(SuitMenu.poolLine(ownPool(player, tag),
                BattlesuitRules.se(tag), realm).m_130940_(ChatFormatting.GREEN));
        // The lines go at the end of the tooltip when neither anchor line is found.
        int at = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            // Matched by translation key; the first match wins.
            if (lines.get(i).m_214077_() instanceof TranslatableContents c
                    && (c.m_237508_().equals("tooltip." + id + ".battlesuit.se")
                        || c.m_237508_().equals("tooltip." + id + ".battlesuit.no_reactor"))) { at = i + 1; break; }
        }
        lines.addAll(at, adds);
    }

    /** One line per powered socket this piece fills and whether its module runs or
     *  waits; the helmet also shows its air. */
    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        int piece = BattlesuitArmorItem.pieceOf(stack);
        if (player == null || piece < 0) return;
        List<Component> lines = event.getToolTip();
        String id = "teldavo_black_tech";
        // Identity check: only the exact stack in the matching slot counts as worn.
        boolean worn = player.m_6844_(SLOTS[piece]) == stack;
        // Piece 1 is the frame.
        if (piece == 1) frameLines(player, stack, lines);
        if (piece == 0) {
            int stored = BattlesuitRules.airSeconds(stack.m_41783_());
            // A helmet shows air when it holds some or has an air processor fitted.
            boolean tank = stored > 0 || BattlesuitRules.airProcessorGrade(stack.m_41783_()) >= 0;
            // Tank capacity comes from the worn frame, so an unworn helmet has none.
            int cap = worn ? state(player).tankCapacity() : 0;
            // A worn helmet with a tank shows stored air against capacity; worn without a tank,
            // stored air in gray; unworn with air, stored air only.
            if (worn && cap > 0) lines.add(Component.m_237110_("tooltip." + id + ".battlesuit.air",
                    new Object[]{BattlesuitRules.clock(stored), BattlesuitRules.clock(cap)}).m_130940_(ChatFormatting.AQUA));
            else if (worn && tank) lines.add(Component.m_237110_("tooltip." + id + ".battlesuit.air_no_tank",
                    new Object[]{BattlesuitRules.clock(stored)}).m_130940_(ChatFormatting.DARK_GRAY));
            else if (tank) lines.add(Component.m_237110_("tooltip." + id + ".battlesuit.air_held",
                    new Object[]{BattlesuitRules.clock(stored)}).m_130940_(ChatFormatting.AQUA));
        }
        if (!worn) return; // socket lines only for worn pieces
        State state = state(player);
        // Lists only powered sockets of this piece that have a module fitted; whether each runs or
        // waits comes from the snapshot.
        for (int i = 0; i < BattlesuitRules.socketCount(); i++) {
            if (BattlesuitRules.socketPiece(i) != piece) continue;
            if (!BattlesuitRules.powered(BattlesuitRules.socketKind(i))) continue;
            if (state.module(i).m_41619_()) continue;
            boolean runs = state.running()[i];
            lines.add(Component.m_237110_("tooltip." + id + ".battlesuit." + (runs ? "runs" : "waits"),
                    new Object[]{Component.m_237115_("socket." + id + "." + BattlesuitRules.socketName(i))})
                    .m_130940_(runs ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        }
    }
}
