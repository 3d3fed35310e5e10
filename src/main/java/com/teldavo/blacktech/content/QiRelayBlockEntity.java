/*
 * Links two relay blocks, possibly in different worlds, into a one-way energy line. The sending
 * end accepts Forge Energy from neighbours through its capability and, each server tick, moves
 * part of it to its twin. The twin stores what arrives minus a loss and pushes it into adjacent
 * receivers. serverTick runs in a fixed order: it finds the twin again through read(), moves
 * energy with send() or push(), then refreshes chunk loading for both ends. The per-tick budget is
 * shared by the capability and push(), and pairing data is saved to the block's tag only while a
 * twin is set.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

@SuppressWarnings("null")
public class QiRelayBlockEntity extends MachineBlockEntity implements Twinned {

    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_TWIN = "Twin";
    static final String TAG_TWIN_PLACE = "TwinPlace";
    static final String TAG_SENDS = "Sends";
    static final String TAG_FAR_END = "FarEnd";

    /**
     * Stored energy; the capability limits, arrive() and loading all bound it by gridBuffer.
     */
    private long fe;
    /**
     * An empty string means unpaired, which is exactly what paired() tests.
     */
    private String twinWorld = "";
    /**
     * Twin position packed into a long; it is unpacked with BlockPos.m_122022_ wherever it is
     * used.
     */
    private long twinPlace;
    private boolean sends;
    /**
     * For a sender this is the room its twin reports; for a receiver it is the energy its twin
     * holds. It is reset to 0 whenever the pairing or the direction changes.
     */
    private long far;
    /**
     * Twin found by read() on the current tick; it stays null while the twin is unloaded or
     * invalid, and send() then does nothing.
     */
    private QiRelayBlockEntity near;

    /**
     * Energy still allowed through the capability and push() this tick; it is reset to gridPerTick
     * at the start of every serverTick.
     */
    private long budget = HeavenRules.gridPerTick;
    /**
     * The ...Last fields hold the previous tick's totals, while the ...Since fields gather the
     * current tick, including arrivals from the twin's own tick.
     */
    private long movedLast;
    private long lostLast;
    private long movedSince;
    private long lostSince;

    /**
     * holding is the last value passed to hold(); holdClock starts at 20 so the very first tick
     * calls hold().
     */
    private boolean holding;
    private int holdClock = 20;
    private final HeavenSight heaven = new HeavenSight();
    /**
     * Set when the chunk unloads so that removal at that moment does not break the pairing.
     */
    private boolean unloading;

    /**
     * Only the sending end accepts energy and only the receiving end gives it out, and both
     * directions spend the same per-tick budget.
     */
    private final IEnergyStorage feCap = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int offered, boolean simulate) {
            if (!running()) return 0;
            if (!active() || !sends) return 0;
            // MachineRules.received works out the intake from the offer, the free buffer space and
            // the remaining budget.
            long room = MachineRules.room(fe, HeavenRules.gridBuffer);
            int taken = MachineRules.received(offered, room, budget);
            // A simulated call changes nothing; a real one spends budget as well as filling the
            // buffer.
            if (!simulate && taken > 0) {
                fe += taken;
                budget -= taken;
                QiRelayBlockEntity.this.m_6596_();
            }
            return taken;
        }

        @Override
        public int extractEnergy(int asked, boolean simulate) {
            if (!running()) return 0;
            if (!active() || sends) return 0;
            // A negative request counts as 0, and the request is capped by the remaining budget
            // before MachineRules.pushed weighs it against fe.
            int given = MachineRules.pushed(fe, Math.min(Math.max(0, asked), budget));
            if (!simulate && given > 0) {
                fe -= given;
                budget -= given;
                QiRelayBlockEntity.this.m_6596_();
            }
            return given;
        }

        @Override
        public int getEnergyStored() {
            // fe is a long but the interface reports an int, so 3000000000 stored reads as
            // 2147483647.
            return (int) Math.min(Integer.MAX_VALUE, fe);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, HeavenRules.gridBuffer);
        }

        @Override
        public boolean canExtract() {
            return !sends;
        }

        @Override
        public boolean canReceive() {
            return sends;
        }
    };

    /**
     * Replaced by reviveCaps after invalidateCaps, so neighbours must ask again once the direction
     * changes.
     */
    private LazyOptional<IEnergyStorage> feOpt = LazyOptional.of(() -> feCap);

    public QiRelayBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMachines.QI_RELAY.get(), pos, state);
    }

    @Override
    public String name() {
        return "qi_relay";
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[0];
    }

    public long forgeEnergy() {
        return fe;
    }

    @Override
    public boolean paired() {
        return !twinWorld.isEmpty();
    }

    public boolean sending() {
        return sends;
    }

    /**
     * Needs both running() and an open HeavenSight result.
     */
    boolean active() {
        return running() && heaven.open();
    }

    /**
     * Only an active receiving end offers room to its twin; a sender or an inactive relay offers
     * 0.
     */
    long roomOffered() {
        return active() && !sends ? MachineRules.room(fe, HeavenRules.gridBuffer) : 0;
    }

    /**
     * Only an active sending end offers its stored energy; otherwise 0.
     */
    long heldOffered() {
        return active() && sends ? fe : 0;
    }

    int status() {
        return GridRules.status(heaven.open(), paired(), sends, fe, far, movedLast);
    }

    /**
     * For status 9 this shows the per-tick limit, for 35 or 36 the energy moved in the previous
     * tick, and 0 for everything else.
     */
    long figureA() {
        int s = status();
        if (s == 9) return HeavenRules.gridPerTick;
        if (s == 35 || s == 36) return movedLast;
        return 0;
    }

    /**
     * For statuses 35 and 36 this is the previous tick's loss; otherwise 0.
     */
    long figureB() {
        int s = status();
        if (s == 35 || s == 36) return lostLast;
        return 0;
    }

    @Override
    public MachineReadout readout() {
        // Values are passed as suppliers, so the readout reads the live fields on every query.
        return controlled(new MachineReadout(this::status, () -> fe,
                () -> HeavenRules.gridBuffer, () -> 0L, () -> 0L, this::figureA, this::figureB))
                .heaven(heaven::reach);
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
        return new QiRelayMenu(id, inv, this);
    }

    @Override
    public void serverTick() {
        // The heaven check runs first, using the twin's world when paired, so the open state used
        // below is current.
        if (heaven.look(f_58857_, paired() ? twinWorld : null)) m_6596_();
        // Snapshot before the reset: movedSince also holds what the twin delivered through
        // arrive() since this relay's last tick.
        movedLast = movedSince;
        lostLast = lostSince;
        movedSince = 0;
        lostSince = 0;
        budget = HeavenRules.gridPerTick;
        // read() must come before send() and push(), because send() relies on the near and far
        // values it refreshes.
        read();
        boolean changed = false;
        if (running() && heaven.open()) {
            changed = sends ? send() : push();
        }
        if (changed) m_6596_();
        // Tickets are refreshed at once when keep flips and otherwise every 20 ticks: after a
        // reset the counter climbs 1, 2, ... and calls hold() again at 20.
        boolean keep = keeps();
        if (keep != holding || ++holdClock >= 20) {
            holdClock = 0;
            hold(keep);
        }
        signal(status(), fe, HeavenRules.gridBuffer);
    }

    void read() {
        // near is cleared first so that any early return leaves no stale twin.
        near = null;
        if (!paired() || !(f_58857_ instanceof ServerLevel here)) return;
        ServerLevel other = HeavenSight.world(here.m_7654_(), twinWorld);
        BlockPos there = BlockPos.m_122022_(twinPlace);
        // A twin in an unloaded chunk stays paired but is unused this tick. A missing world, a
        // missing or wrong block, a twin facing the same way, or a twin linked elsewhere all
        // unpair.
        if (other != null && !other.m_46749_(there)) return;
        BlockEntity be = other == null ? null : other.m_7702_(there);
        // The twin must face the other way, and its own stored link must name this relay's world
        // and packed position.
        if (!(be instanceof QiRelayBlockEntity twin) || twin.sends == sends
                || !HeavenRules.twins(HeavenSight.worldName(here), f_58858_.m_121878_(), twin.twinWorld, twin.twinPlace)) {
            unpair();
            return;
        }
        near = twin;
        // A sender tracks the twin's free room; a receiver tracks the twin's held energy.
        long now = sends ? twin.roomOffered() : twin.heldOffered();
        if (now != far) {
            far = now;
            m_6596_();
        }
    }

    /**
     * Delivers straight into the twin; the per-tick cap here is gridPerTick, and budget is not
     * touched.
     */
    boolean send() {
        QiRelayBlockEntity twin = near;
        if (!sends || twin == null) return false;
        long room = twin.roomOffered();
        // GridRules.sent picks the amount from stock, twin room, the per-tick cap and the loss
        // percent; nothing moves unless it is positive.
        long sent = GridRules.sent(fe, room, HeavenRules.gridPerTick, HeavenRules.gridLossPercent);
        if (sent <= 0) return false;
        long lost = GridRules.lost(sent, HeavenRules.gridLossPercent);
        fe -= sent;
        movedSince += sent;
        lostSince += lost;
        // The twin receives sent minus lost. This end records the full amount sent, and both ends
        // add the same loss.
        twin.arrive(sent - lost, lost);
        // Refreshed after delivery so keeps() sees the room left this tick.
        far = twin.roomOffered();
        return true;
    }

    void arrive(long qi, long lost) {
        // Negative arrivals are ignored, and the new total goes through MachineRules.clamp with
        // gridBuffer.
        fe = MachineRules.clamp(fe + Math.max(0, qi), HeavenRules.gridBuffer);
        movedSince += Math.max(0, qi);
        lostSince += Math.max(0, lost);
        m_6596_();
    }

    boolean push() {
        // Only a receiving end with both stock and budget left pushes to neighbours.
        if (f_58857_ == null || sends || fe <= 0 || budget <= 0) return false;
        List<MachineRules.Taker> takers = new ArrayList<>(Direction.values().length);
        for (Direction side : Direction.values()) {
            BlockEntity be = f_58857_.m_7702_(f_58858_.m_121945_(side));
            // Each neighbour that exposes a receiving energy capability becomes a taker that
            // inserts for real, not simulated.
            if (be == null || be == this) continue;
            IEnergyStorage taker = be.getCapability(ForgeCapabilities.ENERGY, side.m_122424_()).orElse(null);
            if (taker != null && taker.canReceive()) {
                takers.add(offered -> taker.receiveEnergy(offered, false));
            }
        }
        if (takers.isEmpty()) return false;
        // Whatever MachineRules.push reports as given is taken off both the stock and the budget.
        long given = MachineRules.push(fe, budget, takers);
        fe -= given;
        budget -= given;
        return given > 0;
    }

    /**
     * Arguments go as energy available, then room free: a sender passes its own stock and the
     * twin's room, a receiver the twin's stock and its own room.
     */
    boolean keeps() {
        return sends
                ? GridRules.keepsLoaded(heaven.open(), paired(), running(), fe, far)
                : GridRules.keepsLoaded(heaven.open(), paired(), running(), far, MachineRules.room(fe, HeavenRules.gridBuffer));
    }

    // Forces or releases the chunks of both ends of the link.
    void hold(boolean keep) {
        // Recorded even when no ticket can be changed, so serverTick compares against the last
        // request.
        holding = keep;
        if (!(f_58857_ instanceof ServerLevel here) || !paired()) return;
        force(here, f_58858_, keep);
        ServerLevel other = HeavenSight.world(here.m_7654_(), twinWorld);
        // If the twin's world cannot be found, only this end's chunk is changed.
        if (other != null) force(other, BlockPos.m_122022_(twinPlace), keep);
    }

    /**
     * The ticket is owned by the relay position with ticking set to true; chunk x and z come from
     * shifting by 4, so block x -17 lands in chunk -2.
     */
    private static void force(ServerLevel world, BlockPos relay, boolean on) {
        ForgeChunkManager.forceChunk(world,
                "teldavo_black_tech", relay, relay.m_123341_() >> 4, relay.m_123343_() >> 4, on, true);
    }

    /**
     * Removes every block ticket whose owner position no longer holds a paired relay. The key set
     * is copied first so removing tickets cannot disturb the loop.
     */
    public static void validate(ServerLevel level, ForgeChunkManager.TicketHelper helper) {
        for (BlockPos pos : new ArrayList<>(helper.getBlockTickets().keySet())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof QiRelayBlockEntity relay && relay.paired()) {
                continue;
            }
            helper.removeAllTickets(pos);
        }
    }

    /**
     * Flipping direction clears far and replaces the capability, so neighbours see the new
     * canReceive and canExtract answers.
     */
    public void sends(boolean sends) {
        this.sends = sends;
        far = 0;
        invalidateCaps();
        reviveCaps();
        m_6596_();
    }

    /**
     * Sets far from the other relay at once rather than waiting for the next read().
     */
    public void meet(QiRelayBlockEntity other) {
        far = sends ? other.roomOffered() : other.heldOffered();
        m_6596_();
    }

    @Override
    public void pairWith(String world, long pos) {
        // Old tickets are released before the twin fields are overwritten, since hold() finds the
        // other end through them.
        if (paired()) hold(false);
        // Null is stored as empty, which leaves the relay unpaired.
        twinWorld = world == null ? "" : world;
        twinPlace = pos;
        far = 0;
        near = null;
        // The heaven check is requested again for the new twin world.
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

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        unloading = true;
    }

    /**
     * On a removal that is not a chunk unload, both chunks are released and the twin is unpaired
     * so it does not keep pointing here.
     */
    @Override
    public void m_7651_() {
        if (!unloading && f_58857_ != null && !f_58857_.m_5776_() && paired()) {
            // read() finds the twin before hold(false) so it can be unpaired afterwards; if read()
            // itself unpairs, twin stays null.
            read();
            QiRelayBlockEntity twin = near;
            hold(false);
            if (twin != null) twin.unpair();
        }
        super.m_7651_();
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        if (!paired()) {
            say(player, "qi_relay.unpaired", figure(fe));
            return;
        }
        BlockPos pos = BlockPos.m_122022_(twinPlace);
        String state = sends ? "qi_relay.sends" : "qi_relay.receives";
        say(player, state, figure(fe), pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), twinWorld);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // The same capability is returned for every side, including null.
        if (cap == ForgeCapabilities.ENERGY) return feOpt.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        feOpt.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        feOpt = LazyOptional.of(() -> feCap);
    }

    /**
     * Pairing fields are written only when paired, so an unpaired relay saves just its energy.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_FORGE_ENERGY, fe);
        if (paired()) {
            tag.m_128359_(TAG_TWIN, twinWorld);
            tag.m_128356_(TAG_TWIN_PLACE, twinPlace);
            tag.m_128379_(TAG_SENDS, sends);
            tag.m_128356_(TAG_FAR_END, far);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        fe = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY), HeavenRules.gridBuffer);
        String world = tag.m_128461_(TAG_TWIN);
        // A rejected name leaves the relay unpaired, and the other pairing fields then load as 0
        // or false.
        twinWorld = HeavenTier.validName(world) ? world : "";
        twinPlace = paired() ? tag.m_128454_(TAG_TWIN_PLACE) : 0;
        sends = paired() && tag.m_128471_(TAG_SENDS);
        // A negative stored value is raised to 0.
        far = paired() ? Math.max(0, tag.m_128454_(TAG_FAR_END)) : 0;
    }
}
