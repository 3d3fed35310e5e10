/*
 * Keeps the per-block state of a powered door: who owns it, a lowercase name list, stored FE,
 * whether it ignores redstone, a hold-shut deadline and the sliding leaf's animation progress.
 * Hand use, redstone changes and forced entry all end in move, which flips the block's OPEN state
 * through PoweredDoorBlock.setOpen and plays the sound for the door's kind. Every price,
 * permission and timing decision is left to PoweredDoorRules or DoorForceRules. serverTick drives
 * the forced-entry countdown once per second and the auto-close timer, while clientTick only
 * advances slide. Energy enters through the FE and spiritual-energy capabilities, both input-only,
 * and is spent only when a hand opens the door.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.registries.RegistryObject;

/**
 * 电力门的方块实体：主人、名单、能量，以及门扇的位置。
 *
 * <p>滑轨门与气压门共用同一个 {@link BlackTechDoors#DOOR_TYPE}，款式由所在方块决定。
 */
public class PoweredDoorBlockEntity extends BlockEntity {

    /**
     * Tag keys for saved data; PoweredDoorItem reads "OwnerName" and "ForgeEnergy" as literal
     * strings from carried item data, so those two values must stay in step with that tooltip.
     */
    public static final String TAG_OWNER = "Owner", TAG_OWNER_NAME = "OwnerName",
            TAG_NAMED = "Named", TAG_ENERGY = "ForgeEnergy", TAG_DEAF = "Deaf",
            TAG_OWNER_REALM = "OwnerRealm";

    /** 主人。null 即无主——由第一个用手打开它的人认领。 */
    private UUID owner;

    /**
     * Empty when the door has no owner; load resets it to empty whenever no owner UUID is saved.
     */
    public String ownerName() { return ownerName; }

    /** 主人的大境界档位——强闯判定用；-1 即未知。 */
    private int ownerRealm = -1;
    /** 主人的名字。 */
    private String ownerName = "";

    /** 正在强闯的人；null 即无。 */
    private UUID forcer;
    /**
     * Seconds still needed before a forced entry opens the door, counted down by
     * DoorForceRules.after on each forceSecond call and zeroed by stopForce. Neither it nor forcer
     * is saved, so a reload ends any forced entry in progress.
     */
    private int forceLeft;

    /** 名单上的名字，已小写。 */
    private List<String> named = List.of();
    /**
     * Stored FE. Load clamps it to the current grade's capacity, the capabilities only ever add to
     * it, and handUse is the only place it is spent.
     */
    private long energy;
    /** 不听红石。 */
    private boolean deaf;

    /** 上一次红石信号的电平。只在它变了才动作——否则门每刻都被掰回去。 */
    private boolean powered;
    /**
     * Ticks the door has been open, counted up in serverTick and capped at
     * PoweredDoorRules.CLOSE_AFTER_TICKS; reset to zero whenever move runs or the door is found
     * closed.
     */
    private int openTicks;

    /** 门被占住到哪一刻；MIN 即没占。 */
    private long heldUntil = Long.MIN_VALUE;

    /** 门扇打开进度，0..{@link PoweredDoorRules#STEPS}。只由 {@link #clientTick} 更新。 */
    int slide;
    /** 上一刻的 {@link #slide}，渲染内插用。只由 {@link #clientTick} 更新。 */
    int lastSlide;

    /**
     * Both handlers are inner classes that read and write this entity's energy field directly;
     * each is built lazily once and invalidated in invalidateCaps.
     */
    private final LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> new Store());
    private final LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> new Spirit());

    public PoweredDoorBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechDoors.DOOR_TYPE.get(), pos, state);
    }

    private PoweredDoorBlock door() {
        return m_58900_().m_60734_() instanceof PoweredDoorBlock d ? d : null;
    }

    /**
     * Grade of the hosting block, or 0 when it is not a door; all price and capacity lookups go
     * through this, so they follow the block rather than saved data.
     */
    private int grade() {
        PoweredDoorBlock d = door();
        return d == null ? 0 : d.grade();
    }

    public long energy() {
        return energy;
    }

    // ─── 密钥 ──────────────────────────────────────────────────────────────

    /** 第一个用手开它的人认领。 */
    void bindIfFree(Player player) {
        // Claiming happens once: after an owner is set, later callers are ignored.
        if (owner != null) return;
        owner = player.m_20148_();
        ownerName = player.m_36316_().getName();
        // Records the realm at claim time, so forced-entry checks have a value even while the
        // owner is offline.
        ownerRealm = realmOf(player);
        m_6596_();
    }

    /**
     * An unowned door treats everyone as the owner, so any player passes this check until someone
     * claims it.
     */
    public boolean isOwner(Player player) {
        return owner == null || owner.equals(player.m_20148_());
    }

    /**
     * The name list is matched through PoweredDoorRules.key on the profile name, so the match
     * ignores case and surrounding whitespace.
     */
    boolean allowed(Player player) {
        return PoweredDoorRules.allowed(owner != null, owner != null && owner.equals(player.m_20148_()),
                named.contains(PoweredDoorRules.key(player.m_36316_().getName())));
    }

    /** 在名单里加上或删去一个名字。返回它现在是否在名单上。 */
    boolean name(String name) {
        // The rules helper returns a new immutable list. Adding and removing are the same call,
        // and a full list of MOST_NAMED refuses additions silently, which shows up here as a false
        // return.
        named = PoweredDoorRules.named(named, name);
        m_6596_();
        return named.contains(PoweredDoorRules.key(name));
    }

    /** 切换是否听红石。返回现在听不听。 */
    boolean toggleHearing() {
        deaf = !deaf;
        m_6596_();
        return !deaf;
    }

    /** 把门关住若干刻；期间手与红石都开不了它，开着的立即关上。 */
    public void holdShut(int ticks) {
        // Without a level there is no game time to set a deadline from, so the call does nothing.
        if (f_58857_ == null) return;
        // Negative ticks become zero, which puts the deadline at the current time; held() already
        // treats that as expired.
        heldUntil = f_58857_.m_46467_() + Math.max(0, ticks);
        if (m_58900_().m_61143_(PoweredDoorBlock.OPEN)) move(false);
    }

    /** 门现在是否被占住。 */
    boolean held() {
        // The comparison is strict, so the hold ends on the tick equal to heldUntil. The MIN_VALUE
        // default keeps this false without a special case.
        return f_58857_ != null && f_58857_.m_46467_() < heldUntil;
    }

    // ─── 开合 ──────────────────────────────────────────────────────────────

    /** 用手开关门；返回结果，见 {@link PoweredDoorRules#hand}。 */
    int handUse(Player player, boolean opening) {
        int grade = grade();
        // Refreshes the owner's stored realm on every owner interaction, so forced-entry checks
        // see current progress.
        if (owner != null && owner.equals(player.m_20148_())) seeOwner(player);
        // The rules take a closing flag, so !opening is passed, and closing never needs power.
        // Example: a grade 2 door with 300 FE asked to open gives NO_POWER because the price is
        // 400.
        int comes = PoweredDoorRules.hand(!opening, held(),
                allowed(player), energy, grade);
        if (comes != PoweredDoorRules.OPENS) return comes;
        if (opening) {
            // Energy is charged only for a successful open and before the move, so a refusal never
            // costs anything.
            energy = PoweredDoorRules.afterOpening(energy, grade);
            m_6596_();
        }
        move(opening);
        return comes;
    }

    /** 玩家的大境界档位；没有修为数据为 -1，无境界为 0。 */
    static int realmOf(Player player) {
        Optional<CultivationData> data = CultivationCapability.get(player);
        // No cultivation data gives -1, the same value ownerRealm uses for unknown.
        if (data.isEmpty()) return -1;
        return data.get().getRealm() == null ? 0 : data.get().getRealm().powerIndex();
    }

    /** 主人的档位有变就记下。 */
    void seeOwner(Player player) {
        int realm = realmOf(player);
        // Marks the entity dirty only on a real change, not on every owner click.
        if (realm != ownerRealm) {
            ownerRealm = realm;
            m_6596_();
        }
    }

    ServerPlayer ownerOnline(ServerLevel server) {
        // Null when the door is unowned or the owner is not in this server's player list.
        return owner == null ? null : server.m_7654_().m_6846_().m_11259_(owner);
    }

    /** 开始强闯。返回值供指令判词（非 0 即拒）。 */
    public int startForce(ServerPlayer who) {
        // Calls with no server level get verdict 2 and change no state.
        if (!(f_58857_ instanceof ServerLevel server)) return 2;
        ServerPlayer present = ownerOnline(server);
        // An online owner's realm is refreshed first. Otherwise the last stored value is used,
        // which may be -1.
        if (present != null) seeOwner(present);
        int grade = grade();
        // 0 means allowed; any other verdict is returned unchanged for the command to report.
        int verdict = DoorForceRules.start(realmOf(who), ownerRealm, grade, held());
        if (verdict != 0) return verdict;
        // forcer holds a single player, so a new start replaces whoever was forcing before.
        forcer = who.m_20148_();
        forceLeft = DoorForceRules.seconds(grade);
        warn(present, "door.forcing_owner", who);
        chime();
        return verdict;
    }

    /** 每秒一格：耗他的气，走远或停手即散。 */
    void forceSecond(ServerLevel server) {
        // The forcer is looked up again every second, so logging out makes this null and ends the
        // attempt.
        ServerPlayer who = server.m_7654_().m_6846_().m_11259_(forcer);
        double x = f_58858_.m_123341_() + 0.5, y = f_58858_.m_123342_() + 1, z = f_58858_.m_123343_() + 0.5;
        // The attempt breaks if the forcer is gone, dead, in another level, or too far from the
        // point half a block in and one block above the door's base.
        if (who == null || !who.m_6084_() || who.m_9236_() != server
                || !DoorForceRules.near(who.m_20275_(x, y, z))) {
            stopForce(who, "door.force_broken");
            return;
        }
        // A hold placed during an attempt cancels it rather than pausing it.
        if (held()) {
            stopForce(who, "door.held");
            return;
        }
        Optional<CultivationData> data = CultivationCapability.get(who);
        // Qi is charged each second at the grade's rate. Missing data or a failed payment ends the
        // attempt, and qi already spent in earlier seconds stays spent.
        if (data.isEmpty() || !data.get().consumeQi(DoorForceRules.qiPerSecond(grade()))) {
            stopForce(who, "door.force_spent");
            return;
        }
        // 气耗了，同步给客户端
        tell(who);
        chime();
        forceLeft = DoorForceRules.after(forceLeft);
        // Seconds remain, so wait for the next call from serverTick.
        if (forceLeft > 0) return;
        // 强闯完成：开门，并告知主人
        forcer = null;
        // A door that is already open is left alone, so there is no extra sound and no timer
        // reset.
        if (!m_58900_().m_61143_(PoweredDoorBlock.OPEN)) move(true);
        who.m_5661_(Component.m_237115_("message.teldavo_black_tech.door.forced")
                .m_130940_(ChatFormatting.AQUA), true);
        warn(ownerOnline(server), "door.forced_owner", who);
    }

    void stopForce(ServerPlayer who, String why) {
        // serverTick checks only forcer, so clearing it here is what stops further forceSecond
        // calls.
        forcer = null;
        forceLeft = 0;
        if (who != null) who.m_5661_(Component.m_237115_(
                "message.teldavo_black_tech." + why).m_130940_(ChatFormatting.GRAY), true);
    }

    /** 只有主人在线且不是强闯者本人才告知。 */
    void warn(ServerPlayer present, String key, ServerPlayer who) {
        if (present == null || present == who) return;
        // The message arguments are the forcer's display name and the door's block coordinates.
        present.m_5661_(Component.m_237110_("message.teldavo_black_tech." + key,
                        who.m_5446_(), f_58858_.m_123341_(), f_58858_.m_123342_(),
                        f_58858_.m_123343_())
                .m_130940_(ChatFormatting.RED), false);
    }

    void chime() {
        if (f_58857_ != null) f_58857_.m_6263_(null, f_58858_.m_123341_() + 0.5,
                f_58858_.m_123342_() + 1, f_58858_.m_123343_() + 0.5,
                SoundEvents.f_144243_, SoundSource.BLOCKS, 1F, 0.6F);
    }

    /** 把修为数据同步到客户端。 */
    static void tell(ServerPlayer who) {
        try {
            // Catching LinkageError rather than Exception is what covers cultivation classes that
            // fail to link at runtime.
            CapabilityEvents.syncToClient(who);
        } catch (LinkageError ensure) {
            // 修为模组不可用时略过
        }
    }

    /** 红石电平变化时按规则开关门。 */
    void signal(boolean now) {
        // Because equal levels return here, the steady-level branch of openByRedstone never runs
        // from this caller.
        if (now == powered) return;
        boolean open = m_58900_().m_61143_(PoweredDoorBlock.OPEN);
        // Example: hearing, not held, level false to true gives next true, so the door opens. If
        // deaf, next equals open and only the stored level changes.
        boolean next = PoweredDoorRules.openByRedstone(open, powered, now, !deaf, held());
        // The new level is stored even when deaf or held, so toggling hearing later does not treat
        // an old edge as new.
        powered = now;
        m_6596_();
        if (next != open) move(next);
    }

    /** 门扇移动：记下状态、停计时、响一声。 */
    void move(boolean open) {
        if (f_58857_ == null) return;
        PoweredDoorBlock door = door();
        if (door == null) return;
        // The block state is the only record of open or closed; this entity keeps no separate
        // flag.
        PoweredDoorBlock.setOpen(f_58857_, f_58858_, open);
        // Resetting here restarts the auto-close countdown on every open or close.
        openTicks = 0;
        boolean pneumatic = PoweredDoorRules.PNEUMATIC.equals(door.kind());
        RegistryObject<SoundEvent> sound = pneumatic
                ? (open ? BlackTechSounds.PNEUMATIC_DOOR_OPEN : BlackTechSounds.PNEUMATIC_DOOR_CLOSE)
                : (open ? BlackTechSounds.POWERED_SLIDING_DOOR_OPEN : BlackTechSounds.POWERED_SLIDING_DOOR_CLOSE);
        // A sound missing from the registry is skipped rather than played.
        if (sound.isPresent()) {
            f_58857_.m_6263_(null, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 1, f_58858_.m_123343_() + 0.5, sound.get(), SoundSource.BLOCKS, 1, 1);
        }
    }

    void refused() {
        if (f_58857_ != null && BlackTechSounds.POWERED_DOOR_REFUSED.isPresent()) {
            f_58857_.m_6263_(null, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 1,
                    f_58858_.m_123343_() + 0.5, BlackTechSounds.POWERED_DOOR_REFUSED.get(),
                    SoundSource.BLOCKS, 0.6F, 1);
        }
    }

    // ─── tick ──────────────────────────────────────────────────────────────

    /** 门口两格高的范围内没有活物。 */
    boolean clear() {
        // The box covers the door block and the block above it. Any living entity inside holds off
        // auto-close.
        AABB doorway = new AABB(f_58858_).m_82363_(0, 1, 0);
        // Without a level it reports the doorway as clear.
        return f_58857_ == null || f_58857_.m_45976_(LivingEntity.class, doorway).isEmpty();
    }

    void serverTick(ServerLevel server) {
        // Forced entry runs on game times divisible by 20, so the first second after startForce
        // can be shorter than 20 ticks.
        if (forcer != null && server.m_46467_() % 20 == 0) forceSecond(server);
        BlockState state = m_58900_();
        if (!state.m_61143_(PoweredDoorBlock.OPEN)) {
            openTicks = 0;
            return;
        }
        // While a hold lasts, any open door is shut on the next tick.
        if (held()) {
            move(false);
            return;
        }
        // With the cap at 100, a door whose doorway stays occupied sits at 100 and closes on the
        // first tick the doorway is clear, unless a heard signal is still on.
        openTicks = PoweredDoorRules.openClock(openTicks);
        // 到时、没有听着的信号、门口也没人才关
        if (PoweredDoorRules.closeDue(true, powered && !deaf, openTicks) && clear()) move(false);
    }

    /** 门扇当前进度，渲染用。 */
    public int slideNow() { return slide; }

    /** 上一刻的 {@link #slideNow()}。 */
    public int slideLast() { return lastSlide; }

    @Override
    public AABB getRenderBoundingBox() {
        // 门扇会滑出本格，给一个更大的盒子，别让它被裁掉
        return new AABB(f_58858_).m_82400_(1).m_82363_(0, 2, 0);
    }

    /** 客户端每刻把门扇推一拍。 */
    void clientTick() {
        // The previous step is saved before advancing so the renderer can interpolate between the
        // two through PoweredDoorRules.moved.
        lastSlide = slide;
        // Moves one step per tick toward the block's open state, so a full slide takes STEPS
        // ticks, which is ten.
        slide = PoweredDoorRules.next(slide, m_58900_().m_61143_(PoweredDoorBlock.OPEN));
    }

    // ─── NBT ───────────────────────────────────────────────────────────────

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The owner name is written only together with an owner; load mirrors this.
        if (owner != null) {
            tag.m_128362_(TAG_OWNER, owner);
            tag.m_128359_(TAG_OWNER_NAME, ownerName);
        }
        // Default values are left out, and load reads a missing entry back as the same default.
        if (!named.isEmpty()) {
            ListTag list = new ListTag();
            for (String name : named) list.add(StringTag.m_129297_(name));
            tag.m_128365_(TAG_NAMED, list);
        }
        if (energy > 0) tag.m_128356_(TAG_ENERGY, energy);
        if (deaf) tag.m_128379_(TAG_DEAF, true);
        if (ownerRealm != -1) tag.m_128405_(TAG_OWNER_REALM, ownerRealm);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        owner = tag.m_128403_(TAG_OWNER) ? tag.m_128342_(TAG_OWNER) : null;
        ownerName = owner == null ? "" : tag.m_128461_(TAG_OWNER_NAME);
        List<String> names = new ArrayList<>();
        // 8：字符串标签
        ListTag list = tag.m_128437_(TAG_NAMED, 8);
        // The list is rebuilt through key, dropping blanks and duplicates and stopping at
        // MOST_NAMED, so loaded data keeps the same limits as the named toggle.
        for (int i = 0; i < list.size() && names.size() < PoweredDoorRules.MOST_NAMED; i++) {
            String name = PoweredDoorRules.key(list.m_128778_(i));
            if (!name.isEmpty() && !names.contains(name)) names.add(name);
        }
        // Stored as an immutable copy, matching what PoweredDoorRules.named returns.
        named = List.copyOf(names);
        // 超出本档容量的部分截掉
        energy = Math.max(0, Math.min(PoweredDoorRules.store(grade()), tag.m_128454_(TAG_ENERGY)));
        deaf = tag.m_128471_(TAG_DEAF);
        // 3：整数标签
        ownerRealm = tag.m_128425_(TAG_OWNER_REALM, 3)
                ? Math.max(0, tag.m_128451_(TAG_OWNER_REALM)) : -1;
    }

    // ─── 能量 ──────────────────────────────────────────────────────────────

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // The side argument is ignored, so every face exposes the same storage.
        if (cap == ForgeCapabilities.ENERGY) return energyCap.cast();
        if (cap == BlackTechSpirit.SPIRIT) return spiritCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidating tells cached holders of these handlers that the door is gone.
        energyCap.invalidate();
        spiritCap.invalidate();
    }

    /** 只进不出。 */
    private final class Store implements IEnergyStorage {
        @Override
        public int receiveEnergy(int received, boolean simulate) {
            // The amount is bounded by the grade's receive rate and free room, so the int cast
            // cannot overflow. Example: grade 0 with 9,950 stored, offered 500, accepts 50.
            long taken = PoweredDoorRules.taken(energy, received, grade());
            if (!simulate && taken > 0) {
                energy += taken;
                m_6596_();
            }
            return (int) taken;
        }

        @Override
        public int extractEnergy(int max, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // Clamped to the int range because energy is a long.
            return (int) Math.min(Integer.MAX_VALUE, energy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, PoweredDoorRules.store(grade()));
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    /**
     * 门也按 [1:{@linkplain Energies#forgeEnergyPerSpiritualEnergy} FE] 吃灵能，只进不出。
     */
    private final class Spirit implements SpiritualEnergy {
        @Override
        public long stored() {
            // Floor division, so FE short of one full rate is not reported as spiritual energy.
            return energy / Math.max(1, Energies.forgeEnergyPerSpiritualEnergy);
        }

        @Override
        public long capacity() {
            return PoweredDoorRules.store(grade()) / Math.max(1, Energies.forgeEnergyPerSpiritualEnergy);
        }

        @Override
        public long receive(long maxReceive, boolean raw, boolean simulate) {
            // raw 注入一概不收
            if (raw) return 0;
            // Math.max keeps the rate at least 1, so the divisions here never divide by zero.
            long rate = Math.max(1, Energies.forgeEnergyPerSpiritualEnergy);
            // The rules convert the offer to FE, clamp it as FE input and divide back, so the
            // result counts whole units only.
            long se = PoweredDoorRules.takenSpirit(energy, maxReceive, rate, grade());
            if (!simulate && se > 0) {
                // Adds the FE equivalent of the whole units returned, not the clamped FE, so a
                // remainder below one unit is never stored.
                energy += Energies.Rules.forgeEnergyOf(se, rate);
                m_6596_();
            }
            return se;
        }

        @Override
        public long extract(long maxExtract, boolean simulate) {
            // 只进不出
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
    }
}
