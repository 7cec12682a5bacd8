// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: la cámara sigue los ojos y el giro del jugador.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    public Vec3 position() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? Vec3.ZERO : player.getEyePosition(1F);
    }

    // Gira el eje -Z local hacia donde mira el jugador
    public Quaternionf rotation() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return new Quaternionf().rotationY((float) Math.PI);
        return new Quaternionf().rotationYXZ((float) (Math.PI - Math.toRadians(player.getYRot())), (float) -Math.toRadians(player.getXRot()), 0F);
    }

    public Vector3fc forwardVector() { return rotation().transform(new Vector3f(0, 0, -1)); }
}
