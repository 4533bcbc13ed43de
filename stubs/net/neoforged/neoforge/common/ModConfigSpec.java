package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.Config;

/**
 * Stand-in for NeoForge's ModConfigSpec: typed settings under dotted keys, each reading its
 * default until a config file is loaded.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /**
     * Takes each value from the config, corrected by its rule, and puts the corrected value back.
     */
    public void correct(Config config) {
        values.forEach(value -> value.load(config));
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), defaultValue, min, max));
        }

        /**
         * A list with an element that fails the validator is replaced by the default.
         */
        @SuppressWarnings("unchecked")
        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(key(name), defaultValue,
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator) ? (List<? extends T>) list : null));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }

        private String key(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    /**
     * The reader turns what the file holds into the value, or null where the default is taken.
     */
    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private final Function<Object, T> reader;
        private T value;

        ConfigValue(String path, T defaultValue, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.reader = reader;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        private void load(Config config) {
            T read = reader.apply(config.get(path));
            value = read == null ? defaultValue : read;
            config.set(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean bool ? bool : null);
        }
    }

    /**
     * An integer out of range goes to the nearest bound.
     */
    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, raw -> raw instanceof Integer || raw instanceof Long
                    ? (int) Math.max(min, Math.min(max, ((Number) raw).longValue())) : null);
        }
    }
}
