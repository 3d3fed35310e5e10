// Stand-in for Minecraft's `Blocks` (host): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

/** The vanilla blocks the mod names, registered under their ids as plain entries. */
public class Blocks {
    public static final Block f_50016_ = register("air", new AirBlock(air())); // AIR
    public static final Block f_50627_ = register("void_air", new AirBlock(air())); // VOID_AIR
    public static final Block f_50626_ = register("cave_air", new AirBlock(air())); // CAVE_AIR
    public static final Block f_49990_ = register("water", // WATER
            new LiquidBlock(() -> Fluids.f_76193_, BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(100.0F)));
    public static final Block f_49991_ = register("lava", // LAVA
            new LiquidBlock(() -> Fluids.f_76195_, BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(100.0F)
                    .m_60953_(state -> 15)));
    public static final Block f_50131_ = register("jukebox", new JukeboxBlock(solid(2.0F, 6.0F))); // JUKEBOX
    public static final Block f_152587_ = register("lightning_rod", new Block(solid(3.0F, 6.0F))); // LIGHTNING_ROD
    public static final Block f_50375_ = register("barrier", new Block(solid(-1.0F, 3600000.0F))); // a vanilla block (stand-in id)
    public static final Block f_50386_ = register("sea_lantern", // a vanilla lamp block (stand-in id)
            new Block(solid(0.3F, 0.3F).m_60953_(state -> 15)));
    public static final Block f_50652_ = register("cobblestone", new Block(solid(2.0F, 6.0F))); // COBBLESTONE
    public static final Block f_50112_ = register("poppy", // POPPY: a plant the mod's breathing_plants tag names
            new BushBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50092_ = register("wheat", // WHEAT: a vanilla crop
            new CropBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50746_ = register("oak_sapling", // OAK_SAPLING: a vanilla sapling (#saplings)
            new BushBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50493_ = register("dirt", new Block(solid(0.5F, 0.5F))); // DIRT
    public static final Block f_50440_ = register("grass_block", new Block(solid(0.6F, 0.6F))); // GRASS_BLOCK
    public static final Block f_50093_ = register("farmland", new Block(solid(0.6F, 0.6F))); // FARMLAND
    public static final Block f_50087_ = register("chest", new ChestBlock(solid(2.5F, 2.5F))); // CHEST
    public static final Block f_152555_ = register("polished_deepslate", new Block(solid(3.5F, 6.0F))); // a vanilla floor block (stand-in id)

    private static BlockBehaviour.Properties air() {
        return BlockBehaviour.Properties.m_284310_().m_60910_().m_222994_();
    }

    private static BlockBehaviour.Properties solid(float hardness, float resistance) {
        return BlockBehaviour.Properties.m_284310_().m_60913_(hardness, resistance);
    }

    private static <T extends Block> T register(String name, T block) {
        return Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation("minecraft", name), block);
    }
}
