// Stand-in for Forge's `LoadingModList` (host): mod files found before mods load; answers from ModList's marks.
package net.minecraftforge.fml.loading;

import net.minecraftforge.fml.ModList;

public class LoadingModList {
    /** The mod file holding this mod id, or null when it is not there. */
    public ModFileInfo getModFileById(String modId) {
        return ModList.get().isLoaded(modId) ? new ModFileInfo(modId) : null;
    }

    public static final class ModFileInfo {
        private final String modId;

        public ModFileInfo(String modId) {
            this.modId = modId;
        }

        public String moduleName() {
            return modId;
        }
    }
}
