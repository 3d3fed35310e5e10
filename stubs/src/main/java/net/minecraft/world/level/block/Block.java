// Stand-in for Minecraft's `Block` (host): only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block type. Its states come from createBlockStateDefinition; the first state is the default until set. */
public class Block extends BlockBehaviour implements ItemLike {
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    protected final StateDefinition<Block, BlockState> f_49792_; // stateDefinition
    private BlockState defaultState;
    private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.m_61101_(BlockState::new);
        synchronized (STATE_IDS) {
            STATE_IDS.addAll(f_49792_.m_61056_());
        }
        m_49959_(f_49792_.m_61090_());
    }

    /** createBlockStateDefinition: subclasses add their properties. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void m_49959_(BlockState state) { this.defaultState = state; } // registerDefaultState

    public final BlockState m_49966_() { return defaultState; } // defaultBlockState

    public StateDefinition<Block, BlockState> m_49965_() { return f_49792_; } // getStateDefinition

    /** getStateForPlacement: the state placed by an item (default: the default state). */
    public BlockState m_5573_(BlockPlaceContext context) { return m_49966_(); }

    /** getId: a number for the state, unique while the program runs. */
    public static int m_49956_(BlockState state) {
        synchronized (STATE_IDS) {
            int id = STATE_IDS.indexOf(state);
            return Math.max(id, 0);
        }
    }

    /** box: a shape from pixel coordinates (0..16). */
    public static VoxelShape m_49796_(double x0, double y0, double z0, double x1, double y1, double z1) {
        return Shapes.m_83048_(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
    }

    /** isShapeFullBlock: whether the shape fills the whole cube. */
    public static boolean m_49916_(VoxelShape shape) {
        return !shape.m_83281_() && shape.m_83215_().equals(new AABB(0, 0, 0, 1, 1, 1))
                && shape.m_83299_().stream().anyMatch(box -> box.equals(new AABB(0, 0, 0, 1, 1, 1)));
    }

    /** canSupportCenter: whether the block there has a face that can hold something in its middle. */
    public static boolean m_49863_(LevelReader level, BlockPos pos, Direction side) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_() && m_49916_(state.m_60812_(level, pos));
    }

    /** getDrops: what the state drops when broken there (its getDrops, by default its loot table). */
    public static List<ItemStack> m_49869_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity entity) {
        return new ArrayList<>(state.m_60734_().m_49635_(state, new LootParams.Builder(level).blockEntity(entity)));
    }

    /** getDrops(with breaker and tool): the same, with the breaker and its tool among the inputs. */
    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity entity,
                                           net.minecraft.world.entity.Entity breaker, ItemStack tool) {
        LootParams.Builder params = new LootParams.Builder(level).blockEntity(entity).breaker(breaker).tool(tool);
        return new ArrayList<>(state.m_60734_().m_49635_(state, params));
    }

    /** dropResources: pops every drop of the state at the position. */
    public static void m_49892_(BlockState state, Level level, BlockPos pos, BlockEntity entity,
                                net.minecraft.world.entity.Entity breaker, ItemStack tool) {
        if (level instanceof ServerLevel server) {
            for (ItemStack drop : m_49874_(state, server, pos, entity, breaker, tool)) m_49840_(level, pos, drop);
        }
    }

    /** popResource: drops a stack as an item entity in the middle of the block. */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (level.m_5776_() || stack.m_41619_()) return;
        ItemEntity entity = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
        level.m_7967_(entity);
    }

    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {} // animateTick (client)

    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {} // playerWillDestroy

    /** playerDestroy: after a player broke it, the drops fall. */
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, BlockEntity entity, ItemStack tool) {
        m_49892_(state, level, pos, entity, player, tool);
    }

    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {} // setPlacedBy

    public void m_5871_(ItemStack stack, BlockGetter level, List<Component> tooltip, TooltipFlag flag) {} // appendHoverText

    /** Forge: whether entities can climb it. */
    public boolean isLadder(BlockState state, LevelReader level, BlockPos pos, LivingEntity entity) { return false; }

    /** asItem: the item that places this block (the empty item when none). */
    @Override
    public Item m_5456_() {
        Item item = Item.f_41373_.get(this);
        return item != null ? item : net.minecraft.world.item.Items.f_41852_;
    }

    /** getDescriptionId: block.namespace.path from the registered id. */
    public String m_7705_() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
            descriptionId = id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public MutableComponent m_49954_() { return Component.m_237115_(m_7705_()); } // getName

    public SoundType m_49962_(BlockState state) { return f_60446_; } // getSoundType

    public float m_7325_() { return f_60444_; } // getExplosionResistance

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
