// Stand-in for Minecraft's `ItemOverrides` (host): only the members this mod calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Picks the model an item stack shows; the plain one keeps the model it is given. */
public class ItemOverrides {
    public static final ItemOverrides f_111734_ = new ItemOverrides(); // EMPTY

    public ItemOverrides() {
    }

    public BakedModel m_173464_(BakedModel model, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) { // resolve
        return model;
    }
}
