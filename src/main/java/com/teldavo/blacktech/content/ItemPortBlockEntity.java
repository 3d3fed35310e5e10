/*
 * Item teleporter block entity: it links to other ports registered under the same owner and
 * channel key. It pulls items from the block behind it into its sending slots and hands them out
 * in turn to reachable partner ports, paying stored energy for each item that arrives. Items that
 * arrive in its receiving slots are pushed into the block behind it. Each server tick feeds a
 * clock; when the clock reaches the grade's move interval, work() runs delivery, then take, then
 * send, and sets a status code from the outcome. tune/untune, load, removal and chunk unload keep
 * channel membership in step through joined.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;

/**
 * 物品传送门：按阶决定一次搬多少、多久搬一次、能传多远。
 */
public class ItemPortBlockEntity extends MachineBlockEntity {

    /**
     * These NBT keys are shared by saving, loading and the client update tag, so renaming one
     * stops existing saves from reading that value back.
     */
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_BUFFER = "Buffer";
    static final String TAG_OWNER = "Owner";
    static final String TAG_CHANNEL = "Channel";
    static final String TAG_TUNER = "Tuner";

    /**
     * Kept as a long and capped at PortRules.store(machineGrade()) on receive and on load; the
     * energy capability reports it clamped to int range.
     */
    private long forgeEnergy;
    /** 主人 + 频道：同一个主人、同一个频道的传送门才连得上。 */
    private UUID owner;
    private String channel;
    /** 调到这频道的人名，给人看的。 */
    private String tuner = "";

    /**
     * Ticks counted since the last work cycle; reset to 0 when it reaches PortRules.moveTicks.
     */
    private int clock;
    /** 轮到哪个接货方：轮询下标。 */
    private int turn;
    /**
     * Starts at 720, the same code work() sets when there is no owner or channel.
     */
    private int status = 720;
    /**
     * Set by send() to the items sent this cycle; work() overwrites it with the delivered count
     * only when nothing was sent but something was delivered.
     */
    private long lastMoved;
    /**
     * Per-item price from the last send attempt that could not be paid; the readout shows it
     * instead of lastMoved while status is 725.
     */
    private long lastPrice;
    /**
     * Number of eligible receiving ports found by the last send().
     */
    private int partners;
    /**
     * Key this port is currently registered under in PortChannels, or null when not registered;
     * keeping it lets leave() use the old key after owner or channel have changed.
     */
    private String joined;

    /**
     * take() and send() use slots below PortRules.sendingSlots; deliver(), receive() and
     * receivedEmpty() use slots from PortRules.firstReceivingSlot to the end.
     */
    private final ItemStackHandler buffer;

    /**
     * Receive-only energy view: extraction always returns 0 and canExtract is false.
     */
    private final IEnergyStorage input = new IEnergyStorage() {
        @Override public int receiveEnergy(int maxReceive, boolean simulate) {
            // Refuses all energy while the machine is not running.
            if (!running()) return 0;
            if (maxReceive <= 0) return 0;
            // Takes the smaller of the offer and the room left under the grade's store; because
            // maxReceive is an int, the cast cannot overflow.
            int taken = (int) Math.min(maxReceive,
                    MachineRules.room(forgeEnergy, PortRules.store(machineGrade())));
            if (!simulate && taken > 0) {
                forgeEnergy += taken;
                m_6596_();
            }
            // Floors the result at 0 in case the room value is negative.
            return Math.max(0, taken);
        }
        @Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
        @Override public int getEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, forgeEnergy);
        }
        @Override public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, PortRules.store(machineGrade()));
        }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    };
    /**
     * Rebuilt in reviveCaps because invalidateCaps invalidates this instance.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> input);

    public ItemPortBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechConveyors.PORT_TYPE.get(), pos, state);
        // The buffer is built in the constructor because its slot count depends on machineGrade();
        // every slot change calls m_6596_().
        this.buffer = new ItemStackHandler(PortRules.slots(machineGrade())) {
            @Override protected void onContentsChanged(int slot) { m_6596_(); }
        };
        // 放下时就带着一些灵。
        this.forgeEnergy = PortRules.born(machineGrade());
    }

    @Override public String name() { return "item_teleporter"; }

    public int kind() {
        // Reads the kind from the block; it falls back to 0 when the block is not an
        // ItemPortBlock.
        return m_58900_().m_60734_() instanceof ItemPortBlock port ? port.kind() : 0;
    }

    public ItemStackHandler buffer() { return buffer; }

    public String channel() { return channel; }

    public String tuner() { return tuner; }

    int status() { return status; }

    @Override public MachineReadout readout() {
        return controlled(new MachineReadout(
                this::status,
                () -> forgeEnergy,
                () -> PortRules.store(machineGrade()),
                () -> 0L,
                () -> 0L,
                // 缺灵时报单价，否则报搬运数。
                () -> status == 725 ? lastPrice : lastMoved,
                () -> partners));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new PortMenu(id, inventory, this);
    }

    @Override protected Direction front() {
        return ItemPortBlock.facing(m_58900_());
    }

    /** 门背后贴着的方块。 */
    private BlockPos host() {
        // This is the side opposite front(), which is also the one side getCapability refuses
        // energy on.
        return f_58858_.m_121945_(front().m_122424_());
    }

    @Override protected boolean overclockable() { return true; }

    // ======================================================================
    //  调频道
    // ======================================================================

    void tune(Player player, String typed) {
        // A null name from PortRules.named leaves owner, channel and tuner unchanged.
        String name = PortRules.named(typed);
        if (name == null) return;
        this.owner = player.m_20148_();
        this.tuner = player.m_36316_().getName();
        this.channel = name;
        // The fields are set before rejoin() so the new key is built from the new owner and
        // channel.
        rejoin();
        m_6596_();
        tell();
    }

    void untune() {
        // rejoin() still registers under PortChannels.key(null, null); work() then stops early
        // because channel is null.
        this.owner = null;
        this.channel = null;
        this.tuner = "";
        rejoin();
        m_6596_();
        tell();
    }

    private void rejoin() {
        // Leaves the old key first, so the port is never registered under two keys at once.
        if (joined != null) PortChannels.leave(this, joined);
        joined = null;
        // Only server-level ports that pass the m_58901_() check register; otherwise joined stays
        // null.
        if (!(f_58857_ instanceof ServerLevel) || m_58901_()) return;
        joined = PortChannels.key(owner, channel);
        PortChannels.join(this, joined);
    }

    @Override public void onLoad() {
        // Registers the loaded channel once the level is available; m_142466_ does not register
        // when joined is null.
        super.onLoad();
        rejoin();
    }

    @Override public void m_7651_() {
        super.m_7651_();
        // Both m_7651_ and onChunkUnloaded leave the channel and clear joined, so a later rejoin()
        // does not leave the same key twice.
        if (joined != null) PortChannels.leave(this, joined);
        joined = null;
    }

    @Override public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (joined != null) PortChannels.leave(this, joined);
        joined = null;
    }

    // ======================================================================
    //  干活
    // ======================================================================

    @Override public void serverTick() {
        if (f_58857_ == null) return;
        if (running()) work();
        // The light is on only for 722 (sent) or 723 (delivered), so it reflects the last work
        // cycle.
        light(status == 722 || status == 723);
        // Signal and lamp are refreshed every tick, even when the machine is not running.
        signal(PortRules.lampStatus(status), forgeEnergy, PortRules.store(machineGrade()));
    }

    private void work() {
        int grade = machineGrade();
        // The pre-increment counts this tick: if moveTicks returns 20, work runs on every 20th
        // call, and overclock shortens the interval.
        if (++clock < PortRules.moveTicks(grade, overclock())) return;
        clock = 0;

        // 没频道或没主人就不干活。
        if (channel == null || owner == null) {
            status = 720;
            return;
        }

        int kind = kind();
        // Delivery runs before take and send, so a kind that both receives and sends empties its
        // receiving slots first.
        long delivered = PortRules.receives(kind) ? deliver() : 0L;
        long sent = 0L;
        int sendStatus = 721;
        if (PortRules.sends(kind)) {
            take(grade);
            sendStatus = send(grade);
            sent = lastMoved;
        }

        // Precedence: anything sent gives 722; otherwise anything delivered gives 723; otherwise
        // goods stuck in receiving slots give 726, but only when send reported 721 or the kind
        // does not send (sendStatus keeps its 721 default).
        if (sent > 0) {
            status = 722;
        } else if (delivered > 0) {
            status = 723;
            lastMoved = delivered;
        } else if (PortRules.receives(kind) && !receivedEmpty() && sendStatus == 721) {
            // 收货格里还压着送不进门背后方块的货。
            status = 726;
        } else {
            // Otherwise this is 724 (no takers), 725 (could not pay) or 721 (nothing moved).
            status = sendStatus;
        }
    }

    /** 门背后贴着的方块的物品能力，没加载或没有就是 null。 */
    private IItemHandler hostHandler() {
        if (f_58857_ == null || !f_58857_.m_46749_(host())) return null;
        BlockEntity there = f_58857_.m_7702_(host());
        // Asks for the handler on the host's front() face, the face that touches this port.
        return there == null ? null : there
                .getCapability(ForgeCapabilities.ITEM_HANDLER, front()).orElse(null);
    }

    /** 收货格是不是全空。 */
    private boolean receivedEmpty() {
        // When firstReceivingSlot is already at or past getSlots(), the loop never runs and the
        // slots count as empty.
        for (int slot = PortRules.firstReceivingSlot(kind(), machineGrade());
                slot < buffer.getSlots(); slot++) {
            if (!buffer.getStackInSlot(slot).m_41619_()) return false;
        }
        return true;
    }

    /**
     * 把收货格里的货送进门背后的方块，送不进去的留在格里。
     * @return 这一次送进去多少
     */
    private long deliver() {
        IItemHandler into = hostHandler();
        if (into == null) return 0;
        long moved = 0;
        for (int slot = PortRules.firstReceivingSlot(kind(), machineGrade());
                slot < buffer.getSlots(); slot++) {
            ItemStack held = buffer.getStackInSlot(slot);
            if (held.m_41619_()) continue;
            // Inserts a copy, then writes the leftover back: if a slot holds 64 and the host
            // accepts 40, the slot keeps 24 and moved grows by 40.
            ItemStack rest = ItemHandlerHelper.insertItem(into, held.m_41777_(), false);
            moved += held.m_41613_() - rest.m_41613_();
            buffer.setStackInSlot(slot, rest);
        }
        return moved;
    }

    /** 从门背后的方块里取货放进发货格：装不下的留原处，下一次再说。 */
    private void take(int grade) {
        IItemHandler from = hostHandler();
        if (from == null) return;
        // room caps the total pulled this cycle across all source slots.
        int room = PortRules.thingsAMove(grade);
        // 只往发货那几格里放。
        int last = PortRules.sendingSlots(kind(), grade);
        for (int slot = 0; slot < from.getSlots() && room > 0; slot++) {
            // Simulating first means only the amount the buffer actually accepted is extracted for
            // real. Example: room 10, source offers 10, buffer takes 6, so 6 are extracted and
            // room drops to 4.
            ItemStack offered = from.extractItem(slot, room, true);
            if (offered.m_41619_()) continue;
            ItemStack rest = offered.m_41777_();
            // The leftover is spread over the sending slots in order until it is used up.
            for (int into = 0; into < last && !rest.m_41619_(); into++) {
                rest = buffer.insertItem(into, rest, false);
            }
            int taken = offered.m_41613_() - rest.m_41613_();
            if (taken > 0) {
                from.extractItem(slot, taken, false);
                room -= taken;
            }
        }
    }

    /** 别的传送门送货过来时塞进收货格，塞不下的退回去。 */
    ItemStack receive(ItemStack stack) {
        // Fills receiving slots in order and returns what did not fit; send() charges only for the
        // accepted part.
        ItemStack rest = stack;
        for (int slot = PortRules.firstReceivingSlot(kind(), machineGrade());
                slot < buffer.getSlots() && !rest.m_41619_(); slot++) {
            rest = buffer.insertItem(slot, rest, false);
        }
        return rest;
    }

    /** 这次能接货的：同频道、还在运转、种类对得上、够得着。 */
    private List<ItemPortBlockEntity> takers(int grade) {
        List<ItemPortBlockEntity> out = new ArrayList<>();
        for (ItemPortBlockEntity other : PortChannels.on(joined)) {
            if (other == this || other.m_58901_() || other.f_58857_ == null
                    || !other.running() || !PortRules.sendsTo(kind(), other.kind())) continue;
            // Ports in another level get same=false and distance 0, so PortRules.reaches decides
            // from grades alone.
            boolean same = other.f_58857_ == f_58857_;
            long distance = same
                    ? (long) Math.min((double) Long.MAX_VALUE, f_58858_.m_123331_(other.f_58858_))
                    : 0L;
            if (PortRules.reaches(grade, other.machineGrade(), same, distance)) out.add(other);
        }
        return out;
    }

    /**
     * 把发货格里的货轮着发给频道里的接货方；灵不够就记下单价。
     */
    private int send(int grade) {
        // Reset on every call, so it reflects only this send.
        lastMoved = 0;
        List<ItemPortBlockEntity> takers = takers(grade);
        partners = takers.size();
        // With no takers, partners is 0 and nothing is charged.
        if (takers.isEmpty()) return 724;

        int budget = PortRules.thingsAMove(grade);
        int last = PortRules.sendingSlots(kind(), grade);
        boolean poor = false;
        // Each slot gets at most one attempt per taker. Every attempt advances turn, which
        // persists between cycles, so items rotate across partners.
        for (int slot = 0; slot < last && budget > 0; slot++) {
            int tried = 0;
            while (tried < takers.size() && budget > 0
                    && !buffer.getStackInSlot(slot).m_41619_()) {
                turn = PortRules.nextTurn(turn, takers.size());
                ItemPortBlockEntity other = takers.get(turn);
                ItemStack held = buffer.getStackInSlot(slot);
                // 单价按距离和超频算。
                boolean same = other.f_58857_ == f_58857_;
                // The base cost depends on same-world and distance, is raised by dearer for
                // overclock, then integer-divided by times(overclock).
                long price = OverclockRules.dearer(PortRules.costPerThing(same,
                        same ? (long) f_58858_.m_123331_(other.f_58858_) : 0L), overclock())
                        / OverclockRules.times(overclock());
                int wanted = Math.min(budget, held.m_41613_());
                // Number of the wanted items the stored energy can pay for at this price.
                int paid = PortRules.affordable(forgeEnergy, price, wanted);
                // Records the price and moves on to the next taker without spending anything.
                if (paid <= 0) { poor = true; lastPrice = price; tried++; continue; }
                ItemStack rest = other.receive(
                        ItemHandlerHelper.copyStackWithSize(held, paid));
                // Only items the other port accepted are charged and removed from this slot.
                int went = paid - rest.m_41613_();
                if (went <= 0) { tried++; continue; }
                // went * price is computed in long because price is a long.
                forgeEnergy -= went * price;
                buffer.extractItem(slot, went, false);
                budget -= went;
                lastMoved += went;
                other.m_6596_();
                tried++;
            }
        }
        // A successful move reports 722 even if some attempts were unaffordable.
        if (lastMoved > 0) return 722;
        return poor ? 725 : 721;
    }

    private void tell() {
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    /** 右键报出存灵和频道。 */
    @Override public void interact(Player player, InteractionHand hand) {
        // A null channel shows a translated "no channel" text; otherwise the name is shown
        // literally.
        say(player, "item_teleporter.stores", figure(forgeEnergy),
                channel == null ? Component.m_237115_("teleporter.teldavo_black_tech.no_channel")
                        : Component.m_237113_(channel));
    }

    @Override protected ItemStackHandler[] held() { return new ItemStackHandler[] { buffer }; }

    // ======================================================================
    //  能力：除背面外都能接收能量。
    // ======================================================================

    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // A null side also gets energy, because null never equals the back direction.
        if (cap == ForgeCapabilities.ENERGY && side != front().m_122424_()) {
            return energyCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override public void invalidateCaps() { super.invalidateCaps(); energyCap.invalidate(); }

    @Override public void reviveCaps() { super.reviveCaps(); energyCap = LazyOptional.of(() -> input); }

    // ======================================================================
    //  存盘
    // ======================================================================

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        tag.m_128365_(TAG_BUFFER, buffer.serializeNBT());
        // Owner, channel and tuner are saved only as a set, so a port without both owner and
        // channel loads with them cleared.
        if (owner != null && channel != null) {
            tag.m_128362_(TAG_OWNER, owner);
            tag.m_128359_(TAG_CHANNEL, channel);
            tag.m_128359_(TAG_TUNER, tuner);
        }
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A saved value above the grade's store is cut down to it on load.
        this.forgeEnergy = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY),
                PortRules.store(machineGrade()));
        if (tag.m_128441_(TAG_BUFFER)) {
            // 按现在的格子数读回：存盘多出的格子丢掉，不够的补空。
            ItemStackHandler read = new ItemStackHandler();
            read.deserializeNBT(tag.m_128469_(TAG_BUFFER));
            for (int slot = 0; slot < buffer.getSlots(); slot++) {
                buffer.setStackInSlot(slot,
                        slot < read.getSlots() ? read.getStackInSlot(slot) : ItemStack.f_41583_);
            }
        }
        this.owner = tag.m_128403_(TAG_OWNER) ? tag.m_128342_(TAG_OWNER) : null;
        // The saved channel goes through the same PortRules.named filter that tune() uses.
        this.channel = PortRules.named(tag.m_128461_(TAG_CHANNEL));
        this.tuner = tag.m_128461_(TAG_TUNER);
        // Re-registers only if already registered; on first load joined is null and onLoad()
        // registers instead.
        if (joined != null) rejoin();
    }

    @Override public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        // Clients get only channel and tuner; owner, energy and buffer are not in the update tag.
        if (channel != null) tag.m_128359_(TAG_CHANNEL, channel);
        tag.m_128359_(TAG_TUNER, tuner);
        return tag;
    }

    @Override public void handleUpdateTag(CompoundTag tag) {
        super.handleUpdateTag(tag);
        if (tag == null) return;
        this.channel = PortRules.named(tag.m_128461_(TAG_CHANNEL));
        this.tuner = tag.m_128461_(TAG_TUNER);
    }

    /**
     * Tooltip lines for a grade: slot count, items per move and move ticks without overclock, then
     * reach, price and starting energy.
     */
    public static void gradeLines(int grade, List<Component> tooltip) {
        String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + ns + ".item_teleporter.grade",
                figure(PortRules.slots(grade)),
                figure(PortRules.thingsAMove(grade)),
                figure(PortRules.moveTicks(grade, 0))).m_130940_(ChatFormatting.GRAY));
        // Reach text: across worlds if acrossWorlds is true; whole world when reach equals
        // Long.MAX_VALUE; otherwise a block count.
        Component reach = PortRules.acrossWorlds(grade)
                ? Component.m_237115_("tooltip." + ns + ".item_teleporter.reach.worlds")
                : PortRules.reach(grade) == Long.MAX_VALUE
                        ? Component.m_237115_("tooltip." + ns + ".item_teleporter.reach.world")
                        : Component.m_237110_("tooltip." + ns + ".item_teleporter.reach.blocks",
                                figure(PortRules.reach(grade)));
        tooltip.add(reach.m_6881_().m_130940_(ChatFormatting.GRAY));
        // Fixed figures are passed here, not values computed by costPerThing.
        tooltip.add(Component.m_237110_("tooltip." + ns + ".item_teleporter.price",
                figure(10L), figure(100L),
                figure(1000L)).m_130940_(ChatFormatting.DARK_GRAY));
        BlackTechConveyors.bornLine(PortRules.born(grade), tooltip);
    }
}
