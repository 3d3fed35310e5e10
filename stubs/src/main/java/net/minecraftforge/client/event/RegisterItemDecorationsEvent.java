// Stand-in for Forge's `RegisterItemDecorationsEvent` (host): mods add decorations drawn over item stacks in GUIs (mod bus).
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.client.IItemDecorator;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterItemDecorationsEvent extends Event implements IModBusEvent {
    private final Map<Item, List<IItemDecorator>> decorators = new LinkedHashMap<>();

    public void register(ItemLike itemLike, IItemDecorator decorator) {
        decorators.computeIfAbsent(itemLike.m_5456_(), i -> new ArrayList<>()).add(decorator);
    }

    /** Host side: the decorators of each item. */
    public Map<Item, List<IItemDecorator>> getDecorators() {
        return decorators;
    }
}
