// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: sonidos y partículas del juego que nombra el mod.
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class BuiltInRegistries {
    /**
     * Holds only these six sounds and three particle types, while Minecraft's registries hold
     * every built-in sound event and particle type.
     */
    public static final Registry<SoundEvent> SOUND_EVENT = sounds("entity.player.levelup", "block.note_block.chime",
            "block.note_block.pling", "block.amethyst_block.chime", "block.amethyst_block.hit", "entity.experience_orb.pickup");
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>(Map.of(
            id("end_rod"), ParticleTypes.END_ROD, id("block"), ParticleTypes.BLOCK, id("flame"), new SimpleParticleType(id("flame"))));

    private BuiltInRegistries() {}

    private static Registry<SoundEvent> sounds(String... paths) {
        Map<Identifier, SoundEvent> entries = new HashMap<>();
        for (String path : paths) entries.put(id(path), new SoundEvent(id(path)));
        return new Registry<>(entries);
    }

    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("minecraft", path); }
}
