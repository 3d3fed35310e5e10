/*
 * Menu for the transformer that labels its two stocks with units and adds one rate line. The
 * server constructor reads the entity's live readout; the client constructor reads only a BlockPos
 * from the buffer, uses 30 slots of synced data and takes kind and grade from the block at that
 * position in the client's level. upperUnit, lowerUnit and gradeLine all derive their text from
 * kind and grade alone.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.Block;

/** 电流转换器的窗屏：上下两缸分别显示背面收的与正面递的量，外加本机速率一行。 */
public class TransformerMenu extends MachineMenu {

    /**
     * Set in every constructor; on the client it comes only from the block at the position.
     */
    private final int kind;

    /** 服务端构。 */
    public TransformerMenu(int id, Inventory inv, TransformerBlockEntity be) {
        // Data comes from the entity's readout, so values shown are live on the server side.
        super(BlackTechTransformers.CURRENT_TRANSFORMER_MENU.get(), id, inv, be.readout(), ContainerLevelAccess.m_39289_(be.m_58904_(), be.m_58899_()),
                be.m_58900_().m_60734_());
        this.kind = kindOf(be.m_58900_().m_60734_());
        this.grade = gradeOf(be.m_58900_().m_60734_());
    }

    /** 客户端构：门的种类与等级从该位置的方块读出。 */
    public TransformerMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // The buffer must start with the block position; nothing else is read from it.
        this(id, inv, buf.m_130135_());
    }

    private TransformerMenu(int id, Inventory inv, BlockPos pos) {
        // 30 data slots receive the server's synced values.
        super(BlackTechTransformers.CURRENT_TRANSFORMER_MENU.get(), id, inv, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inv.f_35978_.m_9236_(), pos),
                inv.f_35978_.m_9236_().m_8055_(pos).m_60734_());
        // The block is read again to fill kind and grade after the super call.
        Block block = inv.f_35978_.m_9236_().m_8055_(pos).m_60734_();
        this.kind = kindOf(block);
        this.grade = gradeOf(block);
    }

    private static int kindOf(Block block) {
        return block instanceof TransformerBlock t ? t.kind() : 0;
    }

    private static int gradeOf(Block block) {
        return block instanceof MachineBlock m ? m.grade() : 0;
    }

    @Override
    public String machine() {
        return "current_transformer";
    }

    /** 背面收的量之形。 */
    @Override
    public String upperUnit() {
        return unit(WireRules.takes(kind));
    }

    /** 正面递出的量之形。 */
    @Override
    public String lowerUnit() {
        return unit(WireRules.gives(kind));
    }

    private final int grade;

    /**
     * Maps by carried form: 0 is FE, 2 is immortal spiritual energy, anything else spiritual
     * energy; the rate line below uses TransformerBlockEntity.unit instead.
     */
    static String unit(int form) {
        int carried = WireRules.carriedAs(form);
        if (carried == 0) return "forge_energy";
        return carried == 2 ? "immortal_spiritual_energy" : "spiritual_energy";
    }

    /** 只一行：本机的速率。 */
    @Override
    public Component gradeLine() {
        String ns = "teldavo_black_tech";
        boolean perSecond = WireRules.carriedAs(WireRules.takes(kind)) == 1; // 按秒计的形式显示每秒速率。
        return Component
                .m_237110_("window." + ns + ".transformer.rate" + (perSecond ? "_second" : "_tick"),
                        figure(WireRules.transformerRate(kind, grade)),
                        Component.m_237115_("unit." + ns + "."
                                + TransformerBlockEntity.unit(WireRules.takes(kind))));
    }
}
