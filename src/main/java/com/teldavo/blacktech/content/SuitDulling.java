/*
 * Every second on the server, a player who meditates while wearing a dulling frame is sampled.
 * Progress, realm, sub-stage and qi layer are stored per UUID in LAST. When the next sample finds
 * the same realm, stage and layer, SuitLiningRules.cut decides how much of the gain to remove. The
 * entry is dropped whenever the player stops qualifying or logs out, so the first sample after a
 * gap only sets a new baseline.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Once a second, while a player meditates in a battlesuit frame whose lining dulls, cuts back part
 * of the cultivation progress gained since the last sample.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SuitDulling {

    private SuitDulling() {
    }

    /** {@code [progress, realm, subStage, qiLayer]} from each player's previous sample. */
    private static final Map<UUID, long[]> LAST = new HashMap<>();

    /** Whether the piece carries the spirit-silk lining. */
    public static boolean lined(ItemStack chest) {
        CompoundTag tag = chest.m_41783_();
        return tag != null && tag.m_128471_("SpiritSilk");
    }

    /** Whether the player wears a battlesuit frame whose lining dulls cultivation. */
    public static boolean dulled(ServerPlayer player) {
        ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
        boolean worn = BattlesuitArmorItem.pieceOf(chest) == 1;
        // true is passed as the first argument because wearing the frame was already checked. The
        // grade comes from BattlesuitArmorItem.
        return worn && SuitLiningRules.dulls(true, lined(chest), BattlesuitArmorItem.gradeOf(chest));
    }

    @SubscribeEvent
    public static void onSuitDullingTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !event.side.isServer()) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) {
            return;
        }
        UUID id = player.m_20148_();
        if (!dulled(player)) {
            LAST.remove(id);
            return;
        }
        Optional<CultivationData> found = CultivationCapability.get(player);
        if (found.isEmpty() || !found.get().isMeditating() || found.get().isLooseImmortal()) {
            LAST.remove(id);
            return;
        }
        CultivationData data = found.get();
        long progress = data.getCultivationProgress();
        // A null realm or sub-stage is stored as -1, so it still compares equal to a previous
        // null.
        long realm = data.getRealm() == null ? -1L : data.getRealm().ordinal();
        long stage = data.getSubStage() == null ? -1L : data.getSubStage().ordinal();
        long layer = data.getQiLayer();
        // Only cut when realm, stage and layer are unchanged since the last sample.
        long[] before = LAST.get(id);
        boolean same = before != null
                && before[1] == realm && before[2] == stage && before[3] == layer;
        long cut = same ? SuitLiningRules.cut(before[0], progress) : 0L;
        if (cut > 0) {
            data.setCultivationProgress(progress - cut);
            tell(player);
        }
        // Progress is read back after the cut, so the next comparison starts from the reduced
        // value rather than the value before the cut.
        LAST.put(id, new long[]{data.getCultivationProgress(), realm, stage, layer});
    }

    @SubscribeEvent
    public static void onSuitDullingLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST.remove(event.getEntity().m_20148_());
    }

    /** Syncs the changed progress to the client. */
    private static void tell(ServerPlayer player) {
        // A missing or incompatible cultivation API is ignored here; the server-side progress has
        // already been changed.
        try {
            CapabilityEvents.syncToClient(player);
        } catch (LinkageError gone) {
            // The cultivation API is missing or incompatible.
        }
    }
}
