/*
 * Maps each relationship stage to one of seven emotional states, with DORMANT, OBSERVATION and
 * RECOGNITION sharing CURIOUS and TRUST and ATTACHMENT sharing ATTACHED.
 */
package com.solnolix.entity.mind;

import com.solnolix.relationship.RelationshipStage;

/**
 * The Mind's emotional state, derived from the current relationship stage
 * (see {@link #forStage}).
 */
public enum EmotionalState {
    CURIOUS, INTERESTED, FAMILIAR, ATTACHED, DEPENDENT, CONFUSED, UNSTABLE;

    public static EmotionalState forStage(RelationshipStage stage) {
        // The switch has no default branch, so any new RelationshipStage constant fails to compile
        // until it is mapped here.
        return switch (stage) {
            case DORMANT, OBSERVATION, RECOGNITION -> CURIOUS;
            case COMMUNICATION -> INTERESTED;
            case FAMILIARITY -> FAMILIAR;
            case TRUST, ATTACHMENT -> ATTACHED;
            case DEPENDENCE -> DEPENDENT;
            case CONFUSION -> CONFUSED;
            case OBSESSION -> UNSTABLE;
        };
    }
}
