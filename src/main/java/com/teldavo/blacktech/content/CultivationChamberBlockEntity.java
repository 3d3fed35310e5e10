/*
 * Runs a cultivation chamber core that, once per second on the server, finds the player seated on
 * this core's seat and pays for the cultivation they gain from a burning batch of stones and a
 * stored Forge Energy pool. serverTick re-checks the multiblock shape when WorksRules says it is
 * due. On this block's staggered second it runs second(), then updates the light and the signal.
 * second() either settles into a non-feeding status or lights stones, feeds qi through absorbQi
 * and deducts fuel. lastProgress and measured carry one reading from each second to the next.
 * Energy, burn state and the stone slot are saved to NBT and loaded back.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.qi.consumer.PlayerQiConsumer;
import com.teldavo.cultivation.cultivation.qi.field.QiFieldRegistry;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * 修炼室核心。坐进去打坐的修士每长一点修为，就按量消耗灵石和 FE。
 */
public class CultivationChamberBlockEntity extends MachineBlockEntity implements ShapeWatcher {

    /**
     * NBT keys shared by m_183515_ and m_142466_; renaming one makes existing blocks load that
     * value as zero or empty.
     */
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_BURN_LEFT = "BurnLeft";
    static final String TAG_BURN_TOTAL = "BurnTotal";
    static final String TAG_STONES = "Stones";

    /**
     * Stored Forge Energy, kept at or below 1000000 by receiveEnergy's room check and the clamp on
     * load.
     */
    private long forgeEnergy;
    /**
     * Qi still left in the batch of stones now burning; burnFor adds to it and second() takes off
     * the stone cost of each gain.
     */
    private long burnLeft;
    /** 这一批灵石点燃时的总量，进度条按它来铺。 */
    private long burnTotal;
    /**
     * Current status code, starting at 86; ChamberRules.feeding decides which codes count as
     * feeding, and the menu turns the code into a word through STATUS_WORDS.
     */
    private int status = 86;
    /** 上一秒修士实际长了多少修为。 */
    private long fedLastSecond;
    /**
     * Seconds the fuel should last at the last gain rate; only set while feeding, and settle
     * zeroes it.
     */
    private long secondsLeft;
    /**
     * Forge Energy still accepted this tick; serverTick resets it to 10000 every tick, so all
     * sides together cannot push more than that per tick.
     */
    private long budget;
    /**
     * Counter passed through MachineRules.quietAfter every tick; MachineRules.lit of it decides
     * whether the block is lit.
     */
    private int quiet = 40;

    /**
     * Whether the last look() found the full shape; it gates seating and picks between the formed
     * and unformed status codes.
     */
    private boolean whole;
    /** 形状里不对的方块数。 */
    private int wrong;
    /** 炉壳等级，-1 = 未成形。 */
    private int chamberGrade = -1;
    /** 成形时找到的门的位置，打坐时让它关着。 */
    private BlockPos door;
    /**
     * Tick counter cycling 0 to 19, given with told to WorksRules.due to decide when to measure
     * the shape again.
     */
    private int clock;
    /**
     * Starts true so the first due tick measures the shape; lookAgain sets it and serverTick
     * clears it right before calling look().
     */
    private boolean told = true;
    /** 上一秒量到的修炼进度，-1 = 没有可比的记录。 */
    private long lastProgress = -1L;
    /** 上一次量的是谁，换了人就不拿两次进度作差。 */
    private UUID measured;
    /** 聚灵阵添了几成，每秒刷新。 */
    private int formationShare;

    /**
     * The single stone slot; insertion accepts only items StoneWorth.isStone approves, and every
     * change to its contents calls m_6596_.
     */
    private final ItemStackHandler stones = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return StoneWorth.isStone(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };

    /**
     * Receive-only energy storage handed to neighbours through the capability; extraction always
     * yields 0.
     */
    private final IEnergyStorage energy = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // No energy is accepted while the machine is not running, even in simulate mode.
            if (!running()) {
                return 0;
            }
            // The amount taken comes from MachineRules.received, given the offer, the room left
            // below 1000000 and this tick's remaining budget; a simulate call changes nothing.
            int taken = MachineRules.received(maxReceive, MachineRules.room(forgeEnergy, 1000000L), budget);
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
            // forgeEnergy is a long, so the reported value is capped at Integer.MAX_VALUE to fit
            // the int API.
            return (int) Math.min(Integer.MAX_VALUE, forgeEnergy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, 1000000L);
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
     * Not final, because reviveCaps builds new holders after invalidateCaps has invalidated these.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);
    private LazyOptional<IItemHandler> stoneCap = LazyOptional.of(() -> stones);

    /** 修仙模组里的类对不上时记下来，之后不再去碰。 */
    private static volatile boolean consumerGone;
    /**
     * Static, so one linkage failure turns the formation bonus off for every chamber until the
     * game restarts.
     */
    private static volatile boolean formationsGone;

    public CultivationChamberBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechChamber.CHAMBER_TYPE.get(), pos, state);
        // Gives a full budget before the first serverTick, so energy offered earlier is not
        // refused.
        budget = 10000L;
    }

    public long forgeEnergy() {
        return forgeEnergy;
    }

    public ItemStackHandler stones() {
        return stones;
    }

    @Override
    public String name() {
        return "cultivation_chamber";
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("container.teldavo_black_tech.cultivation_chamber");
    }

    public boolean whole() {
        return whole;
    }

    /** 炉壳等级，-1 = 未成形。 */
    public int chamberGrade() {
        return chamberGrade;
    }

    /** 形状可能变了，下次到点重新量一遍。 */
    @Override
    public void lookAgain() {
        told = true;
    }

    /**
     * 量一遍形状，顺带算出炉壳等级和门的位置。
     */
    public WorksRules.Found look() {
        // Each pattern place is checked at a position worked out from this block's position and
        // its front direction.
        WorksRules.Found found = WorksRules.check(WorksRules.CULTIVATION_CHAMBER,
                place -> Works.holds(f_58857_, Works.at(f_58858_, front(), place)));
        whole = found.formed();
        wrong = found.wrong().size();
        // Door and grade are cleared before the check, so a broken shape never keeps a stale door
        // or grade.
        this.door = null;
        chamberGrade = -1;
        if (whole) {
            List<Integer> grades = new ArrayList<>();
            for (WorksRules.Place place : WorksRules.places(WorksRules.CULTIVATION_CHAMBER)) {
                BlockPos at = Works.at(f_58858_, front(), place);
                // Every shell block in the pattern adds its grade to the list, and
                // ChamberRules.chamberGrade folds the list into one chamber grade.
                if (f_58857_.m_8055_(at).m_60734_() instanceof ChamberShell shell) {
                    grades.add(shell.grade());
                }
                // Only the first place marked 'D' becomes the door, stored as the position
                // PoweredDoorBlock.lower returns for that block state.
                if (place.asks() == 'D' && this.door == null) {
                    this.door = PoweredDoorBlock.lower(at, f_58857_.m_8055_(at));
                }
            }
            chamberGrade = ChamberRules.chamberGrade(grades.stream().mapToInt(Integer::intValue).toArray());
        }
        return found;
    }

    /**
     * Adds four tooltip lines: the boost from grade 0 to grade 4, the price of 10, the 10000
     * per-tick intake with the 1000000 capacity, and a usage line.
     */
    public static void gradeLines(int grade, List<Component> tooltip) {
        String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + ns + ".chamber_core.boost",
                ChamberRules.boostPercent(0), ChamberRules.boostPercent(4)).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".chamber_core.price", figure(10L))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".chamber_core.store",
                figure(10000L), figure(1000000L)).m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".chamber_core.use").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    protected MachineSides faces() {
        return new MachineSides(CultivationChamberBlockEntity::takes, null, CultivationChamberBlockEntity::takes, null);
    }

    static boolean takes(Direction side) {
        return ChamberRules.takes(side.m_122411_());
    }

    int status() {
        return status;
    }

    /** 正在烧的余量加上槽里灵石的灵气。 */
    long stoneQiInHand() {
        // An empty slot still goes through StoneWorth.qiOf and a count of 0;
        // ChamberRules.stoneQiInHand combines them with burnLeft.
        ItemStack stack = stones.getStackInSlot(0);
        return ChamberRules.stoneQiInHand(burnLeft, StoneWorth.qiOf(stack), stack.m_41613_());
    }

    @Override
    public MachineReadout readout() {
        // Each supplier reads the live field, so every sync sends the menu current values.
        return controlled(new MachineReadout(
                this::status,
                () -> forgeEnergy,
                () -> 1000000L,
                () -> burnLeft,
                () -> burnTotal,
                // 在喂时报速率和剩余秒数，否则报缺块数和炉壳等级。
                () -> ChamberRules.feeding(status) ? fedLastSecond : (whole ? 0L : wrong),
                () -> ChamberRules.feeding(status) ? secondsLeft : chamberGrade + 1L));
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new CultivationChamberMenu(id, inventory, this);
    }

    @Override
    public void serverTick() {
        // Reset first, so receiveEnergy calls made later in this tick draw on a fresh 10000.
        budget = 10000L;
        clock = (clock + 1) % 20;
        // A null level is skipped because look() reads blocks from it.
        if (f_58857_ != null && WorksRules.due(clock, told)) {
            told = false;
            look();
        }

        // ── 修炼 ──
        boolean changed = false;
        if (running() && onTheSecond()) {
            changed = second();
        }
        // quietAfter gets true only while the machine runs and the status counts as feeding.
        quiet = MachineRules.quietAfter(running() && ChamberRules.feeding(status), quiet);
        light(MachineRules.lit(quiet));

        // The block entity is flagged only when second() reports a change, not every tick.
        if (changed) {
            m_6596_();
        }
        signal(status, forgeEnergy, 1000000L);
    }

    /**
     * 每 20 刻一次，按方块位置错开相位。
     */
    boolean onTheSecond() {
        if (f_58857_ == null) {
            return false;
        }
        // floorMod keeps the offset in 0 to 19 even when the packed position is negative, so
        // chambers spread their work over different ticks; with offset 7 the second falls on game
        // times where time % 20 is 13.
        long offset = Math.floorMod(f_58858_.m_121878_(), 20L);
        return (f_58857_.m_46467_() + offset) % 20L == 0L;
    }

    /**
     * 每秒一次：找坐着的修士，按他上一秒长的修为烧灵石和 FE。
     */
    boolean second() {
        // Refreshed even when no one sits, so the menu shows the current formation bonus.
        formationShare = gatheringShare();
        ServerPlayer sitter = sitter();
        if (sitter == null) {
            // With no sitter, settle also resets lastProgress to -1, so the next player starts
            // with a fresh reading.
            return settle(whole ? 86 : 92, null, 0L);
        }
        Optional<CultivationData> found = CultivationCapability.get(sitter);
        if (found.isEmpty()) {
            return settle(whole ? 88 : 92, null, 0L);
        }
        CultivationData data = found.get();
        boolean meditating = data.isMeditating();

        // The door is held before any fuel check, so it stays shut even on seconds when nothing is
        // fed.
        if (ChamberRules.holdsDoor(whole, true, meditating)) {
            holdDoor();
        }

        long progress = data.getCultivationProgress();
        // 没有记录或换了人，就不拿两次进度作差。
        boolean fresh = lastProgress < 0L || !sitter.m_20148_().equals(measured);
        // A fresh reading gives 0; otherwise ChamberRules.drawn works from the last and current
        // progress.
        long drawn = fresh ? 0L : ChamberRules.drawn(lastProgress, progress);
        // Absorption is only tested while meditating, which also skips the PlayerQiConsumer call
        // for players who are not.
        boolean absorbs = meditating && absorbs(sitter, data);
        long room = ChamberRules.room(progress, data.getMaxCultivation());

        // The status is picked from the shape, the seated player, meditation, absorption, the room
        // left, the stored energy and the stone qi on hand.
        int said = ChamberRules.status(whole, true, meditating, absorbs, room, forgeEnergy, stoneQiInHand());
        if (!ChamberRules.feeding(said)) {
            return settle(said, sitter, progress);
        }

        // wanted comes from the grade, drawn and room; burnFor then lights more stones if it
        // decides the batch is short, and fed is worked out from wanted and the fuel now on hand.
        long wanted = ChamberRules.wanted(chamberGrade, drawn, room);
        burnFor(wanted);
        long fed = ChamberRules.fed(wanted, burnLeft, forgeEnergy);
        long gained = 0;
        if (fed > 0) {
            // absorbQi takes an int, so fed is capped at Integer.MAX_VALUE.
            data.absorbQi((int) Math.min(Integer.MAX_VALUE, fed));
            // 只按真长上的修为扣灵石和 FE。
            gained = ChamberRules.gained(progress, data.getCultivationProgress(), fed);
            // Math.max keeps both fuel stores at 0 or above when the cost is more than what is
            // left.
            burnLeft = Math.max(0, burnLeft - ChamberRules.stoneQiFor(gained));
            forgeEnergy = Math.max(0, forgeEnergy - ChamberRules.feFor(gained));
            if (gained > 0) {
                tell(sitter);
            }
        }
        // Set to 91 after any feeding pass, even when gained ends up 0.
        status = 91;
        fedLastSecond = gained;
        secondsLeft = ChamberRules.secondsLeft(forgeEnergy, stoneQiInHand(), gained);
        // Read again after absorbQi, so the next second's drawn starts from the progress that
        // includes the qi fed here.
        lastProgress = data.getCultivationProgress();
        measured = sitter.m_20148_();
        return true;
    }

    /** 让门保持关闭，每秒重申一遍。 */
    void holdDoor() {
        if (f_58857_ == null || door == null) {
            return;
        }
        // Only a PoweredDoorBlockEntity at the stored position is held, and second() renews the
        // hold every second.
        if (f_58857_.m_7702_(door) instanceof PoweredDoorBlockEntity powered) {
            powered.holdShut(40);
        }
    }

    /** 不喂时记下状态和这次量到的进度，返回状态是否变了。 */
    private boolean settle(int said, ServerPlayer sitter, long progress) {
        boolean changed = status != said;
        status = said;
        fedLastSecond = 0;
        secondsLeft = 0;
        // A seated player's reading is kept so the next second can take a difference; with nobody
        // seated it goes back to -1.
        lastProgress = sitter == null ? -1 : progress;
        measured = sitter == null ? null : sitter.m_20148_();
        return changed;
    }

    /**
     * 不够这一秒要的量时，从槽里取灵石点燃。
     */
    boolean burnFor(long wanted) {
        ItemStack stack = stones.getStackInSlot(0);
        long worth = StoneWorth.qiOf(stack);
        // ChamberRules.stonesToBurn decides how many stones to light; 0 or less leaves the slot
        // and the burn state untouched.
        int burn = ChamberRules.stonesToBurn(wanted, burnLeft, worth, stack.m_41613_());
        if (burn <= 0) {
            return false;
        }
        // The stack is copied, shrunk and written back through setStackInSlot, so the slot's
        // onContentsChanged hook runs.
        ItemStack rest = stack.m_41777_();
        rest.m_41774_(burn);
        stones.setStackInSlot(0, rest);
        burnLeft = ChamberRules.stoneQiInHand(burnLeft, worth, burn);
        // burnTotal restarts at the new amount, so the progress bar shows a full batch after each
        // lighting.
        burnTotal = burnLeft;
        return true;
    }

    static boolean absorbs(ServerPlayer sitter, CultivationData data) {
        // Loose immortals never absorb, whether or not the consumer class is present.
        if (data.isLooseImmortal()) {
            return false;
        }
        // After a linkage failure every other player counts as absorbing, and PlayerQiConsumer is
        // no longer called.
        if (consumerGone) {
            return true;
        }
        try {
            // Absorbs when PlayerQiConsumer.wrap returns a consumer for the player.
            return PlayerQiConsumer.wrap(sitter) != null;
        } catch (LinkageError error) {
            consumerGone = true;
            return true;
        }
    }

    public int formationShare() {
        return formationShare;
    }

    /**
     * 附近启用的聚灵阵对这里的产气倍率，折成百分比。
     */
    int gatheringShare() {
        // Gives 0 on a non-server level or after the formation classes failed to link.
        if (formationsGone || !(f_58857_ instanceof ServerLevel server)) {
            return 0;
        }
        try {
            var field = QiFieldRegistry.of(server);
            double multiplier = 1.0;
            // The emit multipliers of all active gathering plates covering this position multiply
            // together; two plates of 1.5 give 2.25 before formationPercent.
            for (var nearby : field.activeFieldsAt(f_58858_)) {
                if (nearby instanceof FormationCorePlateBlockEntity plate
                        && plate.containsActiveFormation(FormationType.QI_GATHERING, f_58858_)) {
                    var tier = plate.getActiveFlagTier(FormationType.QI_GATHERING);
                    if (tier != null) {
                        multiplier *= FormationType.QI_GATHERING.modifierForTier(tier).emitMult();
                    }
                }
            }
            return ChamberRules.formationPercent(multiplier);
        } catch (LinkageError error) {
            formationsGone = true;
            return 0;
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /** 把修为同步给客户端。 */
    static void tell(ServerPlayer sitter) {
        try {
            // second() only calls this when gained is above 0.
            CapabilityEvents.syncToClient(sitter);
        } catch (LinkageError gone) {
            // 同步方法不在就跳过
        }
    }

    /** 坐在这台炉子座位上的第一个玩家。 */
    ServerPlayer sitter() {
        if (!(f_58857_ instanceof ServerLevel server)) {
            return null;
        }
        // Looks for living seats within one block of the core that point back to this core's
        // position; the first player riding one of them is returned.
        for (ChamberSeat seat : server.m_6443_(ChamberSeat.class,
                new AABB(f_58858_).m_82400_(1.0),
                candidate -> candidate.m_6084_() && f_58858_.equals(candidate.chamber()))) {
            for (Entity rider : seat.m_20197_()) {
                if (rider instanceof ServerPlayer player) {
                    return player;
                }
            }
        }
        return null;
    }

    /**
     * 让玩家坐进炉子；形状不全或已有人时只提示。
     */
    public void seat(ServerPlayer player) {
        if (f_58857_ == null || player.m_20159_()) {
            return;
        }
        // The player is told how many blocks are wrong, the count from the last look().
        if (!whole) {
            say(player, "cultivation_chamber.missing", wrong);
            return;
        }
        if (sitter() != null) {
            say(player, "cultivation_chamber.taken");
            return;
        }
        // The seat is spawned before mounting, and it is discarded if the player does not mount,
        // so no empty seat stays behind.
        ChamberSeat seat = ChamberSeat.at(f_58857_, f_58858_);
        f_58857_.m_7967_(seat);
        if (!player.m_7998_(seat, true)) {
            seat.m_146870_();
        }
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (!StoneWorth.isStone(held)) {
            return;
        }
        // A copy goes into the slot and the rest goes back to the hand; holding 64 with room for
        // 10 leaves 54 in hand and reports 10 taken.
        int before = held.m_41613_();
        ItemStack rest = stones.insertItem(0, held.m_41777_(), false);
        player.m_21008_(hand, rest);
        int taken = before - rest.m_41613_();
        if (taken > 0) {
            say(player, "cultivation_chamber.took", taken, held.m_41786_());
            m_6596_();
        } else {
            say(player, "cultivation_chamber.full");
        }
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[]{stones};
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy and items are offered only on sides approved by takesEnergy and takesItems; other
        // requests go to the parent class.
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) {
            return energyCap.cast();
        }
        if (cap == ForgeCapabilities.ITEM_HANDLER && takesItems(side)) {
            return stoneCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        energyCap.invalidate();
        stoneCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> energy);
        stoneCap = LazyOptional.of(() -> stones);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        tag.m_128356_(TAG_BURN_LEFT, burnLeft);
        tag.m_128356_(TAG_BURN_TOTAL, burnTotal);
        tag.m_128365_(TAG_STONES, stones.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Loaded energy is clamped to 1000000 and burnLeft to 0 or more, and burnTotal is raised
        // to at least burnLeft so the bar never shows more than full.
        forgeEnergy = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY), 1000000L);
        burnLeft = Math.max(0, tag.m_128454_(TAG_BURN_LEFT));
        burnTotal = Math.max(burnLeft, tag.m_128454_(TAG_BURN_TOTAL));
        // Without a Stones tag the slot keeps its current contents.
        if (tag.m_128441_(TAG_STONES)) {
            stones.deserializeNBT(tag.m_128469_(TAG_STONES));
        }
    }
}
