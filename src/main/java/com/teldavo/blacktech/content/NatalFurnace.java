/*
 * Keeps one fuel-free smelter per player that is paid for in cultivation qi. A furnace is loaded
 * on demand from the player's PlayerPersisted compound into the static LIVE map. On each server
 * end-of-tick the owner's handler runs work and, every 20 ticks, saves back. Logout saves the
 * furnace and drops its map entry. The menu opened by open shares the live slots and data objects,
 * so what the player moves in the menu is exactly what work reads. Owner death stamps a wound time
 * and clears the job, and the Clone handler carries the saved tag over to the new entity.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The player's own smelter. It burns no fuel: every smelt is paid out of the cultivator's own qi
 * pool via {@code CultivationData#consumeQi}, and a smelt that finds no qi just waits until there
 * is enough.
 * <p>
 * It works from a {@code PlayerTickEvent} handler per player, is kept in the player's persisted
 * data, and on the owner's death is wounded for an in-game day (24000 ticks), during which it
 * neither works nor opens.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NatalFurnace {
    /**
     * Private: instances come only from of, when loading a saved tag, and from refine, when
     * creating a fresh one.
     */
    private NatalFurnace(UUID owner) {
        this.owner = owner;
    }

    /** Key of the furnace's tag inside the player's {@code PlayerPersisted} compound. */
    public static final String KEY = "BlackTechNatalFurnace";

    /**
     * Tag keys inside the furnace's own compound; save writes WoundedUntil only when it is above
     * zero.
     */
    static final String WOUNDED_UNTIL = "WoundedUntil";
    static final String PROGRESS = "Progress";
    static final String TOTAL = "Total";

    /** slot 0 input · slot 2 output; slot 1, the menu's fuel slot, is never read. */
    static final int INPUT = 0;
    static final int OUTPUT = 2;

    /** Loaded furnaces by owner; saved and dropped when the owner logs out. */
    private static final Map<UUID, NatalFurnace> LIVE = new HashMap<>();

    /**
     * Fixed at creation; the slot container's check compares the player's UUID against it.
     */
    final UUID owner;

    /**
     * Three slots in the furnace layout so FurnaceMenu can show them; the override passes the
     * m_6542_ check only for a player whose m_6084_ holds and whose UUID equals owner.
     */
    final SimpleContainer slots = new SimpleContainer(3) {
        @Override
        public boolean m_6542_(Player player) {
            return player.m_6084_() && player.m_20148_().equals(owner);
        }
    };

    /**
     * progress counts ticks into the current job and total is the job's length; total 0 means no
     * job, and work pays qi only when starting from that state.
     */
    int progress;
    int total;
    /**
     * Game time at which the wound ends; 0 or less means the furnace is not wounded.
     */
    long woundedUntil;

    /**
     * Exposes the job to the menu as four read-only ints; writes from the menu are ignored, so the
     * values always come from progress and total.
     */
    final ContainerData data = new ContainerData() {
        @Override
        public int m_6413_(int index) {
            return switch (index) {
                // Remaining ticks, held at 1 or more while a job runs and 0 when idle: total 100
                // with progress 40 reads 60.
                case 0 -> total > 0 ? Math.max(1, total - progress) : 0;
                // Never below 1, even when idle.
                case 1 -> Math.max(1, total);
                case 2 -> progress;
                case 3 -> total;
                default -> 0;
            };
        }

        @Override
        public void m_8050_(int index, int value) {}

        @Override
        public int m_6499_() {
            return 4;
        }
    };

    /** Has this player refined a furnace? */
    public static boolean has(Player player) {
        // Checks the live map first, then the saved tag, so a furnace unloaded at logout still
        // counts.
        return LIVE.containsKey(player.m_20148_()) || kept(player).m_128425_(KEY, 10);
    }

    /** The player's {@code PlayerPersisted} compound, created if missing. */
    static CompoundTag kept(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128425_("PlayerPersisted", 10)) {
            data.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return data.m_128469_("PlayerPersisted");
    }

    /** The player's working furnace; load lazily on first use. */
    static NatalFurnace of(Player player) {
        // The live copy wins over the saved tag, which can lag behind it by up to 20 ticks.
        NatalFurnace live = LIVE.get(player.m_20148_());
        if (live != null) {
            return live;
        }
        CompoundTag kept = kept(player);
        // No saved tag means the player never refined one; callers treat null as having no
        // furnace.
        if (!kept.m_128425_(KEY, 10)) {
            return null;
        }
        // Loaded once and cached, so every later caller shares this instance until logout removes
        // it.
        NatalFurnace furnace = new NatalFurnace(player.m_20148_());
        furnace.load(kept.m_128469_(KEY));
        LIVE.put(player.m_20148_(), furnace);
        return furnace;
    }

    /** Gives the player a fresh furnace; false if they already have one. */
    public static boolean refine(ServerPlayer player) {
        if (has(player)) {
            return false;
        }
        // Saved at once so the persisted tag exists before any tick, death or clone looks for it.
        NatalFurnace furnace = new NatalFurnace(player.m_20148_());
        LIVE.put(player.m_20148_(), furnace);
        furnace.save(player);
        return true;
    }

    void load(CompoundTag tag) {
        // Cleared first so that slots missing from the tag end up empty instead of keeping old
        // stacks.
        slots.m_6211_();
        NonNullList<ItemStack> contents = NonNullList.m_122780_(slots.m_6643_(), ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag, contents);
        for (int i = 0; i < contents.size(); i++) {
            slots.m_6836_(i, contents.get(i));
        }
        // Negative saved counts are clamped to zero, which reads as no job.
        progress = Math.max(0, tag.m_128451_(PROGRESS));
        total = Math.max(0, tag.m_128451_(TOTAL));
        woundedUntil = tag.m_128454_(WOUNDED_UNTIL);
    }

    void save(Player player) {
        // A fresh tag replaces the whole previous one under KEY each time.
        CompoundTag tag = new CompoundTag();
        NonNullList<ItemStack> contents = NonNullList.m_122780_(slots.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < contents.size(); i++) {
            contents.set(i, slots.m_8020_(i));
        }
        ContainerHelper.m_18973_(tag, contents);
        tag.m_128405_(PROGRESS, progress);
        tag.m_128405_(TOTAL, total);
        if (woundedUntil > 0L) {
            tag.m_128356_(WOUNDED_UNTIL, woundedUntil);
        }
        kept(player).m_128365_(KEY, tag);
    }

    /** The furnace's grade from the player's major realm rank, read fresh each time. No
     *  cultivation data, no realm, or a changed cultivation API reads as the first grade. */
    static int grade(Player player) {
        // Read only when a job starts, so a realm change affects the next job; the running job
        // keeps its total.
        Optional<CultivationData> data = CultivationCapability.get(player);
        if (data.isEmpty() || data.get().getRealm() == null) {
            return NatalFurnaceRules.FIRST_GRADE;
        }
        try {
            return NatalFurnaceRules.grade(data.get().getRealm().majorRank());
        } catch (LinkageError e) {
            return NatalFurnaceRules.FIRST_GRADE;
        }
    }

    // ---------------------------------------------------------------- opening

    /** Opens the furnace menu, unless the player has no furnace or it is still wounded. A
     *  wounded furnace reports the minutes left instead of opening. */
    public static void open(ServerPlayer player) {
        String ns = "teldavo_black_tech";
        NatalFurnace furnace = of(player);
        if (furnace == null) {
            player.m_5661_(Component.m_237115_("message." + ns + ".natal_furnace.none")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // World game time, the same clock the death handler sets woundedUntil from.
        long now = player.m_9236_().m_46467_();
        if (NatalFurnaceRules.wounded(now, furnace.woundedUntil)) {
            player.m_5661_(Component.m_237110_("message." + ns + ".natal_furnace.wounded",
                    MachineMenu.figure(NatalFurnaceRules.minutesLeft(now, furnace.woundedUntil)))
                            .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // The menu gets the live slots and data objects, so the menu and work act on one
        // container.
        player.m_5893_(new SimpleMenuProvider(
                (id, inv, who) -> new FurnaceMenu(id, inv, furnace.slots, furnace.data),
                Component.m_237115_("container." + ns + ".natal_furnace")));
    }

    // ---------------------------------------------------------------- working

    @SubscribeEvent
    public static void onNatalFurnaceTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick per player: only the END phase, only on the server side, and only for
        // a ServerPlayer.
        if (event.phase != TickEvent.Phase.END || !event.side.isServer()
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        NatalFurnace furnace = of(player);
        if (furnace == null) {
            return;
        }
        // A wounded furnace keeps its items but does not smelt; its job was already cleared by the
        // death handler.
        if (!NatalFurnaceRules.wounded(player.m_9236_().m_46467_(), furnace.woundedUntil)) {
            furnace.work(player);
        }
        // Save once a second so the persisted copy stays close to the live one.
        if (player.f_19797_ % 20 == 0) {
            furnace.save(player);
        }
    }

    /** One tick of smelting: a new job costs {@link NatalFurnaceRules#QI_PER_ITEM} qi up front and
     *  cooks faster with the furnace's grade; finished items go to the output slot. When there is
     *  nothing to smelt or the output cannot take the result, the job resets. */
    void work(ServerPlayer player) {
        // Matches the whole three-slot container against smelting recipes every tick, so swapping
        // the input mid-job changes what comes out while total stays as set.
        Optional<SmeltingRecipe> recipe = player.m_9236_().m_7465_()
                .m_44015_(RecipeType.f_44108_, slots, player.m_9236_());
        ItemStack made = recipe.map(r -> r.m_8043_(player.m_9236_().m_9598_()))
                .orElse(ItemStack.f_41583_);
        // No recipe or no room resets the job; qi already paid for it is not refunded, and the
        // next job pays again.
        if (made.m_41619_() || !fits(made)) {
            progress = 0;
            total = 0;
            return;
        }
        if (total <= 0) {
            Optional<CultivationData> data = CultivationCapability.get(player);
            // Leaves total at 0, so the next tick tries to pay again; nothing else changes.
            if (data.isEmpty() || !data.get().consumeQi(NatalFurnaceRules.QI_PER_ITEM)) {
                return; // no qi: the job does not start.
            }
            // Sync the spent qi to the client.
            tell(player);
            // The job's time: the recipe's cooking time cut down by the furnace's grade.
            total = NatalFurnaceRules.cookTicks(recipe.get().m_43753_(), grade(player));
            progress = 0;
        }
        // Pre-increment: with total 66 the item is made on the job's 66th tick; with total 1 it is
        // made on the tick the job starts.
        if (++progress < total) {
            return;
        }
        ItemStack out = slots.m_8020_(OUTPUT);
        if (out.m_41619_()) {
            slots.m_6836_(OUTPUT, made.m_41777_());
        } else {
            // Grows the existing stack; fits has already checked that it matches and has room.
            out.m_41769_(made.m_41613_());
        }
        // One input item per job, whatever the recipe's result count.
        slots.m_8020_(INPUT).m_41774_(1);
        // Back to idle, so the next item starts a new job and pays qi again.
        progress = 0;
        total = 0;
    }

    /**
     * An empty output always fits; otherwise the stacks must match per ItemStack.m_150942_ and the
     * sum must stay within out's m_41741_, e.g. 63 plus 1 under a limit of 64 fits, 64 plus 1 does
     * not.
     */
    boolean fits(ItemStack made) {
        ItemStack out = slots.m_8020_(OUTPUT);
        if (out.m_41619_()) {
            return true;
        }
        return ItemStack.m_150942_(out, made)
                && out.m_41613_() + made.m_41613_() <= out.m_41741_();
    }

    // ---------------------------------------------- death leaves a scar, not a furnace

    /** On the owner's death the furnace is wounded for an in-game day and its current job is
     *  lost. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onNatalFurnaceOwnerDeath(LivingDeathEvent event) {
        // Only server players count; any other entity's death is ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        NatalFurnace furnace = of(player);
        if (furnace == null) {
            return;
        }
        // The wound runs WOUNDED_TICKS from this death and replaces any earlier wound rather than
        // adding to it.
        furnace.woundedUntil = player.m_9236_().m_46467_() + NatalFurnaceRules.WOUNDED_TICKS;
        furnace.progress = 0;
        furnace.total = 0;
        // Saved now because the Clone handler copies from the old entity's persistent data, which
        // must already hold the wound.
        furnace.save(player);
        player.m_5661_(Component.m_237115_("message.teldavo_black_tech.natal_furnace.limps")
                .m_130940_(ChatFormatting.RED), false);
    }

    // ---------------------------------------------------------------- persistence

    /** Copies the furnace onto the new player entity so it survives death and respawn. */
    @SubscribeEvent
    public static void onNatalFurnaceClone(PlayerEvent.Clone event) {
        // Runs on every clone, not only after death, and copies only when the old entity holds a
        // saved furnace; LIVE is keyed by UUID, so the live instance carries on for the new
        // entity.
        CompoundTag old = event.getOriginal().getPersistentData().m_128469_("PlayerPersisted");
        if (old.m_128425_(KEY, 10)) {
            kept(event.getEntity()).m_128365_(KEY, old.m_128469_(KEY).m_6426_());
        }
    }

    @SubscribeEvent
    public static void onNatalFurnaceLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removed before saving, so the first of call after the next login reloads from the tag
        // saved here.
        NatalFurnace furnace = LIVE.remove(event.getEntity().m_20148_());
        if (furnace != null) {
            furnace.save(event.getEntity());
        }
    }

    /**
     * Sends the changed cultivation data to the client after qi is spent.
     */
    private static void tell(ServerPlayer player) {
        // Tolerates a cultivation mod whose API no longer matches.
        try {
            CapabilityEvents.syncToClient(player);
        } catch (LinkageError ignored) {
        }
    }
}
