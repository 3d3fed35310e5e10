/*
 * Carries gauge plans one way, from server to client, over a channel with a single message. On the
 * server, send run-length encodes a plan's cells with GaugeRules.runs and writes the position,
 * origin, sizes, runs and colours. sendToViewers picks the players whose open menu belongs to this
 * machine. On the client, read rebuilds the plan with GaugeRules.planOf, and arrive stores it in
 * one static slot that shownPlan hands out by position.
 */
package com.teldavo.blacktech.content;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Sends gauge plans from the server to the players viewing a machine, and
 * keeps the last plan that arrived on the client.
 */
public final class GaugeNetwork {

    private GaugeNetwork() {}

    /** The protocol version both sides must agree on. */
    public static final String SPOKEN = "gauge";

    /**
     * The version supplier and both acceptance checks all use SPOKEN, so client and server accept
     * each other on this channel only when both report the same string.
     */
    public static final SimpleChannel CHANNEL =
            NetworkRegistry.newSimpleChannel(
                    new ResourceLocation("teldavo_black_tech", "gauge"),
                    () -> GaugeNetwork.SPOKEN, SPOKEN::equals, SPOKEN::equals);
    private static boolean registered;

    public static void register() {
        // The flag keeps the message from being registered twice under index 0 if register is
        // called again.
        if (registered) return;
        registered = true;
        CHANNEL.messageBuilder(PlanMessage.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlanMessage::write).decoder(PlanMessage::read)
                .consumerMainThread(PlanMessage::arrive).add();
    }

    /** A plan and the block it is a plan of. */
    public record Shown(BlockPos pos, GaugeRules.Plan plan) {}

    /** Sends a plan (null for an empty one) to {@code player}; a plan whose
     *  encoded cells are too long is sent as an empty one. */
    static void send(ServerPlayer player, BlockPos pos, GaugeRules.Plan plan) {
        if (player == null || pos == null) return;
        if (plan == null) plan = GaugeRules.Plan.EMPTY;
        // The cells are encoded before the size check, so an oversized plan is measured first and
        // then replaced by the empty plan and empty runs.
        byte[] runs = GaugeRules.runs(plan.cells());
        // This limit matches the 500000 that read accepts, so any runs sent from here fit when
        // they are read.
        if (runs.length > 500_000) {
            plan = GaugeRules.Plan.EMPTY;
            runs = new byte[0];
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PlanMessage(pos, plan, runs));
    }

    /** Sends the plan to every player who has this machine's menu open. */
    static void sendToViewers(ServerLevel level, BlockPos pos,
            GaugeRules.Plan plan) {
        // Only players whose f_36096_ is an OxygenMenu for this exact position get the plan;
        // players with another machine open are skipped.
        for (ServerPlayer player : level.m_6907_()) {
            if (player.f_36096_ instanceof OxygenMenu menu && pos.equals(menu.pos())) {
                send(player, pos, plan);
            }
        }
    }

    /** The plan packet: position, extents, run-length encoded cells and colours. */
    public static final class PlanMessage {
        final BlockPos pos;
        final GaugeRules.Plan plan;
        final byte[] runs;

        PlanMessage(BlockPos pos, GaugeRules.Plan plan, byte[] runs) {
            this.pos = pos;
            this.plan = plan;
            this.runs = runs;
        }

        /**
         * The field order must match read exactly: the six plan numbers are written with one call
         * and read back with m_130242_ in the same order.
         */
        void write(FriendlyByteBuf buffer) {
            buffer.m_130064_(pos);
            buffer.m_130130_(plan.x());
            buffer.m_130130_(plan.y());
            buffer.m_130130_(plan.z());
            buffer.m_130130_(plan.sizeX());
            buffer.m_130130_(plan.sizeY());
            buffer.m_130130_(plan.sizeZ());
            buffer.m_130087_(runs);
            buffer.m_130089_(plan.colours());
        }

        static PlanMessage read(FriendlyByteBuf buffer) {
            BlockPos pos = buffer.m_130135_();
            int x = buffer.m_130242_();
            int y = buffer.m_130242_();
            int z = buffer.m_130242_();
            int sizeX = buffer.m_130242_();
            int sizeY = buffer.m_130242_();
            int sizeZ = buffer.m_130242_();
            // Array lengths are bounded so a bad packet cannot ask for a huge allocation.
            byte[] encoded = buffer.m_130101_(500000);
            int[] colours = buffer.m_130116_(250);
            // The same bytes serve as the source of the plan and as the message's runs field.
            return new PlanMessage(pos,
                    GaugeRules.planOf(x, y, z, sizeX, sizeY, sizeZ, encoded, colours), encoded);
        }

        void arrive(Supplier<NetworkEvent.Context> ctx) {
            // consumerMainThread runs this on the client's main thread, so shown is written on the
            // same thread that later reads it.
            shown = new Shown(pos, plan);
            ctx.get().setPacketHandled(true);
        }
    }

    /** The last plan to reach this client. */
    private static Shown shown;

    /** The last plan received for {@code gaugePos}, or an empty plan when the
     *  last one was for another block or none has arrived. */
    public static GaugeRules.Plan shownPlan(BlockPos gaugePos) {
        // The slot is copied to a local so the null check and the position check see the same
        // record. Only one plan is kept: after a plan for block A and then one for block B,
        // shownPlan(A) gives the empty plan.
        Shown shown = GaugeNetwork.shown;
        return shown != null && gaugePos != null && gaugePos.equals(shown.pos())
                ? shown.plan() : GaugeRules.Plan.EMPTY;
    }
}
