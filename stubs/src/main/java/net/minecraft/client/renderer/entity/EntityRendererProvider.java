// Stand-in for Minecraft's `EntityRendererProvider` (host): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.entity.Entity;

/** Builds an entity renderer from the client's render context. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context); // create

    /** What a renderer may take from the client when it is built. */
    class Context {
        private final ItemRenderer items;
        private final BlockRenderDispatcher blocks;
        private final EntityModelSet models;
        private final Font font;

        public Context(ItemRenderer items, BlockRenderDispatcher blocks, EntityModelSet models, Font font) {
            this.items = items;
            this.blocks = blocks;
            this.models = models;
            this.font = font;
        }

        /** The context over the client's own parts. */
        public static Context of(Minecraft minecraft) {
            return new Context(minecraft.m_91291_(), minecraft.m_91289_(), minecraft.m_167973_(), minecraft.f_91062_);
        }

        public ItemRenderer m_174025_() { return items; } // getItemRenderer

        public BlockRenderDispatcher m_234597_() { return blocks; } // getBlockRenderDispatcher

        public EntityModelSet m_174027_() { return models; } // getModelSet

        public ModelPart m_174023_(ModelLayerLocation layer) { return models.m_171103_(layer); } // bakeLayer

        public Font m_174028_() { return font; } // getFont
    }
}
