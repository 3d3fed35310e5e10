/*
 * Defines the block for all machines: it builds the machine's block entity through a supplied
 * factory and drives it each server tick. Each tick it reads redstone, then runs the normal work
 * or the immortal work, adds a second run when a swiftness blessing fires, and then pushes items
 * and updates the machine's look. Right-clicking either repairs a burned-out machine with a
 * wrench, opens the machine screen, or passes the click to the machine. Breaking follows a lift
 * flow: playerWillDestroy marks the machine lifted, playerDestroy then skips normal drops, and
 * onRemove drops the carried machine as one item instead of spilling its contents.
 */
package com.teldavo.blacktech.content;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.network.NetworkHooks;

/** 机器方块：带工作状态、档位、托举拆除与烧坏表现。 */
public class MachineBlock extends Block implements EntityBlock, Camo.Wears {

    /** 工作状态（侧灯）。 */
    public static final BooleanProperty WORKING = BooleanProperty.m_61465_("working");

    private final BiFunction<BlockPos, BlockState, MachineBlockEntity> maker;
    /**
     * Clamped once in the constructor, so grade() always returns a value within the range
     * MachineGrades.count() allows.
     */
    private final int grade;

    public MachineBlock(BlockBehaviour.Properties properties,
                        BiFunction<BlockPos, BlockState, MachineBlockEntity> maker) {
        this(properties, maker, 0);
    }

    public MachineBlock(BlockBehaviour.Properties properties,
                        BiFunction<BlockPos, BlockState, MachineBlockEntity> maker, int grade) {
        // 先经 ImmortalBlocks 按档位处理方块属性。
        super(ImmortalBlocks.guarded(properties, grade));
        this.maker = maker;
        // 档位限制在已有档位范围内。
        this.grade = MachineGrades.Rules.clamp(grade, MachineGrades.count());
        // Subclasses that build their own state definition may lack WORKING, so the default is
        // only set when the property exists; otherwise setting it would throw.
        if (this.m_49966_().m_61138_(WORKING)) {
            this.m_49959_(this.f_49792_.m_61090_().m_61124_(WORKING, false));
        }
    }

    /** 机器档位。 */
    public int grade() {
        return grade;
    }

    /** 灯：WORKING 属性优先；没有 WORKING 的机器回落到朝向灯 LIT。 */
    public static boolean working(BlockState state) {
        if (state.m_61138_(WORKING)) {
            return state.m_61143_(WORKING);
        }
        return state.m_61138_(FacingMachineBlock.LIT) && state.m_61143_(FacingMachineBlock.LIT);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Only WORKING is added here; subclasses that add more properties must override this as
        // well.
        builder.m_61104_(new Property[] {WORKING});
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return maker.apply(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the client, so all machine logic runs on the server only.
        if (level.m_5776_()) {
            return null;
        }
        return (lvl, pos, st, entity) -> {
            if (entity instanceof MachineBlockEntity machine) {
                if (machine.fried()) {
                    return; // 烧坏后停机：不读红石、不运转、不出料，等扳手修复。
                }
                machine.readRedstone();
                // 不朽机器走 ImmortalWork，其余走常规 serverTick。
                if (ImmortalBlocks.isImmortal(st)) {
                    ImmortalWork.tick(machine);
                } else {
                    machine.serverTick();
                }
                // 疾风加持：本 tick 再多走一步。
                if (!machine.m_58901_() && MachineBlessings.quickened(machine)) {
                    if (ImmortalBlocks.isImmortal(st)) {
                        ImmortalWork.tick(machine);
                    } else {
                        machine.serverTick();
                    }
                }
                // Pushing items and updating the machine's look happen once per tick even when a
                // blessing doubled the work, so output speed gains come only from the extra
                // processing step.
                if (!machine.m_58901_()) {
                    machine.pushItems();
                    machine.dressTick();
                }
            }
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The client reports success without touching the machine, leaving all real handling to
        // the server.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (level.m_7702_(pos) instanceof MachineBlockEntity machine) {
            // 烧坏：手持扳手则修复，否则提示已烧坏。
            if (machine.fried()) {
                // Only a wrench repairs a burned-out machine; every other click on it is consumed
                // with the burned-out message, so a burned-out machine cannot be opened.
                if (player.m_21120_(hand).m_41720_() instanceof WrenchItem) {
                    machine.mendBurnout();
                    player.m_5661_(Component.m_237115_("message.teldavo_black_tech.machine.mended"), true);
                } else {
                    player.m_5661_(Component.m_237115_("message.teldavo_black_tech.machine.fried"), true);
                }
                return InteractionResult.CONSUME;
            }
            // A non-sneaking click opens the screen; the sneaking click goes to the machine's own
            // interact handling instead.
            if (!player.m_36341_() && player instanceof ServerPlayer serverPlayer) {
                NetworkHooks.openScreen(serverPlayer, machine, pos);
                return InteractionResult.CONSUME;
            }
            machine.interact(player, hand);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // 放置后通知相邻方块更新。
        if (!level.m_5776_()) {
            level.m_46672_(pos, this);
        }
    }

    /** 烧坏的机器：冒烟、落灰，偶发粒子与声响。 */
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        super.m_214162_(state, level, pos, random);
        if (!(level.m_7702_(pos) instanceof MachineBlockEntity machine) || !machine.fried()) {
            return;
        }
        // Particles start at a random point within the middle of the top face, spanning 0.2 to 0.8
        // of the block on x and z.
        double x = pos.m_123341_() + 0.2 + random.m_188500_() * 0.6;
        double y = pos.m_123342_() + 1.0;
        double z = pos.m_123343_() + 0.2 + random.m_188500_() * 0.6;
        level.m_7106_(ParticleTypes.f_123755_, x, y, z, 0, 0.03, 0);
        level.m_7106_(ParticleTypes.f_123762_, x, y - 0.3, z, 0, 0.02, 0);
        // Roughly one call in four adds a spark-like particle anywhere inside the block;
        // separately, one in ten plays a quiet sound.
        if (random.m_188503_(4) == 0) {
            level.m_7106_(ParticleTypes.f_175830_,
                    pos.m_123341_() + random.m_188500_(), pos.m_123342_() + random.m_188500_(), pos.m_123343_() + random.m_188500_(),
                    0, 0, 0);
        }
        if (random.m_188503_(10) == 0) {
            level.m_7785_(x, y, z, SoundEvents.f_11937_,
                    SoundSource.BLOCKS, 0.2f, 1.5f, false);
        }
    }

    /** 手持镐（或属于镐标签的物品）时为真；空手为假。 */
    static boolean pickaxe(ItemStack stack) {
        // The empty check comes first, so a bare hand never counts as a pickaxe even if a tag
        // lookup would match.
        return !stack.m_41619_()
                && (stack.canPerformAction(ToolActions.PICKAXE_DIG)
                || stack.m_204117_(ItemTags.f_271360_));
    }

    /** 破坏前：不朽机器（非创造）或满足托举条件时，先把机器托起。 */
    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        ItemStack held = player.m_21205_();
        // Creative players are excluded so they can break immortal machines normally.
        boolean immortal = ImmortalBlocks.isImmortal(state) && !player.m_7500_();
        if (!level.m_5776_() && level.m_7702_(pos) instanceof MachineBlockEntity machine
                && (immortal || CarryRules.lifts(player.m_6144_(), held.m_41619_(), pickaxe(held),
                        player.m_7500_()))) {
            // The lift is stamped with the current game time before super runs, because
            // playerDestroy and onRemove check lifted() with the same tick to choose their
            // behaviour.
            machine.lift(level.m_46467_());
        }
        super.m_5707_(level, pos, state, player);
    }

    /** 满足徒手托举条件时按自定义速度计算破坏进度；硬度为负则不可破坏。 */
    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Only the bare-hand lift case changes the dig speed; every other case keeps the usual
        // break progress.
        if (!CarryRules.liftsByHand(player.m_6144_(), player.m_21205_().m_41619_(),
                player.m_7500_())) {
            return super.m_5880_(state, player, level, pos);
        }
        float hardness = state.m_60800_(level, pos);
        if (hardness < 0.0F) {
            return 0.0F;
        }
        // Progress per tick is dig speed ÷ hardness ÷ 30: for example, dig speed 1 on hardness 3
        // gives about 0.011 per tick, so a break takes roughly 90 ticks.
        return player.getDigSpeed(state, pos) / hardness / 30.0F;
    }

    /** 托举时只记挖掘统计与饥饿消耗，不走原版掉落。 */
    @Override
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, BlockEntity entity, ItemStack tool) {
        // A lifted machine skips the usual loot drop here; the carried item is dropped later in
        // onRemove instead.
        if (entity instanceof MachineBlockEntity machine && machine.lifted(level.m_46467_())) {
            player.m_36246_(Stats.f_12949_.m_12902_(this));
            player.m_36399_(0.005F);
            return;
        }
        super.m_6240_(level, player, pos, state, entity, tool);
    }

    /** 方块被替换时：托举中的机器整体掉落，否则倒出内容物。 */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Comparing the block type and not the full state means toggling WORKING or other
        // properties never spills or drops the machine.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof MachineBlockEntity machine) {
            if (!level.m_5776_() && machine.lifted(level.m_46467_())) {
                // The carried stack keeps the machine whole as one dropped item, so its contents
                // are not spilled separately.
                Block.m_49840_(level, pos, machine.carried());
            } else {
                machine.spill();
            }
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

}
