/*
 * Client-side mod-bus hooks for the compressed item. Its baked inventory model is wrapped so the
 * overrides resolve to the model of the held item, its tint is passed on to the held item's colour
 * handler, and a tier corner frame is drawn over it in item slots. Each hook does nothing when the
 * item or its model is absent. CompressedItem.held and CompressedItem.tier supply the per-stack
 * data the hooks read.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechDense;
import com.teldavo.blacktech.content.CompressRules;
import com.teldavo.blacktech.content.CompressedItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 压缩物的客户端注册：模型换成内物的模型，颜色沿用内物，物品格上加层级角框。
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CompressedClient {

    private CompressedClient() { }

    private static final ResourceLocation FRAMES = new ResourceLocation(
            "teldavo_black_tech", "textures/gui/compressed_frames.png");
    /**
     * FRAMES is read as a strip 160 wide and 16 high holding one 16-pixel frame per tier.
     */
    private static final int FRAME = 16;
    /// 角框画在物品之上。
    private static final float FRAME_Z = 190F;

    @SubscribeEvent
    public static void onCompressedModels(ModelEvent.ModifyBakingResult event) {
        ModelResourceLocation where = new ModelResourceLocation(
                new ResourceLocation("teldavo_black_tech", "compressed"), "inventory");
        BakedModel own = event.getModels().get(where);
        // The model is replaced only if this key was baked; the wrapper keeps the original as its
        // fallback.
        if (own != null) event.getModels().put(where, new HeldModel(own));
    }

    @SubscribeEvent
    public static void onCompressedColours(RegisterColorHandlersEvent.Item event) {
        if (!BlackTechDense.COMPRESSED.isPresent()) return;
        // layer is passed straight through, so each tint layer of the held item keeps its own
        // colour.
        event.register((stack, layer) -> {
            ItemStack inside = CompressedItem.held(stack);
            // 空时不着色。
            return inside.m_41619_() ? 0xFFFFFFFF
                    : event.getItemColors().m_92676_(inside, layer);
        }, new ItemLike[]{(ItemLike) BlackTechDense.COMPRESSED.get()});
    }

    @SubscribeEvent
    public static void onCompressedFrames(RegisterItemDecorationsEvent event) {
        if (BlackTechDense.COMPRESSED.isPresent()) {
            event.register((ItemLike) BlackTechDense.COMPRESSED.get(), CompressedClient::frame);
        }
    }

    private static boolean frame(GuiGraphics graphics, Font font, ItemStack stack, int x, int y) {
        int tier = CompressedItem.tier(stack);
        // Returns false for tiers outside CompressRules and draws nothing.
        if (!CompressRules.isTier(tier)) return false;
        // The pose is pushed and popped around the z lift so later slot drawing is not raised too.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0F, 0F, FRAME_Z);
        // Tier t samples u = (t − 1)·16, so tier 3 reads columns 32 to 47 of the strip.
        graphics.m_280163_(FRAMES, x, y, (tier - 1) * FRAME, 0F, FRAME, FRAME, 160, FRAME);
        graphics.m_280168_().m_85849_();
        return true;
    }

    /**
     * 包住压缩物模型，用覆写把显示换成内物的模型；内物为空或无模型时用原模型。
     */
    static final class HeldModel extends BakedModelWrapper<BakedModel> {

        /**
         * One overrides instance per wrapper, handed out for every stack.
         */
        private final ItemOverrides held = new ItemOverrides() {
            @Override
            public BakedModel m_173464_(BakedModel model, ItemStack stack,
                                        ClientLevel level, LivingEntity entity, int seed) {
                ItemStack inside = CompressedItem.held(stack);
                // An empty held stack, or a null model for it, falls back to originalModel.
                if (inside.m_41619_()) return originalModel;
                BakedModel shown = Minecraft.m_91087_().m_91291_()
                        .m_174264_(inside, level, entity, seed);
                return shown == null ? originalModel : shown;
            }
        };

        HeldModel(BakedModel own) {
            super(own);
        }

        @Override
        public ItemOverrides m_7343_() {
            return held;
        }
    }
}
