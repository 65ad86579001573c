// Stand-in for the Hytale server: decodes a UI event payload into a page's event object through its setters.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class BuilderCodec<T> {
    private final Supplier<T> supplier;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> supplier, List<Field<T, ?>> fields) {
        this.supplier = supplier;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) { return new Builder<>(supplier); }

    /** A new object from the supplier, with each field that the payload carries set through its setter. */
    public T decode(Map<String, String> payload) {
        T value = supplier.get();
        for (Field<T, ?> field : fields) field.apply(value, payload);
        return value;
    }

    private record Field<T, F>(KeyedCodec<F> key, BiConsumer<T, F> setter) {
        void apply(T target, Map<String, String> payload) {
            String text = payload.get(key.getKey());
            if (text != null) setter.accept(target, key.getCodec().decode(text));
        }
    }

    public static class Builder<T> {
        private final Supplier<T> supplier;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> supplier) { this.supplier = supplier; }

        /** The getter serves encoding, which the stand-in never does. */
        public <F> FieldBuilder<T, F> append(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(key, setter));
        }

        public BuilderCodec<T> build() { return new BuilderCodec<>(supplier, new ArrayList<>(fields)); }
    }

    public static class FieldBuilder<T, F> {
        private final Builder<T> builder;
        private final Field<T, F> field;

        private FieldBuilder(Builder<T> builder, Field<T, F> field) {
            this.builder = builder;
            this.field = field;
        }

        public Builder<T> add() {
            builder.fields.add(field);
            return builder;
        }
    }
}
