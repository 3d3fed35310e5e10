// Stand-in for Minecraft's `ResourceLocationException` (host): only the members this mod calls.
package net.minecraft;

/** Thrown for a malformed namespaced id. */
public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) { super(message); }
}
