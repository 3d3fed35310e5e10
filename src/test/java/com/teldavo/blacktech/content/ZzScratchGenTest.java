package com.teldavo.blacktech.content;
import org.junit.jupiter.api.Test;
class ZzScratchGenTest {
    @Test void t() {
        standin.Boot game = com.teldavo.blacktech.Game.fresh();
        System.out.println("DATA " + game.data());
        System.out.println("WATER " + net.minecraft.world.level.material.Fluids.f_76193_.m_205067_(net.minecraft.tags.FluidTags.f_13131_));
        System.out.println("REG " + net.minecraft.core.registries.BuiltInRegistries.f_257020_.tagged(net.minecraft.tags.FluidTags.f_13131_));
        System.out.println("F " + net.minecraftforge.registries.ForgeRegistries.FLUIDS.getValue(new net.minecraft.resources.ResourceLocation("minecraft:water")) + " " + net.minecraft.world.level.material.Fluids.f_76193_);
    }
}
