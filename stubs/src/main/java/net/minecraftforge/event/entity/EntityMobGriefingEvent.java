// Stand-in for Forge's `EntityMobGriefingEvent` (host): may this entity change the world? ALLOW, DENY or DEFAULT (the game rule).
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.HasResult;

@HasResult
public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(Entity entity) {
        super(entity);
    }
}
