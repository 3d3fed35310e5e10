/*
 * Copies the inscribed talisman held in the one-slot master handler into more inscribed talismans
 * in the output slot. Paper, ink and spiritual energy are kept as plain counters, not as items;
 * they arrive through the feed handler, interact and spiritIn. On each server tick while running,
 * print() asks status(), which combines planOf, price(), room() and the owner's qi ceiling through
 * TalismanPressRules. It then advances progress, and when progress reaches ticksAt it settles one
 * print by rolling against quality(). learn() sets the owner's qi ceiling and realm, which status
 * and quality read, and all of this state is saved and then reloaded clamped to the current
 * grade's capacities.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanQiCost;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 符箓压印机 ({@link TalismanPressRules}) —— 把一道**真符** ({@code InscribedTalismanItem},
 * 存 {@link TalismanPlan}) 复印成多份成品符, 成品仍是 {@code InscribedTalismanItem}。
 *
 * <ul>
 *   <li><b>原料 = 真符 + 能量</b>: 真符放进 {@link #master} 槽 (不耗), 另喂符纸与墨。
 *       {@link #price} 按 {@link TalismanQiCost#total} 折 {@code Energies#qiPerSpiritualEnergy}。
 *   <li><b>主人</b>: 第一个学习它的人成为 {@link #owner}, 同时记下其真气上限 {@link #ownerSea}
 *       与境界 {@link #ownerRealm}; 良率按境界定, 真符耗气超过真气上限则印件必废。
 *   <li><b>面</b>: 除底面外都收料, 底面出成品。
 * </ul>
 */
public class TalismanPressBlockEntity extends MachineBlockEntity {
	/**
	 * NBT keys shared by the save and load methods below. Renaming one leaves values already saved
	 * under the old key unread, so those fields load as zero or defaults.
	 */
	static final String TAG_SPIRITUAL_ENERGY = "SpiritualEnergy";
	static final String TAG_PAPER = "Paper";
	static final String TAG_INK = "Ink";
	static final String TAG_PROGRESS = "Progress";
	static final String TAG_OWNER = "Owner";
	static final String TAG_OWNER_NAME = "OwnerName";
	static final String TAG_OWNER_SEA = "OwnerSea";
	static final String TAG_OWNER_REALM = "OwnerRealm";
	static final String TAG_MASTER = "Master";
	static final String TAG_OUTPUT = "Output";

	/**
	 * Registry ids that is() checks in the feed handler: slot 0 accepts only PAPER_ID and slot 1
	 * only INK_ID.
	 */
	static final ResourceLocation PAPER_ID = new ResourceLocation("teldavo_cultivation", "talisman_paper");
	static final ResourceLocation INK_ID = new ResourceLocation("teldavo_cultivation", "ink");

	/** 符名标签 —— 印件继承母符的**名**, 其余出于 {@code InscribedTalismanItem#create}。 */
	static final String EXPLICIT_NAME = "ExplicitName";

	/**
	 * Raised by spiritIn.receive, which caps it at storeAt, and lowered by price() on every
	 * finished print, whether or not the print succeeds.
	 */
	private long spiritualEnergy;
	/**
	 * Paper and ink are counts, not item stacks. The feed handler caps them at paperAt and inkAt.
	 * A finished print always costs one ink, but costs one paper only when it succeeds.
	 */
	private long paper;
	private long ink;
	/**
	 * Ticks spent on the current print. It drops to zero when the master slot changes, when status
	 * leaves PRESSING or WASTING, and after each print is settled.
	 */
	private int progress;
	/** 第一个替它学习的人 —— 主人, 之后不换。 */
	private UUID owner;
	/**
	 * Stays empty until the owner calls learn; interact then shows "-" in its place.
	 */
	private String ownerName = "";
	/** 主人学习时的真气上限: 真符耗气超过它则印件必废。 */
	private long ownerSea;
	/** 主人学习时的境界序数 —— 印制良率按它定。 */
	private int ownerRealm = 1;

	/** 真符母架 —— 一格、只收真符。换符即清零进度。 */
	private final ItemStackHandler master = new ItemStackHandler(1) {
		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			// isTalisman swallows any Throwable, so an unreadable talisman class makes the slot
			// reject everything instead of failing.
			return isTalisman(stack);
		}

		@Override
		public int getSlotLimit(int slot) {
			// The limit of one means the master slot holds a single talisman, so planOf only ever
			// reads one plan.
			return 1;
		}

		@Override
		protected void onContentsChanged(int slot) {
			progress = 0;   // 换了母架, 未完的一印作废
			m_6596_();
		}
	};

	/** 成品出口 —— 外面放不进东西, 只堆印成的成品符。 */
	private final ItemStackHandler output = new ItemStackHandler(1) {
		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			// Rejects every outside insert. print() still fills the slot through setStackInSlot,
			// which does not consult isItemValid.
			return false;
		}

		@Override
		protected void onContentsChanged(int slot) {
			m_6596_();
		}
	};

	/** 单向漏斗: 只进符纸/墨 —— 按槽位拨格量, 多的退回, isItemValid 拒他物。 */
	private final IItemHandler feed = new IItemHandler() {
		@Override public int getSlots() { return 2; }   // 0 = 符纸, 1 = 墨

		@Override
		public ItemStack getStackInSlot(int slot) {
			return ItemStack.f_41583_;   // 不许自己把料吐回去
		}

		@Override
		public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
			// Returning the whole stack tells the caller that nothing was taken.
			if (!isItemValid(slot, stack)) {
				return stack;
			}
			boolean isPaper = slot == 0;
			// Room is the current grade's capacity minus the stored amount. It can be negative if
			// the counter exceeds that capacity, and the Math.max below then makes taken zero. For
			// example, with capacity 100 and 90 paper stored, room is 10, so at most 10 of an
			// offered stack are taken.
			long room = isPaper
					? TalismanPressRules.paperAt(machineGrade()) - paper
					: TalismanPressRules.inkAt(machineGrade()) - ink;
			int taken = (int) Math.max(0L, Math.min(room, stack.m_41613_()));   // 按 capacity - stored 拨格
			if (taken <= 0) {
				return stack;
			}
			// In simulate mode the same remainder is returned but the counters are left untouched,
			// so a caller can probe before committing.
			if (!simulate) {
				if (isPaper) {
					paper += taken;
				} else {
					ink += taken;
				}
				m_6596_();
			}
			return stack.m_41613_() == taken ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - taken);
		}

		@Override
		public ItemStack extractItem(int slot, int amount, boolean simulate) {
			// Nothing can be pulled back out, because paper and ink exist only as counters once
			// accepted.
			return ItemStack.f_41583_;   // 不漏料
		}

		@Override
		public int getSlotLimit(int slot) {
			// This reports 64, but how much is actually accepted is bounded by room in insertItem.
			return 64;
		}

		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			if (slot == 0) {
				return is(stack, PAPER_ID);
			}
			if (slot == 1) {
				return is(stack, INK_ID);
			}
			return false;
		}
	};

	/** 灵气入口 —— 只进不出, 停机时不收。 */
	private final SpiritualEnergy spiritIn = new SpiritualEnergy() {
		@Override public long stored() { return spiritualEnergy; }
		@Override public long capacity() { return TalismanPressRules.storeAt(machineGrade()); }
		@Override public long receive(long amount, boolean raw, boolean simulate) {
			// Refuses all energy while the machine is not running, or when
			// SpiritRules.machineTakes rejects this kind of energy (the raw flag).
			if (!running() || !SpiritRules.machineTakes(raw)) {
				return 0L;
			}
			// The accepted amount comes from SpiritRules.taken, given the request and the free
			// space left below capacity().
			long taken = SpiritRules.taken(amount, MachineRules.room(spiritualEnergy, capacity()), Long.MAX_VALUE);
			if (!simulate && taken > 0L) {
				spiritualEnergy += taken;
				m_6596_();
			}
			return taken;
		}
		@Override public long extract(long amount, boolean simulate) { return 0L; }   // 不漏灵
		@Override public boolean canReceive() { return true; }
		@Override public boolean canExtract() { return false; }
	};

	/**
	 * Lazy wrappers handed out by getCapability. reviveCaps rebuilds them after invalidateCaps,
	 * because an invalidated wrapper cannot be reused.
	 */
	private net.minecraftforge.common.util.LazyOptional<IItemHandler> feedCap =
			net.minecraftforge.common.util.LazyOptional.of(() -> feed);
	private net.minecraftforge.common.util.LazyOptional<IItemHandler> outputCap =
			net.minecraftforge.common.util.LazyOptional.of(() -> output);
	private net.minecraftforge.common.util.LazyOptional<SpiritualEnergy> spiritCap =
			net.minecraftforge.common.util.LazyOptional.of(() -> spiritIn);

	public TalismanPressBlockEntity(BlockPos pos, BlockState state) {
		super(BlackTechGenerators.TALISMAN_PRESS_TYPE.get(), pos, state);
	}

	static boolean is(ItemStack stack, ResourceLocation id) {
		// Null and empty stacks fail before the registry lookup, so the id comparison only runs on
		// real items.
		return stack != null && !stack.m_41619_() && id.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
	}

	static boolean isTalisman(ItemStack stack) {
		try {
			return stack != null && stack.m_41720_() instanceof InscribedTalismanItem;
		} catch (Throwable missing) {
			return false;   // 章法缺席 = 不是真符 = 拒收, 不崩
		}
	}

	/** 母架里真符的**计划** (读 NBT; 读不出则为 null)。 */
	static TalismanPlan planOf(ItemStack stack) {
		try {
			if (!isTalisman(stack) || stack.m_41783_() == null) {
				return null;
			}
			var read = TalismanPlanCodec.read(stack.m_41783_());
			return read.isSuccess() ? read.plan().orElse(null) : null;
		} catch (Throwable missing) {
			return null;
		}
	}

	/** 真符的耗气 {@link TalismanQiCost#total}; 无计划或算不出记 {@code Long.MAX_VALUE}。 */
	static long qiOf(TalismanPlan plan) {
		try {
			return plan == null ? Long.MAX_VALUE : TalismanQiCost.total(plan);
		} catch (Throwable missing) {
			return Long.MAX_VALUE;
		}
	}

	/** 复印一份 —— 由计划生成 {@code InscribedTalismanItem}, 母符有名则继承。 */
	static ItemStack printOf(ItemStack master, TalismanPlan plan) {
		try {
			String name = master.m_41783_() == null ? "" : master.m_41783_().m_128461_(EXPLICIT_NAME);
			return name.isEmpty() ? InscribedTalismanItem.create(plan) : InscribedTalismanItem.create(plan, name);
		} catch (Throwable missing) {
			return ItemStack.f_41583_;   // 章法缺席 = 不印
		}
	}

	/**
	 * 学习: 无主时第一个学习者成为主人 (之后不换);
	 * 只有主人能刷新名字、{@link #ownerSea} 与 {@link #ownerRealm}。
	 */
	public void learn(Player player) {
		if (player == null) {
			return;
		}
		if (owner == null) {
			owner = player.m_20148_();
		}
		if (!owner.equals(player.m_20148_())) {
			return;   // 封定之主不换
		}
		ownerName = player.m_36316_().getName();
		try {
			var data = CultivationCapability.get(player);
			if (data.isPresent()) {
				// A negative max qi is stored as 0. With a ceiling of 0, any talisman costing more
				// than 0 qi makes status WASTING.
				ownerSea = Math.max(0L, data.get().getMaxQi());
				// A null realm passes -1 to SuitPoolRules.realmNumber. The resulting number
				// decides quality() through TalismanPressRules.quality.
				ownerRealm = SuitPoolRules.realmNumber(
						data.get().getRealm() == null ? -1 : data.get().getRealm().powerIndex());
			}
		} catch (Throwable missing) {
			ownerSea = 0;   // 读不到修为: 真气归零、境界按 1
			ownerRealm = 1;
		}
		m_6596_();
	}

	@Override
	public String name() {
		return "talisman_press";
	}

	/** 显示名 = 方块名。 */
	@Override
	public net.minecraft.network.chat.Component m_5446_() {
		return m_58900_().m_60734_().m_49954_();
	}

	/** 除底面外都收料, 底面出成品。 */
	@Override
	protected MachineSides faces() {
		return new MachineSides(TalismanPressBlockEntity::takesFeed, TalismanPressBlockEntity::givesPrints, null, null);
	}

	public static boolean takesFeed(Direction side) {
		// A null side counts as both a feed side and an output side. getCapability resolves that
		// clash by sending null to the feed handler.
		return side == null || side != Direction.DOWN;
	}

	public static boolean givesPrints(Direction side) {
		return side == null || side == Direction.DOWN;   // 成品只在正下方出口
	}

	@Override
	protected IItemHandler itemsOut() {
		return output;
	}

	public ItemStackHandler master() {
		return master;
	}

	public ItemStackHandler output() {
		return output;
	}

	/** 一印该收的灵气: 真符耗气按兑率折; 无真符记 10。 */
	long price() {
		TalismanPlan plan = planOf(master.getStackInSlot(0));
		return plan == null ? 10L : TalismanPressRules.price(qiOf(plan), Energies.qiPerSpiritualEnergy);
	}

	/** 当下良率 —— 按主人的境界。 */
	int quality() {
		return TalismanPressRules.quality(ownerRealm);
	}

	/**
	 * Builds the print the current master would produce and checks whether the output slot is
	 * empty or holds that same print below its stack limit. An empty slot is checked against a
	 * limit of 64.
	 */
	boolean room() {
		ItemStack held = output.getStackInSlot(0);
		ItemStack master = this.master.getStackInSlot(0);
		TalismanPlan plan = planOf(master);
		ItemStack print = plan == null ? ItemStack.f_41583_ : printOf(master, plan);
		boolean same = !held.m_41619_() && !print.m_41619_() && ItemStack.m_150942_(held, print);
		return TalismanPressRules.room(held.m_41613_(), held.m_41619_() ? 64 : held.m_41741_(), same);
	}

	/**
	 * Feeds the current counters, price, output room and the comparison of qi cost against the
	 * owner's ceiling into TalismanPressRules.status, whose check order decides which blocking
	 * state is reported first.
	 */
	int status() {
		TalismanPlan plan = planOf(master.getStackInSlot(0));
		return TalismanPressRules.status(plan != null, paper, ink, spiritualEnergy, price(), room(),
				TalismanPressRules.above(qiOf(plan), ownerSea));
	}

	@Override
	public MachineReadout readout() {
		// Each reading is a supplier, so the menu sees live values every time it reads, not a copy
		// taken when the menu opened.
		return controlled(new MachineReadout(
				this::status,
				() -> spiritualEnergy, () -> TalismanPressRules.storeAt(machineGrade()),
				() -> progress, () -> TalismanPressRules.ticksAt(machineGrade()),
				this::quality, this::price));
	}

	@Override
	public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
		return new TalismanPressMenu(id, inventory, this);
	}

	@Override
	public void serverTick() {
		boolean changed = false;
		if (running()) {
			changed = print();
		}
		light(progress > 0);
		if (changed) {
			m_6596_();
		}
	}

	/** 推进一印; 返回是否有改动。成印时扣灵气与墨, 按良率掷骰, 成了才出成品并扣纸。 */
	boolean print() {
		int status = status();
		// Any blocking state throws away the partial print. The method reports a change only if
		// there was progress to clear.
		if (status != TalismanPressRules.PRESSING && status != TalismanPressRules.WASTING) {
			if (progress == 0) {
				return false;
			}
			progress = 0;
			return true;
		}
		// Each tick below ticksAt counts as a change. The print is settled on the tick when
		// progress reaches ticksAt.
		if (++progress < TalismanPressRules.ticksAt(machineGrade())) {
			return true;
		}
		progress = 0;
		ItemStack held = master.getStackInSlot(0);
		TalismanPlan plan = planOf(held);
		if (plan == null) {
			return true;
		}
		// status() confirmed that the stored energy is at least price() this tick with the same
		// master, so the subtraction cannot go below zero.
		spiritualEnergy -= price();
		ink -= 1;
		// The roll falls between 0 and 99; with no level it is 0. WASTING never succeeds. For
		// example, at quality 70, rolls 0 to 69 produce a print and rolls 70 to 99 waste it.
		int roll = f_58857_ == null ? 0 : f_58857_.f_46441_.m_188503_(100);
		boolean whole = status == TalismanPressRules.PRESSING && TalismanPressRules.takes(roll, quality());
		if (!whole) {
			return true;   // 失手: 灵气与墨已耗, 纸不耗
		}
		ItemStack print = printOf(held, plan);
		if (print.m_41619_()) {
			return true;
		}
		ItemStack waiting = output.getStackInSlot(0);
		// room() already ensured the slot is empty or holds this same print below its limit, so
		// growing the held stack by one stays within bounds.
		output.setStackInSlot(0, waiting.m_41619_() ? print : waiting.m_255036_(waiting.m_41613_() + 1));
		paper -= 1;
		return true;
	}

	/** 右键: 手持符纸/墨则喂进, 否则报存量与主人。 */
	@Override
	public void interact(Player player, net.minecraft.world.InteractionHand hand) {
		ItemStack held = player.m_21120_(hand);
		int mouth = is(held, PAPER_ID) ? 0 : is(held, INK_ID) ? 1 : -1;
		if (mouth >= 0) {
			// A copy is passed so that the returned remainder can replace the hand stack.
			// Comparing its count with the untouched held stack then tells whether anything was
			// taken.
			ItemStack rest = feed.insertItem(mouth, held.m_41777_(), false);
			player.m_21008_(hand, rest);
			say(player, rest.m_41613_() < held.m_41613_() ? "talisman_press.took" : "talisman_press.full");
			return;
		}
		say(player, "talisman_press.stores", figure(spiritualEnergy), figure(paper), figure(ink),
				ownerName.isEmpty() ? "-" : ownerName, figure(ownerSea), quality());
	}

	@Override
	protected ItemStackHandler[] held() {
		return new ItemStackHandler[]{master, output};
	}

	@Override
	public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
		// Spiritual energy is offered on every side, ignoring the face rules used for items.
		if (cap == BlackTechSpirit.SPIRIT) {
			return spiritCap.cast();   // 灵气走自己的口子, 不绕物品管线
		}
		if (cap == ForgeCapabilities.ITEM_HANDLER) {
			// A non-null output side gets the output handler, and any feed side, including null,
			// gets the feed. A side that is neither falls through to super.
			if (side != null && givesItems(side)) {
				return outputCap.cast();
			}
			if (takesItems(side)) {
				return feedCap.cast();
			}
		}
		return super.getCapability(cap, side);
	}

	@Override
	public void invalidateCaps() {
		// All three wrappers must be invalidated together with the base class, so that neighbours
		// holding them drop their references.
		super.invalidateCaps();
		feedCap.invalidate();
		outputCap.invalidate();
		spiritCap.invalidate();
	}

	@Override
	public void reviveCaps() {
		super.reviveCaps();
		feedCap = net.minecraftforge.common.util.LazyOptional.of(() -> feed);
		outputCap = net.minecraftforge.common.util.LazyOptional.of(() -> output);
		spiritCap = net.minecraftforge.common.util.LazyOptional.of(() -> spiritIn);
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		tag.m_128356_(TAG_SPIRITUAL_ENERGY, spiritualEnergy);
		tag.m_128356_(TAG_PAPER, paper);
		tag.m_128356_(TAG_INK, ink);
		tag.m_128405_(TAG_PROGRESS, progress);
		if (owner != null) {
			tag.m_128362_(TAG_OWNER, owner);
		}
		tag.m_128359_(TAG_OWNER_NAME, ownerName);
		tag.m_128356_(TAG_OWNER_SEA, ownerSea);
		tag.m_128405_(TAG_OWNER_REALM, ownerRealm);
		tag.m_128365_(TAG_MASTER, master.serializeNBT());
		tag.m_128365_(TAG_OUTPUT, output.serializeNBT());
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		// Stored amounts are clamped to the capacities of the grade known at load time, so any
		// excess over the current grade is dropped.
		spiritualEnergy = MachineRules.clamp(tag.m_128454_(TAG_SPIRITUAL_ENERGY), TalismanPressRules.storeAt(machineGrade()));
		paper = MachineRules.clamp(tag.m_128454_(TAG_PAPER), TalismanPressRules.paperAt(machineGrade()));
		ink = MachineRules.clamp(tag.m_128454_(TAG_INK), TalismanPressRules.inkAt(machineGrade()));
		progress = Math.max(0, tag.m_128451_(TAG_PROGRESS));
		owner = tag.m_128403_(TAG_OWNER) ? tag.m_128342_(TAG_OWNER) : null;
		ownerName = tag.m_128461_(TAG_OWNER_NAME);
		ownerSea = Math.max(0L, tag.m_128454_(TAG_OWNER_SEA));
		ownerRealm = tag.m_128441_(TAG_OWNER_REALM) ? Math.max(1, tag.m_128451_(TAG_OWNER_REALM)) : 1;   // 缺省境界 1
		// Missing handler tags leave the master and output slots as they were.
		if (tag.m_128441_(TAG_MASTER)) {
			master.deserializeNBT(tag.m_128469_(TAG_MASTER));
		}
		if (tag.m_128441_(TAG_OUTPUT)) {
			output.deserializeNBT(tag.m_128469_(TAG_OUTPUT));
		}
	}
}
