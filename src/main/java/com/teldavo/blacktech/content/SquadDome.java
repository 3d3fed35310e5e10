/*
 * Lets players running qi_shield_emitter share incoming damage with nearby linked players who also
 * run it. On the server, at LOW priority, it gathers linked mates that have shield left, splits
 * the shield cost among them with SquadRules.shares, writes each new shield back to that mate's
 * frame tag and lowers the damage by the total absorbed. The injured player's own shield is not
 * part of the pool, because mates() leaves the target out.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 群体护盾(qi_shield_emitter)：受击玩家运行护盾模块时，由附近同样运行该模块且有护盾的队友
 * 按护盾余量分摊吸收伤害。
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SquadDome {

    private SquadDome() {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onSquadDomeDamage(LivingDamageEvent event) {
        // Client-side events and non-player targets are ignored.
        if (!(event.getEntity() instanceof Player target) || target.m_9236_().m_5776_()) {
            return;
        }
        // Damage with the f_268738_ tag is skipped; the negated comparison also skips zero,
        // negative and NaN amounts.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_) || !(event.getAmount() > 0.0F)) {
            return;
        }
        if (BattlesuitWearer.state(target).runningGrade("qi_shield_emitter") < 0) {
            return;
        }
        // Parallel lists: dome[i] and held[i] are the same mate, in nearest-first order.
        List<BattlesuitWearer.State> dome = new ArrayList<>();
        List<Long> held = new ArrayList<>();
        for (Player mate : mates(target)) {
            BattlesuitWearer.State state = BattlesuitWearer.state(mate);
            if (state.runningGrade("qi_shield_emitter") < 0) {
                continue;
            }
            // The stored shield is clamped to the mate's capacity before use, so an overfilled tag
            // can't absorb more than capacity.
            long shield = BattlesuitRules.clampShield(BattlesuitRules.shield(state.frame().m_41783_()), state.shieldCapacity());
            if (shield <= 0) {
                continue;
            }
            dome.add(state);
            held.add(shield);
        }
        if (dome.isEmpty()) {
            return;
        }
        long[] shields = new long[held.size()];
        for (int i = 0; i < shields.length; i++) {
            shields[i] = held.get(i);
        }
        // The cost is worked out from the damage alone with Long.MAX_VALUE as the available
        // shield; taken lines up with dome by index.
        long[] taken = SquadRules.shares(BattlesuitRules.shieldTakes(Long.MAX_VALUE, event.getAmount()), shields);
        long all = 0;
        for (int i = 0; i < taken.length; i++) {
            if (taken[i] <= 0) {
                continue;
            }
            CompoundTag tag = dome.get(i).frame().m_41784_();
            // Written back from the clamped value, so an overfilled tag is also cut down to
            // capacity minus the share.
            BattlesuitRules.setShield(tag, shields[i] - taken[i]);
            all += taken[i];
        }
        if (all > 0) {
            // The damage changes only when some shield was actually spent.
            event.setAmount(BattlesuitRules.throughShield(event.getAmount(), all));
        }
    }

    /** 队友：REACH 格内、存活、非旁观，且同队或同宗门。 */
    static List<Player> mates(Player target) {
        // The target's sect is looked up once and compared with each other player's.
        String sect = sect(target);
        List<Player> found = new ArrayList<>();
        for (Player other : target.m_9236_().m_6907_()) {
            if (other == target || !other.m_6084_() || other.m_5833_()) {
                continue;
            }
            // SquadRules.near expects a squared distance, which is what m_20280_ is compared as
            // here and in the sort.
            if (!SquadRules.near(other.m_20280_(target))) {
                continue;
            }
            if (!SquadRules.linked(target.m_7307_(other), sect, sect(other))) {
                continue;
            }
            found.add(other);
        }
        // 近者优先，连受击者在内最多 MOST 人
        found.sort(Comparator.comparingDouble(other -> other.m_20280_(target)));
        // Nearest first, kept to MOST − 1 mates so the circle, with the target, has at most MOST
        // players; the result may be a subList view of found.
        return found.size() > SquadRules.MOST - 1 ? found.subList(0, SquadRules.MOST - 1) : found;
    }

    static String sect(Player player) {
        Optional<CultivationData> data = CultivationCapability.get(player);
        // A null sect means the player only links through teams.
        return data.isPresent() ? data.get().getSectId() : null;
    }
}
