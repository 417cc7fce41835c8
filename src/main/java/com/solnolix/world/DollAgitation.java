package com.solnolix.world;

import com.solnolix.entity.doll.DollEntity;
import com.solnolix.entity.doll.DollItem;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.persistence.PlayerEclipseState;
import com.solnolix.registry.EclipseItems;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;

/**
 * Reads a player's doll agitation without side effects.
 *
 * <p>Sources, in order: the nearest live doll owned by the player within {@link #LIVE_RANGE};
 * otherwise the highest agitation among the player's own doll items in inventory, offhand
 * and ender chest; otherwise the last remembered value stored in the player's state.
 */
public final class DollAgitation {

	/** Search radius for live owned dolls around the player. */
	private static final double LIVE_RANGE = 256.0;

	private DollAgitation() {
	}

	public enum Source {
		ENTITY,
		CARRIED,
		REMEMBERED,
		NONE
	}

	/** One agitation read: the agitation level, the distortion tier ({@code 0} unless read
	 * from a live doll), and where the reading came from. */
	public record Reading(int agitation, int distortionTier, Source source) {

		/**
		 * Gives text like "12 (carried)".
		 */
		public String describe() {
			return String.format(Locale.ROOT, "%d (%s)", this.agitation, this.source.name().toLowerCase(Locale.ROOT));
		}
	}

	public static Reading read(ServerPlayer player) {
		ServerLevel level = player.level();
		UUID id = player.getUUID();
		// Apparitions are left out so only a real doll supplies the reading.
		List<DollEntity> dolls = level.getEntitiesOfClass(DollEntity.class,
			player.getBoundingBox().inflate(LIVE_RANGE),
			doll -> doll.isAlive() && !doll.isApparition() && id.equals(doll.getOwnerId()));
		DollEntity best = null;
		// Ties keep the first doll found, because the comparison is strict.
		double bestSqr = Double.MAX_VALUE;
		for (DollEntity doll : dolls) {
			double sqr = doll.distanceToSqr(player);
			if (sqr < bestSqr) {
				bestSqr = sqr;
				best = doll;
			}
		}
		if (best != null) {
			return new Reading(best.getAgitation(), best.getDistortionTier(), Source.ENTITY);
		}
		int carried = carriedAgitation(player);
		// 0 is a valid carried reading; only -1 means no doll item was found.
		if (carried >= 0) {
			return new Reading(carried, 0, Source.CARRIED);
		}
		// No doll seen or carried: fall back to the last stored value.
		PlayerEclipseState state = EclipseSavedData.get(player).state(player);
		int remembered = state.lastKnownAgitation();
		// A stored value of 0 or less reports NONE, and negatives are clamped to 0.
		return new Reading(Math.max(0, remembered), 0, remembered > 0 ? Source.REMEMBERED : Source.NONE);
	}

	/**
	 * Stores agitation only when it came from a real doll. Remembered/absent reads never erase the last
	 * known value.
	 */
	public static void remember(ServerPlayer player, Reading reading) {
		// Only ENTITY and CARRIED are stored; writing a REMEMBERED read back would change nothing.
		if (reading.source() != Source.ENTITY && reading.source() != Source.CARRIED) {
			return;
		}
		EclipseSavedData data = EclipseSavedData.get(player);
		PlayerEclipseState state = data.state(player);
		// Skips marking the save dirty when the value has not changed.
		if (state.lastKnownAgitation() == reading.agitation()) {
			return;
		}
		state.setLastKnownAgitation(reading.agitation());
		data.setDirty();
	}

	/**
	 * Highest agitation among the player's doll items in inventory, offhand and ender chest, or -1 if
	 * there are none.
	 */
	private static int carriedAgitation(ServerPlayer player) {
		int best = -1;
		// Armor slots are not scanned; the offhand is read separately below.
		for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
			best = Math.max(best, agitationOf(player, stack));
		}
		best = Math.max(best, agitationOf(player, player.getOffhandItem()));
		PlayerEnderChestContainer ender = player.getEnderChestInventory();
		for (int i = 0; i < ender.getContainerSize(); i++) {
			best = Math.max(best, agitationOf(player, ender.getItem(i)));
		}
		return best;
	}

	private static int agitationOf(ServerPlayer reader, ItemStack stack) {
		if (!stack.isEmpty() && stack.is(EclipseItems.DOLL.get())) {
			// Dolls owned by someone else do not count.
			UUID owner = DollItem.readOwner(stack);
			// A doll item with no stored owner is counted as the reader's own.
			if (owner != null && !owner.equals(reader.getUUID())) {
				return -1;
			}
			// Clamped so a negative stored agitation never drops below 0, which would be taken as
			// no doll.
			return Math.max(0, DollItem.readAgitation(stack));
		}
		return -1;
	}
}
