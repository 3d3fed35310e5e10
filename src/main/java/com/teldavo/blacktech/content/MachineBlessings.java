/*
 * Keeps a per-world record of talisman blessings on machines, keyed by packed block position, each
 * holding a kind and an expiry game time, and saves it with the world's saved data. Players add a
 * blessing by sneaking and right-clicking a machine with a finished talisman; kindOf turns the
 * talisman's glyphs into a kind through BlessingRules. Machine ticks and explosions then look up
 * the blessing with at(), which also drops any expired entry and marks the data dirty. In this
 * file, kind 1 gives an extra tick, kind 2 protects the block from explosions, and kind 3 is
 * reported by fireBlessed.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphElement;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphFunction;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 机器加持：按方块位置记录加持种类与到期时刻，存为世界级 SavedData。
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MachineBlessings extends SavedData {

    public static final String NAME = "teldavo_black_tech_blessings";

    static final String TAG_LIST = "Blessings";
    static final String TAG_POS = "Pos";
    static final String TAG_KIND = "Kind";
    static final String TAG_UNTIL = "Until";

    /**
     * Packed position → {kind, expiry game time}; the kind is held as a long only so both values
     * share one array and is cast back to int on every read.
     */
    private final Map<Long, long[]> blessings = new HashMap<>();

    /**
     * Fetches the level's stored instance, creating an empty one the first time, so every caller
     * on the same server level works on one shared map.
     */
    static MachineBlessings of(ServerLevel level) {
        return level.m_8895_().m_164861_(MachineBlessings::load, MachineBlessings::new,
                MachineBlessings.NAME);
    }

    static MachineBlessings load(CompoundTag tag) {
        MachineBlessings out = new MachineBlessings();
        // Reads every stored entry as a compound tag; a missing list yields an empty map.
        ListTag list = tag.m_128437_(TAG_LIST, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag one = list.m_128728_(i);
            int kind = one.m_128451_(TAG_KIND);
            // 只接受 WORDS 范围内的有效种类，其余条目丢弃。
            if (kind > 0 && kind < BlessingRules.WORDS.length) {
                // A repeated position in the saved list overwrites the earlier entry, so only the
                // last one survives.
                out.blessings.put(one.m_128454_(TAG_POS), new long[] {kind, one.m_128454_(TAG_UNTIL)});
            }
        }
        return out;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (var entry : blessings.entrySet()) {
            CompoundTag one = new CompoundTag();
            one.m_128356_(TAG_POS, entry.getKey());
            one.m_128405_(TAG_KIND, (int) entry.getValue()[0]);
            one.m_128356_(TAG_UNTIL, entry.getValue()[1]);
            list.add(one);
        }
        tag.m_128365_(TAG_LIST, list);
        return tag;
    }

    /** 查该机此刻的加持（0=无）。时间纪律：过期立刻删档脏标。 */
    int at(BlockPos pos, long now) {
        // The lookup is by packed position, so a blessing is tied to the spot and not to the
        // particular block entity standing there.
        long[] held = blessings.get(pos.m_121878_());
        if (held == null) {
            return 0;
        }
        if (BlessingRules.holds((int) held[0], held[1], now)) {
            return (int) held[0];
        }
        // Removal happens here, on the first read after expiry, and not on a timer, so stale
        // entries can linger until something asks about their position or forgetSpent runs.
        blessings.remove(pos.m_121878_());
        m_77762_();
        return 0;
    }

    /** 把到期的加持全删了并标脏落盘。 */
    void forgetSpent(long now) {
        // removeIf reports whether anything was removed, so the data is only marked dirty when the
        // map actually shrank.
        if (blessings.values().removeIf(held -> !BlessingRules.holds((int) held[0], held[1], now))) {
            m_77762_();
        }
    }

    // —— 公开查询 ——

    /** 某 level 上该机此刻的加持（0=无）；客户端/无数据一律 0。 */
    public static int blessing(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server)) {
            return 0;
        }
        MachineBlessings data = MachineBlessings.of(server);
        // The empty check skips the map lookup when no machine in this level is blessed; client
        // levels always see 0 because they hold no saved data.
        return data.blessings.isEmpty() ? 0 : data.at(pos, level.m_46467_());
    }

    /** 烈火加持（种类 3）查询。 */
    public static boolean fireBlessed(Level level, BlockPos pos) {
        return blessing(level, pos) == 3;
    }

    /** 疾风加持：本 tick 是否多走一步。加持刚过期时放出余烟与声响；
     *  闪光只用服务端时钟算，客户端不走本路径。 */
    public static boolean quickened(MachineBlockEntity machine) {
        Level level = machine.m_58904_();
        if (!(level instanceof ServerLevel server)) {
            return false;
        }
        MachineBlessings data = MachineBlessings.of(server);
        if (data.blessings.isEmpty()) {
            return false;
        }
        BlockPos pos = machine.m_58899_();
        // The entry is read before at() runs, because at() deletes an expired entry; a non-null
        // entry whose at() result is 0 means "expired just now", so the smoke and sound play
        // exactly once.
        long[] held = data.blessings.get(pos.m_121878_());
        if (held == null) {
            return false;
        }
        long now = level.m_46467_();
        if (data.at(pos, now) == 0) {
            // 刚过期 → 余烟（删档由 at() 完成）。
            server.m_8767_(ParticleTypes.f_123744_,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 1.05, pos.m_123343_() + 0.5, 10, 0.3, 0.1, 0.3, 0.01);
            server.m_5594_(null, pos, SoundEvents.f_11874_, SoundSource.BLOCKS, 0.4f, 1.2f);
            return false;
        }
        if (BlessingRules.glimmers(now)) {
            // 加持仍在：偶发闪光。
            server.m_8767_(ParticleTypes.f_123809_,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 1.1, pos.m_123343_() + 0.5, 4, 0.3, 0.2, 0.3, 0.2);
        }
        // Only kind 1 can add a step, and even then BlessingRules.extraTick decides from the game
        // time on which ticks it does.
        return held[0] == 1L && BlessingRules.extraTick(now);
    }

    /** 成品符 → 加持种类（0=没有能刻成加持的笔）；解析失败也为 0。 */
    public static int kindOf(ItemStack stack) {
        try {
            // Any failure while reading the talisman, including errors from the talisman classes,
            // is caught below and treated as kind 0.
            TalismanPlan plan = TalismanPressBlockEntity.planOf(stack);
            if (plan == null) {
                return 0;
            }
            boolean swift = false;
            boolean defence = false;
            boolean fire = false;
            for (ResourceLocation glyph : plan.glyphs()) {
                // Swiftness is matched by glyph id before the catalog lookup, so it counts even
                // when the catalog has no definition for that glyph.
                if (TalismanGlyphCatalog.SWIFTNESS.equals(glyph)) {
                    swift = true;
                }
                Optional<TalismanGlyphDefinition> found = TalismanGlyphCatalog.find(glyph);
                if (found.isEmpty()) {
                    continue;
                }
                if (found.get().function() == TalismanGlyphFunction.DEFENSE) {
                    defence = true;
                }
                if (found.get().element() == TalismanGlyphElement.FIRE) {
                    fire = true;
                }
            }
            // The three flags are combined by BlessingRules.kindOf, so a talisman with several
            // qualifying glyphs still yields one kind.
            return BlessingRules.kindOf(swift, defence, fire);
        } catch (Throwable missing) {
            return 0;
        }
    }

    // —— 接线 ——

    /** 贴符：**蹲下**手持符右击机器 → 消耗一张符，为该机器烙下加持。 */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBlessingPaste(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        ItemStack held = event.getItemStack();
        // Only a sneaking player holding a talisman triggers a paste; anything else falls through
        // to the normal right-click handling.
        if (player == null || !player.m_6144_() || !TalismanPressBlockEntity.isTalisman(held)) {
            return;
        }
        Level level = event.getLevel();
        if (!(level.m_7702_(event.getPos()) instanceof MachineBlockEntity machine)) {
            return;
        }
        // The event is cancelled on both sides before the server-only work, so the client also
        // skips the block's own right-click and the machine screen does not open.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(level.m_5776_()));
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        int kind = kindOf(held);
        String ns = "teldavo_black_tech";
        if (kind == 0) {
            player.m_5661_(Component.m_237115_("message." + ns + ".blessing.nothing"), true);
            return;
        }
        MachineBlessings data = MachineBlessings.of(server);
        long now = level.m_46467_();
        // Expired entries are pruned before the new one is added, keeping the saved map from
        // growing with dead blessings.
        data.forgetSpent(now);
        // An existing blessing at the same position is replaced outright, with a fresh expiry
        // counted from now.
        data.blessings.put(event.getPos().m_121878_(), new long[] {kind, BlessingRules.until(now)});
        data.m_77762_();
        if (!player.m_150110_().f_35937_) {
            held.m_41774_(1); // 创造模式不消耗符。
        }
        BlockPos pos = event.getPos();
        server.m_8767_(ParticleTypes.f_123809_,
                pos.m_123341_() + 0.5, pos.m_123342_() + 1.1, pos.m_123343_() + 0.5, 20, 0.3, 0.2, 0.3, 0.5);
        server.m_5594_(null, pos, SoundEvents.f_11713_, SoundSource.BLOCKS, 1f, 0.8f);
        // The message is filled with the machine's name, the translated blessing word and the
        // duration from BlessingRules.minutes().
        player.m_5661_(Component.m_237110_("message." + ns + ".blessing.taken",
                machine.m_5446_(), Component.m_237115_("blessing." + ns + "." + BlessingRules.word(kind)),
                BlessingRules.minutes()), true);
    }

    /** 防爆：爆炸时把带种类 2 加持的机器方块从受影响列表中除名（只护方块，不影响实体伤害）。 */
    @SubscribeEvent
    public static void onBlessingBlast(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel server)) {
            return;
        }
        MachineBlessings data = MachineBlessings.of(server);
        if (data.blessings.isEmpty()) {
            return;
        }
        long now = server.m_46467_();
        // Each affected position goes through at(), so expired blessings found during the blast
        // are deleted as a side effect, and only live kind-2 entries are removed from the block
        // list.
        event.getAffectedBlocks().removeIf(pos -> data.at(pos, now) == 2);
    }
}
