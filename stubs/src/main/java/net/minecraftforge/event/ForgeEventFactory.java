// Stand-in for Forge's `ForgeEventFactory` (host): posts the game events whose answer the caller uses.
package net.minecraftforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.eventbus.api.Event;

public class ForgeEventFactory {
    /** The mobGriefing game rule's value; the stand-in levels keep its default, on. */
    public static volatile boolean mobGriefingRule = true;

    /** Whether the entity may grief: a listener's ALLOW or DENY, else the mobGriefing rule. */
    public static boolean getMobGriefingEvent(Level level, Entity entity) {
        if (entity == null) return mobGriefingRule;
        EntityMobGriefingEvent event = new EntityMobGriefingEvent(entity);
        MinecraftForge.EVENT_BUS.post(event);
        Event.Result result = event.getResult();
        return result == Event.Result.DEFAULT ? mobGriefingRule : result == Event.Result.ALLOW;
    }
}
