// Stand-in for Minecraft's `SignBlockEntity` (host): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;

/** A sign: front and back text, wax, and who may edit it now. */
public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    /**
     * Only load sets this flag in this stub, which has no setter, unlike Minecraft's sign, which
     * has setWaxed.
     */
    private boolean waxed;
    private UUID playerWhoMayEdit;

    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public SignText m_277142_() { return frontText; } // getFrontText
    public SignText m_277159_() { return backText; } // getBackText

    /** setText: replaces one side's text; true when it changed. */
    public boolean m_276956_(SignText text, boolean front) {
        if (front) {
            if (text == frontText) return false;
            frontText = text;
        } else {
            if (text == backText) return false;
            backText = text;
        }
        m_6596_();
        return true;
    }

    public boolean m_277118_() { return waxed; } // isWaxed

    public UUID m_155726_() { return playerWhoMayEdit; } // getPlayerWhoMayEdit
    public void m_155713_(UUID player) { this.playerWhoMayEdit = player; } // setAllowedPlayerEditor

    /** updateSignText: a player's typed lines (raw form) go onto one side. */
    public void m_277134_(net.minecraft.world.entity.player.Player player, boolean front,
                          java.util.List<net.minecraft.server.network.FilteredText> lines) {
        // Wax and the allowed editor are not checked and the editor is not cleared afterwards,
        // unlike Minecraft, which refuses such an update and then clears the editor.
        SignText text = front ? frontText : backText;
        for (int i = 0; i < Math.min(4, lines.size()); i++) {
            text = text.m_276948_(i, net.minecraft.network.chat.Component.m_237113_(lines.get(i).f_215168_()),
                    net.minecraft.network.chat.Component.m_237113_(lines.get(i).m_243113_()));
        }
        m_276956_(text, front);
    }

    /** tick: lets go of the allowed editor once that player is gone or far away. */
    public static void m_276836_(net.minecraft.world.level.Level level, BlockPos pos, BlockState state, SignBlockEntity sign) {
        UUID editor = sign.m_155726_();
        if (editor == null) return;
        net.minecraft.world.entity.player.Player player = level.m_46003_(editor);
        if (player == null || player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 64.0) {
            sign.m_155713_(null);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) { // saveAdditional
        super.m_183515_(tag);
        SignText.f_276558_.encodeStart(NbtOps.f_128958_, frontText).result().ifPresent(t -> tag.m_128365_("front_text", t));
        SignText.f_276558_.encodeStart(NbtOps.f_128958_, backText).result().ifPresent(t -> tag.m_128365_("back_text", t));
        tag.m_128379_("is_waxed", waxed);
    }

    @Override
    public void m_142466_(CompoundTag tag) { // load
        super.m_142466_(tag);
        if (tag.m_128425_("front_text", Tag.TAG_COMPOUND)) {
            SignText.f_276558_.parse(NbtOps.f_128958_, (Tag) tag.m_128469_("front_text")).result().ifPresent(t -> frontText = t);
        }
        if (tag.m_128425_("back_text", Tag.TAG_COMPOUND)) {
            SignText.f_276558_.parse(NbtOps.f_128958_, (Tag) tag.m_128469_("back_text")).result().ifPresent(t -> backText = t);
        }
        waxed = tag.m_128471_("is_waxed");
    }

    @Override
    public CompoundTag m_5995_() { return m_187482_(); } // getUpdateTag
}
