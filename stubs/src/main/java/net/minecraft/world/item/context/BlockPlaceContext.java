// Stand-in for Minecraft's `BlockPlaceContext` (host): only the members this mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Placing a block: the spot is the clicked block when it can be replaced, else the block next to the clicked face. */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean f_43628_ = true; // replaceClicked

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this(player.m_9236_(), player, hand, stack, hit);
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.m_43718_());
    }

    protected BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        this.relativePos = hit.m_82425_().m_121945_(hit.m_82434_());
        this.f_43628_ = level == null || level.m_8055_(hit.m_82425_()).m_247087_();
    }

    @Override
    public BlockPos m_8083_() { return f_43628_ ? super.m_8083_() : relativePos; } // getClickedPos

    public boolean m_7059_() { // canPlace
        return f_43628_ || m_43725_() == null || m_43725_().m_8055_(m_8083_()).m_247087_();
    }

    public boolean m_7058_() { return f_43628_; } // replacingClickedOnBlock

    /** The direction the player looks along most. */
    public Direction m_7820_() { return m_6232_()[0]; } // getNearestLookingDirection

    /** The six directions ordered by how closely the player looks along them. */
    public Direction[] m_6232_() { // getNearestLookingDirections
        Direction[] out = Direction.values().clone();
        if (m_43723_() == null) return out;
        Vec3 look = m_43723_().m_20252_(1.0F);
        java.util.Arrays.sort(out, java.util.Comparator.comparingDouble(
                (Direction d) -> -(d.m_122429_() * look.f_82479_ + d.m_122430_() * look.f_82480_ + d.m_122431_() * look.f_82481_)));
        return out;
    }
}
