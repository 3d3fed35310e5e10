// Stand-in for Forge's `MinecraftForge` (host): holds the game event bus.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game ("FORGE") bus: ticks, players, levels, commands, server lifecycle. */
    public static final IEventBus EVENT_BUS = new EventBus("forge");
}
