/*
 * Holds one Sumeru recipe and checks grids against it. The constructor flattens the pattern
 * through SumeruRules.slots into a per-slot wanted flag and Ingredient. Every check reads a grid
 * into filled and fits arrays that SumeruRules then judges: IItemHandler grids go through read,
 * while m_5818_ builds the same arrays inline from a Container. The static lookups sort a level's
 * Sumeru recipes so the first hit comes from a fixed order. The nested Serializer builds recipes
 * from JSON, after SumeruRules.problem vets the pattern, or from a network buffer in the order it
 * writes them.
 */
package com.teldavo.blacktech.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.IItemHandler;

/**
 * A recipe on the 37-slot Sumeru grid: each slot the pattern asks must hold an item its
 * ingredient accepts, every other slot must be empty, and the craft costs SE.
 */
public class SumeruRecipe implements Recipe<Container> {

    private final ResourceLocation id;
    private final String[] pattern;
    private final Map<Character, Ingredient> key;
    /**
     * One Ingredient per grid slot, indexed as SumeruRules.slots flattens the pattern; slots the
     * pattern leaves as spaces hold Ingredient.f_43901_.
     */
    private final NonNullList<Ingredient> slots;
    /**
     * True exactly where the pattern names a letter; this array, not slots, decides which slots
     * must be filled and which must stay empty.
     */
    private final boolean[] wanted;
    private final ItemStack result;
    private final long se;

    public SumeruRecipe(ResourceLocation id, String[] pattern, Map<Character, Ingredient> key,
                        ItemStack result, long se) {
        this.id = id;
        // The pattern and key are copied so later changes to the caller's array or map cannot
        // alter the recipe; pattern() and key() hand out copies for the same reason.
        this.pattern = pattern.clone();
        this.key = new LinkedHashMap<>(key);
        this.result = result;
        // The SE cost is clamped once here to 0..SumeruRules.MOST_SE, so a JSON value of
        // 200_000_000 is stored and sent as 100_000_000.
        this.se = SumeruRules.price(se);

        // Nothing is validated here, because the buffer path never calls SumeruRules.problem:
        // slots pads short or missing rows with spaces, and a letter absent from key falls back to
        // Ingredient.f_43901_ while its slot is still wanted.
        char[] letters = SumeruRules.slots(pattern);
        this.slots = NonNullList.m_122780_(SumeruRules.SLOTS, Ingredient.f_43901_);
        this.wanted = new boolean[SumeruRules.SLOTS];
        for (int i = 0; i < letters.length; i++) {
            if (letters[i] == SumeruRules.EMPTY) continue;
            wanted[i] = true;
            slots.set(i, key.getOrDefault(letters[i], Ingredient.f_43901_));
        }
    }

    public String[] pattern() { return pattern.clone(); }

    public Map<Character, Ingredient> key() { return new LinkedHashMap<>(key); }

    public long se() { return se; }

    /**
     * Bounds-checked so callers may pass any index; an out-of-range slot counts as not wanted.
     */
    public boolean wants(int slot) {
        return slot >= 0 && slot < wanted.length && wanted[slot];
    }

    public Ingredient at(int slot) {
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : Ingredient.f_43901_;
    }

    /**
     * Counts wanted slots, the same number SumeruRules.asked gives for the flattened pattern.
     */
    public int asked() {
        int n = 0;
        for (boolean w : wanted) if (w) n++;
        return n;
    }

    public ItemStack result() { return result.m_41777_(); }

    /**
     * An unwanted slot rejects every stack, so fits can only be true where the pattern asks; a
     * null stack or one whose m_41619_ is true is also rejected.
     */
    public boolean takes(int slot, ItemStack stack) {
        return wants(slot) && stack != null && !stack.m_41619_() && at(slot).test(stack);
    }

    // --- checks against an item handler grid ---

    private boolean[][] read(IItemHandler grid) {
        // Returns {filled, fits}, where fits marks filled slots whose stack takes accepts; the
        // loop also stops at the handler's size, though every public caller first requires at
        // least SLOTS slots.
        boolean[] filled = new boolean[SumeruRules.SLOTS];
        boolean[] fits = new boolean[SumeruRules.SLOTS];
        for (int i = 0; i < SumeruRules.SLOTS && i < grid.getSlots(); i++) {
            ItemStack stack = grid.getStackInSlot(i);
            filled[i] = !stack.m_41619_();
            fits[i] = filled[i] && takes(i, stack);
        }
        return new boolean[][]{filled, fits};
    }

    public boolean matches(IItemHandler grid) {
        if (grid == null || grid.getSlots() < SumeruRules.SLOTS) return false;
        boolean[][] read = read(grid);
        // A copy of wanted goes to the rules so they never receive the recipe's own array.
        return SumeruRules.matches(wanted.clone(), read[0], read[1]);
    }

    public boolean begun(IItemHandler grid) {
        if (grid == null || grid.getSlots() < SumeruRules.SLOTS) return false;
        boolean[][] read = read(grid);
        // Accepts a partial grid: every item must sit in a wanted slot that accepts it, but wanted
        // slots may still be empty.
        return SumeruRules.begun(wanted.clone(), read[0], read[1]);
    }

    public int placed(IItemHandler grid) {
        if (grid == null || grid.getSlots() < SumeruRules.SLOTS) return 0;
        boolean[][] read = read(grid);
        return SumeruRules.placed(wanted.clone(), read[0], read[1]);
    }

    /**
     * The empty slots that ask for this stack, in slot order, at most one per item in the stack.
     */
    public int[] fill(IItemHandler grid, ItemStack stack) {
        // A null or short grid, or a null stack or one whose m_41619_ is true, yields no slots;
        // takes is computed for the offered stack, and its m_41613_ value caps how many slots
        // return, so a value of 2 offered where slots 4, 9 and 12 are wanted, empty and accepting
        // gives {4, 9}.
        if (grid == null || grid.getSlots() < SumeruRules.SLOTS
                || stack == null || stack.m_41619_()) {
            return new int[0];
        }
        boolean[][] read = read(grid);
        boolean[] takes = new boolean[SumeruRules.SLOTS];
        for (int i = 0; i < SumeruRules.SLOTS; i++) takes[i] = takes(i, stack);
        return SumeruRules.fill(wanted.clone(), read[0], takes, stack.m_41613_());
    }

    // --- Recipe ---

    @Override
    public boolean m_5818_(Container container, Level level) {
        // The same test as matches(IItemHandler), built over the Container; a container with fewer
        // than SLOTS slots never matches.
        if (container == null || container.m_6643_() < SumeruRules.SLOTS) return false;
        boolean[] filled = new boolean[SumeruRules.SLOTS];
        boolean[] fits = new boolean[SumeruRules.SLOTS];
        for (int i = 0; i < SumeruRules.SLOTS; i++) {
            ItemStack stack = container.m_8020_(i);
            filled[i] = !stack.m_41619_();
            fits[i] = filled[i] && takes(i, stack);
        }
        return SumeruRules.matches(wanted.clone(), filled, fits);
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return result.m_41777_();
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // True only when the width-by-height area is at least SLOTS (37).
        return width * height >= SumeruRules.SLOTS;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess access) { return result.m_41777_(); }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        // A fresh 37-entry list copied from slots, so changing the returned list leaves the
        // recipe's own untouched.
        NonNullList<Ingredient> filed = NonNullList.m_122780_(SumeruRules.SLOTS, Ingredient.f_43901_);
        for (int i = 0; i < SumeruRules.SLOTS; i++) filed.set(i, slots.get(i));
        return filed;
    }

    @Override
    public boolean m_5598_() { return true; }

    @Override
    public ResourceLocation m_6423_() { return id; }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return BlackTechRecipes.SUMERU_CRAFTING_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> m_6671_() {
        return BlackTechRecipes.SUMERU_CRAFTING.get();
    }

    // --- lookups ---

    /** Every Sumeru recipe of the level, sorted by result item, then by id. */
    public static List<SumeruRecipe> all(Level level) {
        List<SumeruRecipe> out = new ArrayList<>();
        // With no level or no registered Sumeru type, an empty list comes back.
        if (level == null || !BlackTechRecipes.SUMERU_CRAFTING.isPresent()) return out;
        out.addAll(level.m_7465_().m_44013_(BlackTechRecipes.SUMERU_CRAFTING.get()));
        // Sorting by String.valueOf of the result's m_41720_ and then by id fixes the order, so
        // matching and begunIn pick the same recipe whenever several fit one grid.
        out.sort(Comparator
                .comparing((SumeruRecipe recipe) -> String.valueOf(recipe.result.m_41720_()))
                .thenComparing(recipe -> recipe.id.toString()));
        return out;
    }

    /** The first recipe the grid's items complete, or null. */
    public static SumeruRecipe matching(Level level, IItemHandler grid) {
        // Each call rereads and resorts every recipe of the level, so the cost grows with the
        // recipe count.
        for (SumeruRecipe recipe : all(level)) {
            if (recipe.matches(grid)) return recipe;
        }
        return null;
    }

    /** The first recipe the grid's items have begun, or null. */
    public static SumeruRecipe begunIn(Level level, IItemHandler grid) {
        // An empty grid is never begun, so this returns null until at least one item is placed.
        for (SumeruRecipe recipe : all(level)) {
            if (recipe.begun(grid)) return recipe;
        }
        return null;
    }

    public static class Serializer implements RecipeSerializer<SumeruRecipe> {

        @Override
        public SumeruRecipe m_6729_(ResourceLocation id, JsonObject json) {
            // Expects a pattern array of row strings, a key object from single letters to
            // ingredients, a result object and se, read with 0L as its fallback argument.
            JsonArray patternJson = GsonHelper.m_13933_(json, "pattern");
            String[] pattern = new String[patternJson.size()];
            for (int i = 0; i < pattern.length; i++) {
                pattern[i] = GsonHelper.m_13805_(patternJson.get(i), "pattern[" + i + "]");
            }

            JsonObject keyJson = GsonHelper.m_13930_(json, "key");
            Map<Character, Ingredient> key = new LinkedHashMap<>();
            StringBuilder keys = new StringBuilder();
            for (Map.Entry<String, JsonElement> entry : keyJson.entrySet()) {
                // The pattern is indexed by char, so a key of any length other than one is
                // rejected at once.
                if (entry.getKey().length() != 1) {
                    throw new JsonSyntaxException(
                            "A Sumeru recipe's key '" + entry.getKey() + "' is not one letter");
                }
                char letter = entry.getKey().charAt(0);
                // keys keeps the letters in object order so SumeruRules.problem can check them
                // against the flattened pattern.
                keys.append(letter);
                key.put(letter, Ingredient.m_288218_(entry.getValue(), false));
            }

            // Pattern shape and key use are checked before the result is parsed, so a bad pattern
            // fails with its SumeruRules message even when the result is also bad.
            String problem = SumeruRules.problem(pattern, keys.toString());
            if (problem != null) throw new JsonSyntaxException(problem);

            ItemStack result = ShapedRecipe.m_151274_(GsonHelper.m_13930_(json, "result"));
            if (result.m_41619_()) {
                throw new JsonSyntaxException("A Sumeru recipe needs a result");
            }

            return new SumeruRecipe(id, pattern, key, result,
                    GsonHelper.m_13828_(json, "se", 0L));
        }

        @Override
        public SumeruRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            // Reads in exactly the order m_6178_ writes: row count and rows, key count and
            // letter-plus-ingredient pairs, result, then se; a change on one side must be mirrored
            // on the other.
            String[] pattern = new String[buffer.m_130242_()];
            for (int i = 0; i < pattern.length; i++) pattern[i] = buffer.m_130277_();
            int keys = buffer.m_130242_();
            Map<Character, Ingredient> key = new LinkedHashMap<>();
            for (int i = 0; i < keys; i++) {
                char letter = buffer.readChar();
                key.put(letter, Ingredient.m_43940_(buffer));
            }
            ItemStack result = buffer.m_130267_();
            long se = buffer.m_130258_();
            return new SumeruRecipe(id, pattern, key, result, se);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, SumeruRecipe recipe) {
            buffer.m_130130_(recipe.pattern.length);
            for (String row : recipe.pattern) buffer.m_130070_(row);
            // Key entries go out in the LinkedHashMap's insertion order, and the reader rebuilds
            // them in that same order.
            buffer.m_130130_(recipe.key.size());
            for (Map.Entry<Character, Ingredient> entry : recipe.key.entrySet()) {
                buffer.writeChar(entry.getKey());
                entry.getValue().m_43923_(buffer);
            }
            buffer.m_130055_(recipe.result);
            // recipe.se is already clamped, so the clamp in the constructor on the reading side
            // leaves it unchanged.
            buffer.m_130103_(recipe.se);
        }
    }
}
