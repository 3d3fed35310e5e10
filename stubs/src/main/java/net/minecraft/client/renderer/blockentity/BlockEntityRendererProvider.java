// Stand-in for Minecraft's `BlockEntityRendererProvider` (host): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Builds a block entity renderer from the client's render context. */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> m_173570_(Context context); // create

    /** What a renderer may take from the client when it is built. */
    class Context {
        private final BlockRenderDispatcher blocks;
        private final ItemRenderer items;
        private final EntityModelSet models;
        private final Font font;

        public Context(BlockRenderDispatcher blocks, ItemRenderer items, EntityModelSet models, Font font) {
            this.blocks = blocks;
            this.items = items;
            this.models = models;
            this.font = font;
        }

        /** The context over the client's own parts. */
        public static Context of(Minecraft minecraft) {
            return new Context(minecraft.m_91289_(), minecraft.m_91291_(), minecraft.m_167973_(), minecraft.f_91062_);
        }

        public BlockRenderDispatcher m_173584_() { return blocks; } // getBlockRenderDispatcher

        public ItemRenderer m_234447_() { return items; } // getItemRenderer

        public EntityModelSet m_173585_() { return models; } // getModelSet

        public ModelPart m_173582_(ModelLayerLocation layer) { return models.m_171103_(layer); } // bakeLayer

        public Font m_173586_() { return font; } // getFont
    }
}
