/*
 * Lifts the connected blocks ahead of the machine out of the world, turns them as a group, and
 * puts them back rotated to the nearest quarter turn. lift collects them with MotionRules.build
 * and stores each one as an offset, a state and its saved data. On the server, tick pays FE_A_TICK
 * from an energy buffer that the capability fills. It decides whether the build is moving, and
 * sync pushes that decision to clients. Both sides then advance the angle: a hinge swings toward
 * its target and a spinner spins at its speed. setDown turns every offset and state by quarters(),
 * and places them only if every spot is free.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

/** One Motion block's state: what it carries, how it turns, and the energy it buys its own turning with. */
public class MotionBlockEntity extends BlockEntity implements LogicTarget {
    /** A carried block: its offset from the machine, its state and its saved block entity data. */
    public record Piece(int[] at, BlockState state, @Nullable CompoundTag data) {
    }

    /**
     * Keys of the saved and synced tags. m_183515_ never writes Moving, so loading from its output
     * leaves moving false.
     */
    static final String TAG_ENERGY = "ForgeEnergy";
    static final String TAG_BUILD = "Build";
    static final String TAG_ANGLE = "Angle";
    static final String TAG_SPEED = "Speed";
    static final String TAG_TARGET = "Target";
    static final String TAG_POWERED = "Powered";
    static final String TAG_MOVING = "Moving";

    /**
     * Keys inside each entry of the Build list.
     */
    static final String TAG_STATE = "State";
    static final String TAG_DATA = "Data";
    static final String TAG_AT = "At";

    /** Ticks between updates sent to clients while turning. */
    static final int SYNC_EVERY = 100;
    static final int SET_DOWN = 3;
    static final int LIFT = 50;

    /**
     * Offsets from this block's position, in the breadth-first order lift found them. setDown
     * pairs entry i with the i-th target position.
     */
    private final List<Piece> build = new ArrayList<>();
    /**
     * Degrees. spin keeps a spinner within [0, 360). A hinge stays within -90 to 90 while it steps
     * toward target.
     */
    private double angle;
    /**
     * The previous tick's angle, used by turnAbout to ease between ticks.
     */
    private double lastAngle;
    /**
     * Rpm, kept within -30 to 30 by MotionRules.speed and nextSpeed. target is the hinge angle
     * within -90 to 90.
     */
    private int speed = MotionRules.FIRST_RPM;
    private int target;
    private long energy;
    private boolean powered;
    /**
     * Set on the server in tick and copied to clients by the update tag. A client also clears it
     * itself when a hinge reaches its target.
     */
    private boolean moving;
    /**
     * Ticks spent moving since the last sync. Reset by every sync.
     */
    private int sinceSync;

    /**
     * Receive-only storage that writes straight into energy. Nothing can be extracted.
     */
    private final IEnergyStorage input = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Takes only what fits, for example energy 9950, BUFFER 10000 and an offer of 200
            // gives 50. The max with 0 keeps the result non-negative.
            int taken = (int) Math.max(0, Math.min(maxReceive, MotionRules.BUFFER - energy));
            if (!simulate && taken > 0) {
                energy += taken;
                m_6596_();
            }
            return taken;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return (int) energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) MotionRules.BUFFER;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> input);

    public MotionBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMotion.TYPE.get(), pos, state);
    }

    boolean hinge() {
        return m_58900_().m_60734_() instanceof MotionBlock block && block.hinge();
    }

    int facing() {
        return m_58900_().m_61143_(MotionBlock.FACING).m_122411_();
    }

    /** The axis this block turns around. */
    public int axis() {
        // For example, a spinner facing east turns about X, while a hinge facing east turns about
        // Z.
        return hinge() ? MotionRules.hingeAxis(facing()) : MotionRules.axisOf(facing());
    }

    /** The angle eased between the last tick and this one, signed for the facing. */
    public double turnAbout(float partialTick) {
        // A spinner wraps across 0/360 by the short way. With lastAngle 350 and angle 5, from
        // becomes -10, so a partial tick of 0.5 gives -2.5 instead of 177.5.
        double from = lastAngle;
        double to = angle;
        if (!hinge() && Math.abs(to - from) > 180.0) {
            from += to > from ? 360.0 : -360.0;
        }
        double now = from + (to - from) * partialTick;
        // A spinner facing a negative direction is negated, matching the sign quarters() uses when
        // setting down.
        return hinge() || MotionRules.positive(facing()) ? now : -now;
    }

    public List<Piece> build() {
        return Collections.unmodifiableList(build);
    }

    void tick() {
        // Updated before any early return so an idle machine renders without easing.
        lastAngle = angle;
        if (build.isEmpty() || f_58857_ == null) {
            return;
        }
        if (!f_58857_.m_5776_()) {
            // A hinge wants to move until it reaches target, and a spinner wants to move whenever
            // its speed is not zero. Either one moves only while a full tick of energy is stored.
            boolean wants = hinge() ? angle != target : speed != 0;
            boolean now = wants && energy >= MotionRules.FE_A_TICK;
            if (now) {
                energy -= MotionRules.FE_A_TICK;
                m_6596_();
            }
            // Syncs when moving flips. While it keeps moving, it also syncs every SYNC_EVERY ticks
            // so client angles that drift on their own get corrected. The counter only advances
            // while moving.
            if (now != moving || now && ++sinceSync >= SYNC_EVERY) {
                moving = now;
                sync();
            }
        }
        if (!moving) {
            return;
        }
        // Runs on both sides, so clients animate between syncs.
        angle = hinge()
                ? MotionRules.swing(angle, target)
                : MotionRules.spin(angle, speed);
        // The server clears moving on its next tick, once wants turns false. A client stops its
        // hinge at once so it doesn't wait for that sync.
        if (f_58857_.m_5776_() && hinge() && angle == target) {
            moving = false;
        }
    }

    void redstone(boolean signal) {
        // Acts only on edges: a rising signal lifts and a falling one sets down. A repeated level
        // does nothing.
        if (signal == powered) {
            return;
        }
        powered = signal;
        m_6596_();
        if (signal) {
            lift(null);
        } else {
            setDown(null);
        }
    }

    void use(Player player) {
        String ns = "teldavo_black_tech";
        // Sneaking cycles the setting: a hinge goes 0, 30, 60, 90, -90 and so on, and a spinner
        // goes 10, 20, 30, -30 and so on. Otherwise a click toggles between lifting and setting
        // down.
        if (player.m_36341_()) {
            if (hinge()) {
                target = MotionRules.nextHinge(target);
            } else {
                speed = MotionRules.nextSpeed(speed);
            }
            m_6596_();
            sync();
            player.m_5661_(hinge()
                    ? Component.m_237110_("message." + ns + ".motion.angle", target)
                    : Component.m_237110_("message." + ns + ".motion.speed", speed), true);
        } else if (build.isEmpty()) {
            lift(player);
        } else {
            setDown(player);
        }
    }

    /** A computer sets how far a hinge swings, or how fast a spinner turns, never both. */
    @Override
    public boolean logicWrite(String name, double value) {
        if (!"speed".equals(name) && !"angle".equals(name)) {
            return false;
        }
        // A hinge accepts only "angle" and a spinner only "speed". The value is clamped and
        // rounded, for example 42.7 rpm becomes 30 and NaN becomes 0.
        if (hinge() != "angle".equals(name)) {
            return false;
        }
        if (hinge()) {
            target = MotionRules.hingeAngle(value);
        } else {
            speed = MotionRules.speed(value);
        }
        m_6596_();
        sync();
        return true;
    }

    private void tell(@Nullable Player player, Component message) {
        // Callers without a player, such as redstone and dropBuild, get no message.
        if (player != null) {
            player.m_5661_(message.m_6881_().m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /** Air and fluids are never carried. */
    static boolean part(BlockState state) {
        return !state.m_60795_() && !(state.m_60734_() instanceof LiquidBlock);
    }

    /** Unbreakable blocks and other motion blocks stay behind. */
    private boolean barred(BlockPos at) {
        BlockState state = f_58857_.m_8055_(at);
        return state.m_60800_(f_58857_, at) < 0 || state.m_60734_() instanceof MotionBlock;
    }

    /** Lifts the blocks connected to the one ahead of the machine into its build. */
    boolean lift(@Nullable Player player) {
        // Runs only with an empty build and only in a ServerLevel.
        if (!build.isEmpty() || !(f_58857_ instanceof ServerLevel here)) {
            return false;
        }
        String ns = "teldavo_black_tech";
        int[] base = {f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_()};
        // The first test also requires m_46749_ at the cell, so the search never counts cells
        // where it fails.
        List<int[]> places = MotionRules.build(base, facing(),
                cell -> {
                    BlockPos at = at(cell);
                    return here.m_46749_(at) && part(here.m_8055_(at));
                },
                cell -> barred(at(cell)));
        // Null means more than MOST_BLOCKS cells were found. Empty means the block ahead is air,
        // fluid, barred or fails m_46749_.
        if (places == null) {
            tell(player, Component.m_237110_("message." + ns + ".motion.too_big",
                    MotionRules.MOST_BLOCKS));
            return false;
        }
        if (places.isEmpty()) {
            tell(player, Component.m_237115_("message." + ns + ".motion.nothing"));
            return false;
        }
        for (int[] point : places) {
            BlockPos at = at(point);
            BlockEntity kept = here.m_7702_(at);
            // Offsets are relative to the machine, for example base (10,64,10) and point
            // (11,64,10) give (1,0,0).
            build.add(new Piece(new int[]{point[0] - base[0], point[1] - base[1], point[2] - base[2]},
                    here.m_8055_(at), kept == null ? null : kept.m_187482_()));
        }
        /* Cleared last-found first; flags 50 update clients but skip neighbour and shape updates and drops. */
        for (int i = places.size() - 1; i >= 0; i--) {
            BlockPos at = at(places.get(i));
            here.m_46747_(at);
            here.m_7731_(at, Blocks.f_50016_.m_49966_(), 50);
        }
        // Turning restarts from the lifted pose.
        angle = 0;
        lastAngle = 0;
        m_6596_();
        sync();
        tell(player, Component.m_237110_("message." + ns + ".motion.up", build.size()));
        return true;
    }

    private int quarters() {
        // For example, angle 80 gives 1 quarter. A spinner facing west negates it to -1, which
        // turn treats like 3.
        int q = MotionRules.nearestQuarters(angle);
        return hinge() || MotionRules.positive(facing()) ? q : -q;
    }

    /** Put everything back down, turned the way we turned it, or not at all. */
    boolean setDown(@Nullable Player player) {
        if (build.isEmpty() || !(f_58857_ instanceof ServerLevel here)) {
            return false;
        }
        String ns = "teldavo_black_tech";
        int axis = axis();
        int q = quarters();
        List<BlockPos> places = new ArrayList<>();
        // Every target is checked before anything is placed, so one blocked spot leaves the world
        // and build untouched and returns false.
        for (Piece piece : build) {
            int[] point = MotionRules.turn(piece.at(), axis, q);
            BlockPos at = f_58858_.m_7918_(point[0], point[1], point[2]);
            if (!here.m_46749_(at) || !here.m_8055_(at).m_247087_()) {
                tell(player, Component.m_237110_("message." + ns + ".motion.blocked",
                        at.m_123344_()));
                return false;
            }
            places.add(at);
        }
        // Index i of places belongs to piece i of build.
        for (int i = 0; i < build.size(); i++) {
            put(here, places.get(i), build.get(i), axis, q);
        }
        build.clear();
        angle = 0;
        lastAngle = 0;
        // Speed is kept, but a hinge's target returns to 0, so its next lift starts at rest.
        target = 0;
        moving = false;
        m_6596_();
        sync();
        tell(player, Component.m_237115_("message." + ns + ".motion.down"));
        return true;
    }

    /** Places one piece turned, and loads its block entity data at the new position. */
    private static void put(ServerLevel here, BlockPos at, Piece piece, int axis, int quarters) {
        // Saved data is loaded only if the placed state has a block entity there. Otherwise the
        // data is dropped.
        here.m_7731_(at, turned(piece.state(), axis, quarters), 3);
        if (piece.data() == null) {
            return;
        }
        BlockEntity kept = here.m_7702_(at);
        if (kept == null) {
            return;
        }
        CompoundTag data = piece.data().m_6426_();
        // The data still holds the piece's old coordinates, so x, y and z are set to the new
        // position before loading.
        data.m_128405_("x", at.m_123341_());
        data.m_128405_("y", at.m_123342_());
        data.m_128405_("z", at.m_123343_());
        kept.m_142466_(data);
        kept.m_6596_();
    }

    /** Turns the state's direction and axis properties along with the block. */
    static BlockState turned(BlockState state, int axis, int quarters) {
        // Negative or large counts are reduced to 0..3. On Y, one quarter is counterclockwise,
        // matching turn moving east to north.
        int q = Math.floorMod(quarters, 4);
        if (q == 0) {
            return state;
        }
        if (axis == Direction.Axis.Y.ordinal()) {
            Rotation rotation = q == 1 ? Rotation.COUNTERCLOCKWISE_90
                    : q == 2 ? Rotation.CLOCKWISE_180 : Rotation.CLOCKWISE_90;
            return state.m_60717_(rotation);
        }
        // About X or Z, each Direction or Axis property is turned on its own. A new value is set
        // only where the property allows it, so a horizontal-only facing that would point up keeps
        // its old value.
        BlockState out = state;
        for (Property<?> property : state.m_61147_()) {
            Object value = state.m_61143_(property);
            Object now = null;
            if (value instanceof Direction way) {
                now = Direction.m_122376_(MotionRules.turnDirection(way.m_122411_(), axis, q));
            } else if (value instanceof Direction.Axis lying) {
                now = Direction.Axis.values()[MotionRules.turnAxis(lying.ordinal(), axis, q)];
            }
            if (now != null && property.m_6908_().contains(now)) {
                out = out.m_61124_((Property) property, (Comparable) now);
            }
        }
        return out;
    }

    /** Sets the build down, or drops it as items where there is no room. */
    void dropBuild() {
        if (build.isEmpty() || !(f_58857_ instanceof ServerLevel here)) {
            return;
        }
        // If setDown fails, every piece is dropped as items at the machine's own position. Its
        // block entity is rebuilt from saved data at the unturned offset, so drops and container
        // contents come along.
        if (setDown(null)) {
            return;
        }
        for (Piece piece : build) {
            BlockPos at = f_58858_.m_7918_(piece.at()[0], piece.at()[1], piece.at()[2]);
            BlockEntity kept = piece.data() == null
                    ? null : BlockEntity.m_155241_(at, piece.state(), piece.data());
            if (kept instanceof Container box) {
                for (int i = 0; i < box.m_6643_(); i++) {
                    ItemStack held = box.m_8020_(i);
                    if (!held.m_41619_()) {
                        Block.m_49840_(here, f_58858_, held.m_41777_());
                    }
                }
                box.m_6211_();
            }
            for (ItemStack stack : Block.m_49869_(piece.state(), here, f_58858_, kept)) {
                Block.m_49840_(here, f_58858_, stack);
            }
        }
        build.clear();
    }

    private static BlockPos at(int[] point) {
        return new BlockPos(point[0], point[1], point[2]);
    }

    private void sync() {
        // Reset on both sides, but only the server sends the update.
        sinceSync = 0;
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    @Override
    public AABB getRenderBoundingBox() {
        // An offset's Manhattan distance plus one is never less than its straight-line distance,
        // which a turn doesn't change, so the box holds every turned piece. For example, (2,-1,0)
        // gives a reach of 4.
        int reach = 1;
        for (Piece piece : build) {
            reach = Math.max(reach, Math.abs(piece.at()[0]) + Math.abs(piece.at()[1])
                    + Math.abs(piece.at()[2]) + 1);
        }
        return new AABB(f_58858_).m_82400_(reach);
    }

    /**
     * Clients get states and offsets but no block entity data.
     */
    private ListTag buildTag(boolean withData) {
        ListTag list = new ListTag();
        for (Piece piece : build) {
            CompoundTag one = new CompoundTag();
            one.m_128385_(TAG_AT, piece.at());
            one.m_128365_(TAG_STATE, NbtUtils.m_129202_(piece.state()));
            if (withData && piece.data() != null) {
                one.m_128365_(TAG_DATA, piece.data());
            }
            list.add(one);
        }
        return list;
    }

    private void readBuild(CompoundTag tag) {
        build.clear();
        // Type 10 asks for compound entries. An entry whose offset isn't three ints is skipped.
        for (Tag each : tag.m_128437_(TAG_BUILD, 10)) {
            CompoundTag one = (CompoundTag) each;
            int[] at = one.m_128465_(TAG_AT);
            if (at.length != 3) {
                continue;
            }
            BlockState state = NbtUtils.m_247651_(
                    BuiltInRegistries.f_256975_.m_255303_(), one.m_128469_(TAG_STATE));
            build.add(new Piece(at, state, one.m_128441_(TAG_DATA) ? one.m_128469_(TAG_DATA) : null));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Energy and full piece data are saved, but moving is not.
        tag.m_128356_(TAG_ENERGY, energy);
        tag.m_128365_(TAG_BUILD, buildTag(true));
        tag.m_128347_(TAG_ANGLE, angle);
        tag.m_128405_(TAG_SPEED, speed);
        tag.m_128405_(TAG_TARGET, target);
        tag.m_128379_(TAG_POWERED, powered);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Loaded values are clamped: energy into [0, BUFFER] and target into the hinge range. A
        // missing speed falls back to FIRST_RPM.
        energy = Math.max(0, Math.min(MotionRules.BUFFER, tag.m_128454_(TAG_ENERGY)));
        readBuild(tag);
        angle = tag.m_128459_(TAG_ANGLE);
        lastAngle = angle;
        speed = tag.m_128441_(TAG_SPEED) ? MotionRules.speed(tag.m_128451_(TAG_SPEED)) : MotionRules.FIRST_RPM;
        target = MotionRules.hingeAngle(tag.m_128451_(TAG_TARGET));
        powered = tag.m_128471_(TAG_POWERED);
        moving = tag.m_128471_(TAG_MOVING);
    }

    @Override
    public CompoundTag m_5995_() {
        // The client tag leaves out energy, powered and piece data.
        CompoundTag tag = new CompoundTag();
        tag.m_128365_(TAG_BUILD, buildTag(false));
        tag.m_128347_(TAG_ANGLE, angle);
        tag.m_128405_(TAG_SPEED, speed);
        tag.m_128405_(TAG_TARGET, target);
        tag.m_128379_(TAG_MOVING, moving);
        return tag;
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // Values are taken as sent. lastAngle is untouched, so the first frame may ease from the
        // old angle until the next tick.
        readBuild(tag);
        angle = tag.m_128459_(TAG_ANGLE);
        speed = tag.m_128451_(TAG_SPEED);
        target = tag.m_128451_(TAG_TARGET);
        moving = tag.m_128471_(TAG_MOVING);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        if (packet.m_131708_() != null) {
            handleUpdateTag(packet.m_131708_());
        }
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        // Energy is accepted from every side except the one the machine faces. A null side counts
        // as not facing.
        if (cap == ForgeCapabilities.ENERGY && side != m_58900_().m_61143_(MotionBlock.FACING)) {
            return energyCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        energyCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // A fresh optional replaces the one invalidated in invalidateCaps.
        energyCap = LazyOptional.of(() -> input);
    }

    @Override
    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
