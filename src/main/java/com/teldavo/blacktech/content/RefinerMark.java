/*
 * Signs battlesuit pieces with their maker and pays refining experience for crafting and mending
 * graded pieces. gradeOf maps an item, or the block a block item places, to a grade. RefinerRules
 * turns that grade and the per-tier table from treasureExperience into a gain. earn and mended add
 * that gain to the player's cultivation data, then send a rank-up message and a client sync. sign
 * writes a mark compound once, and onRefinerTooltip reads it back for display. Every call into the
 * cultivation classes is guarded against LinkageError, so such an error costs only the gain, the
 * sync or the rank name.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The mark a refiner leaves on what he makes, and the refining experience that
 * making and mending graded pieces earns.
 *
 * <p>Battlesuit armour and modules take the sign as a {@code BlackTechMaker}
 * compound in the stack's tag, holding the maker's name and refining rank id.
 * The tooltip reads that compound straight off the stack.
 *
 * <p>Crafting any graded piece (battlesuit parts and the graded machine and
 * storage blocks) pays refining experience by its grade; mending battlesuit
 * armour pays a share of that, scaled by the points mended.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RefinerMark {
    private RefinerMark() {}

    // ── experience ───────────────────────────────────────────────────────────

    /** The grade a crafted item stands in, or {@code -1} when it stands in none. */
    static int gradeOf(ItemStack stack) {
        // Armour and modules carry their own grade. Block items are graded by the block they
        // place, checked against each graded block class in turn. Anything else falls through to
        // -1, which RefinerRules.graded rejects.
        Item item = stack.m_41720_();
        if (item instanceof BattlesuitArmorItem armour) return armour.grade();
        if (item instanceof BattlesuitModuleItem module) return module.grade();
        if (item instanceof BlockItem held) {
            Block block = held.m_40614_();
            if (block instanceof MachineBlock) return ((MachineBlock) block).grade();
            if (block instanceof PoweredDoorBlock) return ((PoweredDoorBlock) block).grade();
            if (block instanceof QiBatteryBlock) return ((QiBatteryBlock) block).grade();
            if (block instanceof EnergyCubeBlock) return ((EnergyCubeBlock) block).grade();
            if (block instanceof MatterVesselBlock) return ((MatterVesselBlock) block).grade();
            if (block instanceof DigitalStorageBlock) return ((DigitalStorageBlock) block).grade();
            if (block instanceof LiquidStorageBlock) return ((LiquidStorageBlock) block).grade();
            if (block instanceof AkashicReaderBlock) return ((AkashicReaderBlock) block).grade();
            if (block instanceof PowerEmitterBlock) return ((PowerEmitterBlock) block).grade();
        }
        return -1;
    }

    /** Whether this stack can carry a maker's sign: battlesuit armour and modules. */
    static boolean signable(ItemStack stack) {
        Item item = stack.m_41720_();
        return item instanceof BattlesuitArmorItem || item instanceof BattlesuitModuleItem;
    }

    /** What a treasure of each tier is worth to its maker, straight off the rank roll. */
    static int[] treasureExperience() {
        // One slot per entry of RefinerRules.TIERS, in the same order, so a grade indexes it
        // directly. A tier name that ItemTier.valueOf does not know, or a LinkageError from the
        // cultivation classes, leaves that slot at 0. experience() then pays nothing for it. The
        // table is rebuilt on every call.
        int[] out = new int[RefinerRules.TIERS.size()];
        for (int i = 0; i < out.length; i++) {
            try {
                out[i] = RefiningRank.xpGainFor(ItemTier.valueOf(RefinerRules.TIERS.get(i)));
            } catch (IllegalArgumentException | LinkageError e) {
                out[i] = 0;
            }
        }
        return out;
    }

    @SubscribeEvent
    public static void onRefinerCrafted(PlayerEvent.ItemCraftedEvent event) {
        // Only server-side crafts pay. A plain craft earns experience but does not sign the
        // result; signing happens only through refined or a direct sign call.
        if (event.getEntity() instanceof ServerPlayer player) {
            earn(player, event.getCrafting());
        }
    }

    // ── mark + experience ────────────────────────────────────────────────────

    /**
     * Deal with a finished piece as the refiner who made it: the sign it
     * carries, and the experience its grade is worth.
     * Does nothing for a thing that is no piece, or for a maker unknown.
     */
    public static void refined(ServerPlayer refiner, ItemStack piece) {
        // Signing first records the rank held before this piece's experience is added. So a piece
        // whose experience causes a rank-up is marked with the old rank.
        sign(piece, refiner);
        earn(refiner, piece);
    }

    /** Experience for making a piece that has a grade. */
    static void earn(ServerPlayer player, ItemStack made) {
        // The early returns run before any data changes: ungraded items, players without
        // cultivation data and tiers worth nothing all leave the player untouched.
        int grade = gradeOf(made);
        if (!RefinerRules.graded(grade)) return;

        Optional<CultivationData> held = CultivationCapability.get(player);
        if (held.isEmpty()) return;
        CultivationData data = held.get();

        int gain = RefinerRules.experience(grade, treasureExperience());
        if (gain <= 0) return;
        // A true result from addRefiningXp triggers the rank-up message. A LinkageError from
        // either call returns before the client sync.
        try {
            if (data.addRefiningXp(gain)) tellRankUp(player, data);
        } catch (LinkageError e) {
            return;
        }
        tell(player);
    }

    /**
     * Refining experience for putting worn battlesuit armour back in shape: the
     * making gain, scaled by the share of the maximum damage {@code points}
     * represents. Nothing for something of no grade, no {@code points}, or a
     * piece that is not battlesuit armour. A mend of at least the whole piece
     * pays the whole gain.
     */
    public static void mended(ServerPlayer player, ItemStack piece, int points) {
        int grade = gradeOf(piece);
        // Modules have a grade but are excluded here; only armour pays for mending.
        if (!RefinerRules.graded(grade) || !(piece.m_41720_() instanceof BattlesuitArmorItem)) return;

        Optional<CultivationData> held = CultivationCapability.get(player);
        if (held.isEmpty()) return;
        CultivationData data = held.get();

        // Worked example: a tier paying 40 for a craft, with 25 points mended on a piece whose
        // maximum damage is 100, gives 40 * 25 / 100 = 10. A mend of 150 points is capped at 100
        // and pays the full 40.
        int gain = RefinerRules.mended(
                RefinerRules.experience(grade, treasureExperience()), points, piece.m_41776_());
        if (gain <= 0) return;
        try {
            if (data.addRefiningXp(gain)) tellRankUp(player, data);
        } catch (LinkageError e) {
            return;
        }
        tell(player);
    }

    // ── the sign ─────────────────────────────────────────────────────────────

    /**
     * Put the maker's sign on {@code stack}, only if it is a piece that takes
     * it and only if it does not already bear one; an existing sign is never
     * overwritten. Does nothing for an empty stack or anything that is no piece
     * to be marked.
     */
    public static void sign(ItemStack stack, Player maker) {
        // Client-side players, empty stacks, stacks that are neither armour nor modules, and
        // players with no cultivation data are all refused before the stack's tag is touched.
        if (!(maker instanceof ServerPlayer player)) return;
        if (stack.m_41619_() || !signable(stack)) return;

        Optional<CultivationData> held = CultivationCapability.get(player);
        if (held.isEmpty()) return;

        // An existing compound under MARK_KEY returns early, so a piece keeps the mark of its
        // first maker.
        CompoundTag tag = stack.m_41784_();
        if (tag.m_128425_(RefinerRules.MARK_KEY, 10)) return;

        CompoundTag mark = new CompoundTag();
        mark.m_128359_(RefinerRules.NAME_KEY, player.m_36316_().getName());
        mark.m_128359_(RefinerRules.RANK_KEY, rankId(held.get()));
        tag.m_128365_(RefinerRules.MARK_KEY, mark);
    }

    /**
     * A LinkageError from the rank lookup yields a blank id instead of failing the whole sign, so
     * the name is still written. rankWord later shows that id bare.
     */
    static String rankId(CultivationData data) {
        try {
            return data.getRefiningRank().id();
        } catch (LinkageError e) {
            return "";
        }
    }

    @SubscribeEvent
    public static void onRefinerTooltip(ItemTooltipEvent event) {
        // This runs for any stack carrying a MARK_KEY compound, signable or not. A stack with no
        // tag, or with no such compound, adds no line.
        CompoundTag tag = event.getItemStack().m_41783_();
        if (tag == null || !tag.m_128425_(RefinerRules.MARK_KEY, 10)) return;
        CompoundTag mark = tag.m_128469_(RefinerRules.MARK_KEY);
        event.getToolTip().add(Component.m_237110_(
                "tooltip.teldavo_black_tech.refiner.mark",
                mark.m_128461_(RefinerRules.NAME_KEY),
                rankWord(mark.m_128461_(RefinerRules.RANK_KEY)))
                .m_130940_(ChatFormatting.DARK_AQUA));
    }

    /** The rank a mark records, named; the rank's own bare id if it no longer is one. */
    static Component rankWord(String id) {
        // An id that RefiningRank.byId no longer resolves, or a LinkageError during the lookup,
        // falls through to showing the id as literal text.
        try {
            RefiningRank rank = RefiningRank.byId(id);
            if (rank != null) return rank.displayName();
        } catch (LinkageError e) {
            // No rank lookup available: leave the id bare.
        }
        return Component.m_237113_(id);
    }

    private static void tellRankUp(ServerPlayer player, CultivationData data) {
        // Reads the rank after the gain, so the message names the new rank. It is only reached
        // from inside the LinkageError guards of earn and mended.
        player.m_5661_(
                Component.m_237110_("message.teldavo_cultivation.refining.rank_up",
                        data.getRefiningRank().displayName()).m_130940_(ChatFormatting.GOLD), false);
    }

    private static void tell(ServerPlayer player) {
        try {
            // Sends the updated cultivation data to the player's client so the new experience
            // shows there.
            CapabilityEvents.syncToClient(player);
        } catch (LinkageError e) {
            // Sync is best-effort; the data keeps the experience.
        }
    }
}
