/*
 * Keeps a boolean flag in the compound that NatalFurnace.kept returns and wraps calls into the
 * cultivation capability. Each cultivation call is guarded by catch Throwable, so a missing or
 * failing cultivation API gives a neutral false or -1 instead of crashing. feed adds progress
 * first and syncs second, so a failed sync still reports success. The Clone handler carries the
 * flag onto the new player entity.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 人工经脉：是否已装的标记，以及读取和增加修为的辅助方法。
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MeridianImplant {

    /** 已装人工经脉的标记键。 */
    static final String KEY = "teldavo_black_tech_artificial_meridians";

    private MeridianImplant() {
    }

    /** 存放标记的玩家数据。 */
    static CompoundTag kept(Player player) {
        return NatalFurnace.kept(player);
    }

    /** 玩家是否已装人工经脉。 */
    public static boolean fitted(Player player) {
        // A null player reads as not fitted.
        return player != null && kept(player).m_128471_(KEY);
    }

    /**
     * 玩家是否没有灵根；读取失败时为 false。
     */
    public static boolean rootless(Player player) {
        try {
            Optional<CultivationData> data = CultivationCapability.get(player);
            // Absent capability data counts as not rootless, the same as a thrown error.
            return data.isPresent() && data.get().getSpiritRoot() == SpiritRoot.NONE;
        } catch (Throwable missing) {
            return false;
        }
    }

    /** 标记为已装。 */
    static void fit(Player player) {
        kept(player).m_128379_(KEY, true);
    }

    /** 玩家境界的序号；取不到为 -1。 */
    static int powerIndex(Player player) {
        try {
            Optional<CultivationData> data = CultivationCapability.get(player);
            Realm realm = data.isPresent() ? data.get().getRealm() : null;
            // -1 covers no data, no realm and any thrown error, so when the cultivation API is
            // missing, a comparison against capIndex sees -1 on both sides.
            return realm == null ? -1 : realm.powerIndex();
        } catch (Throwable missing) {
            return -1;
        }
    }

    /** 筑基境界的序号；取不到为 -1。 */
    static int capIndex() {
        try {
            return Realm.FOUNDATION_BUILDING.powerIndex();
        } catch (Throwable missing) {
            return -1;
        }
    }

    /**
     * 增加修为并同步到客户端；无法增加时返回 false。
     */
    static boolean feed(Player player, long progress) {
        try {
            Optional<CultivationData> data = CultivationCapability.get(player);
            if (data.isEmpty()) return false;
            // A throw while adding progress returns false before any sync is tried.
            data.get().addCultivationProgressAccounted(progress);
        } catch (Throwable missing) {
            return false;
        }
        try {
            // Only ServerPlayer instances are synced; other players still get the progress and the
            // method returns true.
            if (player instanceof ServerPlayer server) {
                CapabilityEvents.syncToClient(server);
            }
        } catch (Throwable ignored) {
            // 同步失败不影响已加上的修为
        }
        return true;
    }

    @SubscribeEvent
    public static void onMeridianImplantClone(PlayerEvent.Clone event) {
        // 克隆玩家时保留标记
        if (event.getOriginal().getPersistentData().m_128469_("PlayerPersisted")
                .m_128471_(KEY)) {
            fit(event.getEntity());
        }
    }
}
