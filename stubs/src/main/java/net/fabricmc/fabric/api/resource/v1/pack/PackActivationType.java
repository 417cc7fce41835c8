// Stand-in for Fabric API's built-in pack activation: offered only, or switched on by default.
package net.fabricmc.fabric.api.resource.v1.pack;

public enum PackActivationType {
    NORMAL,
    DEFAULT_ENABLED
}
