// Stand-in for Forge's `IClientFluidTypeExtensions` (host): how a fluid type looks on the client (textures, tint).
package net.minecraftforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidType;

public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {};

    static IClientFluidTypeExtensions of(FluidType type) {
        return type == null ? DEFAULT : type.getRenderPropertiesInternal();
    }

    static IClientFluidTypeExtensions of(Fluid fluid) {
        return fluid == null ? DEFAULT : of(fluid.getFluidType());
    }

    /** ARGB tint; all ones means untinted. */
    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    default ResourceLocation getStillTexture() {
        return null;
    }

    default ResourceLocation getFlowingTexture() {
        return null;
    }

    default ResourceLocation getOverlayTexture() {
        return null;
    }
}
