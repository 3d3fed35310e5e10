// Stand-in for Forge's `FMLEnvironment` (host): the physical side the game runs as (set by the start).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;
}
