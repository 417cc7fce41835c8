// Stand-in for Minecraft's navigation: moves the mob in a straight line toward its target at its speed.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * Always returns true; Minecraft's returns false when no path is found.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        target = new Vec3(x, y, z);
        speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public boolean isDone() {
        return target == null;
    }

    public void stop() {
        target = null;
    }

    public void tick() {
        if (target == null) {
            return;
        }
        double step = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        double dx = target.x - mob.getX();
        double dy = target.y - mob.getY();
        double dz = target.z - mob.getZ();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dx * dx + dz * dz > 1.0e-6) {
            float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f;
            mob.setYRot(yaw);
            mob.setYBodyRot(yaw);
        }
        if (distance <= step) {
            mob.setPos(target.x, target.y, target.z);
            mob.setDeltaMovement(0.0, 0.0, 0.0);
            target = null;
            return;
        }
        double scale = step / distance;
        mob.setDeltaMovement(dx * scale, dy * scale, dz * scale);
        // Sets the position directly, through any blocks, where Minecraft moves the mob through
        // its move control.
        mob.setPos(mob.getX() + dx * scale, mob.getY() + dy * scale, mob.getZ() + dz * scale);
    }
}
