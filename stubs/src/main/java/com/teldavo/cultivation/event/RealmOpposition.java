// Replacement for the cultivation mod's `RealmOpposition`: only the members this mod calls.
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.npc.CultivatorLike;

import java.util.Optional;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The opposition of realms: a blow struck up at a higher realm loses force with every realm
 * between the two.
 */
public final class RealmOpposition {
    private RealmOpposition() {
    }

    /**
     * Where a being stands on the realm ladder: its great realm's rank, plus the share of the
     * realm its stage has climbed (a player in the late stage of rank 2 stands at 2.5). -1 for a
     * being with no realm.
     */
    public static double position(LivingEntity entity) {
        if (entity instanceof Player player) {
            Optional<CultivationData> data = CultivationCapability.get(player);
            if (data.isEmpty() || data.get().getRealm() == null) return -1.0;
            SubStage stage = data.get().getSubStage();
            double within = stage == null ? 0.0 : (double) stage.ordinal() / SubStage.values().length;
            return data.get().getRealm().majorRank() + within;
        }
        Realm realm = null;
        if (entity instanceof CultivatorLike cultivator) {
            realm = cultivator.getRealm();
        } else if (entity != null) {
            realm = BeastCapability.get(entity).map(beast -> beast.getRealm()).orElse(null);
        }
        return realm == null ? -1.0 : realm.majorRank();
    }

    /**
     * The damage a blow does after opposition: halved for every full realm the one hurt stands
     * above the attacker. A blow between equals, downward, or from or at a being with no realm
     * keeps its force.
     */
    public static float damage(LivingEntity hurt, DamageSource source, LivingEntity attacker, float amount) {
        if (hurt == null || attacker == null || !(amount > 0f)) return amount;
        double above = position(hurt);
        double below = position(attacker);
        if (above < 0 || below < 0) return amount;
        int realms = (int) Math.floor(above) - (int) Math.floor(below);
        if (realms <= 0) return amount;
        return (float) (amount / Math.pow(2.0, realms));
    }
}
