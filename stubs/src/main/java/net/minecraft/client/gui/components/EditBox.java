// Stand-in for Minecraft's `EditBox` (host): only the members this mod calls.
package net.minecraft.client.gui.components;

public class EditBox {
}
