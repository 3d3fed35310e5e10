/*
 * On each server-side player tick that the gate allows, ray-casts from a player who is not a
 * spectator, reads the block and block entity hit, and builds one action-bar message from up to
 * three charge readings: the immortal charge of a conduit or combo wire, the spirit charge of a
 * kind-1 wire, and the run charge of a kind-0 energy cable.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

/**
 * While a player looks at a cable or conduit, the action bar shows the charge it carries, on the
 * ticks {@link WireRules#lookTick} allows. Spectators are skipped.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CableLook {

    private CableLook() {
    }

    @SubscribeEvent
    public static void onLookAtCable(TickEvent.PlayerTickEvent event) {
        // Only the end phase on the logical server runs, so each player is handled once per tick
        // and the message is sent from the server.
        if (event.phase != TickEvent.Phase.END
            || event.side != LogicalSide.SERVER) return;
        Player player = event.player;
        // The gate reads the level's game time, so all players in one level share the same allowed
        // ticks.
        if (player.m_5833_()
            || !WireRules.lookTick(player.m_9236_().m_46467_())) return;

        // Casts as far as the player can reach blocks, ignoring fluids.
        HitResult hit = player.m_19907_(player.getBlockReach(), 1.0F, false);
        // A ray that hits nothing still comes back as a block hit, so the type check is what
        // rejects misses.
        if (!(hit instanceof BlockHitResult block)
            || hit.m_6662_() != HitResult.Type.BLOCK) return;

        BlockPos pos = block.m_82425_();
        Level level = player.m_9236_();
        BlockEntity entity = level.m_7702_(pos);
        BlockState state = level.m_8055_(pos);

        // One line per kind of charge the block carries, joined into one message.
        List<Component> lines = new ArrayList<>(2);

        // Immortal charge: a conduit, or a combo wire that carries it.
        if (entity instanceof ImmortalConduitBlockEntity conduit) {
            lines.add(Component.m_237110_("message.teldavo_black_tech.conduit_charge.ise",
                MachineMenu.figure(conduit.held()), MachineMenu.figure(conduit.store())));
        }
        else if (entity instanceof ComboWireBlockEntity combo && combo.carriesImmortal()) {
            lines.add(Component.m_237110_("message.teldavo_black_tech.conduit_charge.ise",
                MachineMenu.figure(combo.immortalHeld()), MachineMenu.figure(combo.immortalStore())));
        }

        // Spirit charge of a wire of kind 1, against what its grade can store.
        WireBlock spirit = Wires.wire(state, WireRules.SE);
        // WireCharges is looked up only for a kind-1 wire; a null from either step adds no spirit
        // line.
        WireCharges charges = spirit == null ? null : WireCharges.of(level);
        if (charges != null) {
            lines.add(Component.m_237110_("message.teldavo_black_tech.conduit_charge.se",
                MachineMenu.figure(charges.charge(pos)), MachineMenu.figure(WireRules.store(1, spirit.grade()))));
        }

        // The run charge of an energy cable of kind 0: three figures from its run.
        if (entity instanceof EnergyCableBlockEntity cable && Wires.wire(state, WireRules.FE) != null) {
            // runCharge has to return at least three values; they are shown in index order.
            long[] run = cable.runCharge();
            lines.add(Component.m_237110_("message.teldavo_black_tech.cable_charge",
                MachineMenu.figure(run[0]), MachineMenu.figure(run[1]), MachineMenu.figure(run[2])));
        }

        // A block with no charge sends nothing, leaving the action bar as it was.
        if (lines.isEmpty()) return;
        // Appending onto a copy leaves the first line's component in the list unchanged.
        MutableComponent said = lines.get(0).m_6881_();
        for (int i = 1; i < lines.size(); i++) {
            said.m_7220_(Component.m_237113_("  |  ")).m_7220_(lines.get(i));
        }
        player.m_5661_(said, true); // shown on the action bar
    }
}
