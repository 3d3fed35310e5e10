// Stand-in for Minecraft's `KeyMapping` (host): only the members this mod calls.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.KeyConflictContext;

/**
 * A named key binding. The host presses it (press/release, or by key code through
 * {@link #m_90835_}); each press queues one click that consumeClick takes.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final KeyConflictContext context;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, null, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, null, type, keyCode, category);
    }

    /** Forge: a binding active in a conflict context. */
    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.context = context;
        this.defaultKey = type.m_84895_(keyCode);
        this.key = defaultKey;
        ALL.put(name, this);
    }

    public String m_90860_() { return name; } // getName

    public String m_90858_() { return category; } // getCategory

    public InputConstants.Key m_90861_() { return defaultKey; } // getDefaultKey

    public InputConstants.Key getKey() { return key; } // Forge

    public void m_90848_(InputConstants.Key key) { this.key = key; } // setKey

    public KeyConflictContext getKeyConflictContext() { return context; } // Forge

    /** Takes one queued click; false when none is left. */
    public boolean m_90859_() { // consumeClick
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean m_90857_() { return down; } // isDown

    public void m_7249_(boolean down) { this.down = down; } // setDown

    /** Whether this binding and the other are on the same key. */
    public boolean m_90850_(KeyMapping other) { // same
        return key.equals(other.key);
    }

    /** Whether a key event with this key code (or scan code) is this binding's key. */
    public boolean m_90832_(int keyCode, int scanCode) { // matches
        if (keyCode == -1) {
            return key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scanCode;
        }
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode;
    }

    /** Host: the key goes down: one click is queued. */
    public void press() {
        down = true;
        clickCount++;
    }

    /** Host: the key comes up. */
    public void release() {
        down = false;
    }

    /** Host: a key event for this key (down or up) goes to every binding on that key. */
    public static void m_90835_(InputConstants.Key key, boolean down) { // set
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.equals(key)) {
                if (down) mapping.press(); else mapping.release();
            }
        }
    }

    /** Every binding made so far, by name. */
    public static Map<String, KeyMapping> all() {
        return java.util.Collections.unmodifiableMap(ALL);
    }

    @Override
    public int compareTo(KeyMapping other) {
        int byCategory = category.compareTo(other.category);
        return byCategory != 0 ? byCategory : name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return "KeyMapping[" + name + "]";
    }
}
