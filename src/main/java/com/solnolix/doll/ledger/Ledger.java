package com.solnolix.doll.ledger;

import com.solnolix.client.ClientLanguageState;
import com.solnolix.client.ClientRelationshipState;
import com.solnolix.doll.tongue.Tongue;
import com.solnolix.doll.tongue.Warp;
import com.solnolix.doll.voice.Bilingual;
import com.solnolix.doll.voice.VoiceLibrary;

/**
 * The shared-attention ledger: gathers what the Doll perceives and remembers this session into a
 * pure-data {@link Snapshot}, renders it for the prompt, and derives her {@link Facts} from it.
 */
public final class Ledger {

    /** The eligible memory set is capped so render cost stays bounded. */
    public static final int MAX_CANDIDATES = 12;

    /** The words he has actually GIVEN her this session (as received, newest last). */
    private static final java.util.List<String> HIS_WORDS =
            java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    private static final int MAX_HIS_WORDS = 24;

    private Ledger() {}

    /**
     * Records that the Doll actually RECEIVED this line — it enters both the `he said:` candidate
     * and her fact bag. De-duplicated, newest last, capped, and cleared by {@link #reset()}.
     */
    public static void heard(String line) {
        if (line == null || line.isBlank()) return;
        synchronized (HIS_WORDS) {
            // Removing first moves a repeated line to the newest position instead of storing it
            // twice.
            HIS_WORDS.remove(line);
            HIS_WORDS.add(line);
            while (HIS_WORDS.size() > MAX_HIS_WORDS) HIS_WORDS.remove(0);
        }
    }

    /** Drop between sessions (the layer belongs to one save). */
    public static void reset() {
        synchronized (HIS_WORDS) {
            HIS_WORDS.clear();
        }
        Here.reset();
        Self.reset();
    }

    /** The ONLY thing a renderer sees: a pure-data perception frame, no entity or world handles. */
    public record Snapshot(Here.Perception here, Self.State self,
            java.util.List<Observed.Entry> candidates, java.util.List<String> hisWords,
            java.util.List<String[]> himFacts, java.util.Set<String> memoryIds,
            long worldDay, int tier, boolean monster, boolean firstMeeting) {
        /** True if this memory id is currently an eligible candidate. */
        public boolean hasMemory(String id) {
            return this.memoryIds.contains(id);
        }
    }

    /** Reads the live layers into one frame (also re-senses Here inside its own gate). */
    public static Snapshot capture() {
        Here.sense();
        Here.Perception here = Here.snapshot();
        Self.State self = Self.capture(here);

        java.util.List<String> ids = ClientRelationshipState.memoryIds();
        java.util.List<Long> days = ClientRelationshipState.memoryDays();
        java.util.List<Float> weights = ClientRelationshipState.memoryWeights();
        java.util.List<Observed.Entry> candidates =
                new java.util.ArrayList<>(Math.min(ids.size(), MAX_CANDIDATES));
        java.util.Set<String> memoryIds = new java.util.LinkedHashSet<>();
        // Candidates follow the order of the memory ids, so only the first 12 ids are ever scored,
        // however high later weights are.
        for (int i = 0; i < ids.size() && candidates.size() < MAX_CANDIDATES; i++) {
            candidates.add(new Observed.Entry(ids.get(i),
                    i < days.size() ? days.get(i) : 0L,
                    i < weights.size() ? weights.get(i) : 1.0f));
            memoryIds.add(ids.get(i));
        }

        // He-said candidates: the greetings she knows plus the words he gave her this session.
        java.util.List<String> words = new java.util.ArrayList<>(ClientLanguageState.greetings());
        // Copies under the list's own lock so a concurrent heard() cannot change it mid-copy.
        synchronized (HIS_WORDS) {
            words.addAll(HIS_WORDS);
        }

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        long worldDay = 0L;
        if (mc.level != null) {
            // Takes the larger clock so the day count is not set back when one clock lags, e.g.
            // 50000 ticks gives day 2.
            worldDay = Math.max(mc.level.getOverworldClockTime(), mc.level.getGameTime()) / 24000L;
        }

        // First meeting means no remembered candidates and no greetings or given words at all.
        boolean firstMeeting = candidates.isEmpty() && words.isEmpty();
        return new Snapshot(here, self, java.util.List.copyOf(candidates), java.util.List.copyOf(words),
                ClientRelationshipState.himFacts(), java.util.Set.copyOf(memoryIds),
                worldDay, ClientRelationshipState.tier(), ClientRelationshipState.tier() >= 3,
                firstMeeting);
    }

    /** A neutral frame for contexts with no world. */
    public static Snapshot empty() {
        // Self day fields use 0 and -1 as the neutral values; firstMeeting is true because the
        // frame holds nothing.
        return new Snapshot(new Here.Perception(0, 0), new Self.State(Self.Mood.QUIET, 0L, -1L, 0),
                java.util.List.of(), java.util.List.of(), java.util.List.of(), java.util.Set.of(), 0L, 0,
                false, true);
    }

    /** ONE frame, ONE render — observed layer then here layer. */
    public static String render(Snapshot s, String heard, Tongue.Lang lang, int observedMax) {
        return Observed.render(s.candidates(), s.hisWords(), s.himFacts(), s.worldDay(), heard,
                lang, observedMax, s.tier()) + Here.render(s.here(), lang);
    }

    /**
     * Her fact bag: the observed selection, the here block, the words he gave her, the live
     * {@code heard} line, and for each taught fact its name, its teaching lines, its warped form
     * and the wording of its question.
     */
    public static Facts facts(Snapshot s, String heard, Tongue.Lang lang, int observedMax) {
        java.util.List<String> lines = Observed.select(s.candidates(), s.hisWords(), s.worldDay(),
                heard, lang, observedMax, s.tier());

        java.util.List<String> words = new java.util.ArrayList<>(s.hisWords());
        // The live line is licensed even though it was not recorded by heard().
        if (heard != null && !heard.isBlank()) words.add(heard);
        // What he taught this session: the literal names, and the teaching lines as she'd echo them.
        for (String[] f : s.himFacts()) {
            // f[0] is the fact id and f[1] the taught word; both the raw and warped word are added
            // so either spelling passes.
            words.add(f[1]);
            Bilingual teaching = VoiceLibrary.himLine(f[0]);
            if (teaching != null) {
                if (teaching.en() != null && !teaching.en().isBlank()) words.add(teaching.en().replace("%s", f[1]));
                if (teaching.he() != null && !teaching.he().isBlank()) words.add(teaching.he().replace("%s", f[1]));
            }
            // The taught word as this tier warps it.
            String warped = Warp.apply(f[1], s.tier(), s.worldDay(), lang);
            // Adds the warped form only when it differs from the taught word.
            if (!warped.equals(f[1])) words.add(warped);
            // The matching question's full wording (EN + HE when present).
            for (VoiceLibrary.Question q : VoiceLibrary.questions()) {
                if (!q.id().equals(f[0])) continue;
                if (q.text().en() != null) words.add(q.text().en());
                if (q.text().he() != null) words.add(q.text().he());
                // Only the first question with a matching id is used.
                break;
            }
        }
        // Renders the here block again so the licensed words match exactly what the prompt showed.
        return Facts.of(lines, Here.render(s.here(), lang), words);
    }
}
