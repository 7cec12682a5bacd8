// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: sonidos del juego que nombra el mod.
package net.minecraft.sounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = get("entity.experience_orb.pickup");
    public static final SoundEvent AMETHYST_BLOCK_HIT = get("block.amethyst_block.hit");

    private SoundEvents() {}

    private static SoundEvent get(String path) {
        return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.fromNamespaceAndPath("minecraft", path));
    }
}
