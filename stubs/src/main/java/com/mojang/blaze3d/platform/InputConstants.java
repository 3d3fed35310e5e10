// Stand-in for Minecraft's `InputConstants` (host): only the members this mod calls.
package com.mojang.blaze3d.platform;

/** Input key spaces. */
public final class InputConstants {
    private InputConstants() {
    }

    /** The space a key code belongs to. */
    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        /** The key of this space with the given code. */
        public Key m_84895_(int code) { // getOrCreate
            return new Key(this, code);
        }
    }

    /** One key: its space and code. */
    public record Key(Type type, int code) {
        public int m_84873_() { // getValue
            return code;
        }

        public Type m_84868_() { // getType
            return type;
        }
    }
}
