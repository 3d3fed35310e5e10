/*
 * Turns a per-block room gauge into redstone, comparator and screen output, and lets like
 * detectors facing the same way join into a rectangular group whose origin, the leader, holds
 * power, settings, leak search and the shared screen face. serverTick drives everything: every
 * block reads its own room once a second and recomputes its outputs, keepJoined keeps the group's
 * shape in step with the blocks present, and only the leader pays power, builds the Face from its
 * members' readings, tracks the oxygen trend and searches for leaks. Most accessors forward to
 * lead(), so group state lives on the leader and is copied to members only by settle, nextMode and
 * nextGas. The server sends a grade-trimmed summary through m_5995_, and shown() applies it on the
 * client with every field clamped, keeping a weak set of leaders that have leaks to guide to.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Oxygen detector: reads the room in front of it, shows the reading on a screen that joins with
 * like detectors into one wall, and gives a redstone and comparator signal.
 */
public class OxygenDetectorBlockEntity extends MachineBlockEntity implements OxygenMachine, RoomReading, ImmortalStore {

    @Override
    public String name() {
        return "oxygen_detector";
    }

    /**
     * Loaded through OxygenRules.mode, so a saved value is brought into range; written to disk
     * only when not zero.
     */
    private int mode = 0;          // signal mode
    /**
     * Empty means no gas was chosen; gasChoice then names oxygen. It is passed as is to
     * OxygenRules.comparatorFor, and an empty value is never saved.
     */
    private String gas = "";       // gas the comparator reads
    /**
     * Counts down once per serverTick; when it drops to zero or below the block reads its room and
     * the clock resets to 20, so reads happen every 20 ticks. Setting it to 0 makes the next tick
     * read at once.
     */
    private int clock;
    /**
     * Replaced on every read; until the first read it is RoomGauge.NONE, and every RoomReading
     * getter checks fresh() before using it.
     */
    private RoomGauge room = RoomGauge.NONE; // this block's own room reading
    private boolean signal;        // whether the redstone output is on
    /**
     * Holds the gated signal() value last announced, so neighbours are told only when the
     * effective output flips.
     */
    private boolean given;         // last given signal (to update neighbours only on a change)
    private int comparator;        // comparator output strength
    /**
     * Compared in tell() with a fresh hash of the shown state; an equal hash means no update is
     * sent.
     */
    private int told;              // server-side: hash of what viewers were last sent
    /**
     * Written only by shown(), so on the server it stays empty; the same holds for shownFresh and
     * shownOpenAir.
     */
    private Map<String, Integer> shownGases = Map.of(); // the composition synced to the client
    private boolean shownFresh;
    private boolean shownOpenAir;
    /**
     * The group place; the defaults 0, 0, 1, 1 make a lone block the origin of a 1×1 group.
     */
    private int joinU;
    private int joinV;
    private int joinWidth = 1;
    private int joinHeight = 1;
    /**
     * Set on the first second this entity ticks, so the neighbour check in keepJoined runs once
     * per load.
     */
    private boolean looked;

    // ── Connected display group ──
    // Each detector reads only its own room, but adjacent detectors facing the same way join
    // into one screen wall: mouse interaction, screen, leaks, route and search all
    // work on the group's origin. A single block is simply a 1×1 group.

    /** This member's horizontal offset from the group's origin. */
    public int joinU() { return joinU; }

    /** This member's vertical offset from the group's origin. */
    public int joinV() { return joinV; }

    /** The group's width in blocks. */
    public int joinWidth() { return joinWidth; }

    /** The group's height in blocks. */
    public int joinHeight() { return joinHeight; }

    /** True on the group's origin, which judges, searches and pays for the group. */
    public boolean leads() { return joinU == 0 && joinV == 0; }

    /** True when part of a multi-block screen wall. */
    public boolean joined() { return joinWidth * joinHeight > 1; }

    /** The number of blocks in the group. */
    public int blocks() { return joinWidth * joinHeight; }

    /** The screen wall's rightward axis; meaningful on the origin of a joined group. */
    public Direction across() { return GaugeJoin.right(front()); }

    /** This gauge's own facing. */
    public Direction facing() { return front(); }

    /**
     * Normalises the sizes through GaugeRules.span and the offsets through GaugeRules.place
     * against those sizes, then returns early when nothing changed, so a regroup that keeps the
     * shape causes no save or update.
     */
    void joined(int u, int v, int width, int height) {
        int w = GaugeRules.span(width);
        int h = GaugeRules.span(height);
        int du = GaugeRules.place(u, w);
        int dv = GaugeRules.place(v, h);
        if (du == joinU && dv == joinV && w == joinWidth && h == joinHeight) return;
        joinU = du;
        joinV = dv;
        joinWidth = w;
        joinHeight = h;
        // a smaller group holds less power
        power = Math.min(power, powerCapacity());
        m_6596_();
        // Only on the server: the face is rebuilt at once with the new shape instead of waiting
        // for the next read, and the update then goes out.
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            face = faceNow();
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    /** The origin's position — this face's position with every joined offset removed. */
    public BlockPos leaderPos() {
        // Walks back by this member's offsets along the wall's axes; for a member at u=2, v=1 this
        // steps -2 along across() and -1 along the second axis, landing on the origin.
        return GaugeJoin.step(f_58858_, across(), -joinU, -joinV);
    }

    /** The origin gauge, or null when it is missing or no longer matches this member. */
    public OxygenDetectorBlockEntity leader() {
        if (leads()) return this;
        // The origin is accepted only if it still leads, is the same block and agrees on width and
        // height; otherwise null, which keepJoined takes as the sign to regroup.
        OxygenDetectorBlockEntity lead = GaugeJoin.at(f_58857_, leaderPos());
        return lead != null && lead.leads()
                && lead.m_58900_().m_60734_() == m_58900_().m_60734_()
                && lead.joinWidth == joinWidth && lead.joinHeight == joinHeight ? lead : null;
    }

    /** The origin gauge this face reports through — itself when there is none. */
    public OxygenDetectorBlockEntity lead() {
        OxygenDetectorBlockEntity lead = leader();
        return lead == null ? this : lead;
    }

    /** The whole group as seen from its origin; anything else is a group of one. */
    public List<OxygenDetectorBlockEntity> members() {
        // Called on a non-leader this yields only itself, so settle, nextMode and nextGas reach
        // the whole group only when run on the origin.
        if (!leads() || !joined() || f_58857_ == null) return List.of(this);
        List<OxygenDetectorBlockEntity> out = new ArrayList<>();
        out.add(this);
        Direction right = across();
        for (int dv = 0; dv < joinHeight; dv++) {
            for (int du = 0; du < joinWidth; du++) {
                // The origin was added first, so index 0 is always the leader; faceNow's pick from
                // GaugeRules.shown indexes this list in this order.
                if (du == 0 && dv == 0) continue;
                OxygenDetectorBlockEntity member = GaugeJoin.at(
                                f_58857_, GaugeJoin.step(f_58858_, right, du, dv));
                // A position with no gauge or a gauge claiming another place is left out, so the
                // list can be shorter than blocks().
                if (member != null && member.joinU == du && member.joinV == dv) out.add(member);
            }
        }
        return out;
    }

    /** True when a like gauge is next to this one, sideways or above or below. */
    private boolean besideAlike() {
        // Looks only within the wall's plane (left, right, above, below); gauges in front or
        // behind never count.
        if (f_58857_ == null) return false;
        Direction right = across();
        BlockPos[] around = {
                f_58858_.m_121945_(right),
                f_58858_.m_121945_(right.m_122424_()),
                f_58858_.m_7494_(),
                f_58858_.m_7495_(),
        };
        for (BlockPos next : around) {
            OxygenDetectorBlockEntity other = GaugeJoin.at(f_58857_, next);
            if (other != null && GaugeJoin.alike(m_58900_(), other.m_58900_())) return true;
        }
        return false;
    }

    /**
     * True when every loaded position of the group holds a like gauge that knows its place.
     * An unloaded position is taken on trust.
     */
    boolean whole() {
        // A non-leader or a lone block always counts as whole, so only a joined origin can trigger
        // a regroup from here.
        if (!leads() || !joined() || f_58857_ == null) return true;
        Direction right = across();
        for (int dv = 0; dv < joinHeight; dv++) {
            for (int du = 0; du < joinWidth; du++) {
                BlockPos at = GaugeJoin.step(f_58858_, right, du, dv);
                // Positions the level reports as not loaded are skipped, so a group crossing a
                // chunk edge is not broken while half of it is away.
                if (!f_58857_.m_46749_(at)) continue;
                OxygenDetectorBlockEntity member = GaugeJoin.at(f_58857_, at);
                // The scan includes (0, 0), so the origin checks itself too; any gauge with a
                // wrong offset, size or block kind breaks the group.
                if (member == null || member.joinU != du || member.joinV != dv
                        || member.joinWidth != joinWidth || member.joinHeight != joinHeight
                        || !GaugeJoin.alike(m_58900_(), member.m_58900_()))
                    return false;
            }
        }
        return true;
    }

    /** The world box covering the whole group's screen wall. */
    public AABB display() {
        // The far corner sits at (width-1, height-1); for a 3×2 wall that is two steps across and
        // one along the second axis, and the union of the two block boxes spans the whole wall.
        BlockPos far = GaugeJoin.step(f_58858_, across(), joinWidth - 1, joinHeight - 1);
        return new AABB(f_58858_).m_82367_(new AABB(far));
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Only the origin of a joined group widens its render box to the wall; members and lone
        // blocks keep the default box.
        return leads() && joined() ? display() : super.getRenderBoundingBox();
    }

    /** What the screen shows: the group's judgement, passed down from the leader. */
    public record Face(int verdict, int oxygen, int co2,
                       boolean pressurized, long volume, int share, boolean signal, boolean powered) {
        /**
         * The face every block shows before its first judgement, with zero readings and no signal
         * or power.
         */
        public static final Face NONE = new Face(2, 0, 0, false, 0, 0, false, false);
    }

    /**
     * On the server set by the leader's faceNow and by joined(); on the client replaced by shown()
     * from each block's own sync tag.
     */
    private Face face = Face.NONE;

    /** The face this block displays. */
    public Face face() {
        return face;
    }

    /** The group's face, built from the member GaugeRules.shown picks. */
    private Face faceNow() {
        // Gathers each member's freshness, lets GaugeRules.shown choose which member's reading the
        // whole wall displays, and builds the verdict from that member's room and open-air state.
        List<OxygenDetectorBlockEntity> members = members();
        boolean[] reads = new boolean[members.size()];
        for (int i = 0; i < reads.length; i++) reads[i] = members.get(i).room.fresh();
        OxygenDetectorBlockEntity shown = members.get(GaugeRules.shown(reads));
        RoomGauge read = shown.room;
        int verdict = GaugeRules.verdict(read.fresh(), read.sealed(), shown.openAir());
        // The oxygen share comes from the gas map's "oxygen" entry; when the room is stale or the
        // entry is absent the share is 0.
        Integer share = read.fresh() ? read.gases().get("oxygen") : null;
        // Every reading is zeroed when the chosen room is not fresh, so a stale room never shows
        // old numbers; signal and power are the leader's own.
        return new Face(verdict,
                read.fresh() ? read.oxygen() : 0,
                read.fresh() ? read.co2() : 0,
                read.fresh() && read.pressurized(),
                read.fresh() ? read.volume() : 0L,
                share == null ? 0 : share,
                signal(), powered);
    }

    /** Regroups when a like neighbour is first seen, when the leader is lost, or when the group is broken. */
    private void keepJoined(ServerLevel server) {
        // Only a lone gauge that sees a like neighbour asks GaugeJoin to regroup, so existing
        // groups are not rebuilt on every load.
        if (!looked) {
            looked = true;
            if (!joined() && besideAlike()) GaugeJoin.around(server, f_58858_);
        }
        // A member never checks the whole group; it regroups only when its leader's position is
        // loaded yet leader() rejects it, so an unloaded leader leaves the group alone.
        if (!leads()) {
            // a member whose loaded leader no longer knows it regroups
            if (server.m_46749_(leaderPos()) && leader() == null) GaugeJoin.around(server, f_58858_);
            return;
        }
        // A joined leader regroups as soon as any loaded member no longer matches its place.
        if (joined() && !whole()) GaugeJoin.around(server, f_58858_);
    }

    // ── screen settings and leak search ──

    private int shows = 0;            // what the screen shows
    private int colour;               // screen colour
    private int alarm = 1;            // alarm sound
    private int searchClock;
    /**
     * Copied into the sync tag and clamped to FOUND_WORDS on the client.
     */
    private int found = 5;            // result of the last search
    /**
     * Leak positions packed with GaugeRules.pack; ways holds one route per leak as [direction,
     * steps] legs.
     */
    private long[] leaks = new long[0];
    private int[][][] ways = new int[0][][];
    private long from;                        // packed position the last search started from
    private GaugeRules.Plan plan = GaugeRules.Plan.EMPTY; // map of the searched room
    private long[] remembered;                // the sealed room's walls, carried between searches (null = none)
    private int[] airHistory = new int[0];   // recent oxygen readings of the group
    private int rate = Integer.MIN_VALUE;    // oxygen trend; MIN_VALUE = not enough readings yet

    /** The group's oxygen trend. */
    public int rate() { return lead().rate; }

    // stored power, kept on the leader
    private long power;
    /**
     * Set by pay() once a second on the leader; it decides whether searches and alarms run.
     */
    private boolean powered;

    /**
     * Each call forwards to the leader, so every member's face feeds one shared store; energy is
     * refused while the machine is not running.
     */
    private final IEnergyStorage energy = new IEnergyStorage() {
        @Override public int receiveEnergy(int max, boolean sim) {
            if (!running()) return 0;
            return (int) lead().receivePower(max, sim);
        }
        @Override public int extractEnergy(int max, boolean sim) { return 0; }
        // The long store is clamped to Integer.MAX_VALUE because this interface reports int
        // values.
        @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, lead().power); }
        @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, lead().powerCapacity()); }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return ScreenRules.powerNeeded; }
    };
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);

    /**
     * Counts in spiritual-energy units worth seWorth() forge energy each; stored and capacity use
     * integer division, so with a worth of 4 and 10 stored the reading is 2.
     */
    private final SpiritualEnergy spirit = new SpiritualEnergy() {
        @Override public long stored() { return lead().power / seWorth(); }
        @Override public long capacity() { return lead().powerCapacity() / seWorth(); }
        @Override public long receive(long maxSe, boolean raw, boolean sim) {
            if (!running()) return 0;
            // Raw receives are refused; others are converted through takeUnits at seWorth() per
            // unit on the leader.
            return raw ? 0 : lead().takeUnits(maxSe, seWorth(), sim);
        }
        @Override public long extract(long maxSe, boolean sim) { return 0; }
        @Override public boolean canReceive() { return ScreenRules.powerNeeded; }
        @Override public boolean canExtract() { return false; }
    };
    private LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> spirit);

    public OxygenDetectorBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechOxygen.Machine.DETECTOR.type(), pos, state);
    }

    // ── screen settings, read from the leader ──

    public int shows() { return lead().shows; }

    public int colour() { return lead().colour; }

    public int alarm() { return lead().alarm; }

    public int found() { return lead().found; }

    /** Leaks found, only while the verdict tells them. */
    public long[] leaks() {
        OxygenDetectorBlockEntity lead = lead();
        // Returns the leader's own array, not a copy, so callers must not change it; an empty
        // array stands for leaks the current verdict keeps hidden.
        return GaugeRules.leaksTold(lead.face.verdict(), lead.leaks.length) == 0 ? new long[0] : lead.leaks;
    }

    /** Routes to the leaks, empty while no leaks are told. */
    public int[][][] ways() {
        OxygenDetectorBlockEntity lead = lead();
        return leaks().length == 0 ? new int[0][][] : lead.ways;
    }

    /** The group's map; on the client, the one last sent. */
    public GaugeRules.Plan plan() {
        OxygenDetectorBlockEntity lead = lead();
        // Clients hold no plan in this entity; they look up the plan last received for the
        // leader's position.
        return f_58857_ != null && f_58857_.m_5776_()
                ? GaugeNetwork.shownPlan(lead.m_58899_())
                : lead.plan;
    }

    /** Where the last leak search started. */
    public long searchedFrom() { return lead().from; }

    /**
     * Where the search begins: the first cell in front of a member that is not solid,
     * else the cell in front of this block.
     */
    private BlockPos searchFrom(GaugeRules.Space space) {
        // Members are tried in members() order, leader first; a kind other than 0 marks a cell
        // that is not solid, and the first such cell wins.
        for (OxygenDetectorBlockEntity member : members()) {
            BlockPos before = member.m_58899_().m_121945_(member.front());
            if (space.kind(before.m_123341_(), before.m_123342_(), before.m_123343_()) != 0) return before;
        }
        // If every cell in front is solid, the search still starts in front of this block.
        return f_58858_.m_121945_(front());
    }

    /** Searches the room for leaks and redraws the map, sending it to viewers when it changed. */
    private void search() {
        // Grades that cannot search stop here; GaugeRules.reach and mostAir then bound the search
        // by grade, and the remembered walls let it reuse the last sealed room.
        int grade = machineGrade();
        if (f_58857_ == null || !GaugeRules.searches(grade)) return;
        GaugeRules.Space space = GaugeScan.space(f_58857_);
        BlockPos start = searchFrom(space);
        GaugeRules.Search done = GaugeRules.search(space, start.m_123341_(), start.m_123342_(), start.m_123343_(),
                GaugeRules.reach(grade), GaugeRules.mostAir(grade), remembered);
        // The walls are kept only for a small enough room; past that the next search starts fresh.
        if (done.sealed()) remembered = done.walls().length <= 10000 ? done.walls() : null;
        // When the room is not sealed, remembered keeps the walls from an earlier sealed search.
        found = done.found();
        leaks = done.leaks();
        from = GaugeRules.pack(start.m_123341_(), start.m_123342_(), start.m_123343_());
        ways = new int[done.ways().length][][];
        // Each found route is turned by GaugeRules.legs into [direction, steps] pairs, the form
        // m_5995_ flattens for the client.
        for (int i = 0; i < ways.length; i++) ways[i] = GaugeRules.legs(done.ways()[i]);
        // Only grades that map draw a plan, anchored at this block's packed position; others store
        // the empty plan.
        GaugeRules.Plan drawn = GaugeRules.maps(grade)
                ? GaugeRules.plan(done, GaugeRules.pack(f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_()),
                        GaugeScan.colours(f_58857_))
                : GaugeRules.Plan.EMPTY;
        // Plans are compared by content, so an unchanged map is not resent to viewers every
        // search.
        boolean redrawn = !samePlan(plan, drawn);
        plan = drawn;
        if (redrawn && f_58857_ instanceof ServerLevel server) GaugeNetwork.sendToViewers(server, f_58858_, plan);
    }

    /**
     * Arrays are compared with Arrays.equals, because records holding arrays compare them by
     * reference.
     */
    private static boolean samePlan(GaugeRules.Plan a, GaugeRules.Plan b) {
        return a.x() == b.x() && a.y() == b.y() && a.z() == b.z()
                && a.sizeX() == b.sizeX() && a.sizeY() == b.sizeY() && a.sizeZ() == b.sizeZ()
                && Arrays.equals(a.cells(), b.cells())
                && Arrays.equals(a.colours(), b.colours());
    }

    /**
     * Tracks the oxygen trend from the group's face and, while powered, searches at the
     * interval the grade gives.
     */
    private void watch() {
        // Only verdicts 0 and 1 feed the trend; any other verdict clears the history, so the trend
        // restarts once the room reads again.
        boolean reads = face.verdict() == 0 || face.verdict() == 1;
        airHistory = reads ? GaugeRules.pushed(airHistory, face.oxygen()) : new int[0];
        rate = GaugeRules.airRate(airHistory);
        int every = GaugeRules.searchTicks(machineGrade());
        // While unpowered or when the grade gives no interval the clock is reset, so the first
        // powered second searches straight away.
        if (!powered || every <= 0) { searchClock = 0; return; }
        // watch runs once per 20-tick read, so 20 is taken off each time; with an interval of 100
        // the search runs on the first powered second and then every fifth.
        searchClock -= 20;
        if (searchClock > 0) return;
        searchClock = every;
        search();
    }

    /** Plays the chosen alarm sound when GaugeRules.alarms says the verdict calls for it. */
    private void sound() {
        // Runs every tick on the leader; GaugeRules.alarms receives the game time and decides on
        // which ticks a sound plays.
        if (f_58857_ == null) return;
        long now = f_58857_.m_46467_();
        if (!GaugeRules.alarms(powered, alarm, face.verdict(), now)) return;
        // Matches on the normalised alarm value; any value other than 2 or 3 plays the default
        // sound.
        SoundEvent heard = switch (GaugeRules.alarm(alarm)) {
            case 2 -> SoundEvents.f_12210_.m_203334_();
            case 3 -> SoundEvents.f_12170_.m_203334_();
            default -> SoundEvents.f_12211_.m_203334_();
        };
        f_58857_.m_5594_(null, f_58858_, heard, SoundSource.BLOCKS, 1.0f, 1.0f);
    }

    // ── menu buttons; settings apply to the whole group ──

    public void nextShows() {
        // Each button advances the group's current value and hands all three settings to the
        // leader's settle, so the other two stay as they are.
        lead().settle(GaugeRules.nextShows(shows()), colour(), alarm());
    }

    public void nextColour() {
        lead().settle(shows(), GaugeRules.nextColour(colour()), alarm());
    }

    public void nextAlarm() {
        lead().settle(shows(), colour(), GaugeRules.nextAlarm(alarm()));
    }

    /** Writes the settings to every member of the group. */
    private void settle(int newShows, int newColour, int newAlarm) {
        // Every value is normalised through GaugeRules before it is written, so members never hold
        // an out-of-range setting.
        for (OxygenDetectorBlockEntity member : members()) {
            member.shows = GaugeRules.shows(newShows);
            member.colour = GaugeRules.colour(newColour);
            member.alarm = GaugeRules.alarm(newAlarm);
            member.m_6596_();
        }
        // Only this block is told here; the other members send their update on their next second.
        tell();
    }

    // ── power ──

    public long secondDraw() { return GaugeRules.secondDraw(machineGrade(), blocks()); }

    public long powerCapacity() { return GaugeRules.powerStore(machineGrade(), blocks()); }

    public long power() { return power; }

    /**
     * The client has no stored power, so it trusts the powered flag synced in the leader's face.
     */
    public boolean powered() {
        OxygenDetectorBlockEntity lead = lead();
        if (f_58857_ != null && f_58857_.m_5776_()) return lead.face.powered();
        return lead.powered;
    }

    /**
     * At least 1, so stored() and capacity() in the spiritual handler never divide by zero.
     */
    static long seWorth() { return Math.max(1L, Energies.Rules.forgeEnergyOf(1L, Energies.forgeEnergyPerSpiritualEnergy)); }

    /**
     * Converts one immortal unit to qi, the qi to spiritual energy and that to forge energy,
     * holding each of the last two steps at 1 or more.
     */
    static long iseWorth() {
        long qi = Energies.Rules.qiOfImmortalSpiritualEnergy(1L, Energies.immortalChiPerIse, Energies.qiPerImmortalChi);
        long se = Math.max(1L, Energies.Rules.spiritualEnergyOf(qi, Energies.qiPerSpiritualEnergy));
        return Math.max(1L, Energies.Rules.forgeEnergyOf(se, Energies.forgeEnergyPerSpiritualEnergy));
    }

    /** Forge energy in, stored on the leader. */
    long receivePower(long request, boolean simulate) {
        // A member forwards to its leader, so power always lands in one store.
        OxygenDetectorBlockEntity lead = lead();
        if (lead != this) return lead.receivePower(request, simulate);
        if (!ScreenRules.powerNeeded) return 0;
        // GaugeRules.feTaken decides how much fits; a simulated call returns the same amount but
        // leaves power unchanged.
        long took = GaugeRules.feTaken(power, powerCapacity(), request);
        if (!simulate && took > 0) { power += took; m_6596_(); }
        return took;
    }

    /** Energy units in at the given worth each, stored on the leader. */
    public long takeUnits(long request, long worthPerUnit, boolean simulate) {
        OxygenDetectorBlockEntity lead = lead();
        if (lead != this) return lead.takeUnits(request, worthPerUnit, simulate);
        if (!ScreenRules.powerNeeded) return 0;
        // The second's draw is passed in as well, so GaugeRules.unitsTaken can weigh it when
        // deciding how many units to accept.
        long took = GaugeRules.unitsTaken(power, powerCapacity(), secondDraw(), worthPerUnit, request);
        if (!simulate && took > 0) {
            power = GaugeRules.withUnits(power, took, worthPerUnit);
            m_6596_();
        }
        return took;
    }

    /** Immortal spiritual energy in, while running. */
    @Override
    public long takeImmortal(long request, boolean simulate) {
        // Gated on running() here, then forwarded to the leader through takeUnits at the immortal
        // unit's worth.
        if (!running()) return 0;
        return takeUnits(request, iseWorth(), simulate);
    }

    @Override
    public boolean takesImmortal() { return ScreenRules.powerNeeded; }

    @Override
    public boolean offersImmortal() { return false; }

    /**
     * Both powered and the new store come from the power held before this second's draw; the
     * stored value changes only when afterSecond returns a different amount.
     */
    private void pay() {
        long draw = secondDraw();
        boolean needed = ScreenRules.powerNeeded;
        powered = GaugeRules.powered(needed, power, draw);
        long after = GaugeRules.afterSecond(needed, power, draw);
        if (after != power) { power = after; m_6596_(); }
    }

    // ── energy capabilities (every side but the front) ──

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // A null side, as used for queries from inside the block, and every side but the front
        // expose both energy handlers.
        if (side == null || side != front()) {
            if (cap == ForgeCapabilities.ENERGY) return energyCap.cast();
            if (cap == BlackTechSpirit.SPIRIT) return spiritCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Both optionals are invalidated with the rest; reviveCaps builds new ones, since an
        // invalidated optional stays empty.
        energyCap.invalidate();
        spiritCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> energy);
        spiritCap = LazyOptional.of(() -> spirit);
    }

    /** True when the player is within reach of some part of the group's display box. */
    public boolean near(Player player, double reach) {
        // Distance from the player to the nearest point of the leader's wall box: each axis gives
        // 0 inside the box, else the gap. With the box spanning x 10 to 13 and the player at x 15,
        // dx is 2.
        AABB box = lead().display();
        Vec3 at = player.m_20182_();
        double dx = Math.max(Math.max(box.f_82288_ - at.f_82479_, 0), at.f_82479_ - box.f_82291_);
        double dy = Math.max(Math.max(box.f_82289_ - at.f_82480_, 0), at.f_82480_ - box.f_82292_);
        double dz = Math.max(Math.max(box.f_82290_ - at.f_82481_, 0), at.f_82481_ - box.f_82293_);
        // Squared values are compared, which avoids a square root.
        return dx * dx + dy * dy + dz * dz <= reach * reach;
    }

    /** Right-click while unpowered: tells the group's verdict and oxygen. */
    public void unpowered(Player player) {
        // Always the leader's face, so any member of the wall answers with the group's verdict and
        // oxygen.
        Face shown = lead().face;
        say(player, "oxygen_detector.unpowered",
                Component.m_237115_("gauge.teldavo_black_tech.verdict."
                        + GaugeRules.VERDICT_WORDS.get(shown.verdict())), figure(shown.oxygen()));
    }

    // ── RoomReading ──

    @Override
    public int oxygenPercent() { return room.fresh() ? room.oxygen() : 0; }

    @Override
    public int co2Percent() { return room.fresh() ? room.co2() : 0; }

    @Override
    public boolean sealed() { return room.fresh() && room.sealed(); }

    @Override
    public boolean pressurized() { return room.fresh() && room.pressurized(); }

    @Override
    public long volume() { return room.fresh() ? room.volume() : 0; }

    @Override
    public boolean fresh() { return room.fresh(); }

    @Override
    public Map<String, Integer> gases() {
        return room.fresh() ? room.gases() : Map.of();
    }

    @Override
    public boolean openAir() {
        // Passes the dimension's id string to OxygenRules.openAir with the room's freshness;
        // without a level it is false.
        return f_58857_ != null && OxygenRules.openAir(room.fresh(),
                f_58857_.m_46472_().m_135782_().toString());
    }

    /** The screen's reach for this machine's grade. */
    public int screenReach() { return OxygenRules.screenReach(machineGrade()); }

    /** The room composition synced to the client. */
    public Map<String, Integer> shownGases() { return shownGases; }

    public boolean shownFresh() { return shownFresh; }

    public boolean shownOpenAir() { return shownOpenAir; }

    public String gas() { return gas; }

    /** Redstone output, only while running. */
    public boolean signal() { return signal && running(); }

    public int comparator() { return comparator; }

    public int mode() { return mode; }

    /** Switches every member to the next signal mode. */
    public void nextMode() {
        int next = OxygenRules.nextMode(mode);
        for (OxygenDetectorBlockEntity member : members()) {
            member.mode = next;
            member.m_6596_();
            member.answer();
        }
    }

    /** Points every member's comparator at the next gas this block measures. */
    public void nextGas() {
        String next = OxygenRules.nextGas(gases().keySet(), gas);
        for (OxygenDetectorBlockEntity member : members()) {
            member.gas = next;
            member.m_6596_();
            member.answer();
            member.tell();
        }
    }

    /** Readout status code for the room's state. */
    int status() {
        // Four codes: one each for a stale room in open air, a stale room elsewhere, a sealed room
        // and an unsealed fresh room.
        if (!room.fresh()) return openAir() ? 123 : 111;
        return room.sealed() ? 114 : 113;
    }

    @Override
    public MachineReadout readout() {
        // Oxygen and CO₂ are given with a fixed maximum of 100; the last supplier packs the raw
        // room, the mode and the gated signal into one value.
        return controlled(new MachineReadout(this::status, this::oxygenPercent, () -> 100L,
                this::co2Percent, () -> 100L, this::volume,
                () -> OxygenRules.packDetector(room.packed(), mode, signal())));
    }

    /**
     * The leader's plan goes to the opening player first, so a mapping grade's screen has its map
     * as soon as the menu opens.
     */
    public AbstractContainerMenu m_7208_(int id, Inventory playerInv, Player player) {
        // send the group's map to the player opening the menu
        if (player instanceof ServerPlayer opening && GaugeRules.maps(machineGrade()))
            GaugeNetwork.send(opening, f_58858_, lead().plan);
        return new OxygenMenu(BlackTechOxygen.Machine.DETECTOR, id, playerInv, this);
    }

    /**
     * Reads the room once a second; the leader also plays the alarm, pays, judges and watches.
     * A leader that has just become able to power up reads at once.
     */
    @Override
    public void serverTick() {
        if (f_58857_ == null) return;
        // A leader still marked unpowered that now holds enough for a second's draw zeroes its
        // clock, so it reads, pays and judges on this very tick.
        if (leads() && !powered && GaugeRules.powered(ScreenRules.powerNeeded, power, secondDraw())) clock = 0;
        // Sound runs before the clock check, every tick.
        if (leads()) sound();
        // Decrement first: a clock of 0 becomes -1 and the read goes ahead.
        if (--clock > 0) return;
        clock = 20;

        // Reads from this block's persistent data at the current game time, so each member has its
        // own room even inside a joined wall.
        room = RoomGauge.read(getPersistentData(), f_58857_.m_46467_()); // each block reads its own room
        // Outputs are updated before regrouping so the redstone follows the fresh reading even if
        // the group then changes.
        answer();
        // keep the group's shape true to the blocks that are there
        if (f_58857_ instanceof ServerLevel server) keepJoined(server);

        // Order matters: pay sets powered, faceNow puts it in the face, and watch reads that face
        // and the powered flag.
        if (leads()) {
            pay();
            face = faceNow();
            watch();
        }
        // Every block checks once a second whether its shown state changed.
        tell();
    }

    /** Recomputes the redstone and comparator output and updates neighbours when either changes. */
    private void answer() {
        if (f_58857_ == null) return;
        // Dangers come from the persistent data alongside the room and feed the mode's signal rule
        // with the room's state.
        GasRules.Dangers dangers = room.dangers(getPersistentData());
        signal = OxygenRules.signals(mode,
                room.fresh(), room.sealed(), room.pressurized(), room.co2(),
                dangers.straining(), dangers.scalding(), dangers.fire());
        int reading = OxygenRules.comparatorFor(room.fresh(), room.oxygen(), gas, room.gases());

        // light takes the raw signal, while neighbours are told about signal(), which is also
        // gated on running().
        light(signal);
        // Neighbours are told only when the effective signal or comparator strength changes.
        if (signal() != given) { given = signal(); f_58857_.m_46672_(f_58858_, m_58900_().m_60734_()); }
        if (reading != comparator) { comparator = reading; f_58857_.m_46717_(f_58858_, m_58900_().m_60734_()); }
    }

    /** Sends a block update when anything the screen shows has changed. */
    private void tell() {
        if (f_58857_ == null || f_58857_.m_5776_()) return;
        // The hash covers everything m_5995_ sends, so a change to any sent field normally
        // triggers an update.
        int now = Objects.hash(gases(), room.fresh(), openAir(), gas,
                face, joinU, joinV, joinWidth, joinHeight, shows, colour, alarm, found,
                Arrays.hashCode(leaks), Arrays.deepHashCode(ways), rate, from);
        if (now == told) return;
        told = now;
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    // ── interaction: display room O₂/CO₂ by right-click ──

    @Override
    public void interact(Player player, InteractionHand hand) {
        if (!room.fresh()) {
            say(player, openAir() ? "oxygen_detector.open_air" : "oxygen_detector.no_room");
        } else {
            say(player, "oxygen_detector.room",
                    figure(room.oxygen()), figure(room.co2()), figure(room.volume()),
                    figure(room.gases().size()));
        }
    }

    @Override
    protected ItemStackHandler[] held() { return new ItemStackHandler[0]; }

    // ── persistence ──

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only values other than the defaults are saved; m_142466_ restores the defaults when a
        // key is absent.
        if (mode != 0) tag.m_128405_(TAG_MODE, mode);
        if (!gas.isEmpty()) tag.m_128359_(TAG_GAS, gas);
        // only a joined member keeps its place
        if (joined()) tag.m_128365_(TAG_JOIN, joinTag());
        if (power > 0) tag.m_128356_(TAG_POWER, power);
        if (shows != 0) tag.m_128405_(TAG_SHOWS, shows);
        if (colour != 0) tag.m_128405_(TAG_COLOUR, colour);
        if (alarm != 1) tag.m_128405_(TAG_ALARM, alarm);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        mode = OxygenRules.mode(tag.m_128451_(TAG_MODE));
        gas = tag.m_128461_(TAG_GAS);
        // When the tag has a "CarriedFront" key the saved place is not read and the block keeps
        // its current place.
        if (!tag.m_128441_("CarriedFront")) readJoin(tag.m_128469_(TAG_JOIN));
        // Read after the join place, because powerCapacity depends on blocks(); the stored amount
        // is then held between 0 and that capacity.
        power = Math.min(Math.max(0, tag.m_128454_(TAG_POWER)), powerCapacity());
        shows = GaugeRules.shows(tag.m_128451_(TAG_SHOWS));
        colour = GaugeRules.colour(tag.m_128451_(TAG_COLOUR));
        // a missing alarm setting means the default sound
        alarm = tag.m_128441_(TAG_ALARM) ? GaugeRules.alarm(tag.m_128451_(TAG_ALARM)) : 1;
    }

    static final String TAG_MODE = "Mode";
    static final String TAG_GAS = "Gas";
    static final String TAG_ROOM_GASES = "RoomGases";
    static final String TAG_ROOM_FRESH = "RoomFresh";
    static final String TAG_OPEN_AIR = "OpenAir";
    static final String TAG_JOIN = "Join";
    static final String TAG_JOIN_U = "U";
    static final String TAG_JOIN_V = "V";
    static final String TAG_JOIN_WIDTH = "W";
    static final String TAG_JOIN_HEIGHT = "H";
    static final String TAG_FACE = "Face";
    static final String TAG_FACE_VERDICT = "Verdict";
    static final String TAG_FACE_OXYGEN = "Oxygen";
    static final String TAG_FACE_CO2 = "Co2";
    static final String TAG_FACE_PRESSURIZED = "Pressurized";
    static final String TAG_FACE_VOLUME = "Volume";
    static final String TAG_FACE_SHARE = "Share";
    static final String TAG_FACE_SIGNAL = "Signal";
    static final String TAG_FACE_POWERED = "Powered";
    static final String TAG_POWER = "Power";
    static final String TAG_SHOWS = "Shows";
    static final String TAG_COLOUR = "Colour";
    static final String TAG_ALARM = "Alarm";
    static final String TAG_FOUND = "Found";
    static final String TAG_LEAK_COUNT = "LeakCount";
    static final String TAG_LEAKS = "Leaks";
    static final String TAG_WAYS = "Ways";
    static final String TAG_RATE = "Rate";
    static final String TAG_FROM = "From";

    private CompoundTag joinTag() {
        CompoundTag join = new CompoundTag();
        join.m_128405_(TAG_JOIN_U, joinU);
        join.m_128405_(TAG_JOIN_V, joinV);
        join.m_128405_(TAG_JOIN_WIDTH, joinWidth);
        join.m_128405_(TAG_JOIN_HEIGHT, joinHeight);
        return join;
    }

    /** Reads a member's place in its group; a missing size counts as one block. */
    private void readJoin(CompoundTag join) {
        int wasU = joinU;
        int wasV = joinV;
        int wasWidth = joinWidth;
        int wasHeight = joinHeight;
        joinWidth = GaugeRules.span(join.m_128441_(TAG_JOIN_WIDTH) ? join.m_128451_(TAG_JOIN_WIDTH) : 1);
        joinHeight = GaugeRules.span(join.m_128441_(TAG_JOIN_HEIGHT) ? join.m_128451_(TAG_JOIN_HEIGHT) : 1);
        joinU = GaugeRules.place(join.m_128451_(TAG_JOIN_U), joinWidth);
        joinV = GaugeRules.place(join.m_128451_(TAG_JOIN_V), joinHeight);
        // on the client, a changed place needs a re-render
        if (f_58857_ != null && f_58857_.m_5776_()
                && (wasU != joinU || wasV != joinV || wasWidth != joinWidth || wasHeight != joinHeight))
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    // ── client sync: the group's judgement and readings ──

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        CompoundTag gases = new CompoundTag();
        for (Map.Entry<String, Integer> one : gases().entrySet()) {
            gases.m_128405_(one.getKey(), one.getValue());
        }
        tag.m_128365_(TAG_ROOM_GASES, gases);
        tag.m_128379_(TAG_ROOM_FRESH, room.fresh());
        tag.m_128379_(TAG_OPEN_AIR, openAir());
        tag.m_128359_(TAG_GAS, gas);
        // The place is always sent, even for a lone block, so a client whose block left a group
        // drops back to 1×1.
        tag.m_128365_(TAG_JOIN, joinTag());
        CompoundTag shown = new CompoundTag();
        shown.m_128405_(TAG_FACE_VERDICT, face.verdict());
        shown.m_128405_(TAG_FACE_OXYGEN, face.oxygen());
        shown.m_128405_(TAG_FACE_CO2, face.co2());
        shown.m_128379_(TAG_FACE_PRESSURIZED, face.pressurized());
        shown.m_128356_(TAG_FACE_VOLUME, face.volume());
        shown.m_128405_(TAG_FACE_SHARE, face.share());
        shown.m_128379_(TAG_FACE_SIGNAL, face.signal());
        shown.m_128379_(TAG_FACE_POWERED, face.powered());
        tag.m_128365_(TAG_FACE, shown);
        tag.m_128405_(TAG_SHOWS, shows);
        tag.m_128405_(TAG_COLOUR, colour);
        tag.m_128405_(TAG_ALARM, alarm);
        int grade = machineGrade();
        // leaks only while the verdict tells them
        long[] told = GaugeRules.leaksTold(face.verdict(), leaks.length) == 0 ? new long[0] : leaks;
        tag.m_128405_(TAG_FOUND, found);
        // Only counting grades send the count; others send 0.
        tag.m_128405_(TAG_LEAK_COUNT, GaugeRules.counts(grade) ? told.length : 0);
        // how many leaks are sent depends on the grade: all, the first one, or none
        int sent = GaugeRules.lists(grade) ? told.length : GaugeRules.guides(grade) ? Math.min(1, told.length) : 0;
        tag.m_128388_(TAG_LEAKS, Arrays.copyOf(told, sent));
        ListTag legs = new ListTag();
        if (GaugeRules.lists(grade)) {
            // A route [[2,3],[4,1]] is flattened to [2,3,4,1]; shown() splits it back into pairs.
            for (int i = 0; i < Math.min(sent, ways.length); i++) {
                int[] flat = new int[ways[i].length * 2]; // [direction, steps] pairs
                for (int k = 0; k < ways[i].length; k++) { flat[2 * k] = ways[i][k][0]; flat[2 * k + 1] = ways[i][k][1]; }
                legs.add(new IntArrayTag(flat));
            }
        }
        tag.m_128365_(TAG_WAYS, legs);
        // Only listing grades send the start; a client of another grade reads the tag's default.
        if (GaugeRules.lists(grade)) tag.m_128356_(TAG_FROM, from);
        // Grades that do not count send the MIN_VALUE sentinel, so the client shows no trend.
        tag.m_128405_(TAG_RATE, GaugeRules.counts(grade) ? rate : Integer.MIN_VALUE);
        tellLook(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) { shown(tag); }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet) {
        // A packet without a tag leaves the client state as it was.
        if (packet.m_131708_() != null) shown(packet.m_131708_());
    }

    /** Applies the summary sent from the server. */
    private void shown(CompoundTag tag) {
        readLook(tag);
        Map<String, Integer> read = new LinkedHashMap<>();
        CompoundTag gases = tag.m_128469_(TAG_ROOM_GASES);
        for (String name : gases.m_128431_()) {
            if (gases.m_128425_(name, 99)) read.put(name, gases.m_128451_(name)); // any number tag
        }
        // The collected map is passed through OxygenRules.gases before the screen uses it.
        shownGases = OxygenRules.gases(read);
        shownFresh = tag.m_128471_(TAG_ROOM_FRESH);
        shownOpenAir = tag.m_128471_(TAG_OPEN_AIR);
        gas = tag.m_128461_(TAG_GAS);
        readJoin(tag.m_128469_(TAG_JOIN)); // this block's own place in the group
        CompoundTag shown = tag.m_128469_(TAG_FACE);
        face = new Face(
                Math.max(0, Math.min(GaugeRules.VERDICT_WORDS.size() - 1, shown.m_128451_(TAG_FACE_VERDICT))),
                OxygenRules.percent(shown.m_128451_(TAG_FACE_OXYGEN)),
                OxygenRules.percent(shown.m_128451_(TAG_FACE_CO2)),
                shown.m_128471_(TAG_FACE_PRESSURIZED),
                Math.max(0L, shown.m_128454_(TAG_FACE_VOLUME)),
                Math.max(0, Math.min(1_000_000, shown.m_128451_(TAG_FACE_SHARE))),
                shown.m_128471_(TAG_FACE_SIGNAL),
                shown.m_128471_(TAG_FACE_POWERED));
        shows = GaugeRules.shows(tag.m_128451_(TAG_SHOWS));
        colour = GaugeRules.colour(tag.m_128451_(TAG_COLOUR));
        alarm = GaugeRules.alarm(tag.m_128451_(TAG_ALARM));
        // Held within FOUND_WORDS for the same reason as the verdict.
        found = Math.max(0, Math.min(GaugeRules.FOUND_WORDS.size() - 1, tag.m_128451_(TAG_FOUND)));
        long[] told = tag.m_128467_(TAG_LEAKS);
        leaks = told.length > 20 ? Arrays.copyOf(told, 20) : told; // cap render cost
        // the count the server told, which can exceed the leaks sent
        leakCount = Math.max(0, Math.min(20, tag.m_128451_(TAG_LEAK_COUNT)));
        ListTag legs = tag.m_128437_(TAG_WAYS, 11); // int array tags
        // At most 20 routes, matching the leak cap; a missing list yields no routes.
        ways = new int[Math.min(legs.size(), 20)][][];
        for (int i = 0; i < ways.length; i++) {
            int[] flat = legs.m_128767_(i);
            int n = Math.min(flat.length / 2, 10); // at most 10 legs
            ways[i] = new int[n][];
            for (int k = 0; k < n; k++) ways[i][k] = new int[]{ Math.max(0, Math.min(5, flat[2 * k])), Math.max(0, flat[2 * k + 1]) }; // direction 0..5, steps not negative
        }
        // An absent rate means no trend is known.
        rate = tag.m_128441_(TAG_RATE) ? tag.m_128451_(TAG_RATE) : Integer.MIN_VALUE;
        from = tag.m_128454_(TAG_FROM);
        // only a leader with leaks to guide to draws the guide
        if (leads() && GaugeRules.guides(machineGrade()) && leaks.length > 0) GUIDING.add(this);
        else GUIDING.remove(this);
    }

    /** Guiding detectors seen on the client, held weakly. */
    private static final Set<OxygenDetectorBlockEntity> GUIDING = Collections.newSetFromMap(new WeakHashMap<>());

    /** The guiding detectors that are still in the world. */
    public static List<OxygenDetectorBlockEntity> guiding() {
        List<OxygenDetectorBlockEntity> out = new ArrayList<>();
        // Entries the entity reports as removed are skipped.
        for (OxygenDetectorBlockEntity one : GUIDING) if (one != null && !one.m_58901_()) out.add(one);
        return out;
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        GUIDING.remove(this);
    }
    /**
     * Written only by shown() on the client; the server works the count out in leakCount().
     */
    private int leakCount; // the leak count sent to the client
    public int leakCount() {
        OxygenDetectorBlockEntity lead = lead();
        // Clients use the count sent over the network; the server counts the told leaks.
        return f_58857_ != null && f_58857_.m_5776_() ? lead.leakCount : GaugeRules.counts(machineGrade()) ? lead.leaks().length : 0;
    }

    /** The name of the chosen gas, or oxygen when none is chosen. */
    public static Component gasChoice(String gas) {
        // Null and empty both mean no choice and name oxygen.
        return gas == null || gas.isEmpty() ? OxygenMenu.lineOf("comparator.oxygen") : OxygenMenu.gasName(gas);
    }

}
