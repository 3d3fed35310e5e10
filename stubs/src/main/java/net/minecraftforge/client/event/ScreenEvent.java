// Stand-in for Forge's `ScreenEvent` (host): only the members this mod calls.
package net.minecraftforge.client.event;

public class ScreenEvent {
    public static class Init {
        public static class Post {
        }
    }
    public static class MouseButtonPressed {
        public static class Pre {
        }
    }
    public static class Render {
        public static class Post {
        }
    }
}
