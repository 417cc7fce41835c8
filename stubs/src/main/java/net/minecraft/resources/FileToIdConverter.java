// Stand-in for Minecraft's resource path converter: "ns:dir/name.ext" files <-> "ns:name" ids.
package net.minecraft.resources;

public class FileToIdConverter {
    private final String prefix;
    private final String extension;

    private FileToIdConverter(String prefix, String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    public static FileToIdConverter json(String prefix) {
        return new FileToIdConverter(prefix, ".json");
    }

    /** Null when the file is not under this converter's folder or has another extension. */
    public Identifier fileToId(Identifier file) {
        String path = file.getPath();
        // Returns null on a mismatch; Minecraft's version trims without checking.
        if (!path.startsWith(prefix + "/") || !path.endsWith(extension)) return null;
        return Identifier.fromNamespaceAndPath(file.getNamespace(),
                path.substring(prefix.length() + 1, path.length() - extension.length()));
    }

    public java.util.Map<Identifier, net.minecraft.server.packs.resources.Resource> listMatchingResources(
            net.minecraft.server.packs.resources.ResourceManager manager) {
        return manager.listResources(prefix, id -> id.getPath().endsWith(extension));
    }
}
