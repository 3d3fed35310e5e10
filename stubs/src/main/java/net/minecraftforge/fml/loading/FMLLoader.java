// Stand-in for Forge's `FMLLoader` (host): the list of mods found at loading and the side.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLLoader {
    private static final LoadingModList LOADING = new LoadingModList();

    public static LoadingModList getLoadingModList() {
        return LOADING;
    }

    public static Dist getDist() {
        return FMLEnvironment.dist;
    }

    public static boolean isProduction() {
        return FMLEnvironment.production;
    }
}
