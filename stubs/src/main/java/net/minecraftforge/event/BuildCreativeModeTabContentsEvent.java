// Stand-in for Forge's `BuildCreativeModeTabContentsEvent` (host): mods fill a creative tab (mod bus, once per tab).
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey) {
        this.tab = tab;
        this.tabKey = tabKey;
    }

    public CreativeModeTab getTab() {
        return tab;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public void accept(Supplier<? extends ItemLike> item) {
        m_246326_(item.get());
    }

    public void accept(ItemLike item) {
        m_246326_(item);
    }

    public void accept(ItemStack stack) {
        m_246342_(stack);
    }

    public void m_246326_(ItemLike item) { // accept(ItemLike)
        m_246342_(new ItemStack(item));
    }

    public void m_246342_(ItemStack stack) { // accept(ItemStack)
        if (stack.m_41619_()) throw new IllegalArgumentException("Cannot add an empty stack to a creative tab");
        entries.add(stack);
    }

    /**
     * The visibility is ignored in this stub, unlike Forge, which uses it to choose the tab and
     * search lists for the stack.
     */
    public void m_246267_(ItemStack stack, CreativeModeTab.TabVisibility visibility) { // accept(ItemStack, TabVisibility)
        m_246342_(stack);
    }

    /** Host side: the stacks added, in order. */
    public List<ItemStack> getEntries() {
        return List.copyOf(entries);
    }
}
