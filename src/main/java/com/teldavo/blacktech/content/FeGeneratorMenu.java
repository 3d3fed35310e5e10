/*
 * Opens the generator's screen over its single fuel slot, built from two sources. On the server it
 * wraps the live block entity, passing its fuel handler, its m_6596_ callback and its readout. On
 * the client the block position is read from the packet buffer, and the slot is taken from
 * whatever block entity sits there. That path falls back to nothing() with an empty
 * SimpleContainerData and NOTHING_TO_SAVE.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

public class FeGeneratorMenu extends PowerMenu {

    public FeGeneratorMenu(int id, Inventory inv, FeGeneratorBlockEntity gen) {
        super(BlackTechPower.FE_GENERATOR_MENU.get(), id, inv, gen.fuel(), gen::m_6596_, gen.readout(),
                ContainerLevelAccess.m_39289_(gen.m_58904_(), gen.m_58899_()), gen.m_58900_().m_60734_());
    }

    public FeGeneratorMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, buf.m_130135_());
    }

    private FeGeneratorMenu(int id, Inventory inv, BlockPos pos) {
        super(BlackTechPower.FE_GENERATOR_MENU.get(), id, inv, slotAt(inv, pos), NOTHING_TO_SAVE,
                new SimpleContainerData(30), ContainerLevelAccess.m_39289_(inv.f_35978_.m_9236_(), pos),
                inv.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    private static IItemHandler slotAt(Inventory inv, BlockPos pos) {
        BlockEntity be = inv.f_35978_.m_9236_().m_7702_(pos);
        // If the block at pos is not this generator, the menu still opens, but over nothing()
        // instead of a real slot.
        return be instanceof FeGeneratorBlockEntity gen ? gen.fuel() : nothing();
    }

    @Override public String machine() { return "fe_generator"; }

    @Override protected int slotKind() { return 1; }

    @Override public String upperUnit() { return "forge_energy"; }
    @Override public String lowerUnit() { return "fuel"; }

    @Override
    public Component barLine(String unit, long current, long max) {
        if (!"fuel".equals(unit)) return super.barLine(unit, current, max);
        return Component.m_237110_("bar.teldavo_black_tech.fe_fire", figure(current), figure(max));
    }
}
