package com.solnolix.client;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.solnolix.util.EclipseLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;

/**
 * Offers the bundled ECLIPSE.zip shaderpack for installation.
 *
 * The pack is stored in the jar as assets/solnolix/shaderpack/ECLIPSE.zip and is
 * copied whole, never extracted, into the player's shaderpacks/ folder.
 *
 * It never activates anything: selecting the pack is a click in Video Settings.
 *
 * Client-only, and silent when Iris is not installed.
 */
public final class EclipseShaderpackInstaller {
	private EclipseShaderpackInstaller() {}

	/** The shaderpack inside the jar. */
	private static final String JAR_PATH = "/assets/solnolix/shaderpack/ECLIPSE.zip";

	/** The name it gets on the player's disk. */
	private static final String PACK_FILE = "ECLIPSE.zip";

	/**
	 * Written to the marker when the pack is offered.
	 * A lower recorded version turns the next offer into an update notice.
	 */
	private static final int PACK_VERSION = 6;

	/** Where the "don't ask again" lives, in the game directory. */
	private static final String MARKER = ".solnolix_shaders_offered";

	/** Asked at most once per client session, however many times worlds are joined. */
	private static boolean offeredThisSession;

	/**
	 * Offer the shaderpack once, as a chat line with a button.
	 * Skipped when Iris is absent, shaders are already active, or this pack version was already offered.
	 */
	public static void offerOnce() {
		// Checked first so a second world join in the same session skips the Iris checks and the
		// marker read.
		if (offeredThisSession) return;
		if (!EclipseShaderCompat.irisPresent()) return;
		if (EclipseShaderCompat.shadersActive()) return;

		Minecraft mc = Minecraft.getInstance();
		// The offer is a chat message to the player, so there is nothing to do before a player
		// exists.
		if (mc.player == null) return;

		Path marker = mc.gameDirectory.toPath().resolve(MARKER);
		int told = versionAlreadyOffered(marker);
		// The marker already records this version or a newer one; the session flag stops the
		// marker being read again.
		if (told >= PACK_VERSION) {
			offeredThisSession = true;
			return;
		}

		/* A pack already in the folder with no marker: record it and stay quiet. */
		boolean present = Files.exists(shaderpacksDir(mc).resolve(PACK_FILE));
		// A pack file with no marker (told is -1) is one the player placed by hand. Recording the
		// version keeps it from being offered as an update later.
		if (present && told < 0) {
			offeredThisSession = true;
			writeMarker(marker);
			return;
		}

		// The flag and marker are set before the message is sent, so the offer counts as made even
		// if the button is never clicked.
		offeredThisSession = true;
		writeMarker(marker);

		/* An existing pack or an older marker makes this an update. */
		boolean update = present || told >= 0;

		Component button = Component.literal(update ? "[ Update ECLIPSE shaders ]" : "[ Install ECLIPSE shaders ]")
		        .withStyle(Style.EMPTY
		                .withColor(ChatFormatting.AQUA)
		                .withBold(true)
		                .withClickEvent(new ClickEvent.RunCommand("/eclipseshaders install"))
		                .withHoverEvent(new HoverEvent.ShowText(Component.literal(update
		                        ? "Replaces ECLIPSE.zip in your shaderpacks folder with this version.\nIf it is the pack you have selected, reselect it in Video Settings."
		                        : "Copies ECLIPSE.zip into your shaderpacks folder.\nNothing is enabled until you pick it in Video Settings."))));

		mc.player.sendSystemMessage(Component.literal(update
		                ? "A newer ECLIPSE shaderpack shipped with this update. "
		                : "She Remembers ships its own shaderpack. ")
		        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)
		        .append(button));
	}

	/**
	 * The version recorded in the marker, -1 if there is no marker, 0 if it is empty or unreadable.
	 */
	private static int versionAlreadyOffered(Path marker) {
		// -1 means the pack was never offered. 0 is still below PACK_VERSION, so an unreadable
		// marker leads to an update offer, not a first install.
		if (!Files.exists(marker)) return -1;
		try {
			String s = Files.readString(marker).trim();
			// Surrounding whitespace is trimmed, so a marker of "6\n" reads as 6.
			return s.isEmpty() ? 0 : Integer.parseInt(s);
		} catch (IOException | NumberFormatException e) {
			return 0;
		}
	}

	private static void writeMarker(Path marker) {
		try {
			// This overwrites the whole file with the bare number, for example "6".
			Files.writeString(marker, Integer.toString(PACK_VERSION));
		} catch (IOException ignored) {
			/* The offer may repeat next session. */
		}
	}

	/**
	 * Client command tree: /eclipseshaders install, which the chat button runs.
	 */
	public static <S> LiteralArgumentBuilder<S> tree(Function<S, ClientCommandFeedback> feedback) {
		return LiteralArgumentBuilder.<S>literal("eclipseshaders")
		        .then(LiteralArgumentBuilder.<S>literal("install")
		                .executes(ctx -> {
		                    // The same install runs whether the player clicks the button or types
		                    // the command.
		                    install(feedback.apply(ctx.getSource()));
		                    // Brigadier counts 1 as success. Failures are reported through
		                    // feedback, not through the return value.
		                    return 1;
		                }));
	}

	private static void install(ClientCommandFeedback feedback) {
		Minecraft mc = Minecraft.getInstance();
		Path dir = shaderpacksDir(mc);
		Path target = dir.resolve(PACK_FILE);

		try (InputStream in = EclipseShaderpackInstaller.class.getResourceAsStream(JAR_PATH)) {
			// getResourceAsStream returns null, not an exception, when the resource is absent.
			if (in == null) {
				/* The packageShaderpack build task did not put the zip in this jar. */
				EclipseLog.error("[Eclipse] {} is missing from the jar; build.gradle's packageShaderpack task did not run", JAR_PATH);
				feedback.fail(Component.literal("This build of She Remembers does not contain the shaderpack. Download ECLIPSE separately."));
				return;
			}
			// Creates shaderpacks/ when Iris has not made it yet; the copy would fail without it.
			Files.createDirectories(dir);
			// REPLACE_EXISTING lets the update path overwrite an older ECLIPSE.zip. Without it
			// Files.copy throws FileAlreadyExistsException.
			Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			EclipseLog.error("[Eclipse] could not write {}", target, e);
			feedback.fail(Component.literal("Could not write to " + target + " — " + e.getMessage()));
			return;
		}

		/* Installed, not enabled: the player still picks it in Video Settings. */
		feedback.ok(Component.literal("ECLIPSE.zip installed.").withStyle(ChatFormatting.GREEN)
		        .append(Component.literal("  Open Options > Video Settings > Shader Packs, pick ECLIPSE.zip, and leave the preset on MEDIUM to start.")
		                .withStyle(ChatFormatting.GRAY)));
	}

	private static Path shaderpacksDir(Minecraft mc) {
		return mc.gameDirectory.toPath().resolve("shaderpacks");
	}
}
