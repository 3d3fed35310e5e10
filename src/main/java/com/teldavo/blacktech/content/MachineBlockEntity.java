/*
 * Base block entity that concrete machines extend: they do their own work in serverTick and
 * interact, and this class supplies the common controls around that work. Those controls are
 * redstone gating, per-face item and energy routing, overclock, disguise, burnout and drive
 * memory. The faces, the look, the quiet flag and burnout travel to clients in the update tag
 * built here and are applied back in handleUpdateTag. Redstone mode, the held flag and overclock
 * live only in the save tag. One MachineSides instance is created in the constructor and then
 * changed in place by cycleSide, load and remember, each of which rebinds capabilities and
 * resyncs. Finished items leave through itemsOut and are pushed into neighbours on give faces, at
 * the pace of a push clock.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The shared block entity behind {@link MachineBlock} / {@link FacingMachineBlock}.
 *
 * Each concrete machine extends this and supplies:
 *  - {@link #name()}        — translation key / id name;
 *  - {@link #serverTick()}  — its server-side work;
 *  - {@link #interact(Player, InteractionHand)} — right-click input, reported via {@link #say(Player, String, Object...)};
 *  - {@link #readout()}     — what the controller handheld reads;
 *  - {@link #held()}        — its inventories, spilled when the block breaks.
 *
 * The base keeps the redstone mode, per-face item/energy routing, overclock, disguise, burnout and drive memory,
 * and pushes finished output ({@link #itemsOut()}) into neighbours on give faces.
 */
public abstract class MachineBlockEntity extends BlockEntity
        implements MenuProvider, Heard, Camo.Wearer {

    /**
     * Fed back through SoundRules.still on every signal call; SoundRules.shown then turns it into
     * the wanted WORKING flag, so the flag follows a smoothed count rather than each single
     * status.
     */
    private int stillTicks = 40;
    /**
     * awake stays false until chime's first call, which only records whether the store is full;
     * rung then carries that fullness from call to call so the bell rings on the change, not on
     * every full tick.
     */
    private boolean rung, awake; // for chime(): the last-known fullness
    /**
     * Saved only when non-zero and clamped through MachineRules.redstoneMode both on load and in
     * adoptRedstoneMode, so a stored out-of-range number never reaches readRedstone.
     */
    private int redstoneMode = 0; // 0 = off (no redstone rule); otherwise read by MachineRules
    /** Whether the redstone rule (if any) lets this machine work. Recomputed by {@link #readRedstone};
     *  {@link #running()} reads it. Persisted as {@code RedstoneHeld} when false. */
    private boolean running = true;
    /** Item and energy i/o faces, as set up by {@link #faces()}. */
    private final MachineSides sides;
    /** The clock that throttles {@link #pushItems()} (see {@link MachineNumbers#pushEveryTicks}). */
    private int pushClock;
    /**
     * Long.MIN_VALUE stands for never lifted; only CarryRules.liftedNow interprets it against the
     * current time.
     */
    private long liftedAt = Long.MIN_VALUE; // when a player last lifted it (CarryRules grace)

    /**
     * Holds the disguise state; it writes its own keys into both the save tag (save/load) and the
     * update tag (tell/told).
     */
    private final Camo.Dress dress = new Camo.Dress();
    /**
     * Read by dressTick through CamoRules.powered; signal sets it back to null when given a status
     * index outside MachineMenu.STATUS_WORDS.
     */
    private String lastStatus; // worded for the read-out; null until a machine first states itself
    /**
     * Kept raw, even above the ceiling or on a machine that is not overclockable; overclock()
     * applies both limits on every read.
     */
    private int overclock; // the player's chosen overclock (see {@link OverclockRules})
    /**
     * Neither saved nor synced, so any recorded lag is forgotten on reload; -1 together with
     * fedLateWhy 0 means nothing has been recorded yet.
     */
    private long fedLateAt = -1; // when a machine last had to scale its job to what was fed — OverclockRules
    private int fedLateWhy = 0; // ...and why: what it was lacking
    /**
     * These keys are shared by the save and update tags and by the load code below; renaming one
     * leaves values saved under the old key unread.
     */
    public static final String TAG_REDSTONE_MODE = "RedstoneMode";
    public static final String TAG_REDSTONE_HELD = "RedstoneHeld";
    public static final String TAG_SIDES = "Sides";
    public static final String TAG_OVERCLOCK = "Overclock";
    public static final String TAG_SIDES_SHOWN = "SidesShown"; // the faces, in the synced tag

    /** Quiet — synced to clients as {@code ImmortalQuiet}; on the server read live off {@link ImmortalBlocks}.
     *  Honoured by {@link #chime} and {@link #heard()}. */
    public static final String TAG_QUIET = "ImmortalQuiet";
    /**
     * Only the client's copy is kept here; on the server quiet() ignores this field and asks
     * ImmortalBlocks instead.
     */
    private boolean quiet;

    /** Burnt out (see {@link #fry()} / {@link #mendBurnout()}). Persisted as {@code Fried} and synced so the
     *  model data can show it client-side. */
    public static final String TAG_FRIED = "Fried";
    /**
     * Written to both the save tag and the update tag, so burnout survives reload and also reaches
     * the client's model data.
     */
    private boolean fried;
    /**
     * Prefixed to name() in memory() and memoryKind(), so two machines share a memory kind only
     * when their names match.
     */
    static final String MEMORY_KIND = "machine:";

    /**
     * faces() is called from this constructor, so a subclass override runs before that subclass's
     * own field initialisers and must not depend on them.
     */
    protected MachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.sides = faces();
    }

    // ---------------- per-machine contract ----------------

    /** Translation-key / id name; the menu title is {@code container.teldavo_black_tech.<name>}. */
    @Override
    public abstract String name();

    /** The {@link MachineGrades} grade this machine occupies — read off its block, {@code 0} otherwise. */
    public int machineGrade() {
        return m_58900_().m_60734_() instanceof MachineBlock mb ? mb.grade() : 0;
    }

    /** The machine's server-side work. */
    public abstract void serverTick();

    /** Right-click. Report via {@link #say}. This is what the controller handheld mirrors. */
    public abstract void interact(Player player, InteractionHand hand);

    /** The READ data for the handheld. */
    public abstract MachineReadout readout();

    // ---------------- inventories (override what the machine uses) ----------------

    /** How this machine's faces route; none by default. */
    protected MachineSides faces() {
        return MachineSides.none();
    }

    /** The output handler {@link #pushItems()} drains, or null for a machine that moves no items. */
    protected IItemHandler itemsOut() {
        return null;
    }

    /**
     * Public, final view of the protected itemsOut hook; it returns exactly what the subclass
     * supplies, null included.
     */
    public final IItemHandler immortalOutput() {
        return itemsOut();
    }

    /** On the server the quiet rank is read off {@link ImmortalBlocks}; clients use the synced flag. */
    protected final boolean quiet() {
        // With no level yet the synced field is used, so a freshly built entity counts as quiet
        // only if its tag said so; on the server any rank above zero counts as quiet.
        return f_58857_ != null && !f_58857_.m_5776_()
                ? ImmortalBlocks.rank(this, "quiet") > 0 : quiet;
    }

    /**
     * Returns the live routing object itself, so a caller that changes it changes this machine's
     * faces, with no dirty mark or capability rebind.
     */
    public final MachineSides sides() { return sides; }

    /** Face routing: kind 0 = items, 1 = energy. */
    protected final boolean takesItems(Direction side) { return sides.takes(0, side); }
    protected final boolean givesItems(Direction side) { return sides.gives(0, side); }
    protected final boolean takesEnergy(Direction side) { return sides.takes(1, side); }
    protected final boolean givesEnergy(Direction side) { return sides.gives(1, side); }

    /** Cycle a face one step on the server, then drop the caps so the new setting rebinds. */
    public final void cycleSide(int kind, int face) {
        // cycle reports whether the face actually changed; when it did not, nothing is saved,
        // rebound or resent.
        if (!sides.cycle(kind, face)) return;
        m_6596_();
        // Dropping and reviving the capabilities means handlers obtained under the old routing are
        // released, and later lookups bind to the new setting; the neighbour update that follows
        // lets adjacent blocks ask again.
        invalidateCaps();
        reviveCaps();
        if (f_58857_ != null) f_58857_.m_46672_(f_58858_, m_58900_().m_60734_());
        showFaces();
    }

    /** What this machine shows on a face for a kind (0 items, 1 fluid, 2 gas, 3 energy) — FaceRules bits, zero for none. */
    public final int faceShows(int kind, Direction side) {
        // A capability query without a face has no routing of its own, so it shows nothing.
        if (side == null) return 0;
        return switch (kind) {
            case 0 -> FaceRules.fromMode(sides.mode(0, side));
            case 1 -> FaceRules.shown(fluidShows(false, side));
            case 2 -> FaceRules.shown(fluidShows(true, side));
            // Energy joins the configured mode bits with what the capabilities really expose on
            // that face, so a face that offers energy through a capability still shows it even
            // where the mode alone would not.
            case 3 ->
                    FaceRules.union(FaceRules.fromMode(sides.mode(1, side)),
                            currentsShown(side));
            default -> 0;
        };
    }

    /** Whether this machine handles a kind at all, judged from every face's bits and whether the kind is settable. */
    public final boolean handles(int kind) {
        // One entry per direction, stored at index side.m_122411_(), which is the layout
        // FaceRules.handles receives.
        int[] shows = new int[6];
        for (Direction side : Direction.values())
            shows[side.m_122411_()] = faceShows(kind, side);
        // Only items (kind 0) and energy (kind 3) can be settable, each when its MachineSides kind
        // allows any setting; fluid and gas are never settable here and are judged from their face
        // bits alone.
        boolean settable = kind == 0
                ? sides.can(0) != 0
                : kind == 3 && sides.can(1) != 0;
        return FaceRules.handles(shows, settable);
    }

    /** The energy, spirit and immortal capabilities' in/out bits on a face. */
    private int currentsShown(Direction side) {
        boolean in = false, out = false;
        // This asks this entity's own getCapability, so whatever a subclass exposes on that face
        // decides the bits, not the configured mode.
        var handler = getCapability(ForgeCapabilities.ENERGY, side);
        IEnergyStorage fe = handler.orElse(null);
        if (fe != null) {
            in = fe.canReceive();
            out = fe.canExtract();
        }
        var spiritual = getCapability(BlackTechSpirit.SPIRIT, side);
        SpiritualEnergy se = spiritual.orElse(null);
        if (se != null) {
            in |= se.canReceive();
            out |= se.canExtract();
        }
        // An immortal store adds one direction only: in when it takes immortal, otherwise out.
        if (this instanceof ImmortalStore store && store.offersImmortal(side)) {
            if (store.takesImmortal()) in = true; else out = true;
        }
        return FaceRules.show(in, out);
    }

    /** Bits for a fluid ({@code gas = false}) or gas ({@code gas = true}) face. Default: none. */
    protected int fluidShows(boolean gas, Direction side) { return 0; }

    /**
     * Only the server pushes the update; on a client this does nothing.
     */
    private void showFaces() {
        if (f_58857_ != null && !f_58857_.m_5776_())
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    // ---------------- look + sides, synced ----------------

    /** The synced settings ride the update tag: the faces, the look, the quiet flag and burnout. */
    @Override
    public CompoundTag m_5995_() {
        // Only the synced settings go in; redstone mode, the held flag and overclock stay in the
        // save tag alone.
        var tag = new CompoundTag();
        tag.m_128382_(TAG_SIDES_SHOWN, sides.save());
        tellLook(tag);
        // Written only when true, so the client's handleUpdateTag turns an absent key back into
        // not quiet, and the same holds for the burnout flag below.
        if (quiet()) tag.m_128379_(TAG_QUIET, true);
        if (fried) tag.m_128379_(TAG_FRIED, true);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // Faces are reloaded only when the tag carries them, so a tag without that key leaves the
        // client's routing untouched.
        if (tag != null && tag.m_128441_(TAG_SIDES_SHOWN)) sides.load(tag.m_128463_(TAG_SIDES_SHOWN));
        if (tag != null) quiet = tag.m_128471_(TAG_QUIET);
        // The old value is kept before the tag overwrites it, so the re-render below runs only on
        // an actual change of burnout.
        boolean wasFried = fried;
        if (tag != null) fried = tag.m_128471_(TAG_FRIED);
        // Burnout changed on the client: refresh the model data and re-render.
        if (fried != wasFried && f_58857_ != null && f_58857_.m_5776_()) {
            requestModelDataUpdate();
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
        // readLook does its own null check and triggers its own re-render when the look changed.
        readLook(tag);
    }

    // ---------------- look (its own disguise; seen through a lens) ----------------

    @Override
    public final Camo.Dress dress() {
        return dress;
    }

    @Override
    public final void wearLook(Camo.Look next) {
        dress.wear(next);
        dressed();
    }

    @Override
    public final void setLens(boolean set) {
        // dress.lens reports whether the lens setting changed, so seating an already seated lens
        // neither saves nor resends.
        if (dress.lens(set)) dressed();
    }

    private void dressed() { // mark dirty and resync the look
        m_6596_();
        if (f_58857_ != null && !f_58857_.m_5776_())
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    /** Server tick: with a lens seated or a look adapted, re-judge the disguise once a second and resync when it moved. */
    public final void dressTick() {
        // && binds tighter than ||, so this returns when there is no level, or when there is
        // neither a seated lens nor an adapted look.
        if (f_58857_ == null || !dress.lens() && dress.adapted() == null) return;
        // Keyed to world time, so every machine with a disguise re-judges on the same tick rather
        // than on its own count.
        if (f_58857_.m_46467_() % 20 != 0) return;
        // The disguise is driven as active only when redstone allows the machine and the last
        // worded status counts as powered to CamoRules.
        boolean active = running() && CamoRules.powered(lastStatus);
        if (dress.look(f_58857_, f_58858_, front(), dress.lens(), active, wearsWhole()))
            dressed(); // only when it moved
    }

    /** Whether the disguise covers the whole block, as {@link Camo} judges it. */
    @Override
    public final boolean wearsWhole() {
        return f_58857_ != null && Camo.whole(m_58900_(), f_58857_, f_58858_);
    }

    /** Write this machine's look into an outgoing tag. */
    protected final void tellLook(CompoundTag tag) {
        dress.tell(tag);
    }

    /** Apply a received look; when it changed on the client, refresh the model data and re-render. */
    protected final void readLook(CompoundTag tag) {
        if (tag == null || !dress.told(tag)) return;
        if (f_58857_ != null && f_58857_.m_5776_()) {
            requestModelDataUpdate();
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    /** The model data the disguise model reads — the shown look and the burnout flag. */
    public ModelData getModelData() {
        return Camo.data(false, dress.shown(), fried);
    }

    /**
     * The packet's tag goes through handleUpdateTag, so chunk-load sync and later updates share
     * one client path.
     */
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        handleUpdateTag(packet.m_131708_());
    }

    /** Recompute {@link #running} from the redstone mode, the world signal, {@link #alsoPowered()} and links.
     *  Gating: {@link MachineRules#redstoneAllows}. */
    public final void readRedstone() {
        if (f_58857_ == null) return;
        // With mode 0 the && short-circuits: neither the world signal, alsoPowered nor links are
        // read, and redstoneAllows receives powered = false.
        boolean powered = redstoneMode != 0
                && (f_58857_.m_276867_(f_58858_) || alsoPowered() || linkSignalled());
        boolean now = MachineRules.redstoneAllows(redstoneMode, powered);
        // Only a change is saved, so re-reading with no change in the signal leaves the entity
        // untouched.
        if (now != running) {
            running = now;
            m_6596_(); // so the held state survives save & reload
        }
    }

    /** Any power in beside the world's redstone, ORed in by {@link #readRedstone}. Default: nothing. */
    protected boolean alsoPowered() { return false; }

    /** Whether a {@link QiLinks link} signals this block. Only a {@link ServerLevel} carries links. */
    private boolean linkSignalled() {
        return f_58857_ instanceof ServerLevel sl && QiLinks.of(sl).signalled(f_58858_);
    }

    /** Adopt the mode {@link QiLinkRules#modeWhenLinked} gives for a linked machine and re-read. No-op when unchanged. */
    public final void answerLink() {
        int mode = QiLinkRules.modeWhenLinked(redstoneMode);
        if (mode == redstoneMode) return;
        redstoneMode = mode;
        m_6596_();
        readRedstone();
    }

    /** Adopt a redstone mode (clamped legal) and re-read the gate. No-op when unchanged. */
    protected final void adoptRedstoneMode(int mode) {
        // The clamp happens before the comparison, so two out-of-range requests that clamp to the
        // current mode both count as unchanged.
        int read = MachineRules.redstoneMode(mode);
        if (read == redstoneMode) return;
        redstoneMode = read;
        m_6596_();
        readRedstone();
    }

    @Override
    public boolean heard() {
        // The inverse of quiet(), so on the server it follows the live ImmortalBlocks rank.
        return !quiet();
    }

    /** Whether the redstone rule lets this machine work. */
    public final boolean running() {
        return running;
    }

    /** Whether this machine has an overclock to show / set — off by default, a machine overrides. */
    protected boolean overclockable() {
        return false;
    }

    /** The overclock actually running — the held choice limited by {@link OverclockRules#ceilingPercent}; 0 when not overclockable. */
    public final int overclock() {
        // Not being overclockable masks the stored choice without erasing it, and the ceiling is
        // applied on every read rather than when the choice is stored.
        return overclockable() ? OverclockRules.held(overclock, OverclockRules.ceilingPercent) : 0;
    }

    public final boolean overclocked() {
        return overclock() > 0;
    }

    /** Step the chosen overclock, only where the machine allows it. */
    public final void nextOverclock() {
        if (!overclockable()) return;
        // Steps from the limited value, not the raw one, so a stored choice above the ceiling
        // resumes from what was actually running.
        overclock = OverclockRules.next(overclock(), OverclockRules.ceilingPercent);
        m_6596_();
    }

    /** Record that the machine had to trim its job at {@code now}, and why — read back by {@link #lag()}. */
    public final void fedLate(int why, long now) {
        // Nothing is marked for saving here, in keeping with these two fields never being
        // persisted.
        fedLateAt = now;
        fedLateWhy = why;
    }

    /** The reason last recorded by {@link #fedLate} while it still counts as lagging, or 0. */
    public final int lag() {
        // Without a level there is no time to compare against, so no lag is reported.
        return f_58857_ != null && OverclockRules.stillLagging(fedLateAt, f_58857_.m_46467_()) ? fedLateWhy : 0;
    }

    /** The overclock state the read-out shows. */
    private int overclockTold() {
        // Combines whether an overclock exists, the limited choice, any live lag reason and the
        // ladder's top step into the single value the read-out shows.
        return OverclockRules.tell(overclockable(), overclock(), lag(), OverclockRules.highest(OverclockRules.ceilingPercent));
    }

    /** The current redstone mode value. */
    public final int redstoneMode() {
        return redstoneMode;
    }

    /** Step the redstone mode and re-read. */
    public final void nextRedstoneMode() {
        redstoneMode = MachineRules.nextRedstoneMode(redstoneMode);
        m_6596_();
        readRedstone();
    }

    /** Stamp the shared control rows (redstone mode, item/energy faces, overclock) onto a read-out. */
    protected final MachineReadout controlled(MachineReadout readout) {
        // The read-out receives suppliers and method references rather than values, so it reads
        // the live mode, running state and packed faces each time it is asked, and its buttons act
        // straight on this entity.
        return readout
                .controls(this::redstoneMode, this::running, this::nextRedstoneMode)
                .sides(() -> sides.packed(0),
                        () -> sides.packed(1),
                        this::cycleSide)
                .overclock(this::overclockTold,
                        this::nextOverclock);
    }

    // ---------------- machine inventories ----------------

    /** The machine inventories — the list {@link #spill} drops when the block breaks. */
    protected abstract ItemStackHandler[] held();

    /** Drain the output handler into the item-handler neighbour on each {@link #givesItems give} side.
     *  Throttled by {@link MachineNumbers#pushEveryTicks}; moves at most one slot's worth per side per push. */
    public final void pushItems() {
        // Leaves at once when there is no level or the machine moves no items, so the push clock
        // does not advance for such a machine.
        IItemHandler out = itemsOut();
        if (f_58857_ == null || out == null) return;
        // The clock advances before the running check, so it keeps counting while redstone holds
        // the machine and a push can fall due on the first tick it runs again.
        pushClock = MachineRules.pushClock(pushClock, MachineNumbers.pushEveryTicks);
        if (!running() || !MachineRules.pushDue(pushClock)) return;
        boolean changed = false;
        for (Direction give : Direction.values()) {
            if (!givesItems(give)) continue;
            BlockEntity neighbour = f_58857_.m_7702_(f_58858_.m_121945_(give));
            if (neighbour == null) continue;
            IItemHandler taker = neighbour.getCapability(ForgeCapabilities.ITEM_HANDLER, give.m_122424_()).orElse(null);
            if (taker == null) continue;
            for (int slot = 0; slot < out.getSlots(); slot++) {
                // The extract only simulates here, taking up to 64 from the slot; the real insert
                // into the neighbour then decides how much is actually removed.
                ItemStack pick = out.extractItem(slot, 64, true);
                if (pick.m_41619_()) continue;
                // Credited by what actually went in.
                int moved = MachineRules.moved(pick.m_41613_(),
                        ItemHandlerHelper.insertItem(taker, pick, false).m_41613_());
                if (moved <= 0) continue;
                out.extractItem(slot, moved, false);
                changed = true;
                // One slot's transfer per give side per push; the next side starts again from slot
                // 0.
                break;
            }
        }
        // Saved only when something left the output, so an idle push costs no save.
        if (changed) m_6596_();
    }

    @Override
    public Component m_5446_() {
        // name() feeds straight into the key, so renaming a machine also changes its menu title
        // key.
        return Component.m_237115_("container.teldavo_black_tech." + name());
    }

    /**
     * Record the worded status, flip the block's {@code WORKING} flag (smoothed by {@link SoundRules}), and chime.
     * {@code statusWords} indexes {@link MachineMenu#STATUS_WORDS}; {@code have}/{@code cap} drive the chime.
     */
    protected void signal(int statusWords, long have, long cap) {
        if (f_58857_ == null || f_58857_.m_5776_()) return;
        // An out-of-range index clears the status to null instead of failing, and the next
        // dressTick reads that null.
        lastStatus = statusWords >= 0 && statusWords < MachineMenu.STATUS_WORDS.length
                ? MachineMenu.STATUS_WORDS[statusWords] : null; // what the read-out reads
        // The working judgement comes from the redstone state and the status together, so a
        // machine held by redstone counts as not working whatever it reports.
        stillTicks = SoundRules.still(stillTicks, SoundRules.working(
                MachineRules.redstoneStatus(running, statusWords)));
        boolean wantWorking = SoundRules.shown(stillTicks);
        BlockState st = m_58900_();
        // Only blocks that declare WORKING are touched, and only when the value differs, so a
        // steady machine sends no block updates.
        if (st.m_61138_(MachineBlock.WORKING) && st.m_61143_(MachineBlock.WORKING) != wantWorking)
            f_58857_.m_7731_(f_58858_, st.m_61124_(MachineBlock.WORKING, wantWorking), 3);
        chime(have, cap);
    }

    /**
     * Play the full bell when the store becomes full — the first call only takes the baseline.
     */
    protected void chime(long have, long cap) {
        if (f_58857_ == null || f_58857_.m_5776_()) return;
        if (!awake) { awake = true; rung = SoundRules.full(have, cap); return; } // first sight: baseline, no ring
        // The bell needs both the registered sound and a machine that is not quiet, but the
        // fullness memory below updates either way, so a machine that stops being quiet does not
        // ring for a fill it already passed.
        if (SoundRules.chimes(rung, have, cap) && BlackTechSounds.MACHINE_FULL.isPresent()
                && !quiet()) // a quiet machine finishes without the bell
            f_58857_.m_5594_(null, f_58858_, BlackTechSounds.MACHINE_FULL.get(),
                    SoundSource.BLOCKS, 0.7f, 1.0f);
        rung = SoundRules.rung(rung, have, cap);
    }

    // ---------------- CarryRules: stashed on harvest, rebuilt on place ----------------

    /** A player has lifted this machine — a grace window begins (see {@link #lifted}). */
    public final void lift(long at) {
        liftedAt = at;
    }

    /**
     * CarryRules alone decides how long after liftedAt this still holds.
     */
    public final boolean lifted(long at) {
        return CarryRules.liftedNow(liftedAt, at);
    }

    /**
     * The item this machine drops: the plain block when its saved data equals a fresh machine's, otherwise the
     * block carrying its saved data and its front.
     */
    public final ItemStack carried() {
        ItemStack stack = new ItemStack(m_58900_().m_60734_());
        // The whole saved tag is compared with that of a fresh entity of the same type built at
        // this position, so any single changed setting or stored item makes the drop carry data.
        CompoundTag saved = m_187482_();
        BlockEntity fresh = m_58903_().m_155264_(f_58858_, m_58900_());
        CompoundTag blank = fresh == null ? new CompoundTag() : fresh.m_187482_();
        if (saved.equals(blank)) return stack; // untouched: the ordinary block
        // Which way the machine looked rides along so the faces can be turned on placement.
        saved.m_128405_("CarriedFront", front().m_122411_());
        BlockItem.m_186338_(stack, m_58903_(), saved);
        return stack;
    }

    // ---------------- break ----------------

    /** Drop the contents (and a worn lens, server-side) when the block is broken. */
    public void spill() {
        if (f_58857_ == null) return;
        // The lens is dropped only on the server and only when its item is registered.
        if (!f_58857_.m_5776_() && dress.lens() && BlackTechCamo.CHAMELEON_LENS.isPresent()) // a worn lens drops with the block
            Containers.m_18992_(f_58857_, f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_(),
                    new ItemStack(BlackTechCamo.CHAMELEON_LENS.get()));
        // Every non-empty slot of every handler from held() is dropped at the block's corner
        // coordinates; the handlers themselves are not emptied here.
        for (ItemStackHandler handler : held()) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (!stack.m_41619_())
                    Containers.m_18992_(f_58857_, f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_(), stack);
            }
        }
    }

    /** Turn the block's {@code LIT} flag on/off (no-op where the block has none); lit only while running. */
    protected void light(boolean on) {
        if (f_58857_ == null) return;
        // running is ANDed in, so a machine held by redstone goes dark even when its work asks for
        // light.
        boolean lit = on && running;
        BlockState st = m_58900_();
        if (st.m_61138_(FacingMachineBlock.LIT) && st.m_61143_(FacingMachineBlock.LIT) != lit)
            f_58857_.m_7731_(f_58858_, st.m_61124_(FacingMachineBlock.LIT, lit), 3);
    }

    // ---------------- burnout ----------------

    /** {@code true} once the machine has burnt out, until mended (see {@link #TAG_FRIED}). */
    public boolean fried() {
        return fried;
    }

    /** Burn the machine out: particles and a sound, mark {@code Fried} and resync. Idempotent. */
    public void fry() {
        // A second call, a client call or a call with no level does nothing, so the particles and
        // sound play once per burnout.
        if (fried || f_58857_ == null || f_58857_.m_5776_()) return;
        fried = true;
        if (f_58857_ instanceof ServerLevel server) {
            // The effects are centred in the block, with the smoke-style burst raised 0.4 above
            // the centre.
            double cx = f_58858_.m_123341_() + 0.5, cy = f_58858_.m_123342_() + 0.5, cz = f_58858_.m_123343_() + 0.5;
            server.m_8767_(ParticleTypes.f_123813_, cx, cy, cz, 1, 0, 0, 0, 0);
            server.m_8767_(ParticleTypes.f_123755_, cx, cy + 0.4, cz, 20, 0.3, 0.3, 0.3, 0.02);
            server.m_5594_(null, f_58858_, SoundEvents.f_11913_, SoundSource.BLOCKS, 0.6f, 1.4f);
        }
        m_6596_();
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2); // resync the burnout flag
    }

    /** Repair a {@link #fried} machine: clear {@code Fried}, play a sound and resync. No-op when not fried. */
    public void mendBurnout() {
        // Same guards as fry, so the repair sound plays only on a real change from fried to
        // mended.
        if (!fried || f_58857_ == null || f_58857_.m_5776_()) return;
        fried = false;
        f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11671_, SoundSource.BLOCKS, 0.6f, 1.2f);
        m_6596_();
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2); // resync the burnout flag
    }

    // ---------------- save / load ----------------

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (fried) tag.m_128379_(TAG_FRIED, true); // default off — only written once fried
        if (redstoneMode != 0) tag.m_128405_(TAG_REDSTONE_MODE, redstoneMode); // default off — only written when set
        if (!running) tag.m_128379_(TAG_REDSTONE_HELD, true); // default running — only written once redstone held it
        if (!sides.isDefault()) tag.m_128382_(TAG_SIDES, sides.save()); // default — only written once touched
        if (overclock > 0) tag.m_128405_(TAG_OVERCLOCK, overclock); // off — only written once set
        // The disguise writes its own keys, so its defaults follow the same rule inside
        // Camo.Dress.
        dress.save(tag);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The mode is read first because the running flag below depends on it: with mode 0 the
        // machine always loads as running, whatever RedstoneHeld says.
        redstoneMode = MachineRules.redstoneMode(tag.m_128451_(TAG_REDSTONE_MODE)); // absent → 0 = off; clamped to a legal mode
        running = redstoneMode == 0 || !tag.m_128471_(TAG_REDSTONE_HELD);
        byte[] faces = tag.m_128441_(TAG_SIDES) ? tag.m_128463_(TAG_SIDES) : null;
        // Faces are turned only when both saved faces and CarriedFront are present; front() reads
        // the block state this entity is now placed in.
        if (faces != null && tag.m_128441_("CarriedFront"))
            faces = MachineSides.turned(faces, // a carried machine: the faces turn with its front
                    tag.m_128451_("CarriedFront"), front().m_122411_());
        sides.load(faces);
        // Passed through OverclockRules.step, so the stored number is normalised rather than
        // trusted as written.
        overclock = OverclockRules.step(tag.m_128451_(TAG_OVERCLOCK)); // absent → 0 = off
        dress.load(tag);
        fried = tag.m_128471_(TAG_FRIED); // absent → false
    }

    // ---------------- drive memory ----------------

    /** This block as a {@link DriveRules.Memory} — kind {@value #MEMORY_KIND} + {@link #name()}, its redstone mode,
     *  its faces and its front. */
    public final DriveRules.Memory memory() {
        // The front's index is stored with the faces, so remember can turn them to whatever front
        // the receiving block has.
        return new DriveRules.Memory(MEMORY_KIND + "" + name(), redstoneMode,
                sides.save(), front().m_122411_(), "");
    }

    /** This machine's memory kind — {@link #MEMORY_KIND} + {@link #name}. */
    public final String memoryKind() {
        return MEMORY_KIND + name();
    }

    /** Settle this block to a memory (redstone mode + faces turned to this front), then update neighbours and re-read redstone. */
    public final void remember(DriveRules.Memory memory) {
        // Unlike adoptRedstoneMode this does not clamp through MachineRules.redstoneMode; the mode
        // is whatever DriveRules.redstoneOf returns.
        redstoneMode = DriveRules.redstoneOf(memory);
        sides.load(DriveRules.facesFor(memory, front().m_122411_()));
        m_6596_();
        invalidateCaps();
        // The same save, rebind, neighbour update and resync sequence as cycleSide, followed by a
        // redstone re-read because the mode may have changed.
        reviveCaps();
        if (f_58857_ != null) f_58857_.m_46672_(f_58858_, m_58900_().m_60734_());
        showFaces();
        readRedstone();
    }

    // ================= shared helpers =================

    /** The face this machine looks out of, as {@link FacingMachineBlock#front} reads it off the block state. */
    protected Direction front() {
        return FacingMachineBlock.front(m_58900_());
    }

    /** Say {@code message.teldavo_black_tech.<key>} above the hotbar (actionbar). */
    protected static void say(Player player, String key, Object... args) {
        // The second argument true sends the message to the actionbar rather than to chat.
        player.m_5661_(Component.m_237110_("message.teldavo_black_tech." + key, args), true);
    }

    /** A formatted long for the read-out. */
    protected static String figure(long value) {
        return MachineMenu.figure(value);
    }
}
