/*
 * Registers two custom recipe types and four recipe serializers for the mod; register must attach
 * both deferred registers to the mod event bus during mod construction.
 */
package com.teldavo.blacktech.content;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Recipe types and serializers. */
public final class BlackTechRecipes {

    private BlackTechRecipes() {
    }

    public static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.RECIPE_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "teldavo_black_tech");

    /**
     * The id given to RecipeType.simple matches the registry name, so the type's string form reads
     * teldavo_black_tech:star_forging.
     */
    public static final RegistryObject<RecipeType<StarForgeRecipe>> STAR_FORGING =
            TYPES.register("star_forging", () -> RecipeType.simple(
                    new ResourceLocation("teldavo_black_tech", "star_forging")));

    /**
     * Recipe data names this serializer by its registry name; it shares "star_forging" with the
     * type because the two sit in separate registries.
     */
    public static final RegistryObject<RecipeSerializer<StarForgeRecipe>> STAR_FORGING_SERIALIZER =
            SERIALIZERS.register("star_forging", StarForgeRecipe.Serializer::new);

    public static final RegistryObject<RecipeType<SumeruRecipe>> SUMERU_CRAFTING =
            TYPES.register("sumeru_crafting", () -> RecipeType.simple(
                    new ResourceLocation("teldavo_black_tech", "sumeru_crafting")));

    public static final RegistryObject<RecipeSerializer<SumeruRecipe>> SUMERU_CRAFTING_SERIALIZER =
            SERIALIZERS.register("sumeru_crafting", SumeruRecipe.Serializer::new);

    /**
     * Void pair and void print get serializers only; no recipe type is registered for them here.
     */
    public static final RegistryObject<RecipeSerializer<VoidPairRecipe>> VOID_PAIR_SERIALIZER =
            SERIALIZERS.register("void_pair", VoidPairRecipe.Serializer::new);

    /**
     * SimpleCraftingRecipeSerializer builds each recipe from the VoidPrintRecipe constructor, so
     * the recipe data carries no ingredients or result; its behaviour lives in VoidPrintRecipe.
     */
    public static final RegistryObject<RecipeSerializer<VoidPrintRecipe>> VOID_PRINT_SERIALIZER =
            SERIALIZERS.register("void_print", () -> new SimpleCraftingRecipeSerializer<>(VoidPrintRecipe::new));

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        SERIALIZERS.register(modBus);
    }
}
