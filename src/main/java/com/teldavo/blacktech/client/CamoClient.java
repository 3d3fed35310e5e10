/*
 * Hooks camouflage into the client at three points. When models are baked, every state of each
 * camouflage-capable block of this mod has its model replaced by a CamoModel; when colour handlers
 * are registered, the same blocks get colour as their tint source; at setup the looks window is
 * bound if its menu exists. wearers() is the single list that both the model and the colour step
 * work from, rebuilt from the block registry each time. The tint index 1000 answered in colour is
 * the one CamoModel.painted stamps onto painted quads.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechCamo;
import com.teldavo.blacktech.content.Camo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The camo model wrapping, the camo block colours and the looks window.
 *
 * <h2>The wrap</h2>
 * <p>Every state of a camo block gets its baked model wrapped in a {@link CamoModel}.</p>
 *
 * <h2>The colours</h2>
 * <p>A painted piece is tinted with its paint colour (tint {@code 1000}), a worn block is
 * tinted the way that block tints itself, and anything else is plain white.</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class CamoClient {

    private CamoClient() {}

    /** Every block of this mod that can wear a camouflage. */
    static List<Block> wearers() {
        // Scans the whole block registry on every call, keeping blocks whose key's
        // m_135782_().m_135827_() equals this mod's id and that implement Camo.Wears; blocks of
        // other mods are never included.
        final List<Block> out = new ArrayList<>();
        for (final var entry : ForgeRegistries.BLOCKS.getEntries()) {
            if ("teldavo_black_tech".equals(entry.getKey().m_135782_().m_135827_())
                    && entry.getValue() instanceof Camo.Wears) {
                out.add(entry.getValue());
            }
        }
        return out;
    }

    /** Every camo block state's model, wrapped. */
    @SubscribeEvent
    public static void onWrapCamoModels(final ModelEvent.ModifyBakingResult event) {
        final Map<ResourceLocation, net.minecraft.client.resources.model.BakedModel> models
            = event.getModels();
        for (final Block block : wearers()) {
            // Every state that the block's m_49965_ lists, so each variant's own model is wrapped
            // and not only the default one.
            for (final net.minecraft.world.level.block.state.BlockState state
                    : block.m_49965_().m_61056_()) {
                final ModelResourceLocation at = BlockModelShaper.m_110895_(state);
                // A state with no baked model entry is skipped rather than given a wrapper around
                // nothing.
                final net.minecraft.client.resources.model.BakedModel model = models.get(at);
                if (model != null && !(model instanceof CamoModel)) {
                    // A model that is already wrapped is not wrapped a second time.
                    models.put(at, new CamoModel(model));
                }
            }
        }
    }

    @SubscribeEvent
    public static void onCamoBlockColours(final RegisterColorHandlersEvent.Block event) {
        final List<Block> blocks = wearers();
        // With no camouflage blocks there is nothing to register the handler for, so registration
        // is skipped.
        if (!blocks.isEmpty()) {
            event.register(CamoClient::colour, blocks.toArray(Block[]::new));
        }
    }

    /** The looks window, bound only when {@link BlackTechCamo#registered()} says so. */
    @SubscribeEvent
    public static void onCamoWindows(final FMLClientSetupEvent event) {
        if (!BlackTechCamo.registered()) {
            return;
        }
        // Queued to run on the main thread, and reached only once the check above passed.
        event.enqueueWork(() -> MenuScreens.m_96206_(BlackTechCamo.LOOKS_MENU.get(),
            (menu, inventory, title) -> new CamoWindow(menu, inventory, title)));
    }

    /** The tint of a camo block: its paint, the worn block's own tint, or white. */
    @SuppressWarnings("null")
    static int colour(final net.minecraft.world.level.block.state.BlockState state,
            final BlockAndTintGetter level, final BlockPos pos, final int tint) {
        if (level == null || pos == null) {
            // Item rendering asks too — and an item is never camouflaged.
            return -1;
        }
        // A position with no block entity, or one that is not a Camo.Wearer, is left untinted with
        // -1.
        if (!(level.m_7702_(pos) instanceof Camo.Wearer wearer)) {
            return -1;
        }
        // shown() is the look currently displayed, and it decides every answer below.
        final Camo.Look look = wearer.dress().shown();
        // Tint 1000 comes only from quads retinted by CamoModel.painted; a piece painted with
        // colour c answers c, an unpainted one -1.
        if (tint == 1000) {
            return look.painted() ? look.colour() : -1;
        }
        if (look.wears()) {
            // The worn block's own answer to its own tint.
            return Minecraft.m_91087_().m_91298_()
                .m_92577_(look.worn(), level, pos, tint);
        }
        // A painted piece wearing nothing, asked for tint 0, ends here with -1.
        return -1;
    }
}
