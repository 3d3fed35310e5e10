/*
 * Server player ticks are thinned to once per second. The chest item must be the battlesuit frame,
 * and the wearer's realm index is read from the cultivation capability. watch compares that index
 * with the bond tag kept on the frame through BattlesuitRules.bond and setBond. The bond records
 * owner UUID, name, last seen realm and a Realms depth that SuitBondRules caps and tests. A
 * missing or incompatible capability ends the tick silently.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Once a second, tracks the bond between a worn battlesuit frame and its cultivator wearer: realm
 * climbs deepen it, and a different wearer rebinds the frame.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SuitBond {

    private SuitBond() {
    }

    static final String OWNER = "Owner";
    static final String SEEN = "Seen";

    @SubscribeEvent
    public static void onSuitBondTick(TickEvent.PlayerTickEvent event) {
        // Only the end phase on the server for a ServerPlayer is handled, so each player is
        // checked at most once per tick.
        if (event.phase != TickEvent.Phase.END || !event.side.isServer()
                || !(event.player instanceof ServerPlayer wearer)) {
            return;
        }
        // Runs only on ticks whose count is a multiple of 20.
        if (wearer.f_19797_ % 20 != 0) {
            return;
        }

        ItemStack frame = wearer.m_6844_(EquipmentSlot.CHEST);
        if (BattlesuitArmorItem.pieceOf(frame) != 1) {
            return;
        }
        int realm;
        try {
            Optional<CultivationData> data = CultivationCapability.get(wearer);
            // Without capability data or a realm there is nothing to compare, so the frame's tag
            // is left untouched.
            if (data.isEmpty() || data.get().getRealm() == null) {
                return;
            }
            realm = data.get().getRealm().powerIndex();
        } catch (LinkageError absent) {
            // The cultivation API is missing or incompatible.
            return;
        }
        watch(wearer, frame, realm);
    }

    /**
     * For the bound owner, adds the realms climbed since last seen and reports a deepening; for anyone
     * else, reports a broken bond if it no longer holds and binds the frame to the new wearer.
     */
    static void watch(ServerPlayer wearer, ItemStack frame, int realm) {
        CompoundTag tag = frame.m_41784_();
        CompoundTag bond = BattlesuitRules.bond(tag);
        UUID who = wearer.m_20148_();
        // A missing bond, or one without an owner UUID, counts as a different wearer, and a
        // missing Realms key reads as 0.
        boolean same = bond != null && bond.m_128403_(OWNER) && bond.m_128342_(OWNER).equals(who);
        int realms = bond == null ? 0 : bond.m_128451_("Realms");

        if (bond != null && same) {
            int climbed = SuitBondRules.climbed(bond.m_128451_(SEEN), realm);
            if (climbed <= 0) {
                return;
            }
            bond.m_128405_(SEEN, realm);
            int now = SuitBondRules.counted(realms, climbed);
            bond.m_128359_("Name", wearer.m_36316_().getName());
            // SEEN has already moved to the new realm even when the depth is capped. With Realms
            // at 20, any climb leaves Realms at 20 and sends no message, and the next climb counts
            // from here.
            if (now > realms) {
                bond.m_128405_("Realms", now);
            }
            BattlesuitRules.setBond(tag, bond);
            // Only report when the count actually grew.
            if (now <= realms) {
                return;
            }
            wearer.m_5661_(Component.m_237110_(
                    "message.teldavo_black_tech.suit_bond.deepened",
                    MachineMenu.figure(now)).m_130940_(ChatFormatting.AQUA), false);
            return;
        }

        // Here the wearer is not the owner, so holds reduces to Realms being 0 or less. A bond
        // with any depth is reported broken; an empty one is replaced quietly.
        if (bond != null && !SuitBondRules.holds(realms, same)) {
            wearer.m_5661_(Component.m_237110_(
                    "message.teldavo_black_tech.suit_bond.broken",
                    bond.m_128461_("Name"),
                    MachineMenu.figure(realms)).m_130940_(ChatFormatting.GRAY), false);
        }
        // The new bond starts at depth 0 with SEEN at the current realm, so realms reached before
        // binding never count. A frame with no bond at all is bound here too.
        CompoundTag fresh = new CompoundTag();
        fresh.m_128362_(OWNER, who);
        fresh.m_128359_("Name", wearer.m_36316_().getName());
        fresh.m_128405_(SEEN, realm);
        fresh.m_128405_("Realms", 0);
        BattlesuitRules.setBond(tag, fresh);
    }
}
