/*
 * The tracker dart as an item. Using it throws one TrackerDart from the player's eyes along the
 * way they look; the dart marks the living beast it strikes through TrackedBeasts.track, which
 * fills the tracked-beast roster, or drops back as one dart when it strikes nothing. Outside
 * creative mode each throw spends one dart from the stack.
 */
package com.teldavo.blacktech.content;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The tracker dart: thrown, it marks a beast for the tracker receiver. */
public class TrackerDartItem extends Item {

    /** Throw speed in hundredths of a block per tick, and spread in hundredths of a degree. */
    private static final int SPEED_HUNDREDTHS = 150;
    private static final int SPREAD_HUNDREDTHS = 100;

    public TrackerDartItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12473_, SoundSource.NEUTRAL, 0.5F, 1.2F);
        // Only the server spawns the dart; the client just plays the swing.
        if (!level.m_5776_()) {
            TrackerDart dart = new TrackerDart(level, player);
            // The dart carries one dart item, the one it drops back on a miss.
            dart.m_37446_(held.m_255036_(1));
            dart.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F,
                    SPEED_HUNDREDTHS / 100.0F, SPREAD_HUNDREDTHS / 100.0F);
            level.m_7967_(dart);
        }
        if (!player.m_150110_().f_35937_) {
            held.m_41774_(1);
        }
        return InteractionResultHolder.m_19092_(held, level.m_5776_());
    }
}
