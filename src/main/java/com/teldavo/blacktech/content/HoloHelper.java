/*
 * Runs the artifact spirit that a holo projector can hold, on both server and client. The
 * projector calls second once per second on the server. That call decides whether the spirit is
 * awake, rebuilds the list of spirit-less nodes it watches, takes one combined reading over every
 * sight, and speaks alert lines when HelperRules allows. Chat hails enter through heard, which
 * sets speakingAt and speakingToward so that say voices the answer from the node that was hailed.
 * Every change that the client or the save must see goes through projector.helperChanged.
 * writeSent and readSent carry a small mirror of the look, name and facing to the client.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.TeldavoBlackTech;
import com.teldavo.blacktech.config.HelperConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The artifact spirit a projector can shelter.
 *
 * <p>It rests in the projector's one slot, watches the projector's sight and the network of
 * nodes it stands in for, and answers chat hails by name.
 */
public final class HoloHelper {
    /**
     * Key of the compound that writeSent adds to the projector's sync tag and readSent reads back.
     */
    static final String TAG = "Helper";

    /** The slot, written flat as an ItemStackHandler. */
    private static final String SLOT_ITEMS = "Items";
    /** The voice and look chosen by hail. */
    private static final String TAG_VOICE = "Voice";
    /**
     * Used both in the save and in the client sync tag, so it holds the look index in both places.
     */
    private static final String TAG_LOOK = "Look";
    /** The owner and the players it was told to welcome. */
    private static final String TAG_OWNER = "Owner";
    /**
     * List of compounds, each holding TAG_ID and TAG_NAME. It is left out of the save when nobody
     * has been welcomed.
     */
    private static final String TAG_WELCOME = "Welcome";
    /**
     * The welcomed player's UUID inside one welcome list entry; entries without it are skipped on
     * load.
     */
    private static final String TAG_ID = "Id";
    /**
     * Used for the welcomed player's stored name in the save, and for the shown name in the client
     * sync tag.
     */
    private static final String TAG_NAME = "Name";
    /** What the client is told about the helper it shows. */
    private static final String TAG_AWAKE = "Awake";
    /**
     * Facing in whole degrees; readSent folds it into 0..359.
     */
    private static final String TAG_FACING = "Facing";

    /** Items tagged as spirits, besides the mod's own. */
    public static final TagKey<Item> ARTIFACT_SPIRITS = ItemTags.create(new ResourceLocation("forge", "artifact_spirits"));

    /**
     * The projector this spirit lives in. Its position, sight, energy payment and change
     * notifications all go through it.
     */
    private final HoloProjectorBlockEntity projector;

    /**
     * The single slot. A limit of 1 and the isSpirit check mean it holds at most one spirit item.
     */
    private final ItemStackHandler spirit = new ItemStackHandler(1) {
        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return isSpirit(stack);
        }
    };

    // --- chosen by hail, saved ---
    private int voice = 0;
    /**
     * Index into HelperRules.LOOKS. It is cycled by hail and passed through HelperRules.look on
     * load.
     */
    private int look = 0;

    /** The player who first set a spirit here. */
    private java.util.UUID owner;
    /** The players it was told to welcome, by id and name. */
    private final java.util.Map<java.util.UUID, String> welcome = new java.util.LinkedHashMap<>();

    // --- live, never saved ---
    /** Holds a spirit, leads, runs and was paid this second. */
    private boolean awake;
    /** Server-side: the way it faces, degrees. */
    private int facing;

    /** When each line was last spoken, in game time. */
    private final long[] spoken = new long[7];
    /**
     * Each flag is the previous second's alert state for that line, so HelperRules.speaks can
     * compare the old state with the new one.
     */
    private final boolean[] wasAmiss = new boolean[7];
    /** Last second's counts; a rise needs two readings. */
    private int stoppedBefore = -1;
    /**
     * Minus one means no earlier reading exists. set resets both counters, so the first second
     * after a spirit is placed only records counts and can never report a rise.
     */
    private int missingBefore = -1;
    /** A door in its sight, or in a node it stands in for, was just opened. */
    private boolean doorOpened;
    /** The last reading and the network — built when awake, never saved. */
    private Reading reading = Reading.NONE;
    private final java.util.List<BlockPos> network = new java.util.ArrayList<>();
    /**
     * Counts down once per awake second. It starts at zero, so the first awake second rebuilds the
     * network at once.
     */
    private int networkClock;
    /** The node whose light is voicing him this word, if it isn't his own. */
    private HoloProjectorBlockEntity speakingAt;
    /** Where he turns to face while speaking. Never saved. */
    private Vec3 speakingToward;
    /** Lent awake by another node's helper until this game time. Never saved. */
    private long visitUntil = Long.MIN_VALUE;
    /**
     * The visiting state seen in the last second. second compares it with HelperRules.visiting so
     * that helperChanged fires only when it flips.
     */
    private boolean visited;
    /**
     * The look, facing and name lent by the speaking helper through visit. They are shown only
     * while this node holds no spirit of its own.
     */
    private int visitLook;
    /**
     * Facing in degrees that the lending helper computed toward its listener from this node's
     * standing point.
     */
    private int visitFacing;
    /**
     * Starts empty and is overwritten by every visit call.
     */
    private String visitName = "";
    /** Client mirror, set by readSent. */
    private boolean shownAwake;
    /**
     * Client-side values set only by readSent and read by the public shown getters.
     */
    private int shownLook;
    /**
     * Kept in 0..359 by the floorMod in readSent.
     */
    private int shownFacing;
    /**
     * Defaults to the same name that name() returns when the spirit has no custom name.
     */
    private String shownName = "Ling";

    /**
     * Built by its projector, which passes itself in so the spirit can pay, notify and locate
     * through it.
     */
    HoloHelper(HoloProjectorBlockEntity projector) {
        this.projector = projector;
        // Starting every line at the smallest long means the repeat interval can never hold back
        // the first time a line is spoken.
        java.util.Arrays.fill(spoken, Long.MIN_VALUE);
    }

    // ===== the spirit =====

    /** Whether a stack may rest in the slot. */
    public static boolean isSpirit(ItemStack stack) {
        // True for the mod's own spirit item, or for any non-empty stack carrying the
        // artifact_spirits tag; the && binds before the ||.
        return ArtifactSpiritItem.is(stack) || !stack.m_41619_() && stack.m_204117_(ARTIFACT_SPIRITS);
    }

    public boolean holds() {
        // Awake, saved and sent state all depend on this check of slot 0.
        return !spirit.getStackInSlot(0).m_41619_();
    }

    ItemStackHandler slot() {
        // Exposes the handler itself, so inserts through it still pass isItemValid and the limit
        // of one.
        return spirit;
    }

    /** What it answers to: the held stack's custom name, else the default. */
    public String name() {
        // A custom name is stripped of surrounding whitespace. A name that is blank after
        // stripping falls back to the default, so the helper is never hailed by an empty name.
        ItemStack held = spirit.getStackInSlot(0);
        if (!held.m_41619_() && held.m_41788_()) {
            String given = held.m_41786_().getString().strip();
            if (!given.isEmpty()) return given;
        }
        return "Ling";
    }

    /**
     * Index into HelperRules.VOICES; it is also sent with each speech packet.
     */
    public int voice() {
        return voice;
    }

    public int look() {
        return look;
    }

    /**
     * The server-side state from the last second, not the client mirror.
     */
    public boolean awake() {
        return awake;
    }

    /**
     * Refuses when a spirit is already held or the stack is not a spirit, leaving the stack
     * untouched. Otherwise it places a single item taken from the stack. It returns whether
     * anything was placed.
     */
    boolean set(ItemStack stack, Player player) {
        if (holds() || !isSpirit(stack)) return false;
        this.spirit.setStackInSlot(0, stack.m_41620_(1));
        // Ownership is set only the first time. Later sets keep the original owner, even after the
        // spirit has been taken out and another put in.
        if (this.owner == null) this.owner = player.m_20148_();
        // Faces the player from this projector's standing point at the moment of setting, using
        // the same HelperRules.facing as every later turn.
        facing = HelperRules.facing(player.m_20185_() - middle().f_82479_, player.m_20189_() - middle().f_82481_); // faces the one who set it
        stoppedBefore = missingBefore = -1; // a fresh judgment — nothing stopped yet, nothing missing yet
        projector.helperChanged();
        return true;
    }

    // ===== the binding =====

    /** Whether a spirit answers to {@code player} here — the owner, a welcomed player, or an ally of the online owner. */
    boolean welcomes(Player player) {
        // The owner or any stored welcome id is accepted at once, without looking up whether
        // anyone is online.
        var id = player.m_20148_();
        if (id.equals(owner) || welcome.containsKey(id)) return true;
        // An ally of the owner, while the owner is online.
        if (owner != null && player.m_9236_() instanceof ServerLevel level) {
            // The owner is looked up among the server's online players. When the owner is offline
            // the lookup gives null and the ally path refuses.
            var keeper = level.m_7654_().m_6846_().m_11259_(owner);
            return keeper != null && player.m_7307_(keeper);
        }
        return false;
    }

    /**
     * Empties the slot and hands the spirit back to the caller. Owner, welcome list, voice and
     * look stay on the projector.
     */
    ItemStack take() {
        ItemStack out = spirit.getStackInSlot(0);
        spirit.setStackInSlot(0, ItemStack.f_41583_);
        // Falls asleep at once instead of waiting for the next second, so the sync triggered below
        // already shows no awake spirit.
        awake = false;
        // The name is a hover name and travels on the stack; the voice, the look and the binding stay here.
        projector.helperChanged();
        return out;
    }

    /**
     * Called once a second on the server. The visiting flag is updated first, even while asleep,
     * so a spirit-less node still shows and drops a lent helper on time.
     */
    void second(ServerLevel level) {
        boolean visiting = HelperRules.visiting(level.m_46467_(), visitUntil);
        if (visiting != visited) {
            visited = visiting;
            projector.helperChanged();
        }
        boolean was = awake;
        // The && chain short-circuits, so payHelper is attempted only when a spirit is held, the
        // projector leads and it is running. No energy is drawn otherwise. A failed payment alone
        // is enough to put the spirit to sleep for this second.
        awake = holds() && projector.leads() && projector.running()
                && projector.payHelper(HelperRules.draw(projector.grade()));
        if (awake != was) {
            projector.helperChanged();
            if (awake) say(level, 7, null);
        }
        if (!awake) {
            doorOpened = false;             // a door opened while he sleeps is not his door
            // The network is dropped while asleep. Waking rebuilds it at once, because
            // networkClock is reset to zero here.
            network.clear();
            networkClock = 0;
            return;
        }
        if (--networkClock <= 0) {
            // Rejoins every 10 awake seconds. In the seconds between, the saved positions are
            // reused and sights skips nodes that are gone.
            networkClock = 10;
            join(level);
        }

        reading = read(level);
        long now = level.m_46467_();
        int repeat = HelperConfig.repeatSeconds();
        // amiss() fills only slots 0 to 3. Slots 4 to 6 are set here because they need the counts
        // from the last second and the door flag. For example, stopped readings of 2 and then 3
        // set slot 4 this second, while 3 and then 3 leave it false.
        boolean[] amiss = reading.amiss();
        amiss[4] = stoppedBefore >= 0 && reading.stopped > stoppedBefore;
        amiss[5] = missingBefore >= 0 && reading.missing > missingBefore;
        amiss[6] = doorOpened;          // a door was opened
        stoppedBefore = reading.stopped;
        missingBefore = reading.missing;
        doorOpened = false;

        // Each line speaks when its config allows it and HelperRules says so.
        for (int line = 0; line < 7; line++) {
            boolean speaks = HelperConfig.speaks(line)
                    && HelperRules.speaks(amiss[line], wasAmiss[line], now, spoken[line], repeat);
            wasAmiss[line] = amiss[line];
            if (!speaks) continue;
            spoken[line] = now;
            // Only the intruder line is voiced from the node that saw the nearest intruder. Every
            // other line speaks from the spirit's own projector.
            if (line == 0 && reading.intruderAt != null) {
                // He speaks from the node that saw the nearest intruder, facing it.
                speakingAt = reading.seenBy;
                speakingToward = reading.intruderAt;
            }
            say(level, line, null);
            speakingAt = null;
            speakingToward = null;
        }
    }

    /**
     * The nodes he stands in for: other leading projectors without a spirit of their own that are
     * wired to him or within reach, at most 20.
     */
    private void join(ServerLevel level) {
        // Rebuilt from nothing on every join. A node that gained a spirit, stopped leading or
        // moved away drops out.
        network.clear();
        BlockPos home = projector.m_58899_();
        java.util.Set<BlockPos> wired = wired(level, projector);
        int reach = HelperConfig.networkReach();
        for (HoloProjectorBlockEntity other : HoloWatch.loadedIn(level)) {
            // Skips this projector, removed ones, ones that don't lead, and ones with a spirit of
            // their own, so two spirits never watch each other's node.
            if (other == projector || other.m_58901_() || !other.leads() || other.helper().holds()) continue;
            BlockPos at = other.m_58899_();
            // HelperRules.joins makes the choice from whether the node is wired in, its distance
            // from home, and the configured reach.
            if (!HelperRules.joins(wired.contains(at), at.m_123331_(home), reach)) continue;
            // The size is checked before adding, so the network never holds more than 20 nodes.
            // Later candidates are not considered at all.
            if (network.size() >= 20) break;
            network.add(at.m_7949_());
        }
    }

    /**
     * The projector leads the wires reach from {@code home}'s own face, searching at most 200 wires.
     */
    private static java.util.Set<BlockPos> wired(ServerLevel level, HoloProjectorBlockEntity home) {
        // found collects lead positions of projectors touched by the wire graph. seen is the
        // visited set for wire blocks and also serves as the search cap.
        java.util.Set<BlockPos> found = new java.util.HashSet<>();
        java.util.Set<BlockPos> seen = new java.util.HashSet<>();
        java.util.ArrayDeque<BlockPos> queue = new java.util.ArrayDeque<>();
        // The cells of home's own face; a wire may touch any of them.
        java.util.Set<BlockPos> own = new java.util.HashSet<>();
        // The face covers surfaceWidth by surfaceDepth cells running in +x and +z from the
        // projector's position. For example, width 3 and depth 2 gives six cells.
        for (int u = 0; u < home.surfaceWidth(); u++)
            for (int v = 0; v < home.surfaceDepth(); v++)
                own.add(home.m_58899_().m_7918_(u, 0, v));
        for (BlockPos glass : own)
            for (Direction side : Direction.values()) {
                BlockPos next = glass.m_121945_(side);
                // Own cells are excluded so the walk never treats home's own face as a neighbour.
                // Unloaded positions are skipped so the search never reaches into unloaded chunks.
                if (own.contains(next) || !level.m_46749_(next)) continue;
                // Only wires next to the face seed the walk. A projector merely adjacent to home's
                // face, with no wire in between, is not found.
                if (level.m_8055_(next).m_60734_() instanceof WireBlock && seen.add(next)) queue.add(next);
            }
        // Breadth-first over wires. It stops when the queue empties or once more than 200 wire
        // positions have been seen.
        while (!queue.isEmpty() && seen.size() <= 200) {
            BlockPos cable = queue.poll();
            for (Direction side : Direction.values()) {
                BlockPos next = cable.m_121945_(side);
                if (own.contains(next) || !level.m_46749_(next)) continue;
                if (level.m_7702_(next) instanceof HoloProjectorBlockEntity touched) {
                    // A touched projector is recorded by its lead's position, not its own. join
                    // compares against the positions of other projectors it loads, so only those
                    // match.
                    found.add(touched.lead().m_7949_());
                } else if (level.m_8055_(next).m_60734_() instanceof WireBlock && seen.add(next.m_7949_())) {
                    queue.add(next.m_7949_());
                }
            }
        }
        return found;
    }

    /** The nodes whose light reaches: his own first, then every networked node that holds no spirit. */
    private java.util.List<HoloProjectorBlockEntity> sights(ServerLevel level) {
        java.util.List<HoloProjectorBlockEntity> out = new java.util.ArrayList<>();
        // The spirit's own projector is always first, so its sight is read even when the network
        // is empty.
        out.add(projector);
        for (BlockPos at : network) {
            HoloProjectorBlockEntity node = HoloJoin.at(level, at);
            // A stored position whose node is no longer found, or has since gained a spirit, is
            // skipped for this reading only. The next join removes it.
            if (node != null && !node.helper().holds()) out.add(node);
        }
        return out;
    }

    /** Whether this awake helper stands in for the node at {@code at}. */
    boolean serves(BlockPos at) {
        // A sleeping spirit serves nothing, even though its network list is cleared only on the
        // next second.
        return awake && network.contains(at);
    }

    /** The helper standing in for this node, if any. */
    static HoloHelper serving(net.minecraft.world.level.Level level, BlockPos node) {
        // Scans every loaded projector, and the first one whose spirit serves the node wins.
        for (HoloProjectorBlockEntity other : HoloWatch.loadedIn(level))
            if (!other.m_58901_() && other.helper().serves(node)) return other.helper();
        return null;
    }

    /**
     * Lent awake: this node shows another helper's look, facing and name until {@code until}.
     */
    void visit(int look, int facing, String name, long until) {
        visitLook = look;
        visitFacing = facing;
        visitName = name;
        visitUntil = until;
        visited = true;
        projector.helperChanged();
    }

    // ===== the door =====

    /**
     * Notes an opened door: for this helper if it holds a spirit, else for the helper standing in
     * for this node.
     */
    void touched(BlockState state) {
        // The state must carry the boolean property and have it set to true. Anything else,
        // including a closing door, is ignored.
        if (!state.m_61138_(BlockStateProperties.f_61446_) || !state.m_61143_(BlockStateProperties.f_61446_)) return;
        if (!(state.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock)
                && !(state.m_60734_() instanceof SlidingDoorBlock)
                && !(state.m_60734_() instanceof PoweredDoorBlock)) return;
        // A spirit-holding projector flags itself even while asleep, but second clears the flag on
        // every sleeping second.
        if (holds()) {
            doorOpened = true;
        } else if (projector.m_58904_() != null) {
            // Hands the flag to whichever awake spirit currently serves this node. If none does,
            // the opening is dropped.
            HoloHelper serving = serving(projector.m_58904_(), projector.m_58899_());
            if (serving != null) serving.doorOpened = true;
        }
    }

    // ===== the read — one pass over the sights =====

    /** One second's reading: the numbers and the incidents. */
    record Reading(
            int intruders,
            Vec3 intruderAt,
            HoloProjectorBlockEntity seenBy,
            int rooms,
            int lowestOxygen,
            int energyPercent,
            boolean energyLow,
            String lowQiName,
            int lowQiPercent,
            int working,
            int stopped,
            int missing,
            boolean oxygenLow
    ) {
        /**
         * Neutral values: 100 for oxygen, energy and qi, nothing amiss. Code reading reading
         * before the first awake second gets these.
         */
        static final Reading NONE = new Reading(0, null, null, 0, 100, 100, false, "", 100, 0, 0, 0, false);

        boolean[] amiss() {
            // Only the four alerts that a single reading can decide are filled here. Slots 4 to 6
            // are left false for the caller.
            boolean[] out = new boolean[7];
            out[0] = intruders > 0;
            out[1] = oxygenLow;
            out[2] = energyLow;
            out[3] = !lowQiName.isEmpty();
            return out;
        }
    }

    /**
     * Walks every sight once and merges them into one Reading. Entity, detector and machine totals
     * are summed, and the intruder, the lowest oxygen and the low-qi player are chosen across all
     * sights.
     */
    private Reading read(ServerLevel level) {
        int intruders = 0;
        Vec3 intruderAt = null;
        HoloProjectorBlockEntity seenBy = null;
        String lowQiName = "";
        int lowQiPercent = 100;
        int qiShare = HelperConfig.qiShare();

        int rooms = 0;
        int lowest = 100;

        int working = 0;
        int stopped = 0;
        int missing = 0;
        long stored = 0;
        long capacity = 0;

        // Each living entity counts once across every sight that sees it.
        java.util.Set<Integer> counted = new java.util.HashSet<>();
        for (HoloProjectorBlockEntity sight : sights(level)) {
            AABB box = sight.sight();
            // The middle of this sight's block, used to pick the nearest intruder relative to the
            // node that saw it.
            Vec3 middle = Vec3.m_82512_(sight.m_58899_());

            // Intruders, the nearest of them, and the first welcomed player low on qi.
            for (LivingEntity entity : level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_)) {
                // The entity's numeric id is the key, so an entity seen by overlapping sights is
                // counted only under the first one that sees it.
                if (!counted.add(entity.m_19879_())) continue;
                boolean player = entity instanceof Player;
                boolean welcome = player && welcomes((Player) entity);
                // HelperRules.intruder receives whether it is a player, a welcomed player, a
                // spectating player, or an Enemy. Non-players can never be welcomed.
                if (HelperRules.intruder(player, welcome, player && entity.m_5833_(), entity instanceof net.minecraft.world.entity.monster.Enemy)) {
                    intruders++;
                    if (intruderAt == null || entity.m_20182_().m_82557_(middle) < intruderAt.m_82557_(middle)) {
                        intruderAt = entity.m_20182_();
                        // seenBy follows intruderAt, so say can speak from the sight whose
                        // intruder was picked.
                        seenBy = sight;
                    }
                    // An intruder is never checked for low qi.
                    continue;
                }
                // Only the first welcomed player found low on qi is reported. Later low players in
                // the same reading are ignored.
                if (welcome && lowQiName.isEmpty()) {
                    long[] qi = qiOf((Player) entity);
                    if (qi != null && HelperRules.low(qi[0], qi[1], qiShare)) {
                        lowQiName = entity.m_7755_().getString();
                        lowQiPercent = HelperRules.percent(qi[0], qi[1]);
                    }
                }
            }

            // The rooms the oxygen detectors in the box report.
            for (BlockEntity entity : blockEntities(level, box)) {
                if (entity instanceof OxygenDetectorBlockEntity detector) {
                    var face = detector.face();
                    // Detectors with any other verdict are skipped entirely, so they neither count
                    // a room nor lower the minimum.
                    if (face.verdict() != 0 && face.verdict() != 1) continue; // only verdicts 0 and 1 count as rooms
                    rooms++;
                    // lowest starts at 100, so it only goes down when a counted detector reports
                    // less than 100.
                    lowest = Math.min(lowest, face.oxygen());
                }
            }
            // The machine counts: working, stopped, missing.
            int[] state = sight.helperCounts();
            // helperCounts is read as working, stopped and missing in that order and summed over
            // all sights.
            working += state[0];
            stopped += state[1];
            missing += state[2];
            // Stored and capacity are summed as longs before the percent is taken. For example,
            // 100 of 400 plus 200 of 600 gives one figure for 300 of 1000 instead of an average of
            // two percents.
            stored += sight.stored();
            capacity += sight.capacity();
        }

        // Oxygen is low only when at least one room was counted. With no detectors, lowest stays
        // 100 and the alarm cannot fire.
        return new Reading(
                intruders, intruderAt, seenBy,
                rooms, lowest,
                HelperRules.percent(stored, capacity),
                HelperRules.low(stored, capacity, HelperConfig.energyShare()),
                lowQiName, lowQiPercent,
                working, stopped, missing,
                rooms > 0 && lowest < HelperConfig.oxygenShare()
        );
    }

    /** Current and maximum qi, or null when there is no cultivation data. */
    static long[] qiOf(Player player) {
        // Returns a pair of current qi then maximum qi. It returns null when the player has no
        // cultivation data, and answer then treats both as zero.
        try {
            Optional<CultivationData> data = CultivationCapability.get(player);
            if (data.isEmpty()) return null;
            return new long[]{data.get().getCurrentQi(), data.get().getMaxQi()};
        } catch (LinkageError gone) {
            // The cultivation capability changed under us – the low-qi line simply never speaks then.
            return null;
        }
    }

    /** The block entities inside a box — walks the loaded chunks it covers. */
    private static java.util.List<BlockEntity> blockEntities(ServerLevel level, AABB box) {
        java.util.List<BlockEntity> out = new java.util.ArrayList<>();
        // Block coordinates are floored before the shift by 4, which turns them into 16-block
        // chunk coordinates. This keeps negatives right: -0.5 floors to -1 and lands in chunk -1,
        // whereas truncating would give chunk 0.
        int x0 = (int) Math.floor(box.f_82288_) >> 4, x1 = (int) Math.floor(box.f_82291_) >> 4;
        int z0 = (int) Math.floor(box.f_82290_) >> 4, z1 = (int) Math.floor(box.f_82293_) >> 4;
        for (int cx = x0; cx <= x1; cx++) for (int cz = z0; cz <= z1; cz++) {
            // Unloaded chunks are skipped, so their block entities are never loaded just to be
            // read.
            if (!level.m_7232_(cx, cz)) continue;
            LevelChunk chunk = level.m_6325_(cx, cz);
            for (BlockEntity entity : chunk.m_62954_().values()) {
                // A block entity counts when the centre of its block lies inside the box.
                if (box.m_82390_(Vec3.m_82512_(entity.m_58899_()))) out.add(entity);
            }
        }
        return out;
    }

    // ===== hail =====

    /** A chat hail by name, heard at node {@code at}. */
    boolean heard(ServerPlayer player, String said, HoloProjectorBlockEntity at) {
        // An ask of -2 is refused first, then a sleeping spirit, then a hail from outside a server
        // level. A false return tells the caller the hail went unanswered.
        HelperRules.Asked asked = HelperRules.heard(said, name());
        if (asked.ask() == -2 || !awake || !(player.m_9236_() instanceof ServerLevel level)) return false;
        // Only at his own node or one he stands in for.
        if (at != projector && !serves(at.m_58899_())) return false;
        // He answers from the node that hailed him — its room, its light.
        speakingAt = at;
        speakingToward = player.m_20182_();
        try {
            // The finally clears the redirect even if answer throws, so later alert lines do not
            // speak from the hailed node or turn toward the player.
            answer(level, player, asked);
        } finally {
            speakingAt = null;
            speakingToward = null;
        }
        return true;
    }

    private void answer(ServerLevel level, ServerPlayer player, HelperRules.Asked asked) {
        if (!welcomes(player)) {
            say(level, 15, null);
            return;
        }
        // Reads afresh so a hail reports the present, not what the last second saw.
        reading = read(level);
        switch (asked.ask()) {
            // HelperRules.answer picks the line for these asks, with no figures from here.
            case -3, -1 -> say(level, HelperRules.answer(asked.ask(), false), null);
            case 0 -> {
                boolean[] amiss = reading.amiss();
                int line = HelperRules.status(amiss);
                say(level, line, line == 8
                        ? new Object[]{figure(reading.working), figure(reading.energyPercent)} : null);
            }
            case 1 -> say(level, HelperRules.answer(1, reading.oxygenLow),
                    reading.oxygenLow ? null : new Object[]{figure(reading.rooms), figure(reading.lowestOxygen)});
            case 2 -> say(level, HelperRules.answer(2, reading.energyLow), null);
            case 3 -> {
                long[] held = qiOf(player);
                // Uses the asking player's own qi, not the reading's low-qi player. With no data,
                // 0 of 0 is passed to HelperRules.low.
                long qi = held == null ? 0 : held[0];
                long most = held == null ? 0 : held[1];
                boolean low = HelperRules.low(qi, most, HelperConfig.qiShare());
                say(level, HelperRules.answer(3, low),
                        low ? new Object[]{player.m_7755_().getString(), figure(HelperRules.percent(qi, most))}
                            : new Object[]{figure(qi), figure(most)});
            }
            case 4 -> say(level, HelperRules.answer(4, reading.intruders > 0), null);
            case 5 -> lights(level);
            case 6 -> {
                int named = HelperRules.voiceNamed(asked.rest());
                // A voice named in the rest of the hail is used. If none is named, the voice steps
                // to the next one after the current.
                voice = named >= 0 ? named : HelperRules.nextVoice(voice);
                projector.helperChanged();
                say(level, 16, new Object[]{Component.m_237115_(word("voice", HelperRules.VOICES[voice]))});
            }
            case 7 -> {
                // Always cycles. Unlike voice, a look cannot be chosen by name.
                look = HelperRules.nextLook(look);
                projector.helperChanged();
                say(level, 17, new Object[]{Component.m_237115_(word("look", HelperRules.LOOKS[look]))});
            }
            case 8 -> welcome(level, HelperRules.firstWord(asked.rest()));
            case 9 -> forget(level, HelperRules.firstWord(asked.rest()));
            default -> say(level, 15, null);
        }
    }

    // ===== lights =====

    /** Switches every qi light in its own sight, at most 100: on if any is dark, else off. */
    private void lights(ServerLevel level) {
        AABB box = projector.sight();
        java.util.List<BlockPos> found = new java.util.ArrayList<>();
        boolean anyDark = false;
        // The box's upper bounds are exclusive, so one is taken off each to get the last block
        // inside.
        for (BlockPos pos : BlockPos.m_121976_((int) box.f_82288_, (int) box.f_82289_, (int) box.f_82290_,
                (int) box.f_82291_ - 1, (int) box.f_82292_ - 1, (int) box.f_82293_ - 1)) {
            if (!level.m_46749_(pos)) continue; // only what is loaded
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof com.teldavo.blacktech.content.QiLightBlock)) continue;
            found.add(pos.m_7949_());
            if (!state.m_61143_(com.teldavo.blacktech.content.QiLightBlock.LIT)) anyDark = true;
            // The cap is checked after adding, so exactly 100 lights at most are collected.
            if (found.size() >= 100) break;
        }
        // Switching happens in a second pass, once anyDark is known for all found lights.
        // Switching during the scan would decide early lights before later dark ones had been
        // seen.
        for (BlockPos pos : found) {
            BlockState state = level.m_8055_(pos);
            // The block is checked again, since the position is re-read and only light blocks are
            // switched.
            if (state.m_60734_() instanceof com.teldavo.blacktech.content.QiLightBlock light) {
                light.qiSwitch(level, pos, state, anyDark);
            }
        }
        say(level, anyDark ? 13 : 14, new Object[]{figure(found.size())});
    }

    // ===== welcome and forget =====

    /** Welcomes an online player by name, at most 20. */
    private void welcome(ServerLevel level, String asked) {
        // An empty name is refused without a lookup. Otherwise only a player online under that
        // exact name is found.
        ServerPlayer named = asked.isEmpty() ? null : level.m_7654_().m_6846_().m_11255_(asked);
        // With 20 entries, any new welcome is refused, including one for a player already on the
        // list.
        if (named == null || welcome.size() >= 20) {
            say(level, 15, null);
            return;
        }
        // Stores the name from the player's profile rather than the typed text. Re-welcoming the
        // same player replaces the stored name and keeps their place in the order.
        welcome.put(named.m_20148_(), named.m_36316_().getName());
        projector.helperChanged();
        say(level, 18, new Object[]{named.m_36316_().getName()});
    }

    /** Forgets a welcomed player by name, ignoring case. */
    private void forget(ServerLevel level, String asked) {
        String lower = asked.toLowerCase(java.util.Locale.ROOT);
        java.util.UUID gone = null;
        // Every entry is scanned and the last match is kept, so with two entries stored under the
        // same name in different cases, the later one is forgotten.
        for (var entry : welcome.entrySet()) if (entry.getValue().toLowerCase(java.util.Locale.ROOT).equals(lower)) gone = entry.getKey();
        if (gone == null) {
            say(level, 15, null); // it only knows who it was told of
            return;
        }
        // The reply uses the name as stored, not as typed.
        String name = welcome.remove(gone);
        projector.helperChanged();
        say(level, 19, new Object[]{name});
    }

    // ===== speech — every line is a lang key with args =====

    private void say(ServerLevel level, int line, Object[] figures) {
        // Given figures win. Otherwise figuresFor builds them from the last reading.
        Object[] args = figures != null ? figures : figuresFor(line);
        int loudness = HelperConfig.loudness();
        boolean words = HelperConfig.wordsInChat();
        // Falls back to the spirit's own projector when no redirect is set or the redirected node
        // has been removed.
        HoloProjectorBlockEntity at = speakingAt != null && !speakingAt.m_58901_() ? speakingAt : projector;
        Vec3 middle = standsAt(at);

        // He faces the one he speaks to — on his own node directly, on another by lending it his look
        // and turn for a moment (visit).
        if (speakingToward != null) {
            // This angle is measured from the speaking node's standing point, not from the
            // spirit's home, so a lent facing points at the listener from where that node shows
            // the helper.
            int toward = HelperRules.facing(speakingToward.f_82479_ - middle.f_82479_, speakingToward.f_82481_ - middle.f_82481_);
            if (at == projector) faceToward(speakingToward);
            else at.helper().visit(look, toward, name(), level.m_46467_() + 400L);
        }

        // Compared against each player's distance measure from the speaking point. Players beyond
        // it neither hear the sound nor see the chat line.
        double reach = 900.0;
        // The chat line is the spirit's name in aqua brackets, followed by the white translated
        // text of this line with its arguments.
        net.minecraft.network.chat.MutableComponent said = Component.m_237113_("[" + name() + "] ")
                .m_130940_(net.minecraft.ChatFormatting.AQUA)
                .m_7220_(Component.m_237110_("chat.teldavo_black_tech.helper." + HelperRules.LINES[line], args)
                        .m_130940_(net.minecraft.ChatFormatting.WHITE));

        TeldavoBlackTech.LOGGER.debug("[{}] the helper {} speaks {} at {}",
                "teldavo_black_tech", name(), HelperRules.LINES[line], at.m_58899_().m_123344_());

        // Each player in this level is checked on their own; players in other levels never hear
        // it.
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20182_().m_82557_(middle) > reach) continue;

            // One packet per line, from the node that speaks.
            if (loudness > 0) HelperNetwork.speak(player, at.m_58899_(), voice, line, loudness);

            if (words) player.m_213846_(said);
        }
    }

    /** The figures a line carries when none were given. */
    private Object[] figuresFor(int line) {
        // Uses the last stored reading, which is the one from this second, or the one answer just
        // took for a hail.
        Reading r = reading;
        return switch (line) {
            case 0 -> new Object[]{figure(r.intruders)};
            case 1 -> new Object[]{figure(r.lowestOxygen)};
            case 2, 10 -> new Object[]{figure(r.energyPercent)};
            case 3 -> new Object[]{r.lowQiName, figure(r.lowQiPercent)};
            case 4 -> new Object[]{figure(r.stopped)};
            case 5 -> new Object[]{figure(r.missing)};
            case 8 -> new Object[]{figure(r.working), figure(r.energyPercent)};
            case 9 -> new Object[]{figure(r.rooms), figure(r.lowestOxygen)};
            // Lines with no figures here get an empty array, so their lang keys get no arguments.
            default -> new Object[0];
        };
    }

    /** Figures as MachineMenu prints them. */
    private static String figure(long value) {
        // Uses the same number formatting as the machine screens.
        return MachineMenu.figure(value);
    }

    private static String word(String kind, String id) {
        // Builds the lang key for a voice or look name, for example kind voice and an id from
        // HelperRules.VOICES.
        return "helper.teldavo_black_tech." + kind + "." + id;
    }

    // ===== where he stands =====

    /** Turns to face {@code at}. */
    private void faceToward(Vec3 at) {
        Vec3 middle = middle();
        int toward = HelperRules.facing(at.f_82479_ - middle.f_82479_, at.f_82481_ - middle.f_82481_);
        // Sends a change only when the angle actually differs, so repeated hails from the same
        // spot don't resync.
        if (toward != facing) {
            facing = toward;
            projector.helperChanged();
        }
    }

    private Vec3 middle() {
        return standsAt(projector);
    }

    /** Where the helper stands: the middle of the node's surface, 0.625 above its position. */
    public static Vec3 standsAt(HoloProjectorBlockEntity at) {
        // For position 10, 64, 20 with width 3 and depth 2, the helper stands at 11.5, 64.625, 21.
        BlockPos pos = at.m_58899_();
        return new Vec3(pos.m_123341_() + at.surfaceWidth() / 2.0, pos.m_123342_() + 0.625, pos.m_123343_() + at.surfaceDepth() / 2.0);
    }

    boolean saved() {
        // False only when nothing is held and all the state chosen by hail is at its default. The
        // live state is never considered.
        return holds() || owner != null || !welcome.isEmpty() || voice != 0 || look != 0;
    }

    // ===== NBT =====

    CompoundTag serializeNBT() {
        // The handler's own tag is the base, so the slot's Items sit flat beside the helper's
        // other keys.
        CompoundTag out = spirit.serializeNBT();
        out.m_128405_(TAG_VOICE, voice);
        out.m_128405_(TAG_LOOK, look);
        // Owner and the welcome list are left out when unset or empty. deserializeNBT then reads
        // them back as null and empty.
        if (owner != null) out.m_128362_(TAG_OWNER, owner);
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (var entry : welcome.entrySet()) {
            CompoundTag one = new CompoundTag();
            one.m_128362_(TAG_ID, entry.getKey());
            one.m_128359_(TAG_NAME, entry.getValue());
            list.add(one);
        }
        if (!list.isEmpty()) out.m_128365_(TAG_WELCOME, list);
        return out;
    }

    void deserializeNBT(CompoundTag in) {
        // The slot is the spirit, written flat as an ItemStackHandler. A save with no slot holds nothing.
        spirit.setStackInSlot(0, ItemStack.f_41583_);
        // Type 9 is the NBT list type. A missing or differently typed Items entry leaves the slot
        // empty.
        if (in.m_128425_(SLOT_ITEMS, 9)) {
            // Reads through a fresh handler. Whatever slot count the tag gives, only its first
            // slot is copied into the one-slot handler.
            ItemStackHandler read = new ItemStackHandler(1);
            read.deserializeNBT(in);
            if (read.getSlots() > 0) spirit.setStackInSlot(0, read.getStackInSlot(0));
        }
        // A missing key loads as 0, and both indices pass through HelperRules before use.
        voice = HelperRules.voice(in.m_128441_(TAG_VOICE) ? in.m_128451_(TAG_VOICE) : 0);
        look = HelperRules.look(in.m_128441_(TAG_LOOK) ? in.m_128451_(TAG_LOOK) : 0);

        owner = in.m_128403_(TAG_OWNER) ? in.m_128342_(TAG_OWNER) : null;
        welcome.clear();
        // Type 10 asks for a list of compounds. At most 20 entries are kept in stored order, and
        // entries without an id are skipped.
        net.minecraft.nbt.ListTag list = in.m_128437_(TAG_WELCOME, 10);
        for (int i = 0; i < list.size() && welcome.size() < 20; i++) {
            CompoundTag one = list.m_128728_(i);
            if (one.m_128403_(TAG_ID)) welcome.put(one.m_128342_(TAG_ID), one.m_128461_(TAG_NAME));
        }
    }

    // ===== sync to the client =====

    /** Written into the projector's sync tag. */
    void writeSent(CompoundTag tag) {
        CompoundTag out = new CompoundTag();
        // A node without a spirit of its own shows the helper visiting it.
        boolean visiting = !holds() && visited;
        // Shown awake only when this node's own spirit is awake and still held, or when a visit is
        // being shown.
        out.m_128379_(TAG_AWAKE, awake && holds() || visiting);
        out.m_128405_(TAG_LOOK, visiting ? visitLook : look);
        out.m_128359_(TAG_NAME, visiting ? visitName : name());
        out.m_128405_(TAG_FACING, visiting ? visitFacing : facing);
        tag.m_128365_(TAG, out);
    }

    void readSent(CompoundTag tag) {
        // A missing compound reads as empty here, so every shown value falls back to zero or
        // empty.
        CompoundTag in = tag.m_128469_(TAG);
        shownAwake = in.m_128471_(TAG_AWAKE);
        shownLook = HelperRules.look(in.m_128451_(TAG_LOOK));
        shownName = in.m_128461_(TAG_NAME);
        // floorMod keeps the facing in 0..359 even for a negative value: -90 becomes 270.
        shownFacing = Math.floorMod(in.m_128451_(TAG_FACING), 360);
    }

    // ===== client mirror =====

    public boolean shownAwake() {
        // The client copy, refreshed only when a sync tag arrives.
        return shownAwake;
    }

    public int shownLook() {
        return shownLook;
    }

    public int shownFacing() {
        return shownFacing;
    }

    /**
     * Either the spirit's own name or a visiting spirit's name, whichever the server last sent.
     */
    public String shownName() {
        return shownName;
    }
}
