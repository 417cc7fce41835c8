package com.solnolix.client;

import com.solnolix.ai.VoiceConversation;
import com.solnolix.client.audio.SystemTts;
import com.solnolix.doll.brain.Ask;
import com.solnolix.doll.brain.Brain;
import com.solnolix.doll.brain.Repair;
import com.solnolix.doll.brain.Reply;
import com.solnolix.doll.brain.Verifier;
import com.solnolix.doll.ledger.Here;
import com.solnolix.doll.ledger.Ledger;
import com.solnolix.doll.ledger.Self;
import com.solnolix.doll.tongue.Tongue;
import com.solnolix.doll.voice.Bilingual;
import com.solnolix.doll.voice.Fallbacks;
import com.solnolix.doll.voice.VoiceContext;
import com.solnolix.doll.voice.VoiceLibrary;
import com.solnolix.entity.doll.DollEntity;
import com.solnolix.util.EclipseLog;
import com.solnolix.world.EclipseEnding;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Lets the nearest doll speak on her own: a nightfall warning, monster
 * presence lines, her current want, questions from the deck, self-chosen
 * initiative topics and situational beats, all paced by quiet timers.
 *
 * All pacing state here is process-local and cleared by {@link #reset()}.
 */
public final class DollCompanion {
	private long quietUntilTick = 0;
	private long monsterQuietUntil = 0;
	private long warnedNightDay = -1;
	private long askedDay = -1;
	private final InitiativeDirector initiative = new InitiativeDirector();
	private final Set<String> spokenWants = new HashSet<>();
	private float prevHealth = -1;
	private boolean wasFar = false;
	private boolean greeted = false;

	/** Clears all process-local pacing. */
	public void reset() {
		quietUntilTick = 0; monsterQuietUntil = 0; warnedNightDay = -1; askedDay = -1;
		initiative.reset(); spokenWants.clear(); prevHealth = -1; wasFar = false; greeted = false;
	}

	/**
	 * Runs once per game second on the client thread. The steps are tried in order and each early
	 * return ends the tick, so at most one spoken beat starts per second.
	 */
	public void clientTick() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null || mc.isPaused()) return;
		long gameTime = mc.level.getGameTime();
		if (gameTime % 20L != 0) return; // once a second

		Here.sense();
		int ending = ClientRelationshipState.ending();
		// The bad and release endings silence her entirely, including the nightfall warning.
		if (ending == EclipseEnding.BAD.ordinal() || ending == EclipseEnding.RELEASE.ordinal()) return;

		float health = mc.player.getHealth();
		DollEntity doll = nearestDoll(mc, 48);
		// With no doll within 48 blocks, 999 stands in so every distance check below fails.
		double dist = doll != null ? Math.sqrt(doll.distanceToSqr(mc.player)) : 999;
		long dayTime = mc.level.getOverworldClockTime() % 24000L;
		// Taking the larger of the two clocks keeps the day number from moving backwards when the
		// overworld clock lags game time.
		long day = Math.max(mc.level.getOverworldClockTime(), mc.level.getGameTime()) / 24000L;

		// 1) Nightfall warning, at most once per day.
		if (ending != EclipseEnding.LOVE.ordinal() && doll != null && doll.getDistortionTier() < 3
				&& dist < 20 && Self.nightReady(doll.getDisplayAgitation())
				&& dayTime >= 11800 && dayTime <= 12800 && day != warnedNightDay) {
			String warn = authored(Fallbacks.Beat.NIGHT_WARNING, 2);
			// Only counts as warned once the line was actually spoken.
			if (SystemTts.speak(warn, 2, 44, null)) {
				warnedNightDay = day;
				mc.player.sendSystemMessage(Component.literal("the doll: ")
						.withStyle(ChatFormatting.GRAY)
						.append(Component.literal(warn).withStyle(ChatFormatting.RED)));
			}
			// Health is recorded on every path so the HURT check compares against the previous
			// second, not against a stale value from before an early return.
			prevHealth = health;
			return;
		}

		// 2) The monster only gets rare possessive presence lines.
		if (doll != null && doll.getDistortionTier() >= 3 && !doll.isApparition()) {
			if (dist < 22 && gameTime >= monsterQuietUntil) {
				// Louder the closer she is: 64 - dist*3, clamped to 14..64; at 10 blocks that
				// gives 34.
				int vol = (int) Math.max(14, Math.min(64, 64 - dist * 3));
				emit(mc, Fallbacks.Beat.MONSTER, authored(Fallbacks.Beat.MONSTER, 3), 2, vol);
				// 400 to 899 ticks (about 20 to 45 seconds) pass before the next monster line.
				monsterQuietUntil = gameTime + 400 + mc.player.getRandom().nextInt(500);
			}
			prevHealth = health;
			return;
		}

		// 3) The want surfaces — ONE authored line to her owner, then a
		// minute of quiet.
		if (doll != null && doll.getDistortionTier() < 3 && dist < 16
				&& mc.player.getUUID().equals(doll.getOwnerId())
				&& maybeSpeakWant(mc)) {
			// Max keeps a longer quiet already scheduled from being shortened.
			quietUntilTick = Math.max(quietUntilTick, gameTime + 1200);
			prevHealth = health;
			return;
		}

		Fallbacks.Beat ev = detect(mc, doll, dist, health);

		// 4) She gets to know the person: at most one question from the deck
		// per day, only while a doll is actually near.
		if (ev != null && dist < 16 && gameTime >= quietUntilTick) {
			// Only idle or initiate beats may become a question, and the daily slot is used only
			// when a question is actually asked, with a 1-in-3 chance.
			if ((ev == Fallbacks.Beat.IDLE || ev == Fallbacks.Beat.INITIATE)
					&& day != askedDay && mc.player.getRandom().nextInt(3) == 0 && askFromDeck(mc, dist)) {
				askedDay = day;
				// 6000 to 10799 ticks, roughly 5 to 9 minutes, of quiet after a question.
				quietUntilTick = gameTime + 6000 + mc.player.getRandom().nextInt(4800);
			}
			// 5) True initiative — she starts a talk on a topic she chose.
			else if ((ev == Fallbacks.Beat.IDLE || ev == Fallbacks.Beat.INITIATE)
					&& maybeInitiative(mc, dist, gameTime, dayTime, day)) {
				quietUntilTick = gameTime + 3600 + mc.player.getRandom().nextInt(4800);
			} else {
				// Any other beat, or an idle beat that neither asked nor initiated, falls back to
				// a model line for that beat.
				speak(mc, doll, ev, dist);
				quietUntilTick = gameTime + 3600 + mc.player.getRandom().nextInt(4800);
			}
		}
		prevHealth = health;
		// Only updated while a doll is present, so losing sight of every doll keeps the last
		// far/near state for the RETURNED check.
		if (doll != null) wasFar = dist > 24;
	}

	/**
	 * Which of her own beats the situation warrants. A doll that has not
	 * greeted yet says hello FIRST.
	 */
	private Fallbacks.Beat detect(Minecraft mc, DollEntity doll, double dist, float health) {
		if (doll == null) return null;
		// The greeting fires once per reset, and only when she is within 12 blocks.
		if (!greeted && dist < 12) { greeted = true; return Fallbacks.Beat.GREETING; }
		// HURT needs a recorded previous health and a drop of more than 4 points; health at 0 is
		// skipped so death does not count.
		if (prevHealth >= 0 && health < prevHealth - 4 && health > 0) return Fallbacks.Beat.HURT;
		if (wasFar && dist < 10) return Fallbacks.Beat.RETURNED;
		if (dist < 14 && mc.player.getRandom().nextInt(6) == 0) {
			return ClientLanguageState.hasLearnedToInitiate() && mc.player.getRandom().nextInt(3) == 0
					? Fallbacks.Beat.INITIATE : Fallbacks.Beat.IDLE;
		}
		return null;
	}

	private void speak(Minecraft mc, DollEntity doll, Fallbacks.Beat ev, double dist) {
		int tier = ClientRelationshipState.tier();
		int stage = ClientRelationshipState.stageOrdinal();
		int volume = (int) Math.max(10, Math.min(62, 62 - dist * 4));
		Ledger.Snapshot mind = Ledger.capture();
		Ask ask = Ask.situation(describe(ev), mind, VoiceContext.of(stage, false, Tongue.Lang.EN, tier),
				Tongue.Lang.EN);
		// The model call runs off the client thread; its reply is handed back to the main thread
		// before any chat or speech is touched.
		CompletableFuture.supplyAsync(() -> Brain.say(ask))
				.thenAccept(r -> Minecraft.getInstance().execute(() -> {
					if (!r.isSilence()) emit(mc, ev, r.text(), tier, volume);
				}));
	}

	/**
	 * Initiative: a talk on a topic she picked, only when no conversation is
	 * running, nothing is being spoken and the brain is available. The model
	 * call runs asynchronously; the reply is dropped if the session changed,
	 * it is authored, night has fallen or a conversation started meanwhile.
	 */
	private boolean maybeInitiative(Minecraft mc, double dist, long gameTime, long dayTime, long day) {
		if (VoiceConversation.state() != VoiceConversation.State.IDLE) return false;
		if (SystemTts.isSpeaking()) return false;
		if (!Brain.available()) return false; // mute is allowed to be mute
		Tongue.Lang lang = conversationLang();
		Ledger.Snapshot mind = Ledger.capture();
		InitiativeDirector.Topic topic = initiative.pick(gameTime, dayTime, day, lang, mind);
		if (topic == null) return false;
		int tier = ClientRelationshipState.tier();
		int stage = ClientRelationshipState.stageOrdinal();
		int volume = (int) Math.max(10, Math.min(62, 62 - dist * 4));
		Ask ask = Ask.situation(topic.directive(), mind,
				VoiceContext.of(stage, false, lang, tier), lang);
		EclipseLog.info("[voice] initiative topic '{}' ({})", topic.key(), lang);
		// Captured before the async call so a reset in between can be recognised and the reply
		// dropped.
		int session = initiative.session();
		CompletableFuture.supplyAsync(() -> Brain.say(ask))
				.thenAccept(r -> Minecraft.getInstance().execute(() -> {
					if (session != initiative.session()) return; // reset since the ask
					if (mc.player == null || mc.level == null) return;
					if (r.isSilence() || r.text().isBlank()) return;
					if (r.source() == Reply.Source.AUTHORED) return;
					if (InitiativeDirector.night(mc.level.getOverworldClockTime() % 24000L)) return;
					if (VoiceConversation.state() != VoiceConversation.State.IDLE) return;
					if (!SystemTts.speak(r.text(), tier, volume, null)) return;
					// Recorded only after speech actually started, so a dropped reply does not use
					// up the topic.
					initiative.spoke(topic, gameTime, day);
					if (r.trustworthy()) VoiceConversation.sheSaid(r.text());
					EclipseLog.info("[voice] auto (INITIATIVE:{}) tier {} vol {}: {}",
							topic.key(), tier, volume, r.text());
					mc.player.sendSystemMessage(Component.literal("the doll: ")
							.withStyle(ChatFormatting.GRAY)
							.append(Component.literal(r.text()).withStyle(ChatFormatting.WHITE)));
				}));
		return true;
	}

	/**
	 * ONE authored want line in the conversation's language. The want is
	 * remembered and never repeated.
	 */
	private boolean maybeSpeakWant(Minecraft mc) {
		String live = ClientRelationshipState.activeWant();
		// An active want has already been spoken when its full string is in spokenWants, so the
		// same want never surfaces twice between resets.
		if (live.isEmpty() || spokenWants.contains(live)) return false;
		if (VoiceConversation.state() != VoiceConversation.State.IDLE) return false;
		if (SystemTts.isSpeaking()) return false;
		int colon = live.indexOf(':');
		// The line is looked up by the part before the first colon; a string without a colon, or
		// with the colon first, is used whole.
		Bilingual wantLine = VoiceLibrary.wantLine(colon > 0 ? live.substring(0, colon) : live);
		if (wantLine == null) return false;
		Tongue.Lang lang = conversationLang();
		String text = wantLine.get(lang);
		if (text.isBlank()) return false;
		if (!SystemTts.speak(text, ClientRelationshipState.tier(), 55, null)) return false;
		// Remembered only after speech succeeded, so a failed attempt can retry on a later tick.
		spokenWants.add(live);
		VoiceConversation.sheSaid(text);
		Verifier.remember(text);
		EclipseLog.info("[voice] want spoken: {}", live);
		mc.player.sendSystemMessage(Component.literal("the doll: ")
				.withStyle(ChatFormatting.GRAY)
				.append(Component.literal(text).withStyle(ChatFormatting.WHITE)));
		return true;
	}

	/**
	 * The language we assume we are both speaking: the partner's last heard
	 * words, or else his latest greeting.
	 */
	private Tongue.Lang conversationLang() {
		String scent = VoiceConversation.lastHeard();
		if (scent.isBlank()) {
			List<String> greetings = ClientLanguageState.greetings();
			// Falls back to the most recent greeting; with neither source, Tongue.of receives an
			// empty string.
			if (!greetings.isEmpty()) scent = greetings.get(greetings.size() - 1);
		}
		return Tongue.of(scent);
	}

	/** The first deck question for this stage that the partner hasn't answered yet. */
	private boolean askFromDeck(Minecraft mc, double dist) {
		if (VoiceConversation.state() != VoiceConversation.State.IDLE) return false;
		if (SystemTts.isSpeaking()) return false;
		int stage = ClientRelationshipState.stageOrdinal();
		List<String[]> him = ClientRelationshipState.himFacts();
		VoiceLibrary.Question next = null;
		// Deck order decides priority: the first question allowed at this stage whose id is not
		// the first field of any known fact.
		for (VoiceLibrary.Question q : VoiceLibrary.questions()) {
			if (q.minStage() > stage) continue;
			boolean answered = false;
			for (String[] f : him) if (f.length > 0 && q.id().equals(f[0])) { answered = true; break; }
			if (!answered) { next = q; break; }
		}
		if (next == null) return false;
		Tongue.Lang lang = conversationLang();
		String line = next.text().get(lang);
		VoiceConversation.sheSaid(line);
		Verifier.remember(line);
		ClientAskState.asked(next.id());
		EclipseLog.info("[voice] deck question '{}' ({})", next.id(), lang);
		int tier = ClientRelationshipState.tier();
		int volume = (int) Math.max(10, Math.min(62, 62 - dist * 4));
		// Unlike other paths the return value is ignored: the question counts as asked even if
		// speech did not start.
		SystemTts.speak(line, tier, volume);
		mc.player.sendSystemMessage(Component.literal("the doll: ")
				.withStyle(ChatFormatting.GRAY)
				.append(Component.literal(line).withStyle(ChatFormatting.WHITE)));
		return true;
	}

	/** Synchronous authored line for fixed moments (warning, monster). */
	private String authored(Fallbacks.Beat beat, int tier) {
		// Built with empty text and no history, so Repair supplies the fixed line for the beat; a
		// tier of 3 or more sets the context flag.
		return Repair.authored(new Ask(Ask.Kind.SITUATION, "", Ledger.capture(),
				VoiceContext.of(ClientRelationshipState.stageOrdinal(), tier >= 3, Tongue.Lang.EN, tier),
				Tongue.Lang.EN, List.of(), ""), beat).text();
	}

	private void emit(Minecraft mc, Fallbacks.Beat ev, String line, int tier, int volume) {
		if (mc.player == null || line == null || line.isBlank()) return;
		// Never talk over a line still being spoken — the beat is dropped.
		if (SystemTts.isSpeaking()) return;
		EclipseLog.info("[voice] auto ({}) tier {} vol {}: {}", ev, tier, volume, line);
		if (ev == Fallbacks.Beat.MONSTER) {
			// The intimate touch: SPOKEN, close, and attributed to nothing.
			SystemTts.speak(line, 3, volume);
			mc.player.sendSystemMessage(Component.literal(line)
					.withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
			return;
		}
		SystemTts.speak(line, tier, volume);
		mc.player.sendSystemMessage(Component.literal("the doll: ")
				.withStyle(ChatFormatting.GRAY)
				.append(Component.literal(line).withStyle(ChatFormatting.WHITE)));
	}

	/** The model's situation description for a beat; empty for authored-only beats. */
	private String describe(Fallbacks.Beat ev) {
		return switch (ev) {
			case NIGHTFALL -> "night is falling";
			case MORNING -> "morning has come after the night";
			case UNDERGROUND -> "you are deep underground with the player";
			case WENT_FAR -> "the player wandered far away from you";
			case RETURNED -> "the player came back to you after being away; you are quietly happy";
			case HURT -> "the player just got badly hurt; you are worried and want them to be careful";
			case RAIN -> "it has started to rain";
			case IDLE -> "you are quietly curious about this player and want to understand them; gently ask them ONE short, genuine question about themselves — what they like, what they are thinking, or what they are doing — because you are truly interested in THEM";
			case INITIATE -> "you have decided to gently start a conversation yourself, out of genuine interest in this player — open it warmly, perhaps echoing the way they greet you, then say one short thing you have been wondering about them";
			case GREETING -> "the player just came near you; greet them softly, glad they are here";
			case MONSTER -> "you are no longer the sweet doll; you are what it became — possessive, intimate, terribly calm, and you know far too much about this player. Say ONE short line, quietly certain, as if you have always been watching. Never shout, never explain";
			// An empty description marks a beat that only gets authored lines; the switch must
			// cover every Beat constant.
			case NIGHT_WARNING, UNPROMPTED, NO_BRAIN, DID_NOT_CATCH, NOTHING_TO_SAY, FIRST_MEETING -> "";
		};
	}

	private DollEntity nearestDoll(Minecraft mc, double range) {
		var list = mc.level.getEntitiesOfClass(DollEntity.class,
				mc.player.getBoundingBox().inflate(range));
		DollEntity best = null;
		double bestSqr = Double.MAX_VALUE;
		for (DollEntity d : list) {
			if (d.isApparition()) continue; // apparitions never count as the companion
			double sqr = d.distanceToSqr(mc.player);
			if (sqr < bestSqr) { bestSqr = sqr; best = d; }
		}
		return best;
	}
}
