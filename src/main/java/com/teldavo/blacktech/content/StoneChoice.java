/*
 * Shares three synced numbers between a stone-making machine's menu and its screen, and turns them
 * into item-name text. read builds the data from live suppliers, and the default methods map grade
 * words from CondenserRules to items of either mod.
 */
package com.teldavo.blacktech.content;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The stone choice a stone-making machine shows: the chosen grade, the
 * highest grade within reach, and how many are waiting.
 */
public interface StoneChoice {
    int STONE_BUTTON = 13;
    /**
     * CHOSEN, REACH and WAITING index the ContainerData, and NUMBERS is its size; changing one
     * means changing read too.
     */
    int CHOSEN = 0;
    int REACH = 1;
    int WAITING = 2;
    int NUMBERS = 3;

    /** The chosen grade, reach and waiting count, synced to the screen. */
    ContainerData choice();

    /** Whether stone names come from this mod's condensed stones rather than the cultivation mod's. */
    default boolean ownStones() {
        return false;
    }

    /** The line naming the chosen stone, with the waiting count when there is one. */
    default Component stoneLine() {
        String ns = "teldavo_black_tech";
        String word = CondenserRules.word(choice().m_6413_(CHOSEN));
        // A chosen number whose word is none shows the none line and skips the waiting count.
        if ("none".equals(word)) {
            return Component.m_237115_("condenser." + ns + ".stone.none");
        }
        int waiting = choice().m_6413_(WAITING);
        if (waiting > 0) {
            return Component.m_237110_("condenser." + ns + ".stone.waiting", stoneName(word, ownStones()), waiting);
        }
        return Component.m_237110_("condenser." + ns + ".stone", stoneName(word, ownStones()));
    }

    /** The tooltip naming the highest stone within reach. */
    default Component stoneTip() {
        // The reach is clamped to 1..STONES.length before indexing from 1, so a reach of 0 names
        // STONES[0] and anything above the length names the last stone.
        int reach = Math.max(1, Math.min(CondenserRules.STONES.length, choice().m_6413_(REACH)));
        return Component.m_237110_("condenser.teldavo_black_tech.stone.tip",
                stoneName(CondenserRules.STONES[reach - 1], ownStones()));
    }

    /**
     * The item name for the grade, or the grade word itself when no such item
     * is registered.
     */
    static Component stoneName(String word, boolean own) {
        String path = MachineRules.stonePath(word);
        // A null path gives no id. Own stones use the teldavo_black_tech namespace with a
        // condensed_ prefix; others use the teldavo_cultivation namespace with the path
        // unchanged.
        ResourceLocation id = path == null ? null
                : own ? new ResourceLocation("teldavo_black_tech", "condensed_" + path)
                        : new ResourceLocation("teldavo_cultivation", path);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        // With no registered item, or one whose stack has m_41619_ true, the word itself is shown.
        return item != null && !new ItemStack(item).m_41619_()
                ? new ItemStack(item).m_41786_() : Component.m_237113_(String.valueOf(word));
    }

    /** Builds the synced data a menu hands its screen, read live. */
    static ContainerData read(Supplier<String> chosen, IntSupplier reach, IntSupplier waiting) {
        // Values come from the suppliers on every m_6413_ call. Unknown indexes give 0, and
        // m_8050_ discards writes.
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                if (index == CHOSEN) {
                    return CondenserRules.number(chosen.get());
                }
                if (index == REACH) {
                    return reach.getAsInt();
                }
                if (index == WAITING) {
                    return waiting.getAsInt();
                }
                return 0;
            }

            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return NUMBERS;
            }
        };
    }
}
