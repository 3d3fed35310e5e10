// Stand-in for Minecraft's `ItemBlockRenderTypes` (host): only the members this mod calls.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.material.Fluid;

/** Which render layer each fluid is drawn in (Forge's setRenderLayer keeps them). */
public final class ItemBlockRenderTypes {
    private static final Map<Fluid, RenderType> FLUIDS = new ConcurrentHashMap<>();

    private ItemBlockRenderTypes() {
    }

    public static void setRenderLayer(Fluid fluid, RenderType type) { // Forge
        FLUIDS.put(fluid, type);
    }

    public static RenderType m_109287_(Fluid fluid) { // getRenderLayer(FluidState) simplified to the fluid
        return FLUIDS.getOrDefault(fluid, RenderType.m_110451_());
    }
}
