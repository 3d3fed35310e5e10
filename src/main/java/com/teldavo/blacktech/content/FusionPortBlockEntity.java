/*
 * Port block entity that remembers one heart position and nothing else about the reactor. Every
 * query (capability, signal, right-click) resolves the reactor fresh through reactor(). That needs
 * the heart to pass the load check, its entity to implement BallReactor, and its ball to be formed
 * and to list this port. If any check fails, the port falls back to its own defaults. The heart is
 * written both to the save and to the update tag, so the client sees the same binding.
 */
package com.teldavo.blacktech.content;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/**
 * 内燃接口：认一个堆心坐标；堆已成型且认这个口时，把能力、信号和右键都转交给堆。
 */
public class FusionPortBlockEntity extends BlockEntity {

    private static final String TAG_HEART = "Heart";

    /** 所认的堆心位置——只存这一项，堆的状况每次现场查。 */
    @Nullable
    private BlockPos heart;

    public FusionPortBlockEntity(BlockPos pos, BlockState state) {
        this(BlackTechFusion.PORT_TYPE.get(), pos, state);
    }

    protected FusionPortBlockEntity(BlockEntityType<?> type,
                                    BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** 认主这个堆心；不检查那里有没有堆。 */
    void bind(BlockPos to) {
        // Rebinding to the same position returns early, so no save mark and no client update are
        // sent.
        if (to.equals(heart)) {
            return;
        }
        heart = to.m_7949_();
        m_6596_();
        // The update is pushed only when a level is attached and it is not the client side.
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            // 2：把更新发给客户端
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    @Nullable
    public BlockPos heart() {
        return heart;
    }

    /** 现场找当前挂的堆：堆心已加载、是 BallReactor、已成型且认这个口。 */
    @Nullable
    BallReactor reactor() {
        // Any failed step returns null. Callers read null as no reactor: signal 0, the unbound
        // message, and the entity's own capabilities.
        if (heart == null || f_58857_ == null || !f_58857_.m_46749_(heart)) {
            return null;
        }
        if (!(f_58857_.m_7702_(heart) instanceof BallReactor reactor)) {
            return null;
        }
        if (!reactor.ball().formed() || !reactor.ball().hasPort(f_58858_)) {
            return null;
        }
        return reactor;
    }

    /** 信号取自堆，无堆为 0。 */
    int signal() {
        BallReactor reactor = reactor();
        return reactor == null ? 0 : reactor.portSignal();
    }

    /** 右键：堆在就交给堆处理，否则提示未绑定。 */
    void use(Player player, InteractionHand hand, Direction side) {
        BallReactor reactor = reactor();
        // Once a reactor is found, heart cannot be null, since reactor() already needs it. The
        // check lets the coordinate message below use heart directly.
        if (reactor == null || heart == null) {
            player.m_5661_(Component.m_237115_("message.teldavo_black_tech.port.unbound"), true);
            return;
        }
        if (player.m_21120_(hand).m_41619_()) {
            // 徒手时先报出所认堆心的坐标。
            player.m_213846_(Component.m_237110_("message.teldavo_black_tech.port.bound",
                    heart.m_123341_(), heart.m_123342_(), heart.m_123343_()));
        }
        reactor.useThroughPort(player, hand, side);
    }

    /** 能力先问堆，堆不给再走默认。 */
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        BallReactor reactor = reactor();
        if (reactor != null) {
            // A capability the reactor does not offer through the port falls through to the
            // entity's own, so the port never hides its default capabilities.
            LazyOptional<T> through = reactor.throughPort(cap);
            if (through.isPresent()) {
                return through;
            }
        }
        return super.getCapability(cap, side);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (heart != null) {
            // Stored as one packed long. No key is written while unbound.
            tag.m_128356_(TAG_HEART, heart.m_121878_());
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing key clears the binding, so loading always replaces any earlier heart.
        heart = tag.m_128441_(TAG_HEART) ? BlockPos.m_122022_(tag.m_128454_(TAG_HEART)) : null;
    }

    @Override
    public CompoundTag m_5995_() {
        // Holds only the heart, under the same key and in the same packed form as the save.
        CompoundTag tag = new CompoundTag();
        if (heart != null) {
            tag.m_128356_(TAG_HEART, heart.m_121878_());
        }
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** 堆心 BE 实现这个——接口按坐标找它。 */
    interface BallReactor {
        BallHeart ball();
        long[] status();
        void control(int idx);
        /** 经接口转发的能力。 */
        <T> LazyOptional<T> throughPort(Capability<T> cap);
        /** 接口输出的信号强度。 */
        int portSignal();
        /** 经接口转来的右键交互。 */
        void useThroughPort(Player player,
                            InteractionHand hand,
                            Direction side);
    }
}
