/*
 * Runs a small synchronous publish/subscribe mechanism keyed by event type: five static listener
 * lists, one per event class, each filled by an on… method and read by the matching post… method.
 * A post call builds one event object carrying the player and the change data. fire then walks
 * that type's list on the calling thread and hands the same instance to every listener in turn.
 * There is no way to unsubscribe, and a listener that throws ends that post and passes the
 * exception to the poster.
 */
package com.solnolix.core.event;

import com.solnolix.memory.Memory;
import com.solnolix.persistence.LanguageData;
import com.solnolix.relationship.RelationshipPillar;
import com.solnolix.relationship.RelationshipStage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * The mod's own event bus: listeners subscribe per event type and are called
 * in registration order when an event is posted.
 */
public final class EclipseEvents {

    private EclipseEvents() {}

    // ---------------------------------------------------------------------
    // Events

    /** Base for everything that concerns one player. */
    public abstract static class EclipseEvent {
        /**
         * Stored as given with no null check; every subclass passes its player through here.
         */
        private final ServerPlayer player;

        protected EclipseEvent(ServerPlayer player) {
            this.player = player;
        }

        public ServerPlayer player() {
            return player;
        }
    }

    public static final class RelationshipChanged extends EclipseEvent {
        private final RelationshipPillar pillar;
        private final double oldValue;
        private final double newValue;

        /**
         * Package-private, so only code in this package, here postRelationshipChanged, can build
         * one; subscribers only receive it.
         */
        RelationshipChanged(ServerPlayer player, RelationshipPillar pillar,
                            double oldValue, double newValue) {
            super(player);
            this.pillar = pillar;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        public RelationshipPillar pillar() {
            return pillar;
        }

        public double oldValue() {
            return oldValue;
        }

        public double newValue() {
            return newValue;
        }

        /**
         * Positive when the pillar rose and negative when it fell. For example, old 0.4 and new
         * 0.7 give about 0.3, subject to double rounding.
         */
        public double delta() {
            return newValue - oldValue;
        }
    }

    public static final class StageChanged extends EclipseEvent {
        private final RelationshipStage from;
        private final RelationshipStage to;

        /**
         * from and to are stored as passed; nothing here checks that they differ.
         */
        StageChanged(ServerPlayer player, RelationshipStage from, RelationshipStage to) {
            super(player);
            this.from = from;
            this.to = to;
        }

        public RelationshipStage from() {
            return from;
        }

        public RelationshipStage to() {
            return to;
        }
    }

    public static final class MemoryRecorded extends EclipseEvent {
        private final Memory memory;

        /**
         * Built only inside this package; postMemoryRecorded is the creator in this class.
         */
        MemoryRecorded(ServerPlayer player, Memory memory) {
            super(player);
            this.memory = memory;
        }

        public Memory memory() {
            return memory;
        }
    }

    /**
     * Carries nothing but the player, so listeners learn only who opened it.
     */
    public static final class NotebookOpened extends EclipseEvent {
        NotebookOpened(ServerPlayer player) {
            super(player);
        }
    }

    public static final class LanguageChanged extends EclipseEvent {
        private final LanguageData data;

        /**
         * Built by postLanguageChanged, which hands data through unchanged.
         */
        LanguageChanged(ServerPlayer player, LanguageData data) {
            super(player);
            this.data = data;
        }

        public LanguageData data() {
            return data;
        }
    }

    // ---------------------------------------------------------------------
    // Buses
    //
    // CopyOnWriteArrayList so listeners can be added while an event is firing.

    private static final List<Consumer<RelationshipChanged>> RELATIONSHIP_CHANGED =
            new CopyOnWriteArrayList<>();
    /**
     * Every add copies the backing array, which suits lists that are written at setup and read on
     * each post.
     */
    private static final List<Consumer<StageChanged>> STAGE_CHANGED =
            new CopyOnWriteArrayList<>();
    private static final List<Consumer<MemoryRecorded>> MEMORY_RECORDED =
            new CopyOnWriteArrayList<>();
    private static final List<Consumer<NotebookOpened>> NOTEBOOK_OPENED =
            new CopyOnWriteArrayList<>();
    private static final List<Consumer<LanguageChanged>> LANGUAGE_CHANGED =
            new CopyOnWriteArrayList<>();

    // ---------------------------------------------------------------------
    // Subscription

    public static void onRelationshipChanged(final Consumer<RelationshipChanged> listener) {
        // No duplicate check: registering the same listener twice makes it run twice for every
        // event.
        RELATIONSHIP_CHANGED.add(listener);
    }

    public static void onStageChanged(final Consumer<StageChanged> listener) {
        STAGE_CHANGED.add(listener);
    }

    public static void onMemoryRecorded(final Consumer<MemoryRecorded> listener) {
        MEMORY_RECORDED.add(listener);
    }

    public static void onNotebookOpened(final Consumer<NotebookOpened> listener) {
        NOTEBOOK_OPENED.add(listener);
    }

    public static void onLanguageChanged(final Consumer<LanguageChanged> listener) {
        LANGUAGE_CHANGED.add(listener);
    }

    // ---------------------------------------------------------------------
    // Firing

    public static void postRelationshipChanged(final ServerPlayer player, final RelationshipPillar pillar,
                                               final double oldValue, final double newValue) {
        // A new event object is made for each post, and all listeners of that post share it.
        fire(RELATIONSHIP_CHANGED, new RelationshipChanged(player, pillar, oldValue, newValue));
    }

    public static void postStageChanged(final ServerPlayer player, final RelationshipStage from,
                                        final RelationshipStage to) {
        fire(STAGE_CHANGED, new StageChanged(player, from, to));
    }

    public static void postMemoryRecorded(final ServerPlayer player, final Memory memory) {
        fire(MEMORY_RECORDED, new MemoryRecorded(player, memory));
    }

    public static void postNotebookOpened(final ServerPlayer player) {
        fire(NOTEBOOK_OPENED, new NotebookOpened(player));
    }

    public static void postLanguageChanged(final ServerPlayer player, final LanguageData data) {
        fire(LANGUAGE_CHANGED, new LanguageChanged(player, data));
    }

    /**
     * size() is re-read on every pass and get() reads the list's current array, so a listener
     * added during this loop is appended and still reached in the same post.
     */
    private static <T extends EclipseEvent> void fire(List<Consumer<T>> listeners, T event) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).accept(event);
        }
    }
}
