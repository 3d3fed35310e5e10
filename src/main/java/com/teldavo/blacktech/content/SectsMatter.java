/*
 * Turns the compact part tables of the sects, mobs and cultivation packs into full matter lines,
 * and decides which items are unique instead of being priced by composition. A table entry names a
 * kind. That kind's line in KINDS is parsed by MatterRules.line into entropy, atoms and share.
 * partSe adds a per-realm step, or coreSe's geometric tier scaling for cores, and line() assembles
 * the output text, adding spirit to non-core parts. lines() and withTheirs() collect every entry
 * in table order and drop any that line() rejects. The unique sets are built once during class
 * initialisation, so the arrays and seed grids they read must be declared above them.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Matter lines and unique items for the sects, mobs and cultivation packs.
 *
 * Parts are listed as {@code id kind realm}; each kind is a line of {@link #KINDS}, and a part's
 * entropy rises with its realm. Unique items carry a fixed worth instead of a composition.
 */
public final class SectsMatter {

    /** The sects pack's namespace. */
    public static final String SECTS = "teldavo_sects";
    /**
     * The mobs pack's namespace. unique(String, boolean, boolean) also requires this prefix before
     * it treats a spawn-egg id as unique.
     */
    public static final String MOBS = "threateningly_mobs";
    /** The demon-cultivation pack's namespace. */
    public static final String CULTIVATION = "teldavo_cultivation";

    /** Entropy added per realm above zero. */
    public static final long REALM_ADDS = 100;
    /**
     * Highest realm and core tier. partSe, partSpirit and coreSe clamp to it, and line() rejects
     * entries above it.
     */
    public static final int DEEPEST = 10;
    /** The kind whose entropy is scaled per tier by {@link #coreSe} rather than per realm. */
    public static final String CORE = "core";

    /** Per-tier growth of a core's entropy, in percent (x1.6 per tier). */
    public static final long CORE_STEP_PERCENT = 160;
    /** Core entropy is rounded to a multiple of this. */
    public static final long CORE_ROUND = 10;

    /**
     * Divisor that turns CORE_STEP_PERCENT into a ratio in coreSe. partSe and partSpirit also use
     * it as their per-realm multiplier.
     */
    static final long PERCENT = 100;

    /** The entropy of a unique item. */
    public static final long UNIQUE_WORTH = 10_000;

    /**
     * Only static members are offered, so the class is never instantiated.
     */
    private SectsMatter() {
    }

    /** The kinds: {@code name entropy element:count ...}. */
    public static final String[] KINDS = {
            "flesh 10 H:63 O:26 C:9 N:2",
            "hide 10 H:50 C:27 O:15 N:6 Na:1 Cl:1",
            "bone 10 H:38 O:32 C:14 Ca:8 N:4 P:4",
            "trophy 40 H:152 O:128 C:56 Ca:32 N:16 P:16",
            "shell 20 O:91 H:65 Si:22 Al:6 C:6 Ca:3 Na:2 K:2 Mg:1 Fe:1 N:1",
            "gland 10 H:62 O:27 C:8 N:2 Zn:1",
            "shard 20 O:108 Si:26 Be:14 Al:10 Ca:10 Na:8 Cl:8 P:6 S:4 Zn:4 H:2",
            "cloth 10 H:54 C:26 O:11 N:6 Na:1 S:1 Cl:1",
            "metal 30 O:152 Fe:65 Cu:42 Si:16 H:16 C:4 S:4 Al:1",
            "blood 10 H:64 O:29 C:4 N:1 Na:1 Cl:1",
            "eye 10 H:64 O:29 C:6 N:1",
            "gem 40 O:248 Si:83 Be:41 Al:28",
            "dust 10 Si:20 O:40 Zn:20 S:20",
            "essence 40 C:120 H:60 O:80 N:60 P:80",
            // Priced per tier by coreSe, not by realm steps.
            "core 1000 Sp:10000 share:0",
            "masonry 10 O:61 Si:22 Al:6 H:4 Na:2 Ca:2 Mg:1 K:1 Fe:1",
            "gilded 40 Au:300 O:61 Si:22 Al:6 H:4 Na:2 Ca:2 Mg:1 K:1 Fe:1",
            "sand 10 O:65 Si:31 C:1 Al:1 K:1 Ca:1",
            "soil 10 O:43 H:40 Si:10 C:2 Al:2 N:1 K:1 Fe:1",
            "growth 10 H:59 O:28 C:10 N:1 K:1 Ca:1",
    };

    /** Mob ranks and the realm each maps to. */
    public static final String[] RANKS = {"common", "uncommon", "rare", "boss"};
    /**
     * Parallel to RANKS by index, so both arrays must keep the same length and order. For example,
     * "rare" sits at index 2 and maps to realm 2.
     */
    public static final int[] RANK_REALM = {0, 1, 2, 3};

    // The demon-cultivation pack's parts, {@code id kind realm}. A core's realm is its tier.
    public static final String[] CULTIVATION_PARTS = {
            CULTIVATION + ":demon_bone bone 1",
            CULTIVATION + ":demon_core_tier_1 core 1",
            CULTIVATION + ":demon_core_tier_2 core 2",
            CULTIVATION + ":demon_core_tier_3 core 3",
            CULTIVATION + ":demon_core_tier_4 core 4",
            CULTIVATION + ":demon_core_tier_5 core 5",
            CULTIVATION + ":demon_core_tier_6 core 6",
            CULTIVATION + ":demon_core_tier_7 core 7",
            CULTIVATION + ":demon_core_tier_8 core 8",
            CULTIVATION + ":demon_core_tier_9 core 9",
            CULTIVATION + ":demon_core_tier_10 core 10",
    };

    // The mobs pack's parts and blocks, {@code id kind realm}, each {@code kind} a line of {@link #KINDS}.
    public static final String[] MOB_PARTS = {
            MOBS + ":arthropod_meat flesh 0",
            MOBS + ":diplocaulus_meat flesh 0",
            MOBS + ":raptile_meat flesh 0",
            MOBS + ":copasmeat flesh 0",
            MOBS + ":louxiameat flesh 0",
            MOBS + ":raw_seacucumber flesh 1",
            MOBS + ":diplocaulus_leather hide 0",
            MOBS + ":tallmouse_tail bone 0",
            MOBS + ":firelizard_tail bone 0",
            MOBS + ":dracoscorpius_sting bone 1",
            MOBS + ":riptooth_teeth bone 1",
            MOBS + ":cannon_crab_claw bone 1",
            MOBS + ":riptooth_dorsalfin bone 2",
            MOBS + ":furious_incisors bone 3",
            MOBS + ":wood_horn trophy 2",
            MOBS + ":bettle_horn trophy 2",
            MOBS + ":earthloong_skull trophy 2",
            MOBS + ":steel_tusk trophy 2",
            MOBS + ":basalt_wyvern_horn trophy 2",
            MOBS + ":flame_shell trophy 3",
            MOBS + ":terradragon_heatbone trophy 3",
            MOBS + ":nature_shell shell 1",
            MOBS + ":glowingswell gland 0",
            MOBS + ":magic_bladefragments shard 1",
            MOBS + ":desert_armor_shard shard 2",
            MOBS + ":rag cloth 1",
            MOBS + ":grass_scarf cloth 2",
            MOBS + ":copasalloy metal 0",
            MOBS + ":horsehoecrab_blood blood 2",
            MOBS + ":whale_blood blood 3",
            MOBS + ":cave_hunter_eyes eye 1",
            MOBS + ":sea_hydra_eyes eye 2",
            MOBS + ":demon_eyes eye 3",
            MOBS + ":ice_demon_eyes eye 3",
            MOBS + ":lighting_gem gem 2",
            MOBS + ":inferno_jade gem 3",
            MOBS + ":moon_light_dust dust 0",
            MOBS + ":frostbite_core core 1",
            MOBS + ":guardian_core core 2",
            MOBS + ":flame_core core 2",
            MOBS + ":plague_essence essence 1",
            MOBS + ":nature_embryo essence 2",
            MOBS + ":moon_priest_head essence 2",
            MOBS + ":skeleton_necklace essence 3",
            MOBS + ":essence_of_strength essence 3",
            MOBS + ":executioner_finger essence 3",
            MOBS + ":snail_acid_block blood 1",
            MOBS + ":forest_dungeon_bricks masonry 0",
            MOBS + ":forest_dungeon_stair masonry 0",
            MOBS + ":forest_dungeon_light masonry 0",
            MOBS + ":forest_dungeon_brick_slab masonry 0",
            MOBS + ":forest_dungeon_pillar masonry 0",
            MOBS + ":forest_dungeon_brick_wall masonry 0",
            MOBS + ":forest_dungeon_chisel_brick masonry 0",
            MOBS + ":forest_dungeonfloor masonry 0",
            MOBS + ":forest_dungeonfloorstair masonry 0",
            MOBS + ":forest_dungeon_wallfoundation masonry 0",
            MOBS + ":forest_dungeonfloorslab masonry 0",
            MOBS + ":ice_dungeon_bricks masonry 0",
            MOBS + ":ice_dungeon_stair masonry 0",
            MOBS + ":ice_dungeon_slab masonry 0",
            MOBS + ":ice_dungeon_wall masonry 0",
            MOBS + ":ice_dungeon_chisel_bricks masonry 0",
            MOBS + ":ice_dungeon_pillar masonry 0",
            MOBS + ":ice_dungeon_light masonry 0",
            MOBS + ":ice_dungeon_cracked_bricks masonry 0",
            MOBS + ":ice_dungeonpillarbase masonry 0",
            MOBS + ":ice_dungeonfloor masonry 0",
            MOBS + ":ice_dungeonfloor_stair masonry 0",
            MOBS + ":ice_dungeonfloor_slab masonry 0",
            MOBS + ":flame_dungeon_light masonry 0",
            MOBS + ":flame_dungeon_bricks masonry 0",
            MOBS + ":flame_dungeon_stair masonry 0",
            MOBS + ":flame_dungeon_slab masonry 0",
            MOBS + ":flame_dungeon_wall masonry 0",
            MOBS + ":flame_dungeon_chisel_bricks masonry 0",
            MOBS + ":flame_dungeon_pillar masonry 0",
            MOBS + ":flame_dungeon_cracked_bricks masonry 0",
            MOBS + ":flame_dungeonfloor masonry 0",
            MOBS + ":flame_dungeonfloorstair masonry 0",
            MOBS + ":flame_dungeonfloorslab masonry 0",
            MOBS + ":flame_dungeonpillarbase masonry 0",
            MOBS + ":saintpalace_pillar masonry 0",
            MOBS + ":saintpalace_pillarbase masonry 0",
            MOBS + ":saintpalace_bricks masonry 0",
            MOBS + ":saintpalace_cracked_bricks masonry 0",
            MOBS + ":saintpalace_stair masonry 0",
            MOBS + ":saintpalace_slab masonry 0",
            MOBS + ":saintpalace_golden_pillar gilded 0",
            MOBS + ":saintpalace_golden_slab gilded 0",
            MOBS + ":saintpalace_golden_wall gilded 0",
            MOBS + ":order_stone masonry 0",
            MOBS + ":smooth_order_stone masonry 0",
            MOBS + ":orderless_stone masonry 0",
            MOBS + ":smooth_orderless_stone masonry 0",
            MOBS + ":bubble_sand sand 0",
            MOBS + ":hollow_soil soil 0",
            MOBS + ":hollowfodder soil 0",
            MOBS + ":cursed_clump growth 0",
            MOBS + ":cursed_sturdy_clump growth 0",
            MOBS + ":cursed_small_root growth 0",
            MOBS + ":cursed_root growth 0",
            MOBS + ":distortion_small_tentacle growth 0",
            MOBS + ":distortion_tentacle growth 0",
            MOBS + ":distortion_glowing_tentacle growth 0",
            MOBS + ":distortion_trunk growth 0",
    };

    /** The ores, each expressed as the sum of vanilla items. */
    public static final String[] MOB_ORES = {
            MOBS + ":orderless_iron_ore = minecraft:stone + minecraft:raw_iron",
            MOBS + ":orderless_diamond_ore = minecraft:stone + minecraft:diamond",
    };

    /** The sects pack's unique items. */
    public static final String[] UNIQUE_SECTS = {
            SECTS + ":sect_survey_slip",
            SECTS + ":jade_waypoint_slip",
            SECTS + ":sect_command_token",
            SECTS + ":tournament_banner",
            SECTS + ":sect_jade_token_outer",
            SECTS + ":sect_jade_token_inner",
            SECTS + ":sect_jade_token_elder",
            SECTS + ":sect_jade_token_grand",
            SECTS + ":token_altar",
            SECTS + ":beast_almanac",
            SECTS + ":gate_key",
            SECTS + ":spirit_spring_water",
            SECTS + ":broken_artifact",
            SECTS + ":ascension_seal",
            SECTS + ":beast_soul_crystal",
            SECTS + ":beast_egg",
            SECTS + ":mortal_guise_talisman",
            SECTS + ":spirit_reservoir",
    };

    // The seed grid: three grades by nine daos.
    public static final String[] SEED_GRADES = {"lesser", "greater", "supreme"};
    /**
     * seeds() takes grades in the outer loop and daos in the inner loop, so all nine lesser seeds
     * come before any greater seed.
     */
    public static final String[] SEED_DAOS = {"sword", "vajra", "life", "wind", "thunder", "spirit", "tide", "fortune", "soul"};

    /** 27 seed ids: {@code lesser_sword_seed} … {@code supreme_soul_seed}. */
    public static List<String> seeds() {
        // A fresh mutable list is built on each call. Callers may change it without affecting
        // later calls or the unique sets.
        List<String> out = new ArrayList<>();
        for (String g : SEED_GRADES) {
            for (String d : SEED_DAOS) {
                // For example, grade "lesser" with dao "sword" gives
                // "teldavo_sects:lesser_sword_seed". Three grades times nine daos gives the 27
                // ids.
                out.add(SECTS + ":" + g + "_" + d + "_seed");
            }
        }
        return out;
    }

    /** The mobs pack's unique items. */
    public static final String[] UNIQUE_MOBS = {
            MOBS + ":normal_summon_stone",
            MOBS + ":advanced_summon_stone",
            MOBS + ":ultra_summon_stone",
            MOBS + ":saint_summon_rune",
            MOBS + ":summon_stele",
            MOBS + ":saint_summon_altar",
            MOBS + ":forest_trial_proving",
            MOBS + ":flame_trial_proving",
            MOBS + ":ice_trial_proving",
            MOBS + ":distortion_dimension",
            MOBS + ":distortion_door_frame",
            MOBS + ":distortion_dimension_portal",
            MOBS + ":treasureroomkey",
            MOBS + ":alpha_spawner",
            MOBS + ":guardian_statue_item",
            MOBS + ":stop_despawn_item",
            MOBS + ":royal_crown",
            MOBS + ":mtr_blueprint",
            MOBS + ":mtr_1_kit",
            MOBS + ":panacea",
            MOBS + ":rosethornsword",
            MOBS + ":swordofcourage",
            MOBS + ":night_axe",
            MOBS + ":petbell",
            MOBS + ":bionics_metal_ingot",
            MOBS + ":bionics_metal_block",
            MOBS + ":riptooth_hoe",
            MOBS + ":riptooth_shovel",
            MOBS + ":flame_dungeon_trap",
            MOBS + ":ice_dungeon_trap",
            MOBS + ":forest_dungeon_trap",
            MOBS + ":guard_bricks",
            MOBS + ":forced_guard_bricks",
            MOBS + ":forestdrake_egg_block",
            MOBS + ":lindworm_egg",
            MOBS + ":posion_goo",
            MOBS + ":light_energy",
            MOBS + ":inferno_ball",
            MOBS + ":sweet_ammo_item",
            MOBS + ":magic_ammo_item",
            MOBS + ":normal_ammo_item",
            MOBS + ":inanition_heart",
            MOBS + ":deathworm_acid",
            MOBS + ":deathworm_acid_bucket",
    };

    /** Ids in the mobs namespace ending with this are spawn eggs, and count as unique. */
    public static final String SPAWN_EGG = "_spawn_egg";

    /** The line of {@link #KINDS} for this kind name, or null. */
    static String kind(String kind) {
        // Linear scan in which the first match wins. The space appended to the name makes this a
        // whole-word match, so "s" does not match "sand" and "gem" does not match "gilded".
        for (String k : KINDS) {
            if (k.startsWith(kind + " ")) {
                return k;
            }
        }
        return null;
    }

    /** The entropy of a kind, or -1 if it is unknown. */
    public static long kindSe(String kind) {
        // Any kind missing from KINDS reaches MatterRules.line as null. The -1 is returned
        // whenever that call yields no line.
        MatterRules.Line line = MatterRules.line(kind(kind));
        return line == null ? -1 : line.se();
    }

    /** A part's entropy at a realm: the kind's entropy plus a step per realm (cores go by
     *  {@link #coreSe}). -1 for an unknown kind. */
    public static long partSe(String kind, int realm) {
        // The kind is looked up even for cores, so an unknown kind returns -1 before any realm
        // arithmetic runs.
        long base = kindSe(kind);
        if (base < 0) {
            return -1;
        }
        // Non-core parts add 100 per realm, with the realm clamped to 0..DEEPEST. For example,
        // bone at realm 2 gives 10 + 100 * 2 = 210, and realm 15 is treated as 10, giving 1010.
        // Cores ignore base and take coreSe(realm).
        return "core".equals(kind) ? coreSe(realm) : base + PERCENT * Math.max(0, Math.min(DEEPEST, realm));
    }

    /** A core's entropy at a tier: the core kind's entropy times 1.6^(tier-1), rounded half up to a
     *  multiple of {@link #CORE_ROUND} and capped at 10^14. -1 if the core kind is unknown. */
    public static long coreSe(int tier) {
        // The tier-1 entropy, read from the core kind's line in KINDS.
        long rung = kindSe("core");
        if (rung < 0) {
            return -1;
        }
        // Tiers below 1 act as tier 1 and tiers above DEEPEST act as DEEPEST. k is the number of
        // 1.6x steps applied.
        int k = Math.max(1, Math.min(DEEPEST, tier)) - 1;
        // Exact arithmetic: 160^k overflows a long at the upper tiers.
        java.math.BigInteger num = java.math.BigInteger.valueOf(rung)
                .multiply(java.math.BigInteger.valueOf(CORE_STEP_PERCENT).pow(k));
        // CORE_ROUND is folded into the divisor, so the quotient counts units of 10 and is
        // multiplied back afterwards.
        java.math.BigInteger den = java.math.BigInteger.valueOf(PERCENT).pow(k)
                .multiply(java.math.BigInteger.valueOf(CORE_ROUND));
        // floor((2 * num + den) / (2 * den)) == round(num / den), half up
        java.math.BigInteger rounded = num.shiftLeft(1).add(den).divide(den.shiftLeft(1));
        // Worked values with the core kind at 1000: tier 1 gives 2010/20 = 100, so 1000. Tier 2
        // gives 160.5 floored as 160, so 1600. Tier 4 gives 410.1 floored as 410, so 4100. Tier 10
        // gives about 6871.9, rounded to 6872, so 68720. The min() keeps the value within long
        // range before longValue().
        return rounded.multiply(java.math.BigInteger.valueOf(CORE_ROUND))
                .min(java.math.BigInteger.valueOf(100_000_000_000_000L)).longValue();
    }

    /** The tier of a core part listed in the tables, or 0 for anything else. */
    public static int coreTier(String id) {
        // A null id is reported as "not a core" rather than failing.
        if (id == null) {
            return 0;
        }
        // Cultivation parts are searched before mob parts, and the first entry with this exact
        // namespaced id and kind "core" decides the tier.
        for (String[] part : new String[][]{CULTIVATION_PARTS, MOB_PARTS}) {
            for (String p : part) {
                String[] f = p.split("\\s+");
                // An id listed under any other kind, or an entry without exactly three fields, is
                // skipped. Such an id can still end with 0.
                if (f.length != 3 || !f[0].equals(id) || !"core".equals(f[1])) {
                    continue;
                }
                try {
                    // For example, "threateningly_mobs:guardian_core" yields 2. A negative realm
                    // in a table would clamp to 0.
                    return Math.max(0, Integer.parseInt(f[2]));
                } catch (NumberFormatException notARung) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /** The spirit a non-core part carries at a realm. */
    public static long partSpirit(int realm) {
        // Realm is clamped to 0..DEEPEST, then multiplied by 100 and by 10. Realm 0 gives no
        // spirit, realm 3 gives 3000 and the maximum is 10000.
        return PERCENT * Math.max(0, Math.min(DEEPEST, realm)) * 10;
    }

    /** The realm of a mob rank, case-insensitive, or -1 if the rank is unknown. */
    public static int realmOfRank(String rank) {
        if (rank == null) {
            return -1;
        }
        // Lower-casing with Locale.ROOT keeps the match independent of the default locale, so
        // "BOSS" maps to 3 and "Uncommon" maps to 1.
        String path = rank.toLowerCase(java.util.Locale.ROOT);
        for (int i = 0; i < RANKS.length; i++) {
            if (RANKS[i].equals(path)) {
                return RANK_REALM[i];
            }
        }
        return -1;
    }

    /** Turns a table entry {@code id kind realm} into a matter line {@code id se element:count ...
     *  [share:n]}. {@code kind} must be a line of {@link #KINDS} and {@code realm} 0..{@link #DEEPEST}
     *  (1.. for a core). Null for a malformed entry or an unknown kind. */
    public static String line(String entry) {
        if (entry == null) {
            return null;
        }
        // Entries are trimmed and split on runs of whitespace, so extra spaces between fields are
        // tolerated. An id may not contain spaces.
        String[] f = entry.trim().split("\\s+");
        // Ore lines such as MOB_ORES have more than three fields and are rejected here. lines()
        // therefore appends them separately.
        if (f.length != 3) {
            return null;
        }
        int realm;
        try {
            realm = Integer.parseInt(f[2]);
        } catch (NumberFormatException notARealm) {
            return null;
        }
        // Out-of-range realms are rejected here, even though partSe would merely clamp them.
        if (realm < 0 || realm > DEEPEST) {
            return null;
        }
        MatterRules.Line kind = MatterRules.line(kind(f[1]));
        if (kind == null) {
            return null;
        }
        boolean core = "core".equals(f[1]);
        // Tier 0 is rejected only for cores. Other kinds accept realm 0.
        if (core && realm < 1) {
            return null;   // core tiers start at 1
        }
        // The entropy comes from partSe, so a core's value is coreSe(realm) rather than the kind's
        // base entropy.
        StringBuilder out = new StringBuilder(f[0]).append(' ').append(partSe(f[1], realm));
        // clone() makes the += below write to a copy rather than the array the kind's line
        // returned.
        long[] composition = kind.atoms().clone();
        if (core) {
            // The core's composition is scaled to its tier's entropy.
            composition = MatterRules.scaled(kind.atoms(), kind.se(), coreSe(realm));
        } else {
            // Non-core parts gain realm-based spirit on top of the kind's own atoms. For example,
            // "teldavo_cultivation:demon_bone bone 1" becomes entropy 110 with bone's atoms plus
            // Sp:1000.
            composition[MatterRules.element("Sp")] += partSpirit(realm);
        }
        // Elements are written in MatterRules.ELEMENTS index order, not in the order of the KINDS
        // line. Zero counts are left out.
        for (int z = 0; z < composition.length; z++) {
            if (composition[z] > 0) {
                out.append(' ').append(MatterRules.ELEMENTS[z]).append(':').append(composition[z]);
            }
        }
        // The share field is written only when it differs from 10, so a kind line carrying another
        // share, such as the core's share:0, keeps it in the output.
        if (kind.share() != 10) {
            out.append(" share:").append(kind.share());
        }
        return out.toString();
    }

    /** The given lines followed by the packs' part lines. */
    public static String[] withTheirs(String[] raw, boolean mobs) {
        // raw is copied into a new list, so the caller's array is left unchanged. The returned
        // array holds raw's lines first, then lines(mobs).
        List<String> all = new ArrayList<>(Arrays.asList(raw));
        all.addAll(lines(mobs));
        return all.toArray(new String[0]);
    }

    /** The cultivation part lines, plus the mob part lines and ores when {@code mobs} is set, table
     *  order kept. */
    public static List<String> lines(boolean mobs) {
        // Cultivation lines always come first. Entries that line() rejects are dropped silently
        // rather than reported.
        List<String> out = new ArrayList<>();
        for (String part : CULTIVATION_PARTS) {
            String line = line(part);
            if (line != null) {
                out.add(line);
            }
        }
        if (mobs) {
            for (String part : MOB_PARTS) {
                String line = line(part);
                if (line != null) {
                    out.add(line);
                }
            }
            // Ore lines are appended verbatim after all mob parts, because they are sums of other
            // items, not id kind realm entries.
            out.addAll(Arrays.asList(MOB_ORES));
        }
        return out;
    }

    // Unique items carry no composition of their own; they are priced at UNIQUE_WORTH.
    private static final Set<String> SECTS_UNIQUE = once(UNIQUE_SECTS, seeds());
    /**
     * Spawn eggs are not stored here. They are matched by pattern in unique(String, boolean,
     * boolean) only.
     */
    private static final Set<String> MOBS_UNIQUE = once(UNIQUE_MOBS, List.of());

    /**
     * LinkedHashSet drops duplicates and keeps first-seen order, with a's entries ahead of b's.
     * The result is an unmodifiable view.
     */
    private static Set<String> once(String[] a, List<String> b) {
        Set<String> out = new LinkedHashSet<>(Arrays.asList(a));
        out.addAll(b);
        return Collections.unmodifiableSet(out);
    }

    /** The unique items of the selected packs. */
    public static Set<String> unique(boolean sects, boolean mobs) {
        // A new set is built per call with sects items first. With both flags false it is empty.
        // Spawn eggs never appear in it, although the id check treats them as unique.
        Set<String> out = new LinkedHashSet<>();
        if (sects) {
            out.addAll(SECTS_UNIQUE);
        }
        if (mobs) {
            out.addAll(MOBS_UNIQUE);
        }
        return Collections.unmodifiableSet(out);
    }

    /** True if this item is unique in one of the selected packs; mob spawn eggs count as unique. */
    public static boolean unique(String id, boolean sects, boolean mobs) {
        // A null id is never unique.
        if (id == null) {
            return false;
        }
        // Any mobs-namespace id ending in "_spawn_egg" counts as unique even if unlisted, for
        // example "threateningly_mobs:x_spawn_egg", but only when mobs is set.
        if (mobs && (MOBS_UNIQUE.contains(id)
                || (id.startsWith(MOBS + ":") && id.endsWith(SPAWN_EGG)))) {
            return true;
        }
        return sects && SECTS_UNIQUE.contains(id);
    }

    /** What every unique is worth: {@link #UNIQUE_WORTH} entropy and a fixed amount of spirit. */
    public static MatterRules.Worth uniqueWorth() {
        // A new array sized to MatterRules.elements() is built per call, so callers may change it.
        // Every element except Sp stays zero.
        long[] atoms = new long[MatterRules.elements()];
        atoms[MatterRules.element("Sp")] = 100_000L;
        return MatterRules.Worth.exact(UNIQUE_WORTH, atoms, 0);
    }
}
