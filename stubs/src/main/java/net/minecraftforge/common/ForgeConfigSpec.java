// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec (host class; not the real source).
package net.minecraftforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A config schema: groups (push/pop) of values with defaults, comments and checks. Values answer
 * their defaults until {@link #load} reads the TOML file; a missing or invalid entry keeps its
 * default, and the file is rewritten with every group and value when anything had to be filled in.
 */
public class ForgeConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger("ForgeConfigSpec");
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> groupComments;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> groupComments) {
        this.values = values;
        this.groupComments = groupComments;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    /** Host side: reads the file (writing it when missing or incomplete) and fills every value. */
    public synchronized void load(Path path) {
        this.file = path;
        CommentedConfig read = null;
        if (Files.exists(path)) {
            try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                read = new TomlParser().parse(r);
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Config {} could not be read ({}); using defaults", path, e.toString());
            }
        }
        boolean rewrite = read == null;
        for (ConfigValue<?> v : values) {
            Object raw = read == null ? null : read.get(v.path);
            if (raw != null && (v.accepts(raw) || raw.equals(v.defaultValue))) {
                v.take(raw);
            } else {
                if (read != null) LOGGER.warn("Config {}: {} is {}; using the default", path,
                        String.join(".", v.path), raw == null ? "missing" : "invalid (" + raw + ")");
                // A number outside its range falls back to the default in this stub, whereas Forge
                // clamps it to the nearer bound.
                v.reset();
                rewrite = true;
            }
        }
        if (rewrite) save();
    }

    /** Writes every group and value, with their comments, to the loaded file. */
    synchronized void save() {
        if (file == null) return;
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> v : values) {
            for (int i = 1; i < v.path.size(); i++) {
                List<String> group = v.path.subList(0, i);
                if (!out.contains(group)) {
                    out.set(group, TomlFormat.newConfig(LinkedHashMap::new));
                    if (groupComments.containsKey(group)) out.setComment(group, groupComments.get(group));
                }
            }
            out.set(v.path, v.value);
            if (v.comment != null) out.setComment(v.path, v.comment);
        }
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            TomlWriter writer = new TomlWriter();
            writer.setIndentArrayElementsPredicate(list -> list.toString().length() > 100); // long lists: one entry a line
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                writer.write(out, w);
            }
        } catch (IOException e) {
            LOGGER.error("Config {} could not be written: {}", file, e.toString());
        }
    }

    /** Builds a spec: {@code comment} applies to the next push or define. */
    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> groupComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) groupComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> at(String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            return List.copyOf(p);
        }

        /** The comment given for this define, used once. */
        private String taken() {
            String c = comment;
            comment = null;
            return c;
        }

        /** A value of any type; a file entry of the default's class is accepted. */
        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(at(name), taken(), defaultValue));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(at(name), taken(), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(at(name), taken(), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(at(name), taken(), defaultValue, min, max));
        }

        /** A list whose every element passes the check; an empty list in the file is not accepted. */
        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ListValue<>(at(name), taken(), defaultValue, elementValidator, false));
        }

        /** As {@link #defineList}, and an empty list is a valid value. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ListValue<>(at(name), taken(), defaultValue, elementValidator, true));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values), Map.copyOf(groupComments));
        }
    }

    /** One value of a spec: its default until the file is loaded, then the file's value. */
    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final String comment;
        final T defaultValue;
        ForgeConfigSpec spec;
        T value;

        ConfigValue(List<String> path, String comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        boolean accepts(Object raw) { return defaultValue.getClass().isInstance(raw); }

        @SuppressWarnings("unchecked")
        void take(Object raw) { value = (T) raw; }

        void reset() { value = defaultValue; }

        /**
         * Before load this stub answers the default, whereas Forge throws an IllegalStateException
         * when a value is read before its config is loaded.
         */
        @Override
        public T get() { return value; }

        public void set(T newValue) { value = newValue; }

        /** Writes the whole spec back to its file (once the host has loaded it). */
        public void save() { if (spec != null) spec.save(); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) { super(path, comment, defaultValue); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean accepts(Object raw) {
            return (raw instanceof Integer || raw instanceof Long) && ((Number) raw).longValue() >= min
                    && ((Number) raw).longValue() <= max;
        }

        @Override
        void take(Object raw) { value = ((Number) raw).intValue(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;

        DoubleValue(List<String> path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean accepts(Object raw) {
            return raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max;
        }

        @Override
        void take(Object raw) { value = ((Number) raw).doubleValue(); }
    }

    private static class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> elementValidator;
        private final boolean allowEmpty;

        ListValue(List<String> path, String comment, List<? extends T> defaultValue, Predicate<Object> elementValidator, boolean allowEmpty) {
            super(path, comment, defaultValue);
            this.elementValidator = elementValidator;
            this.allowEmpty = allowEmpty;
        }

        @Override
        boolean accepts(Object raw) {
            if (!(raw instanceof List<?> list) || (list.isEmpty() && !allowEmpty)) return false;
            for (Object o : list) if (!elementValidator.test(o)) return false;
            return true;
        }

        @Override
        @SuppressWarnings("unchecked")
        void take(Object raw) { value = List.copyOf((List<? extends T>) raw); }
    }
}
