/*
 * Runs a sun-tracking generator block. Each server tick decides whether it is day, then moves the
 * petals and heading one step through move(), gathers tenths of FE into a carry plus a whole-FE
 * store, and then pushes stored energy to neighbours. The client calls the same move() every tick
 * on its synced setpoints and flags, so the animation follows without a packet each tick. Only
 * changes to opening, the setpoints or round call sync(). Motion state goes into both saved data
 * and the update tag through writeMotion and readMotion. Energy and the carry go only into saved
 * data and leave through an extract-only storage offered on every face but the top.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * A two-axis solar panel. By day, when it sees the sky, it opens its petals and turns toward the
 * heading set through logic links; it gathers energy by how squarely its face meets the sun and
 * offers it to every neighbour except the one above.
 */
public class SolarPanelBlockEntity extends BlockEntity implements SensorReading, LogicTarget {
    /**
     * Save keys: energy and the tenths carry are written only to saved data, while the rest are
     * also sent to clients through writeMotion.
     */
    static final String TAG_ENERGY = "ForgeEnergy";
    static final String TAG_TENTHS = "GatheredTenths";
    static final String TAG_SET_VERTICAL = "SetVertical";
    static final String TAG_SET_HORIZONTAL = "SetHorizontal";
    static final String TAG_VERTICAL = "Vertical";
    static final String TAG_HORIZONTAL = "Horizontal";
    static final String TAG_PROGRESS = "Progress";
    static final String TAG_OPENING = "Opening";
    static final String TAG_ROUND = "Round";

    private long energy;
    /**
     * The carry handed to MachineRules.bankedWhole and carriedTenths together with each tick's
     * yield; it is saved and clamped so it survives a reload.
     */
    private int tenths;
    /** The tenths gathered on the server in the last tick, shown by the use readout and the sensor. */
    private long lastTenths;
    /** What logic links ask for — not where the panel points. */
    private double setVertical = 90.0;
    private double setHorizontal = 0.0;
    /** Where the panel actually points. */
    private double vertical = 90.0;
    private double horizontal = 0.0;
    /** 0..60 — how far the petals have opened: 0 closed, 60 fully open. */
    private int progress;
    /**
     * True while SensorRules calls it day and the block above sees the sky. It is set only on the
     * server and then synced, so the client's move() takes the same branch.
     */
    private boolean opening;
    /** Whether the panel is drawn round instead of square. */
    private boolean round;

    /** The same values as of the previous tick, for interpolating between ticks when rendering. */
    private double lastVertical = 90.0;
    private double lastHorizontal = 0.0;
    private int lastProgress;

    /** Extract-only storage: the panel never takes energy in. */
    private final IEnergyStorage output = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Gives the smallest of the request, SOLAR_PUSH and the store, never below zero: a
            // request of 500 with 40 FE stored gives 40, with 5000 stored gives 100, and a
            // negative request gives 0.
            int given = (int) Math.max(0, Math.min(Math.min((long) maxExtract, SolarRules.SOLAR_PUSH), energy));
            if (!simulate && given > 0) {
                energy -= given;
                m_6596_();
            }
            return given;
        }

        @Override
        public int getEnergyStored() {
            // Capped at Integer.MAX_VALUE before the int cast, so the long store cannot wrap to a
            // negative int.
            return (int) Math.min(Integer.MAX_VALUE, energy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, SolarRules.SOLAR_BUFFER);
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return false;
        }
    };
    /**
     * Replaced in reviveCaps, because invalidateCaps leaves this optional empty for good.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> output);

    public SolarPanelBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechSensors.SOLAR_PANEL_TYPE.get(), pos, state);
    }

    /** One tick of petal and heading motion. Runs on both sides, so the client animates the
     *  panel from its own synced state. */
    private void move() {
        // The snapshot is taken before stepping, so vertical(partial) and the others interpolate
        // from last tick's pose to this one.
        lastVertical = vertical;
        lastHorizontal = horizontal;
        lastProgress = progress;
        double step = SolarRules.slewStep();
        // Opening runs in order: the petals open first, and only once progress reaches 60 does the
        // face slew toward the setpoints, at slewStep() = 1 degree per tick per axis.
        if (opening) {
            progress = SolarRules.towardOpen(progress, true);
            if (SolarRules.open(progress)) {
                vertical = SolarRules.towardVertical(vertical, setVertical, step);
                horizontal = SolarRules.towardHorizontal(horizontal, setHorizontal, step);
            }
        } else if (vertical < 90.0 || horizontal != 0.0) {
            vertical = SolarRules.towardVertical(vertical, 90.0, step);
            horizontal = SolarRules.towardHorizontal(horizontal, 0.0, step);
        } else {
            progress = SolarRules.towardOpen(progress, false);
        }
    }

    void clientTick() {
        move();
    }

    void serverTick() {
        // Only a ServerLevel answers the sky and light queries below; the pattern also binds
        // server for them.
        if (!(f_58857_ instanceof ServerLevel server)) return;
        boolean day = SensorRules.daytime(server.m_46942_(1.0f)) && server.m_45527_(f_58858_.m_7494_());
        // sync is called only when opening flips, which keeps the client's own move() in step
        // without per-tick updates.
        if (day != opening) {
            opening = day;
            sync();
        }
        move();
        // Cleared every tick, so the readout and sensor show 0 whenever the petals aren't fully
        // open.
        lastTenths = 0;
        if (SolarRules.open(progress)) gather(server);
        // Push runs even when nothing was gathered, so stored energy still drains at night.
        push();
        // Marks the chunk as changed so energy and motion get saved.
        f_58857_.m_151543_(f_58858_);
    }

    private void gather(ServerLevel server) {
        // Light is read at the block above, the same cell whose sky view decides day.
        int light = SensorRules.sunlight(server.m_45517_(LightLayer.SKY, f_58858_.m_7494_()),
                server.m_7445_());
        double share = SolarRules.share(vertical, horizontal, server.m_46942_(1.0f));
        // At full light 15 and share 0.5 this gives 10 * 10 * 1 * 0.5 = 50 tenths, which is 5 FE a
        // tick.
        long got = SolarRules.gatheredTenths(SolarRules.SOLAR_FE, light, share);
        lastTenths = got;
        // lastTenths keeps the raw yield even when the buffer is full, so readouts show what the
        // sun offers, not what was stored.
        if (got <= 0 || MachineRules.room(energy, SolarRules.SOLAR_BUFFER) <= 0) return;
        // The gain is capped by the room left, and the sum is clamped again below, so energy never
        // passes SOLAR_BUFFER.
        long gained = Math.min(MachineRules.bankedWhole(tenths, got), MachineRules.room(energy, SolarRules.SOLAR_BUFFER));
        tenths = MachineRules.carriedTenths(tenths, got);
        energy = MachineRules.clamp(energy + gained, SolarRules.SOLAR_BUFFER);
    }

    /**
     * Offers stored energy to every neighbour that takes it, except the one above.
     */
    private void push() {
        if (f_58857_ == null || energy <= 0) return;
        // Sized for all six faces, though the top is skipped.
        List<MachineRules.Taker> takers = new ArrayList<>(Direction.values().length);
        for (Direction side : Direction.values()) {
            if (side == Direction.UP) continue;
            BlockEntity neighbour = f_58857_.m_7702_(f_58858_.m_121945_(side));
            if (neighbour == null) continue;
            // The neighbour is asked on its own face toward this panel, the opposite of side.
            IEnergyStorage taker = neighbour.getCapability(ForgeCapabilities.ENERGY, side.m_122424_())
                    .orElse(null);
            // Each taker is wrapped as a real, non-simulated receive. MachineRules.push shares out
            // at most SOLAR_PUSH, and its result is taken off the store as the amount handed out.
            if (taker != null && taker.canReceive()) takers.add(offered -> taker.receiveEnergy(offered, false));
        }
        if (takers.isEmpty()) return;
        energy -= MachineRules.push(energy, SolarRules.SOLAR_PUSH, takers);
    }

    /** Tenths of an FE gathered on the last server tick. */
    long gatheringTenths() {
        return lastTenths;
    }

    /** Interpolated altitude of the face in degrees; 90 faces straight up. */
    public double vertical(float partial) {
        return lastVertical + (vertical - lastVertical) * partial;
    }

    /** Interpolated compass heading in degrees, taken the short way around the turn. */
    public double horizontal(float partial) {
        // Example: last 350, now 10 gives gap -340, folded to +20, so partial 0.5 returns 360. The
        // result is not folded back into 0..360.
        double gap = horizontal - lastHorizontal;
        if (gap > 180.0) gap -= 360.0;
        if (gap < -180.0) gap += 360.0;
        return lastHorizontal + gap * partial;
    }

    /** Interpolated opening progress, 0 closed to 60 fully open. */
    public double progress(float partial) {
        return lastProgress + (progress - lastProgress) * partial;
    }

    /** Whether the panel is drawn round instead of square. */
    public boolean round() {
        return round;
    }

    /** The panel reaches beyond its own block, so the render box is widened and raised. */
    @Override
    public AABB getRenderBoundingBox() {
        // The box is grown by 1 on x and z and extended 3 upward to cover petals reaching past the
        // block.
        return new AABB(f_58858_).m_82377_(1, 0, 1).m_82363_(0, 3, 0);
    }

    @Override
    public boolean logicWrite(String name, double value) {
        // Only the two setpoint names are handled, and false tells the caller any other name was
        // not. Values are clamped or folded first: vertical 120 becomes 90, horizontal -90 becomes
        // 270.
        if (!"vertical".equals(name) && !"horizontal".equals(name)) return false;
        double was = "vertical".equals(name) ? setVertical : setHorizontal;
        double now = "vertical".equals(name) ? SolarRules.vertical(value) : SolarRules.horizontal(value);
        // An unchanged setpoint returns true without calling sync, so repeated identical writes
        // send no block update.
        if (now == was) return true;
        if ("vertical".equals(name)) setVertical = now; else setHorizontal = now;
        sync();
        return true;
    }

    @Override
    public boolean offersReading(String reading) {
        return "solar_power".equals(reading);
    }

    @Override
    public ScreenSources.Reading sensorReading(String reading) {
        // lastTenths / TENTHS is long division, so 57 tenths passes 5; the fraction is dropped
        // before Reading.of.
        if (!"solar_power".equals(reading)) return ScreenSources.Reading.none(2);
        // Last tick's figure, the same one the use readout reports.
        return ScreenSources.Reading.of(lastTenths / SolarRules.TENTHS, SolarRules.TENTHS);
    }

    /**
     * Crouching use toggles between round and square; plain use shows yield, stored energy and
     * heading in the action bar.
     */
    void use(Player player) {
        String ns = "teldavo_black_tech";
        if (player.m_36341_()) {
            round = !round;
            sync();
            player.m_5661_(Component.m_237115_(
                            "message." + ns + ".solar_panel." + (round ? "round" : "square"))
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // The arguments are last tick's yield in tenths, stored energy, then altitude and heading
        // rounded to whole degrees, in that order.
        player.m_5661_(Component.m_237110_("message." + ns + ".solar_panel.reading",
                        MachineMenu.tenths(lastTenths),
                        ScreenRules.figure(energy), ScreenRules.figure(Math.round(vertical)),
                        ScreenRules.figure(Math.round(horizontal)))
                .m_130940_(ChatFormatting.GOLD), true);
    }

    /** Marks the entity changed and sends its state to watching clients. */
    private void sync() {
        m_6596_();
        // Only a server level sends the block update; on the client this just marks the entity.
        if (f_58857_ != null && !f_58857_.m_5776_())
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_ENERGY, energy);
        // The carry is clamped on both save and load, so it stays in range either way.
        tag.m_128405_(TAG_TENTHS, MachineRules.clampTenths(tenths));
        writeMotion(tag);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Clamped to SOLAR_BUFFER, so saved data above the buffer cannot overfill the store.
        energy = MachineRules.clamp(tag.m_128454_(TAG_ENERGY), SolarRules.SOLAR_BUFFER);
        tenths = MachineRules.clampTenths(tag.m_128451_(TAG_TENTHS));
        readMotion(tag);
    }

    private void writeMotion(CompoundTag tag) {
        tag.m_128347_(TAG_SET_VERTICAL, setVertical);
        tag.m_128347_(TAG_SET_HORIZONTAL, setHorizontal);
        tag.m_128347_(TAG_VERTICAL, vertical);
        tag.m_128347_(TAG_HORIZONTAL, horizontal);
        tag.m_128405_(TAG_PROGRESS, progress);
        tag.m_128379_(TAG_OPENING, opening);
        tag.m_128379_(TAG_ROUND, round);
    }

    private void readMotion(CompoundTag tag) {
        // Missing altitudes default to facing straight up.
        setVertical = tag.m_128441_(TAG_SET_VERTICAL) ? SolarRules.vertical(tag.m_128459_(TAG_SET_VERTICAL)) : 90.0;
        setHorizontal = SolarRules.horizontal(tag.m_128459_(TAG_SET_HORIZONTAL));
        vertical = tag.m_128441_(TAG_VERTICAL) ? SolarRules.vertical(tag.m_128459_(TAG_VERTICAL)) : 90.0;
        horizontal = SolarRules.horizontal(tag.m_128459_(TAG_HORIZONTAL));
        // Progress is clamped to 0..OPEN_TICKS, so move() and open() always see a valid stage.
        progress = Math.max(0, Math.min(SolarRules.OPEN_TICKS, tag.m_128451_(TAG_PROGRESS)));
        opening = tag.m_128471_(TAG_OPENING);
        round = tag.m_128471_(TAG_ROUND);
        // Setting the last values equal to the new ones makes the panel jump to a loaded or synced
        // pose instead of sweeping from stale values.
        lastVertical = vertical;
        lastHorizontal = horizontal;
        lastProgress = progress;
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag carries only motion and flags, never energy or the carry.
        CompoundTag tag = new CompoundTag();
        writeMotion(tag);
        return tag;
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        readMotion(tag);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        // A packet without a tag is ignored, leaving the current motion as it is.
        if (packet.m_131708_() != null) readMotion(packet.m_131708_());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Uses the same face rule as push: the top face never exposes energy.
        if (cap == ForgeCapabilities.ENERGY && side != Direction.UP)
            return energyCap.cast();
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
        energyCap = LazyOptional.of(() -> output);
    }

    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
