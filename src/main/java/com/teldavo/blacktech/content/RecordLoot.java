/*
 * Adds one random item from a configured list to loot that passes the modifier's conditions. The
 * codec reads the usual conditions plus a `discs` list of item ids. The codec is registered as
 * `music_discs` through a deferred register that `register` must attach to the mod event bus.
 */
package com.teldavo.blacktech.content;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class RecordLoot extends LootModifier {
    /**
     * Memoized, so the codec is built once on first use and shared by registration and `codec()`.
     */
    public static final Supplier<Codec<RecordLoot>> CODEC = Suppliers.memoize(
            () -> RecordCodecBuilder.create(instance -> codecStart(instance)
                    .and(ForgeRegistries.ITEMS.getCodec().listOf().fieldOf("discs")
                            .forGetter(loot -> loot.discs))
                    .apply(instance, RecordLoot::new)));

    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> MODIFIERS =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS,
                    "teldavo_black_tech");
    public static final RegistryObject<Codec<RecordLoot>> MUSIC_DISCS =
            MODIFIERS.register("music_discs", CODEC);

    private final List<Item> discs;

    public RecordLoot(LootItemCondition[] conditions, List<Item> discs) {
        super(conditions);
        // Stored as an unmodifiable copy, so later changes to the caller's list have no effect.
        this.discs = List.copyOf(discs);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // An empty list leaves the loot unchanged, since the bound passed to the random pick must
        // be positive.
        if (discs.isEmpty()) return generatedLoot;
        // Picks a uniform index below the list size. For example, with 3 discs it picks 0, 1 or 2
        // and adds one of that item.
        generatedLoot.add(new ItemStack(discs.get(context.m_230907_().m_188503_(discs.size()))));
        return generatedLoot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }

    public static void register(IEventBus modBus) {
        // Attaches the serializer register to the mod bus; it must run during mod setup for
        // `MUSIC_DISCS` to resolve.
        MODIFIERS.register(modBus);
    }
}
