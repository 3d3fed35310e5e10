/*
 * Builds and equips a full four-piece grade-4 battlesuit for tests. wear makes each piece from the
 * mod's item registry, fits a grade-4 crystal reactor and processor and then the caller's modules,
 * writes the SE amount into the frame piece's tag, and equips the pieces in index order. fit saves
 * a fresh module item to a tag and stores it under the first socket of the requested kind, on the
 * piece that socket belongs to.
 */
package com.teldavo.blacktech.content;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Dresses a player in an immortal-grade battlesuit with a reactor, a processor and the given modules fitted. */
final class HeavenSuits {
    /**
     * Indexed by piece number, so piece 0 goes to HEAD and piece 3 to FEET.
     */
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private HeavenSuits() {
    }

    static ItemStack item(String path) {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("teldavo_black_tech", path)));
    }

    /** modules: kind and grade pairs, e.g. "heaven_defying_core", 2. */
    static ItemStack[] wear(Player player, long se, Object... modules) {
        ItemStack[] pieces = new ItemStack[4];
        for (int piece = 0; piece < 4; piece++) {
            pieces[piece] = item(BattlesuitRules.pieceName(piece, 4));
            // The result is dropped; this runs before any fitting because fit and setSE write into
            // each piece's m_41783_() tag.
            pieces[piece].m_41784_();
        }
        fit(pieces, "crystal_reactor", 4);
        fit(pieces, "crystal_processor", 4);
        // Read as pairs, so ("heaven_defying_core", 2) fits that core at grade 2; an odd count
        // fails on modules[i + 1].
        for (int i = 0; i < modules.length; i += 2) fit(pieces, (String) modules[i], (Integer) modules[i + 1]);
        BattlesuitRules.setSE(pieces[BattlesuitRules.FRAME].m_41783_(), se);
        for (int piece = 0; piece < 4; piece++) player.m_8061_(SLOTS[piece], pieces[piece]);
        return pieces;
    }

    private static void fit(ItemStack[] pieces, String kind, int grade) {
        // Stops at the first socket of the kind, so fitting a kind twice overwrites that same
        // socket; a kind with no socket falls through to the throw.
        for (int socket = 0; socket < BattlesuitRules.socketCount(); socket++) {
            if (!BattlesuitRules.socketKind(socket).equals(kind)) continue;
            CompoundTag saved = item(BattlesuitRules.moduleName(kind, grade)).m_41739_(new CompoundTag());
            BattlesuitRules.setModule(pieces[BattlesuitRules.socketPiece(socket)].m_41783_(), BattlesuitRules.socketName(socket), saved);
            return;
        }
        throw new IllegalArgumentException(kind);
    }
}
