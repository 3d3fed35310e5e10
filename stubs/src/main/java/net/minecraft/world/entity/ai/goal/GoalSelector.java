// Stand-in for Minecraft's `GoalSelector` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Keeps a mob's goals by priority (lower runs first) and runs those whose flags are free. */
public class GoalSelector {
    private final List<Entry> entries = new ArrayList<>();

    public void m_25352_(int priority, Goal goal) { // addGoal
        entries.add(new Entry(priority, goal));
        entries.sort(Comparator.comparingInt(e -> e.priority));
    }

    public void m_25363_(Goal goal) { // removeGoal
        entries.removeIf(e -> {
            if (e.goal != goal) return false;
            if (e.running) e.goal.m_8041_();
            return true;
        });
    }

    public void m_262460_() { // removeAllGoals
        for (Entry e : entries) if (e.running) e.goal.m_8041_();
        entries.clear();
    }

    public List<Goal> running() {
        List<Goal> out = new ArrayList<>();
        for (Entry e : entries) if (e.running) out.add(e.goal);
        return out;
    }

    /** Ticks the running goals: all of them, or only those that need a tick every game tick. */
    public void m_186081_(boolean all) { // tickRunningGoals
        for (Entry e : entries) if (e.running && (all || e.goal.m_183429_())) e.goal.m_8037_();
    }

    /** Stops goals that may not go on, starts goals that may start, then ticks every running one. */
    public void m_25373_() { // tick
        for (Entry e : entries) {
            if (e.running && !e.goal.m_8045_()) {
                e.running = false;
                e.goal.m_8041_();
            }
        }
        for (Entry e : entries) {
            if (e.running || !e.goal.m_8036_()) continue;
            boolean blocked = false;
            for (Entry other : entries) {
                if (other == e || !other.running) continue;
                boolean shares = other.goal.m_7684_().stream().anyMatch(e.goal.m_7684_()::contains);
                if (shares && (other.priority <= e.priority || !other.goal.m_6767_())) {
                    blocked = true;
                    break;
                }
            }
            if (blocked) continue;
            for (Entry other : entries) {
                if (other == e || !other.running) continue;
                if (other.goal.m_7684_().stream().anyMatch(e.goal.m_7684_()::contains)) {
                    other.running = false;
                    other.goal.m_8041_();
                }
            }
            e.running = true;
            e.goal.m_8056_();
        }
        m_186081_(true);
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
