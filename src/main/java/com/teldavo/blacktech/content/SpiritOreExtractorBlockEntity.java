/*
 * Turns one ore at a time into spirit stones by spending stored spirit over a number of ticks.
 * Each server tick clamps the store to the buffer, then extract() pays one tick's share and
 * advances progress; when progress reaches needed(), finish() takes one ore from the input slot
 * and adds one stone to the output slot. Spirit enters only through the spiritIn view while the
 * machine is running, and players add ore or collect stones through interact(). The capabilities
 * hand out the input, the output or both by face, and save and load keep the store, the progress
 * and both slots.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.item.SpiritStoneItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.wrapper.CombinedInvWrapper;
import net.minecraftforge.registries.ForgeRegistries;

/** The extractor takes a spirit-bearing ore and spiritual energy, and over time turns the ore
 *  into the spirit stone its grade yields. */
public class SpiritOreExtractorBlockEntity extends MachineBlockEntity {
    /**
     * These keys are shared by save and load, so renaming one makes previously saved extractors
     * lose that value.
     */
    static final String TAG_SPIRITUAL_ENERGY = "SpiritualEnergy";
    static final String TAG_PROGRESS = "Progress";
    static final String TAG_INPUT = "Input";
    static final String TAG_OUTPUT = "Output";

    /**
     * Raised only by spiritIn.receive, lowered by extract(), and trimmed to buffer() at the start
     * of every tick.
     */
    private long spiritualEnergy;
    /**
     * Ticks of work done on the current ore; it goes back to 0 when the ore leaves the slot or a
     * stone is made.
     */
    private int progress;
    /**
     * Counter passed through MachineRules.quietAfter each tick, which feeds MachineRules.lit to
     * decide the light; it starts at 40.
     */
    private int quiet = 40;
    /**
     * Whether the last tick's extract() worked, letting status() answer 513 at once without
     * working the status out again.
     */
    private boolean workedLast;

    private final ItemStackHandler input = new ItemStackHandler(1) {
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            // Only stacks that oreOf recognises are accepted, so pipes and interact() both bounce
            // anything else.
            return oreOf(stack) >= 0;
        }

        @Override protected void onContentsChanged(int slot) {
            // Calls m_6596_ after every slot change, the same call the machine makes after its own
            // field changes.
            m_6596_();
        }
    };

    private final ItemStackHandler output = new ItemStackHandler(1) {
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            // Refuses every insert from outside; finish() fills the slot through setStackInSlot,
            // which ItemStackHandler does not check against isItemValid.
            return false;
        }

        @Override protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };

    /**
     * Receive-only view over spiritualEnergy; extract always gives 0 and canExtract is false.
     */
    private final SpiritualEnergy spiritIn = new SpiritualEnergy() {
        @Override public long stored() {
            return spiritualEnergy;
        }

        @Override public long capacity() {
            return buffer();
        }

        @Override public long receive(long amount, boolean raw, boolean simulate) {
            // Nothing is taken while the machine is stopped or when SpiritRules.machineTakes
            // refuses this raw flag.
            if (!running() || !SpiritRules.machineTakes(raw)) {
                return 0L;
            }
            // The amount comes from SpiritRules.taken, given the offer and MachineRules.room of
            // the store against capacity(), with no further per-call cap.
            long taken = SpiritRules.taken(amount,
                    MachineRules.room(spiritualEnergy, capacity()), Long.MAX_VALUE);
            // A simulated call only reports the amount and leaves the store alone.
            if (!simulate && taken > 0) {
                spiritualEnergy += taken;
                m_6596_();
            }
            return taken;
        }

        @Override public long extract(long amount, boolean simulate) {
            return 0L;
        }

        @Override public boolean canReceive() {
            return true;
        }

        @Override public boolean canExtract() {
            return false;
        }
    };

    /**
     * Not final because reviveCaps replaces them after invalidateCaps has spent them.
     */
    private LazyOptional<IItemHandler> inputCap = LazyOptional.of(() -> input);
    private LazyOptional<IItemHandler> outputCap = LazyOptional.of(() -> output);
    /**
     * The null-side handler wraps both slots, input first.
     */
    private LazyOptional<IItemHandler> bothCap = LazyOptional.of(
            () -> new CombinedInvWrapper(input, output));
    private LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> spiritIn);

    public SpiritOreExtractorBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMatter.EXTRACTOR_TYPE.get(), pos, state);
    }

    @Override
    public String name() {
        return "spirit_ore_extractor";
    }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    /** The ore goes in the top. */
    public static boolean takesOres(Direction side) {
        // A null side counts as the top, so side-less callers may insert ore.
        return side == null || side == Direction.UP;
    }

    /** The stones come out of the sides and bottom. */
    public static boolean givesStones(Direction side) {
        // Every face but the top gives stones, and a null side does too.
        return side == null || side != Direction.UP;
    }

    /** Spirit may be fed from any face. */
    public static boolean takesSpirit(Direction side) {
        return true;
    }

    @Override
    protected MachineSides faces() {
        return new MachineSides(
                SpiritOreExtractorBlockEntity::takesOres,
                SpiritOreExtractorBlockEntity::givesStones,
                SpiritOreExtractorBlockEntity::takesSpirit, null);
    }

    @Override
    protected IItemHandler itemsOut() {
        return output;
    }

    public ItemStackHandler input() {
        return input;
    }

    public ItemStackHandler output() {
        return output;
    }

    public long spiritualEnergy() {
        return spiritualEnergy;
    }

    public long buffer() {
        // Base buffer of 1000000 scaled by the grade through MachineGrades.store; gradeLines uses
        // the same formula.
        return MachineGrades.store(1000000L, machineGrade());
    }

    public int needed() {
        // Ticks per ore: 100 scaled by grade through MachineGrades.paced.
        return MachineGrades.paced(100, machineGrade());
    }

    // ─── The input ──────────────────────────────────────────────────────

    /** The ore a stack is, or {@code -1} when it is not an extractable ore. */
    public static int oreOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return -1;
        }
        // The item's registry id, passed with the mod namespace to MatterRules.oreOf; empty, null
        // or unregistered stacks give -1.
        var id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null ? -1 : MatterRules.oreOf(id.toString(), "teldavo_black_tech");
    }

    /** The spirit stone an ore yields, or {@code null} when no spirit stone is registered under
     *  that id. */
    public static Item stoneFor(int ore) {
        if (ore < 0) {
            return null;
        }
        // The ore's grade picks the stone id; anything found under that id that is not a
        // SpiritStoneItem counts as no stone.
        String id = MatterRules.stoneOf(MatterRules.oreGrade(ore));
        Item stone = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        return stone instanceof SpiritStoneItem ? stone : null;
    }

    /** The spirit this ore costs for the current tick of progress. */
    long share(int ore) {
        // MachineRules.smeltShare splits the grade's whole extract cost over needed() ticks using
        // the current progress, so the charge can differ from tick to tick.
        return MachineRules.smeltShare(MatterRules.extractSe(MatterRules.oreGrade(ore)),
                needed(), progress);
    }

    boolean room(Item stone) {
        ItemStack held = output.getStackInSlot(0);
        ItemStack made = new ItemStack(stone);
        // The output can take this stone when it is empty or when ItemStack.m_150942_ matches what
        // it holds against a fresh stone.
        boolean same = held.m_41619_() || ItemStack.m_150942_(held, made);
        // The fill limit is the smaller of the slot limit and the stone's own stack size.
        int limit = Math.min(output.getSlotLimit(0), made.m_41741_());
        return MachineRules.outputHasRoom(same, held.m_41613_(), limit, 1);
    }

    int status() {
        // 513 is the same code extract() requires before working, so a machine that worked last
        // tick reports it directly.
        if (workedLast) {
            return 513;
        }
        int ore = oreOf(input.getStackInSlot(0));
        Item stone = stoneFor(ore);
        // Without a stone there is neither room nor cost, so the share passed is 0.
        return MatterRules.extractorStatus(stone != null,
                stone != null && room(stone), spiritualEnergy,
                stone != null ? share(ore) : 0L);
    }

    long figureA() {
        int ore = oreOf(input.getStackInSlot(0));
        // The whole extract cost of the ore's grade, or 0 when the slot holds no ore.
        return ore < 0
                ? 0L : MatterRules.extractSe(MatterRules.oreGrade(ore));
    }

    long figureB() {
        // Seconds left on the current ore, derived from the ticks remaining between progress and
        // needed().
        return oreOf(input.getStackInSlot(0)) < 0 ? 0L
                : MachineRules.secondsLeft(MachineRules.ticksLeft(progress, needed()));
    }

    @Override
    public MachineReadout readout() {
        // The suppliers read the live fields, so each poll of the readout sees current values.
        return controlled(new MachineReadout(this::status,
                () -> spiritualEnergy, this::buffer,
                () -> progress, this::needed,
                this::figureA, this::figureB));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new SpiritOreExtractorMenu(id, inventory, this);
    }

    @Override
    public void serverTick() {
        // Clamping first means a smaller buffer() from a changed grade trims the store before
        // anything is spent.
        spiritualEnergy = MachineRules.clamp(spiritualEnergy, buffer());
        boolean worked = false;
        if (running()) {
            worked = extract();
        }
        // Set even when stopped, so a stopped machine never reports 513 from an old tick.
        workedLast = worked;
        quiet = MachineRules.quietAfter(worked, quiet);
        light(MachineRules.lit(quiet));
        chime(output.getStackInSlot(0).m_41613_(), outputLimit());
    }

    long outputLimit() {
        ItemStack held = output.getStackInSlot(0);
        Item stone = stoneFor(oreOf(input.getStackInSlot(0)));
        // The cap comes from the held stack's size, else a fresh stone's, else the slot limit when
        // there is no stone.
        int stack = !held.m_41619_() ? held.m_41741_()
                : (stone != null ? new ItemStack(stone).m_41741_() : output.getSlotLimit(0));
        return Math.min(output.getSlotLimit(0), stack);
    }

    /** One spirit draw; spend the ore and make the stone once progress is complete.
     *  @return whether the extractor did its work this tick */
    boolean extract() {
        // The live slot stack, which finish() shrinks in place.
        ItemStack in = input.getStackInSlot(0);
        int ore = oreOf(in);
        Item stone = stoneFor(ore);
        // With no ore or no stone, progress is cleared so a new ore starts from zero.
        if (stone == null) {
            if (progress != 0) {
                progress = 0;
                m_6596_();
            }
            return false;
        }
        long share = share(ore);
        // Work happens only when the status is 513; room and spirit are both checked here before
        // anything is spent.
        if (MatterRules.extractorStatus(true, room(stone), spiritualEnergy,
                share) != 513) {
            return false;
        }
        // A negative share is treated as 0, so it can never add spirit.
        spiritualEnergy -= Math.max(0L, share);
        progress++;
        // With needed() at 100, the hundredth working tick brings progress to 100, resets it and
        // makes one stone.
        if (progress >= needed()) {
            progress = 0;
            finish(in, stone);
        }
        m_6596_();
        return true;
    }

    void finish(ItemStack in, Item stone) {
        if (!room(stone)) {
            return;
        }
        ItemStack held = output.getStackInSlot(0);
        // Shrinks the ore by one and writes it back so the input handler sees the change; the slot
        // empties after the last ore.
        in.m_41774_(1);
        input.setStackInSlot(0, in);
        // A fresh single stone when the output is empty, otherwise the held stone with its count
        // raised by one.
        output.setStackInSlot(0, held.m_41619_()
                ? new ItemStack(stone, 1)
                : held.m_255036_(held.m_41613_() + 1));
    }

    // ─── Player interaction ─────────────────────────────────────────────

    @Override
    public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Holding an ore loads it; an empty hand collects the stones; anything else just reports
        // what the machine holds.
        if (!held.m_41619_() && oreOf(held) >= 0) {
            int before = held.m_41613_();
            // A copy is offered so the hand is replaced only by what the slot would not take.
            ItemStack rest = input.insertItem(0, held.m_41777_(), false);
            player.m_21008_(hand, rest);
            // Holding 10 ore with room for 4 gives a remainder of 6, so taken is 4.
            int taken = before - rest.m_41613_();
            if (taken > 0) {
                say(player, "spirit_ore_extractor.took", taken, held.m_41786_());
                m_6596_();
            } else {
                say(player, "spirit_ore_extractor.full");
            }
            return;
        }
        ItemStack made = output.getStackInSlot(0);
        if (held.m_41619_() && !made.m_41619_()) {
            // The whole output stack goes to the player; whatever does not fit in the inventory is
            // handled by giveItemToPlayer.
            ItemStack out = output.extractItem(0, made.m_41613_(), false);
            say(player, "spirit_ore_extractor.gave", out.m_41613_(), out.m_41786_());
            ItemHandlerHelper.giveItemToPlayer(player, out);
            m_6596_();
            return;
        }
        say(player, "spirit_ore_extractor.stores",
                figure(spiritualEnergy), input.getStackInSlot(0).m_41613_(),
                made.m_41613_());
    }

    /** The tooltip lines for an extractor of a grade — its pace and buffer, how many ores it
     *  takes at a time, and the cost range across ore grades. */
    public static void gradeLines(int grade, List<Component> tooltip) {
        String ns = "teldavo_black_tech";
        // The same formulas as needed() and buffer(), fed the given grade, so the tooltip matches
        // a placed machine.
        tooltip.add(Component.m_237110_("tooltip." + ns + ".spirit_ore_extractor.pace",
                MachineGrades.paced(100, grade),
                figure(MachineGrades.store(1000000L, grade)))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".spirit_ore_extractor.takes",
                1)
                .m_130940_(ChatFormatting.DARK_GRAY));
        // The cost range runs from the first to the last entry of MatterRules.ORE_GRADES.
        tooltip.add(Component.m_237110_("tooltip." + ns + ".spirit_ore_extractor.cost",
                figure(MatterRules.extractSe(0)),
                figure(MatterRules.extractSe(MatterRules.ORE_GRADES.length - 1)))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    // ─── Plumbing ───────────────────────────────────────────────────────

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[] {input, output};
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            // A null side gets both slots; a face that takes items is answered with the input
            // before the output is considered.
            if (side == null) {
                return bothCap.cast();
            }
            if (takesItems(side)) {
                return inputCap.cast();
            }
            if (givesItems(side)) {
                return outputCap.cast();
            }
        }
        // Spirit is offered only on faces where takesEnergy allows it.
        if (cap == BlackTechSpirit.SPIRIT && takesEnergy(side)) {
            return spiritCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Spent optionals tell every holder to let go of the handlers once the block entity is
        // removed.
        inputCap.invalidate();
        outputCap.invalidate();
        bothCap.invalidate();
        spiritCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // Fresh optionals, since invalidated ones cannot be used again.
        inputCap = LazyOptional.of(() -> input);
        outputCap = LazyOptional.of(() -> output);
        bothCap = LazyOptional.of(() -> new CombinedInvWrapper(input, output));
        spiritCap = LazyOptional.of(() -> spiritIn);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Zero values are left out; on load a missing key reads back as 0.
        if (spiritualEnergy > 0) {
            tag.m_128356_(TAG_SPIRITUAL_ENERGY, spiritualEnergy);
        }
        if (progress > 0) {
            tag.m_128405_(TAG_PROGRESS, progress);
        }
        tag.m_128365_(TAG_INPUT, input.serializeNBT());
        tag.m_128365_(TAG_OUTPUT, output.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Negative saved values are raised to 0.
        spiritualEnergy = Math.max(0L, tag.m_128454_(TAG_SPIRITUAL_ENERGY));
        progress = Math.max(0, tag.m_128451_(TAG_PROGRESS));
        // A slot is replaced only when its key exists, otherwise it keeps its current contents.
        if (tag.m_128441_(TAG_INPUT)) {
            input.deserializeNBT(tag.m_128469_(TAG_INPUT));
        }
        if (tag.m_128441_(TAG_OUTPUT)) {
            output.deserializeNBT(tag.m_128469_(TAG_OUTPUT));
        }
    }
}
