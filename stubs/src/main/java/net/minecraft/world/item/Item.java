// Stand-in for Minecraft's `Item` (host): only the members this mod calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

/** An item kind: stack size, durability, rarity and the use hooks subclasses override. */
public class Item implements ItemLike {
    /**
     * BY_BLOCK: the item of each block. Block items put themselves in through registerBlocks; a
     * lookup that misses first lets every block item registered since the last miss do so.
     */
    public static final Map<Block, Item> f_41373_ = new HashMap<>() {
        private int seen;

        // On a miss this stub scans the item registry for block items added since its last scan,
        // lets them register, then retries; Minecraft's map is a plain HashMap filled as each
        // block item is registered.
        @Override
        public Item get(Object block) {
            Item found = super.get(block);
            if (found != null) return found;
            java.util.List<Item> all = new java.util.ArrayList<>();
            BuiltInRegistries.f_257033_.forEach(all::add);
            if (all.size() == seen) return null;
            for (int i = seen; i < all.size(); i++) if (all.get(i) instanceof BlockItem b) b.m_6192_(this, b);
            seen = all.size();
            return super.get(block);
        }
    };

    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final boolean fireResistant;
    private final Item craftingRemainingItem;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.fireResistant = properties.fireResistant;
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    @Override
    public Item m_5456_() { return this; } // asItem

    public static int m_41393_(Item item) { // getId
        return item == null ? 0 : BuiltInRegistries.f_257033_.m_7447_(item);
    }

    /** The block the player looks at within reach (ClipContext.Fluid says whether fluids stop the look). */
    protected static net.minecraft.world.phys.BlockHitResult m_41435_(Level level, Player player, net.minecraft.world.level.ClipContext.Fluid fluid) { // getPlayerPOVHitResult
        net.minecraft.world.phys.Vec3 eye = player.m_146892_();
        net.minecraft.world.phys.Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(player.getBlockReach()));
        return level.m_45547_(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE, fluid, player));
    }

    public int m_41459_() { return maxStackSize; } // getMaxStackSize

    public int m_41462_() { return maxDamage; } // getMaxDamage

    public boolean m_41465_() { return maxDamage > 0; } // canBeDepleted

    public boolean m_41475_() { return fireResistant; } // isFireResistant

    public Item m_41469_() { return craftingRemainingItem; } // getCraftingRemainingItem

    public boolean m_41470_() { return craftingRemainingItem != null; } // hasCraftingRemainingItem

    public boolean hasCraftingRemainingItem(ItemStack stack) { return m_41470_(); } // Forge

    public ItemStack getCraftingRemainingItem(ItemStack stack) { // Forge
        return craftingRemainingItem == null ? ItemStack.f_41583_ : new ItemStack(craftingRemainingItem);
    }

    /**
     * The stack is ignored in this stub, while Minecraft raises an enchanted stack's rarity, so
     * common or uncommon becomes rare.
     */
    public Rarity m_41460_(ItemStack stack) { // getRarity
        return rarity;
    }

    public String m_5524_() { // getDescriptionId
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        if (id == null) return "item.minecraft.unregistered";
        return "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public String m_5671_(ItemStack stack) { return m_5524_(); } // getDescriptionId(stack)

    public String m_41467_(ItemStack stack) { return m_5671_(stack); } // getDescriptionId (final form)

    public Component m_7626_(ItemStack stack) { // getName
        return Component.m_237115_(m_5671_(stack));
    }

    public Component m_41466_() { // getDescription
        return Component.m_237115_(m_5524_());
    }

    public ItemStack m_7968_() { return new ItemStack(this); } // getDefaultInstance

    // ---- hooks subclasses override ----

    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {} // appendHoverText

    /**
     * Always passes here, while Minecraft's use starts eating when the item is edible.
     */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { // use
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; } // useOn

    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) { // Forge
        return InteractionResult.PASS;
    }

    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { // interactLivingEntity
        return InteractionResult.PASS;
    }

    public void m_7836_(ItemStack stack, Level level, Player player) {} // onCraftedBy

    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) { return stack; } // finishUsingItem

    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {} // inventoryTick

    public void m_142023_(ItemEntity entity) {} // onDestroyed

    /**
     * Always false in this stub, while Minecraft makes an enchanted stack glint.
     */
    public boolean m_5812_(ItemStack stack) { return false; } // isFoil

    public float m_8102_(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) { return 1.0F; } // getDestroySpeed

    public boolean m_142522_(ItemStack stack) { return stack.m_41768_(); } // isBarVisible

    public int m_142158_(ItemStack stack) { // getBarWidth
        int max = stack.m_41776_();
        return max <= 0 ? 13 : Math.round(13.0F - stack.m_41773_() * 13.0F / max);
    }

    /**
     * A fixed green in this stub, while Minecraft shades the bar from green to red as the stack's
     * damage grows.
     */
    public int m_142159_(ItemStack stack) { return 0x55FF55; } // getBarColor

    public boolean m_142095_() { return true; } // canFitInsideContainerItems

    public int getBurnTime(ItemStack stack, RecipeType<?> recipeType) { return -1; } // Forge: -1 = vanilla value

    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) { // getDefaultAttributeModifiers
        return ImmutableMultimap.of();
    }

    /** Forge: the attribute modifiers the stack gives its wearer/holder in the slot. */
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return m_7167_(slot);
    }

    public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) { return null; } // Forge

    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) { // Forge
        return amount;
    }

    public boolean canPerformAction(ItemStack stack, net.minecraftforge.common.ToolAction action) { return false; } // Forge

    public boolean canElytraFly(ItemStack stack, LivingEntity entity) { return false; } // Forge

    public boolean elytraFlightTick(ItemStack stack, LivingEntity entity, int flightTicks) { return false; } // Forge

    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) { return null; } // Forge

    public void initializeClient(Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {} // Forge

    @Override
    public String toString() {
        // This gives the full namespaced id, while Minecraft's Item.toString gives only the id's
        // path.
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? super.toString() : id.toString();
    }

    /** Builder of an item's fixed traits. */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        Item craftingRemainingItem;

        public Properties m_41487_(int size) { // stacksTo
            this.maxStackSize = size;
            return this;
        }

        public Properties m_41499_(int damage) { // durability
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties m_41503_(int damage) { // defaultDurability
            return maxDamage == 0 ? m_41499_(damage) : this;
        }

        public Properties m_41495_(Item remainder) { // craftRemainder
            this.craftingRemainingItem = remainder;
            return this;
        }

        public Properties m_41497_(Rarity rarity) { // rarity
            this.rarity = rarity;
            return this;
        }

        public Properties m_41486_() { // fireResistant
            this.fireResistant = true;
            return this;
        }
    }
}
