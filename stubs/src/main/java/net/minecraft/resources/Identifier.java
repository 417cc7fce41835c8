// Stand-in for Minecraft's namespaced id ("namespace:path").
package net.minecraft.resources;

public record Identifier(String namespace, String path) implements Comparable<Identifier> {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    /** Null for text that is no valid id. */
    public static Identifier tryParse(String text) {
        int colon = text.indexOf(':');
        Identifier id = colon < 0 ? withDefaultNamespace(text)
                : new Identifier(text.substring(0, colon), text.substring(colon + 1));
        return id.namespace.matches("[a-z0-9_.-]*") && id.path.matches("[a-z0-9_./-]+") ? id : null;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override
    public int compareTo(Identifier o) { return toString().compareTo(o.toString()); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
