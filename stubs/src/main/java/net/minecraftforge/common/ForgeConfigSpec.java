// Stand-in for Forge's `ForgeConfigSpec` (host): a config's values, defaults, ranges and comments, in the order
// they were defined. The values live in a night-config CommentedConfig (a TOML file, loaded by ConfigTracker):
// correct() fills missing or invalid entries with defaults, ConfigValue.get reads the loaded file.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> levelComments;
    private volatile CommentedConfig childConfig;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> levelComments) {
        this.values = List.copyOf(values);
        this.levelComments = Collections.unmodifiableMap(new LinkedHashMap<>(levelComments));
    }

    /** Binds the loaded config (null unloads it). */
    public void acceptConfig(CommentedConfig data) {
        // Only stores data here; Forge's acceptConfig first checks the config, corrects it and
        // saves the file when it is wrong, and then calls afterReload, none of which this stub
        // does.
        childConfig = data;
    }

    public boolean isLoaded() {
        return childConfig != null;
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /** True when every value in data is present and valid. */
    public boolean isCorrect(CommentedConfig data) {
        // Checks only the defined values; Forge's check also fails when data holds entries the
        // spec does not define, which this loop never looks at.
        for (ConfigValue<?> value : values) {
            if (!value.valid(data.get(value.path))) return false;
        }
        return true;
    }

    /** Puts the default in place of every missing or invalid value and writes the comments; returns how many were fixed. */
    public int correct(CommentedConfig data) {
        // Unlike Forge, which also removes entries the spec does not define and counts them, this
        // stub leaves unknown entries in data and counts only the values it replaced.
        int fixed = 0;
        for (Map.Entry<List<String>, String> level : levelComments.entrySet()) {
            if (!(data.get(level.getKey()) instanceof CommentedConfig)) {
                data.set(level.getKey(), data.createSubConfig());
            }
            data.setComment(level.getKey(), level.getValue());
        }
        for (ConfigValue<?> value : values) {
            Object raw = data.get(value.path);
            if (!value.valid(raw)) {
                data.set(value.path, value.corrected(raw));
                fixed++;
            }
            String comment = value.fullComment();
            if (comment != null && !comment.isEmpty()) data.setComment(value.path, comment);
        }
        return fixed;
    }

    /** Writes the loaded config back to its file. */
    public void save() {
        CommentedConfig data = childConfig;
        if (data == null) throw new IllegalStateException("Cannot save config value before config is loaded.");
        if (data instanceof FileConfig file) file.save();
    }

    /** Called after the file was read again. */
    public void afterReload() {
    }

    CommentedConfig loaded() {
        CommentedConfig data = childConfig;
        if (data == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
        return data;
    }

    static List<String> split(String path) {
        return Arrays.asList(path.split("\\."));
    }

    public static class Builder {
        private final List<String> current = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private String pendingComment;

        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        /**
         * Ignores key and returns the builder unchanged; in Forge it sets the translation key of
         * the next value defined.
         */
        public Builder translation(String key) {
            return this;
        }

        /**
         * Records nothing in this stub; Forge marks the next value as needing a world restart to
         * take effect.
         */
        public Builder worldRestart() {
            return this;
        }

        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            current.addAll(path);
            if (pendingComment != null) {
                levelComments.put(List.copyOf(current), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > current.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + current.size() + " exist");
            for (int i = 0; i < count; i++) current.remove(current.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(split(path), defaultValue);
        }

        public <T> ConfigValue<T> define(List<String> path, T defaultValue) {
            Objects.requireNonNull(defaultValue, "Default value can not be null");
            Class<?> kind = defaultValue.getClass();
            return add(new ConfigValue<T>(full(path), () -> defaultValue, raw -> raw != null && kind.isInstance(raw)));
        }

        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return add(new ConfigValue<T>(full(split(path)), defaultSupplier, validator));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<T>(full(split(path)), () -> defaultValue, validator));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return define(split(path), defaultValue);
        }

        public BooleanValue define(List<String> path, boolean defaultValue) {
            return add(new BooleanValue(full(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(full(split(path)), defaultValue, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(full(split(path)), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(full(split(path)), defaultValue, min, max));
        }

        public <T> ConfigValue<T> defineInList(String path, T defaultValue, Collection<? extends T> acceptableValues) {
            return defineInList(split(path), defaultValue, acceptableValues);
        }

        public <T> ConfigValue<T> defineInList(List<String> path, T defaultValue, Collection<? extends T> acceptableValues) {
            List<T> allowed = List.copyOf(acceptableValues);
            ConfigValue<T> value = new ConfigValue<T>(full(path), () -> defaultValue, allowed::contains);
            value.extra = "Allowed Values: " + String.join(", ", allowed.stream().map(String::valueOf).toList());
            return add(value);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(split(path), () -> defaultValue, elementValidator, false);
        }

        public <T> ConfigValue<List<? extends T>> defineList(List<String> path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(path, () -> defaultValue, elementValidator, false);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return defineList(split(path), defaultSupplier, elementValidator, false);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return defineList(split(path), defaultSupplier, elementValidator, true);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return defineList(path, defaultSupplier, elementValidator, true);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(path, () -> defaultValue, elementValidator, true);
        }

        private <T> ConfigValue<List<? extends T>> defineList(List<String> path, Supplier<List<? extends T>> defaultSupplier,
                Predicate<Object> elementValidator, boolean allowEmpty) {
            Predicate<Object> valid = raw -> raw instanceof List<?> list && (allowEmpty || !list.isEmpty())
                    && list.stream().allMatch(elementValidator);
            Supplier<List<? extends T>> copy = () -> new ArrayList<>(defaultSupplier.get());
            return add(new ConfigValue<List<? extends T>>(full(path), copy, valid) {
                @Override
                @SuppressWarnings("unchecked")
                Object corrected(Object raw) {
                    // A list keeps its valid elements; anything else goes back to the default.
                    if (raw instanceof List<?> list) {
                        List<Object> kept = new ArrayList<>();
                        for (Object o : list) if (elementValidator.test(o)) kept.add(o);
                        if (allowEmpty || !kept.isEmpty()) return kept;
                    }
                    return getDefault();
                }
            });
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(full(split(path)), defaultValue));
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(values, levelComments);
            for (ConfigValue<?> value : values) value.spec = spec;
            return spec;
        }

        private List<String> full(List<String> path) {
            List<String> all = new ArrayList<>(current);
            all.addAll(path);
            return List.copyOf(all);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> held : values) {
                if (held.path.equals(value.path)) throw new IllegalArgumentException("Config value " + String.join(".", value.path) + " is defined twice");
            }
            value.comment = pendingComment;
            pendingComment = null;
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        String comment;
        String extra;
        ForgeConfigSpec spec;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        /** The value in the loaded file; throws IllegalStateException before the file is loaded. */
        @Override
        public T get() {
            if (spec == null) throw new IllegalStateException("Cannot get config value before spec is built");
            Object raw = spec.loaded().get(path);
            return raw == null ? getDefault() : convert(raw);
        }

        public void set(T value) {
            if (spec == null) throw new IllegalStateException("Cannot set config value before spec is built");
            spec.loaded().set(path, store(value));
        }

        /** Writes the whole config file. */
        public void save() {
            if (spec == null) throw new IllegalStateException("Cannot save config value before spec is built");
            spec.save();
        }

        /**
         * Empty because get reads the loaded config on each call and keeps nothing to clear;
         * Forge's ConfigValue caches the value it read, and this method drops that cache.
         */
        public void clearCache() {
        }

        boolean valid(Object raw) {
            return raw != null && validator.test(raw);
        }

        Object corrected(Object raw) {
            return store(getDefault());
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        Object store(T value) {
            return value;
        }

        String fullComment() {
            if (comment == null) return extra;
            return extra == null ? comment : comment + "\n" + extra;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, () -> defaultValue, raw -> raw instanceof Boolean
                    || raw instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")));
        }

        @Override
        Boolean convert(Object raw) {
            return raw instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(raw));
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, () -> defaultValue, raw -> raw instanceof Number n && isWhole(n)
                    && n.longValue() >= min && n.longValue() <= max);
            extra = "Range: " + min + " ~ " + max;
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, long defaultValue, long min, long max) {
            super(path, () -> defaultValue, raw -> raw instanceof Number n && isWhole(n)
                    && n.longValue() >= min && n.longValue() <= max);
            extra = "Range: " + min + " ~ " + max;
        }

        @Override
        Long convert(Object raw) {
            return ((Number) raw).longValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, () -> defaultValue, raw -> raw instanceof Number n
                    && n.doubleValue() >= min && n.doubleValue() <= max);
            extra = "Range: " + min + " ~ " + max;
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    public static class EnumValue<V extends Enum<V>> extends ConfigValue<V> {
        private final Class<V> type;

        EnumValue(List<String> path, V defaultValue) {
            super(path, () -> defaultValue, raw -> named(defaultValue.getDeclaringClass(), raw) != null);
            this.type = defaultValue.getDeclaringClass();
            extra = "Allowed Values: " + String.join(", ", Arrays.stream(type.getEnumConstants()).map(Enum::name).toList());
        }

        @Override
        V convert(Object raw) {
            V found = named(type, raw);
            return found == null ? getDefault() : found;
        }

        @Override
        Object store(V value) {
            return value.name();
        }

        private static <V extends Enum<V>> V named(Class<V> type, Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            if (!(raw instanceof String s)) return null;
            for (V v : type.getEnumConstants()) {
                if (v.name().equalsIgnoreCase(s.trim().toUpperCase(Locale.ROOT))) return v;
            }
            return null;
        }
    }

    private static boolean isWhole(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte
                || n.doubleValue() == Math.rint(n.doubleValue());
    }
}
