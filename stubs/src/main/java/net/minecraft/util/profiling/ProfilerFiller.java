// Stand-in for Minecraft's `ProfilerFiller` (host): only the members this mod calls.
package net.minecraft.util.profiling;

/** Records timings (nothing is recorded here). */
public interface ProfilerFiller {
    ProfilerFiller INACTIVE = new ProfilerFiller() { // host side: records nothing
    };
}
