/*
 * Answers a use of the scanner in one of two ways. If m_36341_ is true on a ServerLevel, it hands
 * the listing to TrackedBeasts.tell. Otherwise it reads one entity: sighted picks the target with
 * a block-aware ray and BeastScanRules.within, and read builds the chat lines from BeastCapability
 * data, BeastScanRules and MachineMenu.figure. Every line goes out through say. The item keeps no
 * state, so each use works only from the player, the level and the entity at that moment.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Handheld scanner that reads the cultivation realm, spirit and health of
 * the living thing the player looks at, or lists tracked beasts when used
 * while sneaking.
 */
public class BeastScannerItem extends Item {

    public BeastScannerItem(Properties properties) {
        super(properties);
    }

    /** Sneak-use lists tracked beasts nearby; plain use reads the living thing in sight. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                  InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // When level.m_5776_() is true the method returns at once, so the scan, the chat lines and
        // the m_41524_ call only ever happen on the other side.
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19090_(stack);
        }
        // The pattern match both tests the level and supplies the ServerLevel that
        // TrackedBeasts.tell needs; if m_36341_ is true but the level is not a ServerLevel,
        // control falls through to a plain read.
        if (player.m_36341_() && level instanceof ServerLevel server) {
            TrackedBeasts.tell(player, server, player.m_20182_());
            player.m_36335_().m_41524_(this, 20);
            return InteractionResultHolder.m_19090_(stack);
        }
        LivingEntity beast = sighted(player);
        if (beast == null) {
            // The 20 shown in this message matches range in sighted; change both together or the
            // message names the wrong reach.
            say(player, Component.m_237110_(
                    "message.teldavo_black_tech.beast_scanner.nothing",
                    MachineMenu.figure(20L)
            ).m_130940_(ChatFormatting.GRAY));
        } else {
            read(player, beast);
        }
        // Both the found and the not-found branch end with the same m_41524_ call on this item
        // with 20, just as the sneak branch does.
        player.m_36335_().m_41524_(this, 20);
        return InteractionResultHolder.m_19090_(stack);
    }

    /**
     * The living entity the player looks at within 20 blocks, not hidden
     * behind a block and within the scan rules' distance, or null.
     */
    static LivingEntity sighted(Player player) {
        double range = 20.0;
        Vec3 eye = player.m_146892_();
        Vec3 sight = player.m_20252_(1.0F);
        Vec3 far = eye.m_82549_(sight.m_82490_(range));
        HitResult blocked = player.m_19907_(range, 1.0F, false);
        // Squared distance from the eye to the first block the ray meets, or 400 (20 squared) on a
        // miss; it is handed to the entity search as its distance limit, so an entity past that
        // block is not picked. Example: a block hit 6 blocks away gives 36, so an entity 8 blocks
        // away is left out.
        double blockedSq = blocked.m_6662_() == HitResult.Type.MISS
                ? range * range
                : blocked.m_82450_().m_82557_(eye);
        // The search box is built from the player's box, the full 20-block sight vector and a
        // margin of 1.0, so the region the ray sweeps lies inside it.
        AABB scan = player.m_20191_().m_82369_(sight.m_82490_(range)).m_82400_(1.0D);
        EntityHitResult hit = ProjectileUtil.m_37287_(
                player,
                eye,
                far,
                scan,
                entity -> entity instanceof LivingEntity && entity != player
                        && !entity.m_5833_() && entity.m_6087_(),
                blockedSq
        );
        // A second, separate reach test: BeastScanRules.within judges the squared distance from
        // the eye to the hit point, so the scan rules can refuse a hit the 20-block ray accepted.
        if (hit == null || !BeastScanRules.within(hit.m_82450_().m_82557_(eye))) {
            return null;
        }
        Entity entity = hit.m_82443_();
        // The hit entity is checked again for LivingEntity and m_6084_; failing either yields
        // null, which m_7203_ reports as nothing found.
        return entity instanceof LivingEntity living && living.m_6084_() ? living : null;
    }

    /** Tells the player the realm, spirit, rank and health of a scanned entity. */
    static void read(Player player, LivingEntity beast) {
        String modId = "teldavo_black_tech";
        Optional<BeastCultivationData> beasted = BeastCapability.get(beast);
        // Health is built before the branch because both the no-realm and the realm message embed
        // it; current and maximum each pass through BeastScanRules.health, then
        // MachineMenu.figure.
        Component health = Component.m_237110_(
                "message." + modId + ".beast_scanner.health",
                MachineMenu.figure(BeastScanRules.health(beast.m_21223_())),
                MachineMenu.figure(BeastScanRules.health(beast.m_21233_()))
        );
        // An entity with no capability data, or whose data has no realm, gets only the gray line
        // with name and health; no spirit or rank line follows.
        if (beasted.isEmpty() || beasted.get().getRealm() == null) {
            say(player, Component.m_237110_(
                    "message." + modId + ".beast_scanner.none",
                    beast.m_5446_(),
                    health
            ).m_130940_(ChatFormatting.GRAY));
            return;
        }
        Realm realm = beasted.get().getRealm();
        say(player, Component.m_237110_(
                "message." + modId + ".beast_scanner.reading",
                beast.m_5446_(),
                realm.displayName(),
                health
        ).m_130940_(ChatFormatting.AQUA));
        // Capacity comes from the realm's majorRank via BeastScanRules.spirit; zero or below shows
        // the mortal line instead of a number.
        long capacity = BeastScanRules.spirit(realm.majorRank());
        MutableComponent spirit = capacity > 0
                ? Component.m_237110_("message." + modId + ".beast_scanner.spirit",
                        MachineMenu.figure(capacity))
                : Component.m_237115_("message." + modId + ".beast_scanner.mortal");
        say(player, spirit.m_130940_(ChatFormatting.GRAY));

        // The value stored in the entity's persistent data under "teldavo_tm_rank" goes to
        // BeastScanRules.rank; a null answer skips the rank line, otherwise the string becomes the
        // suffix of the translation key.
        String rank = BeastScanRules.rank(beast.getPersistentData().m_128451_("teldavo_tm_rank"));
        if (rank != null) {
            say(player, Component.m_237110_(
                    "message." + modId + ".beast_scanner.rank",
                    Component.m_237115_("message." + modId + ".beast_scanner.rank." + rank)
            ).m_130940_(ChatFormatting.GRAY));
        }
    }

    /** Sends a chat line to the player. */
    private static void say(Player player, Component line) {
        player.m_5661_(line, false);
    }

    /**
     * Three fixed tooltip lines; the first shows 20 again, tied to range in sighted.
     */
    @Override
    public void m_7373_(ItemStack stack, Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        String modId = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + modId + ".beast_scanner.use",
                MachineMenu.figure(20L))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + modId + ".beast_scanner.spirit")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip." + modId + ".tracker.scanner")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
