// Stand-in for Minecraft's interaction result.
package net.minecraft.world;

public sealed interface InteractionResult {
    Success SUCCESS = new Success(true);
    Success CONSUME = new Success(false);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    /** True when the action happened (no further handler is tried). */
    default boolean consumesAction() {
        return false;
    }

    record Success(boolean swingsHand) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    record Fail() implements InteractionResult {
    }

    record Pass() implements InteractionResult {
    }

    record TryEmptyHandInteraction() implements InteractionResult {
    }
}
