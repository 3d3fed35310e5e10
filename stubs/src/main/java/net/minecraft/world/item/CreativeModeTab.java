// Stand-in for Minecraft's `CreativeModeTab` (host): only the members this mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** A creative inventory tab: title, icon and the items its generator lists. */
public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ItemStack> displayItems = new ArrayList<>();

    CreativeModeTab(Component displayName, Supplier<ItemStack> iconGenerator, DisplayItemsGenerator displayItemsGenerator) {
        this.displayName = displayName;
        this.iconGenerator = iconGenerator;
        this.displayItemsGenerator = displayItemsGenerator;
    }

    /** Forge: a builder with Forge's defaults. */
    public static Builder builder() { return new Builder(); }

    public Component m_40786_() { return displayName; } // getDisplayName

    public ItemStack m_40787_() { return iconGenerator.get(); } // getIconItem

    /** Runs the tab's generator and keeps what it lists. */
    public void m_269498_(ItemDisplayParameters parameters) { // buildContents
        displayItems.clear();
        displayItemsGenerator.m_257865_(parameters, (stack, visibility) -> displayItems.add(stack));
    }

    public Collection<ItemStack> m_261235_() { return List.copyOf(displayItems); } // getDisplayItems

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS,
        PARENT_TAB_ONLY,
        SEARCH_TAB_ONLY
    }

    /** Where a tab's items are listed. */
    public interface Output {
        void m_246267_(ItemStack stack, TabVisibility visibility); // accept(stack, visibility)

        default void m_246342_(ItemStack stack) { m_246267_(stack, TabVisibility.PARENT_AND_SEARCH_TABS); } // accept(stack)

        default void m_246326_(ItemLike item) { m_246342_(new ItemStack(item)); } // accept(item)

        default void m_246233_(ItemLike item, TabVisibility visibility) { m_246267_(new ItemStack(item), visibility); } // accept(item, visibility)

        default void m_246601_(Collection<ItemStack> stacks) { stacks.forEach(this::m_246342_); } // acceptAll
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output); // accept
    }

    /** What the tab contents are built for (operator tabs shown or not). */
    public record ItemDisplayParameters(boolean f_268709_) { // hasPermissions
    }

    public static class Builder {
        private Component displayName = Component.m_237119_();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {};

        public Builder m_257941_(Component title) { // title
            this.displayName = title;
            return this;
        }

        public Builder m_257737_(Supplier<ItemStack> icon) { // icon
            this.iconGenerator = icon;
            return this;
        }

        public Builder m_257501_(DisplayItemsGenerator generator) { // displayItems
            this.displayItemsGenerator = generator;
            return this;
        }

        public CreativeModeTab m_257652_() { // build
            return new CreativeModeTab(displayName, iconGenerator, displayItemsGenerator);
        }
    }
}
