/*
 * A Forge teleporter that sends an entity across dimensions to one fixed position and look
 * direction. Forge asks getPortalInfo for the arrival spot, and placeEntity then lets the default
 * repositioning run. The target and rotation are fixed at construction, so each crossing needs a
 * new instance.
 */
package com.teldavo.blacktech.content;

import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;

/** Places the entity at a fixed spot and rotation, with no portal and no teleport sound. */
final class HeavenCrossing implements ITeleporter {
    private final Vec3 to;
    private final float yRot;
    private final float xRot;

    HeavenCrossing(Vec3 to, float yRot, float xRot) {
        this.to = to;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    @Override
    public PortalInfo getPortalInfo(Entity entity, ServerLevel destination,
            Function<ServerLevel, PortalInfo> defaultPortalInfo) {
        // The zero motion vector makes the entity arrive standing still, whatever speed it had
        // before crossing.
        return new PortalInfo(to, Vec3.f_82478_, yRot, xRot);
    }

    @Override
    public Entity placeEntity(Entity entity, ServerLevel current, ServerLevel destination, float yaw,
            Function<Boolean, Entity> repositionEntity) {
        // Passing false asks the default repositioning not to create a portal at the destination.
        return repositionEntity.apply(false);
    }

    @Override
    public boolean playTeleportSound(ServerPlayer player, ServerLevel source, ServerLevel destination) {
        return false;
    }
}
