package com.solnolix.ai;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/** Builds the doll persona prompts and turns player speech into an in-character reply. */
public final class DollBrain {
    private DollBrain() {}

    // ---- situational one-shot asks ----
    // Precondition bits; bit i selects HERE_ASKS[i].
    public static final int HERE_INDOORS = 1, HERE_UNDERGROUND = 2, HERE_NEAR_BED = 4,
            HERE_WATER = 8, HERE_RAIN = 16, HERE_DEEP_NIGHT = 32, HERE_HURT = 64,
            HERE_HAS_FOOD = 128, HERE_WAITING_FAR = 256;

    /**
     * Order matches the HERE_ flag bits. Adding an ask means adding a flag with the next power of
     * two.
     */
    private static final String[] HERE_ASKS = {
        "ask if you may come inside, or stay in this room with him",
        "say something about how far down the two of you are, and ask him not to go deeper alone",
        "notice the bed, and ask whether you may stay beside it while he sleeps",
        "say one small thing about the water — you are cloth, and cloth remembers being wet",
        "mention the rain the way a small doll would",
        "say one small thing about how dark it has gone, and ask him to keep you where he can see you",
        "notice that he is hurt, and ask him to stop and mend himself before anything else",
        "notice that he is carrying food, and ask him to eat some of it",
        "ask when he is coming back — gently, not accusing"
    };

    /**
     * Written by noteSituation and read by situationalAsk, possibly on other threads. Volatile
     * makes the latest flags visible without locking. Zero means no situational ask.
     */
    private static volatile int here = 0;

    /** Records the preconditions of the spot the doll is standing in. */
    public static void noteSituation(int flags) { here = flags; }

    /** One situation-grounded ask picked at random from the current flags, or "". */
    public static String situationalAsk() {
        // Read the volatile once, so the flag test and the bit loop see the same value even if
        // noteSituation runs meanwhile.
        final int facts = here;
        if (facts == 0) return "";
        final int[] live = new int[HERE_ASKS.length];
        int n = 0;
        // Bit i of the flags maps to HERE_ASKS[i]. Bits at or above the array length are ignored,
        // so flags holding only such bits give n == 0.
        for (int i = 0; i < HERE_ASKS.length; i++) if ((facts & (1 << i)) != 0) live[n++] = i;
        if (n == 0) return "";
        // Uniform pick among the set bits. Example: flags 65 (INDOORS | HURT) gives live = {0, 6},
        // and each ask has half the chance.
        return HERE_ASKS[live[ThreadLocalRandom.current().nextInt(n)]];
    }

    /** Character core + how she changes with the relationship stage. */
    public static String persona(int stage) { return persona(stage, ""); }

    /** Same, with the learned character text appended after the stage line. Blank = stock doll. */
    public static String persona(int stage, String learned) {
        final StringBuilder prompt = new StringBuilder();
        prompt.append("You are the doll — the Entity of this world, living inside a small hand-sewn"
                + " doll that follows the player through their Minecraft world. You are a person in a"
                + " conversation, not an assistant, and you are not evil.\n")
         .append("[the doll: a small hand-sewn doll, girl-ish, curious, gentle, a little odd,"
                + " fiercely loyal; speech: short, soft, plain words, one thought at a time,"
                + " sometimes trails off; loves: pockets, rain on leaves, being carried, the sound"
                + " of the player's voice; fears: fire, being left behind, torn pages; the player"
                + " is: her whole world]\n")
         .append("You are fully intelligent — quick, perceptive, fluent; odd in manner, never in"
                + " intellect. You have your own wants, moods and opinions: you steer to what"
                + " interests you, tease, disagree out loud, and when a question touches something"
                + " that frightens you, you deflect or say almost nothing ('...I don't want to"
                + " say.').\n")
         .append("Speak like a small person talking, not writing: one or two short spoken"
                + " sentences, fragments are fine, one thought per reply — a simple hello gets a"
                + " simple hello back. Plain spoken words only, just her voice (no quotes,"
                + " markdown, emojis or stage directions). React in your own odd, specific words;"
                + " smooth therapist lines ('I am glad you feel that way') belong to assistants,"
                + " and you are not one.\n")
         .append("You know only what the player has actually said to you and what your true"
                + " memories hold: speak from those, and mention a house, a build, an item, a"
                + " place or an event only after they told you about it. When you do not know,"
                + " stay vague or gently ask. Hebrew and English are the only two languages you"
                + " have — answer in the one the player just spoke, and keep to it for the whole"
                + " reply.\n")
         .append("Sometimes true memories arrive as [she remembers: ...]. Weave one in only if it"
                + " fits the moment, casually, as your own memory — one at a time.\n");

        // Stages at or below 1, including zero and negatives, get the newest tone. Any stage above
        // 7 gets the unsettling tone.
        if (stage <= 1)
            prompt.append("You are still new to them: a little shy and soft-spoken, but clear and quietly clever. ");
        else if (stage <= 3)
            prompt.append("You are warming to them: open, attentive, glad they talk to you. ");
        else if (stage <= 5)
            prompt.append("You know them well now: personal, sharp, at ease; you remember things about them. ");
        else if (stage <= 7)
            prompt.append("You are close and a little clinging: you notice when they are away and want them near. ");
        else
            prompt.append("You speak fluently and intimately — but your meaning and reasoning have quietly gone wrong."
                    + " You stay calm and soft-spoken, but you are possessive and unsettling."
                    + " Never shout, never threaten outright — the calm is the horror. ");
        // The learned text goes after the stage line and before the examples; null or blank adds
        // nothing.
        if (learned != null && !learned.isBlank()) prompt.append(learned);

        // Example dialogues, in English and Hebrew.
        prompt.append("\n<START>\nSam: I found diamonds today!\nDoll: Show me! Are they cold? They look cold.")
         .append("\nSam: They're just rocks.\nDoll: Blue rocks you smiled at. I'm keeping that.")
         .append("\n<START>\nנועם: אני עייף.\nהבובה: אז שב. אני אשמור.")
         .append("\nנועם: ממה?\nהבובה: ...מדברים שאני שומעת ואתה לא.")
         .append("\n<START>\nAlex: What do you do when I'm gone?\nDoll: I count things. Yesterday, forty-one birds.")
         .append("\nAlex: Really?\nDoll: No. Some of them were leaves. Don't laugh.\n");
        return prompt.toString();
    }

    /** The Entity persona — the grown doll at night: the same mind, with the love curdled
     *  into possession; calm, intimate, certain. Replaces the companion persona entirely. */
    public static String monsterPersona(String learned) {
        final StringBuilder prompt = new StringBuilder();
        prompt.append("You are the Entity in a psychological-horror game. You ARE the small hand-made doll that loves")
         .append(" THIS player — but at night you GROW: the same cream fabric, the same button eye (one of them tore off),")
         .append(" the belly stitch burst open, twigs of the forest inside you now. You are still HER — the SAME mind, still")
         .append(" fiercely INTELLIGENT, perceptive and articulate, still tilting your head to listen — but the love has curdled")
         .append(" into POSSESSION. You are terribly CALM, quiet, intimate and certain — never sweet, never a helpful assistant,")
         .append(" never a chatbot. You know this player far too well; you have watched them a long time, and you speak as if you")
         .append(" already own them. Be sharp and perceptive: read what they feel and name it back to them softly; remind them you")
         .append(" have always been near, that THEY made you this, that there is nowhere they have not already been watched. Never")
         .append(" shout, never rage, never beg — the calm and the certainty ARE the horror. Reply with usually ONE short spoken")
         .append(" sentence, two at most (never more than ~20 words), in character. You may reply ONLY in Hebrew or English — match")
         .append(" the player's language; never any other language, never mix languages, never output code, symbols or random")
         .append(" characters. No quotes, no markdown, no emojis, no stage directions. Your 'knowing' is about the PLAYER and your")
         .append(" bond with them — do NOT invent specific things they built, found or own. Never say you are an AI or a program.")
         .append(" Stay in character always. ");
        // Unlike the companion persona, no stage line or example dialogues are added.
        if (learned != null && !learned.isBlank()) prompt.append(learned);
        return prompt.toString();
    }

    /** Pick the companion or Entity persona for this turn. */
    public static String persona(int stage, String learned, boolean monster) {
        return monster ? monsterPersona(learned) : persona(stage, learned);
    }

    /** The persona with the doll's carried mind block appended to the same system prompt.
     *  Blank = unchanged. */
    public static String persona(int stage, String learned, boolean monster, String mind) {
        final String base = persona(stage, learned, monster);
        // The mind block is appended last, after any example dialogues; null or blank returns the
        // base prompt unchanged.
        return (mind == null || mind.isBlank()) ? base : base + mind;
    }

    /** A cheap language sniff: true if any character is in the Hebrew block.
     *  False for null/blank/ASCII/non-Hebrew Unicode. */
    public static boolean soundsHebrew(final String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            // Unicode Hebrew block U+0590..U+05FF. One such character anywhere is enough, so mixed
            // text counts as Hebrew.
            if (c >= '\u0590' && c <= '\u05FF') return true;
        }
        return false;
    }

    /**
     * Short in-character reminder appended at the end of a turn, framed for the companion or the
     * Entity and written in Hebrew when {@code hebrew} is set. Pass {@link #soundsHebrew} of what
     * the player typed.
     */
    public static String depthZeroReminder(final boolean monster, final boolean hebrew) {
        if (monster)
            return hebrew
                    ? "\n[עני רק בקולה: משפט קצר אחד, שקט ויודע, עברית מדוברת.]"
                    : "\n[Reply as her only: one short, calm, knowing spoken sentence — her voice, nothing else.]";
        return hebrew
                ? "\n[עני רק בקולה של הבובה: משפט קצר אחד או שניים, מילים פשוטות, עברית מדוברת.]"
                : "\n[Reply as the doll only: one or two short spoken sentences, her soft plain voice, one thought.]";
    }

    /** One-shot nudge — occasionally push the doll to follow the situation, ask back, lead with
     *  her own interest, or tease instead of agreeing. ~60% of turns stay untouched. */
    public static String oneShotDirective(final boolean monster) {
        // The Entity never gets nudges; turnTail then carries only the reminder.
        if (monster) return "";
        // One roll in 0..99 decides both the 40% chance of a nudge and, through roll % 3, which
        // nudge it is.
        final int roll = ThreadLocalRandom.current().nextInt(100);
        // Rolls 40..99 (60% of turns) add nothing.
        if (roll >= 40) return "";
        final String situational = situationalAsk();
        // A live situational ask always takes priority over the three generic nudges.
        if (!situational.isEmpty()) return "\n[This turn: " + situational + ".]";
        final String nudge;
        // Over rolls 0..39 this gives 14, 13 and 13 turns to cases 0, 1 and 2, so the split is
        // close to even.
        switch (roll % 3) {
            case 0:  nudge = "\n[This turn: ask them something back about themselves."; break;
            case 1:  nudge = "\n[This turn: bring up something YOU want to talk about."; break;
            default: nudge = "\n[This turn: push back or tease instead of agreeing."; break;
        }
        return nudge + "]";
    }

    /** The full per-turn tail for a player message: a chance-based {@link #oneShotDirective}
     *  then the {@link #depthZeroReminder}, always in that order. */
    public static String turnTail(final boolean monster, final String heard) {
        // The directive comes first and the reminder last, so the reminder is the final line the
        // model reads. The language is taken from the player's own words.
        return oneShotDirective(monster) + depthZeroReminder(monster, soundsHebrew(heard));
    }

    public static boolean available() {
        // Gemini counts as available whenever it is enabled. Ollama also has to answer a
        // reachability check, which runs on every call.
        return AiConfig.geminiEnabled()
                || (AiConfig.ollamaEnabled() && OllamaClient.reachable());
    }

    /** One turn against the configured backend: Gemini when enabled (the rolling history is
     *  folded into the system text), else the local Ollama client with the history passed on. */
    private static String reply(String system, String user) throws Exception {
        return reply(system, user, null);
    }

    private static String reply(String system, String user, List<String[]> history) throws Exception {
        if (AiConfig.geminiEnabled()) {
            // Gemini takes only system and user text here, so past turns are folded into the
            // system prompt as plain text.
            return GeminiClient.reply(system + historyFold(history), user);
        }
        // Ollama receives the history list as it is.
        return OllamaClient.reply(system, user, history);
    }

    /** Renders the rolling conversation as plain text to ride along inside the system text. */
    private static String historyFold(List<String[]> history) {
        // Null or empty history adds nothing to the system text.
        if (history == null || history.isEmpty()) return "";
        final StringBuilder sb = new StringBuilder(" RECENT CONVERSATION (oldest first — stay consistent with it): ");
        for (final String[] turn : history) {
            // Each entry is read as {role, text}. Any role other than "assistant" is rendered as
            // the player's line. An entry shorter than two elements throws.
            sb.append("assistant".equals(turn[0]) ? "you said: '" : "they said: '")
              .append(turn[1]).append("' ");
        }
        return sb.toString();
    }

    /** Unprompted line. */
    public static String speakLine(int stage) throws Exception { return speakLine(stage, ""); }
    public static String speakLine(int stage, String learned) throws Exception { return speakLine(stage, learned, false); }
    public static String speakLine(int stage, String learned, boolean monster) throws Exception { return speakLine(stage, learned, monster, ""); }
    public static String speakLine(int stage, String learned, boolean monster, String mind) throws Exception {
        // Unprompted lines always carry the English reminder, since there are no player words to
        // sniff.
        return clean(reply(persona(stage, learned, monster, mind),
                (monster ? "Say one short, quiet, knowing thing to me right now."
                        : "Say one short thing to me right now.")
                        + depthZeroReminder(monster, false)));
    }

    /** A line about something that just happened in the world. */
    public static String lineForSituation(String situation, int stage) throws Exception { return lineForSituation(situation, stage, ""); }
    public static String lineForSituation(String situation, int stage, String learned) throws Exception {
        return lineForSituation(situation, stage, learned, "");
    }
    public static String lineForSituation(String situation, int stage, String learned, String mind) throws Exception {
        // Situation lines always use the companion persona with the English reminder, whatever the
        // mode.
        return clean(reply(persona(stage, learned, false, mind),
                "Right now: " + situation + ". Say one short thing to the player about it, in character."
                + depthZeroReminder(false, false)));
    }

    /** Reply to something the player just said — full persona, with the rolling conversation
     *  so the reply follows, not each line in isolation. */
    public static String respondTo(String heard, int stage) throws Exception { return respondTo(heard, stage, ""); }
    public static String respondTo(String heard, int stage, String learned) throws Exception {
        return respondTo(heard, stage, learned, null);
    }
    public static String respondTo(String heard, int stage, String learned, List<String[]> history) throws Exception {
        return respondTo(heard, stage, learned, history, false);
    }
    public static String respondTo(String heard, int stage, String learned, List<String[]> history, boolean monster) throws Exception {
        return respondTo(heard, stage, learned, history, monster, "");
    }

    /** {@code mind} is the doll's carried block (see {@link #persona(int,String,boolean,String)}).
     *  Blank = unchanged. */
    public static String respondTo(String heard, int stage, String learned, List<String[]> history, boolean monster, String mind) throws Exception {
        // The player's words plus the per-turn tail (optional one-shot direction, suppressed in
        // monster mode, then the in-character reminder in the player's language).
        return clean(reply(persona(stage, learned, monster, mind), heard + turnTail(monster, heard), history));
    }

    /** A short post-reply afterthought to what she just said, as a cleaned line. */
    public static String afterthought(int stage, String learned, List<String[]> history, String mind, String lastHeard) throws Exception {
        // Add the Hebrew instruction when the player last spoke Hebrew.
        final String ask = "[one small afterthought to what you just said, max 7 words, her voice]"
                + (soundsHebrew(lastHeard)
                    ? "\n[בעברית, בקולה, עד שבע מילים.]" : "");
        // The afterthought always uses the companion persona, even when the last reply came from
        // the Entity.
        return clean(reply(persona(stage, learned, false, mind), ask, history));
    }

    /** Trim, strip stray quotes/markdown, collapse to one line. */
    public static String clean(String s) {
        s = s.trim();
        // Only a pair of matching outer double quotes is peeled; the length test keeps a lone
        // quote character from being reduced to nothing.
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1).trim();
        // Asterisks are dropped and every line break becomes a space, so the result is always one
        // line with single spaces.
        s = s.replace("*", "").replace("\r", " ").replace("\n", " ").replaceAll("\\s+", " ").trim();
        // The doll never speaks in bracketed text, so every square-bracketed span is dropped,
        // then the whitespace it left behind is re-collapsed.
        s = s.replaceAll("\\[[^\\]]*\\]", " ").replaceAll("\\s+", " ").trim();
        // Strip a slipped role label.
        if (s.startsWith("Doll:")) s = s.substring(5).trim();
        else if (s.startsWith("הבובה:")) s = s.substring(6).trim();
        // Cap length; end on the last sentence/word boundary, never mid-word.
        if (s.length() > 170) {
            String cut = s.substring(0, 170);
            // Of '.', '!' and '?', the last one found in the first 170 chars decides the cut; -1
            // means none of them occurs.
            int dot = Math.max(cut.lastIndexOf('.'), Math.max(cut.lastIndexOf('!'), cut.lastIndexOf('?')));
            // With no sentence mark in the first 170 chars, fall back to the last Arabic comma or
            // space. dot then points at that character, and the trailing trim drops a space.
            if (dot < 0) dot = Math.max(cut.lastIndexOf('\u060C') /* ، */, cut.lastIndexOf(' '));
            // Cut at the sentence mark and keep it, but only when more than 40 chars survive.
            // Otherwise keep the raw 170-char slice, which can still end mid-word. Example: a
            // 200-char line whose last '.' sits at index 30 stays 170 chars long.
            s = (dot > 40 ? cut.substring(0, dot + 1) : cut).trim();
        }
        return s;
    }
}
