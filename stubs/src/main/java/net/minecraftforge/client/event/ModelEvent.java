// Stand-in for Forge's `ModelEvent` (host): only the members this mod calls.
package net.minecraftforge.client.event;

public class ModelEvent {
    public static class ModifyBakingResult {
    }
    public static class RegisterAdditional {
    }
}
