// Stand-in for Fabric Loader's environment type: a game client or a dedicated server.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
