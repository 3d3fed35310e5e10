/*
 * Decides on the server, once per player tick, whether a player is held by the suit, and sends the
 * result to that player's client only when it changes. onPlayerTick gathers the worn pieces,
 * reactor state and game mode and feeds them to the pure Rules methods. The resulting pace, or -1,
 * goes out as a Told packet. TOLD remembers the last value sent to each UUID, and the logout,
 * respawn and dimension handlers drop that entry so the next tick sends again. On the client,
 * Told.arrive stores the value in HELD_HERE, which heldHere() returns.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.SuitConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * 收着战衣——服务端每刻判定玩家是否处于"收着"状态，并把结果同步给客户端。
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SuitHold {

    /** 协议号。 */
    public static final String SPOKEN = "hold";

    private SuitHold() {}

    /**
     * Both sides report SPOKEN as their version and accept only an equal string.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("teldavo_black_tech", "suit_hold"),
            () -> SPOKEN, SPOKEN::equals, SPOKEN::equals);

    private static boolean registered;

    public static void register() {
        // Later calls return here, so Told is added to the channel at most once, with id 0.
        if (registered) return;
        registered = true;
        int id = 0;
        CHANNEL.messageBuilder(Told.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Told::write).decoder(Told::read).consumerMainThread(Told::arrive).add();
    }

    /** 服务端：每个玩家上次发给客户端的值。 */
    private static final Map<UUID, Integer> TOLD = new HashMap<>();

    /**
     * The position in this array doubles as the piece index: a stack counts only when pieceOf
     * gives the index of its slot, so a suit piece in the wrong slot is not counted.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /** 客户端：服务端最近告知的值；{@code -1} 表示没收着。 */
    private static volatile int HELD_HERE = -1;

    /** 客户端：最近收到的值。 */
    public static int heldHere() { return HELD_HERE; }

    /** 客户端：清掉收到的值。 */
    public static void forgetHere() { HELD_HERE = -1; }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Client ticks and the START phase return early, so the check runs once per tick on the
        // server.
        if (event.phase != TickEvent.Phase.END || !event.side.isServer()) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        // Held only needs a count above zero, so one correctly placed piece is enough.
        int pieces = 0;
        for (int piece = 0; piece < SLOTS.length; piece++) {
            if (BattlesuitArmorItem.pieceOf(player.m_6844_(SLOTS[piece])) == piece) pieces++;
        }
        ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
        // The reactor counts only when the chest slot holds piece 1 and its tag reports a capacity
        // above 0; a true value here makes held false.
        boolean reactor = BattlesuitArmorItem.pieceOf(chest) == 1
                && BattlesuitRules.reactorCapacity(chest.m_41783_()) > 0L;

        boolean held = Rules.held(SuitConfig.holdWithoutReactor(), pieces, reactor,
                player.m_7500_(), player.m_5833_());
        int pace = SuitConfig.heldPace();
        // Example: held with a configured pace of 150 gives 100 after clamping; not held gives -1
        // whatever the pace.
        int told = Rules.told(held, pace);

        Integer before = TOLD.get(player.m_20148_());
        // With no stored entry the value is always sent; afterwards only a change is sent, so a
        // last value of 40 and a new 40 send nothing. TOLD is written only after a send, so it
        // mirrors what the client last received.
        if (Rules.sends(before != null, before == null ? -1 : before, told)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Told(told));
            TOLD.put(player.m_20148_(), told);
        }

        // 提示只在状态变化时发一次，是否已提示记在玩家的持久数据里。
        CompoundTag persistent = player.getPersistentData();
        // The mark lives in persistent data, not in TOLD, so the logout, respawn and dimension
        // handlers leave it alone.
        boolean said = BattlesuitRules.marked(persistent, Rules.MARK_HELD);
        if (Rules.says(held, said)) {
            // The default pace 0 selects "held"; a pace such as 40 selects "held_slow".
            String key = Rules.still(pace) ? "held" : "held_slow";
            player.m_5661_(Component.m_237115_("message.teldavo_black_tech.suit." + key)
                    .m_130940_(ChatFormatting.GOLD), false);
            BattlesuitRules.mark(persistent, Rules.MARK_HELD, true);
        } else if (Rules.forgets(held, said)) {
            // Clearing the mark once the player is no longer held lets the message appear again on
            // the next hold.
            BattlesuitRules.mark(persistent, Rules.MARK_HELD, false);
        }

        // 收着时不许飞行。
        Abilities abilities = player.m_150110_();
        // The flag is cleared before m_6885_() is called, so that call sees the new value.
        if (Rules.lands(held, abilities.f_35935_, player.m_20159_())) {
            abilities.f_35935_ = false;
            player.m_6885_();
        }

        // 收着时停下鞘翅滑翔。
        if (Rules.stopsGlide(held, player.m_21255_())) {
            player.m_36321_();
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry keeps players who have left out of TOLD and makes the first tick
        // after rejoining send again.
        TOLD.remove(event.getEntity().m_20148_());
    }

    /** 重生后重新发送。 */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        TOLD.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedWorld(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Without a stored entry, the next tick sends the value again after the change.
        TOLD.remove(event.getEntity().m_20148_());
    }

    /** 告诉客户端收着时的速度百分比，没收着为 {@code -1}。 */
    public static final class Told {
        /**
         * Written as a plain int by write and read back in the same order by read.
         */
        final int pace;

        Told(int pace) { this.pace = pace; }

        void write(FriendlyByteBuf buffer) { buffer.writeInt(pace); }

        static Told read(FriendlyByteBuf buffer) { return new Told(buffer.readInt()); }

        void arrive(Supplier<NetworkEvent.Context> context) {
            // consumerMainThread runs this on the client main thread; the volatile field makes the
            // write visible to other threads that read heldHere().
            HELD_HERE = pace;
        }
    }

    /** 纯规则——不碰世界、网络与物品。 */
    public static final class Rules {

        /** 持久数据里记录"已提示"的键。 */
        public static final String MARK_HELD = "Held";

        private Rules() {}

        /** 没收着——输入照常。 */
        public static final int FREE = -1;

        /** 默认收着。 */
        public static final boolean DEFAULT_HOLDS = true;

        /** 默认速度百分比。 */
        public static final int DEFAULT_PACE = 0;

        /** 速度百分比的范围。 */
        public static final int LEAST_PACE = 0;
        public static final int MOST_PACE = 100;

        /** 百分比的整数。 */
        public static final int WHOLE = 100;

        public static int pace(int setting) {
            // Example: 150 gives 100 and -5 gives 0.
            return Math.max(LEAST_PACE, Math.min(MOST_PACE, setting));
        }

        /**
         * 开着设置、穿着战衣、胸甲没装动力核心、又不是创造或旁观时，算收着。
         */
        public static boolean held(boolean configured, int piecesWorn, boolean reactorSocketed,
                                   boolean creative, boolean spectator) {
            // Example: configured, one piece, no reactor and neither creative nor spectator gives
            // true; the same player in creative gives false.
            return configured && piecesWorn > 0 && !reactorSocketed && !creative && !spectator;
        }

        /** 该发的数——没收着就是 {@link #FREE}。 */
        public static int told(boolean held, int pace) {
            return held ? pace(pace) : FREE;
        }

        /** 第一次或变了的时候才发。 */
        public static boolean sends(boolean toldBefore, int toldLast, int told) {
            return !toldBefore || toldLast != told;
        }

        /** 手要不要从输入上摘下来。 */
        public static boolean holdsInput(int told, boolean passenger) {
            // Input is held for any value other than FREE, even a pace of 100, but never while
            // riding.
            return told != FREE && !passenger;
        }

        /** 按速度百分比折算移动量。 */
        public static float impulse(float impulse, int told) {
            // Float arithmetic: impulse 1.0 with told 40 gives 1.0 × 40 / 100 = 0.4, and told 0
            // gives 0.
            return told == FREE ? impulse : impulse * pace(told) / WHOLE;
        }

        /** 速度为零时站着不动。 */
        public static boolean still(int told) {
            // FREE is checked first because pace(-1) would clamp to 0 and read as still.
            return told != FREE && pace(told) == LEAST_PACE;
        }

        /** 收着时不能跳。 */
        public static boolean jumps(boolean jumping, int told, boolean passenger) {
            return jumping && !holdsInput(told, passenger);
        }

        /** 只在刚收着时提示一次。 */
        public static boolean says(boolean held, boolean said) {
            return held && !said;
        }

        public static boolean forgets(boolean held, boolean said) {
            // Together with says, this makes the mark follow held: held and unmarked means say it,
            // unheld and marked means forget it, and other pairs change nothing.
            return !held && said;
        }

        /** 收着又在飞、且不在坐骑上时，把人放下来。 */
        public static boolean lands(boolean held, boolean flying, boolean passenger) {
            return held && flying && !passenger;
        }

        /** 收着时把滑翔停下。 */
        public static boolean stopsGlide(boolean held, boolean gliding) {
            return held && gliding;
        }
    }
}
