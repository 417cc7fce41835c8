package com.solnolix.ai;

import com.solnolix.entity.doll.DollErrand;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Hears a plain request out of what the player said and turns it into an
 * {@link Request errand} {@link #parse recognized from keywords alone}. No model, no
 * network and no extra call.
 *
 * <p>It is deliberately conservative: a recognized word like <em>"wood"</em> only
 * counts when an {@linkplain #parse asking} word like <em>"get"</em> sits near it.
 */
public final class ErrandIntent {

	private ErrandIntent() {
	}

	/** What the player asked for: which kind, how much of it, and which sort of food. */
	public record Request(DollErrand.Kind kind, int requestedAmount, DollErrand.Sort sort) {
	}

	/**
	 * Reads {@code heard} and returns a request, or {@code null} when it is not one.
	 *
	 * <p>English matching is on whole words, not substrings.
	 */
	public static Request parse(String heard) {
		// Null or blank input is never a request, so normalize always gets at least one character.
		if (heard == null || heard.isBlank()) return null;
		// Normalizing pads both ends with a space, so "Get 3 logs!" becomes " get 3 logs " and
		// whole-word checks can look for " term ".
		String text = normalize(heard);
		// This is a cheap whole-text check that rejects most chatter before any tokenizing.
		if (!hasAny(text, ASKING)) return null;
		// Negations, cancellations and questions about the past are never requests.
		if (hasAny(text, NOT_A_REQUEST)) return null;
		// The leading space is trimmed first, so the first token is a real word and not "". In the
		// example, tokens are ["get", "3", "logs"].
		String[] tokens = text.trim().split(" ");
		// This can be empty even after the text check passed, because asking words next to "to"
		// are dropped. In "i need to get", both asking words sit beside "to".
		int[] asking = starts(tokens, ASKING, true);
		if (asking.length == 0) return null;
		// The first kind that qualifies wins, in KINDS order. "get wood and stone" yields WOOD.
		for (int k = 0; k < KINDS.length; k++) {
			int[] things = starts(tokens, KIND_WORDS[k], false);
			if (things.length == 0) continue;
			// The asking word has to be close to the word for the thing.
			if (!withinReach(asking, things)) continue;
			// The amount and the sort are read from the whole text, not from the matched span. An
			// amount of 0 means none was given.
			return new Request(KINDS[k], numberIn(text), sortFor(KINDS[k], text));
		}
		return null;
	}

	/**
	 * True when the player calls the doll back or cancels what they asked for.
	 * Recognized from vocabulary alone, with no model behind it.
	 */
	public static boolean isRecall(String heard) {
		if (heard == null || heard.isBlank()) return false;
		// Only the vocabulary check applies here. There are no asking words, positions or
		// negations, so "stop" alone is enough.
		return hasAny(normalize(heard), RECALL);
	}

	private static final String[] RECALL = {
		"come back", "come home", "comeback", "come here", "come on back",
		"never mind", "nevermind", "forget it", "forget the", "cancel",
		"cancel that", "stop", "stop it", "no need", "dont go", "don t go",
		"dont bother", "don t bother", "leave it", "drop it", "not any more",
		"not anymore", "i changed my mind", "changed my mind", "i dont need",
		"i don t need",
		// Hebrew.
		"תחזרי", "תחזור", "חזרי", "בואי הנה", "בואי בחזרה",
		"בטלי", "לא צריך", "לא צריכה", "עזבי", "תעזבי", "לא משנה",
		"שכחי מזה", "אל תלכי", "תפסיקי", "התחרטתי"
	};

	/** How close a word of asking can be to a word of the thing, to count. */
	private static final int NEAR_ENOUGH = 6;

	/** Upper bound on an amount written in digits. */
	private static final int MAX_ASK = 999;

	// --- Words of asking -----------------------------------------------------

	private static final String[] ASKING = {
		// Commands and politeness.
		"bring", "get", "fetch", "find", "gather", "collect", "grab",
		// Wanting and needing.
		"need", "want", "could you", "can you", "will you", "would you",
		"can i have", "could i have", "please", "give", "give me", "gimme",
		"hand me", "pass me", "i want", "i need", "i would like", "id like",
		"i d like", "go get", "go and get", "look for", "search for",
		"any chance", "how about",
		// Verbs of work.
		"chop", "cut", "mine", "dig", "harvest", "pick", "carry", "cook",
		// Hebrew.
		"תביאי", "תביא", "הביאי", "הביא", "תמצאי", "תמצא", "תאספי", "תאסוף",
		"צריך", "צריכה", "רוצה", "אני רוצה", "אני צריך", "אני צריכה",
		"תוכלי", "תוכל", "תוכלי להביא", "אפשר", "אפשר לקבל",
		"תני לי", "תן לי", "יש לך", "בבקשה", "חפשי", "תחפשי",
		"תחפש", "תורידי", "תסדרי לי"
	};

	/**
	 * This uses the same matching as ASKING: English on whole words and Hebrew as substrings. The
	 * bare "not" therefore catches any sentence with that word.
	 */
	private static final String[] NOT_A_REQUEST = {
		"dont", "don t", "doesnt", "doesn t", "didnt", "didn t", "wont",
		"won t", "cant", "can t", "isnt", "isn t", "havent", "haven t",
		"not", "no need", "never mind", "nevermind", "stop", "cancel",
		"forget it",
		"instead of", "without", "already have",
		// Questions about something past, not a request now.
		"did you", "have you", "had you", "were you", "why did",
		// Hebrew negation.
		"לא צריך", "לא רוצה", "אל תביאי", "אל תלכי", "אין צורך", "עזבי",
		"תעזבי", "בטלי", "לא צריכה", "כבר יש", "מצאת", "הבאת"
	};

	/**
	 * This is the first kind tried, so a sentence naming both wood and another thing resolves to
	 * WOOD.
	 */
	private static final String[] WOOD_WORDS = {
		// Hebrew words match as substrings, since prefixes fuse onto them.
		"wood", "woods", "log", "logs", "tree", "trees", "timber", "lumber",
		"plank", "planks", "oak", "birch", "spruce", "jungle", "acacia", "firewood",
		"עץ", "עצים", "בול", "בולי עץ", "קורה", "קורות", "קרשים", "קרש", "בולעץ"
	};

	private static final String[] STONE_WORDS = {
		"stone", "stones", "cobble", "cobblestone", "rock", "rocks", "boulder",
		"granite", "andesite", "diorite", "deepslate", "gravel",
		"אבן", "אבנים", "סלע", "סלעים", "חצץ", "אבני"
	};

	private static final String[] IRON_WORDS = {
		"iron", "ore", "ores", "metal", "ingot", "ingots", "raw iron", "iron ore",
		"ברזל", "מתכת", "עפרה", "מטיל", "מטילים"
	};

	private static final String[] FOOD_MEAT = {
		"meat", "steak", "pork", "porkchop", "porkchops", "bacon", "beef",
		"chicken", "mutton", "lamb", "rabbit", "fish", "cod", "salmon",
		"roast", "protein",
		"בשר", "סטייק", "חזיר", "בקר", "עוף", "כבש", "ארנב", "דג", "דגים", "צלי"
	};

	private static final String[] FOOD_BAKED = {
		"bread", "loaf", "wheat", "cake", "cookie", "cookies", "pie", "biscuit",
		"baked",
		"לחם", "כיכר", "חיטה", "עוגה", "עוגייה", "עוגיות", "פאי", "אפוי"
	};

	private static final String[] FOOD_GROWN = {
		"apple", "apples", "carrot", "carrots", "potato", "potatoes", "beetroot",
		"berries", "berry", "melon", "watermelon", "pumpkin", "fruit", "fruits",
		"vegetable", "vegetables", "veg", "greens",
		"תפוח", "תפוחים", "גזר", "תפוד", "תפוחי אדמה", "סלק", "פירות",
		"פרי", "אבטיח", "מלון", "דלעת", "פטל", "ירקות", "ירק"
	};

	private static final String[] FOOD_ANY = {
		"food", "eat", "eating", "hungry", "hunger", "starving", "meal", "dinner",
		"lunch", "breakfast", "supper", "something to eat", "cooked", "stew",
		"soup",
		"אוכל", "לאכול", "רעב", "רעבה", "ארוחה", "משהו לאכול", "מרק", "ארוחת ערב"
	};

	/**
	 * The join order is the order searched, but sortFor decides the sort with its own MEAT, BAKED,
	 * GROWN order.
	 */
	private static final String[] FOOD_WORDS = join(
		FOOD_MEAT, FOOD_BAKED, FOOD_GROWN, FOOD_ANY);

	// Kinds and their words, checked in this order.
	private static final DollErrand.Kind[] KINDS = {
		DollErrand.Kind.WOOD, DollErrand.Kind.STONE,
		DollErrand.Kind.IRON, DollErrand.Kind.FOOD
	};
	/**
	 * This must stay index-aligned with KINDS. Entry k lists the words for KINDS[k].
	 */
	private static final String[][] KIND_WORDS = {WOOD_WORDS, STONE_WORDS, IRON_WORDS, FOOD_WORDS};

	/** Spelled-out amounts, checked in order; longer phrases come before their parts. */
	private static final String[] NUMBER_WORDS = {
		"half a stack", "a stack", "stack", "sixty four", "a hundred", "hundred",
		"חצי סטאק", "סטאק", "שישים וארבע", "מאה",
		"a dozen", "dozen", "a couple", "couple", "a few", "few", "several",
		"nineteen", "eighteen", "seventeen", "sixteen", "fifteen", "fourteen",
		"thirteen", "twelve", "eleven",
		"hundred", "fifty", "forty", "thirty", "twenty",
		"ten", "nine", "eight", "seven", "six", "five", "four", "three", "two", "one",
		"חמישים", "ארבעים", "שלושים", "עשרים", "שלושה", "שלוש", "ארבעה", "ארבע",
		"חמישה", "חמש", "שישה", "שש", "שבעה", "שבע", "שמונה", "תשעה", "תשע",
		"שתיים", "שניים", "עשרה", "עשר", "אחד", "אחת"
	};

	/**
	 * Each value must sit at the same index as its phrase in NUMBER_WORDS. Adding or removing one
	 * without the other shifts every later amount.
	 */
	private static final int[] NUMBER_VALUES = {
		32, 64, 64, 64, 100, 100,
		32, 64, 64, 100,
		12, 12, 2, 2, 3, 3, 4,
		19, 18, 17, 16, 15, 14, 13, 12, 11,
		100, 50, 40, 30, 20,
		10, 9, 8, 7, 6, 5, 4, 3, 2, 1,
		50, 40, 30, 20, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 9, 9, 2, 2, 10, 10, 1, 1
	};

	/**
	 * Finds, for each word of {@code terms} that appears as a phrase of {@code tokens},
	 * the position where it begins.
	 *
	 * <p>When {@code dropPlans}, a match with "to" right after it, or one or two tokens
	 * before it, is skipped.
	 */
	private static int[] starts(String[] tokens, String[] terms, boolean dropPlans) {
		// Start positions are collected per term, so the same position can appear more than once.
		// withinReach only needs some pair to be close.
		List<Integer> at = new ArrayList<>();
		for (String term : terms) {
			String[] words = term.split(" ");
			// Multi-word terms such as "give me" must fit entirely inside the tokens.
			for (int i = 0; i + words.length <= tokens.length; i++) {
				boolean match = true;
				for (int w = 0; w < words.length && match; w++) {
					match = tokenMatches(tokens[i + w], words[w]);
				}
				if (!match) continue;
				// A match next to "to" describes a plan rather than an ask. In "i want to build"
				// or "going to get", the asking word is skipped.
				if (dropPlans) {
					boolean planning = false;
					int after = i + words.length;
					if (after < tokens.length && "to".equals(tokens[after])) planning = true;
					if (i > 0 && "to".equals(tokens[i - 1])) planning = true;
					// This looks two tokens back, so "to go get" is skipped at "get" as well as at
					// "go".
					if (i > 1 && "to".equals(tokens[i - 2])) planning = true;
					if (planning) continue;
				}
				at.add(i);
			}
		}
		int[] out = new int[at.size()];
		for (int i = 0; i < out.length; i++) out[i] = at.get(i);
		return out;
	}

	/**
	 * Hebrew fuses a preposition onto the word that follows it, so {@code בעץ} is "in
	 * [a] wood" and <em>not</em> a different thing from {@code עץ}. Anchoring Hebrew
	 * words at word-start would make all of those requests unrecognizable.
	 */
	private static boolean tokenMatches(String token, String word) {
		// Hebrew uses substring containment. English uses exact token equality, so "logs" does not
		// match "log".
		return isHebrew(word) ? token.contains(word) : token.equals(word);
	}

	/** True when some asking word starts within {@link #NEAR_ENOUGH} tokens of some thing word. */
	private static boolean withinReach(int[] asking, int[] things) {
		for (int a : asking) {
			for (int t : things) {
				// The comparison uses start positions only. With NEAR_ENOUGH 6, an asking word at
				// 0 reaches a thing word starting at 6 but not at 7.
				if (Math.abs(a - t) <= NEAR_ENOUGH) return true;
			}
		}
		return false;
	}

	/** Which sort of food the player means; every other kind is {@code ANY}. */
	private static DollErrand.Sort sortFor(DollErrand.Kind kind, String text) {
		// Non-food kinds always get ANY.
		if (kind != DollErrand.Kind.FOOD) return DollErrand.Sort.ANY;
		// The order of these checks decides ties. "meat and bread" is MEAT, and "bread and apples"
		// is BAKED.
		if (hasAny(text, FOOD_MEAT)) return DollErrand.Sort.MEAT;
		if (hasAny(text, FOOD_BAKED)) return DollErrand.Sort.BAKED;
		if (hasAny(text, FOOD_GROWN)) return DollErrand.Sort.GROWN;
		return DollErrand.Sort.ANY;
	}

	/**
	 * Lowercases, turns every run of other characters than letters and digits into one
	 * space, and pads both ends, so every word can be matched as a whole word.
	 */
	private static String normalize(String heard) {
		String lower = heard.toLowerCase(Locale.ROOT);
		StringBuilder out = new StringBuilder(lower.length() + 2);
		out.append(' ');
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if (Character.isLetterOrDigit(c)) out.append(c);
			else if (out.charAt(out.length() - 1) != ' ') out.append(' ');
		}
		// Input made only of punctuation still ends as a single " ". That yields no tokens that
		// match.
		if (out.charAt(out.length() - 1) != ' ') out.append(' ');
		return out.toString();
	}

	private static boolean hasAny(String text, String[] terms) {
		for (String term : terms) {
			if (has(text, term)) return true;
		}
		return false;
	}

	/**
	 * English matches whole words. Hebrew matches anywhere, since single-letter
	 * prefixes fuse onto the word they modify.
	 */
	private static boolean has(String text, String term) {
		// The padding added in normalize is what lets the English check find words at either end
		// of the text.
		return isHebrew(term) ? text.contains(term) : text.contains(" " + term + " ");
	}

	private static boolean isHebrew(String term) {
		for (int i = 0; i < term.length(); i++) {
			// A single Hebrew character anywhere makes the whole term use substring matching.
			if (Character.UnicodeBlock.HEBREW.equals(Character.UnicodeBlock.of(term.charAt(i)))) return true;
		}
		return false;
	}

	private static String[] join(String[]... tables) {
		int size = 0;
		for (String[] t : tables) size += t.length;
		String[] out = new String[size];
		int at = 0;
		for (String[] t : tables) {
			// Tables are copied in argument order, and the result's order is the order searched.
			System.arraycopy(t, 0, out, at, t.length);
			at += t.length;
		}
		return out;
	}

	/**
	 * A digit plainly written beats a number spelled out: "give me 2 oak logs" means
	 * two, and a word earlier in the sentence ("one more time") must not steal it.
	 * Digit amounts are capped at {@link #MAX_ASK}.
	 */
	private static int numberIn(String text) {
		// The first run of digits anywhere in the text wins, even if it is not next to the thing
		// word.
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) continue;
			int value = 0;
			while (i < text.length() && Character.isDigit(text.charAt(i))) {
				// Clamping on every digit keeps the running value from overflowing. "12345" stays
				// at 999.
				value = Math.min(MAX_ASK, value * 10 + (text.charAt(i) - '0'));
				i++;
			}
			// An explicit "0" gives 0, which is the same as no amount.
			return value <= 0 ? 0 : value;
		}
		// The first phrase found wins, so longer phrases must come first. "half a stack" gives 32
		// before "a stack" can give 64.
		for (int i = 0; i < NUMBER_WORDS.length; i++) {
			if (has(text, NUMBER_WORDS[i])) return NUMBER_VALUES[i];
		}
		return 0;
	}
}
