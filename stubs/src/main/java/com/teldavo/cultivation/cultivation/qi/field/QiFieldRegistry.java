// Replacement for the cultivation mod's `QiFieldRegistry`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.qi.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** The qi field effects of one level; effects add themselves when they start and leave when they stop. */
public final class QiFieldRegistry {
    private static final Map<ServerLevel, QiFieldRegistry> LEVELS = new WeakHashMap<>();

    private final List<IQiFieldEffect> fields = new ArrayList<>();

    private QiFieldRegistry() {
    }

    /** The registry of this level. */
    public static synchronized QiFieldRegistry of(ServerLevel level) {
        return LEVELS.computeIfAbsent(level, l -> new QiFieldRegistry());
    }

    public synchronized void add(IQiFieldEffect field) {
        if (!fields.contains(field)) fields.add(field);
    }

    public synchronized void remove(IQiFieldEffect field) {
        fields.remove(field);
    }

    /** The running effects that reach this position, in the order they were added. */
    public synchronized List<IQiFieldEffect> activeFieldsAt(BlockPos pos) {
        List<IQiFieldEffect> out = new ArrayList<>();
        for (IQiFieldEffect field : fields) {
            if (field.isFieldActive() && field.affects(pos)) out.add(field);
        }
        return out;
    }
}
