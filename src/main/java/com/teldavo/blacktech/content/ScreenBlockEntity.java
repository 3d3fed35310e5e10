/*
 * Drives a display block that reads a linked source block and shows what it reads; neighbouring
 * screens can join into a grid of up to 10 by 10. The block at join offset (0,0) is the lead. It
 * owns the link, the settings, the power store and the readings, and share() copies its settings
 * to the other members. Most public entry points forward to lead() first. On the server,
 * serverTick runs every 20 ticks: it updates the camouflage, repairs or re-forms joins, charges
 * one second of power through pay(), then calls refresh(). refresh() reads the source via look()
 * and sends a block update when the shown() hash changes. Settings go into a nested Screen
 * compound, and the client copy also carries offers, held items, history and stores.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.FilteredText;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Builds on the sign entity, so front text, colour and line editing come from the parent. It adds
 * a menu and the camouflage wearer role.
 */
public class ScreenBlockEntity extends SignBlockEntity implements MenuProvider, Camo.Wearer {

    /**
     * Keys inside the nested Screen compound. TAG_TURN, TAG_JOIN and TAG_POWER sit on the outer
     * tag instead, and TAG_VALUE and TAG_CAPACITY are reused inside each store entry.
     */
    public static final String TAG_SCREEN = "Screen";
    public static final String TAG_LINK_WORLD = "LinkWorld";
    public static final String TAG_LINK_POS = "LinkPos";
    public static final String TAG_LINK_BLOCK = "LinkBlock";
    static final String TAG_READING = "Reading";
    static final String TAG_CONDITION = "Condition";
    static final String TAG_BY = "By";
    static final String TAG_FIGURE = "Figure";
    static final String TAG_LOW = "LowMark";
    static final String TAG_HIGH = "HighMark";
    static final String TAG_SECRET = "Secret";
    static final String TAG_TURN = "Turn";
    /**
     * Keys of the sign's own data. m_183515_ removes them from the saved tag when they only hold
     * defaults.
     */
    static final String TAG_FRONT_TEXT = "front_text";
    static final String TAG_BACK_TEXT = "back_text";
    static final String TAG_WAXED = "is_waxed";
    static final String TAG_STATUS = "Status";
    static final String TAG_VALUE = "Value";
    static final String TAG_CAPACITY = "Capacity";
    static final String TAG_AT = "ReadAt";
    /**
     * Stored under the Fluid key but holds the extra string, which fluid() returns and leak()
     * parses.
     */
    static final String TAG_EXTRA = "Fluid";
    static final String TAG_LED = "Led";
    static final String TAG_OFFERS = "Offers";
    static final String TAG_HELD = "Held";
    static final String TAG_HELD_ITEM = "Item";
    static final String TAG_HELD_COUNT = "Count";
    static final String TAG_HISTORY = "History";
    static final String TAG_STORES = "Stores";
    static final String TAG_STORE_KIND = "Kind";
    static final String TAG_STORE_ID = "Id";
    static final String TAG_STORE_INDEX = "Index";
    static final String TAG_JOIN = "Join";
    static final String TAG_JOIN_U = "U";
    static final String TAG_JOIN_V = "V";
    static final String TAG_JOIN_WIDTH = "W";
    static final String TAG_JOIN_HEIGHT = "H";
    static final String TAG_POWER = "Power";
    public static final String TAG_RESERVE = "Reserve";
    static final String TAG_OFF = "Off";
    /**
     * An empty string means unlinked. linked() tests only this field, so a link with a null world
     * stays unlinked.
     */
    private String linkWorld = "";
    /**
     * Source position packed into a long with m_121878_ and unpacked again with m_122022_.
     */
    private long linkPos;
    /**
     * Registry id of the block expected at the source. look() refuses to read if the block found
     * there has a different id.
     */
    private String linkBlock = "";
    /**
     * Name of the selected reading. look() keeps it among the current offers through
     * ScreenRules.chosen.
     */
    private String reading = "";
    private int condition = 0;
    private int by = 0;
    private long figure;
    /**
     * Low and high marks default to 20 and 80 and are saved only when they differ. highMark is
     * always recomputed from lowMark through ScreenRules.highMark.
     */
    private int lowMark = 20;
    private int highMark = 80;
    /**
     * Horizontal index of the direction the display is turned toward. Load wraps it with floorMod
     * 4, and turn(Direction) ignores vertical directions.
     */
    private int turn = Direction.NORTH.m_122416_();
    private boolean secret;

    private final Camo.Dress dress = new Camo.Dress();
    /**
     * Starts at 1, the same status look() reports for an unlinked screen, and is saved only when
     * it differs from 1.
     */
    private int status = 1;
    private long value;
    private long capacity;
    private long readAt;
    private String extra = "";
    private int led = 0;
    /**
     * These client-facing collections are always replaced by new lists or arrays, never changed in
     * place.
     */
    private List<String> offers = List.of();
    private List<ScreenSources.Held> held = List.of();
    /**
     * Samples for the graph screen. Linking, unlinking and changing the reading reset it to empty.
     */
    private long[] history = new long[0];
    private List<ScreenSources.Store> stores = List.of();
    /**
     * This block's place in the joined grid and the grid size. A lone screen is at 0,0 in a 1 by 1
     * grid, and every setter clamps the size to 1..10 and the offsets into the grid.
     */
    private int joinU;
    private int joinV;
    private int joinWidth = 1;
    private int joinHeight = 1;

    /**
     * Ticks left before the next once-a-second update. Setting it to 0 makes the very next tick do
     * the update.
     */
    private int clock;
    /**
     * Last shown() hash sent to clients, so an update is only pushed when the hash changes.
     */
    private int sent;
    /**
     * Set on the first update, so the check for like neighbours runs once per loaded entity.
     */
    private boolean looked;
    /**
     * Energy stored in the lead. It is filled through receivePower and reduced through spend, and
     * it is never loaded as negative.
     */
    private long power;
    private boolean powered;
    /**
     * Starts at the largest int and is moved by ScreenRules.unpaidAfter each second;
     * ScreenRules.lit reads it to decide whether the screen stays lit.
     */
    private int unpaid = Integer.MAX_VALUE;
    /**
     * Per-block charge, set at creation from the grade. For born-charged grades, heldPower pools
     * it across all members.
     */
    private long reserve;
    private boolean on = true;
    /**
     * Activity name that secondDraw prices. Unlinking or switching off resets it to idle, and it
     * is left alone while the status is 6.
     */
    private String job = "idle";
    /**
     * Set by look() when the source entity is a MachineBlockEntity; it is then passed to
     * ScreenPowerRules.job.
     */
    private boolean readsMachine;

    // Energy input on the back face; everything is routed to the lead screen of a joined display.
    private final IEnergyStorage back = new IEnergyStorage() {

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return (int) lead().receivePower(maxReceive, simulate);
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // Clamped because the lead's power is a long and this interface reports an int.
            return (int) Math.min(Integer.MAX_VALUE, lead().power);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, lead().powerCapacity());
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            // Receiving depends only on the global power rule, and extraction is always refused,
            // so this face is input only.
            return ScreenRules.powerNeeded;
        }
    };

    /**
     * Invalidated in invalidateCaps and rebuilt in reviveCaps, so anyone holding the old optional
     * sees it go empty.
     */
    private LazyOptional<IEnergyStorage> backCap = LazyOptional.of(() -> back);

    /**
     * Greatest distance in blocks from the player to the nearest point of the whole display at
     * which editing is allowed.
     */
    private static final double EDIT_NEAR = 8.0;

    /**
     * grade() reads the block state, so the starting reserve depends on which screen block this
     * is. Loading later replaces it through reserveOf.
     */
    public ScreenBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechScreens.SCREEN_TYPE.get(), pos, state);
        reserve = ScreenPowerRules.bornCharge(grade());
    }

    /**
     * Falls back to percent_screen, and grade() to 0, when the state's block is not a ScreenBlock.
     */
    public String kind() {
        return m_58900_().m_60734_() instanceof ScreenBlock screen ? screen.kind() : "percent_screen";
    }

    public int grade() {
        return m_58900_().m_60734_() instanceof ScreenBlock screen ? screen.grade() : 0;
    }

    public int reach() {
        return ScreenRules.reach(grade());
    }

    /**
     * An oxygen detector source can extend the reach; ScreenRules.farther picks between this
     * screen's reach and the detector's.
     */
    public int reachFor(BlockEntity source) {
        int reach = reach();
        if (source instanceof OxygenDetectorBlockEntity detector) {
            reach = ScreenRules.farther(reach, detector.screenReach());
        }
        return reach;
    }

    /**
     * Number of blocks in the grid; 1 for a lone screen.
     */
    public int blocks() {
        return joinWidth * joinHeight;
    }

    /**
     * A lens adds 200 per block on top of the job cost. For example, a 2 by 3 grid with a lens
     * adds 1200 per second.
     */
    public long secondDraw() {
        return dress.lens() ? ScreenPowerRules.secondDraw(job, blocks()) + 200L * blocks()
                : ScreenPowerRules.secondDraw(job, blocks());
    }

    public long powerCapacity() {
        return ScreenPowerRules.store(blocks());
    }

    public long power() {
        return power;
    }

    public long reserve() {
        return reserve;
    }

    public boolean on() {
        return on;
    }

    public String job() {
        return job;
    }

    /**
     * The array keeps the order of the list, so spend can write each result back to the same
     * index.
     */
    private static long[] reserves(List<ScreenBlockEntity> screens) {
        long[] out = new long[screens.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = screens.get(i).reserve;
        }
        return out;
    }

    /**
     * For born-charged grades this combines the lead's power with every found member's reserve via
     * ScreenPowerRules.held. Otherwise it is just the lead's power, floored at 0.
     */
    public long heldPower() {
        ScreenBlockEntity lead = lead();
        if (!ScreenPowerRules.bornCharged(lead.grade())) {
            return Math.max(0L, lead.power);
        }
        return ScreenPowerRules.held(lead.power, reserves(lead.members()));
    }

    /**
     * Same shape as heldPower, but each found member counts as holding a full born charge, so a
     * grid with an unloaded member reports a smaller maximum.
     */
    public long heldPowerCapacity() {
        ScreenBlockEntity lead = lead();
        if (!ScreenPowerRules.bornCharged(lead.grade())) {
            return lead.powerCapacity();
        }
        long[] whole = new long[lead.members().size()];
        Arrays.fill(whole, ScreenPowerRules.bornCharge(lead.grade()));
        return ScreenPowerRules.held(lead.powerCapacity(), whole);
    }

    /**
     * ScreenPowerRules.spend returns power in slot 0 and the reserve of screens[i] in slot i+1.
     * Only values that changed are written back and marked. For example, three members give an
     * array of four. Grades without a born charge pass an empty list, so only power drops.
     */
    private void spend(long amount) {
        if (amount <= 0L) {
            return;
        }
        List<ScreenBlockEntity> screens = ScreenPowerRules.bornCharged(grade())
                ? members() : List.of();
        long[] after = ScreenPowerRules.spend(amount, power, reserves(screens));
        if (after[0] != power) {
            power = after[0];
            m_6596_();
        }
        for (int i = 0; i < screens.size(); i++) {
            ScreenBlockEntity screen = screens.get(i);
            if (after[i + 1] != screen.reserve) {
                screen.reserve = after[i + 1];
                screen.m_6596_();
            }
        }
    }

    /**
     * Forwards to the lead. A cost of zero or less is free. When canPay says no, nothing is spent
     * and false is returned.
     */
    public boolean payMove(long cost) {
        ScreenBlockEntity lead = lead();
        if (lead != this) {
            return lead.payMove(cost);
        }
        if (cost <= 0L) {
            return true;
        }
        if (!ScreenPowerRules.canPay(heldPower(), cost)) {
            return false;
        }
        spend(cost);
        return true;
    }

    public boolean powered() {
        return powered;
    }

    /**
     * Face that exposes the energy capability.
     */
    public Direction back() {
        return m_58900_().m_61143_(ScreenBlock.FACING).m_122424_();
    }

    /**
     * Called on the lead by the energy face. ScreenRules.feTaken decides how much of the offer
     * fits, and a simulated call changes nothing.
     */
    long receivePower(long offered, boolean simulate) {
        long taken = ScreenRules.feTaken(power, powerCapacity(), offered);
        if (!simulate && taken > 0L) {
            power += taken;
            m_6596_();
        }
        return taken;
    }

    /**
     * Forwards to the lead and returns 0 when power is not required. ScreenRules.unitsTaken
     * converts between units and worth, and withUnits applies the taken amount to power.
     */
    public long takePower(long units, long worth, boolean simulate) {
        ScreenBlockEntity lead = lead();
        if (lead != this) {
            return lead.takePower(units, worth, simulate);
        }
        if (!ScreenRules.powerNeeded) {
            return 0L;
        }
        long taken = ScreenRules.unitsTaken(power, powerCapacity(), secondDraw(), worth, units);
        if (!simulate && taken > 0L) {
            power = ScreenRules.withUnits(power, taken, worth);
            m_6596_();
        }
        return taken;
    }

    // Charges one second of running cost and updates whether the screen stays lit.
    private void pay() {
        long draw = secondDraw();
        boolean needed = ScreenRules.powerNeeded;
        long held = heldPower();
        boolean paid = ScreenRules.powered(needed, held, draw);
        // unpaid must be updated before lit reads it, since whether the screen stays lit depends
        // on the new count.
        unpaid = ScreenRules.unpaidAfter(paid, unpaid);
        powered = ScreenRules.lit(needed, paid, unpaid);
        // A paid second leaves what afterSecond returns, and an unpaid one leaves what
        // afterShortSecond returns. spend then removes the difference from the pooled power.
        long after = paid ? ScreenRules.afterSecond(needed, held, draw)
                : ScreenRules.afterShortSecond(needed, powered, held);
        spend(held - after);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy is only offered on the back face or with no side, and every other request goes to
        // the parent.
        if (cap == ForgeCapabilities.ENERGY && (side == null || side == back())) {
            return backCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        backCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        backCap = LazyOptional.of(() -> back);
    }

    public int joinU() {
        return joinU;
    }

    public int joinV() {
        return joinV;
    }

    public int joinWidth() {
        return joinWidth;
    }

    public int joinHeight() {
        return joinHeight;
    }

    /**
     * A lone screen always leads, since both of its offsets are 0.
     */
    public boolean leads() {
        return joinU == 0 && joinV == 0;
    }

    public boolean joined() {
        return joinWidth * joinHeight > 1;
    }

    /**
     * Both grid axes come from the facing and the turn, so a rotation changes which neighbours are
     * across and below.
     */
    public Direction across() {
        return ScreenJoin.right(m_58900_().m_61143_(ScreenBlock.FACING), turn());
    }

    public Direction downward() {
        return ScreenJoin.down(m_58900_().m_61143_(ScreenBlock.FACING), turn());
    }

    /**
     * Clamps the same way as load and does nothing when the layout is unchanged. Setting clock to
     * 0 forces an update on the next tick. LED screens also notify neighbours, because their
     * signal comes from the lead's led.
     */
    void joined(int u, int v, int width, int height) {
        int w = Math.max(1, Math.min(10, width));
        int h = Math.max(1, Math.min(10, height));
        int du = Math.max(0, Math.min(w - 1, u));
        int dv = Math.max(0, Math.min(h - 1, v));
        if (du == joinU && dv == joinV && w == joinWidth && h == joinHeight) {
            return;
        }
        joinU = du;
        joinV = dv;
        joinWidth = w;
        joinHeight = h;
        clock = 0;
        m_6596_();
        if (f_58857_ != null) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
            if ("led_screen".equals(kind())) {
                f_58857_.m_46672_(f_58858_, m_58900_().m_60734_());
            }
        }
    }

    /**
     * Steps back by this block's offsets. For example, joinU 2 and joinV 1 move two blocks against
     * across() and one against downward().
     */
    public BlockPos leaderPos() {
        return ScreenJoin.step(f_58858_, across(), downward(), -joinU, -joinV);
    }

    /**
     * Returns null when the block at the lead position is missing, is not a lead, is a different
     * block, or has a different grid size. serverTick treats that as a broken join and regroups.
     */
    public ScreenBlockEntity leader() {
        if (leads()) {
            return this;
        }
        ScreenBlockEntity lead = ScreenJoin.at(f_58857_, leaderPos());
        if (lead != null && lead.leads() && lead.m_58900_().m_60734_() == m_58900_().m_60734_()
                && lead.joinWidth == joinWidth && lead.joinHeight == joinHeight) {
            return lead;
        }
        return null;
    }

    /**
     * Falls back to this block, so callers always have an entity to forward to.
     */
    public ScreenBlockEntity lead() {
        ScreenBlockEntity lead = leader();
        return lead == null ? this : lead;
    }

    /**
     * Lists the lead first, then row by row. A block whose offsets do not match its spot is left
     * out, but its width and height are not checked here, unlike in whole(). A non-lead or a lone
     * screen gets only itself.
     */
    public List<ScreenBlockEntity> members() {
        if (leads() && joined() && f_58857_ != null) {
            List<ScreenBlockEntity> out = new ArrayList<>();
            out.add(this);
            Direction right = across();
            Direction down = downward();
            for (int dv = 0; dv < joinHeight; dv++) {
                for (int du = 0; du < joinWidth; du++) {
                    if (du != 0 || dv != 0) {
                        ScreenBlockEntity member = ScreenJoin.at(f_58857_,
                                ScreenJoin.step(f_58858_, right, down, du, dv));
                        if (member != null && member.joinU == du && member.joinV == dv) {
                            out.add(member);
                        }
                    }
                }
            }
            return out;
        }
        return List.of(this);
    }

    /**
     * Checks the four neighbours in the display plane, both ways along each grid axis, for a
     * screen that ScreenJoin.alike accepts.
     */
    private boolean besideAlike() {
        if (f_58857_ == null) {
            return false;
        }
        Direction right = across();
        Direction down = downward();
        for (BlockPos next : new BlockPos[]{f_58858_.m_121945_(right), f_58858_.m_121945_(right.m_122424_()),
                f_58858_.m_121945_(down), f_58858_.m_121945_(down.m_122424_())}) {
            ScreenBlockEntity other = ScreenJoin.at(f_58857_, next);
            if (other != null && ScreenJoin.alike(m_58900_(), turn(), other.m_58900_(), other.turn())) {
                return true;
            }
        }
        return false;
    }

    // Loaded members must all still match the lead's layout; unloaded spots are not checked.
    boolean whole() {
        // A non-lead or a lone screen always counts as whole.
        if (leads() && joined() && f_58857_ != null) {
            Direction right = across();
            Direction down = downward();
            for (int dv = 0; dv < joinHeight; dv++) {
                for (int du = 0; du < joinWidth; du++) {
                    BlockPos at = ScreenJoin.step(f_58858_, right, down, du, dv);
                    if (f_58857_.m_46749_(at)) {
                        ScreenBlockEntity member = ScreenJoin.at(f_58857_, at);
                        if (member == null || member.joinU != du || member.joinV != dv || member.joinWidth != joinWidth
                                || member.joinHeight != joinHeight
                                || !ScreenJoin.alike(m_58900_(), turn(), member.m_58900_(), member.turn())) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return true;
    }

    public AABB display() {
        // The box joins this block with the far corner of the grid, so it covers the whole grid
        // whichever way the axes point. It is only meaningful when called on the lead.
        BlockPos far = ScreenJoin.step(f_58858_, across(), downward(), joinWidth - 1, joinHeight - 1);
        return new AABB(f_58858_).m_82367_(new AABB(far));
    }

    public boolean near(Player player, double blocks) {
        AABB box = lead().display();
        Vec3 eye = player.m_20182_();
        // Each axis gap is 0 when the point lies inside the box on that axis. For example, a box
        // spanning x 0 to 3 and a player at x 5 give dx 2. Comparing squared lengths avoids a
        // square root.
        double dx = Math.max(Math.max(box.f_82288_ - eye.f_82479_, 0.0), eye.f_82479_ - box.f_82291_);
        double dy = Math.max(Math.max(box.f_82289_ - eye.f_82480_, 0.0), eye.f_82480_ - box.f_82292_);
        double dz = Math.max(Math.max(box.f_82290_ - eye.f_82481_, 0.0), eye.f_82481_ - box.f_82293_);
        return dx * dx + dy * dy + dz * dz <= blocks * blocks;
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Only the lead widens its render box to the whole grid; members keep the parent's box.
        return leads() && joined() ? display() : super.getRenderBoundingBox();
    }

    // Editing distance is measured to the whole joined display rather than this block.
    public boolean m_276813_(UUID uuid) {
        // A player who cannot be found in the level counts as too far.
        Player player = f_58857_ == null ? null : f_58857_.m_46003_(uuid);
        return player == null || !near(player, EDIT_NEAR);
    }

    /**
     * Copies the link, reading and display settings from the lead to each member. Turn, power,
     * reserve, dress and readings are not copied. A change of secret also sends a block update for
     * that member, and the text is only copied when it differs.
     */
    private void share() {
        if (leads() && joined()) {
            for (ScreenBlockEntity member : members()) {
                if (member == this) {
                    continue;
                }
                member.linkWorld = linkWorld;
                member.linkPos = linkPos;
                member.linkBlock = linkBlock;
                member.reading = reading;
                member.condition = condition;
                member.by = by;
                member.figure = figure;
                member.lowMark = lowMark;
                member.highMark = highMark;
                if (member.secret != secret) {
                    member.secret = secret;
                    if (f_58857_ != null) {
                        f_58857_.m_7260_(member.m_58899_(), member.m_58900_(), member.m_58900_(), 2);
                    }
                }
                member.on = on;
                if (!sameText(member.m_277142_(), m_277142_())) {
                    member.m_276956_(m_277142_(), true);
                }
                member.m_6596_();
            }
        }
    }

    public boolean linked() {
        return !linkWorld.isEmpty();
    }

    public String linkWorld() {
        return linkWorld;
    }

    public BlockPos linkPos() {
        return BlockPos.m_122022_(linkPos);
    }

    public String linkBlock() {
        return linkBlock;
    }

    public String reading() {
        return reading;
    }

    public int condition() {
        return condition;
    }

    public int by() {
        return by;
    }

    public long figure() {
        return figure;
    }

    public int lowMark() {
        return lowMark;
    }

    public int highMark() {
        return highMark;
    }

    public Direction turn() {
        return Direction.m_122407_(turn);
    }

    public boolean secret() {
        return secret;
    }

    public int status() {
        return status;
    }

    public long value() {
        return value;
    }

    public long capacity() {
        return capacity;
    }

    public long readAt() {
        return readAt;
    }

    public String fluid() {
        return extra;
    }

    /**
     * Returns Long.MIN_VALUE as a marker unless the reading is leak.
     */
    public long leak() {
        return "leak".equals(reading) ? ScreenRules.leakOf(extra) : Long.MIN_VALUE;
    }

    public int led() {
        return led;
    }

    public List<String> offers() {
        return offers;
    }

    public List<ScreenSources.Held> held() {
        return held;
    }

    public long[] history() {
        return history;
    }

    public List<ScreenSources.Store> stores() {
        return stores;
    }

    public String line(int line, boolean filtered) {
        return m_277142_().m_277138_(line, filtered).getString();
    }

    public DyeColor colour() {
        return m_277142_().m_276773_();
    }

    /**
     * Forwards to the lead. Null world or block become empty strings, and history is cleared
     * because earlier samples belong to the old source. Split kinds start on the all reading, and
     * the server refreshes at once instead of waiting for the next second.
     */
    public void link(String world, BlockPos source, String block) {
        ScreenBlockEntity lead = lead();
        if (lead != this) {
            lead.link(world, source, block);
            return;
        }
        linkWorld = world == null ? "" : world;
        linkPos = source.m_121878_();
        linkBlock = block == null ? "" : block;
        history = new long[0];
        if (ScreenRules.splits(kind())) {
            reading = "all";
        }
        share();
        m_6596_();
        if (f_58857_ instanceof ServerLevel server) {
            refresh(server, false);
        }
    }

    /**
     * Clears the link and its results on the lead, shares the cleared state, then refreshes at
     * once so clients see the unlinked status.
     */
    public void unlink() {
        ScreenBlockEntity lead = lead();
        if (lead != this) {
            lead.unlink();
            return;
        }
        linkWorld = "";
        linkPos = 0L;
        linkBlock = "";
        offers = List.of();
        history = new long[0];
        readAt = 0L;
        job = "idle";
        share();
        m_6596_();
        if (f_58857_ instanceof ServerLevel server) {
            refresh(server, false);
        }
    }

    /**
     * Null and vertical directions are ignored. This only stores the turn and does not re-form the
     * join.
     */
    void turn(Direction toward) {
        if (toward != null && toward.m_122434_() != Direction.Axis.Y) {
            turn = toward.m_122416_();
            m_6596_();
        }
    }

    /**
     * ScreenRules.wrenched decides the outcome. 1 re-faces the block toward the struck face; 2
     * moves turn one step with m_122427_, breaks the old layout with the previous turn, then
     * re-forms joins around the block. The result is returned, and 0 means nothing was done.
     */
    public int wrench(Direction struck) {
        if (f_58857_ instanceof ServerLevel server && m_58900_().m_60734_() instanceof ScreenBlock block
                && struck != null) {
            BlockState state = m_58900_();
            Direction facing = state.m_61143_(ScreenBlock.FACING);
            int done = ScreenRules.wrenched(block.full(), facing.m_122411_(), struck.m_122411_());
            if (done == 1) {
                server.m_7731_(f_58858_, state.m_61124_(ScreenBlock.FACING, struck), 3);
            } else if (done == 2) {
                Direction was = turn();
                turn = was.m_122427_().m_122416_();
                m_6596_();
                ScreenJoin.after(server, f_58858_, state, was);
                ScreenJoin.around(server, f_58858_);
                server.m_7260_(f_58858_, state, state, 2);
            }
            return done;
        }
        return 0;
    }

    void serverTick(ServerLevel level) {
        // The parent sign tick runs every tick, before the once-a-second work.
        SignBlockEntity.m_276836_(level, f_58858_, m_58900_(), this);
        // Refresh right away once the lead can pay again.
        if (leads() && !powered && ScreenRules.powered(ScreenRules.powerNeeded, heldPower(), secondDraw())) {
            clock = 0;
        }
        // Pre-decrement: after a reset to 20, the next 19 ticks return early, so the work runs
        // every 20 ticks. A clock of 0 runs it on the next tick.
        if (--clock > 0) {
            return;
        }
        clock = 20;
        ScreenBlockEntity first = lead();
        // Every member updates its own camouflage, but with the lead's lens and powered state, so
        // a joined display looks the same throughout.
        if (dress.look(level, f_58858_, back().m_122424_(), first.dress.lens(), first.powered, wearsWhole())) {
            dressed();
        }
        if (!looked) {
            looked = true;
            if (!joined() && besideAlike()) {
                ScreenJoin.around(level, f_58858_);
            }
        }
        // Members only check their lead. If the lead's spot is loaded but holds no matching lead,
        // the join is rebuilt; power and reading stay on the lead.
        if (!leads()) {
            if (level.m_46749_(leaderPos()) && leader() == null) {
                ScreenJoin.around(level, f_58858_);
            }
            return;
        }
        // Runs before pay so that a broken grid is regrouped before its cost is charged.
        if (joined() && !whole()) {
            ScreenJoin.around(level, f_58858_);
        }
        pay();
        refresh(level, true);
    }

    /**
     * Only the lead reads. Status 0 stamps readAt with the game time, and a status of 6 keeps the
     * previous job.
     */
    void refresh(ServerLevel level, boolean second) {
        if (!leads()) {
            return;
        }
        int ledWas = led;
        String kind = kind();
        ScreenSources.Reading got = look(level, kind);
        status = ScreenRules.status(got.status());
        value = got.value();
        capacity = got.capacity();
        extra = got.extra();
        held = got.held();
        stores = got.stores();
        if (status == 0) {
            readAt = level.m_46467_();
        }
        if (status != 6) {
            job = ScreenPowerRules.job(on, status == 0, reading, readsMachine);
        }
        // The LED is set only when the reading succeeded and the condition holds against figure,
        // value and capacity.
        led = ScreenRules.led(status == 0, ScreenRules.holds(condition, by, figure, value, capacity));
        boolean graph = "graph_screen".equals(kind);
        if (graph && second) {
            // A failed reading pushes 0, so the graph keeps one sample per second.
            history = ScreenRules.pushed(history, status == 0 ? value : 0L);
        }
        int shown = shown();
        if (shown != sent || graph && second) {
            sent = shown;
            m_6596_();
            level.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
        // Every member is notified when the LED changes, since each of them reports the lead's
        // signal.
        if (led != ledWas && "led_screen".equals(kind)) {
            for (ScreenBlockEntity member : members()) {
                level.m_46672_(member.m_58899_(), m_58900_().m_60734_());
            }
        }
    }

    /**
     * Uses leader() rather than lead(), so a member with a broken join reports 0 instead of its
     * own stale value.
     */
    public int signalLed() {
        ScreenBlockEntity lead = leader();
        return lead == null ? 0 : lead.led;
    }

    /**
     * Statuses, checked in order: 6 when unpowered, 8 when switched off, 1 when unlinked. 3 when
     * the link is in another world or an unloaded spot, 2 when a different block stands at the
     * source, 3 when it is out of reach, and 5 when nothing is offered. Out of reach keeps the
     * previous offers.
     */
    private ScreenSources.Reading look(ServerLevel level, String kind) {
        if (!powered) {
            offers = List.of();
            return ScreenSources.Reading.none(6);
        }
        if (!on) {
            offers = List.of();
            return ScreenSources.Reading.none(8);
        }
        if (!linked()) {
            offers = List.of();
            return ScreenSources.Reading.none(1);
        }
        BlockPos source = BlockPos.m_122022_(linkPos);
        if (level.m_46472_().m_135782_().toString().equals(linkWorld) && level.m_46749_(source)) {
            ResourceLocation there = ForgeRegistries.BLOCKS.getKey(level.m_8055_(source).m_60734_());
            if (there != null && there.toString().equals(linkBlock)) {
                // Offsets are taken as longs before the range check.
                long dx = source.m_123341_() - f_58858_.m_123341_();
                long dy = source.m_123342_() - f_58858_.m_123342_();
                long dz = source.m_123343_() - f_58858_.m_123343_();
                if (!ScreenRules.within(reachFor(level.m_7702_(source)), true, dx, dy, dz)) {
                    return ScreenSources.Reading.none(3);
                }
                readsMachine = level.m_7702_(source) instanceof MachineBlockEntity;
                List<String> shown = ScreenRules.offeredFor(kind, ScreenSources.offers(level, source));
                offers = shown;
                if (shown.isEmpty()) {
                    return ScreenSources.Reading.none(5);
                }
                reading = ScreenRules.chosen(shown, reading);
                // Inventory screens limit how many held items are read, based on the grid size;
                // other kinds pass 0.
                int most = "inventory_screen".equals(kind) ? ScreenRules.heldShown(joinWidth, joinHeight) : 0;
                return ScreenSources.read(level, source, reading, most);
            }
            offers = List.of();
            return ScreenSources.Reading.none(2);
        }
        return ScreenSources.Reading.none(3);
    }

    // Fingerprint of what clients see; a change triggers a block update.
    private int shown() {
        // History, dress and power are left out of this hash.
        return Objects.hash(status, value, capacity, extra, led, reading, offers, held, stores, condition, by, figure,
                lowMark, highMark, linkWorld, linkPos, linkBlock, turn, joinU, joinV, joinWidth, joinHeight, secret, on);
    }

    public boolean press(int button) {
        ScreenBlockEntity lead = lead();
        if (lead != this) {
            return lead.press(button);
        }
        String kind = kind();
        // Returns false without changing anything for a button this kind lacks, or for an index
        // the switch does not handle.
        if (!ScreenRules.hasButton(kind, button)) {
            return false;
        }
        switch (button) {
            case 0: {
                String next = ScreenRules.nextReading(offers, reading);
                // Only a real change of reading clears the history, so cycling back onto the same
                // reading keeps the samples.
                if (!next.equals(reading)) {
                    history = new long[0];
                }
                reading = next;
                break;
            }
            case 1:
                condition = ScreenRules.nextCondition(condition);
                break;
            case 2:
                by = ScreenRules.nextBy(by);
                break;
            case 3:
            case 4:
                // Buttons 3 and 4 move the low mark; the high mark is then recomputed so the pair
                // stays consistent.
                lowMark = ScreenRules.stepMark(lowMark, button == 4);
                highMark = ScreenRules.highMark(lowMark, highMark);
                break;
            case 5:
            case 6:
                // Buttons 5 and 6 move the high mark, still limited against the low mark.
                highMark = ScreenRules.highMark(lowMark, ScreenRules.stepMark(highMark, button == 6));
                break;
            case 7: {
                SignText text = m_277142_();
                // Cycles the text colour through ScreenRules.nextDye and writes the new text back.
                m_276956_(text.m_276901_(DyeColor.m_41053_(ScreenRules.nextDye(text.m_276773_().m_41060_())))
                        .m_277132_(true), true);
                break;
            }
            case 8:
                on = !on;
                // Switching off drops the job to idle at once instead of waiting for the next
                // refresh.
                if (!on) {
                    job = "idle";
                }
                break;
            case 9:
                secret = !secret;
                break;
            default:
                return false;
        }
        // Every change is shared to the members and refreshed immediately on the server.
        share();
        m_6596_();
        if (f_58857_ instanceof ServerLevel server) {
            refresh(server, false);
        }
        return true;
    }

    // The front takes typed lines; the back takes the comparison figure from its first line.
    public void m_277134_(Player player, boolean front, List<FilteredText> lines) {
        // Refused when m_277118_ holds, when the player is not the one returned by m_155726_, or
        // when the player is beyond EDIT_NEAR of the display.
        if (f_58857_ != null && !m_277118_() && player != null && player.m_20148_().equals(m_155726_())
                && !m_276813_(player.m_20148_())) {
            if (front) {
                SignText text = m_277142_();
                int typed = ScreenRules.typedLines(kind());
                for (int i = 0; i < 4; i++) {
                    // Lines past the kind's typed count, or past the lines sent, are written
                    // blank.
                    FilteredText line = i < typed && i < lines.size() ? lines.get(i) : FilteredText.f_243020_;
                    Component raw = Component.m_237113_(ScreenRules.line(line.f_215168_()));
                    Component filtered = Component.m_237113_(ScreenRules.line(line.m_243113_()));
                    // A player with filtering enabled only changes the filtered form of the line.
                    text = player.m_143387_() ? text.m_276913_(i, filtered) : text.m_276948_(i, raw, filtered);
                }
                m_276956_(text, true);
            } else {
                // An empty list reads as an empty string for the figure.
                figure = ScreenRules.typedFigure(lines.isEmpty() ? "" : lines.get(0).f_215168_());
                m_6596_();
            }
            share();
            if (f_58857_ instanceof ServerLevel server) {
                refresh(server, false);
            }
        }
    }

    public boolean m_6326_() {
        return false;
    }

    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new ScreenMenu(id, inventory, this);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (plain(m_277142_())) {
            tag.m_128473_(TAG_FRONT_TEXT);
        }
        if (plain(m_277159_())) {
            tag.m_128473_(TAG_BACK_TEXT);
        }
        if (!m_277118_()) {
            tag.m_128473_(TAG_WAXED);
        }
        if (turn != Direction.NORTH.m_122416_()) {
            tag.m_128405_(TAG_TURN, turn);
        }
        if (joined()) {
            CompoundTag join = new CompoundTag();
            join.m_128405_(TAG_JOIN_U, joinU);
            join.m_128405_(TAG_JOIN_V, joinV);
            join.m_128405_(TAG_JOIN_WIDTH, joinWidth);
            join.m_128405_(TAG_JOIN_HEIGHT, joinHeight);
            tag.m_128365_(TAG_JOIN, join);
        }
        // Only positive power is written, and load floors missing or negative values to 0.
        if (power > 0L) {
            tag.m_128356_(TAG_POWER, power);
        }
        CompoundTag screen = settings();
        if (!screen.m_128456_()) {
            tag.m_128365_(TAG_SCREEN, screen);
        }
    }

    /**
     * Compares colour, the m_276843_ flag and both the raw and filtered form of all four lines.
     */
    private static boolean sameText(SignText a, SignText b) {
        if (a.m_276773_() == b.m_276773_() && a.m_276843_() == b.m_276843_()) {
            for (int i = 0; i < 4; i++) {
                if (!a.m_277138_(i, false).getString().equals(b.m_277138_(i, false).getString())
                        || !a.m_277138_(i, true).getString().equals(b.m_277138_(i, true).getString())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // True for default sign text: black, not glowing, all lines empty.
    private static boolean plain(SignText text) {
        if (text.m_276773_() == DyeColor.BLACK && !text.m_276843_()) {
            for (int i = 0; i < 4; i++) {
                if (!text.m_277138_(i, false).getString().isEmpty() || !text.m_277138_(i, true).getString().isEmpty()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each value is written only when it differs from the default that load falls back to. Offers,
     * held items, history and stores are not saved here; they only travel in the client tag.
     */
    private CompoundTag settings() {
        CompoundTag screen = new CompoundTag();
        if (linked()) {
            screen.m_128359_(TAG_LINK_WORLD, linkWorld);
            screen.m_128356_(TAG_LINK_POS, linkPos);
            screen.m_128359_(TAG_LINK_BLOCK, linkBlock);
        }
        if (!reading.isEmpty()) {
            screen.m_128359_(TAG_READING, reading);
        }
        if (condition != 0) {
            screen.m_128405_(TAG_CONDITION, condition);
        }
        if (by != 0) {
            screen.m_128405_(TAG_BY, by);
        }
        if (figure != 0L) {
            screen.m_128356_(TAG_FIGURE, figure);
        }
        if (lowMark != 20) {
            screen.m_128405_(TAG_LOW, lowMark);
        }
        if (highMark != 80) {
            screen.m_128405_(TAG_HIGH, highMark);
        }
        if (status != 1) {
            screen.m_128405_(TAG_STATUS, status);
        }
        if (value != 0L) {
            screen.m_128356_(TAG_VALUE, value);
        }
        if (capacity != 0L) {
            screen.m_128356_(TAG_CAPACITY, capacity);
        }
        if (readAt != 0L) {
            screen.m_128356_(TAG_AT, readAt);
        }
        if (!extra.isEmpty()) {
            screen.m_128359_(TAG_EXTRA, extra);
        }
        if (led != 0) {
            screen.m_128405_(TAG_LED, led);
        }
        if (secret) {
            screen.m_128379_(TAG_SECRET, true);
        }
        dress.save(screen);
        if (!on) {
            screen.m_128379_(TAG_OFF, true);
        }
        if (ScreenPowerRules.savesReserve(grade(), reserve)) {
            screen.m_128356_(TAG_RESERVE, reserve);
        }
        return screen;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing Screen compound reads as empty, so every field falls back to its default
        // below.
        CompoundTag screen = tag.m_128469_(TAG_SCREEN);
        linkWorld = screen.m_128461_(TAG_LINK_WORLD);
        linkPos = screen.m_128454_(TAG_LINK_POS);
        linkBlock = screen.m_128461_(TAG_LINK_BLOCK);
        reading = screen.m_128461_(TAG_READING);
        condition = ScreenRules.condition(screen.m_128451_(TAG_CONDITION));
        by = ScreenRules.by(screen.m_128451_(TAG_BY));
        // A negative figure is floored to 0.
        figure = Math.max(0L, screen.m_128454_(TAG_FIGURE));
        lowMark = screen.m_128441_(TAG_LOW) ? ScreenRules.mark(screen.m_128451_(TAG_LOW)) : 20;
        highMark = ScreenRules.highMark(lowMark, screen.m_128441_(TAG_HIGH) ? screen.m_128451_(TAG_HIGH) : 80);
        // floorMod keeps any stored number in 0..3; for example, -1 becomes 3.
        turn = tag.m_128441_(TAG_TURN) ? Math.floorMod(tag.m_128451_(TAG_TURN), 4) : Direction.NORTH.m_122416_();
        boolean wasSecret = secret;
        secret = screen.m_128471_(TAG_SECRET);
        boolean redress;
        // The client applies camouflage from the synced form through dress.told, while the server
        // loads it.
        if (f_58857_ != null && f_58857_.m_5776_()) {
            redress = dress.told(screen);
        } else {
            dress.load(screen);
            redress = false;
        }
        // The client redraws the model only when secret or the camouflage changed.
        if (f_58857_ != null && f_58857_.m_5776_() && (wasSecret != secret || redress)) {
            requestModelDataUpdate();
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
        power = Math.max(0L, tag.m_128454_(TAG_POWER));
        on = !screen.m_128471_(TAG_OFF);
        reserve = ScreenPowerRules.reserveOf(grade(), screen.m_128441_(TAG_RESERVE), screen.m_128454_(TAG_RESERVE));
        int wasU = joinU;
        int wasV = joinV;
        int wasWidth = joinWidth;
        int wasHeight = joinHeight;
        CompoundTag join = tag.m_128469_(TAG_JOIN);
        // Same clamps as joined(int, int, int, int), with missing width and height read as 1.
        joinWidth = Math.max(1, Math.min(10, join.m_128441_(TAG_JOIN_WIDTH) ? join.m_128451_(TAG_JOIN_WIDTH) : 1));
        joinHeight = Math.max(1, Math.min(10, join.m_128441_(TAG_JOIN_HEIGHT) ? join.m_128451_(TAG_JOIN_HEIGHT) : 1));
        joinU = Math.max(0, Math.min(joinWidth - 1, join.m_128451_(TAG_JOIN_U)));
        joinV = Math.max(0, Math.min(joinHeight - 1, join.m_128451_(TAG_JOIN_V)));
        // A changed layout on the client sends a block update so the grid is drawn again.
        if (f_58857_ != null && f_58857_.m_5776_()
                && (wasU != joinU || wasV != joinV || wasWidth != joinWidth || wasHeight != joinHeight)) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
        status = ScreenRules.status(screen.m_128441_(TAG_STATUS) ? screen.m_128451_(TAG_STATUS) : 1);
        value = screen.m_128454_(TAG_VALUE);
        capacity = screen.m_128454_(TAG_CAPACITY);
        readAt = screen.m_128454_(TAG_AT);
        extra = screen.m_128461_(TAG_EXTRA);
        led = screen.m_128451_(TAG_LED);
        // Each list is replaced only when the key is present with the expected tag type, so
        // loading a saved tag, which never writes these lists, keeps the current ones.
        if (screen.m_128425_(TAG_OFFERS, 9)) {
            List<String> read = new ArrayList<>();
            for (Tag one : screen.m_128437_(TAG_OFFERS, 8)) {
                read.add(one.m_7916_());
            }
            offers = List.copyOf(read);
        }
        if (screen.m_128425_(TAG_HELD, 9)) {
            List<ScreenSources.Held> read = new ArrayList<>();
            for (Tag one : screen.m_128437_(TAG_HELD, 10)) {
                CompoundTag entry = (CompoundTag) one;
                read.add(new ScreenSources.Held(entry.m_128461_(TAG_HELD_ITEM), entry.m_128454_(TAG_HELD_COUNT)));
            }
            held = List.copyOf(read);
        }
        if (screen.m_128425_(TAG_HISTORY, 12)) {
            history = screen.m_128467_(TAG_HISTORY);
        }
        if (screen.m_128425_(TAG_STORES, 9)) {
            List<ScreenSources.Store> read = new ArrayList<>();
            for (Tag one : screen.m_128437_(TAG_STORES, 10)) {
                CompoundTag entry = (CompoundTag) one;
                // At most 20 store entries are read, and their values and capacities are floored
                // at 0.
                if (read.size() >= 20) {
                    break;
                }
                read.add(new ScreenSources.Store(entry.m_128461_(TAG_STORE_KIND), entry.m_128461_(TAG_STORE_ID),
                        entry.m_128451_(TAG_STORE_INDEX), Math.max(0L, entry.m_128454_(TAG_VALUE)),
                        Math.max(0L, entry.m_128454_(TAG_CAPACITY))));
            }
            stores = List.copyOf(read);
        }
    }

    public ModelData getModelData() {
        // Whether the block itself is drawn depends on secret through ScreenRules.drawsBlock.
        return Camo.data(!ScreenRules.drawsBlock(secret), dress.shown());
    }

    @Override
    public Camo.Dress dress() {
        return dress;
    }

    @Override
    public void wearLook(Camo.Look next) {
        // On a joined display, a new look goes to every member of the lead, so the whole grid
        // changes together.
        for (ScreenBlockEntity member : joined() ? lead().members() : List.of(this)) {
            member.dress.wear(next);
            member.dressed();
        }
    }

    @Override
    public void setLens(boolean set) {
        // Only marks and updates the block when the dress reports a change.
        if (dress.lens(set)) {
            dressed();
        }
    }

    private void dressed() {
        m_6596_();
        // Only the server sends the block update.
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    @Override
    public boolean wearsWhole() {
        return m_58900_().m_60734_() instanceof ScreenBlock block && block.full();
    }

    // Client sync also carries front text, offers, held items, history and stores.
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        SignText.f_276558_.encodeStart(NbtOps.f_128958_, m_277142_()).result()
                .ifPresent(text -> tag.m_128365_(TAG_FRONT_TEXT, text));
        // m_128469_ returns a new empty compound when the parent tag has no Screen entry, so it is
        // put back into the tag at the end.
        CompoundTag screen = tag.m_128469_(TAG_SCREEN);
        ListTag offered = new ListTag();
        for (String one : offers) {
            offered.add(StringTag.m_129297_(one));
        }
        screen.m_128365_(TAG_OFFERS, offered);
        ListTag most = new ListTag();
        for (ScreenSources.Held one : held) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_(TAG_HELD_ITEM, one.item());
            entry.m_128356_(TAG_HELD_COUNT, one.count());
            most.add(entry);
        }
        screen.m_128365_(TAG_HELD, most);
        // History is sent in full each time, which is why graph screens update every second.
        screen.m_128388_(TAG_HISTORY, history);
        ListTag all = new ListTag();
        for (ScreenSources.Store one : stores) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_(TAG_STORE_KIND, one.kind());
            // An empty id is left out, and it reads back as an empty string on load.
            if (!one.id().isEmpty()) {
                entry.m_128359_(TAG_STORE_ID, one.id());
            }
            entry.m_128405_(TAG_STORE_INDEX, one.index());
            entry.m_128356_(TAG_VALUE, one.value());
            entry.m_128356_(TAG_CAPACITY, one.capacity());
            all.add(entry);
        }
        screen.m_128365_(TAG_STORES, all);
        dress.tell(screen);
        tag.m_128365_(TAG_SCREEN, screen);
        return tag;
    }
}
