// Stand-in helper: a resource manager over the classpath's "data" (server) or "assets" (client) folders.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

public class ClasspathResourceManager implements ResourceManager {
    private final String root;
    private final ClassLoader loader;

    /** root is "data" for server data, "assets" for client resources. */
    public ClasspathResourceManager(String root, ClassLoader loader) {
        this.root = root;
        this.loader = loader;
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        URL url = loader.getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    @Override
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>();
        try {
            Enumeration<URL> roots = loader.getResources(root + "/");
            while (roots.hasMoreElements()) {
                URL base = roots.nextElement();
                if ("jar".equals(base.getProtocol())) {
                    listJar(base, folder, filter, out);
                } else if ("file".equals(base.getProtocol())) {
                    listDirectory(Path.of(base.toURI()), folder, filter, out);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private void listDirectory(Path base, String folder, Predicate<Identifier> filter, Map<Identifier, Resource> out)
            throws IOException {
        try (Stream<Path> namespaces = Files.list(base)) {
            for (Path ns : namespaces.toList()) {
                Path dir = ns.resolve(folder);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : files.filter(Files::isRegularFile).toList()) {
                        String path = ns.relativize(file).toString().replace('\\', '/');
                        add(Identifier.fromNamespaceAndPath(ns.getFileName().toString(), path), file.toUri().toURL(), filter, out);
                    }
                }
            }
        }
    }

    private void listJar(URL base, String folder, Predicate<Identifier> filter, Map<Identifier, Resource> out)
            throws IOException {
        JarURLConnection connection = (JarURLConnection) base.openConnection();
        connection.setUseCaches(false);
        try (JarFile jar = connection.getJarFile()) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith(root + "/")) continue;
                String rest = name.substring(root.length() + 1);
                int slash = rest.indexOf('/');
                if (slash < 0) continue;
                String path = rest.substring(slash + 1);
                if (!path.startsWith(folder + "/")) continue;
                URL url = loader.getResource(name);
                if (url != null) add(Identifier.fromNamespaceAndPath(rest.substring(0, slash), path), url, filter, out);
            }
        }
    }

    private static void add(Identifier id, URL url, Predicate<Identifier> filter, Map<Identifier, Resource> out) {
        // An id found under several classpath roots keeps the one from the root the class loader
        // lists first, as getResource does, whereas Minecraft picks the resource from the pack
        // with the highest priority.
        if (filter.test(id)) out.putIfAbsent(id, new Resource(url));
    }
}
