package com.solnolix.platform;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.solnolix.util.EclipseLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * One commented TOML file of typed, range-checked values.
 *
 * <p>The built-in value is the floor: a missing or invalid value in the file
 * is replaced by its default and the file is saved back. If the file cannot
 * be read at all, every value falls back to its default for the session.
 *
 * <h3>Declaring a config</h3>
 * Sections and values are declared through a {@link Builder}, each optionally
 * preceded by a comment, then {@link Builder#build()}:
 * <pre>{@code
 * ConfigStore.Builder b = new ConfigStore.Builder();
 * b.comment("Section comment").push("section");
 * ConfigStore.IntValue limit = b.comment("Key comment").defineInRange("limit", 180, 40, 400);
 * b.pop();
 * ConfigStore store = b.build();
 * }</pre>
 * Read values through {@link Value#get()}, which reflects the file's current
 * contents.
 */
public final class ConfigStore {
    private final List<Value<?>> values = new ArrayList<>();
    private final List<Comment> sectionComments = new ArrayList<>();
    /**
     * Volatile because get() may read the store from other threads while load() swaps the file in;
     * null means defaults are in use.
     */
    private volatile CommentedFileConfig file;

    private ConfigStore() {
    }

    public boolean isLoaded() {
        return file != null;
    }

    /**
     * Create the file with every key and its comment, or complete and correct
     * an existing one. On failure the error is logged and the built-in
     * defaults stand for the session.
     */
    public void load(Path path) {
        CommentedFileConfig loaded = null;
        try {
            // path must have a parent directory; a bare file name gives a null parent and the load
            // fails into the catch.
            Files.createDirectories(path.getParent());
            loaded = CommentedFileConfig.builder(path, TomlFormat.instance())
                    .sync()
                    .preserveInsertionOrder()
                    .onFileNotFound(FileNotFoundAction.CREATE_EMPTY)
                    .autoreload()
                    .build();
            // Load, correct, then save, so the file on disk ends up holding every declared key
            // with a valid value and its current comment.
            loaded.load();
            correct(loaded);
            loaded.save();
            // Published only after a successful save; any exception leaves the previous file, or
            // null, in place.
            file = loaded;
            EclipseLog.info("[config] {} ({} keys)", path.getFileName(), values.size());
        } catch (Exception e) {
            EclipseLog.error("[config] could not read " + path
                    + " — every value falls back to its built-in default for this session. Fix or delete the file.", e);
            // The file that failed is never published, so its autoreload watch is released here.
            if (loaded != null) loaded.close();
        }
    }

    /**
     * Every declared key must exist with an accepted value; anything missing or
     * invalid is set to its built-in default. Comments are refreshed from the
     * declarations. Valid values and undeclared keys are left as they are.
     */
    private void correct(CommentedConfig config) {
        for (Comment c : sectionComments) {
            // Empty comments are skipped so they never wipe a comment already in the file.
            if (!c.text.isEmpty()) {
                config.setComment(c.path, c.text);
            }
        }
        for (Value<?> v : values) {
            Object present = config.get(v.path);
            // A value out of range or of the wrong type is overwritten with the default, not
            // clamped; for 180 in 40..400, a file value of 500 becomes 180.
            if (present == null || !v.accepts(present)) {
                config.set(v.path, v.encodedDefault());
            }
            if (!v.comment.isEmpty()) {
                config.setComment(v.path, v.comment);
            }
        }
    }

    // ---------------------------------------------------------------- values

    /** One config value. Hold the handle; call {@link #get()} wherever it is used. */
    public abstract static class Value<T> {
        final List<String> path;
        final String comment;
        final T defaultValue;
        final ConfigStore owner;

        Value(ConfigStore owner, List<String> path, String comment, T defaultValue) {
            this.owner = owner;
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
        }

        /** The live value: what the file says now, else the declared default. */
        public T get() {
            // Reads the live file each call, so values edited through autoreload take effect
            // without restarting; a key removed meanwhile falls back to the default.
            CommentedFileConfig f = owner.file;
            if (f == null) return defaultValue;
            Object raw = f.get(path);
            // Decode still validates, because an autoreloaded edit can bring back an invalid value
            // that correct never saw.
            return raw == null ? defaultValue : decode(raw);
        }

        public T getDefault() {
            return defaultValue;
        }

        /** The dotted key, e.g. {@code section.key}. */
        public String key() {
            return String.join(".", path);
        }

        abstract boolean accepts(Object raw);

        abstract T decode(Object raw);

        Object encodedDefault() {
            return defaultValue;
        }
    }

    public static final class BooleanValue extends Value<Boolean> {
        BooleanValue(ConfigStore owner, List<String> path, String comment, Boolean defaultValue) {
            super(owner, path, comment, defaultValue);
        }

        @Override
        boolean accepts(Object raw) {
            return raw instanceof Boolean;
        }

        @Override
        Boolean decode(Object raw) {
            return raw instanceof Boolean b ? b : defaultValue;
        }
    }

    public static final class IntValue extends Value<Integer> {
        private final int min;
        private final int max;

        IntValue(ConfigStore owner, List<String> path, String comment, int defaultValue, int min, int max) {
            super(owner, path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean accepts(Object raw) {
            // The range is checked on the long value before narrowing, so a huge number is
            // rejected instead of wrapping into range.
            return raw instanceof Number n && inRange(n.longValue());
        }

        @Override
        Integer decode(Object raw) {
            if (raw instanceof Number n) {
                return inRange(n.longValue()) ? (int) n.longValue() : defaultValue;
            }
            return defaultValue;
        }

        private boolean inRange(long v) {
            return v >= min && v <= max;
        }
    }

    public static final class DoubleValue extends Value<Double> {
        private final double min;
        private final double max;

        DoubleValue(ConfigStore owner, List<String> path, String comment, double defaultValue, double min, double max) {
            super(owner, path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean accepts(Object raw) {
            return raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max;
        }

        @Override
        Double decode(Object raw) {
            if (raw instanceof Number n) {
                double v = n.doubleValue();
                return v >= min && v <= max ? v : defaultValue;
            }
            return defaultValue;
        }
    }

    public static final class StringValue extends Value<String> {
        StringValue(ConfigStore owner, List<String> path, String comment, String defaultValue) {
            super(owner, path, comment, defaultValue);
        }

        @Override
        boolean accepts(Object raw) {
            return raw instanceof String;
        }

        @Override
        String decode(Object raw) {
            return raw instanceof String s ? s : defaultValue;
        }
    }

    public static final class EnumValue<E extends Enum<E>> extends Value<E> {
        private final Class<E> type;

        EnumValue(ConfigStore owner, List<String> path, String comment, E defaultValue, Class<E> type) {
            super(owner, path, comment, defaultValue);
            this.type = type;
        }

        @Override
        boolean accepts(Object raw) {
            // Enum names match case-insensitively and ignore surrounding spaces, so " easy " reads
            // the same as "EASY".
            return raw instanceof String s && parse(s) != null;
        }

        @Override
        E decode(Object raw) {
            if (raw instanceof String s) {
                E parsed = parse(s);
                // Unknown names fall back to the default on read; the file keeps the bad text
                // until the next load corrects it.
                return parsed == null ? defaultValue : parsed;
            }
            return defaultValue;
        }

        @Override
        Object encodedDefault() {
            // Write the constant NAME, not the whole enum object.
            return defaultValue.name();
        }

        private E parse(String s) {
            for (E candidate : type.getEnumConstants()) {
                if (candidate.name().equalsIgnoreCase(s.trim())) {
                    return candidate;
                }
            }
            return null;
        }
    }

    // --------------------------------------------------------------- builder

    private record Comment(List<String> path, String text) {
    }

    /**
     * Declares a file's keys and builds the {@link ConfigStore}. Repeated
     * calls to {@link #build()} return the same store.
     */
    public static final class Builder {
        private final List<Value<?>> values = new ArrayList<>();
        private final List<Comment> sectionComments = new ArrayList<>();
        private final Deque<String> stack = new ArrayDeque<>();
        private final ConfigStore store = new ConfigStore();
        private String pending = "";
        private ConfigStore built;

        /** Comment for the next {@code push} section or the next defined key. */
        public Builder comment(String... lines) {
            // Multiple lines are joined with newlines; a later comment call replaces an unused
            // pending one.
            this.pending = String.join("\n", lines);
            return this;
        }

        /** Open a section; takes the pending {@link #comment} as its comment. */
        public Builder push(String section) {
            stack.addLast(section);
            if (!pending.isEmpty()) {
                // The comment path includes the section just pushed, so it attaches to the section
                // table itself.
                sectionComments.add(new Comment(List.copyOf(stack), pending));
                pending = "";
            }
            return this;
        }

        public Builder pop() {
            // Popping with no open section throws NoSuchElementException.
            stack.removeLast();
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(store, path(key), take(), defaultValue));
        }

        public StringValue define(String key, String defaultValue) {
            return add(new StringValue(store, path(key), take(), defaultValue));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(store, path(key), take(), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(store, path(key), take(), defaultValue, min, max));
        }

        @SuppressWarnings("unchecked")
        public <E extends Enum<E>> EnumValue<E> defineEnum(String key, E defaultValue) {
            Class<E> type = (Class<E>) defaultValue.getDeclaringClass();
            return add(new EnumValue<>(store, path(key), take(), defaultValue, type));
        }

        /** Finish the file. Each {@code Builder} produces exactly one {@link ConfigStore}. */
        public ConfigStore build() {
            // Values defined after the first build are not added to the returned store.
            if (built != null) {
                return built;
            }
            // An open section at build time is a declaration error and fails fast.
            if (!stack.isEmpty()) {
                throw new IllegalStateException(
                        "Project Eclipse config: unbalanced push/pop, still inside " + stack
                                + ". Every push(\"section\") needs a pop().");
            }
            store.values.addAll(values);
            store.sectionComments.addAll(sectionComments);
            built = store;
            return store;
        }

        private <V extends Value<?>> V add(V v) {
            values.add(v);
            return v;
        }

        private List<String> path(String key) {
            // Copied as an immutable snapshot so later push or pop calls do not alter keys already
            // defined.
            List<String> p = new ArrayList<>(stack);
            p.add(key);
            return List.copyOf(p);
        }

        private String take() {
            // Each comment is used once, so it never leaks onto the following key.
            String c = pending;
            pending = "";
            return c;
        }
    }

    // ------------------------------------------------------------ dev probes

    /** Every key in this file with its current value, sorted, on one line. */
    public String dump(String label) {
        StringBuilder sb = new StringBuilder("[config-dump ").append(label).append("] ");
        List<String> lines = new ArrayList<>(values.size());
        for (Value<?> v : values) {
            Object got = v.get();
            lines.add(v.key() + "=" + (got instanceof Enum<?> e ? e.name() : String.valueOf(got)));
        }
        // Sorted so dumps compare line for line regardless of declaration order.
        lines.sort(String::compareTo);
        sb.append(String.join(" ", lines));
        return sb.toString();
    }

    public int size() {
        return values.size();
    }
}
