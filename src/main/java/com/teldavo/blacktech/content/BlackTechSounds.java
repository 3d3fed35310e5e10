/*
 * Registers the mod's sound events under its namespace, each with a resource location equal to its
 * registry name. Sixteen machine voices each get a start, loop and stop clip, gathered into an
 * unmodifiable map that hum resolves through SoundRules. Door, battlesuit and interface sounds are
 * plain fields, and the four music disc sounds are also listed in RECORDS so that record can look
 * one up by id. Nothing takes effect until register attaches SOUNDS to the mod event bus.
 */
package com.teldavo.blacktech.content;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Every sound event this mod registers: the machine hums, the interaction sounds, and the
 * music disc records.
 */
public final class BlackTechSounds {

    /**
     * Declared first because static initialisers run in text order and every sound call below
     * registers into it.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "teldavo_black_tech");

    /**
     * A machine's three-clip hum: start, looping middle, stop. Which one a machine gets is
     * decided by {@link #hum}.
     */
    public record Hum(RegistryObject<SoundEvent> start, RegistryObject<SoundEvent> loop,
                      RegistryObject<SoundEvent> stop) {
    }

    /** The names that have their own start, loop and stop hum clips. */
    public static final List<String> HUMMING = List.of(
            "unwinder", "condenser", "sun_gatherer", "void_gatherer",
            "spirit_grinder", "spirit_stone_generator", "qi_battery", "energy_relay",
            "electric_spirit_furnace", "spirit_turbine", "qi_boiler", "heavenly_condenser",
            "heavenly_teleporter", "star_forge", "celestial_focus", "qi_relay");

    /**
     * Registers the name and returns its handle; the supplier builds the event only when the
     * registry fires, using the same name for the resource location.
     */
    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(new ResourceLocation("teldavo_black_tech", name)));
    }

    /**
     * Set once by the static block below and not changed afterwards.
     */
    private static final Map<String, Hum> HUMS;

    static {
        // LinkedHashMap keeps the HUMMING order. HUMMING must be declared above this block, or the
        // loop would read a list that is still null.
        Map<String, Hum> hums = new LinkedHashMap<>();
        // For example, "unwinder" registers unwinder_start, unwinder_loop and unwinder_stop, so
        // sixteen voices give 48 events.
        for (String voice : HUMMING) {
            hums.put(voice, new Hum(
                    sound(voice + "_start"),
                    sound(voice + "_loop"),
                    sound(voice + "_stop")));
        }
        HUMS = Collections.unmodifiableMap(hums);
    }

    /**
     * The hum a machine plays, picked by {@link SoundRules} from the machine's voice, or null
     * if it has none.
     */
    public static Hum hum(String machine) {
        // voiceOf maps the machine name to a voice, and humFor picks one of the HUMMING names or
        // null. A null pick returns null without touching HUMS; any other pick is looked up there.
        String voice = SoundRules.humFor(SoundRules.voiceOf(machine), HUMMING);
        return voice == null ? null : HUMS.get(voice);
    }

    public static final RegistryObject<SoundEvent> WINDOW_CLICK = sound("window_click");
    public static final RegistryObject<SoundEvent> MACHINE_FULL = sound("machine_full");

    public static final RegistryObject<SoundEvent> SLIDING_DOOR_OPEN = sound("sliding_door_open");
    public static final RegistryObject<SoundEvent> SLIDING_DOOR_CLOSE = sound("sliding_door_close");
    public static final RegistryObject<SoundEvent> POWERED_SLIDING_DOOR_OPEN = sound("powered_sliding_door_open");
    public static final RegistryObject<SoundEvent> POWERED_SLIDING_DOOR_CLOSE = sound("powered_sliding_door_close");
    public static final RegistryObject<SoundEvent> PNEUMATIC_DOOR_OPEN = sound("pneumatic_door_open");
    public static final RegistryObject<SoundEvent> PNEUMATIC_DOOR_CLOSE = sound("pneumatic_door_close");
    public static final RegistryObject<SoundEvent> POWERED_DOOR_REFUSED = sound("powered_door_refused");

    public static final RegistryObject<SoundEvent> BATTLESUIT_BAY_OPEN = sound("battlesuit_bay_open");
    public static final RegistryObject<SoundEvent> BATTLESUIT_BAY_CLOSE = sound("battlesuit_bay_close");
    public static final RegistryObject<SoundEvent> BATTLESUIT_SUIT_UP = sound("battlesuit_suit_up");

    public static final RegistryObject<SoundEvent> CIRCUIT_DAWN = sound("music_disc_circuit_dawn");
    public static final RegistryObject<SoundEvent> QI_CURRENT = sound("music_disc_qi_current");
    public static final RegistryObject<SoundEvent> BLACK_SUN = sound("music_disc_black_sun");
    public static final RegistryObject<SoundEvent> COLD_FUSION = sound("music_disc_cold_fusion");

    /**
     * record searches only these four, so a disc sound added above must also be listed here.
     */
    public static final List<RegistryObject<SoundEvent>> RECORDS =
            List.of(CIRCUIT_DAWN, QI_CURRENT, BLACK_SUN, COLD_FUSION);

    /**
     * The record sound with the given id, or null if there is none or it is not registered yet.
     */
    public static SoundEvent record(net.minecraft.resources.ResourceLocation id) {
        // A null id returns null at once instead of reaching equals.
        if (id == null) return null;
        for (var r : RECORDS) {
            // Both the id and registration must hold; a matching id asked for before the sound
            // registry fires still falls through to null.
            if (r.getId().equals(id) && r.isPresent()) return r.get();
        }
        return null;
    }

    private BlackTechSounds() {}

    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }
}
