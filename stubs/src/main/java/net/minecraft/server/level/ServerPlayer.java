// Stand-in for Minecraft's `ServerPlayer` (host): only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/** A player on the server. */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_; // server
    public ServerGamePacketListenerImpl f_8906_; // connection

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); } // serverLevel

    public boolean m_8958_() { return false; } // isChangingDimension

    /** teleportTo(level, ...): moves the player, into another level if needed. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        moveTo(level);
        m_7678_(x, y, z, yRot, xRot);
    }

    /** Forge: changes dimension; the teleporter says where the player arrives. */
    public net.minecraft.world.entity.Entity changeDimension(ServerLevel destination, net.minecraftforge.common.util.ITeleporter teleporter) {
        ServerLevel from = m_284548_();
        net.minecraft.world.level.portal.PortalInfo info = teleporter.getPortalInfo(this, destination,
                level -> new net.minecraft.world.level.portal.PortalInfo(m_20182_(), net.minecraft.world.phys.Vec3.f_82478_, m_146908_(), m_146909_()));
        return teleporter.placeEntity(this, from, destination, m_146908_(), reposition -> {
            moveTo(destination);
            if (info != null) m_7678_(info.f_77676_.f_82479_, info.f_77676_.f_82480_, info.f_77676_.f_82481_, info.f_77678_, info.f_77679_);
            return this;
        });
    }

    private void moveTo(ServerLevel level) {
        ServerLevel from = m_284548_();
        if (from == level) return;
        from.removePlayer(this);
        level.addPlayer(this);
    }

    /** openMenu: opens the menu as Forge's NetworkHooks.openScreen does, with no extra data; answers its window id. */
    @Override
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        if (provider == null) return java.util.OptionalInt.empty();
        net.minecraftforge.network.NetworkHooks.openScreen(this, provider);
        return f_36096_ != f_36095_ ? java.util.OptionalInt.of(f_36096_.f_38840_) : java.util.OptionalInt.empty();
    }
}
