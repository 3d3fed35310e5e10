/*
 * Gathers the item stores that FurnaceStorage offers to this uplink's owner within its hearing
 * range, and exposes them through the item capability as one combined IItemHandler. heard() caches
 * that list and refetches it only when BroadbandRules.looksAgain allows on the level's clock;
 * changing the owner or loading from a tag resets lookedAt to force a fresh look. Every Hears
 * method turns a flat slot number into a store and a slot inside it with BroadbandRules.locate
 * over the per-store slot counts, then delegates to that store. A per-thread set of positions
 * makes a nested ask on the same uplink return a neutral value instead of recursing.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.BroadbandConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The uplink hears the stores that its owner's furnaces offer within its reach,
 * and offers all of them together as one item handler.
 */
public class MeridianUplinkBlockEntity extends BlockEntity {

    private static final String TAG_OWNER = "Owner";

    /** Uplinks being asked right now, per thread. */
    private static final ThreadLocal<Set<BlockPos>> ASKING = ThreadLocal.withInitial(HashSet::new);

    /** The player who owns this star, or {@code null} if none is known. */
    @Nullable
    private UUID owner;

    /** The stores this star heard at its last look. */
    private List<IItemHandler> heard = List.of();
    /**
     * Long.MIN_VALUE marks that no look has happened; own and the tag load set it back so the next
     * heard() call fetches again.
     */
    private long lookedAt = Long.MIN_VALUE;

    /** The handler this star offers through its item capability. */
    private final Hears hears = new Hears();
    /**
     * Wraps the single Hears instance. invalidateCaps invalidates it, and reviveCaps replaces it
     * with a new LazyOptional over the same Hears, because an invalidated LazyOptional cannot be
     * reused.
     */
    private LazyOptional<IItemHandler> offered = LazyOptional.of(() -> hears);

    public MeridianUplinkBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechBroadband.UPLINK_TYPE.get(), pos, state);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    /** Gives the star to a player and forces a fresh look. */
    void own(UUID player) {
        owner = player;
        // The cached list was heard for the previous owner, so it must not outlive the change.
        lookedAt = Long.MIN_VALUE;
        m_6596_();
    }

    /** The grade of this star's block, or 0 if it is not an uplink block. */
    public int grade() {
        // Read from the block in the current state, so this entity under any other block reports
        // grade 0.
        return m_58900_().m_60734_() instanceof MeridianUplinkBlock block ? block.grade() : 0;
    }

    /** How far this star hears. */
    public int hearing() {
        return BroadbandRules.hearing(BroadbandConfig.uplinkReach(), grade());
    }

    /** The stores this star hears right now. Rebuilt on the look cadence, never per query. */
    List<IItemHandler> heard() {
        // Without a server level, or when m_58901_ is true, nothing is heard and the cached list
        // and time stamp stay untouched.
        if (!(f_58857_ instanceof ServerLevel level) || m_58901_()) {
            return List.of();
        }
        long now = level.m_46467_();
        // Between looks the same stored list is returned, even if stores have changed since.
        if (BroadbandRules.looksAgain(lookedAt, now, BroadbandConfig.uplinkLookTicks())) {
            heard = FurnaceStorage.offeredToUplink(level, f_58858_, owner, hearing());
            lookedAt = now;
        }
        return heard;
    }

    public int storesHeard() {
        return heard().size();
    }

    /** Guards against an ask re-entering this star; a nested ask gets {@code nothing}. */
    private <T> T once(Supplier<T> ask, T nothing) {
        Set<BlockPos> asking = ASKING.get();
        // add fails only when this position is already being asked on this thread, which is a
        // nested ask, so the fallback comes back without any work.
        if (!asking.add(f_58858_)) {
            return nothing;
        }
        try {
            return ask.get();
        } finally {
            asking.remove(f_58858_);
        }
    }

    private int[] sizes(List<IItemHandler> stores) {
        int[] sizes = new int[stores.size()];
        for (int i = 0; i < sizes.length; i++) {
            // Negative slot counts are clamped to 0, so one store can neither shrink the total nor
            // shift the slot ranges of the stores after it.
            sizes[i] = Math.max(0, stores.get(i).getSlots());
        }
        return sizes;
    }

    /** Everything this star hears, seen as one handler. */
    private final class Hears implements IItemHandler {

        @Override
        public int getSlots() {
            return once(() -> {
                int slots = 0;
                // The total is the sum of the clamped sizes: stores of 9 and 5 slots give 14.
                for (int size : sizes(heard())) {
                    slots += size;
                }
                return slots;
            }, 0);
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return once(() -> {
                List<IItemHandler> stores = heard();
                // Sizes are recomputed on every call, not cached, so locate always works from the
                // current slot counts. A null result means the slot belongs to no store.
                int[] at = BroadbandRules.locate(sizes(stores), slot);
                return at == null ? ItemStack.f_41583_ : stores.get(at[0]).getStackInSlot(at[1]);
            }, ItemStack.f_41583_);
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            return once(() -> {
                List<IItemHandler> stores = heard();
                int[] at = BroadbandRules.locate(sizes(stores), slot);
                // An unknown slot, or a nested ask, hands the whole stack back, which means
                // nothing was accepted.
                return at == null ? stack : stores.get(at[0]).insertItem(at[1], stack, simulate);
            }, stack);
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return once(() -> {
                List<IItemHandler> stores = heard();
                int[] at = BroadbandRules.locate(sizes(stores), slot);
                return at == null ? ItemStack.f_41583_ : stores.get(at[0]).extractItem(at[1], amount, simulate);
            }, ItemStack.f_41583_);
        }

        @Override
        public int getSlotLimit(int slot) {
            return once(() -> {
                List<IItemHandler> stores = heard();
                int[] at = BroadbandRules.locate(sizes(stores), slot);
                return at == null ? 0 : stores.get(at[0]).getSlotLimit(at[1]);
            }, 0);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return once(() -> {
                List<IItemHandler> stores = heard();
                int[] at = BroadbandRules.locate(sizes(stores), slot);
                // Both an unknown slot and a nested ask answer false.
                return at != null && stores.get(at[0]).isItemValid(at[1], stack);
            }, false);
        }
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // Offered for every side, including a null side. Other capabilities fall through to super.
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            return offered.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        offered.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        offered = LazyOptional.of(() -> hears);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (owner != null) {
            // Written only when an owner is known, so a missing key reads back as no owner.
            tag.m_128362_(TAG_OWNER, owner);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        owner = tag.m_128403_(TAG_OWNER) ? tag.m_128342_(TAG_OWNER) : null;
        // The cached list may belong to whatever owner was held before the load.
        lookedAt = Long.MIN_VALUE;
    }
}
