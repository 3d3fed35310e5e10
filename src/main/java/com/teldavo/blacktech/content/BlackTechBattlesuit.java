/*
 * Declares the mod's deferred registers for items, menu types and entity types, and fills them
 * from static fields whose initializers call builder methods such as bones, pieces, linePieces and
 * modules. Each builder loops over tables from BattlesuitRules or SuitLineRules and registers one
 * supplier per entry. The returned handles are kept in unmodifiable nested lists indexed the same
 * way as those tables. register attaches the three registers to the mod event bus, adds the
 * creative-tab filler, starts the networking and hold setup and registers two config files. Static
 * fields initialize in textual order, so ITEMS, MENUS and ENTITIES must stay above every field
 * that registers into them.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The black-tech battlesuit's registrations: its items, its menus, the recalled-suit
 * entity and its configs, kept in one place.
 */
public final class BlackTechBattlesuit {

    private BlackTechBattlesuit() {
    }

    /**
     * Every item of the suit goes through this register, so fillTab covers all of them.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    public static final DeferredRegister<net.minecraft.world.entity.EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "teldavo_black_tech");

    /** The recalled suit. */
    public static final RegistryObject<EntityType<com.teldavo.blacktech.content.RecalledSuitEntity>>
            RECALLED_SUIT =
                    ENTITIES.register("recalled_suit",
                            () -> EntityType.Builder.<com.teldavo.blacktech.content.RecalledSuitEntity>m_20704_(
                                            com.teldavo.blacktech.content.RecalledSuitEntity::new, MobCategory.MISC)
                                    .m_20699_(0.6F, 1.8F).m_20702_(10).m_20717_(1).m_20698_()
                                    .m_20719_().m_20712_("recalled_suit"));

    /** The battlesuit bay's menu; see {@link BattlesuitBayMenu}. */
    public static final RegistryObject<MenuType<BattlesuitBayMenu>> BATTLESUIT_BAY_MENU =
            MENUS.register("battlesuit_bay",
                    () -> IForgeMenuType.create(BattlesuitBayMenu::new));

    /** The suit's menu; see {@link SuitMenu}. */
    public static final RegistryObject<MenuType<com.teldavo.blacktech.content.SuitMenu>>
            SUIT_MENU =
                    MENUS.register("battlesuit",
                            () -> IForgeMenuType.create(com.teldavo.blacktech.content.SuitMenu::new));

    /** A mystic bone per grade; see {@link BattlesuitRules#GRADES}. */
    public static final List<RegistryObject<Item>> MYSTIC_BONE = bones();

    /**
     * The registry name appends GRADES[grade], and the rarity follows rarity(grade). The grade is
     * copied into a final local so each supplier captures its own value.
     */
    private static List<RegistryObject<Item>> bones() {
        List<RegistryObject<Item>> out = new ArrayList<>();
        for (int grade = 0; grade < BattlesuitRules.GRADES.length; grade++) {
            final int rarity = grade;
            out.add(ITEMS.register("mystic_bone_" + BattlesuitRules.GRADES[grade],
                    () -> new Item(new Item.Properties().m_41497_(rarity(rarity)))));
        }
        // Unmodifiable, so callers cannot change which handle sits at which grade.
        return Collections.unmodifiableList(out);
    }

    /** Rarity by grade. */
    static Rarity rarity(int grade) {
        // Grade 4 and above is RARE, grade 3 UNCOMMON and anything lower COMMON; grade 2 gives
        // COMMON, grade 5 RARE.
        return grade >= 4 ? Rarity.RARE : grade >= 3 ? Rarity.UNCOMMON : Rarity.COMMON;
    }

    /** Rows are pieces, columns tiers; see {@link BattlesuitRules#PIECES}. */
    public static final List<List<RegistryObject<Item>>> PIECES = pieces();

    /**
     * Registers one armour item per piece and grade, so PIECES.get(piece).get(grade) is the item
     * named by BattlesuitRules.pieceName(piece, grade).
     */
    private static List<List<RegistryObject<Item>>> pieces() {
        List<List<RegistryObject<Item>>> out = new ArrayList<>();
        for (int piece = 0; piece < BattlesuitRules.PIECES.length; piece++) {
            List<RegistryObject<Item>> grades = new ArrayList<>();
            for (int grade = 0; grade < BattlesuitRules.GRADES.length; grade++) {
                // Fresh finals on every pass, because the suppliers run later, when the register
                // fires, and must see this pair's values.
                final int p = piece;
                final int g = grade;
                grades.add(ITEMS.register(BattlesuitRules.pieceName(piece, grade),
                        () -> new BattlesuitArmorItem(p, g,
                                new Item.Properties().m_41487_(1).m_41497_(rarity(g)))));
            }
            out.add(Collections.unmodifiableList(grades));
        }
        return Collections.unmodifiableList(out);
    }

    /** Rows are suit lines, columns pieces; the tier follows the line ({@link SuitLineRules}). */
    public static final List<List<RegistryObject<Item>>> LINE_PIECES = linePieces();

    /**
     * Each line has a single grade from SuitLineRules.grade, so all its pieces share one tier and
     * rarity; the line index is also handed to BattlesuitArmorItem.
     */
    private static List<List<RegistryObject<Item>>> linePieces() {
        List<List<RegistryObject<Item>>> out = new ArrayList<>();
        for (int line = 0; line < SuitLineRules.count(); line++) {
            List<RegistryObject<Item>> pieces = new ArrayList<>();
            for (int piece = 0; piece < BattlesuitRules.PIECES.length; piece++) {
                final int l = line;
                final int p = piece;
                final int g = SuitLineRules.grade(line);
                pieces.add(ITEMS.register(SuitLineRules.pieceName(line, piece),
                        () -> new BattlesuitArmorItem(p, g, l,
                                new Item.Properties().m_41487_(1).m_41497_(rarity(g)))));
            }
            out.add(Collections.unmodifiableList(pieces));
        }
        return Collections.unmodifiableList(out);
    }

    /** Rows are kinds, columns tiers; see {@link BattlesuitRules#MODULE_KINDS}. */
    public static final List<List<RegistryObject<Item>>> MODULES = modules();

    /**
     * The number of grades comes from gradesOf per kind, so the inner lists can differ in length;
     * the outer index follows the order of MODULE_KINDS.
     */
    private static List<List<RegistryObject<Item>>> modules() {
        List<List<RegistryObject<Item>>> out = new ArrayList<>();
        for (String kind : BattlesuitRules.MODULE_KINDS) {
            List<RegistryObject<Item>> grades = new ArrayList<>();
            for (int grade = 0; grade < BattlesuitRules.gradesOf(kind); grade++) {
                final String k = kind;
                final int g = grade;
                grades.add(ITEMS.register(BattlesuitRules.moduleName(kind, grade),
                        () -> new BattlesuitModuleItem(k, g,
                                new Item.Properties().m_41487_(1).m_41497_(rarity(g)))));
            }
            out.add(Collections.unmodifiableList(grades));
        }
        return Collections.unmodifiableList(out);
    }

    /** A module of {@code kind} at {@code grade}; kinds without grades always give their only one. */
    public static net.minecraft.world.item.Item module(String kind, int grade) {
        // Relies on kindIndex giving the same position that modules used when it walked
        // MODULE_KINDS.
        int at = BattlesuitRules.kindIndex(kind);
        // Graded kinds clamp the grade with clampGrade before the lookup; ungraded kinds always
        // read index 0, whatever grade is asked for.
        return MODULES.get(at).get(BattlesuitRules.graded(kind)
                ? BattlesuitRules.clampGrade(grade) : 0).get();
    }

    public static final RegistryObject<Item> ARTIFACT_SPIRIT =
            ITEMS.register("artifact_spirit",
                    () -> new ArtifactSpiritItem(
                            new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    /** The suit wristband. */
    public static final RegistryObject<Item> WRISTBAND =
            ITEMS.register("suit_wristband",
                    () -> new SuitWristbandItem(
                            new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Only the mod's own tab, matched by key against BlackTechBlocks.TAB, receives the items;
        // every other tab returns at once.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        // Every entry of ITEMS is added, so an item registered there appears in the tab with no
        // further code.
        for (RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    /** Wire every deferred register into the mod bus and register the suit configs. */
    public static void register(IEventBus modBus) {
        // Calling this static method initializes the class first, so all the static registrations
        // above have been made before the registers are attached to the bus.
        ITEMS.register(modBus);
        MENUS.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(BlackTechBattlesuit::fillTab);
        // SuitNetwork and SuitHold are set up from this same call, so a single register call from
        // the mod setup covers the whole suit.
        SuitNetwork.register();
        SuitHold.register();
        // Client config for the suit's look.
        net.minecraftforge.fml.ModLoadingContext.get().registerConfig(
                net.minecraftforge.fml.config.ModConfig.Type.CLIENT,
                com.teldavo.blacktech.config.SuitLookConfig.SPEC,
                "teldavo_black_tech-client.toml");
        // Common config for the suits.
        net.minecraftforge.fml.ModLoadingContext.get().registerConfig(
                net.minecraftforge.fml.config.ModConfig.Type.COMMON,
                com.teldavo.blacktech.config.SuitConfig.SPEC,
                "teldavo_black_tech-suits.toml");
    }
}
