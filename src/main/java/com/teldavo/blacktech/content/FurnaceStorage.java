/*
 * Collects the item handlers that a furnace, formation array or uplink may use beyond its own,
 * from two places. The first is the links FurnaceLinks holds for that position, widened through
 * StoreGroups and limited by link reach; the second is the adapters that BroadbandIndex reports as
 * reaching it. Each candidate's owner is tested with BroadbandRules.offered against the asker's
 * UUID, the team standing from allied and the server-wide everyone setting. Positions the caller
 * already holds, and any seen earlier in the same pass, are skipped, and every accepted handler is
 * wrapped in Located so its position travels with it. The three public entry points differ only in
 * how the asker is worked out, and each turns a RuntimeException into an empty list.
 */
package com.teldavo.blacktech.content;

import com.mojang.authlib.GameProfile;
import com.teldavo.blacktech.config.BroadbandConfig;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.technology.LocatedStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offers a cultivation furnace Black Tech's stores: the ones linked to it, and
 * the adapters whose broadband reaches it.
 *
 * <p>Deliberately soft: any failure is logged once and offers nothing, so the
 * furnace keeps its own stores.
 */
public final class FurnaceStorage {
    private FurnaceStorage() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("teldavo_black_tech/furnace_storage");

    /** Set after the first failure, which is all that is said on it. */
    private static boolean warned;

    /**
     * The stores offered to a furnace at {@code at} for {@code asker}, or for
     * nobody when null, leaving out stores already in {@code already}.
     */
    public static List<IItemHandler> offered(ServerLevel level, BlockPos at,
                                             @Nullable Player asker,
                                             List<IItemHandler> already) {
        try {
            // A null asker becomes a null UUID and a null player, which makes allied answer false
            // for every owner.
            return gather(level, at, asker == null ? null : asker.m_20148_(),
                    asker, already);
        } catch (RuntimeException failed) {
            quiet(failed);
            return List.of();
        }
    }

    /**
     * The same offer for an array, made on behalf of whoever activated it.
     */
    public static List<IItemHandler> offeredToArray(ServerLevel level, BlockPos at,
                                                    @Nullable FormationCorePlateBlockEntity plate,
                                                    List<IItemHandler> already) {
        try {
            // The asker is the plate's activation owner. When that player is offline the lookup
            // gives null, and allied then answers false.
            UUID woke = plate == null ? null : plate.activationOwner();
            Player player = woke == null ? null
                    : level.m_7654_().m_6846_().m_11259_(woke);
            return gather(level, at, woke, player, already);
        } catch (RuntimeException failed) {
            quiet(failed);
            return List.of();
        }
    }

    /**
     * The same offer for an uplink, made on the owner's behalf, with the
     * adapters' reach widened by {@code hearing}.
     */
    public static List<IItemHandler> offeredToUplink(ServerLevel level,
                                                     BlockPos at,
                                                     @Nullable UUID owner,
                                                     int hearing) {
        try {
            Player player = owner == null ? null
                    : level.m_7654_().m_6846_().m_11259_(owner);
            // No existing handlers are passed, so nothing is excluded up front, and hearing goes
            // through to BroadbandIndex.reaching.
            return gather(level, at, owner, player, List.of(), hearing);
        } catch (RuntimeException failed) {
            quiet(failed);
            return List.of();
        }
    }

    private static List<IItemHandler> gather(ServerLevel level, BlockPos at,
                                             @Nullable UUID asker,
                                             @Nullable Player askerPlayer,
                                             List<IItemHandler> already) {
        // Callers without an uplink pass hearing 0.
        return gather(level, at, asker, askerPlayer, already, 0);
    }

    /** {@code hearing} widens the adapters' reach; zero for a plain furnace. */
    private static List<IItemHandler> gather(ServerLevel level, BlockPos at,
                                             @Nullable UUID asker,
                                             @Nullable Player askerPlayer,
                                             List<IItemHandler> already,
                                             int hearing) {
        // The set is seeded with the positions of handlers the caller already has. Handlers whose
        // position StorageNetwork.positionOf cannot give are not excluded.
        Set<BlockPos> have = new HashSet<>();
        if (already != null) {
            for (IItemHandler handler : already) {
                BlockPos pos = StorageNetwork.positionOf(handler);
                if (pos != null) {
                    have.add(pos);
                }
            }
        }
        List<IItemHandler> out = new ArrayList<>();
        boolean everyone = BroadbandConfig.everyone();
        // Stores linked to this furnace: each member of a linked group counts
        // while it is within link reach.
        List<FurnaceLinks.Link> links = FurnaceLinks.of(level).linksOf(at);
        if (!links.isEmpty()) {
            // Reach is measured from at to each group member, not to the linked block. Part of a
            // group can therefore fall out of range while the rest still counts.
            int reach = BroadbandConfig.linkReach();
            StoreGroups groups = StoreGroups.of(level);
            for (FurnaceLinks.Link link : links) {
                // The owner checked is the link's recorded owner, and a refused link skips its
                // whole group.
                if (!BroadbandRules.offered(link.by(), asker,
                        allied(level, link.by(), askerPlayer), everyone)) {
                    continue;
                }
                // A source that is not tied to a group stands alone as a one-item list.
                List<BlockPos> members = groups.tied(link.source())
                        ? groups.members(level, link.source())
                        : List.of(link.source());
                for (BlockPos member : members) {
                    long dx = member.m_123341_() - at.m_123341_();
                    long dy = member.m_123342_() - at.m_123342_();
                    long dz = member.m_123343_() - at.m_123343_();
                    if (!BroadbandRules.linkHolds(dx, dy, dz, reach)) {
                        continue;
                    }
                    add(out, have, member, inventory(level, member));
                }
            }
        }
        // Adapters reaching this spot whose owner offers to this asker.
        for (ChestAdapterBlockEntity adapter : BroadbandIndex.reaching(level, at, hearing)) {
            if (BroadbandRules.offered(adapter.owner(), asker,
                    allied(level, adapter.owner(), askerPlayer), everyone)) {
                add(out, have, adapter.storePos(),
                        adapter.store());
            }
        }
        return out;
    }

    private static void add(List<IItemHandler> out, Set<BlockPos> have,
                            BlockPos pos, @Nullable IItemHandler handler) {
        // The duplicate check runs only after a handler is known to exist with slots. A position
        // whose lookup gave null or no slots therefore does not block a later source for the same
        // spot.
        if (handler == null || handler.getSlots() <= 0
                || !have.add(pos.m_7949_())) {
            return;
        }
        // The same m_7949_ position goes into both the set and the wrapper.
        out.add(new Located(handler, pos.m_7949_()));
    }

    /**
     * A store's inventory: the whole-block handler, or else the first face
     * that answers.  Adapters and uplinks are left out so no broadband path
     * resolves another one's inventory.
     */
    @Nullable
    static IItemHandler inventory(ServerLevel level, BlockPos pos) {
        // Unloaded positions give null before any block entity lookup.
        if (!level.m_46749_(pos)) {
            return null;
        }
        BlockEntity entity = level.m_7702_(pos);
        if (entity == null
                || entity instanceof ChestAdapterBlockEntity
                || entity instanceof MeridianUplinkBlockEntity) {
            return null;
        }
        // The null-side handler wins. Otherwise the sides are tried in Direction.values() order
        // and the first one present is used, so a block with different per-face inventories
        // exposes only that one.
        Optional<IItemHandler> whole = entity
                .getCapability(ForgeCapabilities.ITEM_HANDLER, null).resolve();
        if (whole.isPresent()) {
            return whole.get();
        }
        for (Direction side : Direction.values()) {
            Optional<IItemHandler> faced = entity
                    .getCapability(ForgeCapabilities.ITEM_HANDLER, side)
                    .resolve();
            if (faced.isPresent()) {
                return faced.get();
            }
        }
        return null;
    }

    /** Whether the owner and the asker share a scoreboard team. */
    static boolean allied(ServerLevel level, @Nullable UUID owner,
                          @Nullable Player asker) {
        // With no owner or no asker player, there is no alliance.
        if (owner == null || asker == null) {
            return false;
        }
        // A teamless asker is never an ally.
        Team askerTeam = asker.m_5647_();
        if (askerTeam == null) {
            return false;
        }
        ServerPlayer online = level.m_7654_().m_6846_()
                .m_11259_(owner);
        // An online owner is compared with the asker through m_7307_.
        if (online != null) {
            return online.m_7307_(asker);
        }
        // The owner is away: their name still places them on a team.
        String name = level.m_7654_().m_129927_() == null ? null
                : level.m_7654_().m_129927_().m_11002_(owner)
                    .map(GameProfile::getName).orElse(null);
        // The owner's name comes from the server's profile cache when there is one. With no cached
        // name, the owner counts as not allied.
        if (name == null) {
            return false;
        }
        // The owner's team is looked up by that name on this level's scoreboard and compared with
        // the asker's team through m_83536_.
        PlayerTeam ownerTeam = level.m_6188_()
                .m_83500_(name);
        return ownerTeam != null && ownerTeam.m_83536_(askerTeam);
    }

    private static void quiet(RuntimeException failed) {
        // Only the first failure is logged, and only its toString, with no stack trace. The flag
        // is static, so later failures from any level stay silent for as long as the class is
        // loaded.
        if (warned) {
            return;
        }
        warned = true;
        LOGGER.warn("[{}] Offering Black Tech's stores to a cultivation furnace "
                        + "failed once - the furnace keeps its own stores: {}",
                "teldavo_black_tech", failed.toString());
    }

    /** A store handler that also names its position. */
    static final class Located implements IItemHandler, LocatedStorage {
        /**
         * Every IItemHandler call is forwarded unchanged to this store; the wrapper adds only the
         * position for LocatedStorage.
         */
        private final IItemHandler store;
        private final BlockPos pos;

        Located(IItemHandler store, BlockPos pos) {
            this.store = store;
            this.pos = pos;
        }

        @Override
        public BlockPos storagePosition() {
            return pos;
        }

        @Override
        public int getSlots() {
            return store.getSlots();
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return store.getStackInSlot(slot);
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack,
                                    boolean simulate) {
            return store.insertItem(slot, stack, simulate);
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return store.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return store.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return store.isItemValid(slot, stack);
        }
    }
}
