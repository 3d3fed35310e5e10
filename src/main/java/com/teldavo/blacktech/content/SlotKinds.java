/*
 * Gives each recognised kind of matter a word and a test on item stacks, in a fixed order; KINDS
 * is built with List.of, so it cannot be modified and holds no null kinds.
 */
package com.teldavo.blacktech.content;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The recognised kinds of matter: one word and one predicate per kind.
 */
public final class SlotKinds {

    private SlotKinds() {}

    /**
     * word names the kind; of tells whether a given stack belongs to it.
     */
    public record Kind(String word, Predicate<ItemStack> of) {}

    /** The kinds, in order. */
    public static final List<Kind> KINDS = List.of(
        new Kind("spirit_stones", StoneWorth::isStone),
        new Kind("spirit_stone_blocks", SlotKinds::stoneBlock),
        new Kind("dense_stone_blocks", s -> s.m_41720_() instanceof DenseStoneItem),
        new Kind("coal", s -> s.m_150930_(Items.f_42413_)),
        new Kind("charcoal", s -> s.m_150930_(Items.f_42414_)),
        new Kind("coal_block", s -> s.m_150930_(Items.f_42200_)),
        new Kind("dense_coal", s -> s.m_41720_() instanceof DenseCoalItem),
        new Kind("lava", s -> s.m_150930_(Items.f_42448_)),
        new Kind("water", s -> s.m_150930_(Items.f_42447_)),
        new Kind("realm_stones", s -> s.m_204117_(HeavenlyCondenserBlockEntity.CATALYSTS)),
        new Kind("oxygen_atoms", s -> s.m_150930_(BlackTechOxygen.OXYGEN_ATOMS.get())),
        // Battlesuit pieces by slot: 0 helm, 1 frame, 2 legs, 3 boots.
        new Kind("battlesuit_helm", s -> BattlesuitArmorItem.pieceOf(s) == 0),
        new Kind("battlesuit_frame", s -> BattlesuitArmorItem.pieceOf(s) == 1),
        new Kind("battlesuit_legs", s -> BattlesuitArmorItem.pieceOf(s) == 2),
        new Kind("battlesuit_boots", s -> BattlesuitArmorItem.pieceOf(s) == 3),
        new Kind("modules", s -> BattlesuitModuleItem.kindOf(s) != null));

    /**
     * Matches a stack carrying any of the spirit stone generator's block tags.
     */
    private static boolean stoneBlock(ItemStack s) {
        for (TagKey<Item> tag : SpiritStoneGeneratorBlockEntity.BLOCK_TAGS)
            if (s.m_204117_(tag)) return true;
        // Also reached when BLOCK_TAGS is empty, so no stack matches in that case.
        return false;
    }
}
