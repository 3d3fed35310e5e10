/*
 * Rewrites the local player's movement input on each update while SuitHold reports a hold, and
 * clears that hold at logout. onInput reads the hold value once and passes it to every
 * SuitHold.Rules call. Jump, both impulses and the direction flags are therefore all decided from
 * that same value within one update.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.SuitHold;

import net.minecraft.client.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client half of the suit hold (see {@link SuitHold}): while the local player is held, the
 * movement input is cut down as {@link SuitHold.Rules} decides. Registered on the FORGE bus,
 * dispatched on CLIENT only.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SuitHoldClient {
    private SuitHoldClient() {
    }

    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        int told = SuitHold.heldHere();
        Player player = event.getEntity();
        // A null player, or a hold the rules say leaves input alone, returns early with the input
        // untouched.
        if (player == null || !SuitHold.Rules.holdsInput(told, player.m_20159_())) {
            return;
        }

        Input input = event.getInput();
        // Only the jump rule also gets player.m_20159_(); the two impulse rules depend on the hold
        // value alone.
        input.f_108572_ = SuitHold.Rules.jumps(input.f_108572_, told, player.m_20159_());
        input.f_108567_ = SuitHold.Rules.impulse(input.f_108567_, told);
        input.f_108566_ = SuitHold.Rules.impulse(input.f_108566_, told);
        if (SuitHold.Rules.still(told)) {
            // Held still: no direction keys count.
            input.f_108568_ = false;
            input.f_108569_ = false;
            input.f_108570_ = false;
            input.f_108571_ = false;
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clear the hold so the next session starts clean.
        SuitHold.forgetHere();
    }
}
