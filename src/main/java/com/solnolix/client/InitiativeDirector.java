package com.solnolix.client;

import com.solnolix.ai.AiConfig;
import com.solnolix.doll.ledger.Ledger;
import com.solnolix.doll.ledger.Observed;
import com.solnolix.doll.tongue.Tongue;
import com.solnolix.doll.tongue.Warp;
import com.solnolix.doll.voice.Bilingual;
import com.solnolix.doll.voice.VoiceLibrary;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Picks what she brings up unprompted, and paces it.
 */
public final class InitiativeDirector {
	/** Minimum gap between unprompted lines, plus up to INTERVAL_JITTER_TICKS. */
	private static final long MIN_INTERVAL_TICKS = 20L * 60 * 15;
	/**
	 * 20 ticks × 60 × 5 = 6000 ticks, five minutes. Together with the 15-minute minimum the gap is
	 * 15 to 20 minutes.
	 */
	private static final int INTERVAL_JITTER_TICKS = 20 * 60 * 5;

	/** Wait after the first check before she may speak. */
	private static final long WARMUP_TICKS = 20L * 60 * 5;

	/** Day time from which she stays quiet. */
	private static final long NIGHT_STARTS = 12_000L;

	/** Memories older than this many days are not raised. */
	private static final long FRESH_DAYS = 1L;
	/** Minutes without talk before the silence topic. */
	private static final long SILENCE_MINUTES = 45L;

	/** Cap on how many observed lines the selection may license. */
	private static final int LICENCE_SELECT_CAP = 2;

	/** A topic key (mem:, him: or silence) and the directive to voice it. */
	public record Topic(String key, String directive) {}

	private long nextAllowedTick = 0L;
	private long silenceDay = -1L;
	private final Set<String> spokenTopics = new HashSet<>();
	/** Bumped on every reset. */
	private int session = 0;

	public int session() {
		return session;
	}

	/** Night begins at NIGHT_STARTS. */
	public static boolean night(long dayTime) {
		return dayTime >= NIGHT_STARTS;
	}

	/** Starts a new session: spoken topics and pacing are forgotten. */
	public void reset() {
		session++;
		nextAllowedTick = 0L;
		silenceDay = -1L;
		spokenTopics.clear();
	}

	/**
	 * The one thing worth saying now, or null to stay quiet.
	 */
	public Topic pick(long now, long dayTime, long worldDay, Tongue.Lang lang, Ledger.Snapshot mind) {
		if (night(dayTime)) return null;
		// 0 means the first check of a session. It starts the five-minute warmup (6000 ticks)
		// instead of speaking.
		if (nextAllowedTick == 0L) {
			nextAllowedTick = now + WARMUP_TICKS;
			return null;
		}
		if (now < nextAllowedTick) return null;

		/* A memory is raised only if a line from this capped selection contains it. */
		List<String> licensed = Observed.select(mind.candidates(), mind.hisWords(), mind.worldDay(),
				"", lang, Math.min(AiConfig.observedMax(), LICENCE_SELECT_CAP), mind.tier());
		Observed.Entry best = null;
		for (Observed.Entry e : mind.candidates()) {
			// Only memories from today or yesterday count. A memory from day 8 is skipped on world
			// day 10.
			if (worldDay - e.day() > FRESH_DAYS) continue;
			if (spokenTopics.contains("mem:" + e.memoryId())) continue;
			String line = VoiceLibrary.memoryLine(e.memoryId(), lang);
			// The match is a substring test against whole licensed lines. Blank lines are
			// rejected, since they would match any licensed line.
			if (line.isBlank() || !isLicensed(licensed, line)) continue;
			/* Newest wins; on the same day, the heavier one. */
			if (best == null || e.day() > best.day()
					|| e.day() == best.day() && e.weight() > best.weight()) best = e;
		}
		if (best != null) {
			String fmt = VoiceLibrary.directives().payload("initiative_memory", lang);
			// A directive without %s, or a blank one, gives no topic, and the code moves on to the
			// next option.
			if (!fmt.isBlank() && fmt.contains("%s")) {
				return new Topic("mem:" + best.memoryId(),
						fmt.replace("%s", VoiceLibrary.memoryLine(best.memoryId(), lang)));
			}
		}

		/* One check in four tries the first fact about him not yet raised or answered this session. */
		if (ThreadLocalRandom.current().nextInt(4) == 0) {
			Set<String> answered = ClientAskState.answeredThisSession();
			for (String[] fact : ClientRelationshipState.himFacts()) {
				// Only the first eligible fact is tried, because of the break below. If its
				// directive is unusable, no other fact is tried.
				if (fact.length < 2 || spokenTopics.contains("him:" + fact[0]) || answered.contains(fact[0])) continue;
				Bilingual himLine = VoiceLibrary.himLine(fact[0]);
				if (himLine == null) continue;
				String line = himLine.get(lang).replace("%s", Warp.apply(fact[1], mind.tier(), mind.worldDay(), lang));
				String fmt = VoiceLibrary.directives().payload("initiative_him", lang);
				if (!fmt.isBlank() && fmt.contains("%s")) {
					return new Topic("him:" + fact[0], fmt.replace("%s", line));
				}
				break;
			}
		}

		/* After a long silence, at most once per world day. */
		if (mind.self().minutesSinceTalk() >= SILENCE_MINUTES && worldDay != silenceDay) {
			String directive = VoiceLibrary.directives().payload("initiative_silence", lang);
			if (!directive.isBlank()) return new Topic("silence", directive);
		}
		return null;
	}

	/** Records a topic as spoken and schedules the next chance to speak. */
	public void spoke(Topic topic, long now, long worldDay) {
		spokenTopics.add(topic.key());
		if ("silence".equals(topic.key())) silenceDay = worldDay;
		// The next line is scheduled 15 to 20 minutes later (18000 to 23999 ticks).
		nextAllowedTick = now + MIN_INTERVAL_TICKS
				+ ThreadLocalRandom.current().nextInt(INTERVAL_JITTER_TICKS);
	}

	/* True if any licensed line contains the topic line. */
	private static boolean isLicensed(List<String> licensed, String topicLine) {
		for (String l : licensed) {
			if (l.contains(topicLine)) return true;
		}
		return false;
	}
}
