// Stand-in for Minecraft's `ContainerLevelAccess` (host): only the members this mod calls.
package net.minecraft.world.inventory;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Where a menu's block is (level and position), or nowhere. */
public interface ContainerLevelAccess {
    ContainerLevelAccess f_39287_ = new ContainerLevelAccess() { // NULL
        @Override
        public <T> Optional<T> m_6721_(BiFunction<Level, BlockPos, T> use) { return Optional.empty(); }
    };

    static ContainerLevelAccess m_39289_(Level level, BlockPos pos) { // create
        return new ContainerLevelAccess() {
            @Override
            public <T> Optional<T> m_6721_(BiFunction<Level, BlockPos, T> use) { return Optional.ofNullable(use.apply(level, pos)); }
        };
    }

    <T> Optional<T> m_6721_(BiFunction<Level, BlockPos, T> use); // evaluate

    default <T> T m_39299_(BiFunction<Level, BlockPos, T> use, T otherwise) { // evaluate(use, default)
        return m_6721_(use).orElse(otherwise);
    }

    default void m_39292_(BiConsumer<Level, BlockPos> use) { // execute
        m_6721_((level, pos) -> {
            use.accept(level, pos);
            return Optional.empty();
        });
    }
}
