// Stand-in for Forge's ForgeConfigSpec: values read from a TOML file with night-config; a missing or
// invalid value takes its default, and the file is written back with the defaults filled in.
package net.minecraftforge.common;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) { this.values = values; }

    public void load(Path file) {
        try (CommentedFileConfig toml = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build()) {
            toml.load();
            for (ConfigValue<?> value : values) {
                Object raw = toml.get(value.path);
                if (raw == null || !value.valid.test(raw)) {
                    raw = value.defaultValue.get();
                    toml.set(value.path, raw);
                }
                toml.setComment(value.path, value.comment);
                value.value = raw;
            }
            toml.save();
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * A number outside min to max falls back to the default here, whereas Forge clamps it to
         * the nearer bound.
         */
        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(List.of(path), () -> defaultValue,
                    o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path,
                Supplier<List<? extends T>> defaultValue, Predicate<Object> elementValidator) {
            // Any invalid element sends the whole list back to its default here, whereas Forge
            // drops only the invalid elements and keeps the rest.
            return add(new ConfigValue<>(path, defaultValue, o -> o instanceof List<?> l && l.stream().allMatch(elementValidator)));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() { return new ForgeConfigSpec(values); }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final Supplier<?> defaultValue;
        final Predicate<Object> valid;
        String comment;
        Object value;

        ConfigValue(List<String> path, Supplier<?> defaultValue, Predicate<Object> valid) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.valid = valid;
        }

        @SuppressWarnings("unchecked")
        public T get() { return (T) value; }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Supplier<?> defaultValue, Predicate<Object> valid) { super(path, defaultValue, valid); }

        @Override
        public Double get() { return ((Number) value).doubleValue(); }
    }
}
