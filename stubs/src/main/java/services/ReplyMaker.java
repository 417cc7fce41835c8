// Stand-in for the language model behind the AI services: a reply made from the request's own words.
package services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// The phrasing is picked by a hash of the request: the same request gets the same answer, another request another.
final class ReplyMaker {

    private static final Pattern BRACKETS = Pattern.compile("\\[[^\\]]*\\]", Pattern.DOTALL);
    private static final Pattern JSON_TEMPLATE = Pattern.compile("\\{\\s*\"\\w+\"\\s*:[^{}]*\\}");
    private static final Pattern JSON_KEY = Pattern.compile("\"(\\w+)\"\\s*:");
    private static final Pattern REMEMBERS = Pattern.compile("\\[she remembers:([^\\]]*)\\]");
    private static final Pattern QUOTED = Pattern.compile("'([^']+)'");
    private static final Pattern HEADER = Pattern.compile("^([A-Z]{3,})\\b.*");
    private static final Pattern DAY_PREFIX = Pattern.compile("^\\S+\\s+\\d+:\\s*");
    private static final Pattern THIRD_EN = Pattern.compile("(?i)(^|[^\\p{L}])(he|him|his|the player)([^\\p{L}]|$)");
    private static final Pattern THIRD_HE = Pattern.compile("(^|[^\\p{L}])(הוא|לו|אותו|שלו|ממנו|אליו)([^\\p{L}]|$)");
    private static final Pattern SECOND = Pattern.compile(
            "(?i)(^|[^\\p{L}])(you|your|you're|you've|yours|yourself|אתה|שלך|לך|אותך)([^\\p{L}]|$)");
    private static final Pattern WORD = Pattern.compile("[\\p{L}][\\p{L}']*");

    // Function words and the words of prompt instructions: never the topic of her line.
    private static final Set<String> STOP = Set.of(
            "the", "and", "but", "for", "nor", "yet", "are", "was", "were", "been", "being", "have", "has", "had",
            "you", "your", "yours", "you're", "you've", "you'll", "yourself", "him", "his", "her", "hers", "she",
            "they", "them", "their", "our", "ours", "its", "it's", "i'm", "i've", "i'll", "i'd", "mine", "myself",
            "this", "that", "these", "those", "there", "here", "what", "why", "how", "when", "where", "who",
            "which", "whom", "with", "from", "into", "onto", "about", "over", "under", "after", "before", "then",
            "than", "too", "very", "just", "also", "only", "not", "don't", "didn't", "doesn't", "can't", "won't",
            "isn't", "aren't", "wasn't", "will", "would", "could", "should", "shall", "may", "might", "must",
            "can", "did", "does", "doing", "done", "get", "got", "let", "let's", "some", "any", "all", "each",
            "every", "much", "many", "more", "most", "less", "again", "still", "now", "right", "well", "yes",
            "okay", "hey", "hello", "hi", "oh", "please", "thanks", "thank", "really", "something", "anything",
            "nothing", "everything", "someone", "anyone", "thing", "things", "say", "said", "tell", "told", "ask",
            "asked", "answer", "reply", "short", "one", "two", "line", "lines", "sentence", "sentences", "word",
            "words", "voice", "own", "player", "doll", "character", "turn", "time", "unasked", "instead",
            "gently", "softly", "quietly", "like", "know", "think", "want", "see", "look", "go",
            "אני", "אתה", "את", "הוא", "היא", "אנחנו", "הם", "זה", "זאת", "של", "לי", "לך", "לו", "יש", "אין",
            "לא", "כן", "מה", "למה", "איך", "מתי", "איפה", "כי", "אבל", "או", "גם", "עם", "על", "אל", "כמו",
            "הכל", "הכול", "רק", "היה", "הייתה", "אז", "ואז", "משהו", "כלום", "דבר", "מישהו", "עוד", "שוב",
            "יותר", "שלי", "שלך", "אותי", "אותך", "אותו", "הנה", "פה", "כאן", "עכשיו", "טוב", "בסדר", "שלום",
            "אמרי", "שאלי", "שורה", "קצרה", "אחת", "אחד", "בקול", "בקולה", "שלה", "הבובה", "הפעם");

    private ReplyMaker() {}

    static String answer(String system, List<String[]> history, String user) {
        system = system == null ? "" : system;
        user = user == null ? "" : user;
        String said = said(user, history);
        if (asksForList(system)) return listAnswer(system, user);
        String reply = line(system, history, user, said);
        if (asksForJson(system)) return jsonAnswer(system, said, reply);
        return reply;
    }

    // The message outside its [directives], else his last words in the history, else a directive's subject.
    static String said(String user, List<String[]> history) {
        String plain = BRACKETS.matcher(user).replaceAll(" ").replaceAll("\\s+", " ").trim();
        if (!plain.isEmpty()) return plain;
        if (history != null) {
            for (int i = history.size() - 1; i >= 0; i--) {
                String[] t = history.get(i);
                if (t != null && t.length >= 2 && "user".equals(t[0]) && t[1] != null && !t[1].isBlank()) {
                    return BRACKETS.matcher(t[1]).replaceAll(" ").trim();
                }
            }
        }
        Matcher m = BRACKETS.matcher(user);
        while (m.find()) {
            String d = m.group();
            d = d.substring(1, d.length() - 1);
            int colon = d.indexOf(':');
            if (colon < 0) continue;
            String subject = d.substring(colon + 1).split(" — |;| - ")[0].trim();
            if (!subject.isEmpty()) return subject;
        }
        return "";
    }

    private static String line(String system, List<String[]> history, String user, String said) {
        boolean hebrew = hasHebrew(said) || (said.isBlank() && hasHebrew(user));
        StringBuilder seedText = new StringBuilder(user);
        if (history != null) for (String[] t : history) if (t != null && t.length >= 2) seedText.append('\n').append(t[1]);
        int seed = seedText.toString().hashCode() & 0x7fffffff;

        List<String> topics = topics(said, hebrew);
        String fact = fact(system, said, hebrew, seed);
        boolean question = wantsQuestion(user) || seed % 4 == 0;

        String own;
        if (topics.isEmpty()) {
            own = fact.isEmpty() ? pick(hebrew ? HE_EMPTY : EN_EMPTY, seed) : pick(hebrew ? HE_REMEMBER : EN_REMEMBER, seed);
        } else {
            String a = topics.get(seed % Math.min(2, topics.size()));
            String b = topics.size() > 1 ? topics.get((seed / 2 + 1) % topics.size()) : "";
            if (b.equals(a)) b = "";
            String[] set = question ? (hebrew ? HE_ASK : EN_ASK) : (hebrew ? HE_SAY : EN_SAY);
            String t = pick(set, seed / 7);
            if (t.contains("{B}") && b.isEmpty()) t = set[0];
            own = t.replace("{A}", a).replace("{B}", b);
            own = Character.toUpperCase(own.charAt(0)) + own.substring(1);
        }
        return fact.isEmpty() ? own : own + " " + fact;
    }

    private static final String[] EN_SAY = {
            "{A}... I keep thinking about {A}.",
            "{A}. I like the sound of that.",
            "{A}. I'm keeping that word.",
            "{A}. I don't know much about it yet.",
            "{A} and {B}. I want to remember both."};
    private static final String[] EN_ASK = {
            "{A}... what is that like?",
            "{A}? Tell me more.",
            "{A}? Will you show me?",
            "Why {A}?",
            "{A} and {B}? Tell me about both."};
    private static final String[] EN_REMEMBER = {"I remember.", "I keep thinking about this.", "I still have this one."};
    private static final String[] EN_EMPTY = {"I'm listening.", "Mm. I'm here.", "I'm still here, listening."};
    private static final String[] HE_SAY = {
            "{A}... אני עוד חושבת על {A}.",
            "המילה {A} נשארת אצלי.",
            "{A}. אני שומרת על המילה הזאת.",
            "אני עוד לא יודעת הרבה על {A}.",
            "{A} ו{B}. אני רוצה לזכור הכול."};
    private static final String[] HE_ASK = {
            "מה זה {A} בשבילך?",
            "{A}? ספר לי עוד.",
            "איך נראה {A}?",
            "למה {A}?",
            "{A} קרוב ל{B}?"};
    private static final String[] HE_REMEMBER = {"אני זוכרת.", "אני עוד חושבת על זה.", "זה נשאר אצלי."};
    private static final String[] HE_EMPTY = {"אני מקשיבה.", "אני כאן.", "אני עוד כאן, מקשיבה."};

    private static String pick(String[] options, int seed) {
        return options[Math.floorMod(seed, options.length)];
    }

    private static boolean wantsQuestion(String user) {
        Matcher m = BRACKETS.matcher(user);
        while (m.find()) {
            String d = m.group().toLowerCase(Locale.ROOT);
            if (d.contains("no question") || d.contains("בלי שאלה")) return false;
            if (d.contains("question") || d.contains("שאלה")) return true;
        }
        return false;
    }

    static List<String> topics(String said, boolean hebrew) {
        Set<String> seen = new LinkedHashSet<>();
        List<String> out = new ArrayList<>();
        Matcher m = WORD.matcher(said);
        while (m.find()) {
            String w = m.group().replaceAll("'+$", "");
            String low = w.toLowerCase(Locale.ROOT);
            if (hasHebrew(w) != hebrew) continue;
            if (w.length() < (hebrew ? 2 : 3) || STOP.contains(low) || !seen.add(low)) continue;
            String before = said.substring(0, m.start()).trim();
            boolean sentenceStart = before.isEmpty() || before.matches("(?s).*[.!?…:]$");
            out.add(sentenceStart ? low : w);
        }
        out.sort(Comparator.comparingInt(ReplyMaker::weight).reversed());
        return out;
    }

    private static int weight(String w) {
        boolean named = Character.isUpperCase(w.charAt(0)) || w.length() > 2 && w.charAt(0) == 'ה';
        return (named ? 100 : 0) + w.length();
    }

    // An indented line under OBSERVED (else HERE) or a [she remembers: '...'] item, in the reply's script and not about him.
    static String fact(String system, String said, boolean hebrew, int seed) {
        List<String> observed = new ArrayList<>();
        List<String> here = new ArrayList<>();
        String section = "";
        for (String raw : system.split("\\R")) {
            Matcher h = HEADER.matcher(raw);
            if (h.matches()) {
                section = h.group(1);
                continue;
            }
            if (raw.isBlank() || !Character.isWhitespace(raw.charAt(0))) {
                if (!raw.isBlank()) section = "";
                continue;
            }
            String line = DAY_PREFIX.matcher(raw.trim()).replaceFirst("");
            if (section.equals("OBSERVED")) observed.add(line);
            else if (section.equals("HERE")) here.add(line);
        }
        Matcher r = REMEMBERS.matcher(system);
        while (r.find()) {
            Matcher q = QUOTED.matcher(r.group(1));
            while (q.find()) observed.add(q.group(1));
        }
        List<String> usable = usable(observed, hebrew);
        if (usable.isEmpty()) usable = usable(here, hebrew);
        if (usable.isEmpty()) return "";
        Set<String> heard = new LinkedHashSet<>();
        for (String w : topics(said, hebrew)) heard.add(w.toLowerCase(Locale.ROOT));
        int best = -1;
        List<String> top = new ArrayList<>();
        for (String f : usable) {
            int overlap = 0;
            for (String w : topics(f, hebrew)) if (heard.contains(w.toLowerCase(Locale.ROOT))) overlap++;
            if (overlap > best) {
                best = overlap;
                top.clear();
            }
            if (overlap == best) top.add(f);
        }
        String f = top.get(Math.floorMod(seed / 3, top.size())).trim();
        if (f.startsWith("\"") && f.endsWith("\"") && f.length() > 1) f = f.substring(1, f.length() - 1).trim();
        f = Character.toUpperCase(f.charAt(0)) + f.substring(1);
        return f.matches(".*[.!?…]$") ? f : f + ".";
    }

    private static List<String> usable(List<String> lines, boolean hebrew) {
        List<String> out = new ArrayList<>();
        for (String l : lines) {
            String t = l.trim();
            if (t.isEmpty() || t.contains("%")) continue;
            if (hebrew ? !hasHebrew(t) || t.matches(".*[A-Za-z].*") || THIRD_HE.matcher(t).find()
                    : hasHebrew(t) || THIRD_EN.matcher(t).find()) continue;
            out.add(t);
        }
        return out;
    }

    static boolean asksForList(String system) {
        String s = system.toLowerCase(Locale.ROOT);
        return s.contains("list") && s.contains("per line") || s.contains("json array") || s.contains("json list");
    }

    static String listAnswer(String system, String user) {
        String text = BRACKETS.matcher(user).replaceAll(" ").replaceAll("\\s+", " ").trim();
        List<String> claims = new ArrayList<>();
        for (String s : text.split("(?<=[.!?…])\\s+")) {
            String t = s.trim().replaceAll("[.!?…]+$", "").trim();
            if (!t.isEmpty() && !s.trim().endsWith("?") && SECOND.matcher(t).find()) claims.add(t);
        }
        String low = system.toLowerCase(Locale.ROOT);
        if (low.contains("json array") || low.contains("json list")) {
            JsonArray a = new JsonArray();
            claims.forEach(a::add);
            return a.toString();
        }
        return claims.isEmpty() ? "NONE" : String.join("\n", claims);
    }

    static boolean asksForJson(String system) {
        return system.contains("JSON") && JSON_TEMPLATE.matcher(system).find();
    }

    static String jsonAnswer(String system, String said, String reply) {
        Matcher t = JSON_TEMPLATE.matcher(system);
        t.find();
        JsonObject o = new JsonObject();
        Matcher k = JSON_KEY.matcher(t.group());
        while (k.find()) {
            String key = k.group(1);
            String low = key.toLowerCase(Locale.ROOT);
            boolean heard = low.contains("heard") || low.contains("transcript") || low.contains("said") || low.contains("input");
            o.addProperty(key, heard ? said : reply);
        }
        return o.toString();
    }

    static boolean hasHebrew(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\u0590' && c <= '\u05FF') return true;
        }
        return false;
    }
}
