/*
 * Keeps a per-level record of scarred block positions, saves it with the world, and draws each
 * scar on clients through the vanilla block-destruction overlay. strike and mend ask SpiritRules
 * for the next stage, store it and broadcast it, while forget drops the entry and sends -1 to wipe
 * the overlay. Two tick handlers keep clients in step: the level tick re-sends scars that are due
 * and drops those whose block has changed, and every NEAR_EVERY ticks the player tick sends each
 * player only the nearby scars they have not been sent yet. Right-clicking a scar with a stone
 * mends it, and any item use that follows in the same or the next tick is swallowed. SEEN and
 * MENDED_AT are static, so all levels share them; both are keyed by player UUID and cleared on
 * logout.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * <h2>真灵之伤</h2>
 *
 * <p>一道"伤"裂到第几线，由知识层（{@link SpiritRules}）决定。这里只把它变成看得见、记得住的东西——
 * <b>一线裂痕</b>：它记在方块上，存进存档，直到被补好或方块被换掉。
 *
 * <h3>它怎么让走过它的每一个人看见</h3>
 * <p>不另开包。用的是原版的方块破坏痕迹：按一个 id 把裂痕阶段发给客户端。
 * {@link #SEEN} 只多记一条：此刻这个人已经收到了哪几处痕。每隔 {@link #NEAR_EVERY} 刻对照他身边的一圈，缺的补上。
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SpiritScars extends SavedData {

    /**
     * NAME is the storage key for this data, and the TAG_ strings are the NBT keys shared by save
     * and load; renaming one makes existing saves read nothing for that field.
     */
    public static final String NAME = "teldavo_black_tech_scars";
    static final String TAG_SCARS = "Scars";
    static final String TAG_POS = "Pos";
    static final String TAG_BLOCK = "Block";
    static final String TAG_STAGE = "Stage";

    /** 多久对照一次"人还在不在身边"——便宜，一秒一眼就够 */
    static final int NEAR_EVERY = 20;

    /** 一道伤：记着它原本是哪块方块，和它裂到了第几线 */
    record Scar(ResourceLocation block, int stage) {}

    /**
     * Keyed by the packed long form of BlockPos. Because a LinkedHashMap keeps the order in which
     * keys were first added, save, refresh and near walk scars in the order they were first
     * recorded, even after their stage changes.
     */
    private final Map<Long, Scar> scars = new LinkedHashMap<>();

    /**
     * Per player, the packed positions that near found in range on its last pass; any of them that
     * were missing before were sent at that point.
     */
    private static final Map<UUID, Set<Long>> SEEN = new HashMap<>();

    /** 每个人最近一次用石头补伤的游戏刻 */
    private static final Map<UUID, Long> MENDED_AT = new HashMap<>();

    /**
     * Every handler goes through here, fetching the level's stored instance, or building one with
     * load or the empty constructor, so all changes reach one map per level.
     */
    public static SpiritScars of(ServerLevel level) {
        return level.m_8895_().m_164861_(SpiritScars::load, SpiritScars::new, NAME);
    }

    /** 这一处差几线碎（0 = 健全） */
    public int stage(BlockPos pos) {
        Scar scar = scars.get(pos.m_121878_());
        return scar == null ? 0 : scar.stage();
    }

    public int count() {
        return scars.size();
    }

    /**
     * 再被伤着裂深一线。
     *
     * @return true：碎穿到顶（{@link SpiritRules#scarred} 为负），这道伤随之被忘掉。
     */
    public boolean strike(ServerLevel level, BlockPos pos, BlockState state) {
        long at = pos.m_121878_();
        Scar was = scars.get(at);
        ResourceLocation block = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        // 没受过伤、或者换了块石头——从一线无痕伤起
        int stage = was != null && was.block().equals(block) ? was.stage() : 0;
        // A negative result from SpiritRules.scarred means the block is cracked through: the scar
        // is not stored, its overlay is cleared, and the caller gets true.
        int next = SpiritRules.scarred(stage);

        if (next < 0) {
            forget(level, pos);
            return true;
        }
        scars.put(at, new Scar(block, next));
        m_77762_();
        show(level, pos, next);
        return false;
    }

    /**
     * 补一笔。
     *
     * @return 补完还剩几线（0 = 这道伤养好了，或这儿本来就没有伤）
     */
    public int mend(ServerLevel level, BlockPos pos) {
        long at = pos.m_121878_();
        Scar was = scars.get(at);
        if (was == null) return 0;

        // Zero or less means healed, so the entry is removed and 0 is returned. A missing scar
        // also returns 0, so the caller cannot tell the two cases apart from the return value
        // alone.
        int next = SpiritRules.mended(was.stage());
        if (next <= 0) {
            forget(level, pos);
            return 0;
        }
        scars.put(at, new Scar(was.block(), next));
        m_77762_();
        show(level, pos, next);
        return next;
    }

    /** 这一处的伤不再存在了——补好了、碎穿了、或者方块没了 */
    public void forget(ServerLevel level, BlockPos pos) {
        // Returns early for positions that were never scarred, so no -1 is sent; onBreak relies on
        // this because it calls forget for every broken block.
        if (scars.remove(pos.m_121878_()) == null) return;
        m_77762_();
        // -1 才是真清：它记在客户端各自脑子里，不发这一下脑子里就一直拿着它
        level.m_6801_(SpiritRules.breaker(pos.m_121878_()), pos, -1);
    }

    static void show(ServerLevel level, BlockPos pos, int stage) {
        // The id comes from the packed position, so each spot keeps one stable id, and a new stage
        // or a -1 replaces that same overlay instead of adding a second one.
        level.m_6801_(SpiritRules.breaker(pos.m_121878_()), pos, SpiritRules.overlay(stage));
    }

    /** 这一处还站着这道伤的方块吗——石头换了、铺平了，伤就不在那儿了 */
    static boolean stands(ServerLevel level, BlockPos pos, Scar scar) {
        // Only registry ids are compared, so a different state of the same block keeps the scar,
        // while any other block drops it.
        ResourceLocation now = ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_());
        return scar.block().equals(now);
    }

    /**
     * 把每道伤又塞给世界一回。
     *
     * <p>客户端只认这个数字，不会自己记住——重进、区块卸了又载、跑远了又回来，它就忘了。
     * 所以这里按时把到期的伤重发一遍。
     */
    void refresh(ServerLevel level) {
        if (scars.isEmpty()) return;
        long time = level.m_46467_();

        // Removals are gathered and applied after the loop, because forget removes entries from
        // scars and doing that inside the loop would break the iteration.
        List<Long> gone = new ArrayList<>();
        for (var entry : scars.entrySet()) {
            long at = entry.getKey();
            // Whether a scar is due depends on both the game time and its packed position, as
            // SpiritRules.refreshDue decides; scars that are not due are skipped for this tick.
            if (!SpiritRules.refreshDue(time, at, SpiritRules.scarRefreshTicks)) continue;

            BlockPos pos = BlockPos.m_122022_(at);
            // 没加载就等它加载
            if (!level.m_46749_(pos)) continue;

            if (!stands(level, pos, entry.getValue())) {
                // 这道伤原来站着的方块没了——伤也跟着忘掉
                gone.add(at);
                continue;
            }
            show(level, pos, entry.getValue().stage());
        }
        for (long at : gone) forget(level, BlockPos.m_122022_(at));
    }

    // ===== 靠近：醒 =====

    /**
     * 这个人已经收到了哪几处痕——对照身边现在还在的，差什么补什么。
     *
     * <p>只有差异进网络：已经发过的不再重发。
     */
    void near(ServerPlayer player) {
        // The set is created on the player's first pass and kept; now is rebuilt on every call.
        Set<Long> seen = SEEN.computeIfAbsent(player.m_20148_(), id -> new HashSet<>());
        Set<Long> now = new HashSet<>();
        // 只看 32 格以内（距离平方）。再远的不补它
        double reach = 1024.0;

        for (var entry : scars.entrySet()) {
            BlockPos pos = BlockPos.m_122022_(entry.getKey());
            // The squared distance to the block centre must be strictly below 1024. A scar centre
            // 31 blocks away along one axis gives 961 and counts; at 32 it gives 1024 and is
            // skipped.
            if (player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) >= reach) {
                continue;
            }
            now.add(entry.getKey());
            // 他还没收到过——补给他。一个包，一条
            if (!seen.contains(entry.getKey())) {
                // Unlike show, this goes only to this player's connection, so other players are
                // not sent a duplicate.
                player.f_8906_.m_9829_(new ClientboundBlockDestructionPacket(
                        SpiritRules.breaker(entry.getKey()), pos, SpiritRules.overlay(entry.getValue().stage())));
            }
        }
        // 现在不在身边的一律忘掉：再走回来时重发一次
        seen.clear();
        seen.addAll(now);
    }

    // ===== 事件 =====

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs at the end of every server level tick, and does nothing while the level has no
        // scars.
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) {
            of(level).refresh(level);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // Uses the level's game time, so every player in a level is checked on the same tick, once
        // every NEAR_EVERY ticks.
        if (level.m_46467_() % NEAR_EVERY != 0) return;
        of(level).near(player);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping SEEN here means all nearby scars are sent again after a rejoin, which matches a
        // freshly connected client.
        SEEN.remove(event.getEntity().m_20148_());
        MENDED_AT.remove(event.getEntity().m_20148_());
    }

    /**
     * <p>方块被打掉——这道伤跟着忘掉，裂痕也从客户端清掉。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            of(level).forget(level, event.getPos());
        }
    }

    // ===== 补：拿那块石头往伤上一嵌 =====

    /**
     * 拿着石头右键有伤的方块——补一笔，亮一下。
     *
     * <p>这儿没有伤就不管，让别的处理照常进行。
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        ItemStack held = event.getItemStack();
        if (!StoneWorth.isStone(held)) return;

        SpiritScars scars = of(level);
        BlockPos pos = event.getPos();
        // Returning before cancelling leaves the event untouched, so positions without a scar keep
        // their usual right-click behaviour.
        if (scars.stage(pos) <= 0) return; // 这儿没有伤——不是此事，该谁谁

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // 记下这一下：紧跟着同一刻内的用物品事件就是它带出来的，要吞掉
        MENDED_AT.put(player.m_20148_(), level.m_46467_());

        String ns = "teldavo_black_tech";
        // 这块石头补不了这道伤——不补，只告诉他
        if (!SpiritRules.mends(StoneWorth.gradeOf(held))) {
            player.m_5661_(
                    Component.m_237110_("message." + ns + ".scar.wrong_stone",
                            held.m_41786_()),
                    true);
            return;
        }

        if (!player.m_150110_().f_35937_) {
            held.m_41774_(1);
        }
        // left is the stage after mending: above 0 picks the mended message with that number, and
        // 0 picks the whole message.
        int left = scars.mend(level, pos);

        level.m_5594_(null, pos, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.0f, 1.2f);
        level.m_8767_(ParticleTypes.f_123748_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.7,
                pos.m_123343_() + 0.5, 8, 0.4, 0.3, 0.4, 0.0);

        player.m_5661_(
                left > 0
                        ? Component.m_237110_("message." + ns + ".scar.mended", left)
                        : Component.m_237115_("message." + ns + ".scar.whole"),
                true);
    }

    /**
     * 补伤那一下之后，同一次右键还会带出一个用物品事件。
     *
     * <p>一刻之内、手里还是石头，就把它吞掉，别让石头再被用一回。
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        Long at = MENDED_AT.get(player.m_20148_());
        // Only a mend on this tick or the one before counts (a difference of 0 or 1); older
        // entries are ignored but stay in the map until they are overwritten or the player logs
        // out.
        if (at == null || level.m_46467_() - at > 1) return;
        if (!StoneWorth.isStone(event.getItemStack())) return;

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    // ===== 存档 =====

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each scar becomes one compound holding the packed position as a long, the block id as a
        // string and the stage as an int, the same layout load reads back.
        ListTag list = new ListTag();
        for (var entry : scars.entrySet()) {
            CompoundTag one = new CompoundTag();
            one.m_128356_(TAG_POS, entry.getKey());
            one.m_128359_(TAG_BLOCK, entry.getValue().block().toString());
            one.m_128405_(TAG_STAGE, entry.getValue().stage());
            list.add(one);
        }
        tag.m_128365_(TAG_SCARS, list);
        return tag;
    }

    public static SpiritScars load(CompoundTag tag) {
        SpiritScars out = new SpiritScars();
        // 10 = 复合标签
        ListTag list = tag.m_128437_(TAG_SCARS, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag one = list.m_128728_(i);
            ResourceLocation block = ResourceLocation.m_135820_(one.m_128461_(TAG_BLOCK));
            // Entries whose block id cannot be read, or whose stage is 0 or less, are skipped;
            // stages are capped, so a stored 5 loads as 3.
            int stage = Math.min(3, one.m_128451_(TAG_STAGE));
            if (block == null || stage <= 0) continue;
            out.scars.put(one.m_128454_(TAG_POS), new Scar(block, stage));
        }
        return out;
    }
}
