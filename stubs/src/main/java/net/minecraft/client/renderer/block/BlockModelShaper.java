// Stand-in for Minecraft's `BlockModelShaper` (host): only the members this mod calls.
package net.minecraft.client.renderer.block;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Finds the baked model of each block state. */
public class BlockModelShaper {
    private final ModelManager models;

    public BlockModelShaper(ModelManager models) {
        this.models = models;
    }

    public BakedModel m_110893_(BlockState state) { // getBlockModel
        return models.m_119422_(m_110895_(state));
    }

    public ModelManager m_110881_() { // getModelManager
        return models;
    }

    /** A state's model id: the block's id with its properties as the variant ("facing=north,lit=false"). */
    public static ModelResourceLocation m_110895_(BlockState state) { // stateToModelLocation
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        Map<String, String> values = new TreeMap<>();
        for (Property<?> property : state.m_61147_()) values.put(property.m_61708_(), valueName(state, property));
        StringBuilder variant = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (variant.length() > 0) variant.append(',');
            variant.append(e.getKey()).append('=').append(e.getValue());
        }
        return new ModelResourceLocation(id, variant.toString());
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.m_6940_(state.m_61143_(property));
    }
}
