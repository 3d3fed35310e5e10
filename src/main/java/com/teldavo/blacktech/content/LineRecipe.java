/*
 * Holds one line recipe and answers the machines' and menus' questions about it: which part a
 * stack fills, what a batch yields, and which recipes a level holds for a kind. Recipes are read
 * from JSON with checks on the machine kind, each part's count and the number of parts. Over the
 * network they travel in a fixed field order that the reader mirrors. The static queries always
 * list the level's recipes of this type sorted by id string, so a position in that list means the
 * same recipe for as long as the set of recipes is unchanged.
 */
package com.teldavo.blacktech.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.CraftingHelper;

/**
 * A line machine's recipe: the machine kind it runs on, one to four counted parts, a result, and the grade, heat and
 * alloy flag that decide which machine may run it and how long a batch takes.
 */
public class LineRecipe implements Recipe<Container> {
    /**
     * Used both as the sort key for all() and as the match in byId().
     */
    private final ResourceLocation id;
    private final String machine;
    private final List<Part> parts;
    private final ItemStack result;

    /** The least machine grade that may run this recipe. */
    private final int grade;
    private final int heat;
    private final boolean alloy;

    /** One part of a recipe: the stacks it accepts and how many of them a batch takes. */
    public record Part(Ingredient ingredient, int count) {}

    public LineRecipe(final ResourceLocation id, final String machine, final List<Part> parts,
                      final ItemStack result, final int grade, final int heat, final boolean alloy) {
        this.id = id;
        this.machine = machine;
        // List.copyOf takes an unmodifiable copy, so parts() can be handed out and later changes
        // to the caller's list never reach the recipe; it throws on a null part.
        this.parts = List.copyOf(parts);
        this.result = result;
        // Grade and heat are clamped to zero or more, so a grade of -2 is stored as 0 and no
        // reader of grade() or heat() sees a negative.
        this.grade = Math.max(0, grade);
        this.heat = Math.max(0, heat);
        this.alloy = alloy;
    }

    public String machine() { return machine; }

    public List<Part> parts() { return parts; }

    /** The count each part takes, in part order. */
    public int[] counts() {
        // Lines up index for index with the held array that LineRules.whole checks; for example,
        // parts taking 3 and 1 give [3, 1].
        final int[] counts = new int[parts.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = parts.get(i).count();
        }
        return counts;
    }

    public ItemStack result() { return result.m_41777_(); }

    public int grade() { return grade; }

    public int heat() { return heat; }

    public boolean alloy() { return alloy; }

    /** Which part a stack fills, -1 when none of them; the first matching part wins. */
    public int partOf(final ItemStack stack) {
        // Null and empty stacks fill no part.
        if (stack == null || stack.m_41619_()) return -1;
        for (int i = 0; i < parts.size(); i++) {
            // Parts are tested in order, so a stack accepted by both part 0 and part 2 always
            // counts as part 0.
            if (parts.get(i).ingredient().test(stack)) return i;
        }
        return -1;
    }

    public boolean takes(final ItemStack stack) {
        return partOf(stack) >= 0;
    }

    // ---------------------------------------------------------------------------------- vanilla's contract

    /** Matches when the container's first slot holds a stack of any part. */
    @Override
    public boolean m_5818_(final Container box, final Level level) {
        // Only the first slot is consulted, and a container with no slots never matches.
        return box.m_6643_() > 0 && takes(box.m_8020_(0));
    }

    @Override
    public ItemStack m_5874_(final Container box, final RegistryAccess access) {
        return result.m_41777_();
    }

    @Override
    public boolean m_8004_(final int width, final int height) {
        return true;
    }

    @Override
    public ItemStack m_8043_(final RegistryAccess access) {
        return result.m_41777_();
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        // Repeats each ingredient once per unit it takes: parts A taking 3 and B taking 1 give A,
        // A, A, B.
        final NonNullList<Ingredient> list = NonNullList.m_122779_();
        for (final Part part : parts) {
            for (int i = 0; i < part.count(); i++) {
                list.add(part.ingredient());
            }
        }
        return list;
    }

    @Override
    public boolean m_5598_() {
        return true;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return BlackTechLines.LINE_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> m_6671_() {
        return BlackTechLines.LINE.get();
    }

    // ------------------------------------------------------------------------------------------- queries

    /** Every line recipe the world holds, in id order. */
    public static List<LineRecipe> all(final Level level) {
        // An absent level or an unregistered recipe type gives an empty list, so callers need no
        // null checks.
        if (level == null || !BlackTechLines.LINE.isPresent()) return Collections.emptyList();

        // Copied into a new list so it can be sorted.
        final List<LineRecipe> list = new ArrayList<>(level.m_7465_().m_44013_(BlackTechLines.LINE.get()));
        // Sorting by the id's string form gives a fixed order; LineMenu's target index counts into
        // exactly this order.
        list.sort(Comparator.comparing(recipe -> recipe.id.toString()));
        return list;
    }

    public static List<LineRecipe> of(final Level level, final String machine) {
        final List<LineRecipe> list = new ArrayList<>();

        for (final LineRecipe recipe : all(level)) {
            // Kind names must match exactly; an unknown kind gives an empty list.
            if (recipe.machine.equals(machine)) list.add(recipe);
        }
        return list;
    }

    public static LineRecipe byId(final Level level, final ResourceLocation id) {
        if (id == null) return null;

        // A linear scan over the sorted list; a null id or no match gives null.
        for (final LineRecipe recipe : all(level)) {
            if (recipe.id.equals(id)) return recipe;
        }
        return null;
    }

    public static class Serializer implements RecipeSerializer<LineRecipe> {
        @Override
        public LineRecipe m_6729_(final ResourceLocation id, final JsonObject json) {
            final String machine = GsonHelper.m_13906_(json, "machine");
            // The machine must be one of LineRules.KINDS, or the recipe is rejected while loading.
            if (LineRules.index(machine) < 0) {
                throw new JsonParseException("no line has a machine called " + machine);
            }

            final JsonArray array = GsonHelper.m_13933_(json, "parts");
            final List<Part> parts = new ArrayList<>();
            for (final JsonElement element : array) {
                final JsonObject object = element.getAsJsonObject();
                final Ingredient ingredient = CraftingHelper.getIngredient(object.get("ingredient"), false);
                // A part with no count takes one; a zero or negative count is rejected.
                final int count = GsonHelper.m_13824_(object, "count", 1);
                if (count <= 0) {
                    throw new JsonParseException("a part of " + id + " takes none");
                }
                parts.add(new Part(ingredient, count));
            }

            // One to MOST_PARTS parts are allowed, so the menu never needs more than four
            // held-count slots.
            if (parts.isEmpty() || parts.size() > LineRules.MOST_PARTS) {
                throw new JsonParseException(id + " has " + parts.size() + " parts; a batch takes one to "
                        + LineRules.MOST_PARTS);
            }

            final ItemStack result = CraftingHelper.getItemStack(GsonHelper.m_13930_(json, "result"), true);
            // Grade and heat default to 0 and alloy to false when the JSON leaves them out.
            return new LineRecipe(id, machine, parts, result, GsonHelper.m_13824_(json, "grade", 0),
                    GsonHelper.m_13824_(json, "heat", 0), GsonHelper.m_13855_(json, "alloy", false));
        }

        @Override
        public LineRecipe m_8005_(final ResourceLocation id, final FriendlyByteBuf buf) {
            // Fields are read in exactly the order m_6178_ writes them: machine, number of parts,
            // each part's ingredient then count, result, grade, heat, alloy; changing one side
            // without the other misreads every later field.
            final String machine = buf.m_130277_();
            final int size = buf.m_130242_();
            final List<Part> parts = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                final Ingredient ingredient = Ingredient.m_43940_(buf);
                parts.add(new Part(ingredient, buf.m_130242_()));
            }
            final ItemStack result = buf.m_130267_();
            final int grade = buf.m_130242_();
            final int heat = buf.m_130242_();
            // The values read here go through the same constructor, so grade and heat are clamped
            // again on this side.
            return new LineRecipe(id, machine, parts, result, grade, heat, buf.readBoolean());
        }

        @Override
        public void m_6178_(final FriendlyByteBuf buf, final LineRecipe recipe) {
            buf.m_130070_(recipe.machine);
            buf.m_130130_(recipe.parts.size());
            for (final Part part : recipe.parts) {
                part.ingredient().m_43923_(buf);
                buf.m_130130_(part.count());
            }
            buf.m_130055_(recipe.result);
            buf.m_130130_(recipe.grade);
            buf.m_130130_(recipe.heat);
            buf.writeBoolean(recipe.alloy);
        }
    }
}
