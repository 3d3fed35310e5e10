// Stand-in for Forge's `DistExecutor` (host): only the members this mod calls.
package net.minecraftforge.fml;

public class DistExecutor {
}
