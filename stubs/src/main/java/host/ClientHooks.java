// The stand-in host's loader side for the client: how the loader boots the mod's client part and tells it what
// happens. Kept apart from Loader so that a dedicated server never loads a client class.
package host;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;

interface ClientHooks {
    /** The client-side registration: key mappings, renderers, packs and resource reload listeners. */
    void boot(Minecraft mc);

    void commands(CommandDispatcher<CommandSourceStack> dispatcher);

    void joined(LocalPlayer player);

    void left(LocalPlayer player);

    void tick(boolean post);
}
