package com.solnolix.client;

import com.solnolix.util.EclipseLog;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Iris compat layer: tells the mod's own effects to stand down while a shaderpack
 * is enabled.
 *
 * <p>The Iris API is resolved by reflection once, so installs without Iris never
 * touch it. The answer is cached until {@link #newFrame} is called, since Iris lets
 * the player toggle packs at runtime. If the API cannot be resolved or throws, the
 * check degrades permanently to "no shaderpack".
 */
public final class EclipseShaderCompat {
  private EclipseShaderCompat() {}

  private static MethodHandle isShaderPackInUse;
  private static Object irisInstance;
  private static boolean resolved;
  private static boolean broken;
  private static boolean cached;
  private static boolean cacheValid;

  /**
   * {@code true} iff Iris is installed AND a shaderpack is enabled right now.
   * The result is cached until the next {@link #newFrame}.
   */
  public static boolean shadersActive() {
    // Once broken is set, it is never cleared, so every later call answers false without touching
    // Iris.
    if (broken) return false;
    if (cacheValid) return cached;
    // The reflection lookup runs at most once per run, even if Iris is missing.
    if (!resolved) {
      resolved = true;
      try {
        Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        MethodHandle getInstance = lookup.findStatic(api, "getInstance",
            MethodType.methodType(api));
        irisInstance = getInstance.invoke();
        isShaderPackInUse = lookup.findVirtual(api, "isShaderPackInUse",
            MethodType.methodType(boolean.class));
        EclipseLog.info("[Eclipse] Iris detected; the mod's own sky, post grade "
            + "and canopy shadows will stand down whenever a shaderpack is enabled");
      } catch (ClassNotFoundException notInstalled) {
        // Without Iris, this null makes every call cache false, and irisPresent reports false.
        isShaderPackInUse = null; // no Iris
      } catch (Throwable t) {
        // Iris build with a different v0 surface: degrade to "no pack" (plain Eclipse look).
        EclipseLog.warn("[Eclipse] Iris is present but its v0 API did not resolve; "
            + "treating every frame as 'no shaderpack'. The mod's own effects stay on.", t);
        broken = true;
        return false;
      }
    }
    if (isShaderPackInUse == null) {
      cached = false;
      cacheValid = true;
      return false;
    }
    try {
      // The handle is virtual, so irisInstance is passed as the receiver.
      cached = (boolean) isShaderPackInUse.invoke(irisInstance);
    } catch (Throwable t) {
      EclipseLog.warn("[Eclipse] IrisApi.isShaderPackInUse() threw; standing the check "
          + "down permanently", t);
      broken = true;
      cached = false;
    }
    cacheValid = true;
    return cached;
  }

  /** Frame boundary: invalidates the cached answer. */
  public static void newFrame() {
    // If this is never called, shadersActive keeps returning the first answer it computed.
    cacheValid = false;
  }

  /** Whether Iris is present at all, with or without a pack. */
  public static boolean irisPresent() {
    // Forces the one-time resolution, so that isShaderPackInUse reflects whether Iris is present;
    // when the API is broken it stays null or unresolved.
    shadersActive();
    return isShaderPackInUse != null;
  }
}
