package com.solnolix.entity.mind;

import com.solnolix.dialogue.DialogueLibrary;
import com.solnolix.dialogue.EntityLine;
import com.solnolix.dialogue.Grounding;
import com.solnolix.memory.MemoryBook;
import com.solnolix.notebook.NotebookProgress;
import com.solnolix.persistence.PlayerEclipseState;
import com.solnolix.relationship.RelationshipStage;
import com.solnolix.util.EclipseLog;

import java.util.Comparator;
import java.util.Optional;

/**
 * Chooses which line, if any, gets written into a player's notebook. Lines are
 * filtered by {@link Grounding#eligible} against the relationship stage and the
 * player's memories, already-written lines are skipped, and the highest
 * {@link EntityLine#priority()} wins (ties broken by id).
 */
public final class EntityMind {

    private EntityMind() {
    }

    public static EmotionalState emotionalState(PlayerEclipseState state) {
        return EmotionalState.forStage(state.relationship().stage());
    }

    /**
     * The best eligible line for this player's notebook, or empty if nothing
     * qualifies or the notebook has already been written into on this day.
     */
    public static Optional<EntityLine> considerWriting(PlayerEclipseState state, long worldDay) {
        return considerWriting(state, worldDay, false);
    }

    /**
     * As {@link #considerWriting(PlayerEclipseState, long)}, but with
     * {@code ignoreDailyPacing} set the once-per-day limit is skipped.
     */
    public static Optional<EntityLine> considerWriting(PlayerEclipseState state, long worldDay, boolean ignoreDailyPacing) {
        NotebookProgress notebook = state.notebook();
        // Pacing compares the exact world day, so a line written on day 12 blocks any other on day
        // 12 but not on day 13.
        if (!ignoreDailyPacing && notebook.lastWrittenDay() == worldDay) return Optional.empty();

        RelationshipStage stage = state.relationship().stage();
        MemoryBook memories = state.memories();

        // The whole library is scanned on each call; the stream is lazy, so the filters run only
        // as max pulls lines.
        Optional<EntityLine> choice = DialogueLibrary.INSTANCE.all().stream()
                // Stage range and memory requirement first, then drop lines already written.
                .filter(line -> Grounding.eligible(
                        line.minStage().ordinal(), line.maxStage().ordinal(),
                        line.requiresMemory(),
                        stage.ordinal(), memories::has))
                .filter(line -> !notebook.hasWritten(line.id()))
                .max(Comparator.<EntityLine>comparingInt(EntityLine::priority)
                        .thenComparing(Comparator.<EntityLine, String>comparing(line -> line.id()).reversed()));

        // Logging happens only when a line was chosen; nothing is recorded as written here, so the
        // caller must mark the notebook.
        choice.ifPresent(line -> EclipseLog.mind("writing '{}' (stage={}, emotion={})", line.id(), stage.key(), emotionalState(state)));
        return choice;
    }
}
