// Stand-in for Forge's `LogicalSide` (host): only the members this mod calls.
package net.minecraftforge.fml;

public class LogicalSide {
}
