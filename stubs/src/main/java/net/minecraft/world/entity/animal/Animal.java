// Stand-in for Minecraft's animal.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Has no breeding, love or food logic, unlike Minecraft's animal.
 */
public abstract class Animal extends AgeableMob {
    private boolean saddled;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /** Saddles are not simulated: only a saved "Saddled" flag says so. */
    public boolean isSaddled() {
        return saddled;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("Saddled", saddled);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        saddled = input.getBooleanOr("Saddled", false);
    }
}
