// Stand-in for Minecraft's `Entity` (host): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A thing in a level: position, motion, rotation, bounding box, passengers, synched data and
 * Forge's persistent data. The level ticks it through {@link #m_8119_()}.
 */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    private boolean onGround;
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private CompoundTag persistentData;
    private Component customName;
    private boolean shiftKeyDown, sprinting, invisible, invulnerable, silent, noGravity;
    private int remainingFireTicks;
    private int ticksFrozen;

    protected final SynchedEntityData f_19804_; // entityData
    public int f_19797_; // tickCount
    public double f_19854_, f_19855_, f_19856_; // xo, yo, zo
    public float f_19859_, f_19860_; // yRotO, xRotO
    public float f_19789_; // fallDistance
    public boolean f_19864_; // hurtMarked
    public boolean f_19862_; // horizontalCollision
    public boolean f_19863_; // verticalCollision
    public boolean f_19794_; // noPhysics
    public boolean f_19850_; // blocksBuilding
    public float f_19867_; // walkDistO (moved this tick when walkDist > walkDistO)
    public float f_19787_; // walkDist
    public int f_19802_; // invulnerableTime

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
    }

    // ---- identity ----

    public EntityType<?> m_6095_() { return type; } // getType

    public Level m_9236_() { return level; } // level

    public void setLevel(Level level) { this.level = level; } // (host: moves the entity to another level)

    public int m_19879_() { return id; } // getId

    public void m_20234_(int id) { this.id = id; } // setId

    public UUID m_20148_() { return uuid; } // getUUID

    public void m_20084_(UUID uuid) { this.uuid = uuid; } // setUUID

    public String m_20149_() { return uuid.toString(); } // getStringUUID

    public Component m_7755_() { // getName
        return customName != null ? customName : m_5677_();
    }

    protected Component m_5677_() { // getTypeName
        return type == null ? Component.m_237113_(getClass().getSimpleName()) : type.m_20676_();
    }

    public Component m_5446_() { return m_7755_(); } // getDisplayName

    public Component m_7770_() { return customName; } // getCustomName

    public boolean m_8077_() { return customName != null; } // hasCustomName

    public void m_6593_(Component name) { this.customName = name; } // setCustomName

    /** Forge: free-form data kept with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public SynchedEntityData m_20088_() { return f_19804_; } // getEntityData

    protected void m_8097_() {} // defineSynchedData

    public void m_7350_(EntityDataAccessor<?> key) {} // onSyncedDataUpdated

    protected void m_7378_(CompoundTag tag) {} // readAdditionalSaveData

    protected void m_7380_(CompoundTag tag) {} // addAdditionalSaveData

    public void m_213846_(Component message) {} // sendSystemMessage

    public DamageSources m_269291_() { return DamageSources.of(level); } // damageSources

    // ---- position and motion ----

    public double m_20185_() { return x; } // getX

    public double m_20186_() { return y; } // getY

    public double m_20189_() { return z; } // getZ

    public double m_20165_(double scale) { return x + m_20205_() * scale; } // getX(scale)

    public double m_20227_(double scale) { return y + m_20206_() * scale; } // getY(scale)

    public double m_20246_(double scale) { return z + m_20205_() * scale; } // getZ(scale)

    public double m_20188_() { return y + m_20192_(); } // getEyeY

    public float m_20192_() { return m_20206_() * 0.85F; } // getEyeHeight

    public Vec3 m_20182_() { return new Vec3(x, y, z); } // position

    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); } // getEyePosition

    public Vec3 m_20299_(float partialTick) { // getEyePosition(partialTick)
        double px = f_19854_ + (x - f_19854_) * partialTick;
        double py = f_19855_ + (y - f_19855_) * partialTick + m_20192_();
        double pz = f_19856_ + (z - f_19856_) * partialTick;
        return new Vec3(px, py, pz);
    }

    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); } // blockPosition

    public BlockPos m_20097_() { return BlockPos.m_274561_(x, y - 0.2, z); } // getOnPos

    public int m_146903_() { return (int) Math.floor(x); } // getBlockX

    public int m_146904_() { return (int) Math.floor(y); } // getBlockY

    public int m_146907_() { return (int) Math.floor(z); } // getBlockZ

    public void m_20343_(double x, double y, double z) { // setPosRaw
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_6034_(double x, double y, double z) { m_20343_(x, y, z); } // setPos

    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); } // setPos(Vec3)

    public void m_20219_(Vec3 pos) { m_146884_(pos); } // setPosRaw? (moveTo-like: sets position)

    public void m_6021_(double x, double y, double z) { // teleportTo
        m_7678_(x, y, z, yRot, xRot);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) { // moveTo
        m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        m_146922_(yRot);
        m_146926_(xRot);
    }

    public void m_20035_(BlockPos pos, float yRot, float xRot) { // moveTo(pos)
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, xRot);
    }

    public Vec3 m_20184_() { return deltaMovement; } // getDeltaMovement

    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; } // setDeltaMovement

    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); } // setDeltaMovement(x, y, z)

    public void m_5997_(double x, double y, double z) { m_20334_(deltaMovement.f_82479_ + x, deltaMovement.f_82480_ + y, deltaMovement.f_82481_ + z); } // push

    /**
     * This stub's empty body pushes nothing; Minecraft's version pushes both entities apart.
     */
    public void m_7334_(Entity other) {} // push(entity)

    /** Moves by the given offset (no block collision in this stand-in) and keeps the walked distance. */
    public void m_6478_(MoverType type, Vec3 by) { // move
        m_6034_(x + by.f_82479_, y + by.f_82480_, z + by.f_82481_);
        f_19787_ += (float) Math.sqrt(by.f_82479_ * by.f_82479_ + by.f_82481_ * by.f_82481_) * 0.6F;
    }

    public float m_146908_() { return yRot; } // getYRot

    public float m_146909_() { return xRot; } // getXRot

    public void m_146922_(float yRot) { this.yRot = yRot; } // setYRot

    public void m_146926_(float xRot) { this.xRot = xRot; } // setXRot

    public float m_6080_() { return 0.0F; } // getYHeadRot

    public void m_5616_(float rot) {} // setYHeadRot

    public void m_5618_(float rot) {} // setYBodyRot

    public Vec3 m_20154_() { return m_20252_(1.0F); } // getLookAngle

    /**
     * partialTick is ignored in this stub, which uses the current rotation; Minecraft interpolates
     * between the previous and current rotation.
     */
    public Vec3 m_20252_(float partialTick) { // getViewVector
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    public Direction m_6350_() { return Direction.m_122364_(yRot); } // getDirection

    public boolean m_20096_() { return onGround; } // onGround

    public void m_6853_(boolean onGround) { this.onGround = onGround; } // setOnGround

    public boolean m_20068_() { return noGravity; } // isNoGravity

    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; } // setNoGravity

    public float m_20205_() { return type == null ? 0.6F : type.m_20678_(); } // getBbWidth

    public float m_20206_() { return type == null ? 1.8F : type.m_20679_(); } // getBbHeight

    public AABB m_20191_() { // getBoundingBox
        double half = m_20205_() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + m_20206_(), z + half);
    }

    public double m_20275_(double x, double y, double z) { // distanceToSqr(x, y, z)
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) { return m_20275_(other.x, other.y, other.z); } // distanceToSqr(entity)

    public double m_20238_(Vec3 v) { return m_20275_(v.f_82479_, v.f_82480_, v.f_82481_); } // distanceToSqr(Vec3)

    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); } // distanceTo

    public boolean m_19950_(Entity other, double distance) { return m_20280_(other) < distance * distance; } // closerThan

    // ---- ticking ----

    public void m_8119_() { m_6075_(); } // tick

    /** Per-tick basics: remembers last position, counts the tick, and keeps a passenger on its vehicle. */
    public void m_6075_() { // baseTick
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19867_ = f_19787_;
        f_19797_++;
        // Fire ticks only count down here; Minecraft's base tick also hurts a burning entity once
        // a second, which this stub never does.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (vehicle != null && vehicle.m_213877_()) m_8127_();
        if (vehicle != null) vehicle.m_7332_(this);
        // Minecraft runs this block check from the entity's move, not from the base tick as this
        // stub does.
        checkInsideBlocks();
    }

    /** Lets each block the entity's box is inside act on it (the block's entityInside). */
    protected void checkInsideBlocks() {
        if (level == null || removalReason != null) return;
        AABB box = m_20191_();
        int x0 = (int) Math.floor(box.f_82288_ + 1.0E-7), y0 = (int) Math.floor(box.f_82289_ + 1.0E-7), z0 = (int) Math.floor(box.f_82290_ + 1.0E-7);
        int x1 = (int) Math.floor(box.f_82291_ - 1.0E-7), y1 = (int) Math.floor(box.f_82292_ - 1.0E-7), z1 = (int) Math.floor(box.f_82293_ - 1.0E-7);
        for (int bx = x0; bx <= x1; bx++)
            for (int by = y0; by <= y1; by++)
                for (int bz = z0; bz <= z1; bz++) {
                    net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(bx, by, bz);
                    net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
                    if (!state.m_60795_()) state.m_60734_().m_7892_(state, level, pos, this);
                }
    }

    // ---- life ----

    public boolean m_6084_() { return !m_213877_(); } // isAlive

    public boolean m_213877_() { return removalReason != null; } // isRemoved

    public RemovalReason m_146911_() { return removalReason; } // getRemovalReason

    public void m_142687_(RemovalReason reason) { // remove
        // Unlike Minecraft, this stub never tells the level's callback that the entity was
        // removed, and a destroyed entity is not taken off its own vehicle here.
        if (removalReason == null) removalReason = reason;
        m_20153_();
        new ArrayList<>(passengers).forEach(Entity::m_8127_);
    }

    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); } // discard

    public void m_146912_() { removalReason = null; } // unsetRemoved

    public void m_6074_() { m_142687_(RemovalReason.KILLED); } // kill

    /**
     * Minecraft's base hurt also marks the entity as hurt when it is not invulnerable to the
     * source; this stub does nothing and returns false.
     */
    public boolean m_6469_(DamageSource source, float amount) { return false; } // hurt

    /**
     * Only the flag counts in this stub; Minecraft also treats removed entities and fire damage to
     * fire-immune types as invulnerable.
     */
    public boolean m_6673_(DamageSource source) { return invulnerable; } // isInvulnerableTo

    public boolean m_20147_() { return invulnerable; } // isInvulnerable

    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; } // setInvulnerable

    public boolean m_7313_(Entity attacker) { return false; } // skipAttackInteraction

    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; } // causeFallDamage

    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; } // interact

    /**
     * This stub gives an empty stack, where Minecraft's base Entity gives null.
     */
    public ItemStack m_142340_() { return ItemStack.f_41583_; } // getPickResult

    public ItemEntity m_19983_(ItemStack stack) { return m_20000_(stack, 0.0F); } // spawnAtLocation

    public ItemEntity m_20000_(ItemStack stack, float up) { // spawnAtLocation(stack, offsetY)
        // Minecraft also returns null on the client side; this stub spawns the drop on either
        // side.
        if (stack.m_41619_() || level == null) return null;
        ItemEntity drop = new ItemEntity(level, x, y + up, z, stack);
        drop.m_32010_(10);
        level.m_7967_(drop);
        return drop;
    }

    // ---- fire and frost ----

    public boolean m_6060_() { return remainingFireTicks > 0; } // isOnFire

    /**
     * Minecraft lowers a living entity's burn time by its fire protection; this stub applies the
     * full seconds times 20.
     */
    public void m_20254_(int seconds) { remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); } // setSecondsOnFire

    public void m_20095_() { remainingFireTicks = 0; } // clearFire

    public int m_20094_() { return remainingFireTicks; } // getRemainingFireTicks

    public void m_20093_() { // lavaHurt
        // This stub checks the invulnerable flag, while Minecraft skips lava damage for a
        // fire-immune type instead.
        if (invulnerable) return;
        m_20254_(15);
        m_6469_(m_269291_().m_269233_(), 4.0F);
    }

    public boolean m_142079_() { return true; } // canFreeze

    public int m_146888_() { return 140; } // getTicksRequiredToFreeze

    public int m_146891_() { return ticksFrozen; } // getTicksFrozen

    public void m_146917_(int ticks) { this.ticksFrozen = ticks; } // setTicksFrozen

    // ---- flags ----

    public boolean m_6144_() { return shiftKeyDown; } // isShiftKeyDown

    public void m_20260_(boolean down) { this.shiftKeyDown = down; } // setShiftKeyDown

    public boolean m_20161_() { return shiftKeyDown; } // isSteppingCarefully

    /**
     * This stub reads the shift key, while Minecraft's crouching comes from the entity's pose.
     */
    public boolean m_6047_() { return shiftKeyDown; } // isCrouching

    public boolean m_20142_() { return sprinting; } // isSprinting

    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; } // setSprinting

    public boolean m_20145_() { return invisible; } // isInvisible

    public void m_6842_(boolean invisible) { this.invisible = invisible; } // setInvisible

    public boolean m_20067_() { return silent; } // isSilent

    public void m_20225_(boolean silent) { this.silent = silent; } // setSilent

    public boolean m_5833_() { return false; } // isSpectator

    /**
     * This stub always answers false, while Minecraft reports whether the entity touches water.
     */
    public boolean m_20069_() { return false; } // isInWater

    /** Forge: whether the entity stands in any fluid. */
    public boolean isInFluidType() {
        return level != null && !level.m_6425_(m_20183_()).m_76178_();
    }

    /** The block (or nothing) along the look direction within the distance. */
    public net.minecraft.world.phys.HitResult m_19907_(double distance, float partialTick, boolean fluids) { // pick
        Vec3 eye = m_20299_(partialTick);
        Vec3 end = eye.m_82549_(m_20252_(partialTick).m_82490_(distance));
        return level.m_45547_(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public boolean m_20072_() { return false; } // isInWaterOrRain? (no weather here)

    public boolean m_6094_() { return false; } // isPushable

    public boolean m_6087_() { return false; } // isPickable

    public boolean m_5829_() { return false; } // canBeCollidedWith

    public String m_6302_() { return m_20149_(); } // getScoreboardName

    public net.minecraft.world.scores.Team m_5647_() { // getTeam
        // This stub gives null on a client level, where Minecraft reads the client's scoreboard.
        return level instanceof net.minecraft.server.level.ServerLevel server ? server.m_6188_().m_83500_(m_6302_()) : null;
    }

    public boolean m_7307_(Entity other) { // isAlliedTo
        // Minecraft's base Entity compares teams only, so an entity without a team is not allied
        // to itself there; this stub says it is.
        if (other == this) return true;
        net.minecraft.world.scores.Team mine = m_5647_();
        return mine != null && mine.m_83536_(other.m_5647_());
    }

    /**
     * This stub uses a fixed distance, while Minecraft scales the limit by the bounding box size
     * and the view scale.
     */
    public boolean m_6783_(double distanceSqr) { return distanceSqr < 4096.0 * 64.0; } // shouldRenderAtSqrDistance

    private float maxUpStep = 0.6F;

    public float m_274421_() { return maxUpStep; } // maxUpStep

    public void m_274367_(float step) { this.maxUpStep = step; } // setMaxUpStep

    /**
     * This stub is always true, while Minecraft answers from the controlling passenger or from
     * whether the entity runs server-side logic.
     */
    public boolean m_6109_() { return true; } // isControlledByLocalInstance

    public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {} // playSound (silent here)

    /** Adds a push of the given speed along the input direction, turned by the entity's yaw. */
    public void m_19920_(float speed, Vec3 input) { // moveRelative
        double len = input.m_82556_();
        if (len < 1.0E-7) return;
        Vec3 in = (len > 1.0 ? input.m_82541_() : input).m_82490_(speed);
        double sin = Math.sin(Math.toRadians(yRot));
        double cos = Math.cos(Math.toRadians(yRot));
        m_20256_(deltaMovement.m_82520_(in.f_82479_ * cos - in.f_82481_ * sin, in.f_82480_, in.f_82481_ * cos + in.f_82479_ * sin));
    }

    public boolean m_6040_() { return false; } // rideableUnderWater? (dismounts when under water unless true)

    // ---- riding ----

    public boolean m_20159_() { return vehicle != null; } // isPassenger

    public boolean m_20160_() { return !passengers.isEmpty(); } // isVehicle

    public Entity m_20202_() { return vehicle; } // getVehicle

    public Entity m_20201_() { // getRootVehicle
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    public List<Entity> m_20197_() { return List.copyOf(passengers); } // getPassengers

    public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); } // getFirstPassenger

    public boolean m_20363_(Entity other) { return passengers.contains(other); } // hasPassenger

    public LivingEntity m_6688_() { return null; } // getControllingPassenger

    public boolean m_20329_(Entity vehicle) { return m_7998_(vehicle, false); } // startRiding

    public boolean m_7998_(Entity vehicle, boolean force) { // startRiding(vehicle, force)
        // Minecraft refuses riding the current vehicle again and also asks canRide; this stub does
        // neither.
        if (vehicle == this || vehicle == null || vehicle.m_20201_() == this) return false;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityMountEvent(this, vehicle, level, true))) return false;
        if (!force && !vehicle.m_7310_(this)) return false;
        if (this.vehicle != null) m_8127_();
        this.vehicle = vehicle;
        vehicle.m_20348_(this);
        return true;
    }

    /** Gets off the vehicle unless a Forge EntityMountEvent listener cancels the dismount. */
    public void m_8127_() { // stopRiding
        if (vehicle != null && !vehicle.m_213877_() && m_6084_()
                && net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityMountEvent(this, vehicle, level, false))) return;
        if (vehicle != null) {
            Entity was = vehicle;
            vehicle = null;
            was.m_20351_(this);
        }
    }

    public void m_20153_() { // ejectPassengers
        for (int i = passengers.size() - 1; i >= 0; i--) passengers.get(i).m_8127_();
    }

    protected boolean m_7310_(Entity passenger) { return passengers.isEmpty(); } // canAddPassenger

    protected void m_20348_(Entity passenger) { passengers.add(passenger); } // addPassenger

    protected void m_20351_(Entity passenger) { passengers.remove(passenger); } // removePassenger

    public void m_7332_(Entity passenger) { m_19956_(passenger, Entity::m_6034_); } // positionRider

    protected void m_19956_(Entity passenger, MoveFunction move) { // positionRider(passenger, move)
        move.m_20372_(passenger, x, y + m_6048_() + passenger.m_6049_(), z);
    }

    public double m_6048_() { return m_20206_() * 0.75; } // getPassengersRidingOffset

    public double m_6049_() { return 0.0; } // getMyRidingOffset

    public Vec3 m_7688_(LivingEntity passenger) { return new Vec3(x, y + m_20206_(), z); } // getDismountLocationForPassenger

    public boolean shouldRiderSit() { return true; } // Forge

    public boolean canRiderInteract() { return false; } // Forge

    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) { // lerpTo
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    /** Forge: moves the entity to another level as a copy made from its saved data; the teleporter says where. */
    public Entity changeDimension(net.minecraft.server.level.ServerLevel destination, net.minecraftforge.common.util.ITeleporter teleporter) {
        if (!(level instanceof net.minecraft.server.level.ServerLevel from) || m_213877_() || type == null) return null;
        net.minecraft.world.level.portal.PortalInfo info = teleporter.getPortalInfo(this, destination,
                to -> new net.minecraft.world.level.portal.PortalInfo(m_20182_(), m_20184_(), yRot, xRot));
        return teleporter.placeEntity(this, from, destination, yRot, reposition -> {
            Entity copy = type.m_20615_(destination);
            if (copy == null) return null;
            copy.m_20361_(this);
            if (info != null) {
                copy.m_7678_(info.f_77676_.f_82479_, info.f_77676_.f_82480_, info.f_77676_.f_82481_, info.f_77678_, info.f_77679_);
                copy.m_20256_(info.f_77677_);
            }
            m_142687_(RemovalReason.CHANGED_DIMENSION);
            destination.m_7967_(copy);
            return copy;
        });
    }

    public void m_20361_(Entity from) { // restoreFrom
        CompoundTag tag = from.m_20240_(new CompoundTag());
        m_20258_(tag);
    }

    // ---- save ----

    /** Writes the entity's common fields and its own data into the tag. */
    public CompoundTag m_20240_(CompoundTag tag) { // saveWithoutId
        // These keys differ from Minecraft's Pos and Rotation lists, and motion, fire, air and
        // flags go unsaved here.
        tag.m_128362_("UUID", uuid);
        tag.m_128347_("PosX", x);
        tag.m_128347_("PosY", y);
        tag.m_128347_("PosZ", z);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) { // load
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        m_7678_(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData");
        m_7378_(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " @ " + x + ", " + y + ", " + z + "]";
    }

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean m_146965_() { return destroy; } // shouldDestroy

        public boolean m_146966_() { return save; } // shouldSave
    }

    /** Places a passenger at a position. */
    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z); // accept
    }
}
