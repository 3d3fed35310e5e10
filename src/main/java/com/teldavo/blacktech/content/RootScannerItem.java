/*
 * Item that reports spirit roots and physiques to its user. A use on the server first looks for
 * one readable creature in line of sight. Failing that, it sweeps the surroundings for up to ten
 * of the nearest readable ones and reads each, or says there are none. Every server use starts the
 * cooldown, whether or not anything was read. Roots come from cultivation data for players, from
 * the entity for cultivators, and from a repeatable UUID draw for villagers.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.entity.npc.CultivatorLike;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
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
 * Reads the spirit root and physique of the one the player looks at, or of everyone near when nobody is in sight.
 */
public class RootScannerItem extends Item {

    public RootScannerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The read is done and told on the server only.
        if (level.m_5776_()) return InteractionResultHolder.m_19090_(stack);

        // A sighted target takes priority, so the sweep never runs while something readable is in
        // view.
        LivingEntity seen = sighted(player);
        if (seen != null) {
            read(player, seen);
        } else {
            List<LivingEntity> near = near(player);
            if (near.isEmpty()) {
                player.m_5661_(Component.m_237110_("message.teldavo_black_tech.root_scanner.nothing",
                        MachineMenu.figure(RootScanRules.REACH)).m_130940_(ChatFormatting.GRAY), false);
            }
            for (LivingEntity one : near) read(player, one);
        }

        // Applied on every server use, including an empty sweep.
        player.m_36335_().m_41524_(this, RootScanRules.COOLDOWN);
        return InteractionResultHolder.m_19090_(stack);
    }

    /** Anything that carries a readable root. */
    static boolean readable(Entity entity) {
        // Only these three kinds are considered, both in the sight test and in the sweep.
        return entity instanceof Player || entity instanceof CultivatorLike || entity instanceof Villager;
    }

    /** The one a player is looking at within the scanner's reach, or {@code null}. */
    static LivingEntity sighted(Player player) {
        double reach = RootScanRules.REACH;
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0F);
        Vec3 end = eye.m_82549_(look.m_82490_(reach));
        // A block in the way cuts the sight short.
        HitResult wall = player.m_19907_(reach, 1.0F, false);
        // The limit is a squared distance: the full reach squared on a miss, otherwise the squared
        // distance to the block hit, so creatures behind the wall are left out.
        double most = wall.m_6662_() == HitResult.Type.MISS ? reach * reach : wall.m_82450_().m_82557_(eye);
        // The search box is the player's box stretched along the look and grown by one block.
        AABB along = player.m_20191_().m_82369_(look.m_82490_(reach)).m_82400_(1.0);
        EntityHitResult hit = ProjectileUtil.m_37287_(player, eye, end, along,
                entity -> readable(entity) && entity != player && !entity.m_5833_() && entity.m_6087_(), most);
        // Checked again with within, so the edge of the reach follows the same rule as the sweep.
        if (hit == null || !RootScanRules.within(hit.m_82450_().m_82557_(eye))) return null;
        // A target that is not alive is dropped rather than read.
        return hit.m_82443_() instanceof LivingEntity living && living.m_6084_() ? living : null;
    }

    /** Everything near enough to read, the nearest first, at most {@link RootScanRules#LIST_MOST} of them. */
    static List<LivingEntity> near(Player player) {
        // The search box is a cube around the player; within then trims its corners to a sphere of
        // radius REACH.
        List<LivingEntity> found = new ArrayList<>(player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(RootScanRules.REACH),
                entity -> entity != player && entity.m_6084_() && !entity.m_5833_() && readable(entity)
                && RootScanRules.within(entity.m_20280_(player))));
        found.sort(Comparator.comparingDouble(entity -> entity.m_20280_(player)));
        // subList is a view of found; found is not touched afterwards, so capping at LIST_MOST
        // needs no copy.
        return found.size() > RootScanRules.LIST_MOST ? found.subList(0, RootScanRules.LIST_MOST) : found;
    }

    /** Tells the player what the scanner reads off one entity; a scanned player is told who read them. */
    static void read(Player player, LivingEntity seen) {
        String ns = "teldavo_black_tech";
        // Stays null when the source gives nothing, which leads to the none message below.
        SpiritRoot root = null;
        Physique body = null;
        boolean latent = false;

        if (seen instanceof Player other) {
            // A player's root and physique come from their cultivation data.
            Optional<CultivationData> data = CultivationCapability.get(other);
            if (data.isPresent()) {
                root = data.get().getSpiritRoot();
                body = data.get().getPhysique();
            }
            // Only a different player on the server is notified; scanning yourself sends nothing
            // extra.
            if (other != player && other instanceof ServerPlayer told) {
                told.m_5661_(Component.m_237110_("message." + ns + ".root_scanner.read_you", player.m_5446_())
                        .m_130940_(ChatFormatting.GRAY), false);
            }
        } else if (seen instanceof CultivatorLike cultivator) {
            root = cultivator.getSpiritRoot();
            body = cultivator.getPhysique();
        } else if (seen instanceof Villager) {
            // A villager carries no root; a latent one is drawn from its UUID, the same on every read.
            root = latentRoot(seen.m_20148_());
            // latent is set only when the draw yields a root, and it selects the latent message
            // and the green colour.
            latent = root != null;
        }

        // A missing root and the NONE root give the same message, and the physique is then not
        // told, even if it is known.
        if (root == null || root == SpiritRoot.NONE) {
            say(player, Component.m_237110_("message." + ns + ".root_scanner.none", seen.m_5446_())
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }

        // The efficiency multiplier becomes a rounded percentage before it is formatted.
        Component talent = Component.m_237113_(MachineMenu.figure(RootScanRules.talentPercent(root.cultivationEfficiencyMultiplier())));
        say(player, Component.m_237110_("message." + ns + ".root_scanner." + (latent ? "latent" : "reading"),
                seen.m_5446_(), Component.m_237115_(root.translationKey()),
                Component.m_237115_(root.rarity().translationKey()), talent)
                .m_130940_(latent ? ChatFormatting.GREEN : ChatFormatting.AQUA));
        // Villagers never get a physique, so for them only the root line is sent.
        if (body != null) {
            say(player, Component.m_237110_("message." + ns + ".root_scanner.body",
                    Component.m_237115_(body.translationKey()), Component.m_237115_(body.rarity().translationKey()))
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    /** The root drawn from a villager's UUID, or {@code null} where none can be drawn. */
    static SpiritRoot latentRoot(UUID id) {
        try {
            return drawRoot(id);
        } catch (LinkageError changed) {
            // A changed cultivation library reads as no root rather than a crash.
            return null;
        }
    }

    private static SpiritRoot drawRoot(UUID id) {
        var kinds = SpiritRoot.Category.values();
        int[] weights = new int[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            // Kinds that cannot be drawn get weight 0 and so are never picked.
            weights[i] = kinds[i].isDrawable() ? kinds[i].drawWeight() : 0;
        }
        // The UUID alone decides the seed, so rescanning the same villager gives the same kind and
        // root.
        long seed = RootScanRules.seed(id.getMostSignificantBits(), id.getLeastSignificantBits());
        int kind = RootScanRules.draw(seed, weights);
        if (kind < 0) return null;

        // Within a kind every root is equally likely.
        List<SpiritRoot> roots = new ArrayList<>();
        for (SpiritRoot root : SpiritRoot.selectableValues()) {
            if (root.category() == kinds[kind]) roots.add(root);
        }
        // A chosen kind with no selectable roots gives no root instead of an index error.
        if (roots.isEmpty()) return null;
        int[] even = new int[roots.size()];
        Arrays.fill(even, 1);
        // A second value from again picks evenly among the kind's roots; the list is non-empty
        // here, so every weight is 1 and the draw lands on a valid index.
        return roots.get(RootScanRules.draw(RootScanRules.again(seed), even));
    }

    private static void say(Player player, Component line) {
        // Sent to chat, not to the action bar.
        player.m_5661_(line, false);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + ns + ".root_scanner.use", MachineMenu.figure(RootScanRules.REACH))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".root_scanner.sweep", MachineMenu.figure(RootScanRules.REACH))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
