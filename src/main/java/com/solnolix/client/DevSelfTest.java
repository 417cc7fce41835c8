/*
 * A per-instance state machine moves through WAIT_WORLD, SETTLE, SPAWN, TALK, REPORT and QUIT to
 * DONE, advanced by each clientTick call; once DONE, every call returns at once. Each phase sets
 * at most one next phase per tick. TALK hands each scripted line to a background thread and uses
 * the volatile waitingOnBrain flag as a handshake, so the next line is sent only after the
 * worker's error path or the speech callback clears it. Counters filled during TALK decide the
 * REPORT verdict, and any throwable from a tick ends the run.
 */
package com.solnolix.client;

import com.solnolix.ai.AiConfig;
import com.solnolix.client.audio.SystemTts;
import com.solnolix.doll.brain.Ask;
import com.solnolix.doll.brain.Brain;
import com.solnolix.doll.brain.Reply;
import com.solnolix.doll.ledger.Ledger;
import com.solnolix.doll.tongue.Tongue;
import com.solnolix.doll.voice.VoiceContext;
import com.solnolix.entity.doll.DollEntity;
import com.solnolix.registry.EclipseEntities;
import com.solnolix.util.EclipseLog;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.worldselection.ConfirmExperimentalFeaturesScreen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;

/**
 * Developer self-test: when armed with {@code -Dsolnolix.selftest=<name>}, drive a
 * session end-to-end — enter a world, summon the doll, hold a scripted conversation in
 * English and Hebrew, log the verdict, and quit. Does nothing unless the property is set.
 */
public final class DevSelfTest {
    /**
     * Read once at class load; the empty default leaves ARMED false, so clientTick returns on
     * every call.
     */
    private static final String FLAG = System.getProperty("solnolix.selftest", "");
    private static final boolean ARMED = !FLAG.isEmpty();

    /** Language and line for each scripted exchange. */
    private static final String[][] SCRIPT = {
            {"en", "hello"},
            {"en", "do you remember what I built yesterday?"},
            {"en", "what are you afraid of?"},
            {"he", "שלום"},
            {"he", "את זוכרת מה בניתי אתמול?"},
    };

    private enum Phase { WAIT_WORLD, SETTLE, SPAWN, TALK, REPORT, QUIT, DONE }

    private Phase phase = Phase.WAIT_WORLD;
    private int settleTicks = 0;
    private int scriptIndex = 0;
    /**
     * Volatile because worker threads and the speech callback clear it while the client thread
     * reads it.
     */
    private volatile boolean waitingOnBrain = false;
    /**
     * The four counters are only incremented on worker threads and read by REPORT on the client
     * thread.
     */
    private int replies = 0;
    private int blanks = 0;
    private int errors = 0;
    private int modelReplies = 0;
    /**
     * Makes the armed message log once, on the first tick.
     */
    private boolean announced = false;

    public void clientTick() {
        if (!ARMED || phase == Phase.DONE) return;
        if (!announced) {
            announced = true;
            EclipseLog.info("[selftest] armed (flag='{}') — waiting for a world", FLAG);
        }
        Minecraft mc = Minecraft.getInstance();
        try {
            switch (phase) {
                case WAIT_WORLD -> {
                    // Press through the backup / experimental-settings confirm screen via the
                    // button whose label contains "know".
                    if (!pressedConfirm && (mc.screen instanceof BackupConfirmScreen
                            || mc.screen instanceof ConfirmExperimentalFeaturesScreen)) {
                        // The first button whose label contains the text wins; if none matches,
                        // the check falls through to the world test below.
                        for (GuiEventListener child : mc.screen.children()) {
                            if (child instanceof Button b
                                    && b.getMessage().getString().toLowerCase(
                                            Locale.ROOT).contains("know")) {
                                EclipseLog.info("[selftest] pressing through the experimental-settings screen");
                                // Set before pressing so the button is pressed once for the whole
                                // run, even if the screen stays up on later ticks.
                                pressedConfirm = true;
                                // A blank input: no key, no modifiers.
                                b.onPress(new InputWithModifiers() {
                                    public int input() {
                                        return 0;
                                    }

                                    public int modifiers() {
                                        return 0;
                                    }
                                });
                                // Returning here defers the world check to a later tick.
                                return;
                            }
                        }
                    }
                    // The phase stays WAIT_WORLD and this check repeats every tick until both
                    // player and level exist.
                    if (mc.player == null || mc.level == null) return;
                    EclipseLog.info("[selftest] world entered as '{}' — settling", mc.player.getName().getString());
                    phase = Phase.SETTLE;
                }
                case SETTLE -> {
                    // Pre-increment means the hundredth SETTLE tick switches to SPAWN, about five
                    // seconds at twenty ticks per second.
                    if (++settleTicks >= 100) phase = Phase.SPAWN;
                }
                case SPAWN -> {
                    // Summon her directly beside the first player, on the server thread.
                    MinecraftServer server = mc.getSingleplayerServer();
                    // Null when no integrated server is running, so the doll is skipped and the
                    // script still runs.
                    if (server == null) {
                        EclipseLog.warn("[selftest] no integrated server — cannot spawn her; talking anyway");
                        phase = Phase.TALK;
                        return;
                    }
                    // execute queues the spawn on the server thread; the phase moves to TALK at
                    // once, without waiting for the spawn to happen.
                    server.execute(() -> {
                        ServerPlayer player = server.getPlayerList().getPlayers().isEmpty()
                                ? null : server.getPlayerList().getPlayers().get(0);
                        // With no players online the queued task spawns nothing.
                        if (player == null) return;
                        ServerLevel level = player.level();
                        DollEntity doll = EclipseEntities.DOLL.get().create(level, EntitySpawnReason.EVENT);
                        if (doll != null) {
                            // Placed 1.5 blocks along X from the player, at the player's height,
                            // with yaw and pitch zero.
                            doll.snapTo(player.getX() + 1.5, player.getY(), player.getZ(), 0.0F, 0.0F);
                            doll.setOwner(player);
                            level.addFreshEntity(doll);
                            EclipseLog.info("[selftest] she is here — health {}", doll.getHealth());
                        }
                    });
                    phase = Phase.TALK;
                }
                case TALK -> {
                    if (waitingOnBrain) return;
                    if (scriptIndex >= SCRIPT.length) {
                        phase = Phase.REPORT;
                        return;
                    }
                    String lang = SCRIPT[scriptIndex][0];
                    String heard = SCRIPT[scriptIndex][1];
                    // Advanced before the ask, so a failed line is never retried; after the fifth
                    // line the index equals SCRIPT.length and the next free tick goes to REPORT.
                    scriptIndex++;
                    // Set on the client thread before the worker starts, so the next tick cannot
                    // send a second line.
                    waitingOnBrain = true;

                    // The snapshot is taken on the client thread before the worker starts.
                    Ledger.Snapshot mind = Ledger.capture();
                    // Any language code other than "he" maps to English.
                    Tongue.Lang language = "he".equals(lang) ? Tongue.Lang.HE : Tongue.Lang.EN;
                    Ask ask = Ask.reply(heard, mind, VoiceContext.of(1, false, language, 0), language, List.of());
                    EclipseLog.info("[selftest] Q ({}): '{}'", lang, heard);

                    // The brain blocks, so ask it off the client thread.
                    new Thread(() -> {
                        try {
                            Reply reply = Brain.say(ask);
                            // Runs only after Brain.say returns, so a throwing call skips it.
                            Ledger.heard(heard);
                            String text = reply.text();
                            EclipseLog.info("[selftest] A ({}): '{}' [{}]", lang, text, reply.source());
                            // A null or blank reply counts as blank, but it is still passed to
                            // speech below.
                            if (text == null || text.isBlank()) {
                                blanks++;
                            } else {
                                replies++;
                            }
                            // String.valueOf turns a null source into "null" instead of throwing;
                            // this count is separate from the spoken and blank counts.
                            if (String.valueOf(reply.source()).contains("MODEL")) modelReplies++;
                            // Speak her answer and wait for it to finish before the next question.
                            SystemTts.speak(text, 0, 60, () -> waitingOnBrain = false);
                        } catch (Throwable t) {
                            // These counters are written on worker threads without locks; clearing
                            // the volatile waitingOnBrain after them makes them visible to REPORT.
                            errors++;
                            EclipseLog.warn("[selftest] exchange failed: {}", t.toString());
                            // Clearing the flag here lets TALK continue with the next line after a
                            // failed exchange.
                            waitingOnBrain = false;
                        }
                    }, "Eclipse-SelfTest").start();
                }
                case REPORT -> {
                    // Asked at report time, not when the exchanges ran.
                    boolean brain = Brain.available();
                    EclipseLog.info("[selftest] ================ VERDICT ================");
                    EclipseLog.info("[selftest] brain available: {} ({})", brain,
                            AiConfig.ollamaEnabled() ? "ollama:" + AiConfig.ollamaModel() : "none");
                    EclipseLog.info("[selftest] exchanges: {} spoken, {} blank, {} failed of {}",
                            replies, blanks, errors, SCRIPT.length);
                    EclipseLog.info("[selftest] model replies: {} (authored-only is the Facts-bug shape)",
                            modelReplies);
                    // Worked example: 5 spoken, 0 model replies and 0 failures gives the
                    // authored-only verdict; a single failure gives the last verdict whatever the
                    // other counts.
                    EclipseLog.info("[selftest] verdict: {}",
                            errors == 0 && replies > 0 && modelReplies > 0 ? "SHE TALKS"
                                    : errors == 0 && replies > 0 ? "SHE TALKS (AUTHORED ONLY)"
                                    : "SOMETHING IS WRONG");
                    phase = Phase.QUIT;
                }
                case QUIT -> {
                    EclipseLog.info("[selftest] quitting the client cleanly");
                    // DONE is set before stop so any tick that still arrives returns at once.
                    phase = Phase.DONE;
                    mc.stop();
                }
                default -> { }
            }
        } catch (Throwable t) {
            // Abort without calling stop: the client stays open and later ticks do nothing.
            EclipseLog.warn("[selftest] harness error, aborting: {}", t.toString());
            phase = Phase.DONE;
        }
    }

    /**
     * Kept for the whole run, so the confirm screen is pressed through once even if a second one
     * appears.
     */
    private boolean pressedConfirm = false;
}
