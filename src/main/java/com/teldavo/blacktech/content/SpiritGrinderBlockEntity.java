/*
 * Grinding machine with one input slot and one output slot, driven by serverTick. grindOf maps an
 * item to a Grind, which is either a matching spirit stone or a raw material picked through a tag
 * mapping. Each working tick, grind() spends share() energy and advances progress; when progress
 * reaches ticks(), finish() turns one input item into output. Energy enters only through the
 * receive-only IEnergyStorage, limited per tick by budget, which serverTick resets before
 * grinding. The cached lookup result is shared by status, room, outputLimit, outputFilled and
 * grind. Readout, interact, capabilities and NBT all work on the same input, output, forgeEnergy
 * and progress fields.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.item.SpiritStoneItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.wrapper.CombinedInvWrapper;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITagManager;

/** 灵石研磨机方块实体
 *
 * <p>从一组<em>物品</em>原料里挑出它认得的：
 * <ol>
 *   <li>能折算成自家灵石 → 产同档的灵石，产量看福幸；</li>
 *   <li>属于已知矿标签 → 在对应原料标签里挑一个当产物，每件产两枚。</li>
 * </ol>
 *
 * <p>不认得的不入机；认得但产物格放不下，机器就停。
 */
public class SpiritGrinderBlockEntity extends MachineBlockEntity {

    /** 研磨机认得的一种材料：要产哪枚、是不是自家的灵石（是就要算福幸）。 */
    public record Grind(Item item, boolean spiritStone) {
        /**
         * Worst-case yield of one finished run, used by room(): spirit stones use spiritStoneMost
         * at the current capped fortune, and everything else uses 2, the fixed amount finish
         * produces.
         */
        int most() {
            return spiritStone ? MachineRules.spiritStoneMost(fortune()) : 2;
        }
    }

    /**
     * Only receiveEnergy adds to this and only grind subtracts from it; load clamps it to
     * grinderBuffer for the grade.
     */
    private long forgeEnergy;
    /**
     * Working ticks spent on the current piece. It goes back to 0 when the input stops being
     * grindable or when a piece completes.
     */
    private int progress;
    /** 本 tick 还能收多少电；每次 {@link #serverTick} 重置。 */
    private long budget = MachineNumbers.grinderReceivePerTick(machineGrade());
    /** 静默计数，决定机器灯亮不亮（{@link MachineRules#lit}）。 */
    private int quiet = 40;
    /** 上回查过的物品及结果：物品没变就不必再查一遍。 */
    private Item lookedUp;
    /**
     * Holds the result for lookedUp, including null for an item grindOf rejects, so a rejected
     * item is not queried again until the item changes.
     */
    private Grind lookup;

    /**
     * Accepts only stacks grindOf recognises, so unknown items cannot be inserted; each check runs
     * grindOf directly, not through the cache.
     */
    private final ItemStackHandler input = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return grindOf(stack) != null;
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };

    /** 产物格不接受任何放入。 */
    private final ItemStackHandler output = new ItemStackHandler(1) {
        // This blocks only insertion through the handler; finish fills the slot with
        // setStackInSlot, which does not consult isItemValid.
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };

    private final IEnergyStorage energy = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // While running() is false, every offer is refused, simulated or not.
            if (!running()) return 0;
            // The amount taken combines the offer, the free room below grinderBuffer, and what is
            // left of this tick's budget.
            int taken = MachineRules.received(maxReceive,
                    MachineRules.room(forgeEnergy, MachineNumbers.grinderBuffer(machineGrade())), budget);
            // A simulation leaves energy and budget untouched, so a simulated call followed by a
            // real one with the same offer in the same tick gives the same amount.
            if (!simulate && taken > 0) {
                forgeEnergy += taken;
                budget -= taken;
                m_6596_();
            }
            return taken;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // The int API sees at most Integer.MAX_VALUE; the long field itself is not cut.
            return (int) Math.min(Integer.MAX_VALUE, forgeEnergy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, MachineNumbers.grinderBuffer(machineGrade()));
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    /**
     * These are not final because reviveCaps replaces all four after invalidateCaps has
     * invalidated them.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);
    private LazyOptional<IItemHandler> inputCap = LazyOptional.of(() -> input);
    private LazyOptional<IItemHandler> outputCap = LazyOptional.of(() -> output);
    /**
     * Combined view with input as slot 0 and output as slot 1, handed out for a null side.
     */
    private LazyOptional<IItemHandler> bothCap = LazyOptional.of(() -> new CombinedInvWrapper(input, output));

    /**
     * Keys shared by save and load; renaming one means existing saves no longer supply that value
     * on load.
     */
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_PROGRESS = "Progress";
    static final String TAG_INPUT = "Input";
    static final String TAG_OUTPUT = "Output";

    public SpiritGrinderBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMachines.SPIRIT_GRINDER.get(), pos, state);
    }

    public long forgeEnergy() {
        return forgeEnergy;
    }

    public ItemStackHandler input() {
        return input;
    }

    public ItemStackHandler output() {
        return output;
    }

    // ===== 展示 =====

    @Override
    public String name() {
        return "spirit_grinder";
    }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    /** 本档研磨参数的 tooltip 行。 */
    public static void gradeLines(int grade, List<Component> tooltip) {
        // Static and driven only by grade, so a tooltip can show it without a placed machine:
        // first line is ticks per piece and energy per piece, second is receive per tick and
        // buffer.
        String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + ns + ".spirit_grinder.grade",
                figure(MachineNumbers.grinderTicks(grade)),
                figure(MachineNumbers.grinderPerPiece())).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".spirit_grinder.store",
                figure(MachineNumbers.grinderReceivePerTick(grade)),
                figure(MachineNumbers.grinderBuffer(grade))).m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    protected MachineSides faces() {
        return new MachineSides(
                MachineRules::grinderTakesItems, MachineRules::grinderGivesItems,
                MachineRules::grinderTakesEnergy, null);
    }

    @Override
    protected IItemHandler itemsOut() {
        return output;
    }

    /** 研磨灵石时的福幸等级（已封顶）。 */
    static int fortune() {
        // Recomputed on every call, so most() and finish always use the current setting.
        return MachineRules.cappedFortune(MachineRules.fortuneLevel(MachineNumbers.grinderSpiritStoneFortune));
    }

    /** 这东西能不能被研磨、要产哪枚、是不是自家灵石。 */
    public static Grind grindOf(ItemStack stack) {
        // Empty stacks and items with no registry id are never grindable.
        if (stack.m_41619_()) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return null;

        // 自家灵石优先。
        String stone = MachineRules.spiritStoneOf(id.toString());
        // Once a spirit stone mapping exists it decides alone: if the mapped id is not a
        // SpiritStoneItem, the result is null and tags are not tried.
        if (stone != null) {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(stone));
            return item instanceof SpiritStoneItem ? new Grind(item, true) : null;
        }

        ITagManager<Item> tags = ForgeRegistries.ITEMS.tags();
        if (tags == null) return null;
        // 按标签名排序，结果不随标签的迭代次序变化。
        List<TagKey<Item>> held = new ArrayList<>(stack.m_204131_().toList());
        held.sort(Comparator.comparing(tag -> tag.f_203868_().toString()));
        // The first tag in name order that yields a product wins; later tags are not looked at.
        for (TagKey<Item> tag : held) {
            // Tags with no raw-material mapping are skipped.
            String raw = MachineRules.rawMaterialsFor(tag.f_203868_().toString());
            if (raw == null) continue;
            List<String> ids = new ArrayList<>();
            tags.getTag(tags.createTagKey(new ResourceLocation(raw))).forEach(member -> {
                ResourceLocation memberId = ForgeRegistries.ITEMS.getKey(member);
                if (memberId != null) ids.add(memberId.toString());
            });
            // When no member is chosen, the loop moves on to the next tag.
            String chosen = MachineRules.preferredOutput(ids, id.m_135827_());
            if (chosen == null) continue;
            Item out = ForgeRegistries.ITEMS.getValue(new ResourceLocation(chosen));
            // A choice resolving to null or Items.f_41852_ is also skipped.
            if (out != null && out != Items.f_41852_) return new Grind(out, false);
        }
        return null;
    }

    /** 按物品缓存 {@link #grindOf} 的结果，物品一换就重查。 */
    Grind lookup(ItemStack stack) {
        // Clearing on empty makes the next non-empty stack always re-run grindOf.
        if (stack.m_41619_()) {
            lookedUp = null;
            lookup = null;
            return null;
        }
        // The cache key is the Item alone, so any two stacks of one item share a result.
        if (stack.m_41720_() != lookedUp) {
            lookedUp = stack.m_41720_();
            lookup = grindOf(stack);
        }
        return lookup;
    }

    /** 产物格能否放下这一趟的最多产量。 */
    boolean room(Grind grind) {
        ItemStack out = output.getStackInSlot(0);
        ItemStack made = new ItemStack(grind.item());
        // Merging is possible only into an empty slot or a stack matching a fresh one-item stack
        // of the product.
        boolean same = out.m_41619_() || ItemStack.m_150942_(out, made);
        int limit = Math.min(output.getSlotLimit(0), made.m_41741_());
        // Checked against most(), the largest possible yield, so a run never starts unless even
        // the best roll fits.
        return MachineRules.outputHasRoom(same, out.m_41613_(), limit, grind.most());
    }

    int status() {
        Grind grind = lookup(input.getStackInSlot(0));
        // Same inputs as the check inside grind, so the reported status matches what grind
        // decides.
        return MachineRules.grinderStatus(grind != null, grind != null && room(grind), forgeEnergy, share());
    }

    int ticks() {
        // Base ticks per piece for the grade, paced by overclock.
        return OverclockRules.paced(MachineNumbers.grinderTicks(machineGrade()), overclock());
    }

    @Override
    protected boolean overclockable() {
        return true;
    }

    /** 这 tick 该扣多少电。 */
    long share() {
        // Energy for this tick, from the overclocked per-piece cost spread over ticks() and the
        // current progress, so it can differ from tick to tick.
        return MachineRules.smeltShare(
                OverclockRules.faster(MachineNumbers.grinderPerPiece(), overclock()), ticks(), progress);
    }

    long figureA() {
        int status = status();
        // Nonzero only for status 8 or 9; every other status reports 0.
        return status == 8 || status == 9 ? share() : 0L;
    }

    long figureB() {
        // Remaining seconds are shown only while the status is 8.
        return status() == 8
                ? MachineRules.secondsLeft(MachineRules.ticksLeft(progress, ticks())) : 0L;
    }

    @Override
    public MachineReadout readout() {
        // Each supplier reads the live field when asked, so the readout tracks the machine without
        // copying.
        return controlled(new MachineReadout(this::status, () -> forgeEnergy,
                () -> MachineNumbers.grinderBuffer(machineGrade()),
                () -> progress, this::ticks, this::figureA, this::figureB));
    }

    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        // This menu shares the entity's own handlers and readout.
        return new SpiritGrinderMenu(containerId, inventory, this);
    }

    // ===== Tick =====

    @Override
    public void serverTick() {
        // Budget is reset before grinding so energy received during the coming tick is limited by
        // the current overclock. Whether work happened then feeds the quiet counter, which sets
        // the light.
        budget = OverclockRules.dearer(
                MachineNumbers.grinderReceivePerTick(machineGrade()), overclock());
        boolean worked = running() && grind();
        quiet = MachineRules.quietAfter(worked, quiet);
        light(MachineRules.lit(quiet));
        chime(outputFilled(), outputLimit());
    }

    /** 产物格的容量上限。 */
    long outputLimit() {
        ItemStack out = output.getStackInSlot(0);
        Grind grind = lookup(input.getStackInSlot(0));
        // Uses the current output stack's size if there is one, else the product's, else the slot
        // limit; the result never exceeds the slot limit.
        int stack = !out.m_41619_() ? out.m_41741_()
                : grind != null ? new ItemStack(grind.item()).m_41741_() : output.getSlotLimit(0);
        return Math.min(output.getSlotLimit(0), stack);
    }

    /** 产物格的填充程度；放不下下一趟时算作满。 */
    long outputFilled() {
        Grind grind = lookup(input.getStackInSlot(0));
        // A slot that cannot take the next run is reported as full even if it holds fewer items
        // than the limit.
        boolean blocked = grind != null && !room(grind);
        return SoundRules.outputFilled(
                output.getStackInSlot(0).m_41613_(), outputLimit(), blocked);
    }

    /** @return 这 tick 研磨是否有所推进
     *
     * <p>产物格放不下就<em>不开这一趟</em>。
     */
    boolean grind() {
        ItemStack in = input.getStackInSlot(0);
        Grind grind = lookup(in);
        if (grind == null) {
            // Any partial progress is lost once the input is unrecognised or removed.
            if (progress != 0) {
                progress = 0;
                m_6596_();
            }
            return false;
        }

        // 状态不是运行中（8）就不往下走。
        if (MachineRules.grinderStatus(true, room(grind), forgeEnergy, share()) != 8) {
            return false;
        }
        // Math.max keeps a negative share from adding energy.
        forgeEnergy -= Math.max(0L, share());
        progress++;
        // With ticks() at 100, the piece finishes on the 100th working tick, since progress goes 1
        // through 100.
        if (progress >= ticks()) {
            progress = 0;
            finish(in);
        }
        m_6596_();
        return true;
    }

    void finish(ItemStack in) {
        // grindOf runs again uncached and room is checked again. If either fails, progress is
        // already reset, so the run's energy is spent and no input is used.
        Grind grind = grindOf(in);
        if (grind == null || !room(grind)) return;

        int made;
        if (grind.spiritStone()) {
            // Yield is rolled by spiritStoneYield with the level's random; with no level the roll
            // source returns 0.
            made = MachineRules.spiritStoneYield(fortune(),
                    bound -> f_58857_ == null ? 0 : f_58857_.f_46441_.m_188503_(bound));
        } else {
            made = 2;
        }
        // A yield of zero or less uses no input and makes no output.
        if (made <= 0) return;

        ItemStack out = output.getStackInSlot(0);
        // The reduced stack is written back so the handler holds the new input.
        in.m_41774_(1);
        input.setStackInSlot(0, in);
        // The output is either a new stack of made items or the existing stack rebuilt with its
        // size plus made.
        output.setStackInSlot(0, out.m_41619_()
                ? new ItemStack(grind.item(), made) : out.m_255036_(out.m_41613_() + made));
    }

    // ===== 交互 =====

    @Override
    public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);

        // Holding a grindable item loads it. An empty hand with output present collects it.
        // Anything else reports stored energy and both slot sizes.
        if (!held.m_41619_() && grindOf(held) != null) {
            int before = held.m_41613_();
            // Inserting a copy leaves the original untouched; the hand is then set to the
            // leftover.
            ItemStack rest = input.insertItem(0, held.m_41777_(), false);
            player.m_21008_(hand, rest);
            // When the slot is full or holds a different item, nothing is taken and the full
            // message is sent.
            int taken = before - rest.m_41613_();
            if (taken > 0) {
                say(player, "spirit_grinder.took", taken, held.m_41786_());
                m_6596_();
            } else {
                say(player, "spirit_grinder.full");
            }
            return;
        }

        ItemStack made = output.getStackInSlot(0);
        if (held.m_41619_() && !made.m_41619_()) {
            // extractItem takes everything in the slot; output's isItemValid limits only
            // insertion, so extraction works.
            ItemStack out = output.extractItem(0, made.m_41613_(), false);
            say(player, "spirit_grinder.gave", out.m_41613_(), out.m_41786_());
            ItemHandlerHelper.giveItemToPlayer(player, out);
            m_6596_();
            return;
        }

        say(player, "spirit_grinder.stores", figure(forgeEnergy),
                input.getStackInSlot(0).m_41613_(), made.m_41613_());
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[] {input, output};
    }

    // ===== 能力 =====

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) {
            return energyCap.cast();
        }
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            // Item access from a null side gets the combined input and output view.
            if (side == null) return bothCap.cast();
            // 上料与出货各走各的面。
            if (takesItems(side)) return inputCap.cast();
            if (givesItems(side)) return outputCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        energyCap.invalidate();
        inputCap.invalidate();
        outputCap.invalidate();
        bothCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> energy);
        inputCap = LazyOptional.of(() -> input);
        outputCap = LazyOptional.of(() -> output);
        bothCap = LazyOptional.of(() -> new CombinedInvWrapper(input, output));
    }

    // ===== 持久化 =====

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        tag.m_128405_(TAG_PROGRESS, progress);
        tag.m_128365_(TAG_INPUT, input.serializeNBT());
        tag.m_128365_(TAG_OUTPUT, output.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Clamping keeps a saved value inside the current buffer; progress is bounded by ticks()
        // as computed at load.
        forgeEnergy = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY), MachineNumbers.grinderBuffer(machineGrade()));
        progress = (int) MachineRules.clamp(tag.m_128451_(TAG_PROGRESS), ticks());
        // 没有对应条目就不读，保留当前内容。
        if (tag.m_128441_(TAG_INPUT)) input.deserializeNBT(tag.m_128469_(TAG_INPUT));
        if (tag.m_128441_(TAG_OUTPUT)) output.deserializeNBT(tag.m_128469_(TAG_OUTPUT));
    }

}
