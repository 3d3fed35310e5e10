// Stand-in for Minecraft's `SoundManager` (host): only the members this mod calls.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Keeps the sounds that are playing. Nothing is heard: a played sound is active until it stops
 * (a ticked sound stops itself; a one-shot sound ends at the next tick). Only the sound events a
 * `sounds.json` names exist; a sound of any other event plays nothing.
 */
public class SoundManager {
    private final Map<ResourceLocation, WeighedSoundEvents> events = new HashMap<>();
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> played = new ArrayList<>();
    private UnaryOperator<SoundInstance> beforePlay = UnaryOperator.identity();

    /** Host: what the host does with each sound before it plays (Forge posts PlaySoundEvent); null drops the sound. */
    public void setBeforePlay(UnaryOperator<SoundInstance> hook) {
        this.beforePlay = hook == null ? UnaryOperator.identity() : hook;
    }

    /** Host, at resource load: the events each namespace's `assets/<ns>/sounds.json` names, with their sound files. */
    public void load(ResourceManager resources) {
        events.clear();
        for (String ns : resources.m_7187_()) {
            Optional<Resource> file = resources.m_213713_(new ResourceLocation(ns, "sounds.json"));
            if (file.isEmpty()) continue;
            try (Reader reader = file.get().m_215508_()) {
                for (Map.Entry<String, JsonElement> named : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                    WeighedSoundEvents event = new WeighedSoundEvents(new ResourceLocation(ns, named.getKey()));
                    for (JsonElement entry : named.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                        String name = entry.isJsonObject() ? entry.getAsJsonObject().get("name").getAsString() : entry.getAsString();
                        event.m_120451_(new Sound(name.contains(":") ? new ResourceLocation(name) : new ResourceLocation(ns, name), 1.0F, 1.0F, false));
                    }
                    events.put(event.location(), event);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public WeighedSoundEvents m_120384_(ResourceLocation location) { // getSoundEvent: null when no sounds.json names it
        return events.get(location);
    }

    /** Plays a sound: the host's hook may replace or drop it; then it is active, if a sounds.json names its event. */
    public void m_120367_(SoundInstance sound) { // play
        if (sound == null) return;
        SoundInstance heard = beforePlay.apply(sound);
        if (heard == null || !heard.m_7767_()) return;
        if (heard.m_6775_(this) == null) return;
        playing.add(heard);
        played.add(heard);
    }

    public void m_120372_(SoundInstance sound, int delay) { // playDelayed
        m_120367_(sound);
    }

    /** Whether the sound (or the sound that replaced it at play) is still playing. */
    public boolean m_120403_(SoundInstance sound) { // isActive
        return playing.contains(sound);
    }

    public void m_120399_(SoundInstance sound) { // stop
        playing.remove(sound);
    }

    public void m_120407_() { // stop all
        playing.clear();
    }

    /** Host, once per client tick: ticks the ticked sounds, drops stopped and one-shot sounds. */
    public void m_120389_(boolean paused) { // tick
        if (paused) return;
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance ticked) {
                ticked.m_7788_();
                if (ticked.m_7801_()) playing.remove(sound);
            } else if (!sound.m_7775_()) {
                playing.remove(sound);
            }
        }
    }

    /** The sounds playing now. */
    public List<SoundInstance> playing() {
        return List.copyOf(playing);
    }

    /** Every sound played so far, in order. */
    public List<SoundInstance> played() {
        return List.copyOf(played);
    }
}
