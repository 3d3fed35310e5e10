package com.teldavo.blacktech.content;

import com.teldavo.blacktech.TeldavoBlackTech;
import com.teldavo.cultivation.item.SpiritStoneItem;

import io.netty.buffer.Unpooled;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MatterWorth {

    private MatterWorth() {
    }

    /**
     * Snapshot of one full pricing: built tables wrap both collections as unmodifiable, so a table
     * is always replaced whole and never edited in place.
     */
    public record Table(Map<Item, MatterRules.Worth> worths, Set<Item> barred) {
        /**
         * Sentinel for "not built yet"; onDatapackSync compares against this exact instance by
         * identity.
         */
        static final Table EMPTY = new Table(Collections.emptyMap(), Collections.emptySet());
    }

    /**
     * Only recipes of these seven types are read, unless a recipe is a LineRecipe or uses a
     * counted serializer.
     */
    private static final Set<RecipeType<?>> KINDS = Set.of(
            RecipeType.f_44107_, RecipeType.f_44108_, RecipeType.f_44109_, RecipeType.f_44110_,
            RecipeType.f_44111_, RecipeType.f_44112_, RecipeType.f_44113_);

    /**
     * Written only by work(); volatile so readers on other threads see the whole new Table once it
     * is swapped in.
     */
    private static volatile Table server = Table.EMPTY;
    /**
     * Replaced only when arrived() receives the last chunk, so a half-received table is never
     * visible here.
     */
    private static volatile Table client = Table.EMPTY;

    /**
     * Buffers for chunks received so far; they are null between transfers and are reset on a first
     * chunk.
     */
    private static Map<Item, MatterRules.Worth> arriving;
    private static Set<Item> arrivingBarred;

    /**
     * Reasons returned by refusal(); a null reason means the stack is accepted.
     */
    public static final String REFUSED_IMMORTAL = "immortal";
    public static final String REFUSED_WORN = "worn";
    public static final String REFUSED_CARRIES = "carries";

    /**
     * Uses the server table when a server is running and m_18695_ holds for it; otherwise, for
     * example on a client with no server running, it uses the client table.
     */
    static Table table() {
        MinecraftServer running = ServerLifecycleHooks.getCurrentServer();
        return running != null && running.m_18695_() ? server : client;
    }

    public static MatterRules.Worth worth(Item item) {
        return item == null ? null : table().worths().get(item);
    }

    /**
     * An essence stack with a BloodAge of 5 gets EssenceRules.aged(worth, 5); years of -1 keeps
     * the base worth, and an unpriced item stays null whatever its age.
     */
    public static MatterRules.Worth worth(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        MatterRules.Worth worth = worth(stack.m_41720_());
        long years = years(stack);
        return worth == null || years < 0 ? worth : EssenceRules.aged(worth, years);
    }

    /**
     * Returns -1 for an empty stack, a stack with no tag, a non-essence item, or a tag without
     * BloodAge of type 99. Negative stored ages are clamped, so -3 reads as 0 while a missing
     * entry still gives -1.
     */
    public static long years(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()
                || !EssenceRules.essence(id(stack.m_41720_()))) {
            return -1;
        }
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_("BloodAge", 99)
                ? Math.max(0, tag.m_128454_("BloodAge")) : -1;
    }

    public static boolean never(Item item) {
        return item != null && table().barred().contains(item);
    }

    public static boolean unprinted(Item item) {
        return item instanceof DenseCoalItem;
    }

    /**
     * Filters priced(), so the result keeps its id-sorted order.
     */
    public static List<Item> unprintedPriced() {
        List<Item> out = new ArrayList<>();
        for (Item item : priced()) {
            if (unprinted(item)) {
                out.add(item);
            }
        }
        return out;
    }

    /**
     * Sorts by registry id text; String.valueOf turns a missing key into "null" instead of
     * throwing.
     */
    public static List<Item> priced() {
        List<Item> out = new ArrayList<>(table().worths().keySet());
        out.sort(Comparator.comparing(item -> String.valueOf(ForgeRegistries.ITEMS.getKey(item))));
        return out;
    }

    public static List<Item> refused() {
        List<Item> out = new ArrayList<>(table().barred());
        out.sort(Comparator.comparing(item -> String.valueOf(ForgeRegistries.ITEMS.getKey(item))));
        return out;
    }

    /**
     * Returns -1 as the marker for an unpriced item.
     */
    public static long seWorth(Item item) {
        MatterRules.Worth worth = worth(item);
        return worth == null ? -1 : worth.se();
    }

    /**
     * Maps element name to count in element-index order, skipping counts of zero or less; an
     * unpriced item gives an empty map.
     */
    public static Map<String, Long> atomsOf(Item item) {
        MatterRules.Worth worth = worth(item);
        Map<String, Long> out = new LinkedHashMap<>();
        if (worth == null) {
            return out;
        }
        for (int e = 0; e < MatterRules.elements(); e++) {
            long n = worth.decompiled(e);
            if (n > 0) {
                out.put(MatterRules.ELEMENTS[e], n);
            }
        }
        return out;
    }

    public static boolean neverMatter(Item item) {
        return never(item);
    }

    /**
     * Gives 0 for null and for anything that is not dense coal.
     */
    public static int denseTier(ItemStack stack) {
        return stack != null && stack.m_41720_() instanceof DenseCoalItem dense ? dense.tier() : 0;
    }

    /**
     * Tag keys that describe the item rather than carry contents; refusal() ignores them.
     */
    private static final Set<String> WHAT_IT_IS = Set.of(
            "Damage", "display", "Enchantments", "StoredEnchantments", "RepairCost",
            "Potion", "CustomPotionEffects", "CustomPotionColor", "Fireworks", "Explosion",
            "Instrument", "HideFlags", "Unbreakable");

    private static final String WEAR = "Damage";

    /**
     * Upper bound on ingredient places that countedParts will read from one recipe.
     */
    static final int MOST_PARTS = 100;

    /**
     * Upper bound on the count of a single counted ingredient; anything larger makes the whole
     * recipe unusable.
     */
    static final int MOST_OF_A_PART = 1000;

    /**
     * The order of the checks matters: compressed stacks come first, then barred items, then
     * stacks with no tag. Items that theirs() matches skip all tag checks. Otherwise a nonzero
     * Damage means worn and any unlisted key means carries. For example, Damage 0 with display
     * passes, but adding an unlisted key returns "carries".
     */
    public static String refusal(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        // A compressed stack is judged by its own tag and then by the stack it holds.
        if (stack.m_41720_() instanceof CompressedItem) {
            return compressedRefusal(stack);
        }
        if (never(stack.m_41720_())) {
            return REFUSED_IMMORTAL;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null || theirs(stack.m_41720_())) {
            return null;
        }
        if (tag.m_128441_(WEAR) && tag.m_128451_(WEAR) != 0) {
            return REFUSED_WORN;
        }
        // BloodAge is tolerated only on essence items; on anything else it counts as carried data.
        boolean essence = EssenceRules.essence(id(stack.m_41720_()));
        for (String key : tag.m_128431_()) {
            if (WHAT_IT_IS.contains(key)
                    || (essence && "BloodAge".equals(key))) {
                continue;
            }
            return REFUSED_CARRIES;
        }
        return null;
    }

    public static boolean theirs(Item item) {
        String id = item == null ? null : id(item);
        // A null id, or a missing registry key, always answers false.
        return id != null && SectsMatter.unique(id, ModList.get().isLoaded("teldavo_sects"),
                ModList.get().isLoaded("threateningly_mobs"));
    }

    /**
     * Requires no refusal and a known worth; for a compressed stack the held item must be priced.
     */
    public static boolean decompilable(ItemStack stack) {
        if (stack == null || stack.m_41619_() || refusal(stack) != null) {
            return false;
        }
        if (stack.m_41720_() instanceof CompressedItem) {
            return compressedAtoms(stack) != null;
        }
        return worth(stack.m_41720_()) != null;
    }

    /**
     * Every key must belong to CompressedItem or be descriptive. The check then recurses into the
     * held stack, so a compressed barred item is refused as immortal.
     */
    private static String compressedRefusal(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            for (String key : tag.m_128431_()) {
                if (!CompressedItem.own(key) && !WHAT_IT_IS.contains(key)) {
                    return REFUSED_CARRIES;
                }
            }
        }
        return refusal(CompressedItem.held(stack));
    }

    /**
     * The count is 37 raised to the tier, so tier 2 holds 1369 items; a stack that is not
     * compressed counts as zero.
     */
    public static BigInteger compressedCount(ItemStack stack) {
        if (!CompressedItem.is(stack)) {
            return BigInteger.ZERO;
        }
        return BigInteger.valueOf(37L).pow(CompressedItem.tier(stack));
    }

    /**
     * Null when the stack is not compressed, is refused, or holds an unpriced item; the refusal
     * goes through compressedRefusal.
     */
    private static MatterRules.Worth heldWorth(ItemStack stack) {
        if (!CompressedItem.is(stack) || refusal(stack) != null) {
            return null;
        }
        return worth(CompressedItem.held(stack).m_41720_());
    }

    /**
     * Multiplies the atoms of one held item by 37^tier.
     */
    public static BigInteger[] compressedAtoms(ItemStack stack) {
        MatterRules.Worth held = heldWorth(stack);
        return held == null ? null
                : MatterRules.times(MatterRules.decompiled(held), compressedCount(stack));
    }

    /**
     * Scales the held item's released value through CompressRules.worth for the tier, where
     * compressedWorth scales se instead; both give zero when heldWorth is null.
     */
    public static BigInteger compressedSe(ItemStack stack) {
        MatterRules.Worth held = heldWorth(stack);
        return held == null ? BigInteger.ZERO
                : CompressRules.worth(BigInteger.valueOf(held.released()), CompressedItem.tier(stack));
    }

    public static BigInteger compressedWorth(ItemStack stack) {
        MatterRules.Worth held = heldWorth(stack);
        return held == null ? BigInteger.ZERO
                : CompressRules.worth(BigInteger.valueOf(held.se()), CompressedItem.tier(stack));
    }

    /**
     * Plain means either no tag at all, or a tag whose only entry is Damage 0. Damage 0 together
     * with display is not plain. The stack must not be null.
     */
    public static boolean plain(ItemStack stack) {
        if (!stack.m_41782_()) {
            return true;
        }
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128440_() == 1
                && tag.m_128441_(WEAR) && tag.m_128451_(WEAR) == 0;
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        work(event.getServer());
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A null player marks a reload, which rebuilds the table, as does a table never built. A
        // single joining player only receives the existing table.
        MinecraftServer running = event.getPlayerList().m_7873_();
        if (event.getPlayer() == null || server == Table.EMPTY) {
            work(running);
        }
        // Sends the server table even when this call did not rebuild it.
        for (ServerPlayer player : event.getPlayers()) {
            MatterNetwork.sendTable(player, server);
        }
    }

    private static String id(Item item) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        return key == null ? null : key.toString();
    }

    /**
     * A null server leaves the current table in place.
     */
    static void work(MinecraftServer running) {
        if (running == null) {
            return;
        }
        // Registry access is needed later to read recipe results.
        RegistryAccess access = running.m_206579_();
        boolean sects = ModList.get().isLoaded("teldavo_sects");
        boolean mobs = ModList.get().isLoaded("threateningly_mobs");

        Map<String, MatterRules.Worth> read = MatterRules.raw(MatterRules.withExtra(
                MatterRules.withExtra(DroneRules.withDrones(EssenceRules.withEssences(
                        SectsMatter.withTheirs(MatterRules.RAW, mobs)), "teldavo_black_tech"),
                        MatterFiles.lines), MatterRules.extraLines));
        // Direct ids are copied first so that the tag expansion below, which uses putIfAbsent,
        // cannot override them.
        Map<String, MatterRules.Worth> raw = new LinkedHashMap<>();
        for (Map.Entry<String, MatterRules.Worth> entry : read.entrySet()) {
            if (!entry.getKey().startsWith("#")) {
                raw.put(entry.getKey(), entry.getValue());
            }
        }
        // Tag entries ("#namespace:path") only fill in items not already priced directly.
        for (Map.Entry<String, MatterRules.Worth> entry : read.entrySet()) {
            if (!entry.getKey().startsWith("#")) {
                continue;
            }
            // Tag names that fail to parse come back null and are skipped.
            ResourceLocation tag = ResourceLocation.m_135820_(entry.getKey().substring(1));
            if (tag == null || ForgeRegistries.ITEMS.tags() == null) {
                continue;
            }
            for (Item item : ForgeRegistries.ITEMS.tags().getTag(ItemTags.create(tag))) {
                String id = id(item);
                if (id != null) {
                    raw.putIfAbsent(id, entry.getValue());
                }
            }
        }
        // The refused set starts with the immortal stones, and seedStones adds every stone of
        // immortal grade.
        Set<String> refused = new HashSet<>(MatterRules.immortalStones());
        // Seeding runs after the file values are read, so its put calls override any file price
        // for stones, dense coal and ores. seedDense must follow so it can read the coal worth
        // already in raw.
        seedStones(raw, refused);
        seedDense(raw);
        seedOres(raw);

        // Maps each item id to the id of what it leaves behind after crafting; items that leave
        // nothing, or leave an empty stack, are not recorded.
        Map<String, String> remainders = new HashMap<>();
        for (Item item : ForgeRegistries.ITEMS) {
            String id = id(item);
            if (id == null) {
                continue;
            }
            ItemStack one = new ItemStack(item);
            if (!item.hasCraftingRemainingItem(one)) {
                continue;
            }
            ItemStack left = item.getCraftingRemainingItem(one);
            String back = left.m_41619_() ? null : id(left.m_41720_());
            if (back != null) {
                remainders.put(id, back);
            }
        }

        // Refused ids are removed after seeding, so they carry no raw price even if a file or a
        // seed gave one.
        for (String id : refused) {
            raw.remove(id);
        }

        // Recipes that plain() cannot read are simply left out.
        List<MatterRules.Recipe> recipes = new ArrayList<>();
        for (Recipe<?> recipe : running.m_129894_().m_44051_()) {
            MatterRules.Recipe plain = plain(recipe, access);
            if (plain != null) {
                recipes.add(plain);
            }
        }
        // Runs before pricing, so priceAll sees the refused set as this call leaves it.
        MatterRules.spreadRefusal(raw, recipes, refused);

        Map<String, MatterRules.Worth> said = new HashMap<>();
        // every() fills said with a fallback worth for each registered id and returns those ids in
        // registry order.
        List<String> all = every(said, sects, mobs);
        Map<String, MatterRules.Worth> priced = MatterRules.priceAll(raw, recipes,
                remainders, refused, all, said::get);

        // If madeOf yields extra worths, they are merged into raw and everything is priced again
        // so recipes that use those items pick them up.
        Map<String, MatterRules.Worth> made = MatterRules.madeOf(priced, all,
                MatterFiles.madeOf, refused);
        if (!made.isEmpty()) {
            raw.putAll(made);
            priced = MatterRules.priceAll(raw, recipes, remainders, refused, all, said::get);
        }

        // Items whose final worth is still the fallback guess from every().
        int unknown = 0;
        for (Map.Entry<String, MatterRules.Worth> entry : said.entrySet()) {
            // Identity comparison: this counts only items whose final worth is the very fallback
            // object from every().
            if (entry.getValue() == priced.get(entry.getKey())) {
                unknown++;
            }
        }
        Map<Item, MatterRules.Worth> worths = new HashMap<>();
        for (Map.Entry<String, MatterRules.Worth> entry : priced.entrySet()) {
            // Ids that resolve to nothing or to f_41852_ are dropped from the item table.
            Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(entry.getKey()));
            if (item != null && item != Items.f_41852_) {
                worths.put(item, entry.getValue());
            }
        }
        Set<Item> barredItems = new HashSet<>();
        for (String id : refused) {
            ResourceLocation key = ResourceLocation.m_135820_(id);
            Item item = key == null ? null : ForgeRegistries.ITEMS.getValue(key);
            if (item != null && item != Items.f_41852_) {
                barredItems.add(item);
            }
        }

        // The table is published in a single write, so readers see either the old table or the
        // whole new one.
        server = new Table(Collections.unmodifiableMap(worths), Collections.unmodifiableSet(barredItems));
        TeldavoBlackTech.LOGGER.info(
                "[{}] Matter: {} things priced through {} recipes, {} by what the game says of them, "
                        + "{} never decompiled or compiled - the Immortal stones and what only they make",
                "teldavo_black_tech", worths.size(), recipes.size(), unknown, barredItems.size());
    }

    /**
     * Any item that is a spirit stone, a dense stone or recognised by StoneWorth is priced from
     * its qi. An immortal grade instead sends it to refused with no price.
     */
    private static void seedStones(Map<String, MatterRules.Worth> raw, Set<String> refused) {
        for (Item item : ForgeRegistries.ITEMS) {
            String id = id(item);
            if (id == null || item == Items.f_41852_) {
                continue;
            }
            ItemStack one = new ItemStack(item);
            if (item instanceof SpiritStoneItem || item instanceof DenseStoneItem
                    || StoneWorth.isStone(one)) {
                if (MatterRules.immortal(StoneWorth.gradeOf(one))) {
                    refused.add(id);
                    continue;
                }
                raw.put(id, MatterRules.stone(
                        MachineRules.stoneWorth(StoneWorth.qiOf(one), Energies.qiPerSpiritualEnergy)));
            }
        }
    }

    /**
     * Does nothing if f_42413_ has no raw worth. The dark matter worth may be null, and tiers for
     * which denseCoal returns null are skipped.
     */
    private static void seedDense(Map<String, MatterRules.Worth> raw) {
        MatterRules.Worth coal = raw.get(id(Items.f_42413_));
        if (coal == null) {
            return;
        }
        MatterRules.Worth dark = raw.get("teldavo_black_tech:dark_matter");
        for (int tier : DenseRules.tiers()) {
            MatterRules.Worth dense = MatterRules.denseCoal(coal, tier, dark, DenseRules.darkMatterOf(tier));
            if (dense != null) {
                raw.put("teldavo_black_tech:" + DenseRules.coalName(tier), dense);
            }
        }
    }

    /**
     * Ores whose stone id does not resolve to a SpiritStoneItem are skipped. The same worth is
     * stored under both the compiled ore id and the cultivation ore id.
     */
    private static void seedOres(Map<String, MatterRules.Worth> raw) {
        for (int ore = 0; ore < MatterRules.ores(); ore++) {
            Item stone = ForgeRegistries.ITEMS.getValue(new ResourceLocation(
                    MatterRules.stoneOf(MatterRules.oreGrade(ore))));
            if (!(stone instanceof SpiritStoneItem)) {
                continue;
            }
            long stoneSe = MachineRules.stoneWorth(StoneWorth.qiOf(new ItemStack(stone)),
                    Energies.qiPerSpiritualEnergy);
            MatterRules.Worth worth = MatterRules.oreWorth(ore, stoneSe);
            raw.put("teldavo_black_tech:" + MatterRules.compiledOre(ore), worth);
            raw.put(MatterRules.cultivationOre(ore), worth);
        }
    }

    private static List<String> every(Map<String, MatterRules.Worth> said, boolean sects,
                                      boolean mobs) {
        Set<String> foundation = MatterRules.foundation();
        List<String> out = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS) {
            String id = id(item);
            if (id == null || item == Items.f_41852_) {
                continue;
            }
            ItemStack one = new ItemStack(item);
            if (one.m_41619_()) {
                continue;
            }
            // Rarity falls back to 0 when m_41791_ throws.
            int rarity;
            try {
                rarity = one.m_41791_().ordinal();
            } catch (RuntimeException unasked) {
                rarity = 0;
            }
            boolean cultivation = id.startsWith("teldavo_cultivation:");
            // Foundation items and spawn eggs never get the unique worth, even when
            // SectsMatter.unique would match them.
            boolean dear = foundation.contains(id) || item instanceof SpawnEggItem;
            if (!dear && SectsMatter.unique(id, sects, mobs)) {
                said.put(id, SectsMatter.uniqueWorth());
            } else {
                said.put(id, MatterRules.unknown(rarity, item instanceof BlockItem,
                        cultivation, dear));
            }
            out.add(id);
        }
        return out;
    }

    /**
     * Any failure to read a recipe returns null, so one bad recipe never stops pricing.
     */
    static MatterRules.Recipe plain(Recipe<?> recipe, RegistryAccess access) {
        try {
            if (recipe == null || recipe.m_142505_()) {
                return null;
            }
            boolean counted = counted(recipe);
            // LineRecipe and counted recipes are always accepted; any other recipe needs m_5598_
            // to be false and a type listed in KINDS.
            if (!(recipe instanceof LineRecipe) && !counted
                    && (recipe.m_5598_() || !KINDS.contains(recipe.m_6671_()))) {
                return null;
            }
            ItemStack out = recipe.m_8043_(access);
            // The result must be plain, so outputs that carry data are never priced through
            // recipes.
            if (out == null || out.m_41619_() || !plain(out)) {
                return null;
            }
            String made = id(out.m_41720_());
            if (made == null) {
                return null;
            }
            List<Ingredient> parts;
            // Counted recipes repeat each ingredient by its count, smithing transforms use three
            // serialized ingredients, and other f_44113_ recipes are dropped.
            if (counted) {
                parts = countedParts(recipe);
            } else if (recipe instanceof SmithingTransformRecipe smithing) {
                parts = smithing(smithing);
            } else if (recipe.m_6671_() == RecipeType.f_44113_) {
                return null;
            } else {
                parts = recipe.m_7527_();
            }
            List<String[]> places = new ArrayList<>();
            for (Ingredient ingredient : parts) {
                // Empty ingredients are ignored, but an ingredient that matches no registered item
                // voids the whole recipe.
                if (ingredient == null || ingredient.m_43947_()) {
                    continue;
                }
                Set<String> ids = new LinkedHashSet<>();
                for (ItemStack stack : ingredient.m_43908_()) {
                    String id = stack.m_41619_() ? null : id(stack.m_41720_());
                    if (id != null) {
                        ids.add(id);
                    }
                }
                if (ids.isEmpty()) {
                    return null;
                }
                places.add(ids.toArray(new String[0]));
            }
            // A recipe with no usable ingredients, including one whose parts came back as an empty
            // list, is not priced.
            if (places.isEmpty()) {
                return null;
            }
            // The result count lets pricing divide the ingredient cost, so a recipe that yields 4
            // spreads its cost over 4.
            return new MatterRules.Recipe(made, out.m_41613_(), places);
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    static boolean counted(Recipe<?> recipe) {
        // The serializer's registry id must appear in MatterFiles.countedRecipes.
        ResourceLocation key = ForgeRegistries.RECIPE_SERIALIZERS.getKey(recipe.m_7707_());
        return key != null && MatterFiles.countedRecipes.contains(key.toString());
    }

    // Writes the recipe in its network form and reads back each ingredient with its count,
    // repeating an ingredient once per counted item.
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<Ingredient> countedParts(Recipe<?> recipe) {
        // Recipes with no places, or more than 100, give an empty list.
        int places = recipe.m_7527_().size();
        if (places <= 0 || places > MOST_PARTS) {
            return List.of();
        }
        // The buffer is released in the finally block on every path.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            ((RecipeSerializer) recipe.m_7707_()).m_6178_(buffer, recipe);
            // Discards the first value read by m_130242_ so the reads below line up as ingredient
            // and count pairs.
            buffer.m_130242_();
            List<Ingredient> out = new ArrayList<>();
            for (int p = 0; p < places; p++) {
                Ingredient part = Ingredient.m_43940_(buffer);
                int count = buffer.m_130242_();
                // An empty part is skipped, but its count has already been read, so the pairs stay
                // aligned.
                if (part.m_43947_()) {
                    continue;
                }
                // A count outside 1 to 1000 empties the result; a valid count of 3 adds the part
                // three times.
                if (count <= 0 || count > MOST_OF_A_PART) {
                    return List.of();
                }
                for (int i = 0; i < count; i++) {
                    out.add(part);
                }
            }
            return out;
        } catch (RuntimeException unreadable) {
            return List.of();
        } finally {
            buffer.release();
        }
    }

    /**
     * Reads three ingredients in the order the serializer writes them; any read failure gives an
     * empty list, which plain() then rejects.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Ingredient> smithing(SmithingTransformRecipe recipe) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            ((RecipeSerializer) recipe.m_7707_()).m_6178_(buffer, recipe);
            return List.of(Ingredient.m_43940_(buffer), Ingredient.m_43940_(buffer),
                    Ingredient.m_43940_(buffer));
        } catch (RuntimeException unreadable) {
            return List.of();
        } finally {
            buffer.release();
        }
    }

    /**
     * A first chunk, or a chunk arriving with no buffer in progress, starts fresh buffers. The
     * last chunk publishes the client table and clears the buffers, so a single chunk marked both
     * first and last replaces the table at once.
     */
    static void arrived(boolean first, boolean last, Map<Item, MatterRules.Worth> worths,
                        Set<Item> barred) {
        if (first || arriving == null) {
            arriving = new HashMap<>();
            arrivingBarred = new HashSet<>();
        }
        arriving.putAll(worths);
        arrivingBarred.addAll(barred);
        if (last) {
            client = new Table(Collections.unmodifiableMap(arriving),
                    Collections.unmodifiableSet(arrivingBarred));
            arriving = null;
            arrivingBarred = null;
        }
    }
}
