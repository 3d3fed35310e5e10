/*
 * Mirrors, for one block, the energy networks that OverseerData keeps under an overseer core. A
 * core block owns those networks, and other blocks link to a core's position. On the server each
 * tick, a running core moves FE every tick and SE once per second into each network from the
 * network it draws on. Every block, at a per-position point within each second, rebuilds a table
 * of rows, one per network, and sends it to clients only when the table changed. Button presses
 * and naming change OverseerData and then rebuild the table at once; the readout, chat reports and
 * status all read the chosen row of that table.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

public class OverseerBlockEntity extends MachineBlockEntity {

    static final String TAG_CORE = "OverseerCore";
    static final String TAG_CHOSEN = "Chosen";
    public static final String TAG_TABLE = "Table";

    /**
     * Core position for a block that is not itself a core; null until link is called, and saved
     * only while the block is not a core.
     */
    private BlockPos linked;
    /**
     * Network id picked locally, -1 when none; chosen() checks it against the core's current ids
     * before use.
     */
    private int chosen = -1;
    /**
     * Last built snapshot with a Table list of rows and a Chosen id. It is not written by the save
     * method, so it is rebuilt by read or replaced by the update tag on clients.
     */
    private CompoundTag table = new CompoundTag();
    /**
     * Set when the chunk unloads, so that m_7651_ can tell an unload from a real removal and keep
     * the core's networks.
     */
    private boolean unloading;

    /**
     * Running totals for one network, summed over its loaded blocks in read.
     */
    private static final class Held {
        long fe;
        long feMost;
        long se;
        long seMost;
        int blocks;
    }

    public OverseerBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechGrid.OVERSEER_TYPE.get(), pos, state);
    }

    /**
     * True only when the core block is registered and this block's current state is that block.
     */
    public boolean isCore() {
        return BlackTechGrid.OVERSEER_CORE.isPresent()
                && m_58900_().m_60713_(BlackTechGrid.OVERSEER_CORE.get());
    }

    /**
     * May return null for a block that is not a core and was never linked.
     */
    public BlockPos core() {
        return isCore() ? f_58858_ : linked;
    }

    @Override
    public String name() {
        return "overseer";
    }

    public CompoundTag table() {
        return table;
    }

    public void link(BlockPos core) {
        linked = core == null ? null : core.m_7949_();
        m_6596_();
    }

    /**
     * The result is not written back to the field. On the server with a core, a stale id falls
     * back to the core's first id: ids {4, 7} with chosen 9 gives 4, and no ids gives -1.
     * Elsewhere the raw field is returned.
     */
    public int chosen() {
        if (f_58857_ instanceof ServerLevel && core() != null) {
            int[] ids = OverseerData.of((ServerLevel) f_58857_).idsOf(core());
            for (int id : ids) if (id == chosen) return chosen;
            return ids.length > 0 ? ids[0] : -1;
        }
        return chosen;
    }

    @Override
    public void serverTick() {
        // draw runs before read, so on a tick when both run, the rows include what was just moved.
        // The signal is taken from the table as it stands after read.
        if (!(f_58857_ instanceof ServerLevel level)) return;
        OverseerData data = OverseerData.of(level);
        if (isCore()) data.firstFor(f_58858_);
        if (running() && isCore()) draw(level, data);
        if (onTheSecond()) read(level, data);
        signal(status(), 0, 0);
    }

    private boolean onTheSecond() {
        // The packed position mod 20 staggers blocks across the 20 ticks of a second; floorMod
        // keeps the offset in 0..19 for negative packed values. A packed value of 45 gives offset
        // 5, so the block fires when the game time mod 20 is 15.
        long offset = Math.floorMod(f_58858_.m_121878_(), 20L);
        return f_58857_ != null && (f_58857_.m_46467_() + offset) % 20 == 0;
    }

    // Wire blocks are skipped.
    static IEnergyStorage energy(BlockEntity be, boolean giving) {
        // Asks the unsided capability first, then each face in Direction order, and returns the
        // first storage that can extract when giving, or can receive otherwise. The result is null
        // when none matches.
        if (be == null || Wires.wire(be.m_58900_(), WireRules.FE) != null) return null;
        return be.getCapability(ForgeCapabilities.ENERGY, null).<IEnergyStorage>resolve()
                .filter(s -> giving ? s.canExtract() : s.canReceive())
                .orElseGet(() -> {
                    for (Direction d : Direction.values()) {
                        IEnergyStorage s = be.getCapability(ForgeCapabilities.ENERGY, d).<IEnergyStorage>resolve()
                                .filter(x -> giving ? x.canExtract() : x.canReceive())
                                .orElse(null);
                        if (s != null) return s;
                    }
                    return null;
                });
    }

    static SpiritualEnergy spirit(BlockEntity be, boolean giving) {
        // Same lookup as energy, for the SPIRIT capability, and it skips blocks that Wires.wire
        // reports for index 1.
        if (be == null || Wires.wire(be.m_58900_(), WireRules.SE) != null) return null;
        return be.getCapability(BlackTechSpirit.SPIRIT, null).<SpiritualEnergy>resolve()
                .filter(s -> giving ? s.canExtract() : s.canReceive())
                .orElseGet(() -> {
                    for (Direction d : Direction.values()) {
                        SpiritualEnergy s = be.getCapability(BlackTechSpirit.SPIRIT, d).<SpiritualEnergy>resolve()
                                .filter(x -> giving ? x.canExtract() : x.canReceive())
                                .orElse(null);
                        if (s != null) return s;
                    }
                    return null;
                });
    }

    /**
     * Decodes the packed positions stored for a network. Unloaded positions are skipped so no
     * chunk is loaded, and so are positions whose block entity is missing or removed.
     */
    private static List<BlockEntity> blocks(ServerLevel level, OverseerData data, int id) {
        List<BlockEntity> out = new ArrayList<>();
        for (long l : data.places(id)) {
            BlockPos pos = BlockPos.m_122022_(l);
            if (!level.m_46749_(pos)) continue;
            BlockEntity be = level.m_7702_(pos);
            if (be != null && !be.m_58901_()) out.add(be);
        }
        return out;
    }

    private void draw(ServerLevel level, OverseerData data) {
        long now = level.m_46467_();
        for (OverseerData.Net net : data.of(f_58858_)) {
            OverseerData.Net from = net.draw() == -1 ? null : data.network(net.draw());
            // A network moves energy only when it names a draw network, neither of the two is in
            // mode 2, and both have loaded members.
            if (from == null || net.mode() == 2 || from.mode() == 2) continue;
            List<BlockEntity> sources = blocks(level, data, from.id);
            List<BlockEntity> takers = blocks(level, data, net.id);
            if (sources.isEmpty() || takers.isEmpty()) continue;
            // One budget per network per tick, shared by every taker and source pair, so no
            // network draws more than drawFePerTick.
            long left = NetworkRules.drawFePerTick;
            for (BlockEntity taker : takers) {
                if (left <= 0) break;
                IEnergyStorage into = energy(taker, false);
                if (into == null) continue;
                for (BlockEntity source : sources) {
                    if (left <= 0) break;
                    IEnergyStorage out = energy(source, true);
                    // The identity check stops a block that belongs to both networks from feeding
                    // itself.
                    if (out == null || out == into) continue;
                    // Both steps are simulated first. The amounts are clamped to int because the
                    // Forge storage works in ints, and NetworkRules.drawn settles the amount from
                    // the budget, the source's simulated output and the taker's room.
                    long room = into.receiveEnergy((int) Math.min(Integer.MAX_VALUE, left), true);
                    long moved = NetworkRules.drawn(left,
                            out.extractEnergy((int) Math.min(Integer.MAX_VALUE, room), true), room);
                    if (moved <= 0) continue;
                    int given = out.extractEnergy((int) moved, false);
                    int took = into.receiveEnergy(given, false);
                    // Energy the taker did not accept is pushed back into the source. Only what
                    // the taker received is charged to the budget and booked in the ledger under
                    // kind 3, channel 0.
                    if (took < given) out.receiveEnergy(given - took, false);
                    left -= took;
                    data.ledger(net.id).add(3, 0, took, now);
                }
            }
            // SE moves once per second, with its own budget and the same simulate, commit and
            // return steps, in long amounts booked under channel 1.
            if (!onTheSecond()) continue;
            long seLeft = NetworkRules.drawSePerSecond;
            for (BlockEntity taker : takers) {
                if (seLeft <= 0) break;
                SpiritualEnergy into = spirit(taker, false);
                if (into == null) continue;
                for (BlockEntity source : sources) {
                    if (seLeft <= 0) break;
                    SpiritualEnergy out = spirit(source, true);
                    if (out == null || out == into) continue;
                    long room = into.receive(seLeft, false, true);
                    long moved = NetworkRules.drawn(seLeft, out.extract(room, true), room);
                    if (moved <= 0) continue;
                    long given = out.extract(moved, false);
                    long took = into.receive(given, false, false);
                    if (took < given) out.receive(given - took, false, false);
                    seLeft -= took;
                    data.ledger(net.id).add(3, 1, took, now);
                }
            }
        }
    }

    private void read(ServerLevel level, OverseerData data) {
        CompoundTag next = new CompoundTag();
        BlockPos core = core();
        long now = level.m_46467_();
        ListTag list = new ListTag();
        // With no core the list stays empty, so the chosen row falls back to an empty tag.
        if (core != null) {
            for (OverseerData.Net net : data.of(core)) {
                Held held = new Held();
                for (BlockEntity be : blocks(level, data, net.id)) {
                    held.blocks++;
                    IEnergyStorage fe = energy(be, true);
                    if (fe != null) {
                        held.fe += fe.getEnergyStored();
                        held.feMost += fe.getMaxEnergyStored();
                    }
                    SpiritualEnergy se = spirit(be, true);
                    if (se != null) {
                        held.se += se.stored();
                        held.seMost += se.capacity();
                    }
                }
                // The count is the larger of the loaded members found and the registered
                // positions, so members in unloaded chunks still count.
                held.blocks = Math.max(held.blocks, data.places(net.id).size());
                list.add(row(net, held, data.ledger(net.id), now));
            }
        }
        next.m_128365_("Table", list);
        next.m_128405_(TAG_CHOSEN, chosen());
        // The tag is compared by value, so a block update (flag 2, which reaches clients) is sent
        // only when some figure or the choice changed.
        if (!next.equals(table)) {
            table = next;
            level.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    /**
     * Each ledger figure is lastSecond(kind, channel, now). Kinds 0 to 3 are stored as supply,
     * taken, refused and drawn, channel 0 is FE and channel 1 is SE, and demand is stored as taken
     * plus refused.
     */
    private static CompoundTag row(OverseerData.Net net, Held held, NetworkRules.Ledger ledger, long now) {
        CompoundTag row = new CompoundTag();
        row.m_128405_("Id", net.id);
        // A null name or first value is stored as an empty string.
        row.m_128359_("Name", net.name() == null ? "" : net.name());
        row.m_128359_("First", net.first() == null ? "" : net.first());
        row.m_128405_("Mode", net.mode());
        row.m_128405_("Cap", net.cap());
        row.m_128405_("Draw", net.draw());
        row.m_128405_("Blocks", held.blocks);

        long feSupplied = ledger.lastSecond(0, 0, now);
        long feTaken = ledger.lastSecond(1, 0, now);
        long feRefused = ledger.lastSecond(2, 0, now);
        long feDrawn = ledger.lastSecond(3, 0, now);
        long seSupplied = ledger.lastSecond(0, 1, now);
        long seTaken = ledger.lastSecond(1, 1, now);
        long seRefused = ledger.lastSecond(2, 1, now);
        long seDrawn = ledger.lastSecond(3, 1, now);
        row.m_128356_("FeSupply", feSupplied);
        row.m_128356_("FeDemand", feTaken + feRefused);
        row.m_128356_("FeDrawn", feDrawn);
        row.m_128356_("SeSupply", seSupplied);
        row.m_128356_("SeDemand", seTaken + seRefused);
        row.m_128356_("SeDrawn", seDrawn);
        row.m_128356_("Fe", held.fe);
        row.m_128356_("FeMost", held.feMost);
        row.m_128356_("Se", held.se);
        row.m_128356_("SeMost", held.seMost);
        // The state is computed from FE and SE added together, not per channel.
        row.m_128405_("State", NetworkRules.state(
                net.mode(), net.capFigure(), net.draw() != -1, held.blocks,
                feSupplied + seSupplied, feTaken + seTaken, feRefused + seRefused, feDrawn + seDrawn));
        return row;
    }

    public CompoundTag chosenRow() {
        // This reads only the table, so it works the same on clients. The table's Chosen id, which
        // the server has already checked, wins over the local field. With no match it returns the
        // first row, or an empty tag when there are no rows.
        ListTag list = table.m_128437_(TAG_TABLE, 10);
        int pick = table.m_128441_(TAG_CHOSEN) ? table.m_128451_(TAG_CHOSEN) : chosen;
        for (int i = 0; i < list.size(); i++) {
            if (list.m_128728_(i).m_128451_("Id") == pick) return list.m_128728_(i);
        }
        return list.isEmpty() ? new CompoundTag() : list.m_128728_(0);
    }

    int status() {
        CompoundTag row = chosenRow();
        // 82 when there is no row or the row has no blocks, 81 for states 2 and 4, and 80
        // otherwise.
        if (!row.m_128441_("Id") || row.m_128451_("Blocks") <= 0) return 82;
        int state = row.m_128451_("State");
        return state == 2 || state == 4 ? 81 : 80;
    }

    @Override
    public MachineReadout readout() {
        // Each supplier reads the chosen row again when called, so the figures follow the latest
        // table. Missing keys read as 0.
        return controlled(new MachineReadout(this::status,
                () -> chosenRow().m_128454_("Fe"),
                () -> chosenRow().m_128454_("FeMost"),
                () -> chosenRow().m_128454_("Se"),
                () -> chosenRow().m_128454_("SeMost"),
                () -> chosenRow().m_128454_("FeSupply"),
                () -> chosenRow().m_128454_("FeDemand")));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new OverseerMenu(id, inventory, this);
    }

    @Override
    protected ItemStackHandler[] held() {
        // The block has no item slots.
        return new ItemStackHandler[0];
    }

    public boolean press(Player player, int button) {
        if (!(f_58857_ instanceof ServerLevel level) || core() == null) return false;
        OverseerData data = OverseerData.of(level);
        int[] ids = data.idsOf(core());
        int pick = chosen();
        OverseerData.Net net = data.network(pick);
        // Unknown buttons and a missing network return false without marking the block changed.
        switch (button) {
            case 13:
            case 14: {
                if (ids.length == 0) return false;
                int at = 0;
                // If the current pick is not found, at stays 0. Example: with ids {3, 5, 8}, pick
                // 8 and button 14, at is 2 and the choice wraps to 3.
                for (int i = 0; i < ids.length; i++) if (ids[i] == pick) at = i;
                int step = button == 14 ? 1 : -1;
                chosen = ids[Math.floorMod(at + step, ids.length)];
                break;
            }
            case 15: {
                if (net == null) return false;
                // Toggles between modes 1 and 0; a network in mode 2 goes to 1 here. Button 16
                // below toggles between modes 2 and 0.
                data.setMode(net.id, net.mode() == 1 ? 0 : 1);
                break;
            }
            case 16: {
                if (net == null) return false;
                data.setMode(net.id, net.mode() == 2 ? 0 : 2);
                break;
            }
            case 17: {
                if (net == null) return false;
                data.nextCap(net.id);
                break;
            }
            case 18: {
                if (net == null) return false;
                data.nextDraw(net.id);
                break;
            }
            case 19: {
                if (net == null) return false;
                data.remove(net.id);
                break;
            }
            default:
                return false;
        }
        m_6596_();
        // The table is rebuilt at once so the new state shows without waiting for the next second.
        read(level, data);
        return true;
    }

    public void name(Player player, boolean rename, String typed) {
        if (!(f_58857_ instanceof ServerLevel level) || core() == null) return;
        OverseerData data = OverseerData.of(level);
        // NetworkRules.named gives null for input it refuses.
        String name = NetworkRules.named(typed);
        if (name == null) {
            say(player, "overseer.no_name");
            return;
        }
        // When rename is true the chosen network is renamed. Otherwise a network is created for the
        // core under the name and then chosen, and a null result is reported as full.
        if (rename) {
            if (!data.rename(chosen(), name)) say(player, "overseer.no_name");
        } else {
            OverseerData.Net made = data.create(core(), name, "");
            if (made == null) {
                say(player, "overseer.full", figure(10L));
                return;
            }
            chosen = made.id;
        }
        m_6596_();
        read(level, data);
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        // Reports the number of rows plus the chosen row's name and FE supply and demand, or the
        // unlinked message when there is no core.
        CompoundTag row = chosenRow();
        if (core() == null) {
            say(player, "overseer.unlinked");
            return;
        }
        say(player, "overseer.reads",
                figure(table.m_128437_(TAG_TABLE, 10).size()),
                Overseer.nameOf(row),
                figure(row.m_128454_("FeSupply")),
                figure(row.m_128454_("FeDemand")));
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        // Sends a copy of the table with the update tag; handleUpdateTag puts it in place on the
        // client.
        tag.m_128365_(TAG_TABLE, table.m_6426_());
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        super.handleUpdateTag(tag);
        if (tag != null && tag.m_128441_(TAG_TABLE)) table = tag.m_128469_(TAG_TABLE);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (linked != null && !isCore()) tag.m_128356_(TAG_CORE, linked.m_121878_());
        if (chosen != -1) tag.m_128405_(TAG_CHOSEN, chosen);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Keys that are absent reset the link to null and the choice to -1.
        linked = tag.m_128441_(TAG_CORE) ? BlockPos.m_122022_(tag.m_128454_(TAG_CORE)) : null;
        chosen = tag.m_128441_(TAG_CHOSEN) ? tag.m_128451_(TAG_CHOSEN) : -1;
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        unloading = true;
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        // Forgets the core's networks only when the core block is really removed, not when its
        // chunk unloads.
        if (!unloading && isCore() && f_58857_ instanceof ServerLevel level) {
            OverseerData.of(level).forgetCore(f_58858_);
        }
    }

    @Override
    public Component m_5446_() {
        // The title key depends on whether the block is a core.
        return Component.m_237115_(
                "container.teldavo_black_tech." + (isCore() ? "overseer_core" : "network_screen"));
    }
}
