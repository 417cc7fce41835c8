package com.solnolix.ai;

import com.solnolix.client.ClientAskState;
import com.solnolix.client.audio.AudioPlayback;
import com.solnolix.client.audio.SystemStt;
import com.solnolix.client.audio.SystemTts;
import com.solnolix.client.audio.WhisperClient;
import com.solnolix.doll.brain.Ask;
import com.solnolix.doll.brain.Brain;
import com.solnolix.doll.brain.Prompt;
import com.solnolix.doll.brain.Repair;
import com.solnolix.doll.brain.Reply;
import com.solnolix.doll.brain.Turn;
import com.solnolix.doll.ledger.Ledger;
import com.solnolix.doll.ledger.Self;
import com.solnolix.doll.tongue.Tongue;
import com.solnolix.doll.voice.Fallbacks;
import com.solnolix.doll.voice.VoiceContext;
import com.solnolix.net.EclipseNetwork;
import com.solnolix.net.packet.HeardSpeechPacket;
import com.solnolix.util.EclipseLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;

/** Client-side conversation state machine: hears a line, lets the brain answer it and speaks the
 *  reply, one exchange at a time. */
public final class VoiceConversation {

    public enum State { IDLE, LISTENING, THINKING, SPEAKING }

    /** One worker, so exchanges never overlap. */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Eclipse-Voice"); t.setDaemon(true); return t;
    });

    /** Schedules the delayed afterthought lines. */
    private static final ScheduledExecutorService AFTER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Eclipse-Afterthought"); t.setDaemon(true); return t;
    });

    /** The recent exchange, oldest first. Every access is synchronized on the list itself. */
    private static final List<Turn> HISTORY = new ArrayList<>();

    /** More than thirty seconds since the last exchange counts as starting a new conversation. */
    private static final long INITIATION_GAP_MS = 30_000;

    private static volatile State state = State.IDLE;
    private static volatile String lastHeard = "";
    private static volatile String lastReply  = "";
    private static volatile String lastError  = "";
    private static volatile long   lastExchangeAt = 0L;

    /** Bumped on reset/watchdog so that work from an abandoned turn drops its results. */
    private static final java.util.concurrent.atomic.AtomicInteger SESSION =
            new java.util.concurrent.atomic.AtomicInteger();

    private VoiceConversation() {}

    public static State  state()      { return state; }
    public static String lastHeard() { return lastHeard; }
    public static String lastReply() { return lastReply; }
    public static String lastError() { return lastError; }

    public static void setListening() { state = State.LISTENING; }

    /** Only clears a real {@link State#LISTENING}. */
    public static void cancelListening() {
        if (state == State.LISTENING) state = State.IDLE;
    }

    // ── STUCK-STATE WATCHDOG ──────────────────────────────────────────────
    // Tracks how long the state has been unchanged and, past a per-state ceiling, force-resets
    // to IDLE so a lost transition cannot leave her deaf.
    private static State watchSeen = State.IDLE;
    private static long watchSince = 0L;

    public static void tickWatchdog() {
        State s = state;
        long now = System.currentTimeMillis();
        // Any change of state restarts the clock, so a ceiling measures only continuous time spent
        // in one state, not time since the last exchange.
        if (s != watchSeen) { watchSeen = s; watchSince = now; return; }   // it moved — clock stops
        if (s == State.IDLE) return;
        long cap = switch (s) {
            case LISTENING -> 150_000;
            case THINKING  -> 180_000;
            default        -> 120_000;   // SPEAKING
        };
        if (now - watchSince <= cap) return;
        EclipseLog.warn("[voice] watchdog: conversation stuck in {} for {}s — forcing IDLE so she can hear again",
                s, (now - watchSince) / 1000);
        // Bumping the session makes every callback still holding the old value fail its session
        // check, so a late TTS or playback completion cannot set a state over this reset.
        SESSION.incrementAndGet();          // a late writer from the dead turn must not revive her
        state = State.IDLE;
        watchSeen = State.IDLE; watchSince = now;
        lastError = "her voice got stuck — reset. If this repeats, type /doll setup";
    }

    /** Clears the remembered conversation and abandons any turn in flight. */
    public static void reset() {
        SESSION.incrementAndGet();
        synchronized (HISTORY) { HISTORY.clear(); }
        lastHeard = ""; lastReply = ""; lastError = ""; lastExchangeAt = 0L;
        state = State.IDLE;
    }

    /**
     * A WAV through the OpenAI path: transcribe, answer, speak with OpenAI TTS.
     *
     * @param wav          the clip, or {@code null} — then she simply drops back to IDLE.
     * @param stageOrdinal her current stage.
     */
    public static void process(byte[] wav, int stageOrdinal, Ledger.Snapshot mind) {
        if (wav == null) { state = State.IDLE; return; }
        // Only THINKING and SPEAKING block here, so a clip arriving while LISTENING or IDLE starts
        // a new exchange.
        if (state == State.THINKING || state == State.SPEAKING) return;
        state = State.THINKING; lastError = "";
        // The session is read on the calling thread before queueing, so a reset between this call
        // and the worker running makes the worker drop its work.
        int session = SESSION.get();

        EXEC.execute(() -> {
            try {
                // The session is checked again after every blocking step, so a reset during
                // transcription, the brain call or TTS discards everything that follows.
                if (session != SESSION.get()) return;
                String heard = OpenAiClient.transcribe(wav);
                if (session != SESSION.get()) return;
                if (heard == null || heard.isBlank()) { state = State.IDLE; return; }

                lastHeard = heard;
                teachServer(heard);
                Reply reply = answer(heard, stageOrdinal, 0, mind);
                if (session != SESSION.get()) return;           // cancelled mid-speech: say nothing
                if (reply.text().isBlank()) { state = State.IDLE; return; }
                lastReply = reply.text();
                remember(heard, reply);

                EclipseLog.mind("[voice] heard='{}' reply='{}' ({})", heard, reply.text(), reply.source());
                Self.notedExchange();

                // Silence is a way of speaking: no TTS, straight back to IDLE.
                if (reply.isSilence()) { state = State.IDLE; return; }

                state = State.SPEAKING;
                byte[] audio = OpenAiClient.speak(reply.text());
                if (session != SESSION.get()) return;
                // The completion callback checks the session, so a reset during playback is not
                // undone when the audio ends.
                AudioPlayback.playWav(audio, () -> { if (session == SESSION.get()) state = State.IDLE; });
            } catch (Exception e) {
                // A failure from an abandoned turn is only logged; it must not change the error or
                // state of the session that replaced it.
                if (session == SESSION.get()) {
                    lastError = friendlyError(e);
                    state = State.IDLE;
                }
                EclipseLog.warn("[voice] {}", String.valueOf(e));
            }
        });
    }

    /**
     * A WAV from the free path: with Gemini one call hears and answers; otherwise Whisper or the
     * system STT transcribes and the brain answers the text. The reply is spoken with the system TTS.
     */
    public static void processFree(byte[] wav, int stageOrdinal, int tier, int volume, Ledger.Snapshot mind) {
        if (wav == null) { state = State.IDLE; return; }
        if (state == State.THINKING || state == State.SPEAKING) return;
        state = State.THINKING; lastError = "";
        boolean monster = tier >= 3;
        int session = SESSION.get();

        EXEC.execute(() -> {
            try {
                if (session != SESSION.get()) return;

                String heard;
                Reply reply;
                if (AiConfig.geminiEnabled()) {
                    // One Gemini call hears AND answers (multimodal).
                    List<Turn> snapshot = historySnapshot();
                    Ask ask = Ask.reply(lastUserLine(snapshot), mind,
                            VoiceContext.of(stageOrdinal, monster, Tongue.of(lastUserLine(snapshot)), tier),
                            Tongue.of(lastUserLine(snapshot)), snapshot);
                    reply = Brain.hear(ask, wav);
                    heard = reply.heard();
                } else {
                    heard = WhisperClient.healthy() ? WhisperClient.transcribe(wav) : SystemStt.transcribe(wav);
                    // If Whisper fails with a null result, the system STT is tried; a blank result
                    // is not retried.
                    if (heard == null) heard = SystemStt.transcribe(wav);
                    reply = (heard == null || heard.isBlank()) ? Reply.of("", Reply.Source.MODEL)
                            : answer(heard, stageOrdinal, tier, mind);
                }
                if (session != SESSION.get()) return;

                if (heard == null || heard.isBlank()) {
                    // Nothing usable was heard: she says so instead of staying silent.
                    EclipseLog.info("[voice] heard nothing usable in the clip ({} bytes)", wav.length);
                    lastHeard = "";
                    // The didNotCatch reply then goes through the same remaining steps, but the
                    // silence chance and remember skip it because nothing was heard.
                    reply = didNotCatch(stageOrdinal, tier, monster, mind);
                } else {
                    lastHeard = heard;
                    teachServer(heard);
                }

                // From stage 4 on she sometimes chooses not to answer at all.
                if (!monster && stageOrdinal >= 4 && heard != null && !heard.isBlank()
                        && !reply.text().isBlank()
                        && ThreadLocalRandom.current().nextInt(100) < AiConfig.silenceChance()) {
                    reply = Reply.silence();
                }

                // A blank reply ends the turn with no lastReply update and no exchange noted.
                if (reply.text().isBlank()) { state = State.IDLE; return; }
                lastReply = reply.text();
                if (heard != null && !heard.isBlank()) remember(heard, reply);
                EclipseLog.mind("[voice] free heard='{}' reply='{}' ({})", heard, reply.text(), reply.source());

                EclipseLog.info("[voice] exchange: heard {} chars -> reply {} chars ({})",
                        heard == null ? 0 : heard.length(), reply.text().length(), reply.source());
                Self.notedExchange();

                // Silence still counts as an exchange: it has already been remembered and noted
                // above.
                if (reply.isSilence()) { state = State.IDLE; return; }   // kept quiet — not a failure

                // Short hesitation before the TTS — a beat of “she thought”.
                try { Thread.sleep(hesitationMs(heard)); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                if (session != SESSION.get()) return;

                state = State.SPEAKING;
                // Copied into a local because heard is reassigned above and a lambda can only
                // capture effectively final variables.
                String heardFinal = heard;
                SystemTts.speak(reply.text(), tier, volume, () -> {
                    if (session != SESSION.get()) return;
                    state = State.IDLE;
                    // The afterthought is scheduled only from the completion of a turn that is
                    // still current, so it never follows a cancelled reply.
                    maybeAfterthought(session, stageOrdinal, tier, volume, mind, monster, heardFinal);
                });
            } catch (Exception e) {
                if (session == SESSION.get()) {
                    lastError = friendlyError(e);
                    state = State.IDLE;
                }
                EclipseLog.warn("[voice] free {}", String.valueOf(e));
            }
        });
    }

    /**
     * A typed line: the same flow as {@link #processFree} without the ears — answer, the silence
     * chance, hesitation, system TTS and the afterthought.
     */
    public static void processText(String typed, int stageOrdinal, int tier, int volume, Ledger.Snapshot mind) {
        if (typed == null || typed.isBlank()) return;
        // Typed lines are stricter than audio clips: any non-IDLE state, including LISTENING,
        // drops the line.
        if (state != State.IDLE) return;

        state = State.THINKING; lastError = "";
        boolean monster = tier >= 3;
        int    session = SESSION.get();
        String heard   = typed.trim();

        EXEC.execute(() -> {
            try {
                if (session != SESSION.get()) return;

                lastHeard = heard;
                teachServer(heard);

                Reply reply = answer(heard, stageOrdinal, tier, mind);
                if (session != SESSION.get()) return;     // closed the chat mid-think: say nothing

                // The same silence chance processFree runs, gated identically.
                if (!monster && stageOrdinal >= 4 && !reply.text().isBlank()
                        && ThreadLocalRandom.current().nextInt(100) < AiConfig.silenceChance()) {
                    reply = Reply.silence();
                }
                if (reply.text().isBlank()) { state = State.IDLE; return; }
                lastReply = reply.text();
                remember(heard, reply);

                EclipseLog.mind("[voice] typed='{}' reply='{}' ({})", heard, reply.text(), reply.source());
                EclipseLog.info("[voice] text exchange: {} chars -> reply {} chars ({})",
                        heard.length(), reply.text().length(), reply.source());
                Self.notedExchange();

                // Silence is a way of speaking. No TTS, no afterthought.
                if (reply.isSilence()) { state = State.IDLE; return; }

                try { Thread.sleep(hesitationMs(heard)); }
                catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                if (session != SESSION.get()) return;

                state = State.SPEAKING;
                SystemTts.speak(reply.text(), tier, volume, () -> {
                    if (session != SESSION.get()) return;
                    state = State.IDLE;
                    maybeAfterthought(session, stageOrdinal, tier, volume, mind, monster, heard);
                });
            } catch (Exception e) {
                if (session == SESSION.get()) {
                    lastError = friendlyError(e);
                    state = State.IDLE;
                }
                EclipseLog.warn("[voice] text {}", String.valueOf(e));
            }
        });
    }

    /** Lets the brain answer the heard line in the line's own language. */
    private static Reply answer(String heard, int stage, int tier,
                                Ledger.Snapshot mind) {
        Tongue.Lang lang = Tongue.of(heard);
        return Brain.say(Ask.reply(heard, mind,
                VoiceContext.of(stage, tier >= 3, lang, tier),
                lang, historySnapshot()));
    }

    /** The authored "did not catch that" line, in the language of the last thing he said. */
    private static Reply didNotCatch(int stage, int tier, boolean monster,
                                     Ledger.Snapshot mind) {
        Tongue.Lang lang = Tongue.of(lastUserLine(historySnapshot()));
        return Repair.authored(new Ask(Ask.Kind.REPLY, "", mind,
                VoiceContext.of(stage, monster, lang, tier),
                lang, List.of(), ""),
                Fallbacks.Beat.DID_NOT_CATCH);
    }

    private static List<Turn> historySnapshot() {
        synchronized (HISTORY) { return Prompt.trimHistory(new ArrayList<>(HISTORY)); }
    }

    /** Records the heard line and, for trustworthy replies, appends the pair to the history,
     *  trimmed to the configured number of turns. */
    private static void remember(String heard, Reply reply) {
        Ledger.heard(heard);
        // Ledger.heard has already recorded the line, so the heard line is noted even when the
        // pair is left out of the history.
        if (!reply.trustworthy()) return;   // untrustworthy replies are not fed back
        synchronized (HISTORY) {
            HISTORY.add(Turn.his(heard));
            HISTORY.add(Turn.hers(reply.text()));
            // Two entries are kept per turn, so a limit of 3 turns keeps 6 entries; a negative
            // limit is treated as 0, which empties the history after each add.
            int max = Math.max(0, AiConfig.maxHistoryTurns()) * 2;
            while (HISTORY.size() > max) HISTORY.remove(0);
        }
    }

    /** Sends the heard transcript to the server, flagged as an initiation after a long gap. */
    private static void teachServer(String heard) {
        long now = System.currentTimeMillis();
        // A lastExchangeAt of 0 after a reset makes the first line afterwards always count as an
        // initiation.
        boolean wasInitiation = (now - lastExchangeAt) > INITIATION_GAP_MS;
        // The stamp is set before the packet is sent, and pending afterthoughts compare against
        // it, so any new heard line cancels them.
        lastExchangeAt = now;
        EclipseNetwork.toServer(new HeardSpeechPacket(heard, wasInitiation,
                ClientAskState.consume()));
    }

    /** Records a line she spoke from elsewhere, joining it onto her last turn if she spoke last. */
    public static void sheSaid(String line) {
        if (line == null || line.isBlank()) return;
        synchronized (HISTORY) {
            if (!HISTORY.isEmpty() && HISTORY.get(HISTORY.size() - 1).assistant()) {
                int last = HISTORY.size() - 1;
                // A line she says in a row is joined onto her previous turn, so the history never
                // holds two of her turns next to each other.
                HISTORY.set(last, Turn.hers(HISTORY.get(last).text() + " " + line.trim()));
            } else {
                HISTORY.add(Turn.hers(line.trim()));
            }
        }
    }

    /**
     * Returns an empty string when there is no user turn, and Tongue.of then receives "".
     */
    private static String lastUserLine(List<Turn> history) {
        for (int i = history.size() - 1; i >= 0; i--) {
            if (!history.get(i).assistant()) return history.get(i).text();
        }
        return "";
    }

    /** A short pause before she speaks; longer for big questions and emotional lines. */
    private static long hesitationMs(String heard) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        if (heard != null) {
            String t = heard.trim();
            String low = t.toLowerCase(java.util.Locale.ROOT);
            // A question counts as big only when the trimmed line ends with a question mark and is
            // longer than 25 characters.
            boolean bigQuestion = t.endsWith("?") && t.length() > 25;
            boolean feeling = low.contains("love") || low.contains("afraid") || low.contains("miss")
                    || low.contains("alone") || t.contains("אוהב") || t.contains("פוחד")
                    || t.contains("מתגעגע") || t.contains("לבד");
            // Big questions and emotional lines wait 900 to 1800 ms inclusive; everything else
            // waits 350 to 750 ms.
            if (bigQuestion || feeling) return 900 + r.nextLong(901);
        }
        return 350 + r.nextLong(401);
    }

    /** Sometimes, a few seconds after she finished, she adds one more line — unless a new turn
     *  has started in the meantime. */
    private static void maybeAfterthought(int session, int stageOrdinal, int tier, int volume,
                                          Ledger.Snapshot mind, boolean monster, String heard) {
        // In monster tier, or when no brain is available, no afterthought is ever scheduled.
        if (monster || !Brain.available()) return;
        if (heard == null || heard.isBlank()) return;
        // Her mood bends the configured base chance.
        int base = AiConfig.afterthoughtChance();
        int chance = switch (Self.mood()) {
            case CLINGY -> base + 6;
            // The QUIET mood lowers the chance by 6 but never below 0; CLINGY can raise it above
            // 100, in which case the roll always passes.
            case QUIET  -> Math.max(0, base - 6);
            default     -> base;
        };
        if (ThreadLocalRandom.current().nextInt(100) >= chance) return;

        // Any newer exchange or a reset changes the stamp and cancels this one.
        long stamp = lastExchangeAt;
        // The delay is drawn from 4000 to 12000 ms inclusive, since nextLong(8001) gives 0..8000.
        long delay = 4000 + ThreadLocalRandom.current().nextLong(8001);
        AFTER.schedule(() -> {
            try {
                if (session != SESSION.get()) return;
                // A non-IDLE state means another turn has begun, and speaking now would overlap
                // it.
                if (state != State.IDLE) return;               // new turn — no second voice
                if (lastExchangeAt != stamp) return;

                Tongue.Lang lang = Tongue.of(heard);
                Reply extra = Brain.say(Ask.afterthought(heard, mind,
                        VoiceContext.of(stageOrdinal, false, lang, tier), lang,
                        historySnapshot()));
                // A blank or silent afterthought is dropped with no change to state.
                if (extra.text().isBlank() || extra.isSilence()) return;   // nothing to add

                // Applied on the client thread; stamp and session are re-checked there.
                Minecraft.getInstance().execute(() -> {
                    if (session != SESSION.get()) return;
                    if (state != State.IDLE) return;
                    if (lastExchangeAt != stamp) return;
                    lastReply = extra.text();
                    synchronized (HISTORY) {
                        // A trustworthy afterthought is joined onto her last turn.
                        if (extra.trustworthy() && !HISTORY.isEmpty()
                                && HISTORY.get(HISTORY.size() - 1).assistant()) {
                            int last = HISTORY.size() - 1;
                            HISTORY.set(last, Turn.hers(HISTORY.get(last).text() + " " + extra.text()));
                        }
                    }
                    EclipseLog.mind("[voice] afterthought='{}' ({})", extra.text(), extra.source());
                    state = State.SPEAKING;
                    SystemTts.speak(extra.text(), tier, volume, () -> {
                        if (session == SESSION.get()) state = State.IDLE;
                    });
                });
            } catch (Exception e) {
                EclipseLog.mind("[voice] afterthought skipped: {}", String.valueOf(e));
            }
        }, delay, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Turns connection failures into a hint about the brain in use; anything else keeps the
     *  exception's own message or class name. */
    private static String friendlyError(Exception e) {
        String raw = e.getMessage();
        String low = (raw != null ? raw : e.getClass().getSimpleName()).toLowerCase(java.util.Locale.ROOT);
        // The match is on substrings of the lowercased message, so any message containing
        // "connect", including "disconnected", gets the brain hint.
        boolean unreachable = e instanceof java.net.ConnectException
                || low.contains("refused") || low.contains("connect")
                || low.contains("timed out") || low.contains("timeout");
        if (unreachable) {
            return AiConfig.geminiEnabled()
                    ? "her brain (Gemini) did not answer — check your internet / key"
                    : "her brain (Ollama) is not reachable — is Ollama running? (type /doll setup)";
        }
        return raw != null ? raw : e.getClass().getSimpleName();
    }
}
