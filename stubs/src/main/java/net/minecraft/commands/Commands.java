// Stand-in for Minecraft's `Commands` (host): only the members this mod calls.
package net.minecraft.commands;

public class Commands {
}
