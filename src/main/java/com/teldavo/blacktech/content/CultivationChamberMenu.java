/*
 * Builds the chamber's menu: one stone slot, the machine readout, and one extra data slot carrying
 * the formation bonus. The server constructor wires in the live slot, readout and a DataSlot that
 * reads formationShare. The client constructor takes the position from the opening buffer, finds
 * the slot through the block entity or an empty handler, and starts from a blank
 * SimpleContainerData(30) and a standalone DataSlot that sync fills. The text methods turn the
 * status and readout numbers 4 and 5 into lines.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

/**
 * 修炼室的界面：一格灵石，外加状态与加成说明。
 */
public class CultivationChamberMenu extends MachineMenu {

    /**
     * 聚灵阵加成，借数据槽从服务端同步过来。
     */
    private final DataSlot formation;

    public CultivationChamberMenu(int id, Inventory inventory, CultivationChamberBlockEntity machine) {
        super(BlackTechChamber.CHAMBER_MENU.get(), id, inventory, machine.stones(), machine::m_6596_,
                machine.readout(), ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
        // On the server the slot reads the live bonus each time the menu syncs; its setter does
        // nothing because the block entity holds the real value.
        this.formation = m_38895_(new DataSlot() {
            @Override
            public int m_6501_() {
                return machine.formationShare();
            }

            @Override
            public void m_6422_(int value) {
            }
        });
    }

    public CultivationChamberMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // The position comes from the buffer the server sent when opening the menu.
        this(id, inventory, data.m_130135_());
    }

    private CultivationChamberMenu(int id, Inventory inventory, BlockPos pos) {
        super(BlackTechChamber.CHAMBER_MENU.get(), id, inventory,
                slotAt(inventory, pos), NOTHING_TO_SAVE, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
        // 客户端这边只留一个独立的槽，等服务端同步。
        this.formation = m_38895_(DataSlot.m_39401_());
    }

    /** 客户端这边读同步下来那个槽的值。 */
    public int formationShare() {
        // Math.max turns a negative synced value into 0, so no bonus is shown.
        return Math.max(0, formation.m_6501_());
    }

    private static IItemHandler slotAt(Inventory inventory, BlockPos pos) {
        BlockEntity entity = inventory.f_35978_.m_9236_().m_7702_(pos);
        // If the block entity is not found or has another type, an empty handler from nothing()
        // stands in.
        return entity instanceof CultivationChamberBlockEntity machine ? machine.stones() : nothing();
    }

    @Override
    public String machine() {
        return "cultivation_chamber";
    }

    @Override
    public String upperUnit() {
        return "forge_energy";
    }

    @Override
    public String lowerUnit() {
        return "fuel";
    }

    @Override
    public Component barLine(String unit, long held, long capacity) {
        if (!"fuel".equals(unit)) {
            return super.barLine(unit, held, capacity);
        }
        // 下方那条烧的是灵石，不是 FE。
        return Component.m_237110_("bar.teldavo_black_tech.chamber_stone", figure(held), figure(capacity));
    }

    @Override
    public String rateUnit(String unit, boolean upper) {
        return upper ? unit : "qi";
    }

    @Override
    public Component statusLine() {
        int status = status();
        String key = "status.teldavo_black_tech." + STATUS_WORDS[status];
        // While feeding, number 4 is the gain of the last second, shown next to its FE cost from
        // ChamberRules.feFor.
        if (ChamberRules.feeding(status)) {
            long fed = number(4);
            return Component.m_237110_(key, figure(fed), figure(ChamberRules.feFor(fed)));
        }
        // second() reports 92 when the shape is not whole; number 4 is then the wrong-block count.
        if (status == 92) {
            return Component.m_237110_(key, figure(number(4)));
        }
        return super.statusLine();
    }

    @Override
    public Component gradeLine() {
        String ns = "teldavo_black_tech";
        int share = formationShare();
        // 在喂时第 5 个数是剩余秒数，否则是炉壳等级 + 1。
        if (ChamberRules.feeding(status())) {
            String lasts = ChamberRules.clock(number(5));
            if (share > 0) {
                return Component.m_237110_("window." + ns + ".chamber.formation_lasts", lasts, figure(share));
            }
            return Component.m_237110_("window." + ns + ".chamber.lasts", lasts);
        }
        // The readout sends chamberGrade + 1, so an unformed chamber arrives as 0 and is -1 here,
        // which shows the price line.
        int grade = (int) number(5) - 1;
        if (grade < 0) {
            return Component.m_237110_("window." + ns + ".chamber.price", figure(10L));
        }
        int boost = ChamberRules.boostPercent(grade);
        // With a formation bonus the line shows the shell boost, the formation share and
        // ChamberRules.together of the two.
        if (share > 0) {
            return Component.m_237110_("window." + ns + ".chamber.formation_boost",
                    figure(boost), figure(share), figure(ChamberRules.together(boost, share)));
        }
        return Component.m_237110_("window." + ns + ".chamber.boost", boost, figure(10L));
    }

    @Override
    protected int slotKind() {
        return 1;
    }
}
