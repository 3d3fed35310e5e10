/*
 * Runs a repair bay that treats the player standing on top of it, one harm at a time, spending a
 * pill and spiritual energy on each cure. Once a second, serverTick calls mend. mend reads which
 * harms the patient bears and picks the lowest one not in kept. If that target changed, it
 * restarts the clock; otherwise it spends energy for one more second of the cure and, when time
 * runs out, removes the effect. drawMeridians shows progress with particles. When no harm is left,
 * feed charges the patient's implant instead. Only energy, the clock, the target and the pill flag
 * are saved; the rest is rebuilt at the next look.
 */
package com.teldavo.blacktech.content;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

/** The meridian repair bay: mends the harms of a player standing on top of it, one pill per cure. */
public class MeridianRepairBayBlockEntity extends MachineBlockEntity {

    /**
     * Keys for the saved state in m_183515_ and m_142466_; both methods use these same names.
     */
    static final String TAG_SPIRITUAL_ENERGY = "SpiritualEnergy", TAG_SECONDS = "Seconds",
            TAG_MENDING = "Mending", TAG_PILL_TAKEN = "PillTaken", TAG_PILLS = "Pills";

    /**
     * Stored energy. Only receive adds to it; each second of a cure or a feed takes off 100, and
     * loading clamps it to the grade's store.
     */
    private long spiritualEnergy;
    /**
     * Seconds spent on the current cure. It goes back to 0 when the target harm changes or a cure
     * finishes.
     */
    private int seconds;
    /**
     * Index into HARMS of the harm being cured, or SPINE when there is none. A new value restarts
     * seconds.
     */
    private int mending = MeridianRules.SPINE;
    /**
     * Whether the current cure has already taken its pill. It stays set until the cure finishes,
     * so a restart does not take a second pill.
     */
    private boolean pillTaken;
    /** The harm seen at the last look, for the status. */
    private int seenHarm = -1;
    /** Whether a player stood on the bay at the last look. */
    private boolean patient;
    /** Harms whose effect could not be removed from the current patient, by index; cleared when
     *  the bay is empty. */
    private final boolean[] kept = new boolean[MeridianRules.HARMS.length];
    /** Whether the patient's implant was fed at the last look, for the status. */
    private boolean feeding;

    /**
     * One slot for pills. Non-pills are refused, it holds at most PILLS, and every change is
     * reported to the bay.
     */
    private final ItemStackHandler pills = new ItemStackHandler(1) {
        @Override public boolean isItemValid(int slot, ItemStack stack) { return isPill(stack); }
        @Override public int getSlotLimit(int slot) { return MeridianRules.PILLS; }
        @Override protected void onContentsChanged(int slot) { MeridianRepairBayBlockEntity.this.m_6596_(); }
    };

    /**
     * Energy intake exposed through the SPIRIT capability. It only accepts energy and never gives
     * any out.
     */
    private final SpiritualEnergy spiritIn = new SpiritualEnergy() {
        @Override public long stored() { return spiritualEnergy; }
        @Override public long capacity() { return MeridianRules.storeAt(machineGrade()); }

        // Accepts nothing while the machine is stopped or when SpiritRules refuses this kind of
        // energy. Otherwise it takes no more than the room left below capacity. A simulated call
        // reports the amount without storing it.
        @Override public long receive(long amount, boolean raw, boolean simulate) {
            if (!running() || !SpiritRules.machineTakes(raw)) return 0L;
            long taken = SpiritRules.taken(amount, MachineRules.room(spiritualEnergy, capacity()), Long.MAX_VALUE);
            if (!simulate && taken > 0L) {
                spiritualEnergy += taken;
                MeridianRepairBayBlockEntity.this.m_6596_();
            }
            return taken;
        }

        @Override public long extract(long amount, boolean simulate) { return 0L; }
        @Override public boolean canReceive() { return true; }
        @Override public boolean canExtract() { return false; }
    };

    /**
     * Held in fields so invalidateCaps can invalidate them and reviveCaps can replace them.
     */
    private LazyOptional<IItemHandler> pillCap = LazyOptional.of(() -> pills);
    private LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> spiritIn);

    public MeridianRepairBayBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechGenerators.MERIDIAN_REPAIR_BAY_TYPE.get(), pos, state);
    }

    /** A pill is the marrow cleansing pill, matched by its registry id. */
    static boolean isPill(ItemStack stack) {
        // An empty or null stack is never a pill. Any other item must have exactly this registry
        // id.
        return stack != null && !stack.m_41619_()
                && new ResourceLocation("teldavo_cultivation:marrow_cleansing_pill")
                        .equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    /** The harm effect at an index of HARMS, by registry id, or null if out of range or missing. */
    static MobEffect harm(int index) {
        // An index out of range, an unregistered id or any exception from the lookup all give
        // null. Callers treat null as a harm that cannot be found.
        try {
            if (index < 0 || index >= MeridianRules.HARMS.length) return null;
            return ForgeRegistries.MOB_EFFECTS.getValue(
                    new ResourceLocation(MeridianRules.HARMS[index]));
        } catch (Throwable missing) { return null; }
    }

    /** Which of the harms a player currently bears, read off their effects. */
    static boolean[] bears(Player player) {
        boolean[] out = new boolean[MeridianRules.HARMS.length];
        for (int i = 0; i < out.length; i++) {
            MobEffect effect = harm(i);
            // A harm whose effect is missing counts as not borne, so firstHarm never picks it.
            out[i] = effect != null && player.m_21023_(effect);
        }
        return out;
    }

    /** The first player standing in the block space above the bay, or null. */
    Player patientOn() {
        if (f_58857_ == null) return null;
        // The box is the one block space directly above the bay. If several players stand there,
        // the first one the level returns is the patient.
        List<Player> on = f_58857_.m_45976_(Player.class, new AABB(f_58858_.m_7494_()));
        return on.isEmpty() ? null : on.get(0);
    }

    /** Pills may be piped in from any side but the top. */
    public static boolean takesPills(Direction side) { return side == null || side != Direction.UP; }

    @Override public String name() { return "meridian_repair_bay"; }

    @Override
    public Component m_5446_() { return m_58900_().m_60734_().m_49954_(); }

    @Override protected MachineSides faces() {
        // Only the item side is given a rule, so pipes reach the pill slot from every side except
        // the top, where the patient stands.
        return new MachineSides(MeridianRepairBayBlockEntity::takesPills, null, null, null);
    }

    public ItemStackHandler pills() { return pills; }

    /** The status code of the last look: patient, harm, pills, energy and feeding. */
    int status() {
        // Built from the values of the last look, so the status can lag the world by up to a
        // second.
        return MeridianRules.status(patient, seenHarm, pillTaken, pills.getStackInSlot(0).m_41613_(),
                spiritualEnergy, feeding);
    }

    /** The values shown on the bay's screen. */
    @Override public MachineReadout readout() {
        // The max-seconds and seconds-left suppliers read machineGrade on each call, so a change
        // of grade shows at once.
        return controlled(new MachineReadout(this::status, () -> spiritualEnergy,
                () -> MeridianRules.storeAt(machineGrade()), () -> seconds,
                () -> MeridianRules.secondsAt(machineGrade()),
                () -> MeridianRules.left(seconds, machineGrade()), () -> MeridianRules.SE_PER_SECOND));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new MeridianRepairBayMenu(id, inventory, this);
    }

    @Override
    public void serverTick() {
        boolean changed = false;
        if (running()) changed = mend();
        // The light is on only while a cure has at least one second done.
        light(mending >= 0 && seconds > 0);
        if (changed) {
            m_6596_();
        }
    }

    /** Once a second: reads the patient, draws the meridian figure and mends the first harm not kept. */
    boolean mend() {
        // Runs only on game ticks that are multiples of LOOK_TICKS (20), which is once a second.
        // The calls in between return at once.
        if (f_58857_ == null || f_58857_.m_46467_() % MeridianRules.LOOK_TICKS != 0L) return false;
        Player on = patientOn();
        patient = on != null;
        // Once the bay is empty, nothing is skipped any more, so the next patient is tried on
        // every harm again.
        if (on == null) Arrays.fill(kept, false);
        boolean[] borne = on == null ? null : bears(on);
        // With no patient, bears gives null and the target is SPINE. For example, a patient
        // bearing harms 0 and 2, with 0 in kept, gives first = 2.
        int first = on == null ? MeridianRules.SPINE : MeridianRules.firstHarm(borne, kept);
        seenHarm = first;
        feeding = false;
        // A new target throws away the seconds already done, but pillTaken is left alone.
        if (first != mending) {
            seconds = 0;
            mending = first;
        }
        if (on != null) drawMeridians(on, borne);
        // From here on, first is 0 or more. That is only possible when a patient was found, so on
        // is not null below.
        if (first < 0) {
            // No harm left to mend: feed the patient's implant instead.
            return on != null && feed(on);
        }

        ItemStack waiting = pills.getStackInSlot(0);
        // A cure needs a taken or waiting pill and at least SE_PER_SECOND of energy. Without them
        // the cure pauses with its seconds kept.
        if (!MeridianRules.works(pillTaken, waiting.m_41613_(), spiritualEnergy)) return false;

        // One pill is taken at the start of each cure.
        if (!pillTaken) {
            // Shrinks the stack held in the slot and sets it back, so the handler reports the
            // change.
            waiting.m_41774_(1);
            pills.setStackInSlot(0, waiting);
            pillTaken = true;
        }
        // works checked for at least 100 energy, so this cannot go below zero.
        spiritualEnergy -= MeridianRules.SE_PER_SECOND;
        seconds++;
        if (f_58857_ instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123809_, on.m_20185_(), on.m_20186_() + 1.0,
                    on.m_20189_(), 4, 0.3, 0.5, 0.3, 0.2);
        }
        // Until seconds reaches secondsAt(grade), each look adds one second. With a 60-second
        // cure, the effect is removed at the 60th paid second.
        if (!MeridianRules.done(seconds, machineGrade())) return true;

        // The cure is done: the harm lifts; the next look sees what else the patient bears.
        MobEffect effect = harm(first);
        boolean lifted = effect != null && on.m_21195_(effect);
        // Marking the harm as kept stops the bay from spending another pill on it for this
        // patient.
        if (!lifted) kept[first] = true;    // the effect could not be removed: skip it from now on
        say(on, lifted ? "meridian_repair_bay.mended" : "meridian_repair_bay.kept",
                effect == null ? Component.m_237119_() : effect.m_19482_());
        // Clearing all three makes the next look start fresh, on whatever harm is now first.
        seconds = 0;
        mending = MeridianRules.SPINE;
        pillTaken = false;
        return true;
    }

    /** Draws the meridian figure in front of the patient; lines of borne harms stay dark until the
     *  cure of that harm lights them. */
    void drawMeridians(Player on, boolean[] borne) {
        if (!(f_58857_ instanceof ServerLevel sl)) return;
        // Body yaw in radians. sx and sz point to the body's side, and fx and fz point one
        // FIGURE_AHEAD (1.0 block) forward. For yaw 0, the figure stands 1 block along +z, and
        // across runs along +x.
        double yaw = Math.toRadians(on.f_20883_);
        double sx = Math.cos(yaw), sz = Math.sin(yaw);                 // the body's own left
        double ahead = MeridianRules.FIGURE_AHEAD / 100.0;
        double fx = -Math.sin(yaw) * ahead, fz = Math.cos(yaw) * ahead;
        int[] turns = new int[MeridianRules.HARMS.length];
        for (int[] place : MeridianRules.FIGURE) {
            int harm = place[2];
            // nth counts the points of the same harm in FIGURE order, so lit points fill in that
            // order. Column points (harm −1) always get 0.
            int nth = harm >= 0 && harm < turns.length ? turns[harm]++ : 0;
            boolean glows = MeridianRules.glows(harm, nth, borne, mending, seconds, machineGrade());
            double across = place[0] / 100.0, up = place[1] / 100.0;
            sl.m_8767_(glows ? ParticleTypes.f_123810_ : ParticleTypes.f_123762_,
                    on.m_20185_() + fx + sx * across,
                    on.m_20186_() + up,
                    on.m_20189_() + fz + sz * across, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /** Feeds the patient's fitted implant; true if it took energy this look. */
    boolean feed(Player on) {
        // Feeding needs a fitted implant with power below the cap and at least FEED_SE. Energy is
        // only spent if MeridianImplant.feed also succeeds.
        if (!MeridianRules.feeds(MeridianImplant.fitted(on), MeridianImplant.powerIndex(on),
                MeridianImplant.capIndex(), spiritualEnergy)
                || !MeridianImplant.feed(on, MeridianRules.FEED_PROGRESS)) return false;
        spiritualEnergy -= MeridianRules.FEED_SE;
        feeding = true;
        return true;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (isPill(held)) {
            // Only what the waiting slot takes leaves the hand — the rest stays where it was set.
            ItemStack rest = pills.insertItem(0, held.m_41777_(), false);
            // The hand gets back whatever did not fit. With 8 in the slot and 5 held, 2 go in and
            // 3 stay in the hand.
            player.m_21008_(hand, rest);
            // If any pill left the hand the message is "took"; if none fit it is "full".
            say(player, rest.m_41613_() < held.m_41613_() ? "meridian_repair_bay.took"
                    : "meridian_repair_bay.full");
            return;
        }
        say(player, "meridian_repair_bay.stores", figure(spiritualEnergy),
                pills.getStackInSlot(0).m_41613_());
    }

    @Override protected ItemStackHandler[] held() {
        return new ItemStackHandler[] { pills };
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap == BlackTechSpirit.SPIRIT) return spiritCap.cast();
        // Pipes from the top get no item handler. The energy capability is returned for every
        // side.
        if (cap == ForgeCapabilities.ITEM_HANDLER && takesItems(side)) {
            return pillCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        pillCap.invalidate();
        spiritCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // New optionals are needed because the old ones were invalidated and stay dead.
        pillCap = LazyOptional.of(() -> pills);
        spiritCap = LazyOptional.of(() -> spiritIn);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_SPIRITUAL_ENERGY, spiritualEnergy);
        tag.m_128405_(TAG_SECONDS, seconds);
        tag.m_128405_(TAG_MENDING, mending);
        tag.m_128379_(TAG_PILL_TAKEN, pillTaken);
        tag.m_128365_(TAG_PILLS, pills.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Energy saved under a higher grade is cut to the current store, so it never starts above
        // capacity.
        spiritualEnergy = MachineRules.clamp(tag.m_128454_(TAG_SPIRITUAL_ENERGY),
                MeridianRules.storeAt(machineGrade()));
        // A negative saved value becomes 0. An absent key is read as 0 too.
        seconds = Math.max(0, tag.m_128451_(TAG_SECONDS));
        // A missing key must mean no target. Reading it as 0 would restart as a cure of harm 0.
        mending = tag.m_128441_(TAG_MENDING) ? tag.m_128451_(TAG_MENDING) : MeridianRules.SPINE;
        pillTaken = tag.m_128471_(TAG_PILL_TAKEN);
        if (tag.m_128441_(TAG_PILLS)) pills.deserializeNBT(tag.m_128469_(TAG_PILLS));
    }
}
