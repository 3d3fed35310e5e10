/*
 * Guards immortal blocks and their items through Forge event listeners. Explosions, mobs and
 * players are checked against ImmortalRules and the block's owner data. A break that goes through
 * releases the block's point, and unless the player is in creative mode it records the block's
 * data in the carry fields; the matching item drop, spawning in the same tick, then takes that
 * data, and placing that item restores it. Immortal item entities are collected per level in LYING
 * so the end-of-tick handler can lift them back up when they fall out of the world. CLICKED links
 * a right click to a container opened in the same tick.
 */
package com.teldavo.blacktech.content;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge event hooks that protect immortal blocks and their dropped items.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ImmortalGuard {

    /**
     * All members are static listeners and helpers, so the class is never instantiated.
     */
    private ImmortalGuard() {
    }

    /** Removes immortal blocks from an explosion's affected blocks when the rules keep them. */
    @SubscribeEvent
    public static void onImmortalBlast(ExplosionEvent.Detonate event) {
        // The level is read once so the filter lambda can look up the block state at each affected
        // position.
        final net.minecraft.world.level.Level level = event.getLevel();
        // Positions removed from the affected list are left untouched by the explosion; each one
        // is asked of ImmortalRules.kept with tier 0, non-immortal blocks passing false.
        event.getAffectedBlocks().removeIf(pos -> ImmortalRules.kept(
                ImmortalBlocks.isImmortal(level.m_8055_(pos)), 0));
    }

    /** Stops mobs, including the wither and the ender dragon, from destroying immortal blocks. */
    @SubscribeEvent
    public static void onImmortalRampage(LivingDestroyBlockEvent event) {
        // Tier 3 for the wither, 4 for the ender dragon, 5 for any other mob; a dragon hitting an
        // immortal block asks kept(true, 4).
        final int tier = event.getEntity() instanceof WitherBoss ? 3
                : event.getEntity() instanceof EnderDragon ? 4 : 5;
        if (ImmortalRules.kept(ImmortalBlocks.isImmortal(event.getState()), tier)) {
            // A cancelled LivingDestroyBlockEvent leaves the block in place.
            event.setCanceled(true);
        }
    }

    /** Cancels mining progress on an immortal block for players who may not mine it. */
    @SubscribeEvent
    public static void onImmortalDig(PlayerEvent.BreakSpeed event) {
        // Non-immortal blocks return before any lookup, so their mining is never slowed.
        if (!ImmortalBlocks.isImmortal(event.getState())) {
            return;
        }
        // Without a known position there is no holder to check, so mining is not blocked.
        final BlockPos pos = event.getPosition().orElse(null);
        final var player = event.getEntity();
        if (pos == null || player == null) {
            return;
        }
        // A missing holder leaves data null, and mayMine then decides on null data.
        final ImmortalBlocks.Holder holder = ImmortalBlocks.at(player.m_9236_(), pos);
        final CompoundTag data = holder == null ? null : holder.data();
        if (!ImmortalBlocks.mayMine(data, player)) {
            // Cancelling BreakSpeed stops mining progress on the block for this player.
            event.setCanceled(true);
        }
    }

    /**
     * Cancels breaking an immortal block when the rules keep it and tells the player who owns it.
     * Runs early so later listeners see the cancelled break.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGH)
    public static void onImmortalStranger(BlockEvent.BreakEvent event) {
        // Only server levels are handled, and non-immortal blocks return at once.
        if (!ImmortalBlocks.isImmortal(event.getState()) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        final ImmortalBlocks.Holder holder = ImmortalBlocks.at(level, event.getPos());
        final CompoundTag data = holder == null ? null : holder.data();
        // Tier 8 is used when the player may mine the block and 7 when not, so a stranger asks
        // kept(true, 7).
        if (ImmortalRules.kept(true, ImmortalBlocks.mayMine(data, event.getPlayer()) ? 8 : 7)) {
            event.setCanceled(true);
            // The message names the owner from the holder's data through a translation key.
            event.getPlayer().m_5661_(Component.m_237110_(
                    "message.teldavo_black_tech.immortal.bound", ImmortalBlocks.ownerName(data)), true);
        }
    }

    /** The most recently broken immortal block: level, position, game time, data and item. */
    private static net.minecraft.server.level.ServerLevel carryLevel;
    /**
     * Position of the last recorded break; the carry fields together form one slot, so a newer
     * break overwrites an unclaimed older one.
     */
    private static BlockPos carryPos;
    /**
     * Starts at Long.MIN_VALUE so no game time matches before any break is recorded.
     */
    private static long carryTime = Long.MIN_VALUE;
    /**
     * A null value means no data is waiting; it is cleared once a drop claims it.
     */
    private static CompoundTag carryData;
    /**
     * The broken block's item, compared with the dropped stack's item.
     */
    private static net.minecraft.world.item.Item carryItem;

    /**
     * Runs last for a broken immortal block: releases its stored data and point, and unless the
     * player is in creative mode remembers the data so the block's drop can carry it.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onImmortalCarried(BlockEvent.BreakEvent event) {
        // Forge does not pass cancelled events to this listener, so it only runs for breaks that
        // actually happen, after the HIGH listener has had its say.
        if (!ImmortalBlocks.isImmortal(event.getState()) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        final BlockPos pos = event.getPos();
        // The presence of a block entity decides where the block's data lives.
        final net.minecraft.world.level.block.entity.BlockEntity be = level.m_7702_(pos);
        // With a block entity the data is read by peek; without one, the loose data is removed
        // from the ledger by take, so it leaves the ledger with the block.
        final CompoundTag data = be != null
                ? ImmortalBlocks.peek(be)
                : com.teldavo.blacktech.content.ImmortalLedger.of(level).take(level, pos);
        if (be == null) {
            // Builds the same dimension-id plus "|" plus packed-position key that the ledger uses,
            // and drops that key from ImmortalBays.
            ImmortalBays.forget(String.valueOf(level.m_46472_().m_135782_()) + "|" + pos.m_121878_());
        }
        // No data means there is nothing to release or carry.
        if (data == null) {
            return;
        }
        // An "Id" marks a point, which is removed from the ledger now that the block is gone.
        if (data.m_128403_("Id")) {
            com.teldavo.blacktech.content.ImmortalLedger.of(level)
                    .unpoint(data.m_128342_("Id"));
        }
        // Creative players release the data but nothing is carried.
        if (event.getPlayer().m_7500_()) {
            return;
        }
        // Records level, position, game time and a copy of the data, so the drop spawned in this
        // same tick can claim it.
        carryLevel = level;
        carryPos = pos.m_7949_();
        carryTime = level.m_46467_();
        carryData = data.m_6426_();
        carryItem = event.getState().m_60734_().m_5456_();
    }

    /**
     * Binds a freshly placed immortal block to the placing player, restoring data carried by the
     * placed item unless the block already has a point id.
     */
    @SubscribeEvent
    public static void onImmortalPlaced(BlockEvent.EntityPlaceEvent event) {
        // Only players place bound blocks, and only on the server.
        if (!(event.getEntity() instanceof net.minecraft.world.entity.player.Player player)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        final net.minecraft.world.level.block.state.BlockState state = event.getPlacedBlock();
        if (!ImmortalBlocks.isImmortal(state)) {
            return;
        }
        final BlockPos pos = event.getPos();
        // Without a holder there is nothing to bind.
        final ImmortalBlocks.Holder holder = ImmortalBlocks.at(level, pos);
        if (holder == null) {
            return;
        }
        CompoundTag carried = null;
        // Hands are checked main hand first; the first stack whose block item is this block
        // supplies the carried data.
        for (final net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            final net.minecraft.world.item.ItemStack held = player.m_21120_(hand);
            if (held.m_41720_() instanceof net.minecraft.world.item.BlockItem blockItem
                    && blockItem.m_40614_() == state.m_60734_()) {
                carried = ImmortalBlocks.carriedBy(held);
                break;
            }
        }
        final CompoundTag data = holder.data();
        // Carried keys are copied in only when the block has no "Id" yet, so an existing point
        // keeps its id; each tag is copied so item and block share nothing.
        if (carried != null && !data.m_128403_("Id")) {
            for (final String key : carried.m_128431_()) {
                data.m_128365_(key, carried.m_128423_(key).m_6426_());
            }
        }
        // Binding comes before repoint so the point is made from the updated data.
        ImmortalBlocks.bind(holder, player);
        ImmortalTeleport.repoint(level, pos, holder.data());
        // Block entities other than machines are tracked here.
        if (holder.entity() != null && !(holder.entity() instanceof com.teldavo.blacktech.content.MachineBlockEntity)) {
            ImmortalWork.track(level, pos);
        }
    }

    /** Immortal item entities per level, held weakly. */
    private static final Map<net.minecraft.server.level.ServerLevel, java.util.Set<net.minecraft.world.entity.item.ItemEntity>> LYING
            = new java.util.WeakHashMap<>();

    /** Protects immortal items entering a level and hands them the data of the block they dropped from. */
    @SubscribeEvent
    public static void onImmortalItemJoins(net.minecraftforge.event.entity.EntityJoinLevelEvent event) {
        // Only item entities joining a server level are handled.
        if (!(event.getEntity() instanceof net.minecraft.world.entity.item.ItemEntity item)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        final net.minecraft.world.item.ItemStack stack = item.m_32055_();
        if (!ImmortalBlocks.isImmortal(stack)) {
            return;
        }
        // A matching drop near the block broken this tick takes over that block's data.
        if (carryData != null && carryLevel == level && carryTime == level.m_46467_()
                && stack.m_41720_() == carryItem
                && item.m_20182_().m_82509_(net.minecraft.world.phys.Vec3.m_82512_(carryPos), 2.0)) {
            // A drop counts as matching when it is in the same level, in the same game tick, has
            // the same item and lies within 2.0 of the block's centre; a block broken at tick 1200
            // is claimed only by a drop joining in tick 1200.
            ImmortalBlocks.carry(stack, carryData);
            // The changed stack is set back on the entity so the carried data stays on it.
            item.m_32045_(stack);
            // Clearing the slot lets only the first matching drop take the data.
            carryData = null;
        }
        // Each protection is applied only when ImmortalRules.itemSurvives allows it for its own
        // tier.
        if (ImmortalRules.itemSurvives(4)) {
            item.m_20331_(true);
        }
        if (ImmortalRules.itemSurvives(3)) {
            item.m_149678_();
        }
        // Both the per-level map and the per-level set hold their keys weakly, so unloaded levels
        // and discarded entities are not kept alive.
        LYING.computeIfAbsent(level, lvl -> java.util.Collections.newSetFromMap(
                new java.util.WeakHashMap<>())).add(item);
    }

    /**
     * At the end of each level tick, moves immortal items falling out of the world back onto the
     * surface, and runs the tracked work once a second.
     */
    @SubscribeEvent
    public static void onImmortalLevelTick(net.minecraftforge.event.TickEvent.LevelTickEvent event) {
        // Runs once per server level tick, in the END phase.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        final java.util.Set<net.minecraft.world.entity.item.ItemEntity> lying = LYING.get(level);
        if (lying != null && !lying.isEmpty()) {
            // Iterate over a copy so removed entities can be dropped from the set.
            for (final net.minecraft.world.entity.item.ItemEntity item
                    : lying.toArray(new net.minecraft.world.entity.item.ItemEntity[0])) {
                // Removed entities are dropped from the set; the array copy keeps this removal
                // from disturbing the loop.
                if (item.m_213877_()) {
                    lying.remove(item);
                } else if (ImmortalRules.itemSurvives(2)
                        && ImmortalRules.falling(item.m_20186_(), level.m_141937_())) {
                    // The item's block column gives the top of the motion-blocking heightmap.
                    final int x = item.m_146903_();
                    final int z = item.m_146907_();
                    final int top = level.m_6924_(
                            net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z);
                    // A column with no surface above the minimum build height falls back to the
                    // level's spawn position instead.
                    final BlockPos safe = top > level.m_141937_()
                            ? new BlockPos(x, top, z) : level.m_220360_();
                    // Adding 0.5 centres the item in the block, and clearing its motion stops it
                    // from falling again at once.
                    item.m_6021_(safe.m_123341_() + 0.5, safe.m_123342_() + 0.5, safe.m_123343_() + 0.5);
                    item.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                }
            }
        }
        // Game time divisible by 20 gives one call every 20 ticks.
        if (level.m_46467_() % 20L == 0L) {
            ImmortalWork.second(level);
        }
    }

    /** Tracks the immortal non-machine block entities of a loaded chunk. */
    @SubscribeEvent
    public static void onImmortalChunkLoads(net.minecraftforge.event.level.ChunkEvent.Load event) {
        // Only fully loaded chunks of server levels are scanned.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getChunk() instanceof net.minecraft.world.level.chunk.LevelChunk chunk)) {
            return;
        }
        for (final java.util.Map.Entry<BlockPos, net.minecraft.world.level.block.entity.BlockEntity> entry
                : chunk.m_62954_().entrySet()) {
            final var be = entry.getValue();
            // Machines are skipped, the same rule that placement uses.
            if (be instanceof com.teldavo.blacktech.content.MachineBlockEntity) {
                continue;
            }
            if (ImmortalBlocks.isImmortal(be.m_58900_())) {
                ImmortalWork.track(level, entry.getKey());
            }
        }
    }

    /**
     * Drops tracking for every position in the unloading chunk, named by its chunk x and z.
     */
    @SubscribeEvent
    public static void onImmortalChunkUnloads(net.minecraftforge.event.level.ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ImmortalWork.untrackChunk(level, event.getChunk().m_7697_().f_45578_, event.getChunk().m_7697_().f_45579_);
        }
    }

    /**
     * Level unload clears both ImmortalWork state and the level's item set.
     */
    @SubscribeEvent
    public static void onImmortalLevelUnloads(net.minecraftforge.event.level.LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ImmortalWork.forget(level);
            LYING.remove(level);
        }
    }

    /** Per player: the packed position of the last right-clicked block and the game time of the click. */
    private static final Map<java.util.UUID, long[]> CLICKED = new java.util.HashMap<>();

    /**
     * Remembers the clicked block, and opens the immortal menu when an empty main hand clicks an
     * immortal block that has no menu of its own.
     */
    @SubscribeEvent
    public static void onImmortalClicked(net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) {
            return;
        }
        // Every right click is recorded, immortal or not, as packed position and game time; a
        // player's next click overwrites it.
        CLICKED.put(player.m_20148_(), new long[]{event.getPos().m_121878_(), level.m_46467_()});
        final net.minecraft.world.level.block.state.BlockState state = level.m_8055_(event.getPos());
        // Only an immortal block clicked with an empty main hand passes, and the player check in
        // between must also be false.
        if (!ImmortalBlocks.isImmortal(state) || event.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND
                || player.m_36341_() || !player.m_21205_().m_41619_()) {
            return;
        }
        final net.minecraft.world.level.block.entity.BlockEntity be = level.m_7702_(event.getPos());
        // Machines, powered doors and blocks with their own menu keep their normal interaction.
        if (state.m_60734_() instanceof com.teldavo.blacktech.content.MachineBlock
                || state.m_60734_() instanceof com.teldavo.blacktech.content.PoweredDoorBlock
                || be instanceof net.minecraft.world.MenuProvider) {
            return;
        }
        ImmortalMenu.open(player, event.getPos());
        // Cancelling with SUCCESS keeps the block's own interaction from running while the click
        // still counts as handled.
        event.setCanceled(true);
        event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
    }

    /**
     * Flags a container opened on an immortal block, found through the machine window or the
     * block clicked in the same tick.
     */
    @SubscribeEvent
    public static void onImmortalWindowOpens(net.minecraftforge.event.entity.player.PlayerContainerEvent.Open event) {
        // The immortal menu itself is never flagged.
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
                || event.getContainer() instanceof ImmortalMenu) {
            return;
        }
        // A machine window gives its position directly.
        net.minecraft.core.BlockPos pos = event.getContainer() instanceof com.teldavo.blacktech.content.MachineWindow window
                ? window.pos() : null;
        final long[] clicked = CLICKED.get(player.m_20148_());
        // Otherwise only a click in the same game tick counts; a click at tick 500 matches a
        // container opened at tick 500 and nothing later.
        if (pos == null && clicked != null && clicked[1] == player.m_9236_().m_46467_()) {
            pos = net.minecraft.core.BlockPos.m_122022_(clicked[0]);
        }
        if (pos == null || !ImmortalBlocks.isImmortal(player.m_9236_().m_8055_(pos))) {
            return;
        }
        // The flag carries the container's id and the block position.
        ImmortalNetwork.flag(player, event.getContainer().f_38840_, pos);
    }

    /**
     * Removing the entry on logout keeps CLICKED from growing with every player who ever clicked.
     */
    @SubscribeEvent
    public static void onImmortalPlayerLeaves(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        CLICKED.remove(event.getEntity().m_20148_());
    }

    /** Whether the entity is the wither or the ender dragon. */
    static boolean boss(Entity entity) {
        return entity instanceof WitherBoss || entity instanceof EnderDragon;
    }
}
