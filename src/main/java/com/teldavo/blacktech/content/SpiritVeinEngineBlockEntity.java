/*
 * Keeps a store of spiritual energy, filled by converting spirit stones from its one slot or by
 * energy pushed in through its energy sides, and spends it as qi on a nearby alchemy, refining or
 * formation core. While running, each server tick takeStone converts at most one stone, and once
 * every 20 ticks feed scans the chunks in reach, picks one core through VeinRules.before, offers
 * it qi and pays for what was delivered out of the store. feed leaves fed, onStones,
 * paidLastSecond and qiLastSecond behind, and status, figureA and figureB read them back for the
 * readout and the menu. stoneEnergy tracks the share of the store that came from stones and is
 * clamped to spiritualEnergy wherever it grows or is loaded.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.cultivation.qi.SpiritVeinCoreTier;
import com.teldavo.cultivation.util.QiStorageBlocks;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Stores spiritual energy, taken from spirit stones in its one slot or received through
 * its energy side, and about once a second pays it out as qi to the cultivation core in
 * reach that {@link VeinRules} ranks first.
 */
public class SpiritVeinEngineBlockEntity extends MachineBlockEntity {
    /**
     * NBT keys shared by the save and load methods; a missing key loads as 0 or, for Stones,
     * leaves the slot as it is.
     */
    static final String TAG_SPIRITUAL_ENERGY = "SpiritualEnergy";
    static final String TAG_TIER = "Tier";
    static final String TAG_STONES = "Stones";
    static final String TAG_STONE_ENERGY = "StoneEnergy";

    /**
     * Clamped to MachineNumbers.veinStore for the grade whenever a stone is taken or the engine is
     * loaded; receive bounds its own additions through MachineRules.room.
     */
    private long spiritualEnergy;
    /**
     * The raw tier the player last chose; apart from being saved, it is only read through tier(),
     * which caps it by the machine grade.
     */
    private int tier = 0;
    /**
     * Code left by the last feed: the fed core's kind on success, or the code passed to settle
     * when feeding failed; working() turns it into a VeinRules status.
     */
    private int fed = 0;
    /**
     * This and qiLastSecond hold the energy paid and the qi delivered by the last feed; both are
     * zeroed at the start of every feed, so a failed second reports zero.
     */
    private long paidLastSecond;
    private long qiLastSecond;

    /** Spiritual energy that came from stones. */
    private long stoneEnergy;

    /** Whether the last delivered transfer drew on stoneEnergy. */
    private boolean onStones;

    /**
     * The single stone slot shared by the menu, the item capability and takeStone; inserts of
     * anything StoneWorth does not count as a stone are refused.
     */
    private final ItemStackHandler stones = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return StoneWorth.isStone(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };

    /**
     * Receive-only energy view handed out on energy sides; extract always returns 0.
     */
    private final SpiritualEnergy spiritIn = new SpiritualEnergy() {
        @Override public long stored() {
            return spiritualEnergy;
        }

        @Override public long capacity() {
            return MachineNumbers.veinStore(machineGrade());
        }

        @Override public boolean canReceive() {
            return true;
        }

        @Override public boolean canExtract() {
            return false;
        }

        @Override
        public long receive(long offered, boolean sensed, boolean simulate) {
            // A stopped machine, or an offer SpiritRules.machineTakes rejects for its sensed flag,
            // takes nothing, so the sender keeps the whole offer.
            if (!running() || !SpiritRules.machineTakes(sensed)) return 0;
            // The amount taken is bounded by the free room between spiritualEnergy and capacity,
            // with Long.MAX_VALUE passed as the third bound.
            long took = SpiritRules.taken(offered, MachineRules.room(spiritualEnergy, capacity()), Long.MAX_VALUE);
            // A simulated offer reports the same amount without storing it.
            if (!simulate && took > 0) {
                spiritualEnergy += took;
                m_6596_();
            }
            return took;
        }

        @Override
        public long extract(long wanted, boolean simulate) {
            return 0;
        }
    };

    /**
     * Not final because reviveCaps builds new holders after invalidateCaps has invalidated these.
     */
    private LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> spiritIn);
    private LazyOptional<IItemHandler> stoneCap = LazyOptional.of(() -> stones);

    public SpiritVeinEngineBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMachines.SPIRIT_VEIN_ENGINE.get(), pos, state);
    }

    public long spiritualEnergy() {
        return spiritualEnergy;
    }

    public int tier() {
        // Capped through VeinRules.capped against machineGrade, so a saved tier above the grade is
        // not run.
        return VeinRules.capped(tier, machineGrade());
    }

    public ItemStackHandler stones() {
        return stones;
    }

    @Override
    public String name() {
        return "spirit_vein_engine";
    }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    /** Tooltip lines for an engine of the given grade. */
    public static void gradeLines(int grade, List<Component> lines) {
        String ns = "teldavo_black_tech";
        // Names the tier read from VeinRules.TIERS after capping the grade against itself, then
        // the store size of that grade.
        lines.add(Component.m_237110_("tooltip." + ns + ".spirit_vein_engine.grade",
                        Component.m_237115_("vein." + ns + "." + VeinRules.TIERS[VeinRules.capped(grade, grade)]))
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237110_("tooltip." + ns + ".spirit_vein_engine.store",
                        figure(MachineNumbers.veinStore(grade))).m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    protected MachineSides faces() {
        // Stones enter on faces MachineRules.engineTakesStones allows and energy on faces
        // engineTakesEnergy allows; the other two slots are left null.
        return new MachineSides(MachineRules::engineTakesStones, null, MachineRules::engineTakesEnergy, null);
    }

    /** Qi supply per second of each spirit vein core tier. */
    static long[] supplies() {
        // Built in enum order, so index t is the supply of the t-th SpiritVeinCoreTier; a new
        // array is made on every call.
        SpiritVeinCoreTier[] upgrades = SpiritVeinCoreTier.values();
        long[] supplies = new long[upgrades.length];
        for (int t = 0; t < upgrades.length; t++) {
            supplies[t] = upgrades[t].supplyPerSecond();
        }
        return supplies;
    }

    /** Qi supply per second at the active tier, capped at the strongest tier's. */
    long flow() {
        long[] supplies = supplies();
        // The active tier's supply, never more than the strongest tier's supply.
        return Math.min(VeinRules.supplyOf(supplies, tier()), VeinRules.strongest(supplies));
    }

    static int reach() {
        // The reach handed to VeinRules.within and used to bound feed's chunk scan to reach blocks
        // on each side; it is also figureA for status 42.
        return 16;
    }

    /** The VeinRules status code this machine is reporting. */
    int working() {
        return VeinRules.status(fed, onStones);
    }

    /** The status shown, accounting for a stone that can never fit the store. */
    int status() {
        // Combines the working status with whether the held stone's worth can never fit this
        // grade's store, through VeinRules.shown.
        return VeinRules.shown(working(), VeinRules.neverFits(slotWorth(), MachineNumbers.veinStore(machineGrade())));
    }

    /** Spiritual energy the held stone would give, or 0 when there is none. */
    long slotWorth() {
        ItemStack stack = stones.getStackInSlot(0);
        long worth = StoneWorth.qiOf(stack);
        // An empty or worthless stack gives 0; otherwise the stone's qi is converted to spiritual
        // energy at Energies.qiPerSpiritualEnergy.
        return worth <= 0 ? 0 : MachineRules.stoneWorth(worth, Energies.qiPerSpiritualEnergy);
    }

    /** The first figure shown with the status. */
    long figureA() {
        // Feeding statuses show last second's payment per tick in hundredths, status 42 the reach
        // and status 48 the held stone's worth; any other status shows 0.
        int state = status();
        if (VeinRules.feeding(state)) {
            return VeinRules.perTickHundredths(paidLastSecond);
        } else if (state == 42) {
            return reach();
        } else if (state == 48) {
            return slotWorth();
        }
        return 0;
    }

    /** The second figure shown with the status. */
    long figureB() {
        // Feeding statuses show last second's delivered qi and status 48 the store size; any other
        // status shows 0.
        int state = status();
        if (VeinRules.feeding(state)) {
            return qiLastSecond;
        } else if (state == 48) {
            return MachineNumbers.veinStore(machineGrade());
        }
        return 0;
    }

    @Override
    public MachineReadout readout() {
        // Every value is a supplier, so the readout reads the live engine each time it is asked;
        // the two middle figures are always 0.
        return controlled(new MachineReadout(
                this::status, () -> spiritualEnergy, () -> MachineNumbers.veinStore(machineGrade()),
                () -> 0L, () -> 0L, this::figureA, this::figureB));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        // The server-side menu, bound to this engine's slot and readout.
        return new SpiritVeinEngineMenu(id, inventory, this);
    }

    @Override
    public void serverTick() {
        // Stones are taken and qi fed only while the machine runs.
        boolean dirty = false;
        // Stones are taken on every running tick, one at most, while feeding waits for this
        // engine's second.
        if (running()) {
            dirty = takeStone();
            if (onTheSecond()) {
                // The |= keeps a stone change from being lost when feed makes no transfer.
                dirty |= feed();
            }
        }
        if (dirty) {
            m_6596_();
        }
        // Signalled on every tick, running or not, with the working status rather than the shown
        // one.
        signal(working(), spiritualEnergy, MachineNumbers.veinStore(machineGrade()));
    }

    /**
     * True once every 20 ticks, offset by this block's position so engines do not all
     * feed on the same tick.
     */
    boolean onTheSecond() {
        // Without a level there is no game time, so nothing is fed.
        if (f_58857_ == null) return false;
        // floorMod keeps the offset within 0 to 19 even when the position's long value is
        // negative; an offset of 7 fires at game times 13, 33, 53 and so on.
        long time = Math.floorMod(f_58858_.m_121878_(), 20);
        return (f_58857_.m_46467_() + time) % 20L == 0L;
    }

    /**
     * Convert one stone from the slot into spiritual energy, if it fits.
     * @return true if the stack changed
     */
    boolean takeStone() {
        ItemStack stack = stones.getStackInSlot(0);
        long worth = StoneWorth.qiOf(stack);
        // An empty slot or a stack worth nothing leaves everything unchanged.
        if (worth <= 0) {
            return false;
        }
        long gain = MachineRules.stoneWorth(worth, Energies.qiPerSpiritualEnergy);
        // VeinRules.takesStone weighs the gain against the current store and the store size; a
        // refused stone stays in the slot.
        if (!VeinRules.takesStone(gain, spiritualEnergy, MachineNumbers.veinStore(machineGrade()))) {
            return false;
        }
        stack.m_41774_(1);
        // Written back through setStackInSlot so the handler's change callback runs.
        stones.setStackInSlot(0, stack);
        // spiritualEnergy is clamped to the store size and stoneEnergy to the new spiritualEnergy,
        // so the stone share never exceeds the whole.
        spiritualEnergy = MachineRules.clamp(spiritualEnergy + gain, MachineNumbers.veinStore(machineGrade()));
        stoneEnergy = MachineRules.clamp(stoneEnergy + gain, spiritualEnergy);
        return true;
    }

    /**
     * Offer qi to the cultivation core in reach that VeinRules ranks first, paying for it
     * with stored spiritual energy.
     *
     * @return true if a transfer was made
     */
    boolean feed() {
        // Forget last second's transfer before any early return.
        paidLastSecond = 0;
        qiLastSecond = 0;
        // Only a server level provides the chunk source used below; anywhere else feed reports no
        // transfer.
        if (!(f_58857_ instanceof ServerLevel level)) {
            return false;
        }
        int reach = reach();
        BlockPos me = f_58858_;
        BlockEntity nearest = null;
        long best = 0;
        long bestRoom = 0;
        boolean reachable = false;
        boolean insulated = false;
        // Covers every chunk touched by the square from x minus reach to x plus reach, and the
        // same for z; the subtraction happens before the shift, and >> 4 floors negatives, so x =
        // 5 with reach 16 spans chunks -1 to 1.
        for (int chunkX = me.m_123341_() - reach >> 4; chunkX <= me.m_123341_() + reach >> 4; chunkX++) {
            for (int chunkZ = me.m_123343_() - reach >> 4; chunkZ <= me.m_123343_() + reach >> 4; chunkZ++) {
                LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
                // Chunks the chunk source returns as null are skipped, so cores in them are
                // neither fed nor counted.
                if (chunk == null) continue;
                for (Map.Entry<BlockPos, BlockEntity> placed : chunk.m_62954_().entrySet()) {
                    BlockPos pos = placed.getKey();
                    // Skips the engine itself and anything VeinRules.within rejects for the value
                    // m_123331_ gives between the two positions.
                    if (pos.equals(me) || !VeinRules.within(me.m_123331_(pos), reach)) continue;
                    BlockEntity core = placed.getValue();
                    // An unlocked spirit vein core is never a destination.
                    if (QiStorageBlocks.isUnlockedSpiritVeinCore(core)) {
                        insulated = true;
                        continue;
                    }
                    // Every unlocked storage target in reach counts as reachable, even one with no
                    // room left.
                    if (!QiStorageBlocks.isUnlockedStorageTarget(core)) continue;
                    reachable = true;
                    long current = held(core);
                    long room = Math.max(0, capacity(core) - current);
                    // VeinRules.before compares the candidate's held qi and free room with the
                    // best so far; the flag is false for the first candidate, when there is no
                    // best yet.
                    if (VeinRules.before(current, room, nearest != null, best, bestRoom)) {
                        nearest = core;
                        best = current;
                        bestRoom = room;
                    }
                }
            }
        }
        if (insulated) {
            // A spirit vein core in reach stops feeding altogether.
            return settle(4);
        }
        // No qualifying core in reach at all gives code 0.
        if (!reachable) {
            return settle(0);
        }
        // Code 5 means cores were reachable but VeinRules.before chose none of them.
        if (nearest == null) {
            return settle(5);
        }
        // The offer combines the active tier's supply, the strongest tier's supply, the store
        // converted at qiPerSpiritualEnergy and the chosen core's free room.
        long offered = VeinRules.offer(VeinRules.supplyOf(supplies(), tier()), VeinRules.strongest(supplies()),
                spiritualEnergy, Energies.qiPerSpiritualEnergy, bestRoom);
        if (offered <= 0) {
            return settle(6);
        }
        long delivered = give(nearest, offered);
        // A core that accepts nothing also settles with code 5.
        if (delivered <= 0) {
            return settle(5);
        }
        // Payment is for what the core actually took, and it is never more than is stored.
        long paid = Math.min(spiritualEnergy, VeinRules.paid(delivered, Energies.qiPerSpiritualEnergy));
        // VeinRules.fromStones decides how much of the payment comes out of the stone share.
        long fromStones = VeinRules.fromStones(stoneEnergy, paid);
        spiritualEnergy -= paid;
        stoneEnergy -= fromStones;
        paidLastSecond = paid;
        qiLastSecond = delivered;
        onStones = fromStones > 0;
        // The fed core's kind code becomes the state that working() reports.
        fed = kind(nearest);
        return true;
    }

    /**
     * Record why no transfer was made.
     *
     * @return false, so feed() can end in the call
     */
    private boolean settle(int code) {
        // onStones is cleared as well, so a failed second never reports stone-fed work.
        fed = code;
        onStones = false;
        return false;
    }

    /** Where the transfer went, in VeinRules' vocabulary. */
    static int kind(BlockEntity core) {
        // 1, 2 and 3 for alchemy, refining and formation cores; 0 for any other block entity.
        if (core instanceof AlchemyCoreBlockEntity) {
            return 1;
        } else if (core instanceof RefiningCoreBlockEntity) {
            return 2;
        } else if (core instanceof FormationCorePlateBlockEntity) {
            return 3;
        }
        return 0;
    }

    /** Qi held by a cultivation core, whichever of its three kinds this is. */
    static long held(BlockEntity core) {
        if (core instanceof AlchemyCoreBlockEntity alchemy) {
            return alchemy.getCurrentQi();
        } else if (core instanceof RefiningCoreBlockEntity refining) {
            return refining.getCurrentQi();
        } else if (core instanceof FormationCorePlateBlockEntity plate) {
            return plate.getCurrentQi();
        }
        return 0;
    }

    static long capacity(BlockEntity core) {
        // Maximum qi of the core, or 0 for any other block entity, which leaves feed with a free
        // room of 0.
        if (core instanceof AlchemyCoreBlockEntity alchemy) {
            return alchemy.getMaxQi();
        } else if (core instanceof RefiningCoreBlockEntity refining) {
            return refining.getMaxQi();
        } else if (core instanceof FormationCorePlateBlockEntity plate) {
            return plate.getMaxQi();
        }
        return 0;
    }

    /** Give qi to a cultivation core, whichever of its three kinds this is. */
    static long give(BlockEntity core, long amount) {
        // Returns whatever the core's addQi returns, which feed treats as the qi delivered; 0 for
        // any other block entity.
        if (core instanceof AlchemyCoreBlockEntity alchemy) {
            return alchemy.addQi(amount);
        } else if (core instanceof RefiningCoreBlockEntity refining) {
            return refining.addQi(amount);
        } else if (core instanceof FormationCorePlateBlockEntity plate) {
            return plate.addQi(amount);
        }
        return 0;
    }

    /** A stone in hand is put into the slot; an empty hand cycles the tier; anything else reports. */
    @Override
    public void interact(Player player, InteractionHand hand) {
        ItemStack hold = player.m_21120_(hand);
        if (StoneWorth.isStone(hold)) {
            // The count before inserting; if 10 are held and 6 fit, 4 come back and took is 6.
            int asked = hold.m_41613_();
            // insertItem may keep the stack it is handed, so it gets a copy and hands back the remainder.
            ItemStack left = stones.insertItem(0, hold.m_41777_(), false);
            // The hand gets whatever insertItem returned, which is the whole stack when nothing
            // fit.
            player.m_21008_(hand, left);
            int took = asked - left.m_41613_();
            if (took > 0) {
                say(player, "spirit_vein_engine.took", took, hold.m_41786_());
                m_6596_();
            } else {
                say(player, "spirit_vein_engine.full");
            }
            return;
        }
        if (hold.m_41619_()) {
            // An empty hand cycles the active tier.
            tier = VeinRules.nextTier(tier(), machineGrade());
            m_6596_();
            // Reports the new tier, its flow, the store and what the slot holds.
            say(player, "spirit_vein_engine.set", grade(), figure(flow()), figure(spiritualEnergy), stonesHeld());
            return;
        }
        // Any other held item only reports the same figures and leaves the tier unchanged.
        say(player, "spirit_vein_engine.stores", grade(), figure(flow()), figure(spiritualEnergy), stonesHeld());
    }

    private Component stonesHeld() {
        ItemStack stack = stones.getStackInSlot(0);
        String line = "message.teldavo_black_tech.spirit_vein_engine.stones.";
        if (stack.m_41619_()) {
            return Component.m_237115_(line + "none");
        } else if (VeinRules.neverFits(slotWorth(), MachineNumbers.veinStore(machineGrade()))) {
            return Component.m_237110_(line + "never", stack.m_41613_(), stack.m_41786_());
        }
        return Component.m_237110_(line + "held", stack.m_41613_(), stack.m_41786_());
    }

    private Component grade() {
        // Names the active tier, which may be lower than the machine grade.
        return Component.m_237115_("vein.teldavo_black_tech." + VeinRules.TIERS[tier()]);
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[] { stones };
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        // Energy is offered only on sides takesEnergy accepts and the stone slot only on sides
        // takesItems accepts; everything else goes to the base class.
        if (capability == BlackTechSpirit.SPIRIT && takesEnergy(side)) {
            return spiritCap.cast();
        } else if (capability == ForgeCapabilities.ITEM_HANDLER && takesItems(side)) {
            return stoneCap.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        spiritCap.invalidate();
        stoneCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // Fresh holders are needed because invalidated ones stay empty.
        spiritCap = LazyOptional.of(() -> spiritIn);
        stoneCap = LazyOptional.of(() -> stones);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_SPIRITUAL_ENERGY, spiritualEnergy);
        // The default tier 0 is not written.
        if (tier != 0) tag.m_128405_(TAG_TIER, tier);
        tag.m_128365_(TAG_STONES, stones.serializeNBT());
        tag.m_128356_(TAG_STONE_ENERGY, stoneEnergy);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Clamped to the current grade's store, so a saved value above it is cut down.
        spiritualEnergy = MachineRules.clamp(tag.m_128454_(TAG_SPIRITUAL_ENERGY), MachineNumbers.veinStore(machineGrade()));
        // Reads 0 when the key is absent, which is how save leaves tier 0, before VeinRules.tier
        // processes the value.
        tier = VeinRules.tier(tag.m_128451_(TAG_TIER));
        // Loaded after spiritualEnergy, since it is clamped to that value.
        stoneEnergy = MachineRules.clamp(tag.m_128454_(TAG_STONE_ENERGY), spiritualEnergy);
        // The slot is replaced only when a Stones key exists; otherwise it keeps what it holds.
        if (tag.m_128441_(TAG_STONES)) stones.deserializeNBT(tag.m_128469_(TAG_STONES));
    }
}
