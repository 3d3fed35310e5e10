/*
 * Runs a paired teleporter pad that fills a forge-energy store and an immortal-energy store, and
 * moves a crouching player to its twin pad. Each server tick, serverTick looks at the heavens,
 * refills the per-tick forge-energy budget, and lets charge() build up a charge for the crouching
 * player. When the charge is ready, cross() checks the twin, the cost and the landing space, moves
 * the player, and takes the cost from both pads. pairWith and unpair set the twin link, and the
 * save and load methods persist it. The resting field on the twin stops a player who has just
 * arrived from being sent straight back.
 */
package com.teldavo.blacktech.content;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The paired teleporter pad.
 *
 * <p>It holds two stores: forge energy and immortal energy. A player crouching
 * on top charges the pad; once the charge is ready the player crosses to the
 * twin pad, which may stand in another dimension, and the crossing spends from
 * both stores (see {@link HeavenRules}).
 *
 * <p>The same block entity also serves the heavenly anchor block.
 */
public class HeavenlyTeleporterBlockEntity extends MachineBlockEntity implements ImmortalStore, Twinned {
    static final String TAG_IMMORTAL_ENERGY = "ImmortalEnergy";
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_TWIN = "Twin";
    static final String TAG_TWIN_PLACE = "TwinPlace";

    /**
     * Immortal energy held by this pad, kept between zero and HeavenRules.teleporterIseStore by
     * load clamping and by takeImmortal.
     */
    private long ise;

    private long forgeEnergy;

    /** Empty while unpaired. */
    private String twinWorld = "";
    /**
     * Packed block position of the twin, decoded with BlockPos.m_122022_; it is zero whenever
     * twinWorld is empty.
     */
    private long twinPlace;

    /** Forge energy this tick may still accept; refills every server tick. */
    private long budget = HeavenRules.teleporterFePerTick;

    /** Charge built up by the crouching traveller; zero while nobody charges. */
    private int charge;

    /** Who is charging; a different player restarts {@link #charge}. */
    private UUID traveller;

    /**
     * Who was just dropped on this pad by its twin and is still crouching —
     * that crouch must not read as a fresh intent to charge another crossing.
     */
    private UUID resting;

    /** This pad's view of the heavens. */
    private final HeavenSight heaven = new HeavenSight();

    /** Squared distance within which a same-world move counts as arrived. */
    private static final double ARRIVED_WITHIN = 1.0;

    /** Forge energy may be poured in only while this pad is active. */
    private final IEnergyStorage energy = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // This accepts nothing while the machine is stopped, even in a simulated call, so
            // callers see a closed pad as full.
            if (!running()) return 0;
            if (!active()) return 0;
            // Shares the per-tick budget with every caller in the same tick: each real receive
            // lowers budget, and only serverTick restores it.
            int taken = MachineRules.received(maxReceive,
                    MachineRules.room(forgeEnergy, HeavenRules.teleporterFeBuffer), budget);
            if (!simulate && taken > 0) {
                forgeEnergy += taken;
                budget -= taken;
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
            // Clamps the long store to an int for the capability API; for example, 3,000,000,000
            // stored is reported as 2,147,483,647.
            return (int) Math.min(Integer.MAX_VALUE, forgeEnergy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, HeavenRules.teleporterFeBuffer);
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

    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);

    public HeavenlyTeleporterBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMachines.HEAVENLY_TELEPORTER.get(), pos, state);
    }

    @Override
    public String name() {
        return "heavenly_teleporter";
    }

    /**
     * Forge energy enters through the faces {@link HeavenRules#padTakesEnergy}
     * allows, or with no side given.
     */
    @Override
    protected MachineSides faces() {
        // Only the third slot is set, so this pad exposes energy faces and nothing else; a null
        // side always passes, which lets side-less capability queries reach the energy store.
        return new MachineSides(null, null,
                side -> side == null || HeavenRules.padTakesEnergy(side.m_122411_()),
                null);
    }

    public long ise() {
        return ise;
    }

    public long forgeEnergy() {
        return forgeEnergy;
    }

    @Override
    public boolean paired() {
        // Pairing is represented only by a non-empty twin world name; twinPlace alone means
        // nothing.
        return !twinWorld.isEmpty();
    }

    /** The "open" light: running, with the heavens open and the pad opening. */
    boolean active() {
        return running() && heaven.open() && opens();
    }

    /** Whether this block is the heavenly anchor rather than the teleporter. */
    public boolean anchor() {
        return m_58900_().m_60713_(BlackTechBlocks.HEAVENLY_ANCHOR.get());
    }

    /** Whether the pad opens under the heavens it sees. */
    boolean opens() {
        return HeavenRules.padOpens(anchor(), heaven.own());
    }

    /** Whether the twin stands in another dimension. */
    boolean across() {
        // Compares world names and not level objects, and is false while the level is unset, so a
        // pad that is not yet placed quotes the same-world cost.
        return f_58857_ != null && paired() && !twinWorld.equals(HeavenSight.worldName(f_58857_));
    }

    int status() {
        // The crossing cost passed in follows across(), so the status reflects the cost of the
        // twin's dimension.
        return HeavenRules.teleporterStatus(heaven.open(), opens(), paired(), charge,
                forgeEnergy, HeavenRules.crossingFe(across()));
    }

    @Override
    public MachineReadout readout() {
        return controlled(new MachineReadout(this::status,
                        () -> ise, () -> HeavenRules.teleporterIseStore,
                        () -> forgeEnergy, () -> HeavenRules.teleporterFeBuffer,
                        () -> HeavenRules.crossingFe(across()), () -> HeavenRules.crossingIse(across())))
                .heaven(heaven::reach);
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new HeavenlyTeleporterMenu(id, inventory, this);
    }

    /** The anchor titles itself as the anchor; the pad as itself. */
    @Override
    public Component m_5446_() {
        return anchor()
                ? Component.m_237115_("container.teldavo_black_tech.heavenly_anchor")
                : super.m_5446_();
    }

    @Override
    public void serverTick() {
        // Look at the heavens first, toward the twin's world while paired.
        if (heaven.look(f_58857_, paired() ? twinWorld : null)) m_6596_();

        // Refilling here, before anything else in the tick, gives each tick a fresh forge-energy
        // allowance for receiveEnergy.
        budget = HeavenRules.teleporterFePerTick;

        boolean charging = false;
        // This is the same test as active(), so charging happens only while the open light is on.
        if (running() && heaven.open() && opens()) charging = charge();
        // Any tick without charging drops the charge and forgets the traveller, so a player must
        // crouch without a break for the whole charge; the guard avoids rewriting fields that are
        // already clear.
        if (!charging && (charge != 0 || traveller != null)) {
            charge = 0;
            traveller = null;
        }

        signal(status(), ise, HeavenRules.teleporterIseStore);
    }

    /**
     * A crouched player on top of the pad charges it. A different player
     * restarts the charge; once it is ready the player crosses.
     *
     * @return whether the pad is still charging
     */
    boolean charge() {
        // Only a server level can move players, and an unpaired pad has nowhere to send them.
        if (!(f_58857_ instanceof ServerLevel here) || !paired()) return false;
        ServerPlayer standing = crouchedOnTop(here);
        if (standing == null) return false;

        // When a different player takes over the pad, the charge starts again from zero, so one
        // player cannot finish another's charge.
        if (!standing.m_20148_().equals(traveller)) {
            traveller = standing.m_20148_();
            charge = 0;
        }
        charge = HeavenRules.charged(charge, true);
        // Still charging: return true so serverTick keeps the charge for the next tick.
        if (!HeavenRules.ready(charge)) return true;

        // The charge is cleared before crossing, so a failed crossing also needs a full new charge
        // before the next try.
        charge = 0;
        traveller = null;
        cross(here, standing);
        return false;
    }

    /**
     * The first crouching, non-spectating player on top of the pad. A player
     * who just arrived here is skipped while still crouching, and forgotten as
     * soon as they stand up or leave.
     */
    ServerPlayer crouchedOnTop(ServerLevel here) {
        // A quarter-block slab over the pad's top face. For a pad at (10, 64, -3) it spans x 10 to
        // 11, y 65 to 65.25 and z -3 to -2, so a player standing on the pad touches it.
        AABB top = new AABB(f_58858_.m_123341_(), f_58858_.m_123342_() + 1, f_58858_.m_123343_(),
                f_58858_.m_123341_() + 1, f_58858_.m_123342_() + 1.25, f_58858_.m_123343_() + 1);
        ServerPlayer found = null;
        boolean restingSeen = false;
        for (ServerPlayer player : here.m_45976_(ServerPlayer.class, top)) {
            if (player.m_5833_()) continue;
            // The resting player is never chosen, even when crouching; the loop only records
            // whether they are still there and crouched.
            if (player.m_20148_().equals(resting)) {
                restingSeen = player.m_6144_();
            } else if (found == null && player.m_6144_()) {
                found = player;
            }
        }
        // The arrival is forgotten once they are no longer seen crouching.
        if (!restingSeen) resting = null;
        return found;
    }

    /** The crossing itself: checks the twin, moves the player and spends the stores. */
    void cross(ServerLevel here, ServerPlayer player) {
        // The twin's world is looked up by name; if no such world exists, there is null and no
        // twin is found.
        ServerLevel there = HeavenSight.world(here.m_7654_(), twinWorld);
        BlockPos twinAt = BlockPos.m_122022_(twinPlace);
        BlockEntity found = there == null ? null : there.m_7702_(twinAt);
        // The block entity at the twin's place counts as the twin only if its own link points back
        // at this pad's world and packed position, so a twin that was re-paired elsewhere is
        // rejected.
        HeavenlyTeleporterBlockEntity twin = found instanceof HeavenlyTeleporterBlockEntity pad
                && HeavenRules.twins(HeavenSight.worldName(here), f_58858_.m_121878_(),
                        pad.twinWorld, pad.twinPlace) ? pad : null;

        // The cost is fixed from the level objects before any checks, so the shortage message
        // quotes the cost that would actually be spent.
        boolean across = there != here;
        long fe = HeavenRules.crossingFe(across);
        long ise = HeavenRules.crossingIse(across);

        int before = HeavenRules.beforeCrossing(twin != null,
                twin != null && HeavenRules.anchored(anchor(), heaven.own(),
                        twin.anchor(), HeavenSight.reach(here.m_7654_(), HeavenSight.worldName(there))),
                twin != null && HeavenRules.affords(forgeEnergy, this.ise, twin.ise, fe, ise),
                // The two blocks above the twin must be free to land in.
                twin != null && clear(there, twinAt.m_7494_()) && clear(there, twinAt.m_6630_(2)));
        // This branch drops this pad's own link as well as telling the player, so the next use
        // reports the pad as unpaired.
        if (before == 1) {
            unpair();
            say(player, "heavenly_teleporter.twin_gone");
            return;
        }
        if (before == 5) {
            say(player, "heavenly_teleporter.unanchored");
            return;
        }
        if (before == 2) {
            say(player, "heavenly_teleporter.short", figure(fe), figure(ise));
            return;
        }
        if (before == 3) {
            say(player, "heavenly_teleporter.covered");
            return;
        }

        // Lands on the centre of the twin's top face; a twin at (4, 70, 8) gives (4.5, 71, 8.5),
        // which is why the two blocks above it must be clear.
        Vec3 to = new Vec3(twinAt.m_123341_() + 0.5, twinAt.m_123342_() + 1, twinAt.m_123343_() + 0.5);
        boolean arrived;
        if (across) {
            Entity moved = player.changeDimension(there,
                    new HeavenCrossing(to, player.m_146908_(), player.m_146909_()));
            // A change of dimension counts as arrived only if an entity came back and it is now in
            // the twin's level.
            arrived = moved != null && moved.m_9236_() == there;
        } else {
            player.m_8999_(there, to.f_82479_, to.f_82480_, to.f_82481_, player.m_146908_(), player.m_146909_());
            // The distance is squared, so with ARRIVED_WITHIN at 1.0 the player must end within
            // one block of the target.
            arrived = player.m_9236_() == there && player.m_20182_().m_82557_(to) < ARRIVED_WITHIN;
        }

        int after = HeavenRules.afterCrossing(arrived);
        // This branch returns before any spending, so a crossing that was refused or failed costs
        // nothing.
        if (after == 4) {
            say(player, "heavenly_teleporter.closed");
            return;
        }

        // Forge energy comes only from this pad. The immortal-energy cost is split between this
        // pad and the twin by HeavenRules, and the twin's store never goes below zero.
        long iseSpent = HeavenRules.spent(after, ise);
        long fromTwin = HeavenRules.iseFromTwin(this.ise, iseSpent);
        forgeEnergy -= HeavenRules.spent(after, fe);
        this.ise -= HeavenRules.iseFromPad(this.ise, iseSpent);
        twin.ise = Math.max(0, twin.ise - fromTwin);
        // The player lands crouching on the twin; that crouch must not send them back.
        twin.resting = player.m_20148_();
        // Both pads changed their stores, so both are marked with m_6596_.
        m_6596_();
        twin.m_6596_();

        say(player, "heavenly_teleporter.crossed", figure(fe), figure(ise));
    }

    /** Whether the block at the position has no collision shape. */
    private static boolean clear(ServerLevel world, BlockPos at) {
        // Treats any block with an empty collision shape as free, for example air or a flower.
        return world.m_8055_(at).m_60812_(world, at).m_83281_();
    }

    // ==================================================================
    // Twinned
    // ==================================================================

    @Override
    public void pairWith(String world, long place) {
        // A null world becomes the empty name, which means unpaired.
        twinWorld = world == null ? "" : world;
        twinPlace = place;
        // Re-pairing wipes any charge in progress, so it cannot finish toward the new twin.
        charge = 0;
        traveller = null;
        // The heaven view depends on the twin's world, so it is asked to look again soon.
        heaven.lookSoon();
        m_6596_();
    }

    @Override
    public void unpair() {
        pairWith("", 0);
    }

    @Override
    public String twinWorld() {
        return twinWorld;
    }

    @Override
    public long twinPlace() {
        return twinPlace;
    }

    // ==================================================================
    // ImmortalStore
    // ==================================================================

    /** Immortal energy is accepted only while the pad is active. */
    @Override
    public long takeImmortal(long offered, boolean simulate) {
        // A closed pad or a non-positive offer takes nothing, even in a simulated call.
        if (!active() || offered <= 0) return 0;
        long taken = Math.min(offered, MachineRules.room(ise, HeavenRules.teleporterIseStore));
        if (!simulate && taken > 0) {
            ise += taken;
            m_6596_();
        }
        // The lower bound of zero keeps the result non-negative even if the room computed for the
        // store is negative.
        return Math.max(0, taken);
    }

    /** Offered on the faces that take energy, or with no face given. */
    @Override
    public boolean offersImmortal(Direction face) {
        return face == null || takesEnergy(face);
    }

    /**
     * Reports the stores, and the twin's place while paired. The pad and the
     * anchor word it apart.
     */
    @Override
    public void interact(Player player, InteractionHand hand) {
        if (!paired()) {
            say(player, anchor() ? "heavenly_anchor.unpaired" : "heavenly_teleporter.unpaired",
                    figure(ise), figure(forgeEnergy));
            return;
        }
        // Decodes the packed twin position so it can be shown as x, y and z in the message.
        BlockPos at = BlockPos.m_122022_(twinPlace);
        say(player, anchor() ? "heavenly_anchor.stores" : "heavenly_teleporter.stores",
                figure(ise), figure(forgeEnergy), at.m_123341_(), at.m_123342_(), at.m_123343_(), twinWorld);
    }

    @Override
    protected ItemStackHandler[] held() {
        // The pad holds no items, so an empty array is returned.
        return new ItemStackHandler[0];
    }

    // ==================================================================
    // Capabilities
    // ==================================================================

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy is exposed only on faces that take energy; every other capability and face goes
        // to the superclass.
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) return energyCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // The energy optional is invalidated together with the superclass's capabilities.
        energyCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // An invalidated LazyOptional cannot be reused, so reviveCaps builds a new one around the
        // same store.
        energyCap = LazyOptional.of(() -> energy);
    }

    // ==================================================================
    // Persistence
    // ==================================================================

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_IMMORTAL_ENERGY, ise);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        // The twin is written only while paired, so an unpaired pad saves no link.
        if (paired()) {
            tag.m_128359_(TAG_TWIN, twinWorld);
            tag.m_128356_(TAG_TWIN_PLACE, twinPlace);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Saved stores are clamped to their current capacities on load, so a smaller configured
        // capacity cannot leave a pad over full.
        ise = MachineRules.clamp(tag.m_128454_(TAG_IMMORTAL_ENERGY), HeavenRules.teleporterIseStore);
        forgeEnergy = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY), HeavenRules.teleporterFeBuffer);
        String world = tag.m_128461_(TAG_TWIN);
        // A missing or invalid saved name loads as unpaired.
        twinWorld = HeavenTier.validName(world) ? world : "";
        // This line needs twinWorld to be set first, because paired() reads it; an unpaired load
        // forces twinPlace back to zero.
        twinPlace = paired() ? tag.m_128454_(TAG_TWIN_PLACE) : 0;
    }
}
