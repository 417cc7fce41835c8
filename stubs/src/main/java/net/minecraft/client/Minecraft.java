// Stand-in for Minecraft's game client: the client half of the same process (player, level, screen, options, input, tasks).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Gui gui = new Gui();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PackRepository resourcePackRepository = new PackRepository();
    private final Map<Identifier, PreparableReloadListener> reloadListeners = new LinkedHashMap<>();
    private final TextureManager textureManager = new TextureManager();
    private final MusicManager musicManager = new MusicManager();
    private final RenderTarget mainRenderTarget = new TextureTarget("Main", 854, 480, true);
    private ResourceManager resourceManager = packResources(List.of());
    private MinecraftServer singleplayerServer;
    private ClientPacketListener connection;
    private boolean running = true;

    /** The launcher makes the one client; it becomes {@link #getInstance()}. */
    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        gameDirectory.mkdirs();
        this.options = new Options(gameDirectory);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // ---- world ----

    /** Joins the integrated server's world as the given player, standing in the given client level. */
    public void joinWorld(MinecraftServer server, ClientLevel level, LocalPlayer player) {
        this.singleplayerServer = server;
        this.connection = new ClientPacketListener();
        this.player = player;
        setLevel(level);
    }

    /** Moves the client (and its player) to another client level, as on a dimension change. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        if (player != null) {
            player.setLevel(level);
            level.addEntity(player);
        }
    }

    /** Leaves the world: no player, level, connection or server any more; any screen is closed. */
    public void disconnect() {
        setScreen(null);
        player = null;
        level = null;
        connection = null;
        singleplayerServer = null;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    // ---- ticking and tasks ----

    /** One client tick: queued tasks, the level's entities (not while paused), the open screen, then one drawn frame. */
    public void tick() {
        runAllTasks();
        if (level != null && !isPaused()) level.tick();
        musicManager.tick();
        if (screen != null) {
            screen.tick();
        }
        extractFrame();
    }

    /** Draws the open screen once; drawing itself is a no-op, the screen's own code still runs. */
    private void extractFrame() {
        if (screen == null) return;
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        screen.extractBackground(graphics, 0, 0, 0.0F);
        screen.extractRenderState(graphics, 0, 0, 0.0F);
        lastFrameText = java.util.List.copyOf(graphics.texts());
    }

    /** The text the open screen drew in the last frame. */
    public java.util.List<String> lastFrameText() {
        return screen == null ? java.util.List.of() : lastFrameText;
    }

    private java.util.List<String> lastFrameText = java.util.List.of();

    private void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Runs the task now on the client thread, or queues it for the next tick from any other thread. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Single player pauses while a pause screen is open. */
    public boolean isPaused() {
        return singleplayerServer != null && screen != null && screen.isPauseScreen();
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    // ---- screens and input ----

    public void setScreen(Screen newScreen) {
        Screen old = screen;
        screen = newScreen;
        if (old != null) old.removed();
        if (newScreen != null) {
            KeyMapping.releaseAll();
            newScreen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
        // What the player sees, printed like the rest: which screen is open.
        if (old != newScreen) System.out.println("[screen] " + (newScreen == null ? "closed" : newScreen.getTitle().getString()));
    }

    /** A key goes down (GLFW key code): to the open screen, else to the key mappings bound to it. */
    public void keyPress(int key) {
        if (screen != null) {
            screen.keyPressed(new KeyEvent(key, 0, 0));
        } else {
            KeyMapping.set(key, true);
        }
    }

    /** A key comes up: the screen hears it, and every mapping bound to it is released. */
    public void keyRelease(int key) {
        if (screen != null) screen.keyReleased(new KeyEvent(key, 0, 0));
        KeyMapping.set(key, false);
    }

    /** Types the text into the open screen, one character at a time. */
    public void typeText(String text) {
        if (screen == null) return;
        text.codePoints().forEach(c -> {
            if (screen != null) screen.charTyped(new CharacterEvent(c, 0));
        });
    }

    // ---- resources ----

    public void registerReloadListener(Identifier id, PreparableReloadListener listener) {
        reloadListeners.put(id, listener);
    }

    /** Selects the packs named in the options, then reloads every listener from the classpath's assets. */
    public void reloadResourcePacks() {
        resourcePackRepository.setSelected(options.resourcePacks);
        resourceManager = packResources(resourcePackRepository.getSelectedPacks());
        for (PreparableReloadListener listener : reloadListeners.values()) {
            listener.reload(resourceManager);
        }
    }

    /** The classpath's assets, under the selected packs (the last selected pack on top). */
    private ResourceManager packResources(List<Pack> selected) {
        ClassLoader loader = Minecraft.class.getClassLoader();
        List<ResourceManager> layers = new ArrayList<>();
        for (int i = selected.size() - 1; i >= 0; i--) {
            layers.add(new ClasspathResourceManager(selected.get(i).location().getPath() + "/assets", loader));
        }
        layers.add(new ClasspathResourceManager("assets", loader));
        return new ResourceManager() {
            @Override
            public Optional<Resource> getResource(Identifier id) {
                for (ResourceManager layer : layers) {
                    Optional<Resource> found = layer.getResource(id);
                    if (found.isPresent()) return found;
                }
                return Optional.empty();
            }

            @Override
            public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
                Map<Identifier, Resource> out = new TreeMap<>();
                for (ResourceManager layer : layers) {
                    layer.listResources(folder, filter).forEach(out::putIfAbsent);
                }
                return out;
            }
        };
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }
}
