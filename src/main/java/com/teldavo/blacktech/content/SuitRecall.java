/*
 * Answers a wristband's call by moving the suit from its bound bay to the wearer as a flying
 * entity, and calls it once per fall for a band set to catch. call runs a fixed chain of refusals:
 * binding, world, reach, bay, owner, a suit already in flight, an empty mannequin, spirit and qi.
 * Only when every check passes is qi charged, the suit taken and the entity spawned. The per-tick
 * watch remembers each called player in a shared static set until that player's fall ends. The
 * caught tag lives in the player's persistent data, from caught until the next landing event
 * clears it.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.SuitConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The wristband's recall of a battlesuit: the suit is taken off the bound bay's
 * mannequin and flies to the wearer as a {@link RecalledSuitEntity}. A band set
 * to catch also calls the suit once when its wearer falls.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SuitRecall {
    /**
     * Holds only static members and event handlers, so it is never instantiated.
     */
    private SuitRecall() { }

    /** The wearer is being caught by the band — read at {@link LivingFallEvent}. */
    static final String TAG_CAUGHT = "teldavo_black_tech.suit_caught";

    /** One call per fall: a tall fall is many ticks of eligibility. */
    private static final Set<UUID> CALLED_THIS_FALL = new HashSet<>();

    /**
     * Calls the stored suit back to the wearer.
     *
     * @return the line for the action bar — confirmation or refusal
     */
    public static Component call(ServerPlayer player, ItemStack band) {
        // Namespace prefix for every translation key this method returns.
        String ns = "teldavo_black_tech";
        // The band's tag may be absent; bound treats a missing tag as unbound, so the reads below
        // never see a null tag.
        CompoundTag tag = band.m_41783_();
        if (!SuitWristbandItem.bound(tag)) {
            return Component.m_237115_("message." + ns + ".wristband.unbound");
        }
        // The world is stored as the dimension id string, and the bay as a single packed long that
        // is decoded back into a position.
        String world = tag.m_128461_(SuitWristbandItem.TAG_WORLD);
        BlockPos at = BlockPos.m_122022_(tag.m_128454_(SuitWristbandItem.TAG_BAY));
        // A band bound in another dimension is refused, and the refusal names the stored world.
        if (!player.m_9236_().m_46472_().m_135782_().toString().equals(world)) {
            return Component.m_237110_("message." + ns + ".wristband.other_world", world);
        }
        // The player's distance to the bay block's centre is judged against the configured reach
        // by WristbandRules.inReach; the refusal quotes that reach.
        if (!WristbandRules.inReach(player.m_20238_(Vec3.m_82512_(at)),
                SuitConfig.recallReach())) {
            return Component.m_237110_("message." + ns + ".wristband.out_of_reach",
                    MachineMenu.figure(SuitConfig.recallReach()));
        }
        ServerLevel level = player.m_284548_();
        level.m_46745_(at); // load the bay's chunk so its block entity can be read
        // A missing or different block entity at the bound spot, such as a broken bay, refuses
        // with no_bay.
        if (!(level.m_7702_(at) instanceof BattlesuitBayBlockEntity bay)) {
            return Component.m_237115_("message." + ns + ".wristband.no_bay");
        }
        if (!bay.mayUse(player)) {
            return Component.m_237115_("message." + ns + ".wristband.not_yours");
        }
        // Only one recalled suit may be in flight for a player; a second call while one flies is
        // refused.
        if (RecalledSuitEntity.flyingFor(level, player)) {
            return Component.m_237115_("message." + ns + ".wristband.on_its_way");
        }
        // The frame is read here but is used only by the spirit check further down.
        ItemStack frame = bay.frameOnMannequin();
        boolean any = false;
        // Any non-empty mannequin slot counts as a suit, so a partial suit can still be called.
        for (int piece = 0; piece < bay.mannequin().getSlots(); piece++) {
            any |= !bay.mannequin().getStackInSlot(piece).m_41619_();
        }
        if (!any) {
            return Component.m_237115_("message." + ns + ".wristband.no_suit");
        }
        // The frame's tag must pass ArtifactSpiritRules.runs before anything is charged.
        if (!ArtifactSpiritRules.runs(0, frame.m_41783_())) {
            return Component.m_237115_("message." + ns + ".wristband.no_spirit");
        }
        // Every early return above is a refusal that charged nothing.
        int cost = SuitConfig.recallQiCost();
        // A configured cost of zero or less skips charging entirely.
        if (cost > 0) {
            Optional<CultivationData> data = CultivationCapability.get(player);
            // A player without cultivation data counts as holding zero qi.
            long qi = data.map(CultivationData::getCurrentQi).orElse(0L);
            // The checks run in order: pays first, then isEmpty guards the get, and consumeQi runs
            // last. Qi is therefore taken only when every earlier check passed, and any failure
            // refuses with the cost.
            if (!WristbandRules.pays(qi, cost)
                    || data.isEmpty() || !data.get().consumeQi(cost)) {
                return Component.m_237110_("message." + ns + ".wristband.no_qi",
                        MachineMenu.figure(cost));
            }
        }

        // The suit leaves the bay only after payment, so no refusal ever removes it.
        ItemStack[] pieces = bay.takeSuit();
        level.m_5594_(null, at, BlackTechSounds.BATTLESUIT_BAY_OPEN.get(),
                SoundSource.BLOCKS, 1.0F, 1.0F);
        // The suit starts part of the way from the wearer toward the bay,
        // kept inside the world's build height.
        Vec3 home = Vec3.m_82512_(at);
        Vec3 wearer = player.m_20182_();
        // The start point is wearer + (bay − wearer) × leadShare(distance). For example, a share
        // of 0.25 with the bay 40 blocks away starts the suit 10 blocks out along that line.
        Vec3 from = wearer.m_82549_(home.m_82546_(wearer)
                .m_82490_(WristbandRules.leadShare(home.m_82554_(wearer))));
        // The height is clamped one block inside the build limits; with limits of −64 and 320, y
        // lands between −63 and 319.
        double y = Math.max(level.m_141937_() + 1,
                Math.min(level.m_151558_() - 1, from.f_82480_));
        // The flying entity carries the taken pieces, the configured speed and the clamped start
        // point.
        level.m_7967_(RecalledSuitEntity.flying(level, player, pieces,
                SuitConfig.recallSpeed(), new Vec3(from.f_82479_, y, from.f_82481_)));
        return Component.m_237115_("message." + ns + ".wristband.called");
    }

    /**
     * Softens the landing the band has promised: the wearer carries the tag,
     * and {@link SuitRecall#onCaughtFall} clears it at landing.
     */
    static void caught(Player player) {
        // Nothing happens for a player who is on the ground or whose fall distance is zero or
        // less, and no tag is set.
        if (player.m_20096_() || player.f_19789_ <= 0.0F) {
            return; // already down, or not falling
        }
        // Zeroing the fall distance discards the height already fallen.
        player.f_19789_ = 0.0F;
        Vec3 motion = player.m_20184_();
        // Stop the drop, keep the horizontal motion.
        player.m_20334_(motion.f_82479_, Math.max(0.0, motion.f_82480_), motion.f_82481_);
        player.f_19864_ = true; // push the new motion to the tracking clients
        // Five seconds of slow falling.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 100, 0,
                false, false, true));
        // The tag stays set until onCaughtFall clears it at the next landing.
        player.getPersistentData().m_128379_(TAG_CAUGHT, true);
    }

    /**
     * Calls the suit once per fall for a falling wearer whose band is set to catch.
     */
    @SubscribeEvent
    public static void onWristbandWatch(TickEvent.PlayerTickEvent event) {
        // Acts only in the END phase and only on the server, so each player is checked once per
        // tick.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Standing, being in water or flying ends the fall; removing the id lets the next fall
        // call again.
        if (player.m_20096_() || player.m_20069_() || player.m_150110_().f_35935_) {
            CALLED_THIS_FALL.remove(player.m_20148_());
            return;
        }
        if (CALLED_THIS_FALL.contains(player.m_20148_())) {
            return; // already called during this fall
        }
        // An empty stack means the player carries no band that is both bound and set to catch.
        ItemStack band = SuitWristbandItem.catching(player);
        if (band.m_41619_()) {
            return;
        }
        // fallCalls decides from the fall distance against the configured catch height, together
        // with the flight flags. Ground state is always false here, because grounded players
        // already returned.
        if (WristbandRules.fallCalls(true, player.m_20096_(),
                player.m_150110_().f_35935_ || player.m_21255_(),
                player.f_19789_, SuitConfig.catchFall())) {
            // The id is recorded before calling, so even a refused call uses up this fall; the
            // refusal or confirmation goes to the action bar.
            CALLED_THIS_FALL.add(player.m_20148_());
            player.m_5661_(call(player, band), true);
        }
    }

    /**
     * A caught wearer lands without fall damage; the tag is used up.
     */
    @SubscribeEvent
    public static void onCaughtFall(LivingFallEvent event) {
        // Only players carrying the caught tag are affected; other falls keep their normal damage.
        if (!(event.getEntity() instanceof Player player)
                || !player.getPersistentData().m_128471_(TAG_CAUGHT)) {
            return;
        }
        // Removing the tag makes one catch soften exactly one landing.
        player.getPersistentData().m_128473_(TAG_CAUGHT);
        // Zero distance and a zero multiplier together leave the landing with no fall damage.
        event.setDistance(0.0F);
        event.setDamageMultiplier(0.0F);
    }

}
