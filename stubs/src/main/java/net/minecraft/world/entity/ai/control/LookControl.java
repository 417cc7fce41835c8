// Stand-in for Minecraft's look control: turns the head to the wanted point at once.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Ignores turn-speed arguments and snaps yaw and pitch in one tick, where Minecraft turns by at
 * most those speeds per tick.
 */
public class LookControl {
    private final Mob mob;
    private boolean looking;
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity, float maxYRotSpeed, float maxXRotSpeed) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    public void setLookAt(double x, double y, double z, float maxYRotSpeed, float maxXRotSpeed) {
        setLookAt(x, y, z);
    }

    public void setLookAt(double x, double y, double z) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        looking = true;
    }

    public void tick() {
        if (!looking) {
            return;
        }
        looking = false;
        double dx = wantedX - mob.getX();
        double dy = wantedY - mob.getEyeY();
        double dz = wantedZ - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal > 1.0e-5) {
            mob.setYHeadRot((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f);
        }
        mob.setXRot((float) -(Math.atan2(dy, horizontal) * 180.0 / Math.PI));
    }
}
