/*
 * Plays the client's jobs through the shared game, with a server running beside the client and no
 * AI brain configured. Most tests call Game.fresh first, send console and chat lines through
 * Game.run, Game.expect or Game.runUntil, and read the printed output. Some tests read the client
 * state classes or the Minecraft client directly. The Fallbacks test only needs a booted host.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solnolix.client.ClientLanguageState;
import com.solnolix.client.ClientRelationshipState;
import com.solnolix.doll.tongue.Tongue;
import com.solnolix.doll.voice.Fallbacks;
import com.solnolix.doll.voice.VoiceContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

/** The client's jobs, played through the client beside the server (jobs 52 to 62 without a brain). */
public class ClientTest {

    @Test
    public void dollCommandsShowHerReadinessAndHowToGrowHerEars() {
        Game.fresh();
        // Waits until both the brain line and the voice line have printed before asserting on the
        // card.
        String card = Game.runUntil(o -> o.contains("her brain (smart replies): ") && o.contains("her voice: "), "/doll setup");
        assertTrue(card, card.contains("— the doll — checking…"));
        assertTrue(card, card.contains("her brain (smart replies): missing"));
        assertTrue(card, card.contains("her voice: not Windows — she will use soft chimes instead"));
        // Plain /doll prints the same card as /doll setup.
        Game.expect("— the doll — checking…", "/doll");
        Game.expect("— growing her ears", "/doll ears");
    }

    @Test
    public void writtenWordsReachHerAndSheAnswersInHerOwnLines() {
        Game.fresh();
        Game.run("/eclipse doll");
        // The write screen opens once two ticks have run after the command.
        Game.expect("[screen] Write to Her", "/doll write", "tick 2");
        // Her own beats (a greeting, an idle line) may come first: her answer is the line after its log.
        String out = Game.runUntil(o -> o.contains("(AUTHORED)") && o.indexOf("[chat] the doll: ", o.indexOf("(AUTHORED)")) > 0,
                "type hello little one");
        assertTrue(out, out.contains("[chat] you said: hello little one"));
        assertTrue(out, out.contains("[chat] the doll: "));
        assertTrue(out, out.contains("(AUTHORED)"));
    }

    @Test
    public void theWelcomeIsShownOnceAndLeavingResetsTheWorldsState() throws Exception {
        Game.fresh();
        // Game.fresh has already logged in once, so the welcome marker file is in the game folder.
        assertTrue(Files.exists(Game.gameDir().resolve(".solnolix_welcomed")));
        Game.run("/eclipse stage trust", "/eclipse language teach hello little one", "tick 620");
        // TRUST reads back as stage ordinal 5 on the client.
        assertEquals(5, ClientRelationshipState.stageOrdinal());
        assertTrue(ClientLanguageState.wordCount() > 0);
        // Logging out resets the client's stage and word count to zero.
        Game.capture(() -> Game.host().logout());
        assertEquals(0, ClientRelationshipState.stageOrdinal());
        assertEquals(0, ClientLanguageState.wordCount());
        String relog = Game.capture(() -> Game.host().login());
        // Because the marker file is still there, logging back in shows no welcome.
        assertFalse(relog, relog.contains("She Remembers — type /doll setup"));
    }

    @Test
    public void sheSpeaksOnHerOwnWithChimesAndHerMusicBoxPlays() {
        Game.fresh();
        Game.run("/eclipse doll");
        // Her music box waits three to six minutes between tunes: 8000 ticks hold one.
        String out = Game.run("tick 8000");
        // Up to 20 extra rounds of 1000 ticks and a 200 wait each. The loop stops once both her
        // chat line and a note-block sound have appeared.
        for (int i = 0; i < 20 && !(out.contains("[chat] the doll: ") && out.contains("[sound] minecraft:block.note_block.")); i++) {
            out += Game.run("tick 1000", "wait 200");
        }
        assertTrue(out, out.contains("[chat] the doll: "));
        assertTrue(out, out.contains("[sound] minecraft:block.note_block."));
        // The music-box sound is not part of the loop's stop test, so it must already be in the
        // output by then.
        assertTrue(out, out.contains("[sound] solnolix:verity.musicbox"));
    }

    @Test
    public void notebookScreenShowsItsPagesAndTurns() {
        Game.fresh();
        // The stage, the ticks and the clock change all come before use, so the screen opens on
        // the notebook's first of two pages.
        Game.run("give solnolix:notebook", "/eclipse stage communication", "tick 200", "time set 25000", "tick 200", "use", "tick 1");
        Game.expect("1 / 2", "screen");
        // Pressing and releasing the right key, then one tick, turns to page 2.
        Game.expect("2 / 2", "key right down", "key right up", "tick 1", "screen");
        // Escape closes the screen.
        Game.expect("[screen] closed", "key escape down", "key escape up");
    }

    @Test
    public void authoredLinesArePickedByBeatStageTierAndMemory() {
        // Only a booted host is needed: these picks read authored lines, not the world.
        Game.host();
        VoiceContext calm = VoiceContext.of(0, false, Tongue.Lang.EN, 0);
        for (Fallbacks.Beat beat : Fallbacks.Beat.values()) {
            // Every beat must have a line for a calm context with no memories.
            assertTrue(beat.name(), Fallbacks.pick(beat, calm, memory -> false).isPresent());
        }
        // A context with other values, in HE, must still yield a MONSTER line.
        assertTrue(Fallbacks.pick(Fallbacks.Beat.MONSTER, VoiceContext.of(9, true, Tongue.Lang.HE, 3), memory -> false).isPresent());
        String thrown = "You threw me. And then you came back.";
        boolean without = false;
        boolean with = false;
        // 200 draws on each side: without the thrown_away memory the thrown line must never come
        // up, and with it, it must come up at least once.
        for (int i = 0; i < 200; i++) {
            without |= thrown.equals(Fallbacks.pick(Fallbacks.Beat.RETURNED, calm, memory -> false).orElse(""));
            with |= thrown.equals(Fallbacks.pick(Fallbacks.Beat.RETURNED, calm, "thrown_away"::equals).orElse(""));
        }
        assertFalse(without);
        assertTrue(with);
    }

    @Test
    public void theClientsCopyOfHerKnowsHerOwner() {
        Game.fresh();
        Game.run("/eclipse doll", "tick 2");
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Takes the first doll the client level holds within 16 blocks of the player; the owner id
        // must have reached this client copy.
        com.solnolix.entity.doll.DollEntity copy = mc.level.getEntitiesOfClass(com.solnolix.entity.doll.DollEntity.class,
                mc.player.getBoundingBox().inflate(16)).get(0);
        assertEquals(mc.player.getUUID(), copy.getOwnerId());
    }

    @Test
    public void shaderpackInstallsIntoTheGameFolder() throws Exception {
        Game.fresh();
        Game.expect("ECLIPSE.zip installed.", "/eclipseshaders install");
        // The zip must be in the shaderpacks folder and not be empty.
        assertTrue(Files.size(Game.gameDir().resolve("shaderpacks/ECLIPSE.zip")) > 0);
    }

    @Test
    public void aClientReloadFindsEveryVisualResourceWithoutAnError() {
        Game.host();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Reload output is captured, and any ERROR or missing in it fails the test.
        String reload = Game.capture(mc::reloadResourcePacks);
        assertFalse(reload, reload.contains("ERROR") || reload.contains("missing"));
        for (String path : List.of("textures/entity/doll/doll_0.png", "textures/entity/doll/monster.png",
                "textures/gui/bossbar/blood_progress.png", "textures/gui/notebook_page.png",
                "textures/environment/moon_phases.png", "shaders/core/eclipse_sky.fsh",
                "shaders/post/eclipse_composite.fsh", "geckolib/models/entity/monster.geo.json",
                "geckolib/animations/entity/monster.animation.json", "items/doll.json",
                "blockstates/seam.json", "textures/entity/monster_glowmask.png")) {
            // Each path is looked up under the solnolix namespace in the client's resource
            // manager.
            assertTrue(path, mc.getResourceManager().getResource(
                    net.minecraft.resources.Identifier.fromNamespaceAndPath("solnolix", path)).isPresent());
        }
    }

    @Test
    public void herVoiceReloadsWithTheConfigOverlay() throws Exception {
        Game.host();
        // A copy of the bundled hello move is placed in the config overlay folder under another
        // name.
        Path moves = Files.createDirectories(Game.gameDir().resolve("config/solnolix/voice/moves"));
        try (var in = getClass().getClassLoader().getResourceAsStream("assets/solnolix/voice/moves/hello.json")) {
            Files.write(moves.resolve("also_hello.json"), in.readAllBytes());
        }
        // The copy makes 7 moves against 6 without it; deleting it and reloading brings the count
        // back to 6.
        Game.expect("loaded 7 move(s)", "reload");
        Files.delete(moves.resolve("also_hello.json"));
        Game.expect("loaded 6 move(s)", "reload");
    }

    @Test
    public void selfTestSpawnsHerAsksAndQuitsWithAVerdict() {
        // A run launched with the selftest property must print a verdict and stop with a save. The
        // last check shows no welcome banner appears in that mode.
        List<String> out = Game.launch(List.of("-Dsolnolix.selftest=basic"), false, "tick 6000", "/eclipse status").lines().toList();
        assertTrue(out.stream().anyMatch(l -> l.contains("[selftest] verdict: SHE TALKS")));
        assertTrue(out.contains("[host] saved and stopped"));
        assertFalse(out.stream().anyMatch(l -> l.contains("— She Remembers —")));
    }
}
