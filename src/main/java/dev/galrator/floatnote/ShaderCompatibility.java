/*
 * Looks up the Iris shader API by reflection on first use and caches the instance together with
 * two of its methods. begin uses them each frame to decide whether the standard layers are active
 * and whether drawing should be skipped during a shadow pass. If the API is missing or any
 * reflective step fails, the cached fields stay null and every query reports false.
 */
package dev.galrator.floatnote;

import java.lang.reflect.Method;

/** Compatibilidad con Iris u Oculus, detectados por reflexión para no depender de ellos al compilar. */
final class ShaderCompatibility {
    /**
     * Written by begin and read by active() and status() without locking.
     */
    private static volatile boolean active;
    private static boolean looked;
    private static Object api;
    private static Method shaderPack;
    private static Method shadowPass;

    private ShaderCompatibility() {
    }

    /** Decide el modo de este fotograma; false si no hay que dibujar (pasada de sombras de Iris). */
    static boolean begin(String mode) {
        Method pack = shaderPack();
        // "ON" forces the layers on and "OFF" forces them off. Any other mode follows whether a
        // shader pack is in use.
        active = "ON".equals(mode) || !"OFF".equals(mode) && call(pack);
        // call returns false for a null method, so without Iris drawing always goes ahead.
        return !call(shadowPass);
    }

    static boolean active() {
        return active;
    }

    static String status() {
        if (shaderPack() == null) return "Estado: Iris u Oculus no detectado. Capas estándar "
                + (active ? "activadas." : "desactivadas.");
        return "Estado: Iris u Oculus detectado" + (call(shaderPack) ? " con shaders activos" : " sin shaders")
                + ". Capas estándar " + (active ? "activadas." : "desactivadas.");
    }

    private static synchronized Method shaderPack() {
        // The lookup runs once. The method is synchronized so that concurrent first callers do not
        // repeat it.
        if (looked) return shaderPack;
        looked = true;
        try {
            Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            api = type.getMethod("getInstance").invoke(null);
            shadowPass = type.getMethod("isRenderingShadowPass");
            shaderPack = type.getMethod("isShaderPackInUse");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // All three fields are cleared together so that call sees a null api and answers
            // false.
            api = null; shaderPack = null; shadowPass = null;
        }
        return shaderPack;
    }

    private static boolean call(Method method) {
        if (method == null || api == null) return false;
        try {
            return Boolean.TRUE.equals(method.invoke(api));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return false;
        }
    }
}
