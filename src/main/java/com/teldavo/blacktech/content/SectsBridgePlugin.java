/*
 * Serves as a Mixin config plugin that decides once, in onLoad, and gives that same answer to
 * every shouldApplyMixin, so either all of this config's mixins apply or none do. It bridges only
 * when the sects mod is in Forge's loading mod list and the CLAIM system property is unset or
 * empty. It then writes its own id into that property, so any later check through shouldBridge
 * sees the claim and stands down. The other plugin hooks do nothing, and they return null where a
 * value is asked for.
 */
package com.teldavo.blacktech.content;

import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.LoadingModList;

import org.apache.logging.log4j.LogManager;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Decides, once, whether the bridge is asked for. */
public final class SectsBridgePlugin implements IMixinConfigPlugin {
    /** System property naming the mod that holds the bridge. */
    public static final String CLAIM = "teldavo.sects.bridge";

    static final String SELF = "teldavo_black_tech";

    /**
     * Stays false until onLoad sets it, and is only read by shouldApplyMixin.
     */
    private boolean apply;

    @Override
    public void onLoad(String mixinPackage) {
        boolean present;
        try {
            LoadingModList mods = FMLLoader.getLoadingModList();
            present = mods != null && mods.getModFileById(SectsBridge.SECTS) != null;
        } catch (Throwable unreadable) {
            // Mod list unreadable: treat sects as absent.
            present = false;
        }
        apply = SectsBridge.Rules.shouldBridge(present, System.getProperty(CLAIM));
        if (apply) {
            // Setting the property is what makes later shouldBridge calls, here or in another mod
            // reading CLAIM, return false.
            System.setProperty(CLAIM, SELF);
            LogManager.getLogger(SELF).info("[{}] Teldavo Sects & Beast Tides is installed: "
                    + "what it asks of the cultivation mod and no longer finds is answered here.", SELF);
        }
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return apply;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {
    }
}
