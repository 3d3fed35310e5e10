/*
 * Handles the pill dispenser suit module, which keeps pill stacks inside its own item's tag in two
 * stores, Healing and Qi. load, unload, share and set edit a dispenser stack directly. Once a
 * second the server tick rebuilds the dispenser from the helmet's saved module and checks health
 * and qi against the feed share. When low, it calls dose for the matching store. Because the
 * rebuilt stack is a copy, any change dose makes is written back to the helmet through
 * BattlesuitRules.setModule.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.item.PillItem;
import com.teldavo.cultivation.item.RejuvenationPillItem;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The pill dispenser suit module.
 *
 * <p>The pills are kept inside the module's own item stack, in two stores:
 * healing pills and qi pills. Once a second the helmet's dispenser feeds a
 * pill from a store when health or qi falls below the set share, with a
 * cooldown recorded on the module for each store.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PillDispenser {

    private PillDispenser() {}

    /** Which store a pill fills, or null if the item is not one of them. */
    static String storeOf(ItemStack stack) {
        // Healing takes any RejuvenationPillItem. Qi takes only items whose class is exactly
        // PillItem, not a subclass, and whose qiAmount is positive.
        if (stack == null || stack.m_41619_()) return null;
        // A LinkageError while touching the pill classes makes the stack count as no store.
        try {
            Item item = stack.m_41720_();
            if (item instanceof RejuvenationPillItem) return "Healing";
            if (item.getClass() == PillItem.class && ((PillItem) item).qiAmount() > 0) {
                return "Qi";
            }
        } catch (LinkageError ignored) {}
        return null;
    }

    /**
     * Returns a stack rebuilt from the store's compound, or the empty stack when the store is
     * absent.
     */
    static ItemStack held(ItemStack dispenser, String store) {
        CompoundTag tag = dispenser.m_41783_();
        // 10: compound tag
        return tag != null && tag.m_128425_(store, 10)
                ? ItemStack.m_41712_(tag.m_128469_(store)) : ItemStack.f_41583_;
    }

    static void keep(ItemStack dispenser, String store, ItemStack pills) {
        // An empty stack removes the store key instead of saving an empty compound.
        if (pills.m_41619_()) {
            CompoundTag tag = dispenser.m_41783_();
            if (tag != null) tag.m_128473_(store);
        } else {
            dispenser.m_41784_().m_128365_(store, pills.m_41739_(new CompoundTag()));
        }
    }

    /**
     * Stock the dispenser from the given stack, refusing pills that do not
     * match what the store already holds. Shrinks the given stack by what
     * was taken and returns that count.
     */
    public static int load(ItemStack dispenser, ItemStack pills) {
        String store = storeOf(pills);
        if (store == null) return 0;
        ItemStack held = held(dispenser, store);
        // A store that already holds pills accepts only stacks m_150942_ agrees match, so one
        // store never mixes two kinds.
        if (!held.m_41619_() && !ItemStack.m_150942_(held, pills)) return 0;
        // The count comes from PillDispenserRules.takes, given the held and offered counts. The
        // new stored stack is the held count plus that count, and the given stack shrinks by the
        // same amount.
        int takes = PillDispenserRules.takes(held.m_41613_(), pills.m_41613_());
        if (takes <= 0) return 0;
        ItemStack now = held.m_41619_() ? pills.m_255036_(takes) : held.m_255036_(held.m_41613_() + takes);
        keep(dispenser, store, now);
        pills.m_41774_(takes);
        return takes;
    }

    /** Give the stores back, into the player's inventory or dropped. */
    public static int unload(ItemStack dispenser, Player player) {
        int given = 0;
        // Each store is cleared before its pills are handed over. Pills that m_36054_ refuses are
        // dropped at the player.
        for (String store : new String[] { "Healing", "Qi" }) {
            ItemStack held = held(dispenser, store);
            if (held.m_41619_()) continue;
            given += held.m_41613_();
            keep(dispenser, store, ItemStack.f_41583_);
            if (!player.m_150109_().m_36054_(held)) player.m_36176_(held, false);
        }
        return given;
    }

    /** The share below which the dispenser starts feeding. */
    public static int share(ItemStack dispenser, int own) {
        CompoundTag tag = dispenser.m_41783_();
        // A missing tag reads as 0, and the stored value and the caller's default both go through
        // feedBelow.
        return PillDispenserRules.feedBelow(tag == null ? 0 : tag.m_128451_("FeedBelow"), own);
    }

    public static int set(ItemStack dispenser) {
        // Advances from the current share, with 30 as the default, and writes the result back
        // under FeedBelow.
        int next = PillDispenserRules.nextShare(share(dispenser, 30));
        dispenser.m_41784_().m_128405_("FeedBelow", next);
        return next;
    }

    @SubscribeEvent
    public static void onPillDispenserTick(TickEvent.PlayerTickEvent event) {
        // Runs only on the server, in the END phase.
        if (event.phase != TickEvent.Phase.END || !event.side.isServer()) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // f_19797_ % 20 limits feeding to every twentieth tick, and only while m_6084_ holds.
        if (player.f_19797_ % 20 != 0 || !player.m_6084_()) return;

        // The module is read from the helmet.
        ItemStack helm = player.m_6844_(EquipmentSlot.HEAD);
        // The module is read only when pieceOf returns 0 for the head item.
        if (BattlesuitArmorItem.pieceOf(helm) != 0) return;

        CompoundTag saved = BattlesuitRules.module(helm.m_41783_(), "dispenser");
        if (saved == null) return;
        // The dispenser is a fresh stack built from the saved compound, so nothing it changes
        // reaches the helmet without the write-back below.
        ItemStack dispenser = ItemStack.m_41712_(saved);
        if (!"pill_dispenser".equals(BattlesuitModuleItem.kindOf(dispenser))) return;

        long now = player.m_9236_().m_46467_();
        boolean fed = false;

        // Both checks use the same share. Health and qi can each get a dose in the same tick, and
        // each store keeps its own cooldown.
        if (PillDispenserRules.falters(player.m_21223_(), player.m_21233_(), share(dispenser, 30))) {
            fed |= dose(player, dispenser, "Healing", now);
        }
        Optional<CultivationData> data = CultivationCapability.get(player);
        if (data.isPresent() && PillDispenserRules.falters(data.get().getCurrentQi(), data.get().getMaxQi(),
                share(dispenser, 30))) {
            fed |= dose(player, dispenser, "Qi", now);
        }
        // Write the module back only when a pill was fed.
        if (fed) BattlesuitRules.setModule(helm.m_41784_(), "dispenser", dispenser.m_41739_(new CompoundTag()));
    }

    /**
     * Feed one pill of the given store, if its cooldown has passed and there
     * is stock, using the pill item's own {@code m_5922_}.
     */
    static boolean dose(ServerPlayer player, ItemStack dispenser, String store, long now) {
        CompoundTag tag = dispenser.m_41784_();
        // The store's FedAt time is tested by PillDispenserRules.ready. A store that has never fed
        // reads as 0.
        if (!PillDispenserRules.ready(now, tag.m_128454_(store + "FedAt"))) return false;

        ItemStack held = held(dispenser, store);
        if (held.m_41619_()) return false;

        // m_5922_ runs on a one-pill copy. Only if that copy ends empty is a pill removed from the
        // store.
        ItemStack pill = held.m_255036_(1);
        pill.m_41720_().m_5922_(pill, player.m_9236_(), player);

        if (pill.m_41619_()) {
            held.m_41774_(1);
            keep(dispenser, store, held);
            // Tell the player when the store runs dry.
            if (held.m_41619_()) {
                player.m_5661_(Component.m_237115_("message.teldavo_black_tech.pill_dispenser.empty."
                        + ("Healing".equals(store) ? "healing" : "qi"))
                        .m_130940_(ChatFormatting.GOLD), true);
            }
        }
        // The feed time is recorded, and true returned, whenever a dose was attempted past the
        // cooldown with stock, even if the copy was not used up. The caller then saves the module.
        dispenser.m_41784_().m_128356_(store + "FedAt", now);
        return true;
    }
}
