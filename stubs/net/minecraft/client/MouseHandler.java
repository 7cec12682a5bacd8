// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: el ratón: posición en píxeles de la ventana y captura.
package net.minecraft.client;

public class MouseHandler {
    private double x, y;
    private boolean grabbed = true;

    public double xpos() { return x; }
    public double ypos() { return y; }
    public boolean isMouseGrabbed() { return grabbed; }
    public void grabMouse() { grabbed = true; }
    public void releaseMouse() { grabbed = false; }
    // Miembro del sustituto: el lanzador mueve el puntero (píxeles de la ventana)
    public void moveTo(double x, double y) { this.x = x; this.y = y; }
}
