/*
 * Keeps a per-level saved roster of beasts hit by tracker darts and turns it into chat lines. A
 * strike goes through track, which creates the data on first use, merges in a sighting and stamps
 * the beast with the mark. A level tick refreshes live beasts' records once every 20 ticks, and a
 * death event freezes the record of a marked beast as fallen. Readers use of, which only looks the
 * data up and hands out a copy, and line and tell turn records into text. Every writer replaces
 * the list and then marks the data dirty so it is written with the level.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * Every beast struck by a tracker dart, saved per level. A struck beast carries a persistent mark
 * so its record can be updated when it falls; a fallen beast stays on the list, marked as fallen.
 */
public final class TrackedBeasts extends SavedData {
    /**
     * Key of the saved data in the level's data storage; every lookup here uses it, so changing it
     * leaves saved rosters behind.
     */
    static final String NAME = "teldavo_black_tech_tracked_beasts";
    /** Stamped on a beast when its dart strikes, so its death can be recorded. */
    static final String MARK = "teldavo_black_tech_tracked";
    private static final String TAG_BEASTS = "Beasts";

    /** One tracked beast: who it was, its realm, its health, and where and when it was last seen. */
    public record Beast(UUID id, String name, String realm, float health, float most,
            double x, double y, double z, long seen, boolean fallen) {
        /**
         * Writes each field under a fixed key; load reads the same keys, so the two must change
         * together.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", id);
            tag.m_128359_("Name", name);
            tag.m_128359_("Realm", realm);
            tag.m_128350_("Health", health);
            tag.m_128350_("Most", most);
            tag.m_128347_("X", x);
            tag.m_128347_("Y", y);
            tag.m_128347_("Z", z);
            tag.m_128356_("Seen", seen);
            tag.m_128379_("Fallen", fallen);
            return tag;
        }

        static Beast load(CompoundTag tag) {
            // A record without an id is dropped, since the id is how the roster, the death handler
            // and receivers find a beast; any other missing field reads back as the tag's default.
            if (!tag.m_128403_("Id")) {
                return null;
            }
            return new Beast(tag.m_128342_("Id"), tag.m_128461_("Name"), tag.m_128461_("Realm"),
                    tag.m_128457_("Health"), tag.m_128457_("Most"),
                    tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"),
                    tag.m_128454_("Seen"), tag.m_128471_("Fallen"));
        }
    }

    /**
     * The roster; the handlers replace it with a new list rather than change it in place, and of
     * hands out only a copy.
     */
    private List<Beast> beasts = new ArrayList<>();

    /**
     * Reader for both the plain and the creating lookup; records load in saved order.
     */
    static TrackedBeasts load(CompoundTag tag) {
        TrackedBeasts out = new TrackedBeasts();
        // 10 is the compound tag type.
        net.minecraft.nbt.ListTag list = tag.m_128437_(TAG_BEASTS, 10);
        for (int i = 0; i < list.size(); i++) {
            Beast one = Beast.load(list.m_128728_(i));
            if (one != null) {
                out.beasts.add(one);
            }
        }
        // The loaded roster goes through the same rule as a new sighting, with nothing to add.
        out.beasts = SensorRules.tracked(out.beasts, null, Beast::id);
        return out;
    }

    /**
     * Writes the whole roster under TAG_BEASTS, in list order, whenever the data has been marked
     * dirty.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (Beast one : beasts) {
            list.add(one.save());
        }
        tag.m_128365_(TAG_BEASTS, list);
        return tag;
    }

    /** Every remembered beast in a level, empty when none has been marked yet. */
    public static List<Beast> of(ServerLevel level) {
        // This lookup may return null, as checked below, so reading never creates the data.
        TrackedBeasts data = level.m_8895_().m_164858_(TrackedBeasts::load, NAME);
        return data == null ? List.of() : List.copyOf(data.beasts);
    }

    /**
     * Record a beast a dart has struck, and mark it.
     *
     * @param beast  the struck beast
     * @param thrower the dart's owner; told of the strike when it is a player
     */
    static void track(ServerLevel level, LivingEntity beast, Entity thrower) {
        // The creating lookup: the first strike in a level makes the roster.
        TrackedBeasts data = level.m_8895_()
                .m_164861_(TrackedBeasts::load, TrackedBeasts::new, NAME);
        // The snapshot is taken at the level's game time, so seen holds the tick of the strike.
        Beast seen = sighting(beast, level.m_46467_());
        // The roster is kept by id, with the new sighting added.
        data.beasts = SensorRules.tracked(data.beasts, seen, Beast::id);
        // Without marking dirty, the new record would not be saved.
        data.m_77762_();
        // The mark lives in the beast's persistent data, so it outlasts the dart;
        // onTrackedBeastFalls acts only on beasts that carry it.
        beast.getPersistentData().m_128379_(MARK, true);
        if (thrower instanceof Player player) {
            // The count told is the roster size after the new sighting is merged in.
            player.m_5661_(Component.m_237110_("message.teldavo_black_tech.tracker_dart.struck",
                    beast.m_7755_(), realmName(seen.realm()), MachineMenu.figure(data.beasts.size()),
                    MachineMenu.figure(20L))
                    .m_130940_(ChatFormatting.AQUA), true);
        }
    }

    /**
     * A fresh record of a living beast: its name as serialized component text, its realm, current
     * and maximum health, position and the given tick, never fallen.
     */
    private static Beast sighting(LivingEntity beast, long now) {
        Vec3 at = beast.m_20182_();
        return new Beast(beast.m_20148_(), Component.Serializer.m_130703_(beast.m_7755_()),
                realm(beast), beast.m_21223_(), beast.m_21233_(),
                at.f_82479_, at.f_82480_, at.f_82481_, now, false);
    }

    /** The beast's realm name, or empty when it has none or it cannot be read. Never throws. */
    static String realm(LivingEntity beast) {
        // Once the cultivation classes fail to link, every later call returns empty at once.
        if (realmsGone) {
            return "";
        }
        try {
            return BeastCapability.get(beast)
                    .map(data -> data.getRealm() == null ? "" : data.getRealm().name())
                    .orElse("");
        } catch (LinkageError changed) {
            // The cultivation classes no longer link; stop asking them.
            realmsGone = true;
            return "";
        } catch (RuntimeException unread) {
            // Any other failure reading the capability counts as no realm for this call only,
            // without stopping later reads.
            return "";
        }
    }

    /** Set once the cultivation classes failed to link, so they are not called again. */
    private static volatile boolean realmsGone;

    /** The realm's display name, its saved name when that cannot be resolved. Never throws. */
    static Component realmName(String realm) {
        // A null or empty saved realm shows the no-realm text.
        if (realm != null && !realm.isEmpty()) {
            if (!realmsGone) {
                try {
                    // valueOf throws for a name this build's Realm does not define; that lands in
                    // the empty catch and falls through to the literal name below.
                    return Realm.valueOf(realm).displayName();
                } catch (LinkageError changed) {
                    // The flag is shared with realm, so a link failure here also stops realm
                    // reads.
                    realmsGone = true;
                } catch (RuntimeException unknown) {
                    // A value this build does not know: show what it was.
                }
            }
            return Component.m_237113_(realm);
        }
        return Component.m_237115_("message.teldavo_black_tech.tracker.no_realm");
    }

    /** The saved name as a component, or a placeholder when it cannot be read. Never throws. */
    static Component beastName(Beast beast) {
        try {
            // Parses the text written by sighting; both a null result and a parse failure give the
            // placeholder.
            Component name = Component.Serializer.m_130701_(beast.name());
            if (name != null) {
                return name;
            }
        } catch (RuntimeException unreadable) {
            // An unreadable name falls back to the placeholder below.
        }
        return Component.m_237115_("message.teldavo_black_tech.tracker.unnamed");
    }

    public static void onRefreshTrackedBeasts(TickEvent.LevelTickEvent event) {
        // Runs once per level tick, at its end, and on a server level only.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        long now = level.m_46467_();
        // Refreshes only on ticks whose game time is a multiple of 20.
        if (now % 20L != 0L) {
            return;
        }
        // Levels where no beast has ever been struck are skipped without creating data.
        TrackedBeasts data = level.m_8895_().m_164858_(TrackedBeasts::load, NAME);
        if (data == null || data.beasts.isEmpty()) {
            return;
        }
        List<Beast> after = new ArrayList<>(data.beasts.size());
        for (Beast one : data.beasts) {
            // Fallen beasts are not looked up again, so their death record stays fixed.
            Entity found = one.fallen() ? null : level.m_8791_(one.id());
            // A beast found alive gets a new sighting at this tick; one not found or not alive
            // keeps its old record, which is why a record's seen tick can lag behind.
            after.add(found instanceof LivingEntity living && living.m_6084_()
                    ? sighting(living, now)
                    : one);
        }
        // Order and length are kept: one record goes out for each one that came in.
        data.beasts = after;
        data.m_77762_();
    }

    /** Keep a struck beast's record when it falls, with its health set to zero. */
    public static void onTrackedBeastFalls(LivingDeathEvent event) {
        LivingEntity one = event.getEntity();
        // Only beasts on a server level that carry the mark from track are handled; others die
        // unrecorded.
        if (!(one.m_9236_() instanceof ServerLevel level)
                || !one.getPersistentData().m_128471_(MARK)) {
            return;
        }
        TrackedBeasts data = level.m_8895_().m_164858_(TrackedBeasts::load, NAME);
        if (data == null) {
            return;
        }
        List<Beast> after = new ArrayList<>(data.beasts.size());
        for (Beast beast : data.beasts) {
            // Every record with this beast's id is rewritten; if none matches, the list is copied
            // unchanged but still marked dirty.
            if (!beast.id().equals(one.m_20148_())) {
                after.add(beast);
                continue;
            }
            Vec3 at = one.m_20182_();
            // Name, realm and maximum health are kept; health drops to zero, position and seen
            // become the place and tick of death, and fallen is set, which stops the tick refresh.
            after.add(new Beast(beast.id(), beast.name(), beast.realm(), 0.0F, beast.most(),
                    at.f_82479_, at.f_82480_, at.f_82481_, level.m_46467_(), true));
        }
        data.beasts = after;
        data.m_77762_();
    }

    /** One beast, as a single line in the tracker's own words. */
    static Component line(Beast beast, Vec3 from, long now) {
        String ns = "teldavo_black_tech";
        // Offsets run from the given point to the beast's last known position, so distance and
        // compass are as of that sighting.
        double dx = beast.x() - from.f_82479_;
        double dy = beast.y() - from.f_82480_;
        double dz = beast.z() - from.f_82481_;
        // Compass direction from the given point to the beast.
        Component point = Component.m_237115_(
                "sensor." + ns + ".compass." + SensorRules.COMPASS[SensorRules.compass(dx, dz)]);
        Component health = Component.m_237110_("message." + ns + ".beast_scanner.health",
                MachineMenu.figure(BeastScanRules.health(beast.health())),
                MachineMenu.figure(BeastScanRules.health(beast.most())));
        // Fallen, in sight, or how long ago it was last seen.
        Component sight;
        // Fallen is checked first, so inSight is asked only about living records and is given
        // false for its fallen flag.
        if (beast.fallen()) {
            sight = Component.m_237115_("message." + ns + ".tracker.fallen");
        } else if (SensorRules.inSight(beast.seen(), now, false)) {
            sight = Component.m_237115_("message." + ns + ".tracker.in_sight");
        } else {
            // The elapsed ticks pick both the unit key from SensorRules.AGO and the number shown
            // with it.
            sight = Component.m_237110_("message." + ns + ".tracker.seen."
                            + SensorRules.AGO[SensorRules.agoUnit(now - beast.seen())],
                    MachineMenu.figure(SensorRules.agoFigure(now - beast.seen())));
        }
        return Component.m_237110_("message." + ns + ".tracker.line",
                beastName(beast), realmName(beast.realm()), health,
                MachineMenu.figure(SensorRules.blocksAway(dx, dy, dz)), point, sight);
    }

    /** Tell a player every tracked beast, one line each, in reverse list order. */
    static void tell(Player player, ServerLevel level, Vec3 from) {
        String ns = "teldavo_black_tech";
        // A level with no saved roster reads as empty here and gets the none message.
        List<Beast> beasts = of(level);
        if (beasts.isEmpty()) {
            player.m_5661_(Component.m_237115_("message." + ns + ".tracker.none")
                    .m_130940_(ChatFormatting.GRAY), false);
            return;
        }
        player.m_5661_(Component.m_237110_("message." + ns + ".tracker.list",
                        MachineMenu.figure(beasts.size()), MachineMenu.figure(20L))
                .m_130940_(ChatFormatting.AQUA), false);
        long now = level.m_46467_();
        // The last record in the list is told first.
        for (int i = beasts.size() - 1; i >= 0; i--) {
            // The copy gives a mutable component that can take the gray style.
            player.m_5661_(line(beasts.get(i), from, now).m_6881_()
                    .m_130940_(ChatFormatting.GRAY), false);
        }
    }
}
