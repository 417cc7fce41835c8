// Stand-in for Fabric Loader's mod container: one loaded mod, known by the id in its fabric.mod.json.
package net.fabricmc.loader.api;

public final class ModContainer {
    private final String id;

    ModContainer(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
