// Stand-in for Mojang's brigadier `Message` (library): text shown for a command error or tooltip.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
