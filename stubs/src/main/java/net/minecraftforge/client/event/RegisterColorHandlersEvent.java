// Stand-in for Forge's `RegisterColorHandlersEvent` (host): only the members this mod calls.
package net.minecraftforge.client.event;

public class RegisterColorHandlersEvent {
    public static class Block {
    }
    public static class Item {
    }
}
