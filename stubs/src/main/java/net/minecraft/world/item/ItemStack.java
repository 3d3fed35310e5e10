// Stand-in for Minecraft's `ItemStack` (host): only the members this mod calls.
package net.minecraft.world.item;

import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

/** An item, a count and an optional NBT tag. The empty stack is the shared {@link #f_41583_}. */
public final class ItemStack implements ICapabilityProvider {
    public static final ItemStack f_41583_ = new ItemStack((Item) null); // EMPTY

    private final Item item;
    private int count;
    private CompoundTag tag;
    private ICapabilityProvider capabilities;
    private boolean capabilitiesMade;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public ItemStack(ItemLike item, int count, CompoundTag tag) {
        this(item, count);
        this.tag = tag;
    }

    public boolean m_41619_() { // isEmpty
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() { // getItem
        return m_41619_() ? Items.f_41852_ : item;
    }

    public int m_41613_() { return m_41619_() ? 0 : count; } // getCount

    public void m_41764_(int count) { // setCount
        if (this == f_41583_) return;
        this.count = count;
    }

    public void m_41769_(int amount) { m_41764_(count + amount); } // grow

    public void m_41774_(int amount) { m_41764_(count - amount); } // shrink

    public ItemStack m_41620_(int amount) { // split
        int taken = Math.min(amount, m_41613_());
        ItemStack part = m_255036_(taken);
        m_41774_(taken);
        return part;
    }

    public ItemStack m_41777_() { // copy
        if (m_41619_()) return f_41583_;
        return new ItemStack(item, count, copyTag(tag));
    }

    public ItemStack m_255036_(int count) { // copyWithCount
        if (m_41619_() || count <= 0) return f_41583_;
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    public int m_41741_() { return m_41720_().m_41459_(); } // getMaxStackSize

    public boolean m_41753_() { // isStackable
        return m_41741_() > 1 && (!m_41763_() || !m_41768_());
    }

    public boolean m_150930_(Item other) { return m_41720_() == other; } // is(item)

    public boolean m_204117_(TagKey<Item> key) { // is(tag)
        return !m_41619_() && BuiltInRegistries.f_257033_.tagged(key).contains(m_41720_());
    }

    public Stream<TagKey<Item>> m_204131_() { // getTags
        return BuiltInRegistries.f_257033_.tagsOf(m_41720_());
    }

    /** Forge: the capabilities the item gives this stack (from Item.initCapabilities, made once). */
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, net.minecraft.core.Direction side) {
        if (m_41619_()) return LazyOptional.empty();
        if (!capabilitiesMade) {
            capabilitiesMade = true;
            // Passes null capability NBT and fires no attach event, so only the item's own
            // provider counts; Forge's stack also collects providers that mods attach.
            capabilities = item.initCapabilities(this, null);
        }
        return capabilities == null ? LazyOptional.empty() : capabilities.getCapability(cap, side);
    }

    /** Forge: whether the item leaves something behind when used in crafting (a bucket, ...). */
    public boolean hasCraftingRemainingItem() { return m_41720_().hasCraftingRemainingItem(this); }

    /** Forge: what the item leaves behind when used in crafting. */
    public ItemStack getCraftingRemainingItem() { return m_41720_().getCraftingRemainingItem(this); }

    /** Forge: the attribute modifiers this stack gives in the slot. */
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> getAttributeModifiers(net.minecraft.world.entity.EquipmentSlot slot) {
        return m_41619_() ? com.google.common.collect.ImmutableMultimap.of() : m_41720_().getAttributeModifiers(slot, this);
    }

    /** Forge: whether the item can do the tool action (dig with a pickaxe, ...). */
    public boolean canPerformAction(net.minecraftforge.common.ToolAction action) {
        return !m_41619_() && m_41720_().canPerformAction(this, action);
    }

    // ---- NBT ----

    public boolean m_41782_() { return !m_41619_() && tag != null && !tagEmpty(tag); } // hasTag

    public CompoundTag m_41783_() { return tag; } // getTag

    /**
     * Minecraft's setTag also re-clamps damage for depletable items and runs the item's
     * verifyTagAfterLoad; this stub only stores the tag.
     */
    public void m_41751_(CompoundTag tag) { this.tag = tag; } // setTag

    public CompoundTag m_41784_() { // getOrCreateTag
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void m_41749_(String key) { // removeTagKey
        if (tag != null && tag.m_128441_(key)) {
            tag.m_128473_(key);
            if (tagEmpty(tag)) tag = null;
        }
    }

    public CompoundTag m_41737_(String key) { // getTagElement
        // Minecraft returns null unless the key holds a compound; this stub checks only that the
        // key exists.
        return tag != null && tag.m_128441_(key) ? tag.m_128469_(key) : null;
    }

    public CompoundTag m_41698_(String key) { // getOrCreateTagElement
        CompoundTag inner = m_41737_(key);
        if (inner == null) {
            inner = new CompoundTag();
            m_41784_().m_128365_(key, inner);
        }
        return inner;
    }

    public void m_41700_(String key, net.minecraft.nbt.Tag value) { // addTagElement
        m_41784_().m_128365_(key, value);
    }

    /** Writes id, Count and tag into the given compound and returns it. */
    public CompoundTag m_41739_(CompoundTag out) { // save
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    public static ItemStack m_41712_(CompoundTag in) { // of
        // Minecraft catches a runtime error here and returns the empty stack; this stub lets it
        // propagate.
        Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(in.m_128461_("id")));
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack stack = new ItemStack(item, in.m_128445_("Count"));
        if (in.m_128425_("tag", 10)) stack.tag = in.m_128469_("tag").m_6426_();
        return stack;
    }

    private static CompoundTag copyTag(CompoundTag tag) {
        return tag == null ? null : tag.m_6426_();
    }

    private static boolean tagEmpty(CompoundTag tag) {
        return tag.m_128456_();
    }

    // ---- damage ----

    public boolean m_41763_() { return !m_41619_() && m_41720_().m_41462_() > 0; } // isDamageableItem

    public int m_41773_() { // getDamageValue
        // Reads the Damage tag directly, skipping the item's damage hooks that Forge routes
        // getDamageValue, setDamageValue and getMaxDamage through.
        return tag == null ? 0 : Math.max(0, tag.m_128451_("Damage"));
    }

    public void m_41721_(int damage) { // setDamageValue
        m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    public boolean m_41768_() { return m_41763_() && m_41773_() > 0; } // isDamaged

    public int m_41776_() { return m_41720_().m_41462_(); } // getMaxDamage

    // ---- names ----

    public Component m_41786_() { // getHoverName
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128441_("Name")) {
            Component named = Component.Serializer.m_130701_(display.m_128461_("Name"));
            if (named != null) return named;
        }
        return m_41720_().m_7626_(this);
    }

    public ItemStack m_41714_(Component name) { // setHoverName
        CompoundTag display = m_41698_("display");
        if (name == null) display.m_128473_("Name");
        else display.m_128359_("Name", Component.Serializer.m_130703_(name));
        return this;
    }

    public boolean m_41788_() { // hasCustomHoverName
        CompoundTag display = m_41737_("display");
        return display != null && display.m_128441_("Name");
    }

    public String m_41778_() { return m_41720_().m_5671_(this); } // getDescriptionId

    public MutableComponent m_41611_() { // getDisplayName
        // Minecraft italicises a custom name and adds rarity colour and an item hover event; this
        // stub gives plain brackets.
        return Component.m_237113_("[").m_7220_(m_41786_()).m_130946_("]");
    }

    public Rarity m_41791_() { return m_41720_().m_41460_(this); } // getRarity

    public boolean m_41790_() { return m_41720_().m_5812_(this); } // hasFoil

    // ---- comparison ----

    public static boolean m_41656_(ItemStack a, ItemStack b) { // isSameItem
        return a.m_41720_() == b.m_41720_();
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) { // isSameItemSameTags
        if (a.m_41720_() != b.m_41720_()) return false;
        if (a.m_41619_() && b.m_41619_()) return true;
        // Here an empty tag counts as none and capabilities are not compared; Minecraft compares
        // the raw tags and Forge also checks capability compatibility.
        CompoundTag ta = a.m_41782_() ? a.tag : null;
        CompoundTag tb = b.m_41782_() ? b.tag : null;
        return java.util.Objects.equals(ta, tb);
    }

    public static boolean m_41728_(ItemStack a, ItemStack b) { // matches: same item, tags and count
        if (a.m_41619_() && b.m_41619_()) return true;
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + (m_41619_() ? "air" : String.valueOf(item));
    }
}
