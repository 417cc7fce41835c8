// The stand-in host's loader side for the client: how the loader boots the mod's client part and tells it what
// happens. Kept apart from Loader so that a dedicated server never loads a client class.
package host;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

interface ClientHooks {
    /** The client-side registration: key mappings, renderers, packs and resource reload listeners. */
    void boot(Minecraft mc);

    /** The client commands are registered (on joining a world). */
    void commands();

    /** Runs a client command; false when it is not one of the client's. */
    boolean command(String command);

    void joined(LocalPlayer player);

    void left(LocalPlayer player);

    void tick(boolean post);

    /** The frame state, with the renderers and model layers the mod registered. */
    Frame newFrame(Minecraft mc);

    /** One frame after the tick: the loader's render events, then the entities and the held item. */
    void frame(Frame frame);
}
