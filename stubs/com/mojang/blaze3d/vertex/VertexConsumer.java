// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: recibe los vértices de una figura.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4fc;

public interface VertexConsumer {
    VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z);
    VertexConsumer setColor(int red, int green, int blue, int alpha);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setOverlay(int overlay);
    VertexConsumer setLight(int light);
    VertexConsumer setNormal(float x, float y, float z);
}
