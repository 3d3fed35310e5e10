/*
 * Collects daylight seen from the block above into a whole-FE buffer, and keeps the leftover
 * tenths of an FE from tick to tick. Each server tick, while the machine is running, gather()
 * banks the rate and push() then offers the buffer to neighbouring energy receivers on the
 * energy-giving faces. Neighbours can also pull from the same buffer through the extract-only
 * capability. Both the buffer and the tenths are saved; on load the buffer is capped at the
 * grade's size and the tenths are clamped.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The Sun Gatherer: turns daylight into Forge Energy, buffers it and pushes it to neighbours.
 * Its mechanics live in {@link MachineRules}.
 */
public class SunGathererBlockEntity extends MachineBlockEntity {

    /**
     * Key for the whole-FE buffer, written and read as a long.
     */
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    /** The fractional remainder of one whole FE, in tenths, carried across ticks. */
    static final String TAG_TENTHS = "GatheredTenths";

    /**
     * Whole FE held. It is capped at the grade's buffer whenever gathering adds to it and on load.
     * Pushing and outside extraction lower it.
     */
    private long forgeEnergy;
    /**
     * Tenths not yet banked as a whole FE; clamped through MachineRules.clampTenths on save and
     * load.
     */
    private int tenths;

    /** Extract-only energy view of the buffer; nothing goes in. */
    private final IEnergyStorage output = new IEnergyStorage() {
        @Override public int receiveEnergy(int maxReceive, boolean simulate) { return 0; }

        /** Drawn from the buffer, never more than was asked or the grade's push limit, and only
         * while the machine is running. */
        @Override public int extractEnergy(int maxExtract, boolean simulate) {
            // A stopped machine gives nothing to pullers, just as serverTick skips push() when it
            // is not running.
            if (!running()) { return 0; }
            // The cap handed to pushed is the smaller of the request and the grade's push limit: a
            // request of 500 against a limit of 200 passes 200.
            int given = MachineRules.pushed(forgeEnergy,
                    Math.min(maxExtract, MachineNumbers.gathererPushPerTick(machineGrade())));
            // A simulated pull leaves the buffer untouched, and a real pull that gave nothing
            // marks no change.
            if (!simulate && given > 0) {
                forgeEnergy -= given;
                m_6596_();
            }
            return given;
        }

        // The buffer is a long but the interface speaks int, so larger values read as
        // Integer.MAX_VALUE.
        @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, forgeEnergy); }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, MachineNumbers.gathererBuffer(machineGrade()));
        }

        @Override public boolean canExtract() { return true; }

        @Override public boolean canReceive() { return false; }
    };

    /**
     * Not final because reviveCaps must replace the optional that invalidateCaps spent.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> output);

    public SunGathererBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMachines.SUN_GATHERER.get(), pos, state);
    }

    public long forgeEnergy() { return forgeEnergy; }

    @Override
    public String name() { return "sun_gatherer"; }

    /** The block's own name. */
    @Override
    public Component m_5446_() { return m_58900_().m_60734_().m_49954_(); }

    /** Tooltip lines for a grade: gathering rate, buffer size and push limit. */
    public static void gradeLines(int grade, java.util.List<Component> tooltip) {
        String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + ns + ".sun_gatherer.grade",
                figure(MachineNumbers.gathererPerTick(grade)),
                figure(MachineNumbers.gathererBuffer(grade))).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".sun_gatherer.out",
                figure(MachineNumbers.gathererPushPerTick(grade))).m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    protected MachineSides faces() {
        // Only the last of the four side rules is set. It decides which faces count for
        // givesEnergy, which both push() and getCapability consult.
        return new MachineSides(null, null, null, MachineRules::gathererGivesEnergy);
    }

    /** Whether the block above can see the sky. */
    boolean sky() { return f_58857_ != null && f_58857_.m_45527_(f_58858_.m_7494_()); }

    /** The daylight seen from the block above (see {@link MachineRules#daylight}). Zero without a level. */
    int daylight() {
        if (f_58857_ == null) { return 0; }
        // The sun angle at partial tick 1.0 feeds both the clear-sky darkening and the daylight
        // rule, alongside the sky light at the block above.
        float sun = f_58857_.m_46490_(1.0F);
        return MachineRules.daylight(f_58857_.m_45517_(LightLayer.SKY, f_58858_.m_7494_()),
                MachineRules.clearSkyDarken(sun), sun);
    }

    /** Whether this dimension counts as a sky realm. */
    boolean skyRealm() {
        // The dimension's id is matched as a plain string.
        return f_58857_ != null && MachineRules.isSkyRealm(f_58857_.m_46472_().m_135782_().toString());
    }

    /** The gathering rate in tenths per tick, reduced under rain and changed in a sky realm; zero
     * without open sky. */
    long rate() {
        // Without a level or open sky the rate is zero. Otherwise the grade's per-tick rate, the
        // daylight, the level flag with the rain share, and the sky-realm flag with its share all
        // go to gatheredTenths.
        if (f_58857_ != null && sky()) {
            return MachineRules.gatheredTenths(MachineNumbers.gathererPerTick(machineGrade()), daylight(),
                    f_58857_.m_46471_(), MachineNumbers.gathererRainShare, skyRealm(),
                    MachineNumbers.gathererSkyRealmShare);
        }
        return 0;
    }

    /** The held remainder of one whole FE, in tenths (see {@link MachineRules#bankedWhole}). */
    int tenths() { return tenths; }

    int status() {
        // The status comes from sky access, the room left in the buffer and the daylight, so a
        // full buffer is reported through the room value.
        return MachineRules.gathererStatus(sky(),
                MachineRules.room(forgeEnergy, MachineNumbers.gathererBuffer(machineGrade())), daylight());
    }

    /** The panel's numbers: the status, the energy held, the buffer size and the rate. */
    @Override
    public MachineReadout readout() {
        // The zero suppliers fill readout slots this machine has no use for. The rest are read
        // live each time they are asked for.
        return controlled(new MachineReadout(this::status, () -> forgeEnergy,
                () -> MachineNumbers.gathererBuffer(machineGrade()), () -> 0L, () -> 0L, this::rate, () -> 0L));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new SunGathererMenu(id, inventory, this);
    }

    @Override
    public void serverTick() {
        boolean changed = false;
        // Gathering runs before pushing, so energy banked this tick can leave in the same tick.
        if (running()) {
            changed = gather();
            // The |= keeps a change reported by gather() even when push() gives nothing.
            changed |= push();
        }
        if (changed) { m_6596_(); }
        // The signal is refreshed every tick, even while the machine is stopped.
        signal(status(), forgeEnergy, MachineNumbers.gathererBuffer(machineGrade()));
    }

    /** Banks one tick of sky into the buffer. The remainder rides on in {@link #TAG_TENTHS}; whatever a
     * full buffer can't hold is lost. {@code true} when anything changed. */
    boolean gather() {
        long got = rate();
        if (got <= 0) { return false; }
        long room = MachineRules.room(forgeEnergy, MachineNumbers.gathererBuffer(machineGrade()));
        // With a full buffer this returns before the tenths move, so the remainder stays frozen
        // until room opens.
        if (room <= 0) { return false; }
        // If bankedWhole yields 3 whole FE but only 2 fit, 2 are banked and the third is lost,
        // while the tenths still advance on the next line.
        long gained = Math.min(MachineRules.bankedWhole(tenths, got), room);
        tenths = MachineRules.carriedTenths(tenths, got);
        // Tenths may have moved with no whole FE banked, and that still counts as a change.
        if (gained <= 0) { return true; }
        forgeEnergy = MachineRules.clamp(forgeEnergy + gained, MachineNumbers.gathererBuffer(machineGrade()));
        return true;
    }

    /** Pushes buffered FE into the neighbours on energy-giving faces that can take it; the sharing
     * itself is {@link MachineRules#push}. {@code true} when anything was given off. */
    boolean push() {
        if (f_58857_ == null || forgeEnergy <= 0) { return false; }
        // One possible taker for each of the six directions.
        List<MachineRules.Taker> takers = new ArrayList<>(Direction.values().length);
        for (Direction side : Direction.values()) {
            if (!givesEnergy(side)) { continue; }
            BlockEntity neighbour = f_58857_.m_7702_(f_58858_.m_121945_(side));
            if (neighbour == null) { continue; }
            // The neighbour is asked for its capability on the face that looks back at this block.
            IEnergyStorage taker = neighbour.getCapability(ForgeCapabilities.ENERGY, side.m_122424_()).orElse(null);
            if (taker != null && taker.canReceive()) {
                // Each taker delivers for real, not simulated, and reports how much the neighbour
                // accepted.
                takers.add(offered -> taker.receiveEnergy(offered, false));
            }
        }
        if (takers.isEmpty()) { return false; }
        // MachineRules.push shares the buffer among the takers up to the grade's push limit and
        // returns the total delivered, which is then taken off the buffer.
        long given = MachineRules.push(forgeEnergy, MachineNumbers.gathererPushPerTick(machineGrade()), takers);
        forgeEnergy -= given;
        return given > 0;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        say(player, "sun_gatherer.stores", figure(forgeEnergy), MachineMenu.tenths(rate()));
    }

    @Override
    protected ItemStackHandler[] held() { return new ItemStackHandler[0]; }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy is exposed only on energy-giving faces; every other face and capability goes to
        // the parent.
        if (cap == ForgeCapabilities.ENERGY && givesEnergy(side)) { return energyCap.cast(); }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidating the optional tells holders of it that the output is gone.
        energyCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // A spent LazyOptional cannot be revived, so a fresh one wraps the same output.
        energyCap = LazyOptional.of(() -> output);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        // Tenths are clamped on the way out as well as on the way in.
        tag.m_128405_(TAG_TENTHS, MachineRules.clampTenths(tenths));
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A saved buffer larger than the current grade's size is cut down to it.
        forgeEnergy = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY),
                MachineNumbers.gathererBuffer(machineGrade()));
        tenths = MachineRules.clampTenths(tag.m_128451_(TAG_TENTHS));
    }
}
