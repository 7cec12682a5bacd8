/*
 * Gathers thin wrappers over game client APIs (dust particles, key bindings, UI sounds, camera and
 * eye positions, entity render types, dynamic textures), so callers reach each API through one
 * method. All key mappings share one registered category.
 */
package dev.galrator.floatnote;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;

final class VersionCompat {
  /**
   * Registered once when the class loads, under floatnote:main.
   */
  private static final KeyMapping.Category CATEGORY =
      KeyMapping.Category.register(Identifier.fromNamespaceAndPath("floatnote", "main"));

  static DustParticleOptions dust(int color) {
    // The alpha byte is forced to opaque, so 0x336699 becomes 0xff336699; the particle size is
    // fixed at 0.65.
    return new DustParticleOptions(0xff000000 | color, 0.65F);
  }
  static void setPixel(NativeImage image, int x, int y, int argb) { image.setPixel(x, y, argb); }
  static void secret(EditBox field) {
    // The formatter shows one '*' for each visible character, masking what is drawn.
    field.addFormatter((shown, first) -> Component.literal("*".repeat(shown.length())).getVisualOrderText());
  }
  static KeyMapping key(String id, int code) {
    return new KeyMapping(id, InputConstants.Type.KEYBOARD, code, CATEGORY);
  }
  static SimpleSoundInstance sound(SoundEvent event, float pitch, float volume) {
    return SimpleSoundInstance.forUI(event, pitch, volume);
  }
  static Vec3 cameraPos(Camera camera) { return camera.position(); }
  static Vec3 playerEye(Minecraft client) {
    // The result needs a non-null client.player and is interpolated by the current partial tick.
    return client.player.getEyePosition(client.getDeltaTracker().getGameTimeDeltaPartialTick(false));
  }
  static RenderType background(Identifier id) { return RenderTypes.entityCutout(id); }
  static RenderType translucent(Identifier id) { return RenderTypes.entityTranslucent(id); }
  static RenderType emissive(Identifier id) {
    // With shader compatibility active, the cutout type replaces the emissive one.
    return ShaderCompatibility.active() ? background(id) : RenderTypes.entityTranslucentEmissive(id);
  }
  static DynamicTexture texture(NativeImage image, boolean smooth) {
    return new DynamicTexture(() -> "floatnote dynamic texture", image);
  }
}
