// Stand-in for Minecraft's editable chat text: literal or translatable, with styles and appended parts.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final Set<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args.clone();
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Collections.addAll(style, formats);
        return this;
    }

    /** Takes the style's colour, bold and underline; click and hover actions have no effect in the stand-in. */
    public MutableComponent withStyle(Style applied) {
        if (applied.color() != null) style.add(applied.color());
        if (applied.bold()) style.add(ChatFormatting.BOLD);
        if (applied.underlined()) style.add(ChatFormatting.UNDERLINE);
        return this;
    }

    public MutableComponent withStyle(java.util.function.UnaryOperator<Style> change) {
        return withStyle(change.apply(Style.EMPTY));
    }

    public MutableComponent append(Component part) {
        siblings.add(part);
        return this;
    }

    public MutableComponent append(String part) {
        return append(Component.literal(part));
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : translate());
        for (Component part : siblings) out.append(part.getString());
        return out.toString();
    }

    private String translate() {
        String pattern = Lang.TABLE.getOrDefault(key, key);
        StringBuilder out = new StringBuilder();
        Matcher m = ARG.matcher(pattern);
        int next = 0;
        int end = 0;
        while (m.find()) {
            out.append(pattern, end, m.start());
            end = m.end();
            if (m.group(2).equals("%")) {
                out.append('%');
                continue;
            }
            // Any letter after % is filled in as if it were s. Minecraft accepts only s and treats
            // any other letter as a format error.
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index >= 0 && index < args.length) {
                out.append(args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]));
            } else {
                // An index with no argument keeps its placeholder; for example, %3$s with two
                // arguments stays as typed. Minecraft treats this as a format error and shows the
                // whole translated pattern with nothing filled in.
                out.append(m.group());
            }
        }
        return out.append(pattern.substring(end)).toString();
    }

    @Override
    public String toString() {
        // Gives plain text here. Minecraft's toString lists the contents, siblings and style.
        return getString();
    }

    /** Every assets/NAMESPACE/lang/en_us.json on the classpath, read once on first use. */
    private static final class Lang {
        static final Map<String, String> TABLE = load();

        private static Map<String, String> load() {
            Map<String, String> table = new HashMap<>();
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) loader = MutableComponent.class.getClassLoader();
                Enumeration<URL> roots = loader.getResources("assets");
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    if (root.getProtocol().equals("file")) {
                        try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                            for (Path ns : namespaces.toList()) {
                                Path file = ns.resolve("lang/en_us.json");
                                if (Files.isRegularFile(file)) {
                                    try (InputStream in = Files.newInputStream(file)) {
                                        read(in, table);
                                    }
                                }
                            }
                        }
                    } else if (root.openConnection() instanceof JarURLConnection jar) {
                        JarFile file = jar.getJarFile();
                        for (JarEntry entry : Collections.list(file.entries())) {
                            if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                                try (InputStream in = file.getInputStream(entry)) {
                                    read(in, table);
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            return table;
        }

        private static void read(InputStream in, Map<String, String> table) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) table.put(e.getKey(), e.getValue().getAsString());
        }
    }
}
