// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: el jugador: posición de los pies, giro y vida.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Entity {
    private static final double EYE_HEIGHT = 1.62;
    public float health = 20;
    private final ClientLevel level;
    private Vec3 position = Vec3.ZERO;
    private float yaw, pitch;

    public LocalPlayer(ClientLevel level) { this.level = level; }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    // Grados: yaw 0 mira a +Z, yaw 90 a -X; pitch 90 mira hacia abajo
    public void setRot(float yaw, float pitch) { this.yaw = yaw; this.pitch = pitch; }
    public float getYRot() { return yaw; }
    public float getXRot() { return pitch; }

    public Vec3 getViewVector(float partialTick) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        return new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }
    public Vec3 getEyePosition(float partialTick) { return position.add(0, EYE_HEIGHT, 0); }
    public Vec3 position() { return position; }
    public Vec3 getDeltaMovement() { return Vec3.ZERO; }
    public float getHealth() { return health; }
    public float getMaxHealth() { return 20; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
}
