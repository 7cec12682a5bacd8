// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: el cliente; el lanzador coloca el jugador y el mundo.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public LocalPlayer player;
    public ClientLevel level;
    public final Gui gui;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final GameNarrator narrator = new GameNarrator();
    private final User user = new User("Jugador");
    private final Window window = new Window();
    private final DeltaTracker deltaTracker = runsNormally -> 1F;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    private Minecraft() { gui = new Gui(this); }

    public static Minecraft getInstance() { return INSTANCE; }

    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public GameNarrator getNarrator() { return narrator; }
    public User getUser() { return user; }
    public Window getWindow() { return window; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    // Las tareas de otros hilos esperan al hilo del juego
    public void execute(Runnable task) { tasks.add(task); }
    // Miembro del sustituto: el lanzador ejecuta las tareas pendientes en cada tick
    public void runTasks() { for (Runnable task; (task = tasks.poll()) != null; ) task.run(); }
}
