// Stand-in for Forge's `ToolActions` (host): only the members this mod calls.
package net.minecraftforge.common;

public class ToolActions {
}
