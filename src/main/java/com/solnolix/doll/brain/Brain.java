package com.solnolix.doll.brain;

import com.solnolix.ai.AiConfig;
import com.solnolix.doll.ledger.Facts;
import com.solnolix.doll.ledger.Ledger;
import com.solnolix.doll.tongue.Tongue;
import com.solnolix.doll.voice.Fallbacks;
import com.solnolix.doll.voice.VoiceLibrary;
import com.solnolix.util.EclipseLog;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Her voice, in one call.
 *
 * <pre>
 *   Brain.say(ask) — attempt → check → repair → authored line
 * </pre>
 */
public final class Brain {

    /**
     * Runs backend calls so that a slow model cannot hold the caller past the
     * configured deadline.
     */
    private static final ExecutorService DEADLINE =
            Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "Eclipse-Brain");
                // Daemon threads so a hung model call cannot keep the JVM alive.
                t.setDaemon(true);
                return t;
            });

    private Brain() {}

    public static boolean available() { return Backends.available(); }

    /** Produce her next line — from the model, or an authored one. */
    public static Reply say(Ask ask) {
        Tongue.Lang lang = ask.lang();

        // A first meeting is never improvised.
        if (ask.mind().firstMeeting() && ask.kind() != Ask.Kind.AFTERTHOUGHT) {
            EclipseLog.mind("[voice] rung 0: first meeting, no improvisation");
            return Repair.authored(ask, Fallbacks.Beat.FIRST_MEETING);
        }

        // No backend or no voice loaded: an authored line is all she has.
        if (!Backends.available() || !VoiceLibrary.loaded()) {
            return Repair.authored(ask, Repair.beatFor(ask));
        }

        // A Hebrew reply from a model that cannot write Hebrew gets an authored line.
        if (lang == Tongue.Lang.HE && Backends.hebrewFloor() == Tongue.Floor.ENGLISH_ONLY) {
            EclipseLog.mind("[voice] rung 3: model cannot write Hebrew — authored line");
            return Repair.authored(ask, Repair.beatFor(ask));
        }

        // Assemble once; the same facts are used to check and repair the reply.
        Prompt.Assembled assembled = Prompt.assemble(ask);
        String raw;
        try {
            // The question-chain trim is told whether her previous line ended with a question.
            raw = Sanitize.trimQuestionChain(
                    Sanitize.clean(withDeadline(() -> Backends.chat(assembled, ask.kind(), lang))),
                    Verifier.lastEndedWithQuestion());
        } catch (Exception failure) {
            EclipseLog.warn("[voice] brain failed ({}) — authored line", String.valueOf(failure));
            return Repair.authored(ask, Repair.beatFor(ask));
        }
        // A reply that cleans down to nothing is treated like a failure.
        if (raw.isBlank()) return Repair.authored(ask, Repair.beatFor(ask));

        Verifier.Verdict verdict = Verifier.check(raw, assembled.facts(), lang);
        Verifier.logRatio(verdict, raw);
        if (verdict.clean()) {
            // Only accepted text is remembered, so the question check reflects what she actually
            // said.
            Verifier.remember(raw);
            return Reply.of(raw, Reply.Source.MODEL);
        }
        Reply repaired = Repair.run(ask, assembled, raw, verdict);
        // Untrustworthy repairs are not remembered.
        if (repaired.trustworthy()) Verifier.remember(repaired.text());
        return repaired;
    }

    /**
     * Produce her reply to spoken words in one audio call. The facts and the
     * language are taken from what the model heard.
     */
    public static Reply hear(Ask ask, byte[] wav) {
        // The prompt is built before the words are known, from the ask's own heard text and
        // language.
        Prompt.Assembled assembled = Prompt.assemble(ask);
        String heard;
        String raw;
        try {
            String[] heardAndReply = withDeadline(() ->
                    Backends.converse(assembled.system() + assembled.user(), wav));
            // A short result array reads as nothing heard or an empty reply rather than throwing.
            heard = heardAndReply.length > 0 ? heardAndReply[0] : "";
            raw = Sanitize.trimQuestionChain(Sanitize.clean(heardAndReply.length > 1 ? heardAndReply[1] : ""),
                    Verifier.lastEndedWithQuestion());
        } catch (Exception failure) {
            EclipseLog.warn("[voice] gemini audio failed ({})", String.valueOf(failure));
            return Repair.authored(ask, Repair.beatFor(ask)).withHeard("");
        }

        // Nothing heard: no reply. Otherwise the transcript is recorded.
        if (heard.isBlank()) return Reply.of("", Reply.Source.MODEL).withHeard("");
        Tongue.Lang lang = Tongue.of(heard);
        Ledger.heard(heard);
        // Facts are rebuilt from the transcript and its detected language, replacing those
        // assembled earlier.
        Facts facts = Ledger.facts(ask.mind(), heard, lang, AiConfig.observedMax());
        Verifier.Verdict verdict = Verifier.check(raw, facts, lang);
        Verifier.logRatio(verdict, raw);
        if (!raw.isBlank() && verdict.clean()) {
            Verifier.remember(raw);
            return Reply.of(raw, Reply.Source.MODEL).withHeard(heard);
        }
        // The repair path sees the transcript, detected language and rebuilt facts instead of the
        // original ask's.
        Ask withWords = new Ask(ask.kind(), heard, ask.mind(), ask.voice(), lang,
                ask.history(), ask.situation());
        Reply repaired = raw.isBlank()
                ? Repair.authored(withWords, Repair.beatFor(withWords))
                : Repair.run(withWords, new Prompt.Assembled(assembled.system(), assembled.user(),
                        assembled.history(), facts, assembled.observedLines()), raw, verdict);
        if (repaired.trustworthy()) Verifier.remember(repaired.text());
        return repaired.withHeard(heard);
    }

    /** Runs the backend call on its own thread, bounded by the deadline.
     * A timeout surfaces as an {@link IOException}; the call's own failures
     * are rethrown. A deadline of zero or less runs the call directly. */
    private static <T> T withDeadline(Callable<T> call) throws Exception {
        int ms = AiConfig.brainDeadlineMs();
        // With no deadline the call runs on the caller's thread and can block without limit.
        if (ms <= 0) return call.call();
        Future<T> future = DEADLINE.submit(call);
        try {
            return future.get(ms, TimeUnit.MILLISECONDS);
        } catch (TimeoutException timedOut) {
            // Cancelling interrupts the worker; a call that ignores interrupts keeps running on a
            // daemon thread.
            future.cancel(true);
            throw new IOException("her brain took longer than " + ms + "ms");
        } catch (ExecutionException ee) {
            Throwable cause = ee.getCause();
            // Non-Exception causes such as Errors are wrapped so callers only handle Exception.
            throw cause instanceof Exception ex ? ex : new IOException(String.valueOf(cause));
        }
    }
}
