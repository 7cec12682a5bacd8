// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: modo de dibujo con nombre.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {}
