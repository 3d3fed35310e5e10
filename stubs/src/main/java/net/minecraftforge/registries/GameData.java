// Stand-in for Forge's `GameData` (host): posts the RegisterEvents, one per registry, in the host's order
// (fluid types, blocks, fluids, items, block entity types, menus, entities, recipe types and serializers,
// sounds, effects, then creative tabs and every other registry a DeferredRegister or the host made).
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class GameData {
    private GameData() {
    }

    public static List<ResourceKey<? extends Registry<?>>> order(Iterable<ResourceKey<? extends Registry<?>>> extra) {
        Set<ResourceKey<? extends Registry<?>>> out = new LinkedHashSet<>();
        out.add(ForgeRegistries.Keys.FLUID_TYPES);
        out.add(ForgeRegistries.Keys.BLOCKS);
        out.add(ForgeRegistries.Keys.FLUIDS);
        out.add(ForgeRegistries.Keys.ITEMS);
        out.add(ForgeRegistries.Keys.BLOCK_ENTITY_TYPES);
        out.add(ForgeRegistries.Keys.MENU_TYPES);
        out.add(ForgeRegistries.Keys.ENTITY_TYPES);
        out.add(ForgeRegistries.Keys.RECIPE_TYPES);
        out.add(ForgeRegistries.Keys.RECIPE_SERIALIZERS);
        out.add(ForgeRegistries.Keys.SOUND_EVENTS);
        out.add(ForgeRegistries.Keys.MOB_EFFECTS);
        out.add(ResourceKey.m_135788_(new ResourceLocation("minecraft", "creative_mode_tab")));
        out.add(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
        for (ResourceKey<? extends Registry<?>> k : extra) out.add(k);
        for (ResourceLocation name : RegistryManager.names()) out.add(ResourceKey.m_135788_(name));
        return new ArrayList<>(out);
    }

    /**
     * Host side: posts the RegisterEvents on Forge's own bus and every mod's bus (in the order the
     * mods were made), for every known registry (all DeferredRegisters make theirs known).
     */
    public static void postRegisterEvents() {
        List<IEventBus> buses = new ArrayList<>();
        buses.add(ForgeMod.BUS);
        for (FMLJavaModLoadingContext context : FMLJavaModLoadingContext.all()) buses.add(context.getModEventBus());
        postRegisterEvents(buses, List.of());
    }

    /**
     * Posts one RegisterEvent per registry on each bus, registry by registry (every bus gets a
     * registry's event before the next registry). extra: further registry keys to post.
     */
    public static void postRegisterEvents(List<IEventBus> buses, Iterable<ResourceKey<? extends Registry<?>>> extra) {
        for (ResourceKey<? extends Registry<?>> key : order(extra)) {
            for (IEventBus bus : buses) bus.post(new RegisterEvent(key));
        }
    }
}
