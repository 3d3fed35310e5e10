/*
 * Runs the heart of a fusion sphere on the server. A stone is loaded into the heart, external
 * energy charges it, the sphere heats up, and the stone then burns into stored FE and offgas.
 * Those buffers are pushed to neighbours below and above, out of every port of a formed sphere,
 * and through capabilities. The int state drives the cycle: 0 cold, 1 armed, 5 heating, 2 burning,
 * then 3 quenched or 4 meltdown. serverTick runs it in a fixed order: ball check, auto-start,
 * heating, burn, state rules, queue refill, push. The gaveEnergy and gaveOffgas counters cap
 * output per game tick across every export path.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Ядро шара синтеза: камни-топливо в очереди, зарядка для запуска, выдача энергии и отходящего газа соседям и через порты.
 */
public class FusionCoreBlockEntity extends BlockEntity implements FusionPortBlockEntity.BallReactor {

    /**
     * NBT keys. Stones is only read, to fill an empty queue when loading, and is never written by
     * this class.
     */
    private static final String TAG_FUEL = "Fuel", TAG_WORTH = "Worth", TAG_LEFT = "Left",
        TAG_CHARGE = "Charge", TAG_ENERGY = "Energy", TAG_OFFGAS = "Offgas",
        TAG_STATE = "State", TAG_WAITING = "Waiting", TAG_THROTTLE = "Throttle", TAG_HELD = "Held",
        TAG_SPHERE_STONES = "Stones";

    /**
     * Stone in the heart. An empty stack means none. A stone with left <= 0 outside state 2 has
     * not been lit, and it can be handed back or dropped.
     */
    private ItemStack fuel = ItemStack.f_41583_;
    /**
     * Single-stack queue of stones waiting for the heart. setIn keeps it within the stack's max
     * size.
     */
    private ItemStack waiting = ItemStack.f_41583_;
    /**
     * worth is the FE of the lit stone and left is what remains of it. charge is FE received
     * through door toward the 100,000 needed to start, and ignite resets it. energy is the
     * produced FE, capped near 1,000,000,000 by burn. offgas is the gas buffer, exported as
     * TURBID_QI.
     */
    private long worth, left, charge, energy, offgas;
    // 0 остыл · 1 снаряжён · 2 горит · 3 погашен · 4 расплав · 5 разгон шара
    private int state = 0;

    /**
     * Holds the sphere's structure, heat, ports and emitter count. Its display part travels in
     * writeShown and readShown.
     */
    private final BallHeart ball = new BallHeart();
    /**
     * FE made in the latest tick. serverTick zeroes it before burn, so it reads 0 on any tick
     * without output.
     */
    private long madeLast;
    /**
     * Last heat percent sent to clients. Only a change of its tens digit causes a sync.
     */
    private int heatSent;

    /** Тяга в процентах, по умолчанию 100. */
    private int throttle = 100;
    /** Удержание: автоматический запуск запрещён. */
    private boolean held;

    /**
     * FE and gas already handed out during the game tick stored in gaveTick. They are shared by
     * push, door and vent.
     */
    private long gaveEnergy, gaveOffgas;
    /**
     * Long.MIN_VALUE never equals a real game time, so the first fresh() always resets the
     * counters.
     */
    private long gaveTick = Long.MIN_VALUE;

    public FusionCoreBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechFusion.CORE_TYPE.get(), pos, state);
    }

    public ItemStack fuel() { return this.fuel; }
    public boolean burning() { return this.state == 2; }
    public int state() { return this.state; }
    public boolean igniting() { return this.state == 5; }
    public int heatShown() { return this.ball.heatShown(); }
    public int radius() { return this.ball.radius(); }
    public int[] lasers() { return this.ball.beams(); }
    @Override
    public BallHeart ball() { return this.ball; }
    /**
     * Emitter count of the ball. It feeds both the burn rate and the offgas produced per tick.
     */
    private int emitters() { return this.ball.lasers(); }

    /** Камень → запас FE по его ци. */
    static long stoneFe(ItemStack stone) {
        // Converts the stone's qi to spiritual energy, then to FE, using the Energies ratios. Only
        // ignite calls this, and only for a stone that has not yet burned.
        long qi = StoneWorth.qiOf(stone);
        long se = MachineRules.stoneWorth(qi, Energies.qiPerSpiritualEnergy);
        return Energies.Rules.forgeEnergyOf(se, Energies.forgeEnergyPerSpiritualEnergy);
    }

    public void serverTick() {
        // Client levels return at once, so all state changes happen on the server.
        if (this.f_58857_ == null || this.f_58857_.m_5776_()) return;

        // Пересчёт шара; если он изменился — синхронизация.
        if (this.ball.tick(this.f_58857_, this.f_58858_, MachineNumbers.fusionMostRadius, MachineNumbers.ballReadBlocks)) this.changed();

        // Snapshot of the state at the start of the tick. It is used to spot the end of a burn and
        // to relight and sync at the end.
        int was = this.state;
        // formed is read once after ball.tick, so every step in this tick sees the same structure
        // result.
        boolean formed = this.ball.formed();
        // Автозапуск: шар собран, заряд набран, топливо есть, газу есть место и нет удержания.
        if ((this.state == 1 || this.state == 3)
            && formed && this.charge >= 100_000L
            && (this.left > 0 || !this.fuel.m_41619_())
            && FusionRules.overflow(this.offgas, FusionRules.offgas(emitters()), false) == 2
            && !this.held) {
            // Only armed or quenched cores start. A quenched core must be recharged to 100,000,
            // because ignite zeroed charge. With the meltdown flag false, overflow returning 2
            // means one tick's gas still fits.
            this.fire();
        }

        // Разгон: шар греется до температуры зажигания, затем реакция загорается.
        if (this.state == 5) {
            // With a broken sphere or no fuel, the ball cools each tick instead of heating.
            // ball.fire returns true once ignitionHeat is reached.
            if (!formed || (this.fuel.m_41619_() && this.left <= 0)) this.ball.cool();
            else if (this.ball.fire(MachineNumbers.ignitionHeat)) this.ignite();
            else {
                // Жар отправляется клиенту шагами по 10%.
                int now = this.ball.heatPercent(MachineNumbers.ignitionHeat);
                // Example: a heat of 37 followed by 40 gives 3 vs 4, so a sync is sent. From 41 to
                // 49 the tens digit stays 4 and nothing is sent.
                if (now / 10 != this.heatSent / 10) { this.heatSent = now; this.changed(); }
            }
        }

        // Reset before burn, so status and tell show 0 whenever no FE was made this tick.
        this.madeLast = 0;
        // Burning needs a formed sphere. Otherwise the state stays 2 until FusionRules.state
        // changes it.
        if (this.state == 2 && formed) this.burn();
        // A meltdown ends the tick here, so the state rules, queue refill, push and light update
        // are skipped until the next tick.
        if (this.state == 4) { this.meltdown(); return; }

        // The next state comes from the current state, whether the sphere is formed, whether a
        // stone is present, and the remaining FE.
        this.state = FusionRules.state(this.state, formed, !this.fuel.m_41619_(), this.left);
        // Горение оборвалось остыванием — остаток топлива теряется.
        if (this.state == 0 && was == 2) {
            // Clearing fuel here lets the refill below pull the next queued stone in the same
            // tick.
            this.fuel = ItemStack.f_41583_; this.worth = 0; this.left = 0;
        }
        // Топливо кончилось — следующий камень из очереди.
        if (this.fuel.m_41619_() && this.left <= 0 && !this.waiting.m_41619_() && this.state != 2) {
            // Splits one stone off the queue, which shrinks waiting. The core is armed again and
            // needs a full charge before it can start.
            this.fuel = this.waiting.m_41620_(1);
            this.state = 1;
            this.changed();
        }
        // Runs in every state, so the buffers keep draining while the core is cold or quenched.
        this.push();

        // Подсветка блока следует за горением.
        if (this.state != was) { this.light(this.state == 2); this.changed(); }
    }

    /** Начать разгон шара. */
    private void fire() {
        // Starts heating from cold. heatSent is zeroed so the first 10% step produces a sync.
        this.ball.cool();
        this.heatSent = 0;
        this.state = 5;
        if (this.f_58857_ != null) this.f_58857_.m_5594_(null, this.f_58858_, SoundEvents.f_11739_, SoundSource.BLOCKS, 1f, 0.8f);
        this.m_6596_();
    }

    /** Шар разогрет — реакция загорается; новый камень даёт полный запас. */
    private void ignite() {
        // Heat and charge are spent on lighting. With left still above zero, as after a quench,
        // the old worth and remaining FE carry on, and no new stone value is computed.
        this.ball.cool();
        this.heatSent = 0;
        this.charge = 0;
        if (this.left <= 0) {
            this.worth = stoneFe(this.fuel);
            this.left = this.worth;
        }
        this.state = 2;
        if (this.f_58857_ != null) this.f_58857_.m_5594_(null, this.f_58858_, SoundEvents.f_11736_, SoundSource.BLOCKS, 1f, 0.6f);
        this.m_6596_();
    }

    private void burn() {
        // The base rate from worth and emitters is scaled by throttle. It is then capped by the FE
        // left and by the room left in the 1,000,000,000 buffer.
        long made = ReactorStatus.burnt(FusionRules.rate(this.worth, this.emitters()), this.throttle);
        made = FusionRules.released(this.left, made, MachineRules.room(this.energy, 1_000_000_000L));
        // With no output, for example a full energy buffer, no gas is made and no overflow check
        // runs.
        if (made <= 0) return;
        long gas = FusionRules.offgas(this.emitters());
        // Газу нет места — гашение или расплав.
        int next = FusionRules.overflow(this.offgas, gas, MachineNumbers.fusionMeltdowns);
        if (next != 2) {
            // left is kept, so a quenched core can resume the same stone after recharging.
            this.state = next;
            // Шипение при гашении.
            if (this.f_58857_ != null && next == 3) this.f_58857_.m_5594_(null, this.f_58858_, SoundEvents.f_11937_, SoundSource.BLOCKS, 1f, 0.6f);
            this.m_6596_();
            return;
        }
        // All four updates happen together, so each FE made adds exactly one tick of emitter gas.
        this.left -= made;
        this.energy += made;
        this.offgas += gas;
        this.madeLast = made;
        this.m_6596_();
    }

    /**
     * Расплав: содержимое ядра теряется, на его месте взрыв.
     */
    private void meltdown() {
        // Wipes fuel and all buffers before the explosion. The queued stones in waiting and the
        // charge survive.
        if (this.f_58857_ == null) return;
        this.fuel = ItemStack.f_41583_;
        this.worth = 0; this.left = 0; this.offgas = 0; this.energy = 0;
        this.state = 0;
        this.m_6596_();
        BlockPos at = this.f_58858_;
        // Power 10 explosion centred on the core block, with block interaction.
        this.f_58857_.m_254849_(null, at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5,
            10.0F, net.minecraft.world.level.Level.ExplosionInteraction.BLOCK);
    }

    // ───────────────────── выдача соседям ─────────────────────

    // Выдача за тик ограничена; счётчики обнуляются с каждым новым тиком.
    private long energyLeftToGive() {
        // Example: with energy 300,000,000 and 80,000,000 already given this tick, the result is
        // min(300M, 20M) = 20M.
        this.fresh();
        return Math.max(0, Math.min(this.energy, 100_000_000L - this.gaveEnergy));
    }
    private long offgasLeftToGive() {
        this.fresh();
        // Gas output is capped at 1,000 per game tick, shared by push and vent.
        return Math.max(0, Math.min(this.offgas, 1_000L - this.gaveOffgas));
    }
    private void fresh() {
        // Game time is used, so a new tick starts the counters from zero. Without a level the time
        // is taken as 0.
        long now = this.f_58857_ == null ? 0 : this.f_58857_.m_46467_();
        if (now != this.gaveTick) { this.gaveTick = now; this.gaveEnergy = 0; this.gaveOffgas = 0; }
    }

    private void push() {
        // The face argument is the target's side that touches the source. The block below is
        // reached through its UP face and the block above through its DOWN face.
        if (this.f_58857_ == null) return;
        // Энергия вниз, газ вверх.
        this.give(this.f_58858_.m_7495_(), Direction.UP);
        this.breathe(this.f_58858_.m_7494_(), Direction.DOWN);

        // Через порты собранного шара — всем соседям, кроме частей шара.
        if (!this.ball.formed()) return;
        // Ports are stored as packed longs and decoded with BlockPos.of.
        for (long port : this.ball.ports()) {
            BlockPos at = BlockPos.m_122022_(port);
            // Unloaded port positions are skipped rather than loaded.
            if (!this.f_58857_.m_46749_(at)) continue;
            for (Direction d : Direction.values()) {
                BlockPos n = at.m_121945_(d);
                // Blocks belonging to a sphere, including other ports and this core, get no
                // output, so energy and gas don't loop back into the structure.
                if (this.partOfABall(n)) continue;
                // The neighbour is addressed on the face that points back at the port.
                this.give(n, d.m_122424_());
                this.breathe(n, d.m_122424_());
            }
        }
    }

    private boolean partOfABall(BlockPos at) {
        // An unloaded or missing level counts as part of a ball, so the caller skips it.
        if (this.f_58857_ == null || !this.f_58857_.m_46749_(at)) return true;
        BlockState b = this.f_58857_.m_8055_(at);
        return b.m_60734_() instanceof FusionPartBlock || b.m_60734_() instanceof FusionPortBlock
            || b.m_60734_() instanceof FusionCoreBlock || b.m_60734_() instanceof StoneDumpBlock;
    }

    private void give(BlockPos at, Direction face) {
        long left = this.energyLeftToGive();
        // The target chunk must be loaded before its block entity is queried.
        if (left <= 0 || this.f_58857_ == null || !this.f_58857_.m_46749_(at)) return;
        BlockEntity there = this.f_58857_.m_7702_(at);
        IEnergyStorage taker = there == null ? null : there.getCapability(ForgeCapabilities.ENERGY, face).orElse(null);
        if (taker == null || !taker.canReceive()) return;
        // The offer is cut to int range. Only what the taker accepts is taken from energy and
        // added to the tick count.
        int given = taker.receiveEnergy((int) Math.min(Integer.MAX_VALUE, left), false);
        if (given > 0) { this.energy -= given; this.gaveEnergy += given; this.m_6596_(); }
    }

    private void breathe(BlockPos at, Direction face) {
        long left = this.offgasLeftToGive();
        // Without the TURBID_QI fluid there is nothing to export, and the gas stays in the buffer.
        if (left <= 0 || this.f_58857_ == null || !BlackTechFusion.TURBID_QI.isPresent() || !this.f_58857_.m_46749_(at)) return;
        BlockEntity there = this.f_58857_.m_7702_(at);
        IFluidHandler taker = there == null ? null : there.getCapability(ForgeCapabilities.FLUID_HANDLER, face).orElse(null);
        if (taker == null) return;
        // Filled with EXECUTE, so the amount returned is really removed from offgas.
        int taken = taker.fill(new FluidStack(BlackTechFusion.TURBID_QI.get(), (int) Math.min(Integer.MAX_VALUE, left)), IFluidHandler.FluidAction.EXECUTE);
        if (taken > 0) { this.offgas -= taken; this.gaveOffgas += taken; this.m_6596_(); }
    }

    private void light(boolean lit) {
        // Nothing is done for a removed block entity. The LIT change is written only when the
        // block has that property and the value differs.
        if (this.f_58857_ == null || this.m_58901_()) return;
        var state = this.m_58900_();
        // Flag 3 notifies neighbours and sends the change to clients.
        if (state.m_61138_(FusionCoreBlock.LIT) && state.m_61143_(FusionCoreBlock.LIT) != lit) this.f_58857_.m_7731_(this.f_58858_, state.m_61124_(FusionCoreBlock.LIT, lit), 3);
    }

    private void changed() {
        this.m_6596_();
        // Flag 2 sends the update to clients, which carries the m_5995_ tag.
        if (this.f_58857_ != null && !this.f_58857_.m_5776_()) this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
    }

    // ───────────────────── правый клик ─────────────────────

    /**
     * Камень в руке — загрузка; пустая рука с приседанием — вернуть незажжённые камни; иначе сводка.
     */
    void use(Player player, InteractionHand hand) {
        // A stone is loaded, an empty sneaking hand gets unlit stones back, and anything else
        // prints a summary.
        ItemStack held = player.m_21120_(hand);

        if (!held.m_41619_() && StoneWorth.isStone(held)) {
            // Stones whose qi FusionRules.fuel rejects are refused before anything is touched.
            if (!FusionRules.fuel(StoneWorth.qiOf(held))) {
                say(player, Component.m_237115_(key("refused")));
                return;
            }
            Component name = held.m_41786_();
            // Offers a copy, so the held stack changes only by the amount actually taken.
            ItemStack left = this.setIn(held.m_41777_(), false);
            int took = held.m_41613_() - left.m_41613_();
            if (took <= 0) { say(player, Component.m_237115_(key("busy"))); return; }
            // Creative players keep their stones.
            if (!player.m_150110_().f_35937_) held.m_41774_(took);
            if (this.f_58857_ != null) this.f_58857_.m_5594_(null, this.f_58858_, SoundEvents.f_144048_, SoundSource.BLOCKS, 1f, 1f);
            say(player, Component.m_237110_(key("taken"), name));
            return;
        }

        // Handing back needs either a queue or an unlit heart stone, meaning left <= 0 outside
        // state 2. A burning stone is never returned.
        if (held.m_41619_() && player.m_6144_() && (!this.waiting.m_41619_() || (!this.fuel.m_41619_() && this.left <= 0 && this.state != 2))) {
            ItemStack back = this.waiting.m_41777_();
            // Незажжённый камень в ядре тоже возвращается.
            if (!this.fuel.m_41619_() && this.left <= 0 && this.state != 2) {
                // A heart stone matching the queue joins the returned stack. A different stone is
                // given to the player on its own.
                if (back.m_41619_()) back = this.fuel.m_41777_();
                else if (ItemStack.m_150942_(back, this.fuel)) back.m_41769_(1);
                else ItemHandlerHelper.giveItemToPlayer(player, this.fuel.m_41777_());
                this.fuel = ItemStack.f_41583_;
                // The heart is now empty, so the core goes cold.
                this.state = 0;
            }
            this.waiting = ItemStack.f_41583_;
            say(player, Component.m_237110_(key("returned"), back.m_41786_()));
            // giveItemToPlayer handles a full inventory.
            ItemHandlerHelper.giveItemToPlayer(player, back);
            this.changed();
            return;
        }

        this.tell(player);
    }

    /** Загрузка камней: один в свободное ядро, остальные в очередь. Возвращает остаток. */
    ItemStack setIn(ItemStack stones, boolean simulate) {
        // Empty stacks, non-stones and rejected qi come back unchanged.
        if (stones.m_41619_() || !StoneWorth.isStone(stones) || !FusionRules.fuel(StoneWorth.qiOf(stones))) return stones;
        ItemStack rest = stones.m_41777_();

        // Свободное ядро при пустой очереди сразу берёт один камень.
        boolean heartFree = this.fuel.m_41619_() && this.left <= 0 && this.state != 2;
        // The heart only takes a stone straight away when the queue is empty, so queued stones
        // keep their order.
        if (heartFree && this.waiting.m_41619_()) {
            if (!simulate) { this.fuel = rest.m_255036_(1); this.state = 1; }
            rest.m_41774_(1);
        }
        // The queue takes only stones that match it. Example: a queue of 60 with max size 64
        // leaves room 4, so from 10 stones 4 are taken and 6 are returned.
        if (!rest.m_41619_() && (this.waiting.m_41619_() || ItemStack.m_150942_(this.waiting, rest))) {
            int room = rest.m_41741_() - this.waiting.m_41613_();
            int took = Math.max(0, Math.min(room, rest.m_41613_()));
            if (took > 0 && !simulate) {
                if (this.waiting.m_41619_()) this.waiting = rest.m_255036_(took);
                else this.waiting.m_41769_(took);
            }
            rest.m_41774_(took);
        }
        // Syncs only on a real, non-simulated change.
        if (!simulate && rest.m_41613_() != stones.m_41613_()) this.changed();
        return rest;
    }

    private void tell(Player player) {
        // Prints the sphere's size, or where its structure is faulty.
        player.m_213846_(this.ball.formed() ? this.ball.sizeLine("fusion") : this.ball.faultLine("fusion", this.f_58858_));
        Component stone = this.fuel.m_41619_() ? Component.m_237115_(key("no_stone")) : this.fuel.m_41786_();
        Component line = switch (this.state) {
            case 1 -> Component.m_237110_(key("state.ready"), stone, figure(this.charge), figure(100_000L));
            case 2 -> Component.m_237110_(key("state.burning"), stone, figure(this.madeLast), this.emitters(), figure(this.left));
            case 3 -> Component.m_237110_(key("state.quenched"), figure(this.charge), figure(100_000L));
            case 5 -> Component.m_237110_(key("state.igniting"),
                this.ball.heatPercent(MachineNumbers.ignitionHeat), this.emitters(),
                figure((this.ball.ticksLeftToLight(MachineNumbers.ignitionHeat) + 19L) / 20L));
            default -> Component.m_237115_(key("state.cold"));
        };
        player.m_213846_(line);
        player.m_213846_(Component.m_237110_(key("stores"),
            figure(this.energy), figure(this.offgas), figure(10_000L)));
        if (!this.waiting.m_41619_()) player.m_213846_(Component.m_237110_(key("waiting"),
            this.waiting.m_41613_(), this.waiting.m_41786_()));
    }

    /**
     * Builds a translation key under the fusion message prefix.
     */
    private static String key(String rest) { return "message.teldavo_black_tech.fusion." + rest; }
    /**
     * Formats numbers with grouping separators.
     */
    private static String figure(long value) { return String.format("%,d", value); }
    /**
     * Sends the message to the action bar.
     */
    private static void say(Player player, Component line) { player.m_5661_(line, true); }

    /**
     * Drops the queue and an unlit heart stone at the block centre. A stone partly burned (left >
     * 0) is lost instead.
     */
    void dropUnfused() {
        if (this.f_58857_ == null) return;
        if (!this.waiting.m_41619_()) { Containers.m_18992_(this.f_58857_, this.f_58858_.m_123341_() + .5, this.f_58858_.m_123342_() + .5, this.f_58858_.m_123343_() + .5, this.waiting.m_41777_()); this.waiting = ItemStack.f_41583_; }
        if (!this.fuel.m_41619_() && this.left <= 0) {
            Containers.m_18992_(this.f_58857_, this.f_58858_.m_123341_() + .5, this.f_58858_.m_123342_() + .5, this.f_58858_.m_123343_() + .5, this.fuel.m_41777_());
            this.fuel = ItemStack.f_41583_;
        }
    }

    // ───────────────────── порт ─────────────────────

    @Override
    public <T> LazyOptional<T> throughPort(Capability<T> cap) {
        // Hands out the same handlers as getCapability, but for ports the side is ignored.
        if (cap == ForgeCapabilities.ENERGY) return this.doorCap.cast();
        if (cap == ForgeCapabilities.FLUID_HANDLER) return this.ventCap.cast();
        if (cap == ForgeCapabilities.ITEM_HANDLER) return this.slotCap.cast();
        return LazyOptional.empty();
    }

    @Override
    public long[] status() {
        // Fixed 13-slot report read by the port. Index 0 is 1, then state, heat or progress
        // percent, throttle, sphere diameter, emitters, ports, last output, FE left, energy
        // percent, gas percent, and at index 12 the hold flag.
        long[] out = new long[13];
        out[0] = 1;
        out[1] = this.state;
        out[2] = state == 5 ? this.ball.heatPercent(MachineNumbers.ignitionHeat) : state == 2 ? 100 : 0;
        out[3] = this.throttle;
        // Diameter from radius. Example: radius 3 gives 7. An unformed ball gives 0.
        out[4] = this.ball.formed() ? 2L * this.ball.radius() + 1L : 0;
        out[5] = this.ball.lasers();
        out[6] = this.ball.ports().length;
        out[7] = this.madeLast;
        out[8] = this.left;
        out[9] = ReactorStatus.percent(this.energy, 1_000_000_000L);
        out[10] = ReactorStatus.percent(this.offgas, 10_000L);
        out[12] = this.held ? 1 : 0;
        return out;
    }

    @Override
    public void control(int action) {
        // Action 0 releases the hold and 1 sets it. Every other value goes to
        // ReactorStatus.pressed to change the throttle.
        if (action == 0) this.held = false;
        else if (action == 1) {
            this.held = true;
            // Удержание прерывает разгон.
            if (this.state == 5) { this.ball.cool(); this.state = 1; this.changed(); }
        }
        else this.throttle = ReactorStatus.pressed(this.throttle, action);
        this.m_6596_();
    }

    @Override
    public int portSignal() {
        // Empty gives 0. Otherwise the range is 1 to 15, for example 500,000,000 FE gives 1 + 7 =
        // 8 and full gives 15.
        if (this.energy <= 0) return 0;
        return 1 + (int) Math.min(14, this.energy * 14 / 1_000_000_000L);
    }

    @Override
    public void useThroughPort(Player player, InteractionHand hand, Direction side) { this.use(player, hand); }

    private final IItemHandler slot = new IItemHandler() {
        @Override public int getSlots() { return 1; }
        // Exposes only the queue, not the heart stone. extractItem always returns empty, so
        // automation can insert but never take.
        @Override public ItemStack getStackInSlot(int i) { return FusionCoreBlockEntity.this.waiting; }
        // Inserts through setIn, so an empty heart takes one stone first.
        @Override public ItemStack insertItem(int i, ItemStack s, boolean sim) { return FusionCoreBlockEntity.this.setIn(s, sim); }
        @Override public ItemStack extractItem(int i, int n, boolean sim) { return ItemStack.f_41583_; }
        @Override public int getSlotLimit(int i) { return 64; }
        @Override public boolean isItemValid(int i, ItemStack s) { return StoneWorth.isStone(s) && FusionRules.fuel(StoneWorth.qiOf(s)); }
    };

    private final IEnergyStorage door = new IEnergyStorage() {
        @Override public int receiveEnergy(int amount, boolean simulate) {
            // Charge is refused while burning or with no stone to burn.
            if (FusionCoreBlockEntity.this.state == 2
                || (FusionCoreBlockEntity.this.fuel.m_41619_() && FusionCoreBlockEntity.this.left <= 0)) return 0;
            // FusionRules.charged decides how much of the offer fits next to the current charge.
            int take = (int) FusionRules.charged(amount, FusionCoreBlockEntity.this.charge);
            if (!simulate && take > 0) { FusionCoreBlockEntity.this.charge += take; FusionCoreBlockEntity.this.m_6596_(); }
            return take;
        }
        @Override public int extractEnergy(int amount, boolean simulate) {
            // Extraction shares the per-tick cap with push. A negative request gives 0.
            int give = (int) Math.min(Math.max(0, amount), FusionCoreBlockEntity.this.energyLeftToGive());
            if (!simulate && give > 0) { FusionCoreBlockEntity.this.energy -= give; FusionCoreBlockEntity.this.gaveEnergy += give; FusionCoreBlockEntity.this.m_6596_(); }
            return give;
        }
        @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, FusionCoreBlockEntity.this.energy); }
        @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, 1_000_000_000L); }
        @Override public boolean canExtract() { return true; }
        // Matches the receive rule and also stops at the 100,000 start threshold.
        @Override public boolean canReceive() { return FusionCoreBlockEntity.this.state != 2 && (!FusionCoreBlockEntity.this.fuel.m_41619_() || FusionCoreBlockEntity.this.left > 0) && FusionCoreBlockEntity.this.charge < 100_000L; }
    };

    private final IFluidHandler vent = new IFluidHandler() {
        @Override public int getTanks() { return 1; }
        // Reports the gas buffer as TURBID_QI, cut to int range.
        @Override public FluidStack getFluidInTank(int i) { return FusionCoreBlockEntity.this.offgas <= 0 || !BlackTechFusion.TURBID_QI.isPresent() ? FluidStack.EMPTY : new FluidStack(BlackTechFusion.TURBID_QI.get(), (int) Math.min(Integer.MAX_VALUE, FusionCoreBlockEntity.this.offgas)); }
        @Override public int getTankCapacity(int i) { return 10000; }
        // Filling is always refused, so the tank can only be drained.
        @Override public boolean isFluidValid(int i, FluidStack s) { return false; }
        @Override public int fill(FluidStack f, FluidAction a) { return 0; }
        @Override public FluidStack drain(FluidStack f, FluidAction a) {
            // Only TURBID_QI requests are served. Everything else gets empty.
            if (f == null || f.isEmpty() || !BlackTechFusion.TURBID_QI.isPresent() || !f.getFluid().m_6212_(BlackTechFusion.TURBID_QI.get())) return FluidStack.EMPTY;
            return this.drain(f.getAmount(), a);
        }
        @Override public FluidStack drain(int max, FluidAction a) {
            if (max <= 0 || FusionCoreBlockEntity.this.offgas <= 0 || !BlackTechFusion.TURBID_QI.isPresent()) return FluidStack.EMPTY;
            // Capped by the 1,000-per-tick shared gas limit.
            int drained = (int) Math.min(max, FusionCoreBlockEntity.this.offgasLeftToGive());
            if (drained <= 0) return FluidStack.EMPTY;
            // A simulated drain reports the amount without changing the buffer.
            if (a.execute()) { FusionCoreBlockEntity.this.offgas -= drained; FusionCoreBlockEntity.this.gaveOffgas += drained; FusionCoreBlockEntity.this.m_6596_(); }
            return new FluidStack(BlackTechFusion.TURBID_QI.get(), drained);
        }
    };

    /**
     * The capabilities are rebuilt in reviveCaps after invalidation, so these fields are not
     * final.
     */
    private net.minecraftforge.common.util.LazyOptional<IEnergyStorage> doorCap = net.minecraftforge.common.util.LazyOptional.of(() -> this.door);
    private net.minecraftforge.common.util.LazyOptional<IFluidHandler> ventCap = net.minecraftforge.common.util.LazyOptional.of(() -> this.vent);
    private net.minecraftforge.common.util.LazyOptional<IItemHandler> slotCap = net.minecraftforge.common.util.LazyOptional.of(() -> this.slot);

    @Override
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy is available on every side but the top, including a null side. The gas vent is
        // only on top or a null side. Items are on every side.
        if (cap == ForgeCapabilities.ENERGY && side != Direction.UP) return this.doorCap.cast();
        if (cap == ForgeCapabilities.FLUID_HANDLER && (side == null || side == Direction.UP)) return this.ventCap.cast();
        if (cap == ForgeCapabilities.ITEM_HANDLER) return this.slotCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() { super.invalidateCaps(); this.doorCap.invalidate(); this.ventCap.invalidate(); this.slotCap.invalidate(); }
    @Override
    public void reviveCaps() { super.reviveCaps(); this.doorCap = net.minecraftforge.common.util.LazyOptional.of(() -> this.door); this.ventCap = net.minecraftforge.common.util.LazyOptional.of(() -> this.vent); this.slotCap = net.minecraftforge.common.util.LazyOptional.of(() -> this.slot); }

    /**
     * Full save: the client display fields plus the buffers, throttle, hold and queue.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        this.writeShown(tag);
        tag.m_128356_(TAG_WORTH, this.worth); tag.m_128356_(TAG_LEFT, this.left);
        tag.m_128356_(TAG_CHARGE, this.charge); tag.m_128356_(TAG_ENERGY, this.energy);
        tag.m_128356_(TAG_OFFGAS, this.offgas); tag.m_128405_(TAG_THROTTLE, this.throttle);
        tag.m_128379_(TAG_HELD, this.held);
        if (!this.waiting.m_41619_()) tag.m_128365_(TAG_WAITING, this.waiting.m_41739_(new CompoundTag()));
    }

    private void writeShown(CompoundTag tag) {
        // Shared with m_5995_, so clients receive only the stone, state and ball display, never
        // the buffers.
        if (!this.fuel.m_41619_()) tag.m_128365_(TAG_FUEL, this.fuel.m_41739_(new CompoundTag()));
        tag.m_128405_(TAG_STATE, this.state);
        // Heat is sent only while heating. Otherwise 0 goes out.
        this.ball.writeShown(tag, this.state == 5 ? this.ball.heatPercent(MachineNumbers.ignitionHeat) : 0);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.fuel = tag.m_128441_(TAG_FUEL) ? ItemStack.m_41712_(tag.m_128469_(TAG_FUEL)) : ItemStack.f_41583_;
        // Разгон сохраняется только для отображения на клиенте; на сервере он откатывается в готовность.
        int read = tag.m_128451_(TAG_STATE);
        // States above 3 are clamped, so a saved meltdown loads as quenched.
        this.state = read == 5
            ? (this.f_58857_ != null && this.f_58857_.m_5776_() ? 5 : 1)
            : Math.max(0, Math.min(3, read));
        this.ball.readShown(tag);
        if (tag.m_128441_(TAG_WAITING)) this.waiting = ItemStack.m_41712_(tag.m_128469_(TAG_WAITING));
        // Очередь из тега Stones, если своей нет.
        if (tag.m_128425_(TAG_SPHERE_STONES, 10)) {
            // Reads slot 0 of an ItemStackHandler tag and uses it only when TAG_WAITING gave no
            // stone.
            net.minecraftforge.items.ItemStackHandler kept = new net.minecraftforge.items.ItemStackHandler(1);
            kept.deserializeNBT(tag.m_128469_(TAG_SPHERE_STONES));
            if (this.waiting.m_41619_()) this.waiting = kept.getStackInSlot(0).m_41777_();
        }
        // Update tags from m_5995_ have no Left key, so on clients these fields keep their values.
        if (tag.m_128441_(TAG_LEFT)) {
            this.worth = Math.max(0, tag.m_128454_(TAG_WORTH)); this.left = Math.max(0, tag.m_128454_(TAG_LEFT));
            this.charge = Math.max(0, tag.m_128454_(TAG_CHARGE)); this.energy = Math.max(0, tag.m_128454_(TAG_ENERGY));
            this.offgas = Math.max(0, tag.m_128454_(TAG_OFFGAS));
            // ReactorStatus.throttle checks the saved throttle. When it is missing the default is
            // 100.
            this.throttle = tag.m_128441_(TAG_THROTTLE) ? ReactorStatus.throttle(tag.m_128451_(TAG_THROTTLE)) : 100;
            this.held = tag.m_128471_(TAG_HELD);
        }
    }

    /**
     * The client sync tag carries only the display fields.
     */
    @Override public CompoundTag m_5995_() { CompoundTag t = new CompoundTag(); this.writeShown(t); return t; }
    /**
     * The packet is built from m_5995_.
     */
    @Override public Packet<ClientGamePacketListener> m_58483_() { return ClientboundBlockEntityDataPacket.m_195640_(this); }

    @Override public AABB getRenderBoundingBox() {
        // The render box follows the ball's size, so the sphere is drawn beyond the core block.
        return this.ball.renderBox(this.f_58858_);
    }
}
