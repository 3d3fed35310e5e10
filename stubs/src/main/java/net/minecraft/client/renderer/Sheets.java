// Stand-in for Minecraft's `Sheets` (host): only the members this mod calls.
package net.minecraft.client.renderer;

public class Sheets {
}
