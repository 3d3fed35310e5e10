package com.teldavo.blacktech.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.teldavo.blacktech.content.NatalFurnaceNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/** Key binding that asks the server to open the natal furnace. */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class NatalFurnaceKeys {

    private NatalFurnaceKeys() {}

    /** {@code I} by default. */
    public static final KeyMapping OPEN_FURNACE = new KeyMapping(
            "key.teldavo_black_tech.natal_furnace",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_I,
            "key.categories.teldavo_black_tech");

    /**
     * Sits on the mod bus because key mappings are registered through a mod-bus event, while the
     * outer class's tick handler runs on the Forge bus.
     */
    @Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {

        private Registration() {}

        @SubscribeEvent
        public static void onRegisterNatalFurnaceKey(RegisterKeyMappingsEvent event) {
            event.register(OPEN_FURNACE);
        }
    }

    @SubscribeEvent
    public static void onNatalFurnaceKeyTick(TickEvent.ClientTickEvent event) {
        // The tick event fires for both the start and end phases, so handling only END keeps this
        // to one check per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft game = Minecraft.m_91087_();
        // Records whether this tick has already sent a request, so later clicks drained in the
        // same loop send nothing.
        boolean asked = false;
        // The loop runs until the mapping reports no more clicks, so clicks made while a screen is
        // open are consumed and dropped rather than replayed later.
        while (OPEN_FURNACE.m_90859_()) {
            if (!asked && game.f_91074_ != null && game.f_91080_ == null) {
                asked = true;
                /*
                 * Every queued press is drained, but the server is asked at most once
                 * per tick, and only while no other screen is open.
                 */
                NatalFurnaceNetwork.CHANNEL.sendToServer(new NatalFurnaceNetwork.Open());
            }
        }
    }
}
