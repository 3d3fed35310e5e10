// Stand-in for Mojang's DataFixerUpper `Codec` (library): turns a value into data of any DynamicOps format and back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public interface Codec<A> {
    /** Writes the value as data of the ops' format. */
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    /** Reads a value from data of the ops' format. */
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<String> STRING = of((ops, v) -> ops.createString(v), (ops, t) -> ops.getStringValue(t), "String");
    Codec<Integer> INT = of((ops, v) -> ops.createInt(v), (ops, t) -> ops.getNumberValue(t).map(Number::intValue), "Int");
    Codec<Long> LONG = of((ops, v) -> ops.createLong(v), (ops, t) -> ops.getNumberValue(t).map(Number::longValue), "Long");
    Codec<Float> FLOAT = of((ops, v) -> ops.createFloat(v), (ops, t) -> ops.getNumberValue(t).map(Number::floatValue), "Float");
    Codec<Double> DOUBLE = of((ops, v) -> ops.createDouble(v), (ops, t) -> ops.getNumberValue(t).map(Number::doubleValue), "Double");
    Codec<Boolean> BOOL = of((ops, v) -> ops.createBoolean(v), (ops, t) -> ops.getBooleanValue(t), "Bool");

    /** A codec from two plain functions (used for the primitive codecs above). */
    static <A> Codec<A> of(Writer<A> writer, Reader<A> reader, String name) {
        return new Codec<A>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return DataResult.success((T) writer.write((DynamicOps<Object>) ops, input));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return reader.read((DynamicOps<Object>) ops, input);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    /**
     * At the first element that fails, either way stops and returns only that element's error with
     * no partial result. DataFixerUpper's list codec goes on through the list and keeps what did
     * work as a partial result.
     */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<List<A>>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> one = element.encodeStart(ops, a);
                    if (one.isError()) return DataResult.error(() -> one.error().get().message());
                    out.add(one.result().orElse(ops.empty()));
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(list -> {
                    List<A> out = new ArrayList<>();
                    for (T t : list) {
                        DataResult<A> one = element.parse(ops, t);
                        if (one.isError()) return DataResult.error(() -> one.error().get().message());
                        out.add(one.result().orElse(null));
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<S>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return self.encodeStart(ops, from.apply(input));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).map(to);
            }
        };
    }

    /** The value under one key of a map. */
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    /** Writes a value with ops of any data type (seen as Object). */
    @FunctionalInterface
    interface Writer<A> {
        Object write(DynamicOps<Object> ops, A value);
    }

    @FunctionalInterface
    interface Reader<A> {
        DataResult<A> read(DynamicOps<Object> ops, Object input);
    }
}
