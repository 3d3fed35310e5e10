// Stand-in for Minecraft's `SharedSuggestionProvider` (host): only the members this mod calls.
package net.minecraft.commands;

public class SharedSuggestionProvider {
}
