package com.solnolix.doll.brain;

import com.solnolix.ai.DollBrain;

import java.util.ArrayList;
import java.util.List;

/** Tidies a model's raw reply into one line she could say. */
public final class Sanitize {

    private Sanitize() {}

    /** One line, no quotes, asterisks, bracketed asides or role label, capped in length. */
    public static String clean(String s) {
        return DollBrain.clean(s);
    }

    /**
     * At most one question per reply, and none at all when her previous line already ended in one
     * and this reply has something else to say, so questions never chain.
     */
    public static String trimQuestionChain(String s, boolean lastEndedWithQuestion) {
        List<String> parts = sentences(s);
        // All the work is done per sentence, each sentence judged by its closing mark.
        boolean hasStatement = parts.stream().anyMatch(p -> !p.endsWith("?"));
        boolean questionAllowed = !(lastEndedWithQuestion && hasStatement);
        StringBuilder out = new StringBuilder();
        for (String p : parts) {
            if (p.endsWith("?")) {
                if (!questionAllowed) continue;
                questionAllowed = false;
            }
            if (out.length() > 0) out.append(' ');
            out.append(p);
        }
        return out.toString();
    }

    /** The sentences of a line, each with its closing mark. */
    public static List<String> sentences(String s) {
        List<String> out = new ArrayList<>();
        // A split needs whitespace after ., !, ? or …, so "3.5" stays whole. A blank line gives an
        // empty list, and trimQuestionChain then returns "".
        for (String p : s.trim().split("(?<=[.!?\u2026])\\s+")) {
            if (!p.isBlank()) out.add(p.trim());
        }
        return out;
    }
}
