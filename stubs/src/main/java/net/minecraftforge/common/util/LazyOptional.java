// Stand-in for Forge's `LazyOptional` (host): a capability value made on first use, that can be invalidated.
package net.minecraftforge.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final NonNullSupplier<T> supplier;
    private T resolved;
    private boolean isValid = true;
    private final List<NonNullConsumer<LazyOptional<T>>> listeners = new ArrayList<>();

    private LazyOptional(NonNullSupplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(NonNullSupplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    /** The same holder seen as another type (the caller knows the value fits). */
    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    private synchronized T value() {
        if (!isValid || supplier == null) return null;
        if (resolved == null) {
            // A supplier that gives null fails here with NullPointerException, unlike Forge, which
            // throws IllegalStateException.
            resolved = Objects.requireNonNull(supplier.get(), "LazyOptional supplier gave null");
        }
        return resolved;
    }

    public boolean isPresent() {
        return supplier != null && isValid;
    }

    public void ifPresent(NonNullConsumer<? super T> consumer) {
        T value = value();
        if (value != null) consumer.accept(value);
    }

    public <U> LazyOptional<U> lazyMap(NonNullFunction<? super T, ? extends U> mapper) {
        return isPresent() ? of(() -> mapper.apply(value())) : empty();
    }

    public <U> Optional<U> map(NonNullFunction<? super T, ? extends U> mapper) {
        T value = value();
        return value == null ? Optional.empty() : Optional.ofNullable(mapper.apply(value));
    }

    public Optional<T> filter(NonNullPredicate<? super T> predicate) {
        T value = value();
        return value != null && predicate.test(value) ? Optional.of(value) : Optional.empty();
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(value());
    }

    public T orElse(T other) {
        T value = value();
        return value != null ? value : other;
    }

    public T orElseGet(NonNullSupplier<? extends T> other) {
        T value = value();
        return value != null ? value : other.get();
    }

    public <X extends Throwable> T orElseThrow(NonNullSupplier<? extends X> exceptionSupplier) throws X {
        T value = value();
        if (value != null) return value;
        throw exceptionSupplier.get();
    }

    public T orElseThrow() {
        T value = value();
        if (value != null) return value;
        throw new IllegalStateException("LazyOptional is empty or was invalidated");
    }

    /** Called once this holder is invalidated. */
    public void addListener(NonNullConsumer<LazyOptional<T>> listener) {
        if (isPresent()) {
            synchronized (this) {
                listeners.add(listener);
            }
        } else {
            listener.accept(this);
        }
    }

    public void invalidate() {
        List<NonNullConsumer<LazyOptional<T>>> told;
        synchronized (this) {
            if (!isValid || supplier == null) return;
            isValid = false;
            resolved = null;
            told = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (NonNullConsumer<LazyOptional<T>> l : told) l.accept(this);
    }

    @Override
    public String toString() {
        return isPresent() ? "LazyOptional[present]" : "LazyOptional.empty";
    }

    /**
     * Declared nested here in this stub, unlike Forge, where NonNullPredicate is its own interface
     * in this package.
     */
    @FunctionalInterface
    public interface NonNullPredicate<T> extends Predicate<T> {
    }
}
