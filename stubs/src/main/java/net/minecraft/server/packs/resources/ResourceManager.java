// Stand-in for Minecraft's resource manager.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** Every file under the folder (in any namespace) whose id passes the filter. */
    Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter);
}
