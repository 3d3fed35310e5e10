// Replacement for the cultivation mod's `CultivationItems`: only the members this mod calls.
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.effect.CultivationHarmEffect;
import com.teldavo.cultivation.item.PillItem;
import com.teldavo.cultivation.item.RejuvenationPillItem;
import com.teldavo.cultivation.item.SpiritStoneItem;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The cultivation world's blocks and items that Black Tech looks up by id
 * ({@code teldavo_cultivation:...}): spirit stones and their ores, talisman paper and ink, pills,
 * the inscribed talisman, the storage bag, blood essences, beast parts and refining metals; and
 * the harms cultivation does to a body, which Black Tech's repair bay looks up as effects.
 */
public final class CultivationItems {
    public static final String MOD_ID = "teldavo_cultivation";

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, MOD_ID);

    public static final RegistryObject<MobEffect> MERIDIAN_FROZEN = EFFECTS.register("meridian_frozen",
            () -> new CultivationHarmEffect(0x7FB8E0));
    public static final RegistryObject<MobEffect> INVERSE_FIVE_ELEMENTS = EFFECTS.register("inverse_five_elements",
            () -> new CultivationHarmEffect(0x8E5A2B));
    public static final RegistryObject<MobEffect> DAO_HEART_WOUND = EFFECTS.register("dao_heart_wound",
            () -> new CultivationHarmEffect(0x9B1B30));
    public static final RegistryObject<MobEffect> SENLUO_HEARTBANE = EFFECTS.register("senluo_heartbane",
            () -> new CultivationHarmEffect(0x3B2A4F));

    /** Qi held by one spirit stone of each tier, LOW to IMMORTAL: ten times more per tier. */
    public static final long[] STONE_QI = {100L, 1_000L, 10_000L, 100_000L, 1_000_000L};

    public static final RegistryObject<Item> LOW_SPIRIT_STONE = stone(ItemTier.LOW);
    public static final RegistryObject<Item> MID_SPIRIT_STONE = stone(ItemTier.MID);
    public static final RegistryObject<Item> HIGH_SPIRIT_STONE = stone(ItemTier.HIGH);
    public static final RegistryObject<Item> SUPREME_SPIRIT_STONE = stone(ItemTier.SUPREME);
    public static final RegistryObject<Item> IMMORTAL_SPIRIT_STONE = stone(ItemTier.IMMORTAL);

    static {
        for (ItemTier tier : new ItemTier[]{ItemTier.LOW, ItemTier.MID, ItemTier.HIGH, ItemTier.SUPREME}) {
            ore(tier.id() + "_spirit_stone_ore");
            ore("deepslate_" + tier.id() + "_spirit_stone_ore");
        }
    }

    public static final RegistryObject<Item> TALISMAN_PAPER = plain("talisman_paper");
    public static final RegistryObject<Item> INK = plain("ink");
    public static final RegistryObject<Item> INSCRIBED_TALISMAN = ITEMS.register("inscribed_talisman",
            () -> new InscribedTalismanItem(new Item.Properties().m_41487_(16))); // stacksTo

    public static final RegistryObject<Item> QI_GATHERING_PILL = ITEMS.register("qi_gathering_pill",
            () -> new PillItem(new Item.Properties(), 500L));
    public static final RegistryObject<Item> MARROW_CLEANSING_PILL = ITEMS.register("marrow_cleansing_pill",
            () -> new PillItem(new Item.Properties(), 0L));
    public static final RegistryObject<Item> REJUVENATION_PILL = ITEMS.register("rejuvenation_pill",
            () -> new RejuvenationPillItem(new Item.Properties(), 8.0F));

    public static final RegistryObject<Item> STORAGE_BAG = ITEMS.register("storage_bag",
            () -> new StorageBagItem(new Item.Properties().m_41487_(1), 18)); // stacksTo

    static {
        for (String path : new String[]{"human_blood_essence", "cultivator_blood_essence", "immortal_blood_essence",
                "demon_bone", "refined_gold", "cold_iron", "immortal_spirit_vein_core"}) {
            plain(path);
        }
        for (int tier = 1; tier <= 9; tier++) {
            plain("demon_core_tier_" + tier);
        }
    }

    private CultivationItems() {
    }

    private static RegistryObject<Item> stone(ItemTier tier) {
        return ITEMS.register(tier.id() + "_spirit_stone",
                () -> new SpiritStoneItem(new Item.Properties(), tier, STONE_QI[tier.ordinal()]));
    }

    private static RegistryObject<Item> plain(String path) {
        return ITEMS.register(path, () -> new Item(new Item.Properties()));
    }

    private static void ore(String path) {
        RegistryObject<Block> block = BLOCKS.register(path,
                () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 3.0F))); // of, strength
        ITEMS.register(path, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    /** Puts the blocks, items and effects on the mod bus, so the registry events fill them. */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        EFFECTS.register(modBus);
    }
}
