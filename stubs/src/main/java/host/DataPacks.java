// The stand-in host's server data: the classpath's data under the world's own datapacks, and the /reload command.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;

final class DataPacks {
    private DataPacks() {
    }

    /** The data of the classpath and of each folder in world/datapacks: a pack's file wins over the classpath's, the last pack by name over the others. */
    static ClasspathResourceManager data(Path world) {
        List<URL> packs = new ArrayList<>();
        Path folder = world.resolve("datapacks");
        if (Files.isDirectory(folder)) {
            try (Stream<Path> dirs = Files.list(folder)) {
                for (Path pack : dirs.filter(Files::isDirectory).sorted(Comparator.reverseOrder()).toList()) {
                    packs.add(pack.toUri().toURL());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        ClassLoader packsFirst = new URLClassLoader(packs.toArray(URL[]::new), Host.class.getClassLoader()) {
            @Override
            public URL getResource(String name) {
                URL own = findResource(name);
                return own != null ? own : super.getResource(name);
            }

            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                List<URL> all = Collections.list(findResources(name));
                all.addAll(Collections.list(getParent().getResources(name)));
                return Collections.enumeration(all);
            }
        };
        return new ClasspathResourceManager("data", packsFirst);
    }

    /** The game's /reload (op level 2): the server's data reload listeners run again. */
    static void reloadCommand(MinecraftServer server, Runnable reload) {
        server.getCommandDispatcher().register(Commands.literal("reload")
                .requires(s -> Commands.LEVEL_GAMEMASTERS.check(s.permissions()))
                .executes(c -> {
                    c.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
                    reload.run();
                    return 0;
                }));
    }
}
