/*
 * Moves items on the server between the parts fitted on a pipe's faces and the pipes joined to it.
 * Each tick, parcels that have spent their time in this pipe go on to the next pipe on their
 * stored way or are delivered at its end face, and parcels that are waiting try again. Sending
 * parts also pull items from the inventory they face. Routing walks the joined pipes, gathers
 * every fitted face, picks a taker with ItemRules.choose, and traces a way of packed positions
 * back through the walk's search tree. A parcel that cannot be delivered looks for another taker,
 * then its origin face, and ItemRules.after decides what happens next. Parts and parcels are saved
 * to NBT; clients get only the parts and a Shown list, pushed by sync after each change.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.items.IItemHandler;

/**
 * A pipe that carries item parcels between the parts fitted on its faces and the pipes joined
 * to it. Sending parts pull from the inventory they face; parcels spend
 * {@link ItemRules#blockTicks} ticks in each pipe before moving on.
 */
public class ItemPipeBlockEntity extends BlockEntity {

    /**
     * Parts and Things are written by the save method and Shown only by the update tag, while the
     * load method reads all three.
     */
    public static final String TAG_PARTS = "Parts";
    public static final String TAG_THINGS = "Things";
    public static final String TAG_SHOWN = "Shown";

    /** Route to any face whose part takes items in. */
    static final int ANY_TAKER = 0;
    /** Route only to faces whose part is of kind 2, one batch per move. */
    static final int INSERTERS = 1;

    /**
     * One slot per face, indexed by face.m_122411_() here and everywhere else; null means no part
     * on that face.
     */
    private final PipePart[] parts = new PipePart[Direction.values().length];
    /** Parcels currently in this pipe, moving or waiting. */
    private final List<Parcel> parcels = new ArrayList<>();
    /** Client-side view of the parcels, read from the update tag. */
    private List<Shown> shown = List.of();

    /**
     * Cached walk of the connected pipes, valid while {@link #walkedAt} matches the last
     * network change.
     */
    private Walk walk;
    /**
     * While walk is still null, the first call to walk() always builds a fresh walk, whatever this
     * value is.
     */
    private long walkedAt = Long.MIN_VALUE;

    public ItemPipeBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechLogistics.PIPE_TYPE.get(), pos, state);
    }

    /** A parcel as seen by the client, for rendering. */
    public record Shown(ItemStack stack, Direction from, Direction to, long enteredAt, int ticks, boolean waiting) {}

    /** This pipe's grade, taken from its block. */
    public int grade() {
        // Gives 0 whenever the block here is not an ItemPipeBlock.
        return m_58900_().m_60734_() instanceof ItemPipeBlock pipe ? pipe.grade() : 0;
    }

    public PipePart part(Direction face) {
        // A null face gives null instead of throwing.
        return face == null ? null : parts[face.m_122411_()];
    }

    public boolean hasParts() {
        for (PipePart part : parts) {
            if (part != null) return true;
        }
        return false;
    }

    public void setPart(Direction face, PipePart part) {
        // Overwrites the slot outright, so a part already there is discarded; callers that need
        // its items take it first with takePart.
        parts[face.m_122411_()] = part;
        changedShape();
    }

    public PipePart takePart(Direction face) {
        PipePart part = parts[face.m_122411_()];
        parts[face.m_122411_()] = null;
        // Only a real removal counts as a shape change, so taking from an empty face sends no
        // update.
        if (part != null) changedShape();
        return part;
    }

    private void changedShape() {
        m_6596_();
        // Only the server goes on to tell the network and fix the block state; the client just
        // marks itself changed.
        if (f_58857_ == null || f_58857_.m_5776_()) return;
        // walk() rebuilds its cached walk whenever ItemPipeBlock.changedAt no longer equals
        // walkedAt.
        ItemPipeBlock.changed(f_58857_);
        BlockState state = m_58900_();
        // Update the connection state to match the fitted parts.
        if (state.m_60734_() instanceof ItemPipeBlock pipe) {
            BlockState joined = pipe.joinedState(f_58857_, f_58858_);
            // Flag 3 updates neighbours and sends the new state to clients, and it only runs when
            // the joined state actually differs.
            if (joined != state) f_58857_.m_7731_(f_58858_, joined, 3);
        }
        // Always syncs, even when the state is unchanged, so clients receive the new part set
        // through the update tag.
        sync();
    }

    /** The items a part drops: the part itself and its two filters. */
    public static List<ItemStack> asItems(PipePart part) {
        List<ItemStack> out = new ArrayList<>();
        // A null part gives an empty list, so dropAll can call this for every face without
        // checking.
        if (part == null) return out;
        // The part item is rebuilt from kind and grade alone, so other part settings such as mode
        // or priority are not carried onto it.
        out.add(new ItemStack(BlackTechLogistics.partItem(part.kind, part.grade)));
        if (!part.filter.stack().m_41619_()) out.add(part.filter.stack().m_41777_());
        if (!part.outFilter.stack().m_41619_()) out.add(part.outFilter.stack().m_41777_());
        return out;
    }

    /** Drops the carried parcels and the fitted parts into the world. */
    public void dropAll() {
        if (f_58857_ == null || f_58857_.m_5776_()) return;
        double x = f_58858_.m_123341_();
        double y = f_58858_.m_123342_();
        double z = f_58858_.m_123343_();
        // Stacks are dropped at the block's integer corner coordinates, not at its centre.
        for (Parcel parcel : parcels) Containers.m_18992_(f_58857_, x, y, z, parcel.stack);
        // Both lists are emptied after dropping, so a second call drops nothing more.
        parcels.clear();
        for (int i = 0; i < parts.length; i++) {
            for (ItemStack stack : asItems(parts[i])) Containers.m_18992_(f_58857_, x, y, z, stack);
            parts[i] = null;
        }
    }

    /** Total count of items carried. */
    public int carried() {
        int sum = 0;
        // Sums item counts, not parcels: two parcels of 16 and 5 give 21.
        for (Parcel parcel : parcels) sum += parcel.stack.m_41613_();
        return sum;
    }

    /** The parcels as last sent to the client, for rendering. */
    public List<Shown> shown() {
        return shown;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ItemPipeBlockEntity pipe) {
        // Static hook for the ticker; the level, position and state arguments are ignored because
        // the entity holds its own.
        pipe.tick();
    }

    private void tick() {
        // A pipe with no parcels and no parts does no work at all.
        if (f_58857_ == null || (parcels.isEmpty() && !hasParts())) return;
        long now = f_58857_.m_46467_();
        boolean changed = false;

        // Move parcels that have crossed this pipe, and retry waiting ones when due.
        if (!parcels.isEmpty()) {
            // Iterates a copy because onward, arrive and look add or remove parcels from this list
            // during the pass.
            for (Parcel parcel : new ArrayList<>(parcels)) {
                // Skips any parcel that is no longer here by the time it is reached.
                if (!parcels.contains(parcel)) continue;
                if (parcel.waiting) {
                    // A waiting parcel ignores its crossing time and only tries a new route once
                    // retryAt, set 20 ticks ahead by wait, has passed.
                    if (now >= parcel.retryAt) {
                        look(parcel, now);
                        changed = true;
                    }
                    continue;
                }
                if (!ItemRules.crossed(parcel.enteredAt, now, parcel.ticks)) continue;
                onward(parcel, now);
                changed = true;
            }
        }

        // Sending parts pull from the inventory they face, at their own pace.
        Boolean powered = null;
        for (Direction face : Direction.values()) {
            PipePart part = parts[face.m_122411_()];
            if (part == null || !ItemRules.sends(part.kind) || now < part.nextMove) continue;
            // nextMove is pushed forward before the mode check, so a part held off by redstone
            // still waits a full interval before its next check.
            part.nextMove = now + ItemRules.moveTicks(part.grade);
            if (powered == null) powered = f_58857_.m_276867_(f_58858_);
            if (!ItemRules.works(part.mode, powered)) continue;
            // Kind 1 sends to any taking face; every other sending kind sends to kind-2 faces
            // only.
            changed |= part.kind == 1 ? send(face, part, ANY_TAKER, now)
                    : send(face, part, INSERTERS, now);
        }

        // One dirty mark and one sync per tick, however many parcels moved.
        if (changed) {
            m_6596_();
            sync();
        }
    }

    /**
     * Pulls items from the inventory on {@code face} and launches them along routes. When
     * routing toward inserters, at most one batch is sent.
     */
    private boolean send(Direction face, PipePart part, int toward, long now) {
        IItemHandler inventory = ItemLinks.of(f_58857_, f_58858_, face);
        // No inventory on that face means nothing is sent and the pump stays idle until its next
        // move.
        if (inventory == null) return false;
        BlockPos source = f_58858_.m_121945_(face);
        // The budget is shared by all slots: it is the total number of items this part may move in
        // one go.
        int budget = ItemRules.thingsAMove(part.grade);
        boolean sent = false;
        for (int slot = 0; slot < inventory.getSlots() && budget > 0; slot++) {
            ItemStack there = inventory.getStackInSlot(slot);
            if (there.m_41619_() || !part.sending().lets(there)) continue;
            // A simulated extract, capped by the budget and the stack's max size, learns what
            // could come out without taking anything before a route exists.
            ItemStack probe = inventory.extractItem(slot, Math.min(budget, there.m_41741_()), true);
            if (probe.m_41619_()) continue;
            // Passing the sending face and the source block stops the route from pointing back
            // into the inventory the items come from.
            Route route = route(probe, f_58858_, face, source, toward, part.turn);
            if (route == null) continue;
            int size = ItemRules.moveSize(part.grade, route.lowest(), probe.m_41613_(), route.takes());
            // Toward inserters, also cap by what the receiving part moves at once.
            if (toward == INSERTERS) size = Math.min(size, ItemRules.thingsAMove(route.receiverGrade()));
            if (size <= 0) continue;
            // The real extract may give fewer than size, so the parcel and the budget use what
            // actually came out.
            ItemStack taken = inventory.extractItem(slot, size, false);
            if (taken.m_41619_()) continue;
            launch(taken, face, route, now);
            budget -= taken.m_41613_();
            // turn feeds ItemRules.choose on the next routing, so it changes after every batch
            // sent.
            part.turn = ItemRules.nextTurn(part.turn);
            sent = true;
            if (toward == INSERTERS) return sent; // one batch, no more
        }
        return sent;
    }

    /** Launches items just taken from the inventory on {@code face} along a route. */
    private void launch(ItemStack stack, Direction face, Route route, long now) {
        Parcel parcel = new Parcel(stack);
        // The origin pipe and face are kept so look can later route leftovers back to the source
        // face.
        parcel.origin = f_58858_.m_121878_();
        parcel.originFace = face;
        follow(parcel, route, face, now);
        parcels.add(parcel);
    }

    /** Puts a parcel on a route and restarts its timing in this pipe. */
    private void follow(Parcel parcel, Route route, Direction in, long now) {
        parcel.way = route.way();
        // The way's first entry stands for this pipe, so the parcel leaves toward wayAt(1), or
        // toward the end face when nothing further is left.
        parcel.at = 0;
        parcel.end = route.face();
        parcel.waiting = false;
        parcel.from = in;
        parcel.to = parcel.atEnd() ? parcel.end : between(parcel.wayAt(0), parcel.wayAt(1));
        parcel.enteredAt = now;
        // Crossing time comes from this pipe's grade, so a parcel's speed changes from pipe to
        // pipe.
        parcel.ticks = ItemRules.blockTicks(grade());
    }

    /** The direction from {@code from} to an adjacent {@code to}; NORTH if they are not adjacent. */
    static Direction between(BlockPos from, BlockPos to) {
        // The offset between the two positions must be one unit step; for example (5,64,5) to
        // (6,64,5) gives (1,0,0), one step along +x.
        Direction way = Direction.m_122378_(
                to.m_123341_() - from.m_123341_(),
                to.m_123342_() - from.m_123342_(),
                to.m_123343_() - from.m_123343_());
        return way == null ? Direction.NORTH : way;
    }

    /** Hands a parcel to the next pipe on its way, or delivers it at the end. */
    private void onward(Parcel parcel, long now) {
        // An empty way is treated as already at the end and delivered here.
        if (parcel.atEnd() || parcel.way.length == 0) {
            arrive(parcel, now);
            return;
        }
        // The next stop is the entry after at; at always points at the pipe currently holding the
        // parcel.
        BlockPos next = parcel.wayAt(parcel.at + 1);
        if (!f_58857_.m_46749_(next)) {
            // The next pipe isn't loaded; wait and retry.
            wait(parcel, now);
            return;
        }
        // Only hand over to an adjacent pipe that is still in place.
        if (next.m_123333_(f_58858_) == 1
                && f_58857_.m_7702_(next) instanceof ItemPipeBlockEntity pipe
                && !pipe.m_58901_()) {
            // The parcel is removed here before the neighbour adds it, so it lives in exactly one
            // pipe's list.
            parcels.remove(parcel);
            // at is advanced first, so receive compares way[at] with the receiving pipe's own
            // position.
            parcel.at++;
            // The entry side is the direction from the receiver back to this pipe, i.e. the
            // receiver's face the parcel came through.
            pipe.receive(parcel, between(next, f_58858_), now);
        } else {
            // The way is broken; look for another route.
            look(parcel, now);
        }
    }

    /** This pipe takes what its neighbour sent across. */
    private void receive(Parcel parcel, Direction in, long now) {
        // A handover that does not match the way, or that runs past it, shrinks the way to this
        // pipe alone while keeping the parcel's end face.
        if (parcel.at >= parcel.way.length || parcel.way[parcel.at] != f_58858_.m_121878_()) {
            // This pipe isn't the parcel's next stop; restart its way from here.
            parcel.way = new long[] { f_58858_.m_121878_() };
            parcel.at = 0;
        }
        parcel.from = in;
        parcel.to = parcel.atEnd() ? parcel.end : between(f_58858_, parcel.wayAt(parcel.at + 1));
        parcel.enteredAt = now;
        parcel.ticks = ItemRules.blockTicks(grade());
        parcel.waiting = false;
        parcels.add(parcel);
        // This pipe's own tick has no record of the arrival, so it marks itself changed and syncs
        // here.
        m_6596_();
        sync();
    }

    /** Inserts the parcel into the inventory at its end face; any rest looks for a new route. */
    private void arrive(Parcel parcel, long now) {
        PipePart part = parts[parcel.end.m_122411_()];
        ItemStack left = parcel.stack;
        // Delivery needs a taking part at the end face that works under the current redstone and
        // passes the filter; otherwise the whole stack stays and goes to look.
        if (part != null && ItemRules.takesIn(part.kind)
                && ItemRules.works(part.mode, f_58857_.m_276867_(f_58858_))
                && part.filter.lets(left)) {
            IItemHandler inventory = ItemLinks.of(f_58857_, f_58858_, parcel.end);
            // A copy is inserted for real, and the remainder returned by ItemLinks.insert becomes
            // the parcel's stack.
            if (inventory != null) left = ItemLinks.insert(inventory, left.m_41777_(), false);
        }
        if (left.m_41619_()) {
            parcels.remove(parcel);
            return;
        }
        parcel.stack = left;
        look(parcel, now);
    }

    /**
     * Finds a new route for a parcel held here: another taker, else back to its origin; what
     * happens then is decided by {@link ItemRules#after}.
     */
    private void look(Parcel parcel, long now) {
        BlockPos origin = parcel.originPos();
        // source is the block in front of the origin face, i.e. the inventory the items came from,
        // and route skips any face onto it.
        BlockPos source = origin.m_121945_(parcel.originFace);
        // No face of this pipe is excluded as the sender here, and turn is fixed at 0.
        Route another = route(parcel.stack, f_58858_, null, source, ANY_TAKER, 0);
        // The way back is only computed when no other taker was found.
        Route back = another == null ? routeTo(parcel.stack, origin, parcel.originFace) : null;
        // Case 1 follows the other taker, 2 heads back to the origin face, 3 waits, and any other
        // value removes the parcel from this pipe without dropping its items.
        switch (ItemRules.after(parcel.stack.m_41613_(), another != null, back != null)) {
            // from stays the same because the parcel turns within this pipe and does not enter it
            // again.
            case 1 -> follow(parcel, another, parcel.from, now);
            case 2 -> follow(parcel, back, parcel.from, now);
            case 3 -> wait(parcel, now);
            default -> parcels.remove(parcel);
        }
    }

    private void wait(Parcel parcel, long now) {
        parcel.waiting = true;
        // The retry happens through tick, which calls look once now reaches retryAt.
        parcel.retryAt = now + 20L;
    }

    // Routing --------------------------------------------------------------------------------

    /** The pipes reachable from one pipe, with their search tree and fitted faces. */
    static final class Walk {
        /** The pipes it can walk to, in the order they were seen. */
        final List<BlockPos> pipes = new ArrayList<>();
        /**
         * Maps each position to its index in pipes; id() stores the immutable copy as both key and
         * list entry.
         */
        final Map<BlockPos, Integer> number = new HashMap<>();
        /** The search tree from {@link ItemRules#walk}, used to trace ways back. */
        Map<Integer, Integer> before = new HashMap<>();
        /** Every face of a reached pipe that has a part fitted. */
        final List<End> ends = new ArrayList<>();

        /**
         * Indexes are dense and given in the order pipes are first seen, so the starting pipe is
         * always 0.
         */
        int id(BlockPos pos) {
            Integer at = number.get(pos);
            if (at != null) return at;
            pipes.add(pos.m_7949_());
            number.put(pos.m_7949_(), pipes.size() - 1);
            return pipes.size() - 1;
        }
    }

    /** A pipe and one of its faces. */
    record End(BlockPos pipe, Direction face) {}

    /**
     * A way to a face that takes items: the pipes on it, the lowest grade along it, how many
     * items the face takes, and the receiving part's grade.
     */
    record Route(long[] way, Direction face, int lowest, int takes, int receiverGrade) {}

    /** The walk from this pipe, cached only while a part here sends. */
    private Walk walk() {
        long now = ItemPipeBlock.changedAt(f_58857_);
        // The cached walk is reused only while no network change has been recorded since it was
        // built.
        if (walk != null && walkedAt == now) return walk;
        Walk fresh = walkFrom(f_58857_, f_58858_);
        boolean sends = false;
        for (PipePart part : parts) sends |= part != null && ItemRules.sends(part.kind);
        // Only pipes with a sending part keep a walk; others build one on every call and keep
        // nothing.
        if (sends) {
            walk = fresh;
            walkedAt = now;
        } else {
            walk = null; // no sending part here, so nothing to cache
        }
        return fresh;
    }

    /** The pipes joined to {@code from}, over loaded chunks only. */
    static Walk walkFrom(Level level, BlockPos from) {
        Walk walk = new Walk();
        // The starting pipe gets id 0, and the neighbour function below adds new ids while the
        // walk is running, so pipes grows as it goes.
        int first = walk.id(from);
        walk.before = ItemRules.walk(first, at -> {
            BlockPos pos = walk.pipes.get(at);
            List<Integer> next = new ArrayList<>(Direction.values().length);
            for (Direction side : Direction.values()) {
                BlockPos there = pos.m_121945_(side);
                // Only loaded neighbours that are ItemPipeBlocks count, so the network ends at the
                // edge of loaded chunks.
                if (level.m_46749_(there) && level.m_8055_(there).m_60734_() instanceof ItemPipeBlock) {
                    next.add(walk.id(there));
                }
            }
            int[] out = new int[next.size()];
            for (int i = 0; i < out.length; i++) out[i] = next.get(i);
            return out;
        }, 1000);
        // Sorted so the order of ends is deterministic.
        List<Integer> reached = new ArrayList<>(walk.before.keySet());
        // Ids are in discovery order, so sorting them lists ends in the order their pipes were
        // first reached.
        reached.sort(Integer::compare);
        for (int id : reached) {
            BlockPos pos = walk.pipes.get(id);
            // Positions whose block entity is not a pipe entity add no ends.
            if (!(level.m_7702_(pos) instanceof ItemPipeBlockEntity pipe)) continue;
            for (Direction face : Direction.values()) {
                if (pipe.part(face) != null) walk.ends.add(new End(pos, face));
            }
        }
        return walk;
    }

    /**
     * Chooses a face to take {@code stack} among those reached from {@code from}, skipping the
     * sender's own face ({@code senderFace}, null if none) and any face onto {@code source}.
     */
    private Route route(ItemStack stack, BlockPos from, Direction senderFace, BlockPos source, int toward, int turn) {
        // Walking from this pipe uses the cache; walking from any other position always builds a
        // fresh walk.
        Walk walked = from.equals(f_58858_) ? walk() : walkFrom(f_58857_, from);
        List<End> ends = new ArrayList<>();
        List<Integer> takes = new ArrayList<>();
        List<Integer> grades = new ArrayList<>();
        // These arrays and the lists above run parallel to walked.ends, so index i is the same end
        // in each; ends that are skipped keep 0 and false.
        int[] priorities = new int[walked.ends.size()];
        boolean[] taking = new boolean[walked.ends.size()];
        // Redstone state per pipe, looked up once per route.
        java.util.Map<BlockPos, Boolean> signal = new java.util.HashMap<>();
        for (int i = 0; i < walked.ends.size(); i++) {
            End end = walked.ends.get(i);
            ends.add(end);
            takes.add(0);
            grades.add(0);
            // The sender's own face never takes back what it sent.
            if (end.pipe().equals(from) && end.face() == senderFace) continue;
            if (!(f_58857_.m_7702_(end.pipe()) instanceof ItemPipeBlockEntity pipe)) continue;
            PipePart part = pipe.part(end.face());
            if (part == null || !ItemRules.takesIn(part.kind)) continue;
            // Toward inserters, only faces with a kind-2 part are candidates.
            if (toward == INSERTERS && part.kind != 2) continue;
            // Never send back into the inventory the items came from.
            if (end.pipe().m_121945_(end.face()).equals(source)) continue;
            // Signals are cached per pipe, so a pipe with several taking faces is read once.
            boolean powered = signal.computeIfAbsent(end.pipe(), f_58857_::m_276867_);
            if (!ItemRules.works(part.mode, powered)) continue;
            if (!part.filter.lets(stack)) continue;
            // How many the inventory behind this face would take.
            int taken = ItemLinks.takes(ItemLinks.of(f_58857_, end.pipe(), end.face()), stack);
            if (taken <= 0) continue;
            priorities[i] = part.priority;
            taking[i] = true;
            takes.set(i, taken);
            grades.set(i, part.grade);
        }
        // choose returns an index into ends, or a negative number when no face is taking.
        int chosen = ItemRules.choose(priorities, taking, turn);
        if (chosen < 0) return null;
        End end = ends.get(chosen);
        return wayTo(walked, end, takes.get(chosen), grades.get(chosen));
    }

    /** A way to one given pipe face, or null when there is none. */
    private Route routeTo(ItemStack stack, BlockPos pipePos, Direction face) {
        // The origin face must still be loaded, fitted with a taking part that passes the filter,
        // working under redstone, and have room.
        if (!f_58857_.m_46749_(pipePos) || !(f_58857_.m_7702_(pipePos) instanceof ItemPipeBlockEntity pipe)) return null;
        PipePart part = pipe.part(face);
        if (part == null || !ItemRules.takesIn(part.kind) || !part.filter.lets(stack)) return null;
        if (!ItemRules.works(part.mode, f_58857_.m_276867_(pipePos))) return null;
        int taken = ItemLinks.takes(ItemLinks.of(f_58857_, pipePos, face), stack);
        if (taken <= 0) return null;
        // Always a fresh walk from this pipe; the origin counts only if it is reached from here.
        Walk walked = walkFrom(f_58857_, f_58858_);
        if (!walked.number.containsKey(pipePos)) return null; // not joined to this pipe
        return wayTo(walked, new End(pipePos, face), taken, part.grade);
    }

    /** Traces the way to {@code end} and builds its route. */
    private Route wayTo(Walk walked, End end, int takes, int receiverGrade) {
        Integer id = walked.number.get(end.pipe());
        if (id == null) return null;
        // The way is traced through the search tree; an empty list means the end cannot be
        // reached.
        List<Integer> way = ItemRules.way(walked.before, id);
        if (way.isEmpty()) return null;
        long[] places = new long[way.size()];
        int[] grades = new int[way.size()];
        for (int i = 0; i < way.size(); i++) {
            BlockPos pos = walked.pipes.get(way.get(i));
            places[i] = pos.m_121878_();
            // A position that is no longer an ItemPipeBlock counts as grade 0, which lowers the
            // route's lowest grade.
            grades[i] = f_58857_.m_8055_(pos).m_60734_() instanceof ItemPipeBlock pipe ? pipe.grade() : 0;
        }
        // The lowest grade is clamped so it never goes below 0.
        return new Route(places, end.face(), Math.max(0, ItemRules.lowestGrade(grades)), takes, receiverGrade);
    }

    // Persistence ----------------------------------------------------------------------------

    private CompoundTag partsTag() {
        CompoundTag tag = new CompoundTag();
        for (Direction side : Direction.values()) {
            PipePart part = parts[side.m_122411_()];
            // Each part is stored under its face's serialized name; empty faces are left out.
            if (part != null) tag.m_128365_(side.m_7912_(), part.save());
        }
        return tag;
    }

    private void readParts(CompoundTag tag) {
        for (Direction side : Direction.values()) {
            // Type 10 is a compound; a face with no compound entry is cleared, so loading removes
            // parts that are not in the tag.
            parts[side.m_122411_()] = tag.m_128425_(side.m_7912_(), 10)
                    ? PipePart.load(tag.m_128469_(side.m_7912_())) : null;
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Parts and parcels are written only when present.
        if (hasParts()) tag.m_128365_(TAG_PARTS, partsTag());
        if (!parcels.isEmpty()) {
            ListTag things = new ListTag();
            for (Parcel parcel : parcels) things.add(parcel.save());
            tag.m_128365_(TAG_THINGS, things);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing Parts key reads as an empty compound, which clears every face.
        readParts(tag.m_128469_(TAG_PARTS));
        // Type 9 is a list; without Things the current parcel list is kept as it is rather than
        // cleared.
        if (tag.m_128425_(TAG_THINGS, 9)) {
            parcels.clear();
            ListTag things = tag.m_128437_(TAG_THINGS, 10);
            for (int i = 0; i < things.size(); i++) {
                // Entries that Parcel.load cannot read come back as null and are skipped.
                Parcel parcel = Parcel.load(things.m_128728_(i));
                if (parcel != null) parcels.add(parcel);
            }
        }
        if (tag.m_128425_(TAG_SHOWN, 9)) {
            List<Shown> read = new ArrayList<>();
            ListTag list = tag.m_128437_(TAG_SHOWN, 10);
            for (int i = 0; i < list.size(); i++) {
                Parcel parcel = Parcel.load(list.m_128728_(i));
                // The client builds its view from the same Parcel reader, using entries written by
                // Parcel.shown.
                if (parcel != null) read.add(new Shown(
                        parcel.stack, parcel.from, parcel.to, parcel.enteredAt, parcel.ticks, parcel.waiting));
            }
            // The old view is replaced with an unmodifiable list.
            shown = List.copyOf(read);
        }
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        // Parts is always sent, even when empty, so removing the last part still reaches the
        // client.
        tag.m_128365_(TAG_PARTS, partsTag());
        ListTag list = new ListTag();
        for (Parcel parcel : parcels) list.add(parcel.shown());
        tag.m_128365_(TAG_SHOWN, list);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The packet carries the update tag built above.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Rendering is limited to this block's own cube.
        return new AABB(f_58858_);
    }

    void sync() {
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            // Passing the same state as old and new with flag 2 only asks clients to refresh this
            // block entity's data.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }
}
