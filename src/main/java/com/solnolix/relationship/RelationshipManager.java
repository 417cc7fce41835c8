/*
 * Applies changes to a player's relationship profile, which is held in the saved data. Each public
 * method fetches the player's state and changes it. It marks the data dirty only when a value
 * actually changed, and posts the matching event. adjust and set then call tryAdvanceStage, which
 * raises the stage by at most one step once the next stage's thresholds are met. Those thresholds
 * are on pillar values and the notebook entry count. notice and forceStage never check for stage
 * advancement.
 */
package com.solnolix.relationship;

import com.solnolix.core.event.EclipseEvents;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.persistence.PlayerEclipseState;
import com.solnolix.util.EclipseLog;

import net.minecraft.server.level.ServerPlayer;

/**
 * Mutation of {@link RelationshipProfile}: pillar changes, noticing and stage changes. Changes mark
 * the saved data dirty and post the matching events.
 */
public final class RelationshipManager {

    private RelationshipManager() {
    }

    /** Add/subtract (negative allowed) on one pillar, clamped, then re-evaluate stage advance. */
    public static void adjust(ServerPlayer player, EclipseSavedData data, RelationshipPillar pillar, double delta) {
        // A zero delta returns before any state lookup, logging or stage check.
        if (delta == 0.0) {
            return;
        }
        PlayerEclipseState state = data.state(player);
        RelationshipProfile profile = state.relationship();
        double old = profile.get(pillar);
        // set returns the clamped value, so now can differ from old + delta; comparing it with old
        // is how a change at a clamp bound is detected.
        double now = profile.set(pillar, old + delta);
        if (now == old) {
            return; // already at a clamp boundary; no change, no event
        }
        data.setDirty();
        EclipseEvents.postRelationshipChanged(player, pillar, old, now);
        // Positive deltas get an explicit plus sign and both numbers use two decimals, for example
        // "+1.50 -> 6.50".
        EclipseLog.relationship("{}: {} {}{} -> {}", player.getName().getString(), pillar.key(),
                delta >= 0 ? "+" : "", String.format("%.2f", delta), String.format("%.2f", now));
        // The stage check here runs only when the pillar actually moved.
        tryAdvanceStage(player, data, state);
    }

    /** Force a pillar to a value, then re-evaluate stage advance. */
    public static void set(ServerPlayer player, EclipseSavedData data, RelationshipPillar pillar, double value) {
        PlayerEclipseState state = data.state(player);
        double old = state.relationship().get(pillar);
        double now = state.relationship().set(pillar, value);
        if (now != old) {
            data.setDirty();
            EclipseEvents.postRelationshipChanged(player, pillar, old, now);
        }
        // Unlike adjust, this check runs even when the value is unchanged, so setting a pillar to
        // its current value can still advance the stage.
        tryAdvanceStage(player, data, state);
    }

    /** Records a noticing of this player: stamps the first-noticed and last-interaction days. */
    public static void notice(ServerPlayer player, EclipseSavedData data, long worldDay) {
        PlayerEclipseState state = data.state(player);
        RelationshipProfile profile = state.relationship();
        if (!profile.hasBeenNoticed()) {
            profile.setFirstNoticedDay(worldDay);
            data.setDirty();
            EclipseLog.relationship("{}: first noticed on day {}", player.getName().getString(), worldDay);
        }
        // Repeated calls on the same day leave the data clean after the first.
        if (profile.lastInteractionDay() != worldDay) {
            profile.setLastInteractionDay(worldDay);
            data.setDirty();
        }
    }

    /** Override of the stage label without touching the pillars. */
    public static void forceStage(ServerPlayer player, EclipseSavedData data, RelationshipStage target) {
        PlayerEclipseState state = data.state(player);
        RelationshipStage from = state.relationship().stage();
        // No thresholds are checked here, so forcing can move the stage backwards or skip stages;
        // forcing the current stage posts nothing.
        if (from == target) {
            return;
        }
        state.relationship().setStage(target);
        data.setDirty();
        EclipseEvents.postStageChanged(player, from, target);
        EclipseLog.relationship("{}: stage forced {} -> {}", player.getName().getString(), from.key(), target.key());
    }

    // ---- internal -------------------------------------------------------------------------

    private static void tryAdvanceStage(ServerPlayer player, EclipseSavedData data, PlayerEclipseState state) {
        // Advances at most one stage per evaluation.
        RelationshipStage current = state.relationship().stage();
        RelationshipStage next = current.next();
        // next() returns itself only for OBSESSION, the last enum constant.
        if (next == current) {
            return; // already terminal
        }
        // Only one step is taken per call: if pillars already satisfy several later stages, each
        // further adjust or set call climbs one more.
        if (!requirementMet(next, state)) {
            return;
        }
        state.relationship().setStage(next);
        data.setDirty();
        EclipseEvents.postStageChanged(player, current, next);
        EclipseLog.relationship("{}: stage {} -> {}", player.getName().getString(), current.key(), next.key());
    }

    /**
     * Reads the clamped pillar values and the number of notebook entries. For example, FAMILIARITY
     * needs trust of at least 25 and at least three entries. DORMANT is never a target because
     * next() never goes below ordinal 1.
     */
    private static boolean requirementMet(RelationshipStage target, PlayerEclipseState state) {
        RelationshipProfile profile = state.relationship();
        double fam = profile.get(RelationshipPillar.FAMILIARITY);
        double trust = profile.get(RelationshipPillar.TRUST);
        double cur = profile.get(RelationshipPillar.CURIOSITY);
        double att = profile.get(RelationshipPillar.ATTACHMENT);
        double unc = profile.get(RelationshipPillar.UNCERTAINTY);
        int written = state.notebook().entries().size();
        return switch (target) {
            case DORMANT -> false;
            // OBSERVATION also requires an earlier notice call, since hasBeenNoticed tests
            // firstNoticedDay >= 0.
            case OBSERVATION -> profile.hasBeenNoticed() && fam >= 5.0;
            case RECOGNITION -> fam >= 15.0;
            case COMMUNICATION -> fam >= 25.0 && cur >= 15.0;
            case FAMILIARITY -> trust >= 25.0 && written >= 3;
            case TRUST -> trust >= 45.0 && fam >= 40.0;
            case ATTACHMENT -> att >= 45.0 && trust >= 45.0;
            case DEPENDENCE -> att >= 65.0;
            case CONFUSION -> unc >= 45.0 && att >= 55.0;
            case OBSESSION -> unc >= 70.0 && att >= 70.0;
        };
    }
}
