/*
 * Runs a projector machine that compares the blocks in a box around it against a saved baseline,
 * or shows the places of a chosen network within a radius, and sends the result to clients for
 * drawing. Energy comes in through an FE or SE capability, whichever the grade's current() allows,
 * and is pooled in the leading projector of a joined group. serverTick does its once-a-second work
 * at a tick offset that depends on the position: pay the draw, recheck watched cells, and do a
 * full look every 60 seconds. Every visible change sets changed, and send() turns that into a
 * block update at most every 10 ticks. The update tag carries the nearest cells and the view
 * settings, which readSent applies on the client. Settings are saved only when they differ from
 * their defaults and are clamped again on load.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.SuitLookConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

public class HoloProjectorBlockEntity extends MachineBlockEntity {
    /**
     * NBT keys shared by the saved tag and the update tag, so both sides read the same names for
     * box, colours, zoom and the other settings.
     */
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_SPIRITUAL_ENERGY = "SpiritualEnergy";
    static final String TAG_BASELINE = "Baseline";
    static final String TAG_BOX = "Box";
    static final String TAG_COLOURS = "Colours";
    static final String TAG_ZOOM = "Zoom";
    static final String TAG_SPIN = "Spin";
    static final String TAG_TRUE_LOOK = "TrueLook";
    static final String TAG_BAND = "Band";
    static final String TAG_SHOW = "Show";
    static final String TAG_LEVEL = "Level";
    static final String TAG_BLOCKS = "Blocks";
    static final String TAG_PLACES = "Places";
    static final String TAG_KINDS = "Kinds";
    static final String TAG_SKY = "Sky";
    static final String TAG_PROJECTED = "Projected";
    static final String TAG_CORE = "Core";
    static final String TAG_CELLS = "Cells";
    static final String TAG_ON = "On";
    static final String TAG_SURFACE = "Surface";
    static final String TAG_SKY_MOST = "SkyMost";
    static final String TAG_PROJECTED_ROW = "ProjectedRow";
    static final String TAG_HELPER = "Helper";

    /**
     * Pooled energy, in FE or SE depending on current(); take() adds to it, while pay() and
     * payHelper() subtract from it.
     */
    private long held;
    /**
     * Baseline snapshot keyed by the packed offset from this projector; it holds only blocks whose
     * state passed counts().
     */
    private final Map<Integer, Block> baseline = new HashMap<>();
    private boolean based;
    /**
     * Set when the last scan found more counting blocks than the grade's mostBlocks; the old
     * baseline is then left unchanged.
     */
    private boolean tooMany;
    /**
     * Number of counting blocks found by the last scan, kept even when the scan was rejected, for
     * the too-many message and figureA.
     */
    private int boxCount;
    /**
     * These defaults must match the checks in m_183515_ and m_142466_, because only values that
     * differ from them are saved.
     */
    private int width = 10, height = 10, depth = 10;
    private int damagedColour = 0, missingColour = 4, addedColour = 2;
    private int zoom = 200;
    private boolean spin = true;
    private boolean trueLook;
    private boolean band = true;
    private int show = 0;
    private int levelShown = 0;

    /**
     * Network-view settings, sent together as the three-int TAG_SKY array.
     */
    private int lift;
    private int skyScale = 0;
    private int radius = 50;

    /**
     * Id of the network being shown; -1 means not networked, which is what networked() tests.
     */
    private int projected = -1;
    private boolean linked;
    private long core;

    /**
     * Cell values from HoloRules.cell keyed by packed offset; any change to this map must null
     * nearest so cells() rebuilds its cached cut.
     */
    private final Map<Integer, Integer> cells = new HashMap<>();
    private int[] nearest;
    /**
     * Packed offsets of machines and damaged blocks, which recheck() reexamines every second
     * between full looks.
     */
    private final Set<Integer> watched = new HashSet<>();
    /**
     * False after load, so the first relook() does a full look whatever sinceLook holds.
     */
    private boolean looked;
    private int sinceLook;

    private boolean changed;
    private int sendClock;
    /**
     * Whether the last once-a-second draw was taken; projecting() and status() depend on it.
     */
    private boolean paid;

    /**
     * Ensures HoloJoin.around runs once, on the first server tick, rather than when the chunk
     * loads.
     */
    private boolean fused;
    /**
     * Position within a joined surface: joinU and joinV are the offsets from the leading
     * projector, and joinWidth and joinDepth are the surface size, never below 1.
     */
    private int joinU, joinV, joinWidth = 1, joinDepth = 1;

    /**
     * Last OverseerData version seen; starting at -1 makes the first successful project() flag a
     * resend.
     */
    private long networksSeen = -1;

    private final HoloHelper helper = new HoloHelper(this);

    /**
     * Client-side copies filled only by readSent: the drawn cells, the on flag, a count of updates
     * received and the network limits.
     */
    private int[] drawn = new int[0];
    private boolean on;
    private int sent;
    private int[] skyMost = {HoloRules.mostLift, HoloRules.mostScale, HoloRules.mostRadius};
    private CompoundTag projectedRow = new CompoundTag();

    /**
     * FE capability: accepts energy only while running and while the grade uses "fe", never gives
     * energy back, and clamps the long values to int.
     */
    private final IEnergyStorage energy = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (!running() || !"fe".equals(current())) return 0;
            return (int) take(maxReceive, simulate);
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, held);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, capacity());
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return "fe".equals(current());
        }
    };

    /**
     * SE counterpart of the FE capability; it also refuses raw receives.
     */
    private final SpiritualEnergy spirit = new SpiritualEnergy() {
        @Override
        public long stored() {
            return held;
        }

        @Override
        public long capacity() {
            return HoloProjectorBlockEntity.this.capacity();
        }

        @Override
        public long receive(long amount, boolean raw, boolean simulate) {
            if (!running() || raw || !"se".equals(current())) return 0;
            return take(amount, simulate);
        }

        @Override
        public long extract(long amount, boolean simulate) {
            return 0;
        }

        @Override
        public boolean canReceive() {
            return "se".equals(current());
        }

        @Override
        public boolean canExtract() {
            return false;
        }
    };

    /**
     * Not final because reviveCaps must replace these after invalidateCaps has spent them.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);
    private LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> spirit);

    public HoloProjectorBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechHolo.PROJECTOR_TYPE.get(), pos, state);
    }

    @Override
    public String name() {
        return "holo_projector";
    }

    public int grade() {
        return machineGrade();
    }

    public String current() {
        return HoloRules.current(grade());
    }

    public long capacity() {
        return HoloRules.store(grade());
    }

    public long stored() {
        return held;
    }

    public boolean based() {
        return based;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int depth() {
        return depth;
    }

    public int damagedColour() {
        return damagedColour;
    }

    public int missingColour() {
        return missingColour;
    }

    public int addedColour() {
        return addedColour;
    }

    public int zoom() {
        return zoom;
    }

    public boolean spin() {
        return spin;
    }

    public boolean trueLook() {
        return trueLook;
    }

    public boolean band() {
        return band;
    }

    public int show() {
        return show;
    }

    /**
     * A network view always uses level 0; otherwise the stored level is clamped against the
     * current height.
     */
    public int levelShown() {
        return networked() ? 0 : HoloRules.level(levelShown, height);
    }

    public int lift() {
        return lift;
    }

    public int skyScale() {
        return skyScale;
    }

    public int radius() {
        return radius;
    }

    public boolean networked() {
        return projected != -1;
    }

    public int[] skyMost() {
        return skyMost;
    }

    public CompoundTag projectedRow() {
        return projectedRow;
    }

    /**
     * A network view is drawn as a cube whose side comes from networkSide(radius), not from the
     * baseline box.
     */
    public int drawnWidth() {
        return networked() ? HoloRules.networkSide(radius) : width;
    }

    public int drawnHeight() {
        return networked() ? HoloRules.networkSide(radius) : height;
    }

    public int drawnDepth() {
        return networked() ? HoloRules.networkSide(radius) : depth;
    }

    /**
     * The larger side of the joined surface feeds the scale, so a bigger surface gives a bigger
     * hologram.
     */
    public double drawnScale() {
        return HoloRules.drawnScale(Math.max(joinWidth, joinDepth), zoom,
                drawnWidth(), drawnDepth(), skyScale);
    }

    public double drawnAcross() {
        return drawnScale() * Math.max(drawnWidth(), drawnDepth());
    }

    public double seenScale() {
        return HoloLookRules.sized(drawnScale(), SuitLookConfig.hologramSize());
    }

    /**
     * The hologram base sits 0.925 above the block's bottom plus lift whole blocks.
     */
    public double footY() {
        return 0.925 + lift;
    }

    /**
     * Centred over the whole joined surface. For example, a projector at (0,64,0) with joinWidth 2
     * and joinDepth 1 gives x 1.0 and z 0.5; y is the foot plus half the scaled height.
     */
    public Vec3 drawnMiddle() {
        return new Vec3(this.f_58858_.m_123341_() + joinWidth / 2.0,
                this.f_58858_.m_123342_() + footY() + seenScale() * drawnHeight() / 2.0,
                this.f_58858_.m_123343_() + joinDepth / 2.0);
    }

    /**
     * Records the core as a packed long and the network id, then rebuilds the view at once through
     * look().
     */
    void linkCore(BlockPos at, int network) {
        linked = true;
        core = at.m_121878_();
        projected = network;
        m_6596_();
        look();
    }

    void unlinkCore() {
        linked = false;
        projected = -1;
        m_6596_();
        look();
    }

    /**
     * Acts only when the level is client-side; the server changes levelShown through the level
     * buttons in press().
     */
    public void askLevel(int asked) {
        if (this.f_58857_ == null || !this.f_58857_.m_5776_()) return;
        levelShown = HoloRules.level(asked, height);
    }

    /**
     * A follower forwards to the leading projector when that one is loaded and still leads, so a
     * joined group fills one store. HoloRules.taken limits the amount using held and capacity, and
     * a simulated call reports the amount without storing it.
     */
    long take(long offered, boolean simulate) {
        // joined projectors pool their energy in the leading one
        HoloProjectorBlockEntity first = leads() ? null
                : HoloJoin.at(this.f_58857_, lead());
        if (first != null && first != this && first.leads())
            return first.take(offered, simulate);
        long taken = HoloRules.taken(held, capacity(), offered);
        if (!simulate && taken > 0) {
            held += taken;
            m_6596_();
        }
        return taken;
    }

    void joined(int u, int v, int across, int along) {
        // Returns early when nothing changed, so repeated join reports do not trigger resends.
        if (u == joinU && v == joinV && across == joinWidth && along == joinDepth) return;
        boolean led = leads();
        joinU = u;
        joinV = v;
        joinWidth = Math.max(1, across);
        joinDepth = Math.max(1, along);
        // A projector that has just become the lead builds its cells; one that stops leading drops
        // them, so only the lead ever holds and sends cells.
        if (leads() && !led) look();
        if (!leads() && led) {
            cells.clear();
            nearest = null;
            watched.clear();
        }
        changed = true;
    }

    public boolean leads() {
        return joinU == 0 && joinV == 0;
    }

    /**
     * Subtracts the join offsets; for example, with joinU 2 and joinV 1 at (10,64,5) the lead is
     * at (8,64,4).
     */
    public BlockPos lead() {
        return this.f_58858_.m_7918_(-joinU, 0, -joinV);
    }

    /**
     * Lists cells of kind 1 that have a baseline block, as world positions with that block,
     * nearest to the projector first by squared distance. The list is empty unless this projector
     * leads, is based and is not networked.
     */
    public List<Map.Entry<BlockPos, Block>> missing() {
        List<Map.Entry<BlockPos, Block>> out = new ArrayList<>();
        if (!leads() || !based || networked()) return out;
        for (Map.Entry<Integer, Integer> cell : cells.entrySet()) {
            if (HoloRules.kindOf(cell.getValue()) != 1) continue;
            int packed = cell.getKey();
            Block was = baseline.get(packed);
            if (was == null) continue;
            out.add(Map.entry(this.f_58858_.m_7918_(HoloRules.dx(packed),
                    HoloRules.dy(packed), HoloRules.dz(packed)), was));
        }
        out.sort(Comparator.comparingDouble(
                entry -> entry.getKey().m_123331_(this.f_58858_)));
        return out;
    }

    public int surfaceWidth() {
        return joinWidth;
    }

    public int surfaceDepth() {
        return joinDepth;
    }

    /**
     * True only for the lead in baseline mode, and only for positions inside its box measured from
     * this projector.
     */
    boolean holds(BlockPos pos) {
        return leads() && !networked() && HoloRules.inBox(
                pos.m_123341_() - this.f_58858_.m_123341_(),
                pos.m_123342_() - this.f_58858_.m_123342_(),
                pos.m_123343_() - this.f_58858_.m_123343_(),
                width, height, depth);
    }

    private int packOf(BlockPos pos) {
        return HoloRules.pack(pos.m_123341_() - this.f_58858_.m_123341_(),
                pos.m_123342_() - this.f_58858_.m_123342_(),
                pos.m_123343_() - this.f_58858_.m_123343_());
    }

    private BlockPos placeOf(int packed) {
        return this.f_58858_.m_7918_(HoloRules.dx(packed),
                HoloRules.dy(packed), HoloRules.dz(packed));
    }

    /**
     * A state counts only when all three BlockState checks are false; only counting states enter
     * the baseline or show as present.
     */
    static boolean counts(BlockState state) {
        return !state.m_60795_() && !state.m_278721_() && !state.m_247087_();
    }

    /**
     * A block is a machine when it has a block entity and its registry namespace is
     * "teldavo_black_tech".
     */
    static boolean machine(Block block) {
        if (!(block instanceof EntityBlock)) return false;
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
        return "teldavo_black_tech".equals(id.m_135827_());
    }

    /**
     * Breaking or a scar stage above 0 marks any position, including the projector's own; past
     * that, the projector is never damaged. Other machines and emitters are judged by
     * HoloRules.alarming on readout index 24, and screens by whether they are powered.
     */
    private boolean damaged(ServerLevel server, BlockPos pos) {
        if (HoloWatch.breaking(server, pos)) return true;
        if (SpiritScars.of(server).stage(pos) > 0) return true;
        if (pos.equals(this.f_58858_)) return false;
        BlockEntity entity = server.m_7702_(pos);
        if (entity instanceof MachineBlockEntity machine)
            return HoloRules.alarming(machine.readout().m_6413_(24));
        if (entity instanceof PowerEmitterBlockEntity emitter)
            return HoloRules.alarming(emitter.readout().m_6413_(24));
        if (entity instanceof ScreenBlockEntity screen) return !screen.powered();
        return false;
    }

    /**
     * Scans the box along x, then z, then y, skipping unloaded positions so they never enter the
     * baseline. Over the grade limit, it sets tooMany, keeps the old baseline and returns -1.
     * Otherwise it replaces the baseline, rebuilds the cells and returns the block count. It also
     * returns -1 off the server.
     */
    public int takeBaseline() {
        if (!(this.f_58857_ instanceof ServerLevel server)) return -1;
        Map<Integer, Block> found = new HashMap<>();
        int most = HoloRules.mostBlocks(grade());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dx = HoloRules.low(width); dx <= HoloRules.high(width); dx++)
            for (int dz = HoloRules.low(depth); dz <= HoloRules.high(depth); dz++)
                for (int dy = HoloRules.low(height); dy <= HoloRules.high(height); dy++) {
                    at.m_122178_(this.f_58858_.m_123341_() + dx,
                            this.f_58858_.m_123342_() + dy,
                            this.f_58858_.m_123343_() + dz);
                    if (!server.m_46749_(at)) continue;
                    BlockState state = server.m_8055_(at);
                    if (counts(state))
                        found.put(HoloRules.pack(dx, dy, dz), state.m_60734_());
                }
        boxCount = found.size();
        if (found.size() > most) {
            tooMany = true;
            m_6596_();
            return -1;
        }
        tooMany = false;
        based = true;
        baseline.clear();
        baseline.putAll(found);
        m_6596_();
        look();
        return found.size();
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        // Acts only with an empty hand: it first hands back a held helper item, and otherwise
        // retakes the baseline and reports the count.
        if (!player.m_21120_(hand).m_41619_()) return;
        if (helper.holds()) {
            player.m_21008_(hand, helper.take());
            say(player, "helper.taken");
            return;
        }
        tellBaseline(player, takeBaseline());
    }

    public HoloHelper helper() {
        return helper;
    }

    boolean setSpirit(Player player, ItemStack stack) {
        if (!helper.set(stack, player)) return false;
        say(player, "helper.set", helper.name());
        return true;
    }

    /**
     * Takes the whole draw or nothing; a short store leaves held untouched.
     */
    boolean payHelper(long draw) {
        if (held < draw) return false;
        held -= draw;
        m_6596_();
        return true;
    }

    /**
     * High ends get +1 because AABB corners are block corners, so the far blocks are inside the
     * box.
     */
    AABB sight() {
        return new AABB(
                this.f_58858_.m_123341_() + HoloRules.low(width),
                this.f_58858_.m_123342_() + HoloRules.low(height),
                this.f_58858_.m_123343_() + HoloRules.low(depth),
                this.f_58858_.m_123341_() + HoloRules.high(width) + 1,
                this.f_58858_.m_123342_() + HoloRules.high(height) + 1,
                this.f_58858_.m_123343_() + HoloRules.high(depth) + 1);
    }

    /**
     * Counts kind 1 as missing whether or not it is a machine; machine cells of kind 3 are
     * stopped, other machine cells are working, and other cells are not counted.
     */
    int[] helperCounts() {
        int working = 0, stopped = 0, missing = 0;
        for (int cell : cells.values()) {
            int kind = HoloRules.kindOf(cell);
            if (kind == 1) missing++;
            else if (HoloRules.machine(cell) && kind == 3) stopped++;
            else if (HoloRules.machine(cell)) working++;
        }
        return new int[]{working, stopped, missing};
    }

    void helperChanged() {
        m_6596_();
        changed = true;
    }

    /**
     * A negative count means the scan was rejected, so the message shows the scanned total against
     * the grade limit.
     */
    void tellBaseline(Player player, int taken) {
        if (taken < 0) say(player, "holo.too_many", figure(boxCount), figure(HoloRules.mostBlocks(grade())));
        else say(player, "holo.baseline", figure(taken));
    }

    /**
     * Decodes menu button ids: 13 rebaselines, 14 and 15 and 16 step the display, 17 to 19 cycle
     * colours, 20 to 31 resize, 32 up to BUTTONS_END pick a level, -128 to -117 set the network
     * view, -116 cycles networks, and -115 and -114 toggle. Unknown ids return false; early true
     * returns skip the resend.
     */
    boolean press(Player player, int button) {
        if (button == 13) {
            tellBaseline(player, takeBaseline());
        } else if (button == 14) {
            spin = !spin;
        } else if (button == -115) {
            trueLook = !trueLook;
        } else if (button == -114) {
            band = !band;
        } else if (button == 15) {
            show = HoloRules.show(show + 1);
        } else if (button == 16) {
            zoom = HoloRules.nextZoom(zoom);
        } else if (button >= 17 && button < 20) {
            int which = button - 17;
            if (which == 0) damagedColour = HoloRules.colour(damagedColour + 1);
            else if (which == 1) missingColour = HoloRules.colour(missingColour + 1);
            else addedColour = HoloRules.colour(addedColour + 1);
        } else if (button >= 20 && button < 32) {
            // four keys per side: smaller, smaller by a leap, larger, larger by a leap
            int at = button - 20;
            // For example, button 27 gives at 7, so side 1 (height) and key 3, which means larger
            // by a leap.
            int side = at / 4, key = at % 4;
            boolean larger = key >= 2, leap = key % 2 == 1;
            int before = side == 0 ? width : side == 1 ? height : depth;
            int after = HoloRules.sideAfter(before, larger, leap, grade());
            if (after == before) return true;
            if (side == 0) width = after;
            else if (side == 1) height = after;
            else depth = after;
            // Stored offsets refer to the old box, so after a resize the level is clamped and the
            // baseline is retaken if one existed or had been rejected.
            levelShown = HoloRules.level(levelShown, height);
            if (based || tooMany) tellBaseline(player, takeBaseline());
        } else if (button >= 32 && button < HoloProjectorMenu.BUTTONS_END) {
            int asked = HoloRules.level(button - 32, height);
            if (asked == levelShown) return true;
            levelShown = asked;
        } else if (button >= -128 && button < -116) {
            // For example, button -123 gives at 5, so setting 1 (sky scale) and key 1, which means
            // smaller; scaleAfter ignores the leap flag.
            int at = button - -128;
            int setting = at / 4, key = at % 4;
            boolean larger = key >= 2, leap = key % 2 == 1;
            if (setting == 0) lift = HoloRules.liftAfter(lift, larger, leap);
            else if (setting == 1) skyScale = HoloRules.scaleAfter(skyScale, larger);
            else {
                int before = radius;
                radius = HoloRules.radiusAfter(radius, larger, leap);
                // A radius change only matters to a network view, so other projectors skip the
                // rebuild.
                if (radius != before && networked()) look();
            }
        } else if (button == -116) {
            if (!(this.f_58857_ instanceof ServerLevel server)) return true;
            // Lists the network ids known for the linked core, or none when unlinked, and
            // nextProjected picks the next one from that list.
            int[] networks = linked
                    ? OverseerData.of(server).idsOf(BlockPos.m_122022_(core))
                    : new int[0];
            projected = HoloRules.nextProjected(projected, networks);
            look();
        } else return false;
        m_6596_();
        changed = true;
        return true;
    }

    /**
     * Full rebuild that empties cells and watched first. A network view that projects successfully
     * stops there. If the network has gone, project() resets projected and the baseline comparison
     * follows instead. Without a baseline the cells stay empty, but the change is still sent.
     */
    void look() {
        if (!(this.f_58857_ instanceof ServerLevel server)) return;
        looked = true;
        sinceLook = 0;
        cells.clear();
        nearest = null;
        watched.clear();
        if (networked() && project(server)) {
            changed = true;
            return;
        }
        if (!based) {
            changed = true;
            return;
        }
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dx = HoloRules.low(width); dx <= HoloRules.high(width); dx++)
            for (int dz = HoloRules.low(depth); dz <= HoloRules.high(depth); dz++)
                for (int dy = HoloRules.low(height); dy <= HoloRules.high(height); dy++) {
                    at.m_122178_(this.f_58858_.m_123341_() + dx,
                            this.f_58858_.m_123342_() + dy,
                            this.f_58858_.m_123343_() + dz);
                    if (server.m_46749_(at)) place(server, at, HoloRules.pack(dx, dy, dz));
                }
        changed = true;
    }

    /**
     * The kind comes from the baseline block, the current state, whether they match and whether
     * the block is damaged; kind -1 means nothing to show, so the cell is removed. A cell is a
     * machine if either the current or the baseline block is one, and changed is set only when the
     * stored cell differs.
     */
    private void place(ServerLevel server, BlockPos pos, int packed) {
        Block was = baseline.get(packed);
        BlockState state = server.m_8055_(pos);
        boolean is = counts(state);
        boolean damaged = is && damaged(server, pos);
        int kind = HoloRules.kind(was != null, is, was == state.m_60734_(), damaged);
        boolean machine = is && machine(state.m_60734_()) || was != null && machine(was);
        Integer before = cells.get(packed);
        if (kind == -1) {
            if (before != null) {
                cells.remove(packed);
                nearest = null;
                changed = true;
            }
        } else {
            int cell = HoloRules.cell(packed, kind, machine);
            if (before == null || before != cell) {
                cells.put(packed, cell);
                nearest = null;
                changed = true;
            }
        }
        // machines and damaged blocks are rechecked every second
        if (is && machine(state.m_60734_()) || damaged) watched.add(packed);
        else watched.remove(packed);
    }

    /**
     * The helper sees every block change, but the cells update only in baseline mode, not in a
     * network view.
     */
    void touched(BlockPos pos) {
        if (!(this.f_58857_ instanceof ServerLevel server)) return;
        if (!server.m_46749_(pos)) return;
        helper.touched(server.m_8055_(pos));
        if (!based || networked()) return;
        place(server, pos, packOf(pos));
    }

    /**
     * Returns false and clears projected when the network no longer exists. Otherwise every loaded
     * network place within the radius counts as expected and matching, so its kind depends only on
     * presence and damage. Cells are replaced only when the new map differs, and a new data
     * version also triggers a resend.
     */
    private boolean project(ServerLevel server) {
        OverseerData data = OverseerData.of(server);
        if (data.network(projected) == null) {
            projected = -1;
            m_6596_();
            changed = true;
            return false;
        }
        Map<Integer, Integer> now = new HashMap<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (long place : data.places(projected)) {
            at.m_122178_(BlockPos.m_121983_(place), BlockPos.m_122008_(place), BlockPos.m_122015_(place));
            int dx = at.m_123341_() - this.f_58858_.m_123341_();
            int dy = at.m_123342_() - this.f_58858_.m_123342_();
            int dz = at.m_123343_() - this.f_58858_.m_123343_();
            if (!HoloRules.inRadius(dx, dy, dz, radius) || !server.m_46749_(at)) continue;
            BlockState state = server.m_8055_(at);
            boolean is = counts(state);
            int packed = HoloRules.pack(dx, dy, dz);
            int kind = HoloRules.kind(true, is, true, is && damaged(server, at));
            now.put(packed, HoloRules.cell(packed, kind, is && machine(state.m_60734_())));
        }
        if (!now.equals(cells)) {
            cells.clear();
            cells.putAll(now);
            nearest = null;
            changed = true;
        }
        if (data.version() != networksSeen) {
            networksSeen = data.version();
            changed = true;
        }
        return true;
    }

    @Override
    public void serverTick() {
        if (!(this.f_58857_ instanceof ServerLevel server)) return;
        if (!fused) {
            fused = true;
            HoloJoin.around(server, this.f_58858_);
        }
        // spread the once-a-second work of different projectors over the ticks
        long offset = Math.floorMod(this.f_58858_.m_121878_(), 20);
        if ((this.f_58857_.m_46467_() + offset) % 20 == 0) {
            if (running()) {
                pay();
                recheck();
                relook();
            }
            helper.second(server);
        }
        // Sending and the status signal run every tick, even while the machine is not running.
        send();
        signal(status(), held, capacity());
    }

    /**
     * Pays only as the lead, only with something to show and only when the store covers the whole
     * draw; followers are never paid, since their energy goes to the lead through take().
     */
    private void pay() {
        boolean was = paid;
        long draw = HoloRules.draw(grade());
        paid = leads() && (networked() || based && !tooMany) && held >= draw;
        if (paid) {
            held -= draw;
            m_6596_();
        }
        if (paid != was) changed = true;
    }

    private void recheck() {
        if (!leads() || !(this.f_58857_ instanceof ServerLevel server)) return;
        if (networked()) {
            if (!project(server)) look();
            return;
        }
        if (!based) return;
        // Iterates over a copy, because place() adds to and removes from watched.
        for (int packed : new ArrayList<>(watched)) {
            BlockPos pos = placeOf(packed);
            if (server.m_46749_(pos)) place(server, pos, packed);
        }
    }

    private void relook() {
        if (!leads()) return;
        // Does a full look on the first second after load and then every 60 seconds, catching
        // changes that touched() and recheck() missed.
        if (!looked || ++sinceLook >= 60) look();
    }

    /**
     * The countdown runs every tick, so a change flagged during the wait still goes out when the
     * countdown reaches 0; flag 2 is passed with the update.
     */
    private void send() {
        if (sendClock > 0) sendClock--;
        if (!changed || sendClock > 0 || this.f_58857_ == null) return;
        changed = false;
        sendClock = 10;
        this.f_58857_.m_7260_(this.f_58858_, m_58900_(), m_58900_(), 2);
    }

    public boolean projecting() {
        return leads() && (networked() || based && !tooMany)
                && paid && running();
    }

    /**
     * Builds the cached cut once per cells change; HoloRules.nearest keeps at most mostBlocks of
     * the grade.
     */
    int[] cells() {
        if (nearest == null) {
            int[] all = new int[cells.size()];
            int i = 0;
            for (int cell : cells.values()) all[i++] = cell;
            nearest = HoloRules.nearest(all, HoloRules.mostBlocks(grade()));
        }
        return nearest;
    }

    /**
     * Followers report the lead's status, so a joined group shows one state.
     */
    int status() {
        HoloProjectorBlockEntity first = leads() ? null
                : HoloJoin.at(this.f_58857_, lead());
        if (first != null && first.leads()) return first.status();
        return HoloRules.status(based || networked(), tooMany && !networked(), paid, current());
    }

    /**
     * For status 75 this is the cell count capped at the grade limit, for 77 it is the last
     * scanned box count, and otherwise it is the draw per second.
     */
    private long figureA() {
        int status = status();
        if (status == 75)
            return Math.min(cells.size(), HoloRules.mostBlocks(grade()));
        if (status == 77) return boxCount;
        return HoloRules.draw(grade());
    }

    private long figureB() {
        int status = status();
        if (status == 75) return HoloRules.amiss(cells());
        return HoloRules.mostBlocks(grade());
    }

    @Override
    public MachineReadout readout() {
        return controlled(new MachineReadout(this::status,
                () -> held, this::capacity, () -> 0L, () -> 0L,
                this::figureA, this::figureB));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new HoloProjectorMenu(id, inventory, this);
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[]{helper.slot()};
    }

    /**
     * Offers only the capability that matches the grade's current(), and only on sides other than
     * UP.
     */
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (side != Direction.UP) {
            if (cap == ForgeCapabilities.ENERGY && "fe".equals(current()))
                return energyCap.cast();
            if (cap == BlackTechSpirit.SPIRIT && "se".equals(current()))
                return spiritCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        energyCap.invalidate();
        spiritCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // Fresh LazyOptionals are needed because invalidated ones stay invalid.
        energyCap = LazyOptional.of(() -> energy);
        spiritCap = LazyOptional.of(() -> spirit);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        HoloWatch.loaded(this);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        HoloWatch.gone(this);
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        HoloWatch.gone(this);
    }

    @Override
    public AABB getRenderBoundingBox() {
        int surface = Math.max(joinWidth, joinDepth);
        double scale = seenScale();
        // Half the diagonal covers the hologram at any spin angle; the surface size is added as
        // margin, and the height gets 2 extra blocks.
        double half = scale * Math.hypot(drawnWidth(), drawnDepth()) / 2 + surface;
        double tall = footY() + scale * drawnHeight() + 2;
        double x = this.f_58858_.m_123341_() + joinWidth / 2.0;
        double z = this.f_58858_.m_123343_() + joinDepth / 2.0;
        return new AABB(x - half, this.f_58858_.m_123342_(), z - half,
                x + half, this.f_58858_.m_123342_() + tall, z + half);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Energy is saved under the key of the current kind, and only when above 0.
        if (held > 0 && "fe".equals(current())) tag.m_128356_(TAG_FORGE_ENERGY, held);
        else if (held > 0) tag.m_128356_(TAG_SPIRITUAL_ENERGY, held);
        if (based) tag.m_128365_(TAG_BASELINE, baselineTag());
        if (width != 10 || height != 10 || depth != 10)
            tag.m_128385_(TAG_BOX, new int[]{width, height, depth});
        if (damagedColour != 0 || missingColour != 4 || addedColour != 2)
            tag.m_128385_(TAG_COLOURS, new int[]{damagedColour, missingColour, addedColour});
        if (zoom != 200) tag.m_128405_(TAG_ZOOM, zoom);
        if (!spin) tag.m_128379_(TAG_SPIN, false);
        if (trueLook) tag.m_128379_(TAG_TRUE_LOOK, true);
        if (!band) tag.m_128379_(TAG_BAND, false);
        if (show != 0) tag.m_128405_(TAG_SHOW, show);
        if (levelShown != 0) tag.m_128405_(TAG_LEVEL, levelShown);
        if (lift != 0 || skyScale != 0 || radius != 50)
            tag.m_128385_(TAG_SKY, new int[]{lift, skyScale, radius});
        if (projected != -1) tag.m_128405_(TAG_PROJECTED, projected);
        if (linked) tag.m_128356_(TAG_CORE, core);
        if (helper.saved()) tag.m_128365_(TAG_HELPER, helper.serializeNBT());
    }

    /**
     * Saves the baseline as a palette: Blocks lists each distinct block once, Places holds the
     * packed offsets, and Kinds holds a palette index for each place. For example, places holding
     * A, B and A give Blocks [A, B] and Kinds [0, 1, 0].
     */
    private CompoundTag baselineTag() {
        CompoundTag out = new CompoundTag();
        List<Block> kinds = new ArrayList<>();
        Map<Block, Integer> index = new HashMap<>();
        int[] places = new int[baseline.size()];
        int[] of = new int[baseline.size()];
        int i = 0;
        for (Map.Entry<Integer, Block> entry : baseline.entrySet()) {
            Integer at = index.get(entry.getValue());
            if (at == null) {
                at = kinds.size();
                kinds.add(entry.getValue());
                index.put(entry.getValue(), at);
            }
            places[i] = entry.getKey();
            of[i++] = at;
        }
        ListTag names = new ListTag();
        for (Block kind : kinds)
            names.add(StringTag.m_129297_(BuiltInRegistries.f_256975_.m_7981_(kind).toString()));
        out.m_128365_(TAG_BLOCKS, names);
        out.m_128385_(TAG_PLACES, places);
        out.m_128385_(TAG_KINDS, of);
        return out;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The SE key wins when present; a missing key reads as 0, and negative values are raised
        // to 0.
        held = Math.max(0, tag.m_128441_(TAG_SPIRITUAL_ENERGY)
                ? tag.m_128454_(TAG_SPIRITUAL_ENERGY)
                : tag.m_128454_(TAG_FORGE_ENERGY));
        baseline.clear();
        // Type 10 is the compound tag type, so only a real compound counts as a baseline.
        based = tag.m_128425_(TAG_BASELINE, 10);
        if (based) readBaseline(tag.m_128469_(TAG_BASELINE));
        // A missing array reads as empty, so any length other than 3 falls back to the defaults.
        int[] box = tag.m_128465_(TAG_BOX);
        width = box.length == 3 ? box[0] : 10;
        height = box.length == 3 ? box[1] : 10;
        depth = box.length == 3 ? box[2] : 10;
        int[] colours = tag.m_128465_(TAG_COLOURS);
        damagedColour = HoloRules.colour(colours.length == 3 ? colours[0] : 0);
        missingColour = HoloRules.colour(colours.length == 3 ? colours[1] : 4);
        addedColour = HoloRules.colour(colours.length == 3 ? colours[2] : 2);
        zoom = HoloRules.zoom(tag.m_128441_(TAG_ZOOM) ? tag.m_128451_(TAG_ZOOM) : 200);
        spin = !tag.m_128441_(TAG_SPIN) || tag.m_128471_(TAG_SPIN);
        trueLook = tag.m_128471_(TAG_TRUE_LOOK);
        band = !tag.m_128441_(TAG_BAND) || tag.m_128471_(TAG_BAND);
        show = HoloRules.show(tag.m_128451_(TAG_SHOW));
        levelShown = tag.m_128451_(TAG_LEVEL);
        int[] sky = tag.m_128465_(TAG_SKY);
        lift = HoloRules.lift(sky.length == 3 ? sky[0] : 0);
        skyScale = HoloRules.skyScale(sky.length == 3 ? sky[1] : 0);
        radius = HoloRules.radius(sky.length == 3 ? sky[2] : 50);
        projected = tag.m_128441_(TAG_PROJECTED) ? tag.m_128451_(TAG_PROJECTED) : -1;
        linked = tag.m_128441_(TAG_CORE);
        core = tag.m_128454_(TAG_CORE);
        helper.deserializeNBT(tag.m_128469_(TAG_HELPER));
        // Clamps the box to the grade; looked is set false so the first second does a full look
        // against the loaded baseline.
        holdBox();
        looked = false;
    }

    private void holdBox() {
        width = HoloRules.side(width, grade());
        height = HoloRules.side(height, grade());
        depth = HoloRules.side(depth, grade());
        levelShown = HoloRules.level(levelShown, height);
    }

    private void readBaseline(CompoundTag saved) {
        // Type 8 selects string entries; ids that do not parse or resolve map to a fixed fallback
        // block, so every saved place is kept.
        ListTag names = saved.m_128437_(TAG_BLOCKS, 8);
        List<Block> kinds = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            ResourceLocation id = ResourceLocation.m_135820_(names.m_128778_(i));
            kinds.add(id == null ? null
                    : BuiltInRegistries.f_256975_.m_6612_(id).orElse(null));
        }
        int[] places = saved.m_128465_(TAG_PLACES);
        int[] of = saved.m_128465_(TAG_KINDS);
        for (int i = 0; i < places.length && i < of.length; i++) {
            Block kind = of[i] >= 0 && of[i] < kinds.size() ? kinds.get(of[i]) : null;
            baseline.put(places[i], kind == null ? Blocks.f_50375_ : kind);
        }
    }

    /**
     * Unlike the save, every field is written each time, because readSent reads booleans such as
     * spin directly and would treat a missing key as false.
     */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128385_(TAG_CELLS, cells());
        tag.m_128379_(TAG_ON, projecting());
        tag.m_128385_(TAG_BOX, new int[]{width, height, depth});
        tag.m_128385_(TAG_COLOURS, new int[]{damagedColour, missingColour, addedColour});
        tag.m_128405_(TAG_ZOOM, zoom);
        tag.m_128379_(TAG_SPIN, spin);
        tag.m_128379_(TAG_TRUE_LOOK, trueLook);
        tag.m_128379_(TAG_BAND, band);
        tag.m_128405_(TAG_SHOW, show);
        tag.m_128405_(TAG_LEVEL, levelShown);
        tag.m_128385_(TAG_SURFACE, new int[]{joinU, joinV, joinWidth, joinDepth});
        tag.m_128385_(TAG_SKY, new int[]{lift, skyScale, radius});
        tag.m_128385_(TAG_SKY_MOST, new int[]{HoloRules.mostLift,
                HoloRules.mostScale, HoloRules.radius(Integer.MAX_VALUE)});
        tag.m_128405_(TAG_PROJECTED, projected);
        tag.m_128365_(TAG_PROJECTED_ROW, projectedName());
        helper.writeSent(tag);
        tellLook(tag);
        return tag;
    }

    /**
     * Returns an empty compound when not networked or when the network has gone; null names are
     * sent as empty strings.
     */
    private CompoundTag projectedName() {
        CompoundTag row = new CompoundTag();
        if (!networked() || !(this.f_58857_ instanceof ServerLevel server)) return row;
        OverseerData.Net net = OverseerData.of(server).network(projected);
        if (net == null) return row;
        row.m_128405_("Id", net.id);
        row.m_128359_("Name", net.name() == null ? "" : net.name());
        row.m_128359_("First", net.first() == null ? "" : net.first());
        return row;
    }

    @Override
    public Packet m_58483_() {
        return getUpdatePacket();
    }

    /**
     * The packet is built from this entity's update tag, so both paths end in readSent.
     */
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        readSent(tag);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        // The packet's tag can be null, and then nothing is applied.
        if (packet.m_131708_() != null) readSent(packet.m_131708_());
    }

    private void readSent(CompoundTag tag) {
        // Arrays are applied only at their expected length, so a short tag leaves the old values
        // in place; the radius is clamped between 10 and 127.
        readLook(tag);
        helper.readSent(tag);
        drawn = tag.m_128465_(TAG_CELLS);
        on = tag.m_128471_(TAG_ON);
        int[] box = tag.m_128465_(TAG_BOX);
        if (box.length == 3) {
            width = box[0];
            height = box[1];
            depth = box[2];
        }
        int[] colours = tag.m_128465_(TAG_COLOURS);
        if (colours.length == 3) {
            damagedColour = HoloRules.colour(colours[0]);
            missingColour = HoloRules.colour(colours[1]);
            addedColour = HoloRules.colour(colours[2]);
        }
        zoom = HoloRules.zoom(tag.m_128451_(TAG_ZOOM));
        spin = tag.m_128471_(TAG_SPIN);
        trueLook = tag.m_128471_(TAG_TRUE_LOOK);
        band = tag.m_128471_(TAG_BAND);
        show = HoloRules.show(tag.m_128451_(TAG_SHOW));
        levelShown = HoloRules.level(tag.m_128451_(TAG_LEVEL), height);
        int[] surface = tag.m_128465_(TAG_SURFACE);
        if (surface.length == 4) {
            joinU = surface[0];
            joinV = surface[1];
            joinWidth = Math.max(1, surface[2]);
            joinDepth = Math.max(1, surface[3]);
        }
        int[] sky = tag.m_128465_(TAG_SKY);
        if (sky.length == 3) {
            lift = Math.max(0, sky[0]);
            skyScale = Math.max(0, sky[1]);
            radius = Math.max(10, Math.min(127, sky[2]));
        }
        int[] most = tag.m_128465_(TAG_SKY_MOST);
        if (most.length == 3) skyMost = most;
        projected = tag.m_128441_(TAG_PROJECTED) ? tag.m_128451_(TAG_PROJECTED) : -1;
        projectedRow = tag.m_128469_(TAG_PROJECTED_ROW);
        // Counts each received update, so client code can tell when new data has arrived.
        sent++;
    }

    public int[] drawn() {
        return drawn;
    }

    public boolean on() {
        return on;
    }

    public int sent() {
        return sent;
    }
}
