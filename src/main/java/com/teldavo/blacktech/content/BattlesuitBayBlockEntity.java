/*
 * Holds a battlesuit on a four-slot mannequin, charges the piece in slot 1 (the frame) from a
 * spiritual-energy buffer and from burned stones, and opens its doors to a nearby player.
 * serverTick drives it all: while running it charges on the bay's staggered second and may burn a
 * stone every tick, then reports status, pushes a client update when the charge percent changes,
 * and runs the door logic, which may send the whole suit off as a flying entity. The frame's SE
 * lives in its own item tag, while the buffer fills only through the spiritIn capability. Clients
 * get a trimmed tag (tagless items, charge percent, door state) through m_5995_ and
 * handleUpdateTag. Saving keeps only the buffer, the mannequin, the stones and the owner.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.SuitConfig;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

public class BattlesuitBayBlockEntity extends MachineBlockEntity {

    static final String TAG_SPIRITUAL_ENERGY = "SpiritualEnergy";
    static final String TAG_OWNER = "Owner";
    static final String TAG_OPEN = "Open";

    /**
     * Null means unowned: anyone may use the bay. Set by setOwner or by the first successful
     * stepIn, saved only when non-null, and reset to null on load when the tag lacks it.
     */
    private UUID owner;


    /**
     * Mirrored to clients through the update tag but never written by m_183515_.
     */
    private boolean open;
    /**
     * Game ticks. Both stay -1 until the doors first open or close.
     */
    private long openAt = -1L;
    private long shutAt = -1L;

    /**
     * wayOut treats 1 and 2 as the two sides and any other value, this default included, as the
     * front.
     */
    private int side = 3;

    /**
     * Game tick when served() last found someone. drawsBack measures the linger time from it.
     */
    private long lastNear = -1L;
    static final String TAG_OPEN_AT = "OpenAt";
    static final String TAG_SHUT_AT = "ShutAt";
    static final String TAG_SIDE = "Side";
    static final String TAG_MANNEQUIN = "Mannequin";
    static final String TAG_STONES = "Stones";

    /**
     * Clamped to the grade's buffer on load, and raised only by spiritIn.receive.
     */
    private long spiritualEnergy;

    /** What the last full second shifted into the frame - the readout's figure. */
    private long chargedLastSecond;
    /** What the last tick burned out of a stone - the readout's figure. */
    private long burnedLastTick;

    /** Slot i holds the piece the battlesuit calls piece i; only its own piece fits. */
    private final ItemStackHandler mannequin = new ItemStackHandler(BattlesuitRules.PIECES.length) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Slot i takes only a stack whose pieceOf is i, so the chest slot (1) can take only
            // the frame.
            return BattlesuitArmorItem.pieceOf(stack) == slot;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Every mannequin change also runs shown(), which pushes a client update only when
            // some slot's item changed.
            m_6596_();
            shown();
        }
    };

    /** The stones being burned to charge the frame - one at a time. */
    private final ItemStackHandler stones = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return StoneWorth.isStone(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            // No shown() here, because the client tag carries no stones.
            m_6596_();
        }
    };

    /** Takes spiritual energy into the bay's buffer; nothing goes out. */
    private final SpiritualEnergy spiritIn = new SpiritualEnergy() {
        @Override
        public long stored() {
            return spiritualEnergy;
        }

        @Override
        public long capacity() {
            return MachineNumbers.bayBuffer(machineGrade());
        }

        @Override
        public long receive(long amount, boolean raw, boolean simulate) {
            // Refuses everything while the machine is not running or when SpiritRules rejects this
            // kind of energy. Otherwise the amount is cut down to the room left under capacity().
            if (!running() || !SpiritRules.machineTakes(raw)) return 0;
            long taken = SpiritRules.taken(
                    amount, MachineRules.room(spiritualEnergy, capacity()), Long.MAX_VALUE);
            // A simulated call returns the same figure but stores nothing.
            if (!simulate && taken > 0) {
                spiritualEnergy += taken;
                m_6596_();
            }
            return taken;
        }

        @Override
        public long extract(long amount, boolean simulate) {
            return 0;
        }

        @Override
        public boolean canReceive() {
            return true;
        }

        @Override
        public boolean canExtract() {
            return false;
        }
    };

    /** The clamps' position, from 0 to 1. */
    private float clamps;
    /** When the clamps were last read, in nanoseconds - they move in real seconds. */
    private long clampsAt;

    /**
     * Rebuilt in reviveCaps after invalidateCaps has killed these.
     */
    private LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> spiritIn);
    private LazyOptional<IItemHandler> stoneCap = LazyOptional.of(() -> stones);

    /** Where a sent suit starts: out of the mouth, and up off the floor. */
    private static final double SEND_OUT = 0.9;
    private static final double SEND_UP = 0.25;

    public BattlesuitBayBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMachines.BATTLESUIT_BAY.get(), pos, state);
    }

    /** The spiritual energy the bay is holding for the frame. */
    public long spiritualEnergy() {
        return spiritualEnergy;
    }

    /** Lock the bay to a player. */
    public void setOwner(Player player) {
        if (player == null) return;
        owner = player.m_20148_();
        m_6596_();
    }

    /** Whether the doors are open, however far along. */
    public boolean isOpen() {
        return open;
    }

    /** Whether a player may touch the bay - a blank bay is free for anyone. */
    public boolean mayUse(Player player) {
        return player != null
                && BayOpeningRules.mayUse(owner != null, player.m_20148_().equals(owner));
    }

    /**
     * The frame, if it is set on its mannequin - the item the charge runs on. Anything in
     * the frame's slot that is not a frame reads as empty.
     */
    public ItemStack frameOnMannequin() {
        // Unlike frame(), this checks pieceOf, so a non-frame stack in slot 1 comes back as empty.
        ItemStack stack = mannequin.getStackInSlot(1);
        return BattlesuitArmorItem.pieceOf(stack) == 1 ? stack : ItemStack.f_41583_;
    }

    /** The four pieces on the mannequin, taken the way they hang - slot i is piece i. */
    public ItemStack[] takeSuit() {
        ItemStack[] parts = new ItemStack[mannequin.getSlots()];
        // Each stack is copied before its slot is cleared, so the returned array owns the items,
        // in mannequin order.
        for (int piece = 0; piece < parts.length; piece++) {
            parts[piece] = mannequin.getStackInSlot(piece).m_41777_();
            mannequin.setStackInSlot(piece, ItemStack.f_41583_);
        }
        m_6596_();
        // The mannequin is now empty, so clients are told what stands in the bay.
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            // Sent even when shown() saw no change, for example when the mannequin was already
            // empty.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
        return parts;
    }

    /** The game tick the doors last started opening. */
    public long openAt() {
        return openAt;
    }

    /** The game tick the doors last started closing. */
    public long shutAt() {
        return shutAt;
    }

    /** The side the bay last opened toward. */
    public int offerSide() {
        return side;
    }

    /** Opens the doors for a player in reach, and shuts them once nobody has been near long enough. */
    private void lookForOwner() {
        if (f_58857_ == null || f_58857_.m_5776_()) return;
        // Runs only when BayOpeningRules.looks allows it for this game time and the same position
        // number onTheSecond staggers by, so bays do not all scan on the same tick.
        if (!BayOpeningRules.looks(f_58857_.m_46467_(), f_58858_.m_121878_())) return;
        long now = f_58857_.m_46467_();
        Player found = served();
        // Stamped before any other step, so the linger always counts from the last tick a player
        // was found.
        if (found != null) lastNear = now;
        // A suit sent off to the player opens the doors by itself.
        if (found != null && sendSuit(found, now)) return;
        // The state changes only when opens says open, or when drawsBack lets an open bay shut
        // after nobody has been near for SuitConfig.bayLinger(). Otherwise nothing is touched.
        boolean opens = BayOpeningRules.opens(open, found != null);
        if (!opens && !BayOpeningRules.drawsBack(open, found != null, now, lastNear,
                SuitConfig.bayLinger())) {
            return;
        }
        open = opens;
        if (open) {
            // Open on the side the player stands.
            side = sideFor(found);
            openAt = now;
        } else {
            shutAt = now;
        }
        // The sound and the client update both follow the new state. The update carries open,
        // openAt, shutAt and side.
        f_58857_.m_5594_(null, f_58858_,
                (open ? BlackTechSounds.BATTLESUIT_BAY_OPEN : BlackTechSounds.BATTLESUIT_BAY_CLOSE).get(),
                SoundSource.BLOCKS, 1, 1);
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    /**
     * Sends the suit flying to a player whose wristband is bound to this bay, when the
     * wristband rules allow it; the doors open as it leaves.
     */
    private boolean sendSuit(Player player, long now) {
        // The world's key as a string, with the block position, identifies this bay to a bound
        // wristband.
        String world = f_58857_.m_46472_().m_135782_().toString();
        boolean bound = !WristbandSlots.find(player,
                stack -> SuitWristbandItem.boundTo(stack, world, f_58858_)).m_41619_();
        // Every gate (config switch, a bound band, a held suit, nothing worn, power, and no suit
        // already flying to this player) goes to WristbandRules.sendsNear. A refusal leaves
        // everything untouched.
        if (!WristbandRules.sendsNear(SuitConfig.bandSendsNear(), bound, holdsAny(),
                wearsAny(player), powered(), RecalledSuitEntity.flyingFor(f_58857_, player))) {
            return false;
        }
        open = true;
        side = sideFor(player);
        openAt = now;
        Direction way = wayOut(side);
        // The mannequin is emptied before the entity is spawned, so the suit only ever exists in
        // one place.
        ItemStack[] parts = takeSuit();
        f_58857_.m_5594_(null, f_58858_, BlackTechSounds.BATTLESUIT_BAY_OPEN.get(),
                SoundSource.BLOCKS, 1, 1);
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        Vec3 from = new Vec3(f_58858_.m_123341_() + 0.5 + way.m_122429_() * SEND_OUT,
                f_58858_.m_123342_() + SEND_UP,
                f_58858_.m_123343_() + 0.5 + way.m_122431_() * SEND_OUT);
        // The flying entity starts just outside the chosen side and carries the copies takeSuit
        // returned.
        f_58857_.m_7967_(RecalledSuitEntity.flying(f_58857_, player, parts, SuitConfig.recallSpeed(), from));
        player.m_5661_(Component.m_237115_("message.teldavo_black_tech.wristband.sent"), true);
        return true;
    }

    /** The direction the suit leaves by for an offered side; the sides come off the front. */
    private Direction wayOut(int offered) {
        Direction front = m_58900_().m_61143_(BattlesuitBayBlock.FACING);
        // Side 1 leaves by front.m_122428_(), the same direction sideFor calls right. Side 2
        // leaves by m_122427_(). Anything else leaves by the front.
        if (offered == 1) return front.m_122428_();
        if (offered == 2) return front.m_122427_();
        return front;
    }

    /** Running, with energy in the bay or in the frame. */
    private boolean powered() {
        // frameEnergy reads whatever is in slot 1, so a frame holding SE counts even with an empty
        // buffer.
        return running() && (spiritualEnergy > 0L || frameEnergy() > 0L);
    }

    /** The owner if they are in reach, otherwise the nearest player in reach, otherwise nobody. */
    private Player served() {
        int reach = SuitConfig.bayOpenReach();
        // An owned bay considers its owner alone. If the owner is absent or fails serves, the
        // result is null, even with other players close by.
        if (owner != null) {
            Player owns = f_58857_.m_46003_(owner);
            return serves(owns, reach) ? owns : null;
        }
        Player near = null;
        double away = Double.MAX_VALUE;
        for (Player player : f_58857_.m_6907_()) {
            // Measured to the point one block above the bay's centre, the same point serves()
            // measures to, so the nearest player is picked by the same measure the reach check
            // uses.
            double far = player.m_20275_(f_58858_.m_123341_() + 0.5,
                    f_58858_.m_123342_() + 1, f_58858_.m_123343_() + 0.5);
            if (far < away && serves(player, reach)) {
                away = far;
                near = player;
            }
        }
        return near;
    }

    private boolean serves(Player player, int reach) {
        if (player == null) return false;
        double far = player.m_20275_(f_58858_.m_123341_() + 0.5,
                f_58858_.m_123342_() + 1, f_58858_.m_123343_() + 0.5);
        // All six conditions go to BayOpeningRules.offers: use rights, reach, the two player-state
        // flags, whether the bay holds anything, and whether the player wears any piece.
        return BayOpeningRules.offers(
                mayUse(player),
                BayOpeningRules.ownerNear(far, reach),
                player.m_6084_(),
                player.m_5833_(),
                holdsAny(),
                wearsAny(player));
    }

    /** Whether the mannequin holds any piece at all. */
    private boolean holdsAny() {
        for (int piece = 0; piece < mannequin.getSlots(); piece++) {
            if (!mannequin.getStackInSlot(piece).m_41619_()) return true;
        }
        return false;
    }

    /** Whether the player wears any battlesuit piece in its own slot. */
    private static boolean wearsAny(Player player) {
        for (int piece = 0; piece < WORN.length; piece++) {
            // WORN runs head, chest, legs, feet, the mannequin's slot order, so piece i must sit
            // in WORN[i] to count.
            if (BattlesuitArmorItem.pieceOf(player.m_6844_(WORN[piece])) == piece) return true;
        }
        return false;
    }

    /** Which side to open toward, by where the player stands and which sides are clear. */
    private int sideFor(Player player) {
        Direction front = m_58900_().m_61143_(BattlesuitBayBlock.FACING);
        Direction right = front.m_122428_();
        double dx = player.m_20185_() - (f_58858_.m_123341_() + 0.5);
        double dz = player.m_20189_() - (f_58858_.m_123343_() + 0.5);
        // The player's offset from the bay's centre is projected onto the front and right axes.
        // Example: a player 2 blocks straight out from the front gives forward = 2 and toRight =
        // 0.
        double forward = dx * front.m_122429_() + dz * front.m_122431_();
        double toRight = dx * right.m_122429_() + dz * right.m_122431_();
        // The choice also weighs whether the front, the right and right.m_122424_() are clear, and
        // the config's front-first setting.
        return BayOpeningRules.side(forward, toRight,
                clear(front), clear(right), clear(right.m_122424_()),
                SuitConfig.bayFrontFirst());
    }

    /** A side is clear while the two blocks beside the bay that way have no collision. */
    private boolean clear(Direction way) {
        // Checks the block beside the bay and the one above it. Either with a collision shape that
        // is not empty blocks the side.
        for (BlockPos at : new BlockPos[] { f_58858_.m_121945_(way), f_58858_.m_7494_().m_121945_(way) }) {
            if (!f_58857_.m_8055_(at).m_60812_(f_58857_, at).m_83281_()) return false;
        }
        return true;
    }

    private static final EquipmentSlot[] WORN = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

    /**
     * Walk up and step in - the pieces the swap rules pick change places between the
     * mannequin and the player. Closed or another's, nothing moves.
     *
     * @return whether anything moved
     */
    boolean stepIn(Player player) {
        // A closed bay refuses only when owned. An unowned bay lets anyone step in, open or shut.
        if (!open && owner != null) return false;
        // The player must be non-null here, since the UUID is read straight away.
        if (!BayOpeningRules.mayUse(owner != null, player.m_20148_().equals(owner))) return false;
        boolean[] bayHolds = new boolean[WORN.length];
        boolean[] wears = new boolean[WORN.length];
        boolean[] suitPiece = new boolean[WORN.length];
        for (int piece = 0; piece < WORN.length; piece++) {
            ItemStack worn = player.m_6844_(WORN[piece]);
            bayHolds[piece] = !mannequin.getStackInSlot(piece).m_41619_();
            wears[piece] = !worn.m_41619_();
            suitPiece[piece] = BattlesuitArmorItem.pieceOf(worn) == piece;
        }
        // The three per-slot facts (bay holds something, player wears something, the worn item is
        // this slot's suit piece) go to the swap rules. They alone decide which slots trade.
        boolean[] swaps = BayOpeningRules.swaps(bayHolds, wears, suitPiece);
        if (!BayOpeningRules.movesAny(swaps)) return false;
        // Close an open suit menu before the pieces move.
        if (player.f_36096_ instanceof SuitMenu) player.m_6915_();
        for (int piece = 0; piece < WORN.length; piece++) {
            if (!swaps[piece]) continue;
            // Both sides are copied before either is written, so neither stack overwrites the
            // other mid-swap.
            ItemStack fromBay = mannequin.getStackInSlot(piece).m_41777_();
            ItemStack fromPlayer = player.m_6844_(WORN[piece]).m_41777_();
            mannequin.setStackInSlot(piece, fromPlayer);
            player.m_8061_(WORN[piece], fromBay);
        }
        // The first player to swap with an unowned bay claims it.
        if (owner == null) owner = player.m_20148_();
        m_6596_();
        if (f_58857_ != null) {
            f_58857_.m_5594_(null, f_58858_, BlackTechSounds.BATTLESUIT_SUIT_UP.get(),
                    SoundSource.BLOCKS, 1, 1);
        }
        return true;
    }

    public ItemStackHandler mannequin() {
        return mannequin;
    }

    public ItemStackHandler stones() {
        return stones;
    }

    @Override
    public String name() {
        return "battlesuit_bay";
    }

    /** Named after its block. */
    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    /**
     * Grade tooltip: what it feeds the frame and what it holds.
     */
    public static void gradeLines(int grade, List<Component> tooltip) {
        String ns = "teldavo_black_tech";
        // Shows the grade's charge per second and buffer size, both passed through figure().
        tooltip.add(Component.m_237110_("tooltip." + ns + ".battlesuit_bay.grade",
                        figure(MachineNumbers.bayChargePerSecond(grade)),
                        figure(MachineNumbers.bayBuffer(grade)))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".battlesuit_bay.spirit")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    protected MachineSides faces() {
        return new MachineSides(BattlesuitRules::bayTakesStones, null,
                BattlesuitRules::bayTakesEnergy, null);
    }

    /** Also powered by a redstone signal reaching the block above. */
    @Override
    protected boolean alsoPowered() {
        return f_58857_ != null && f_58857_.m_276867_(f_58858_.m_7494_());
    }

    // --- the mannequin -------------------------------------------------------

    /** The chestplate, which is the item the charge runs on - or nothing. */
    public ItemStack frame() {
        return mannequin.getStackInSlot(1);
    }

    /** The SE the frame holds. */
    public long frameEnergy() {
        return BattlesuitRules.se(frame().m_41783_());
    }

    /** The frame's capacity. */
    public long frameCapacity() {
        return BattlesuitRules.reactorCapacity(frame().m_41783_());
    }

    private void setFrameEnergy(long se) {
        ItemStack frame = frame();
        // With no item in slot 1, the energy has nowhere to go and the call does nothing.
        if (frame.m_41619_()) return;
        BattlesuitRules.setSE(frame.m_41784_(), BattlesuitRules.clamp(se, frameCapacity()));
        // Drop a tag left empty.
        if (frame.m_41783_() != null && frame.m_41783_().m_128456_()) {
            frame.m_41751_(null);
        }
        // Writing the stack back runs onContentsChanged. Because shown() compares item types only,
        // an energy change alone sends no update from there.
        mannequin.setStackInSlot(1, frame);
    }

    // --- readout -------------------------------------------------------------

    /** What the bay is doing, as a status code for the readout. */
    int status() {
        // The checks run in order and the first match wins. For example, a frame that both charged
        // this second and is full reports the charge code, not the full one.
        if (frame().m_41619_()) return 49;
        long capacity = frameCapacity();
        if (capacity <= 0) return 50;
        // chargedLastSecond lasts until the next charge() call, so the charge code holds for the
        // whole second between charges.
        if (chargedLastSecond > 0) return 65;
        if (burnedLastTick > 0) return 51;
        if (BattlesuitRules.room(frameEnergy(), capacity) <= 0) return 7;
        return 52;
    }

    /** FIGURE A is the SE moved by the last burn or charge. */
    long figureA() {
        // Only the two movement codes carry a figure. Every other status gives 0.
        int status = status();
        if (status == 51) return burnedLastTick;
        if (status == 65) return chargedLastSecond;
        return 0;
    }

    @Override
    public MachineReadout readout() {
        // The readout's suppliers are read live: frame SE and capacity, buffer and grade buffer,
        // figure A, and a constant 0.
        return controlled(new MachineReadout(this::status, this::frameEnergy, this::frameCapacity,
                () -> spiritualEnergy, () -> MachineNumbers.bayBuffer(machineGrade()), this::figureA, () -> 0L));
    }

    // --- screen --------------------------------------------------------------

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new BattlesuitBayMenu(id, inventory, this);
    }

    // --- tick ----------------------------------------------------------------

    @Override
    public void serverTick() {
        // Cleared every tick, so the burn figure reports only this tick's stone.
        burnedLastTick = 0;
        boolean dirty = false;
        if (running()) {
            // The charge runs once a second; a stone may be taken every tick.
            if (onTheSecond()) dirty |= charge();
            dirty |= takeStone();
        }
        if (dirty) m_6596_();
        // Runs whether or not the machine is running, so the status and frame figures always reach
        // the readout.
        signal(status(), frameEnergy(), frameCapacity());
        tellCharge();
        lookForOwner();
    }

    /** Spread the bays over the seconds, instead of charging them all on the stroke. */
    boolean onTheSecond() {
        if (f_58857_ == null) return false;
        // floorMod keeps the offset in 0 to 19 even for a negative position number. Example:
        // offset 7 fires on game ticks where time % 20 == 13.
        long offset = Math.floorMod(f_58858_.m_121878_(), 20);
        return (f_58857_.m_46467_() + offset) % 20 == 0;
    }

    /** Moves buffered energy into the frame. Never overfills it. */
    boolean charge() {
        chargedLastSecond = 0;
        long capacity = frameCapacity();
        // With no frame capacity or an empty buffer, nothing moves, and the figure stays at the 0
        // set just above.
        if (capacity <= 0 || spiritualEnergy <= 0) return false;
        long se = frameEnergy();
        // The charge is the smallest of buffer, grade rate and frame room. Example: buffer 500,
        // rate 200, room 150 moves 150 and leaves 350 in the buffer.
        long units = Math.min(spiritualEnergy, Math.min(
                MachineNumbers.bayChargePerSecond(machineGrade()),
                BattlesuitRules.room(se, capacity)));
        if (units <= 0) return false;
        spiritualEnergy -= units;
        setFrameEnergy(se + units);
        chargedLastSecond = units;
        return true;
    }

    /** Burns one stone's worth into the frame, when the frame takes it. */
    boolean takeStone() {
        ItemStack stack = stones.getStackInSlot(0);
        long qi = StoneWorth.qiOf(stack);
        if (qi <= 0) return false;
        // The stone's qi is turned into SE by the qi-per-SE rate. takesStone then decides from the
        // worth, current SE and capacity whether one stone is burned now.
        long worth = MachineRules.stoneWorth(qi, Energies.qiPerSpiritualEnergy);
        long capacity = frameCapacity();
        long se = frameEnergy();
        if (!BattlesuitRules.takesStone(worth, se, capacity)) return false;
        // One item is taken from the stack, which is written back so the handler's
        // onContentsChanged runs.
        stack.m_41774_(1);
        stones.setStackInSlot(0, stack);
        // setFrameEnergy clamps to capacity, so the frame never ends above it.
        setFrameEnergy(se + worth);
        burnedLastTick = worth;
        return true;
    }

    // --- inventory / menu side ----------------------------------------------

    /** The summed wear of every piece on the mannequin. */
    public int damage() {
        int damage = 0;
        for (int piece = 0; piece < mannequin.getSlots(); piece++) {
            ItemStack stack = mannequin.getStackInSlot(piece);
            if (!stack.m_41619_()) damage += Math.max(0, stack.m_41773_());
        }
        return damage;
    }

    /**
     * Mends the worn pieces in slot order out of the frame's stored SE, as far as the
     * energy pays for; the mender is credited for each piece mended.
     */
    public void repair(Player mender) {
        long se = frameEnergy();
        boolean mended = false;
        for (int piece = 0; piece < mannequin.getSlots(); piece++) {
            ItemStack stack = mannequin.getStackInSlot(piece);
            // Slots are taken in order, and empty or undamaged ones are skipped.
            if (stack.m_41619_() || stack.m_41773_() <= 0) continue;
            int points = BattlesuitRules.repairable(se, stack.m_41773_());
            // Stops at the first worn piece that the remaining SE cannot pay a single point for,
            // so later pieces stay worn as well.
            if (points <= 0) break;
            // se is a running total. The frame is written once, after the loop, and only if
            // something was mended.
            se = BattlesuitRules.paid(se, BattlesuitRules.repairPrice(points));
            stack.m_41721_(stack.m_41773_() - points);
            mannequin.setStackInSlot(piece, stack);
            // Only a ServerPlayer is credited. Repairs by any other player still happen.
            if (mender instanceof ServerPlayer refiner) {
                RefinerMark.mended(refiner, stack, points);
            }
            mended = true;
        }
        if (!mended) return;
        setFrameEnergy(se);
        m_6596_();
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // A held stone goes into the stone slot, as much as fits.
        if (StoneWorth.isStone(held)) {
            int before = held.m_41613_();
            // Inserts a copy, and whatever did not fit goes back into the hand. Example: with 60
            // in a slot that stops at 64, holding 64 leaves 60 in the hand and reports 4 taken.
            ItemStack rest = stones.insertItem(0, held.m_41777_(), false);
            player.m_21008_(hand, rest);
            int taken = before - rest.m_41613_();
            if (taken > 0) {
                say(player, "battlesuit_bay.took", taken, held.m_41786_());
                m_6596_();
            } else {
                say(player, "battlesuit_bay.full");
            }
            return;
        }
        // An empty hand steps into the bay.
        if (held.m_41619_() && stepIn(player)) {
            say(player, "battlesuit_bay.stepped");
            return;
        }
        say(player, "battlesuit_bay.stores",
                figure(frameEnergy()), figure(frameCapacity()), figure(spiritualEnergy),
                figure(damage()));
    }

    @Override
    protected ItemStackHandler[] held() {
        // Only these two handlers are listed. The spirit buffer is a plain field, saved
        // separately.
        return new ItemStackHandler[] { mannequin, stones };
    }

    // --- capabilities --------------------------------------------------------

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Spirit input uses the spiritIn view, and only on sides takesEnergy allows. Item access
        // reaches only the stone slot, never the mannequin.
        if (cap == BlackTechSpirit.SPIRIT && takesEnergy(side)) return spiritCap.cast();
        if (cap == ForgeCapabilities.ITEM_HANDLER && takesItems(side)) return stoneCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        spiritCap.invalidate();
        stoneCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        spiritCap = LazyOptional.of(() -> spiritIn);
        stoneCap = LazyOptional.of(() -> stones);
    }

    /**
     * The item last reported to clients in each mannequin slot, compared by identity in shown().
     */
    private final Item[] seen = new Item[BattlesuitRules.PIECES.length];

    /** Last charge percentage the client was shown; -1 until the first packet. */
    private int seenCharge = -1;

    static final String TAG_CHARGE = "Charge";

    /** The charge the client last received. */
    public int shownCharge() {
        return EnergyLineRules.fromPercent(seenCharge);
    }

    /** Sends a block update when the frame's charge percentage changes. */
    private void tellCharge() {
        if (f_58857_ == null || f_58857_.m_5776_()) return;
        int now = EnergyLineRules.percent(frameEnergy(), frameCapacity());
        // A change too small to move the percent sends nothing.
        if (now == seenCharge) return;
        seenCharge = now;
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    /** Sends a block update when the items on the mannequin change. */
    private void shown() {
        if (f_58857_ == null || f_58857_.m_5776_()) return;
        boolean changed = false;
        for (int piece = 0; piece < seen.length && piece < mannequin.getSlots(); piece++) {
            Item now = mannequin.getStackInSlot(piece).m_41720_();
            if (seen[piece] != now) {
                seen[piece] = now;
                changed = true;
            }
        }
        if (changed) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_(TAG_MANNEQUIN, seenMannequin());
        // A negative percent is sent as 0.
        tag.m_128344_(TAG_CHARGE, (byte) Math.max(0, EnergyLineRules.percent(frameEnergy(), frameCapacity())));
        tag.m_128379_(TAG_OPEN, open);
        tag.m_128356_(TAG_OPEN_AT, openAt);
        tag.m_128356_(TAG_SHUT_AT, shutAt);
        tag.m_128344_(TAG_SIDE, (byte) side);
        tellLook(tag);
        return tag;
    }

    /** The mannequin for the client, its items without their tags. */
    private CompoundTag seenMannequin() {
        ItemStackHandler shown = new ItemStackHandler(mannequin.getSlots());
        for (int piece = 0; piece < mannequin.getSlots(); piece++) {
            ItemStack stack = mannequin.getStackInSlot(piece);
            if (stack.m_41619_()) continue;
            ItemStack dry = new ItemStack(stack.m_41720_(), stack.m_41613_());
            shown.setStackInSlot(piece, dry);
        }
        return shown.serializeNBT();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        // A packet with no tag changes nothing.
        if (tag != null) handleUpdateTag(tag);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // Each value is read only when its key is present, so a partial tag leaves the other
        // client fields as they were.
        if (tag.m_128441_(TAG_MANNEQUIN)) mannequin.deserializeNBT(tag.m_128469_(TAG_MANNEQUIN));
        if (tag.m_128441_(TAG_CHARGE)) seenCharge = tag.m_128445_(TAG_CHARGE);
        if (tag.m_128441_(TAG_OPEN)) open = tag.m_128471_(TAG_OPEN);
        if (tag.m_128441_(TAG_OPEN_AT)) openAt = tag.m_128454_(TAG_OPEN_AT);
        if (tag.m_128441_(TAG_SHUT_AT)) shutAt = tag.m_128454_(TAG_SHUT_AT);
        if (tag.m_128441_(TAG_SIDE)) side = tag.m_128445_(TAG_SIDE);
        readLook(tag);
    }

    /** The model reaches past the block. */
    @Override
    public AABB getRenderBoundingBox() {
        // Covers one block out on each horizontal side and three blocks up from the base.
        return new AABB(f_58858_.m_7918_(-1, 0, -1), f_58858_.m_7918_(2, 3, 2));
    }

    /** Moves the clamps toward 1 or 0, a full swing per real second. */
    public float clamps(boolean working) {
        long now = System.nanoTime();
        // The step is the elapsed real time in seconds, capped at 1. The first call, with clampsAt
        // still 0, jumps fully. Example: 0.25 s after the last call while working, clamps at 0.5
        // become 0.75.
        float step = clampsAt == 0 ? 1 : Math.min(1, (now - clampsAt) / 1_000_000_000f);
        clampsAt = now;
        clamps = working ? Math.min(1, clamps + step) : Math.max(0, clamps - step);
        return clamps;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        // Door state, side, timestamps and the client-facing fields are not written, so after a
        // reload they start from their field defaults.
        super.m_183515_(tag);
        tag.m_128356_(TAG_SPIRITUAL_ENERGY, spiritualEnergy);
        tag.m_128365_(TAG_MANNEQUIN, mannequin.serializeNBT());
        tag.m_128365_(TAG_STONES, stones.serializeNBT());
        if (owner != null) {
            tag.m_128362_(TAG_OWNER, owner);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The stored energy never exceeds this grade's buffer.
        spiritualEnergy = MachineRules.clamp(
                tag.m_128454_(TAG_SPIRITUAL_ENERGY), MachineNumbers.bayBuffer(machineGrade()));
        // A missing key leaves that handler as it already was, rather than emptying it.
        if (tag.m_128441_(TAG_MANNEQUIN)) mannequin.deserializeNBT(tag.m_128469_(TAG_MANNEQUIN));
        if (tag.m_128441_(TAG_STONES)) stones.deserializeNBT(tag.m_128469_(TAG_STONES));
        owner = tag.m_128403_(TAG_OWNER) ? tag.m_128342_(TAG_OWNER) : null;
    }
}
