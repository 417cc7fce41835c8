package com.solnolix.world;

import com.solnolix.entity.doll.DollEntity;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.persistence.PlayerEclipseState;
import com.solnolix.registry.EclipseEntities;
import com.solnolix.registry.EclipseItems;
import com.solnolix.registry.EclipseSounds;
import com.solnolix.relationship.RelationshipPillar;
import com.solnolix.util.EclipseLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/**
 * The doll's ending ceremony at the table, scripted over ticks and spoken only into the
 * focused player's own chat.
 *
 * <p>{@link #begin} starts a ceremony for a doll seated at the table; {@link #tick} then
 * drives a fixed timed script. Once the question is asked the player can answer in one of
 * three ways:
 * <ul>
 *   <li>{@link EclipseEnding#LOVE} - hold the notebook to her. Requires at least
 *       {@link #LOVE_MIN_PAGES} notebook pages and {@link RelationshipPillar#TRUST} at or
 *       above {@link #LOVE_MIN_TRUST}; otherwise she answers and the ceremony keeps
 *       waiting.</li>
 *   <li>{@link EclipseEnding#RELEASE} - lay the notebook on the table. A short paced
 *       farewell follows, after which she is gone and her button eye is left behind
 *       ({@link EclipseItems#HER_BUTTON_EYE}).</li>
 *   <li>{@link EclipseEnding#BAD} - strike her. She is torn from the shrine and gone.</li>
 * </ul>
 * If nothing is chosen within {@link #CEREMONY_TICKS}, she folds back into the doll and the
 * choice stays open.
 */
public final class ConfrontationDirector {

	/** Length of an unanswered ceremony before it lapses back to the seated doll. */
	private static final int CEREMONY_TICKS = 1200;

	/** Minimum notebook pages for the LOVE ending. */
	private static final int LOVE_MIN_PAGES = 2;

	/** Minimum {@link RelationshipPillar#TRUST} for the LOVE ending. */
	private static final double LOVE_MIN_TRUST = 50.0;

	/** Ticks after {@link #begin} before an answer is accepted; her question is asked on this tick. */
	private static final int ANSWER_OPENS_TICK = 80;

	/** Minimum gap in ticks between two counted answers, so a double-fired input counts once. */
	private static final int ANSWER_INPUT_GAP = 10;

	/** Active ceremonies, keyed by player UUID. At most one per player. */
	private static final Map<UUID, Ceremony> ACTIVE = new HashMap<>();

	/** One running ceremony's mutable state. {@code releasePhase < 0} means no answer has
	 *  been given yet; {@code >= 0} means the release farewell is under way and
	 *  {@link #advanceRelease} drives it. */
	private static final class Ceremony {
		final UUID playerId;
		final BlockPos table;
		final UUID dollId;
		int ticks = 0;
		int releasePhase = -1;
		/**
		 * Starts at 0, so no input before tick 10 counts as fresh; the answer window opens later
		 * anyway.
		 */
		int lastInputTick = 0;

		Ceremony(UUID playerId, BlockPos table, UUID dollId) {
			this.playerId = playerId;
			this.table = table;
			this.dollId = dollId;
		}

		/** Whether an input counts as an answer: the answer window must be open and the
		 *  previous input at least {@link #ANSWER_INPUT_GAP} ticks ago. Every input resets
		 *  the gap. */
		boolean answers() {
			// Rejected inputs still move lastInputTick, so an input every few ticks keeps pushing
			// the gap forward and none counts until the player pauses for 10 ticks.
			boolean fresh = ticks - lastInputTick >= ANSWER_INPUT_GAP;
			lastInputTick = ticks;
			return ticks >= ANSWER_OPENS_TICK && fresh;
		}
	}

	public static boolean isCeremonyActive(ServerPlayer player) {
		return ACTIVE.containsKey(player.getUUID());
	}

	// region Start / detection

	/** Starts a ceremony if the player's doll is seated at {@code table}. A player whose
	 *  notebook is empty goes straight to the BAD ending instead. */
	public static void begin(ServerPlayer player, ServerLevel level, BlockPos table) {
		// One ceremony per player: a second begin while one runs is ignored, not restarted.
		if (ACTIVE.containsKey(player.getUUID())) return;
		EclipseSavedData data = EclipseSavedData.get(player);
		PlayerEclipseState st = data.state(player);
		// Checked before looking for the doll, so a player who already has an ending never reaches
		// the BAD path again.
		if (st.ending() != EclipseEnding.NONE) {
			// The endings are forever - a second confrontation has nothing left to offer.
			sys(player, "The question has already been answered. The table has nothing left to ask.");
			return;
		}
		DollEntity doll = seatedDollNear(level, table, player.getUUID());
		if (doll == null) {
			// Only judge the table empty once its entities are loaded; otherwise the doll
			// may simply not be visible yet.
			if (level.areEntitiesLoaded(ChunkPos.pack(table))) {
				// Only clears the seated flag when the chunk's entities are loaded, so an unloaded
				// table never erases the record of a seated doll.
				st.setShrineDollSeated(false);
				data.setDirty();
				sys(player, "The hollow in the wood is empty.");
			} else {
				sys(player, "The air over the table has not settled. Give it a moment.");
			}
			return;
		}
		// An empty notebook skips the ceremony entirely: no entry goes into ACTIVE and the doll
		// never enters ceremony state.
		if (st.notebook().entries().isEmpty()) {
			her(player, "You burned every page of us. There is nothing left to hold either of us.");
			finishBad(player, level, st, data, doll);
			return;
		}
		ACTIVE.put(player.getUUID(), new Ceremony(player.getUUID(), table, doll.getUUID()));
		doll.beginCeremony();
		EclipseLog.mind("[ceremony] begun for {}", player.getName().getString());
	}

	/** The player held the notebook to the ceremony's doll: the LOVE answer. */
	public static void onNotebookHeldToHer(DollEntity doll, ServerPlayer player) {
		Ceremony ceremony = ACTIVE.get(player.getUUID());
		// After releasePhase is set the farewell is committed; holding the notebook up can no
		// longer switch to LOVE.
		if (ceremony == null || ceremony.releasePhase >= 0 || !doll.getUUID().equals(ceremony.dollId)) return;
		// Gate before the pages/trust checks: failed attempts count as answers too.
		if (!ceremony.answers()) return;
		EclipseSavedData data = EclipseSavedData.get(player);
		PlayerEclipseState st = data.state(player);
		int pages = st.notebook().entries().size();
		double trust = st.relationship().get(RelationshipPillar.TRUST);
		// Pages are checked before trust, so a player failing both only hears the pages line.
		if (pages < LOVE_MIN_PAGES) {
			her(player, "Not enough of us is written down. I cannot stay on so few words.");
			return;
		}
		if (trust < LOVE_MIN_TRUST) {
			her(player, "I want to. I do. But I do not believe you yet - not enough to be small forever.");
			return;
		}
		// Conditions met - LOVE.
		ACTIVE.remove(player.getUUID());
		doll.endCeremonyToDoll();
		st.setEnding(EclipseEnding.LOVE);
		// LOVE leaves her seated, unlike RELEASE and BAD, which both clear the flag.
		st.setShrineDollSeated(true);
		data.setDirty();
		her(player, "Then I am yours. Small, and yours, and nothing else. Do not burn my pages. They are all of me.");
		sys(player, "- She stays. The nights are yours again. -");
		ServerLevel level = player.level();
		level.playSound(null, doll.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.8f, 1.3f);
		EclipseLog.mind("[ceremony] LOVE ending for {}", player.getName().getString());
	}

	/** The player laid the notebook on the table: starts the RELEASE farewell. */
	public static void onNotebookOnTable(ServerPlayer player, ServerLevel level, BlockPos table) {
		Ceremony ceremony = ACTIVE.get(player.getUUID());
		if (ceremony == null || ceremony.releasePhase >= 0) return;
		if (!ceremony.answers()) return;
		// Only marks the farewell; the tick loop steps it from the next tick, while answers to the
		// other two endings are refused from here on.
		ceremony.releasePhase = 0;
	}

	/** The doll was struck. Only her owner striking her during an open ceremony counts, as
	 *  the BAD answer. */
	public static void onStruck(DollEntity doll, Player attacker) {
		UUID owner = doll.getOwnerId();
		// An ownerless doll has no ceremony to look up, since ACTIVE is keyed by the owner's UUID.
		if (owner == null) return;
		if (attacker == null || !attacker.getUUID().equals(owner)) return;
		Ceremony ceremony = ACTIVE.get(owner);
		if (ceremony == null || ceremony.releasePhase >= 0 || !doll.getUUID().equals(ceremony.dollId)) return;
		if (!ceremony.answers()) return;
		if (doll.level() instanceof ServerLevel level) {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
			// An offline owner's strike is dropped, though answers() has already recorded it as an
			// input.
			if (player == null) return;
			EclipseSavedData data = EclipseSavedData.get(player);
			her(player, "SO THAT IS YOUR ANSWER.");
			finishBad(player, level, data.state(player), data, doll);
		}
	}

	/** Records the BAD ending: roar, smoke, and the doll torn from the shrine and removed. */
	private static void finishBad(ServerPlayer player, ServerLevel level, PlayerEclipseState st,
			EclipseSavedData data, DollEntity doll) {
		// Done first so a later tick cannot find this ceremony after the doll is discarded.
		ACTIVE.remove(player.getUUID());
		st.setEnding(EclipseEnding.BAD);
		st.setShrineDollSeated(false);
		data.setDirty();
		level.playSound(null, doll.blockPosition(), EclipseSounds.DOLL_ROAR.get(),
			SoundSource.HOSTILE, 1.0F, 0.95F);
		level.sendParticles(ParticleTypes.LARGE_SMOKE, doll.getX(), doll.getY() + 1.0, doll.getZ(),
			40, 0.4, 0.8, 0.4, 0.02);
		// Released before discarding so the shrine no longer counts her as seated.
		doll.releaseFromShrine();
		doll.discard();
		sys(player, "- She will come every night now. She will never speak to you again. -");
		EclipseLog.mind("[ceremony] BAD ending for {}", player.getName().getString());
	}

	// endregion

	// region Ceremony script

	/** Advances every active ceremony's timed script by one tick. Ceremonies whose player
	 *  or doll is gone are dropped. */
	public void tick(MinecraftServer server) {
		if (ACTIVE.isEmpty()) return;
		Iterator<Map.Entry<UUID, Ceremony>> it = ACTIVE.entrySet().iterator();
		while (it.hasNext()) {
			Ceremony ceremony = it.next().getValue();
			ServerPlayer player = server.getPlayerList().getPlayer(ceremony.playerId);
			// A player who logs out mid-ceremony loses it silently; no ending is written and begin
			// can start over.
			if (player == null) { it.remove(); continue; }
			ServerLevel level = player.level();
			DollEntity doll = ceremonyDoll(level, ceremony);
			if (doll == null) { it.remove(); continue; }
			// Incremented before the script runs, so the first tick sees 1 and case 1 fires once.
			ceremony.ticks++;
			if (ceremony.releasePhase >= 0) {
				// During the farewell the timeout below is skipped, so a release begun near tick
				// 1200 still runs its full 150 steps.
				if (advanceRelease(player, level, doll, ceremony)) it.remove();
				continue;
			}
			// Each line fires on its exact tick; raising ANSWER_OPENS_TICK also moves when the
			// question is asked.
			switch (ceremony.ticks) {
				case 1 -> her(player, "You brought me home.");
				case 40 -> her(player, "I remember this table. I remember the hands. They were kind, like yours. At first.");
				// The question is asked as the answer window opens.
				case ANSWER_OPENS_TICK -> her(player, "Choose, love. Hold my words to me and I stay yours forever. Lay me where I was born and I end. Raise your hand against me - and you will never hear my voice again.");
				default -> { }
			}
			// 1200 ticks is about 60 seconds at 20 ticks per second, counted from begin, not from
			// the question.
			if (ceremony.ticks >= CEREMONY_TICKS) {
				doll.endCeremonyToDoll();
				sys(player, "- She folds back into the little doll. The choice is still yours. -");
				it.remove();
			}
		}
	}

	/** Steps the RELEASE farewell. Returns {@code true} once the ending is recorded, the
	 *  doll removed and the button eye dropped. */
	private static boolean advanceRelease(ServerPlayer player, ServerLevel level, DollEntity doll, Ceremony ceremony) {
		// Counts from 1 on the first tick after the answer; the ending lands on the 150th, about
		// 7.5 seconds later.
		ceremony.releasePhase++;
		switch (ceremony.releasePhase) {
			case 1 -> her(player, "Oh.");
			case 50 -> her(player, "It does not hurt. It is only... quiet.");
			case 100 -> her(player, "Thank you for bringing me back to the beginning.");
			case 150 -> {
				EclipseSavedData data = EclipseSavedData.get(player);
				PlayerEclipseState st = data.state(player);
				// State is written before the doll is removed so the ending is recorded even if
				// anything below fails.
				st.setEnding(EclipseEnding.RELEASE);
				st.setShrineDollSeated(false);
				data.setDirty();
				level.sendParticles(ParticleTypes.POOF, doll.getX(), doll.getY() + 0.4, doll.getZ(),
					30, 0.3, 0.4, 0.3, 0.01);
				level.playSound(null, ceremony.table, EclipseSounds.DOLL_SEAM.get(),
					SoundSource.NEUTRAL, 0.9f, 1.0f);
				level.playSound(null, ceremony.table, SoundEvents.AMETHYST_BLOCK_CHIME,
					SoundSource.NEUTRAL, 0.9f, 0.5f);
				doll.releaseFromShrine();
				doll.discard();
				// The button eye is left on the table and never despawns or breaks.
				ItemEntity eye = new ItemEntity(
					level, ceremony.table.getX() + 0.5, ceremony.table.getY() + 1.1, ceremony.table.getZ() + 0.5,
					new ItemStack(EclipseItems.HER_BUTTON_EYE.get()));
				// Otherwise a dropped item would despawn after its usual lifetime.
				eye.setUnlimitedLifetime();
				eye.setInvulnerable(true);
				level.addFreshEntity(eye);
				sys(player, "- a button falls, and rolls to your feet. -");
				sys(player, "- She Remembers is over. You gave her the only gift she could not take: an ending. -");
				EclipseLog.mind("[ceremony] RELEASE ending for {}", player.getName().getString());
				return true;
			}
			default -> { }
		}
		return false;
	}

	/** The ceremony's own doll, found by the UUID stored at {@link #begin} near the table. */
	private static DollEntity ceremonyDoll(ServerLevel level, Ceremony ceremony) {
		for (DollEntity e : level.getEntities(EclipseEntities.DOLL.get(),
			new AABB(ceremony.table).inflate(6.0), d -> d instanceof DollEntity)) {
			if (e.getUUID().equals(ceremony.dollId)) return e;
		}
		return null;
	}

	/** A doll owned by {@code owner} that is currently seated at the shrine near the table. */
	private static DollEntity seatedDollNear(ServerLevel level, BlockPos table, UUID owner) {
		// Returns the first match; with several seated dolls owned by one player, which one is
		// used follows the entity query order.
		for (DollEntity e : level.getEntities(EclipseEntities.DOLL.get(),
			new AABB(table).inflate(4.0),
			d -> d instanceof DollEntity doll && doll.isAtShrine() && owner.equals(doll.getOwnerId()))) {
			return e;
		}
		return null;
	}

	// endregion

	/** Her voice, sent only to this player. */
	private static void her(ServerPlayer player, String text) {
		player.sendSystemMessage(Component.literal(text)
			.withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);
	}

	private static void sys(ServerPlayer player, String text) {
		player.sendSystemMessage(Component.literal(text)
			.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
	}

}
