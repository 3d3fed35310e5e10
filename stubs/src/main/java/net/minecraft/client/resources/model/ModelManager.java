// Stand-in for Minecraft's `ModelManager` (host): only the members this mod calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/** The baked models by id; anything not baked answers the missing model. */
public class ModelManager {
    private final Map<ResourceLocation, BakedModel> models = new HashMap<>();
    private final BakedModel missing = SimpleBakedModel.empty(
            new TextureAtlasSprite(new ResourceLocation("minecraft", "textures/atlas/blocks.png"),
                    new ResourceLocation("minecraft", "missingno")));

    public BakedModel m_119409_() { // getMissingModel
        return missing;
    }

    public BakedModel m_119422_(ModelResourceLocation location) { // getModel
        return models.getOrDefault(location, missing);
    }

    /** Forge: a model by plain id. */
    public BakedModel getModel(ResourceLocation location) {
        return models.getOrDefault(location, missing);
    }

    /** The baked models, which the host's model bake events fill and change. */
    public Map<ResourceLocation, BakedModel> models() {
        return models;
    }
}
