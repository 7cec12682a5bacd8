// Sustituto de NeoForge y Minecraft (anfitrión) para ejecutar el mod fuera del juego: el lanzador. Hace con el mod lo
// que harían el cargador y el juego (buses, registro de teclas, capas del HUD y comandos, jugador en un mundo plano) y
// después lee órdenes, una por línea, e imprime lo que vería el jugador.
package launcher;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.galrator.floatnote.NeoForgeBootstrap;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

public final class Launcher {
    private static final Map<String, Integer> KEYS = keyNames();
    private static final int DRAG_STEPS = 5;
    private static Launcher started;
    private final Minecraft mc = Minecraft.getInstance();
    private final ModContainer container;
    private final Map<Identifier, GuiLayer> layers;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CommandSourceStack source = new CommandSourceStack();
    // Puntero en coordenadas de la interfaz (640x360)
    private double mouseX = 320, mouseY = 180;

    private Launcher(ModContainer container, Map<Identifier, GuiLayer> layers) {
        this.container = container;
        this.layers = layers;
    }

    // Un solo juego por JVM: arrancar dos veces devuelve el mismo lanzador.
    public static synchronized Launcher start() {
        if (started != null) return started;
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer();
        new NeoForgeBootstrap(modBus, container);
        RegisterKeyMappingsEvent keys = modBus.post(new RegisterKeyMappingsEvent());
        RegisterGuiLayersEvent layers = modBus.post(new RegisterGuiLayersEvent());

        // Entrar al mundo; los comandos del cliente se registran al entrar.
        join();
        started = new Launcher(container, layers.layers());
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(started.dispatcher));
        String commands = started.dispatcher.suggest("", started.source).stream().map(c -> "/" + c).collect(Collectors.joining(" "));
        System.out.println("[launcher] listo: " + keys.mappings().size() + " teclas, comandos " + commands);
        return started;
    }

    // Un mundo plano nuevo: jugador en el suelo mirando hacia +Z.
    private static void join() {
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level);
        mc.player.setPos(0.5, 64, 0.5);
        mc.player.setRot(0, 0);
    }

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Launcher launcher = start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.strip().startsWith("#")) continue;
            try {
                launcher.run(line);
            } catch (RuntimeException e) {
                System.out.println("[launcher] error en \"" + line.strip() + "\": " + e);
            }
        }
        System.exit(0);
    }

    // Una orden; todo lo que produce va a System.out.
    public void run(String line) {
        String text = line.stripLeading();
        int space = text.indexOf(' ');
        String command = (space < 0 ? text : text.substring(0, space)).strip().toLowerCase(Locale.ROOT);
        String rest = space < 0 ? "" : text.substring(space + 1);
        String[] a = rest.isBlank() ? new String[0] : rest.strip().split("\\s+");
        switch (command) {
            case "tick" -> ticks(a.length > 0 ? Integer.parseInt(a[0]) : 1, false);
            case "wait" -> ticks((int) Math.round(Double.parseDouble(a[0]) * 20), true);
            case "key" -> key(a[0]);
            case "hold" -> InputConstants.HELD.add(code(a[0]));
            case "release" -> InputConstants.HELD.remove(code(a[0]));
            case "chat" -> chat(rest.strip());
            case "click" -> click(num(a[0]), num(a[1]), a.length > 2 ? a[2] : "left");
            case "drag" -> drag(num(a[0]), num(a[1]), num(a[2]), num(a[3]), a.length > 4 ? a[4] : "left");
            case "scroll" -> scroll(num(a[0]));
            case "press" -> press(rest.strip());
            case "slide" -> slide(rest.strip());
            case "type" -> type(rest);
            case "look" -> mc.player.setRot((float) num(a[0]), (float) num(a[1]));
            case "pos" -> mc.player.setPos(num(a[0]), num(a[1]), num(a[2]));
            case "health" -> mc.player.health = (float) num(a[0]);
            case "dimension" -> mc.level.setDimension(a[0]);
            case "leave" -> { mc.gui.setScreen(null); mc.level = null; mc.player = null; tick(); }
            case "join" -> { join(); tick(); }
            case "frame" -> frame();
            case "screen" -> screen();
            case "config" -> System.out.println("[config] " + FMLPaths.CONFIGDIR.get());
            case "suggest" -> suggest(rest);
            case "mods" -> openModConfig();
            case "quit" -> System.exit(0);
            default -> System.out.println("[launcher] orden desconocida: " + command);
        }
    }

    // Tic del juego: tareas pendientes de otros hilos y luego el evento de fin de tic.
    private void tick() {
        mc.runTasks();
        // Only ClientTickEvent.Post is posted; NeoForge also posts ClientTickEvent.Pre at the
        // start of each client tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    // En tiempo real el juego dibuja unos 60 fotogramas por segundo, sin mostrarlos: 3 por tic.
    private void ticks(int count, boolean realTime) {
        for (int i = 0; i < count; i++) {
            tick();
            for (int f = 0; realTime && f < 3; f++) {
                unseenFrame();
                sleep(16);
            }
        }
    }

    private void unseenFrame() {
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(UNSEEN));
        renderHud();
    }

    // "Shift+P": mantiene los modificadores, pulsa la última tecla y los suelta.
    private void key(String name) {
        String[] parts = name.split("\\+");
        List<Integer> added = new ArrayList<>();
        for (int i = 0; i < parts.length - 1; i++) {
            int modifier = code(parts[i]);
            if (InputConstants.HELD.add(modifier)) added.add(modifier);
        }
        try {
            pressKey(code(parts[parts.length - 1]));
        } finally {
            InputConstants.HELD.removeAll(added);
        }
    }

    private void pressKey(int code) {
        Screen screen = mc.gui.screen();
        if (screen != null) {
            // Only keyPressed reaches the screen; in the game the screen also gets keyReleased
            // when the key comes up.
            screen.keyPressed(new KeyEvent(code, code, modifiers()));
            return;
        }
        // Only the click count is raised; the game also marks the mapping as held with
        // KeyMapping.set until the key is released.
        KeyMapping.click(code);
        // E abre el inventario del jugador
        if (code == KEYS.get("E") && mc.player != null)
            mc.gui.setScreen(new AbstractContainerScreen<Object>(Component.literal("Inventario")) { });
        tick();
    }

    private void chat(String text) {
        if (text.startsWith("/")) {
            try {
                dispatcher.execute(text.substring(1), source);
            } catch (CommandSyntaxException e) {
                System.out.println("[chat] " + e.getMessage());
            }
            return;
        }
        // The original text is printed; NeoForge sends the event's message, which a listener may
        // replace with setMessage.
        if (!NeoForge.EVENT_BUS.post(new ClientChatEvent(text)).isCanceled()) System.out.println("[server] " + text);
    }

    private void suggest(String text) {
        List<String> found = dispatcher.suggest(text.startsWith("/") ? text.substring(1) : text, source);
        System.out.println(found.isEmpty() ? "[chat] sin sugerencias" : "[chat] sugerencias: " + String.join(", ", found));
    }

    // Botones: en pantallas 0 izquierdo, 1 derecho, 2 central; en el mundo 1 izquierdo, 3 derecho, 2 central.
    private void click(double x, double y, String button) {
        moveMouse(x, y);
        Screen screen = mc.gui.screen();
        if (screen == null) {
            worldButton(worldButton(button), 1);
            worldButton(worldButton(button), 0);
            return;
        }
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(screenButton(button), modifiers()));
        screen.mouseClicked(event, false);
        if (mc.gui.screen() != null) mc.gui.screen().mouseReleased(event);
    }

    private void drag(double x1, double y1, double x2, double y2, String button) {
        moveMouse(x1, y1);
        Screen screen = mc.gui.screen();
        if (screen == null) {
            worldButton(worldButton(button), 1);
            // En el mundo el arrastre dura unos tics y fotogramas; con el ratón capturado, moverlo gira la vista
            for (int step = 1; step <= DRAG_STEPS; step++) {
                if (mc.mouseHandler.isMouseGrabbed()) turn((x2 - x1) / DRAG_STEPS, (y2 - y1) / DRAG_STEPS);
                moveMouse(x1 + (x2 - x1) * step / DRAG_STEPS, y1 + (y2 - y1) * step / DRAG_STEPS);
                tick();
                unseenFrame();
                sleep(50);
            }
            worldButton(worldButton(button), 0);
            return;
        }
        MouseButtonInfo info = new MouseButtonInfo(screenButton(button), modifiers());
        screen.mouseClicked(new MouseButtonEvent(x1, y1, info), false);
        moveMouse(x2, y2);
        MouseButtonEvent end = new MouseButtonEvent(x2, y2, info);
        // A single mouseDragged carries the whole movement; in the game each cursor movement while
        // the button is held sends its own drag event.
        if (mc.gui.screen() != null) mc.gui.screen().mouseDragged(end, x2 - x1, y2 - y1);
        if (mc.gui.screen() != null) mc.gui.screen().mouseReleased(end);
    }

    // Sensibilidad por defecto del juego: 0,15° por píxel de la ventana
    private void turn(double dx, double dy) {
        double degrees = 0.15 * mc.getWindow().getWidth() / mc.getWindow().getGuiScaledWidth();
        mc.player.setRot((float) (mc.player.getYRot() + dx * degrees), (float) Math.max(-90, Math.min(90, mc.player.getXRot() + dy * degrees)));
    }

    private void scroll(double amount) {
        Screen screen = mc.gui.screen();
        if (screen != null) {
            screen.mouseScrolled(mouseX, mouseY, 0, amount);
            return;
        }
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(amount)).isCanceled())
            System.out.println("[launcher] rueda " + amount + ": la tomó el mod");
    }

    private void worldButton(int button, int action) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action)).isCanceled())
            System.out.println("[launcher] botón " + button + (action == 1 ? " pulsado" : " soltado") + ": lo tomó el mod");
    }

    private void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        var window = mc.getWindow();
        mc.mouseHandler.moveTo(x * window.getWidth() / window.getGuiScaledWidth(), y * window.getHeight() / window.getGuiScaledHeight());
    }

    private void press(String label) {
        Screen screen = openScreen();
        if (screen == null) return;
        AbstractWidget widget = find(screen, label, AbstractWidget.class);
        if (widget == null) return;
        screen.setFocused(widget);
        widget.press();
    }

    // "slide ETIQUETA VALOR": el valor (0..1) es la última palabra.
    private void slide(String args) {
        int space = args.lastIndexOf(' ');
        Screen screen = openScreen();
        if (screen == null) return;
        AbstractSliderButton slider = find(screen, args.substring(0, space).strip(), AbstractSliderButton.class);
        if (slider != null) slider.slide(num(args.substring(space + 1)));
    }

    private void type(String text) {
        Screen screen = openScreen();
        if (screen != null && !screen.charTyped(text)) System.out.println("[screen] ningún campo tiene el foco");
    }

    // Como el botón "Configurar" de la lista de mods.
    private void openModConfig() {
        IConfigScreenFactory factory = container.getExtensionPoint(IConfigScreenFactory.class);
        if (factory == null) System.out.println("[launcher] el mod no tiene pantalla de configuración");
        else mc.gui.setScreen(factory.createScreen(container, mc.gui.screen()));
    }

    private Screen openScreen() {
        Screen screen = mc.gui.screen();
        if (screen == null) System.out.println("[screen] no hay pantalla abierta");
        return screen;
    }

    // Primer control visible y activo cuya etiqueta es el texto; si no hay, el primero que lo contiene.
    private static <T extends AbstractWidget> T find(Screen screen, String label, Class<T> type) {
        List<T> candidates = new ArrayList<>();
        for (AbstractWidget widget : screen.widgets()) if (widget.visible && widget.active && type.isInstance(widget)) candidates.add(type.cast(widget));
        for (T widget : candidates) if (widget.getMessage().getString().equals(label)) return widget;
        String lower = label.toLowerCase(Locale.ROOT);
        for (T widget : candidates) if (widget.getMessage().getString().toLowerCase(Locale.ROOT).contains(lower)) return widget;
        System.out.println("[screen] no hay \"" + label + "\"");
        return null;
    }

    // Un fotograma: el mundo, las capas del HUD y la pantalla abierta.
    private void frame() {
        Recorder world = new Recorder();
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(world));
        world.flush();
        for (String drawn : renderHud().drawn()) System.out.println("[hud] " + drawn);
        Screen screen = mc.gui.screen();
        if (screen == null) return;
        GuiGraphicsExtractor g = extractor();
        screen.extractRenderState(g, (int) mouseX, (int) mouseY, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        for (String drawn : g.drawn()) System.out.println("[screen] " + drawn);
    }

    private GuiGraphicsExtractor renderHud() {
        GuiGraphicsExtractor g = extractor();
        for (GuiLayer layer : layers.values()) layer.render(g, mc.getDeltaTracker());
        return g;
    }

    private GuiGraphicsExtractor extractor() {
        return new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
    }

    private void screen() {
        Screen screen = mc.gui.screen();
        if (screen == null) {
            System.out.println("[screen] ninguna");
            return;
        }
        System.out.println("[screen] " + screen.getTitle().getString());
        for (AbstractWidget widget : screen.widgets()) {
            if (widget.visible) System.out.println("[screen] " + describe(widget) + (widget.active ? "" : " (inactivo)"));
        }
    }

    // Los campos se muestran como se dibujan (las contraseñas con asteriscos).
    private String describe(AbstractWidget widget) {
        String label = "\"" + widget.getMessage().getString() + "\"";
        if (widget instanceof Button) return "boton " + label;
        if (widget instanceof AbstractSliderButton) return "deslizador " + label;
        if (!(widget instanceof EditBox)) return "control " + label;
        GuiGraphicsExtractor g = extractor();
        widget.extractRenderState(g, (int) mouseX, (int) mouseY, 0);
        return "campo \"" + (g.drawn().isEmpty() ? "" : g.drawn().get(0)) + "\"";
    }

    private static int modifiers() {
        int mods = 0;
        if (InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229)) mods |= 1;
        if (InputConstants.isKeyDown(224) || InputConstants.isKeyDown(228)) mods |= 2;
        if (InputConstants.isKeyDown(226) || InputConstants.isKeyDown(230)) mods |= 4;
        return mods;
    }

    private static int screenButton(String word) { return button(word, 0, 1, 2); }

    private static int worldButton(String word) { return button(word, 1, 3, 2); }

    private static int button(String word, int left, int right, int middle) {
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "left" -> left;
            case "right" -> right;
            case "middle" -> middle;
            default -> throw new IllegalArgumentException("botón desconocido: " + word + " (left, right, middle)");
        };
    }

    private static int code(String name) {
        Integer code = KEYS.get(name.toUpperCase(Locale.ROOT));
        if (code == null) throw new IllegalArgumentException("tecla desconocida: " + name);
        return code;
    }

    // Nombres de tecla → códigos de escaneo SDL.
    private static Map<String, Integer> keyNames() {
        Map<String, Integer> keys = new HashMap<>();
        for (char c = 'A'; c <= 'Z'; c++) keys.put(String.valueOf(c), 4 + c - 'A');
        for (int i = 1; i <= 9; i++) keys.put(String.valueOf(i), 29 + i);
        keys.put("0", 39);
        for (int i = 1; i <= 12; i++) keys.put("F" + i, 57 + i);
        Object[] named = {"ENTER", 40, "ESCAPE", 41, "BACKSPACE", 42, "TAB", 43, "SPACE", 44, "HOME", 74, "PAGEUP", 75,
                "END", 77, "PAGEDOWN", 78, "RIGHT", 79, "LEFT", 80, "DOWN", 81, "UP", 82, "LCTRL", 224, "CTRL", 224,
                "LSHIFT", 225, "SHIFT", 225, "LALT", 226, "ALT", 226, "RCTRL", 228, "RSHIFT", 229, "RALT", 230};
        for (int i = 0; i < named.length; i += 2) keys.put((String) named[i], (Integer) named[i + 1]);
        return keys;
    }

    private static double num(String text) { return Double.parseDouble(text); }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Fotogramas que no se muestran (durante un arrastre en el mundo)
    private static final SubmitNodeCollector UNSEEN = new SubmitNodeCollector() {
        @Override
        public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) { }

        @Override
        public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                               Font.DisplayMode displayMode, int light, int color, int backgroundColor, int outlineColor) { }
    };

    // Anota lo enviado al mundo: los trozos de texto seguidos en la misma línea (misma pose y misma y) se juntan, y
    // las repeticiones seguidas se juntan en una línea con ×N.
    private static final class Recorder implements SubmitNodeCollector {
        private String last;
        private int count;
        private StringBuilder text;
        private Matrix4f textPose;
        private float textY;

        @Override
        public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
            add("geometría " + renderType);
        }

        @Override
        public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                               Font.DisplayMode displayMode, int light, int color, int backgroundColor, int outlineColor) {
            Matrix4f pose = poseStack.last().pose();
            if (this.text != null && y == textY && pose.equals(textPose)) {
                this.text.append(text.text());
                return;
            }
            flushText();
            this.text = new StringBuilder(text.text());
            textPose = new Matrix4f(pose);
            textY = y;
        }

        private void add(String line) {
            flushText();
            if (line.equals(last)) {
                count++;
                return;
            }
            flushLine();
            last = line;
            count = 1;
        }

        private void flushText() {
            if (text == null) return;
            String line = text.toString();
            text = null;
            add(line);
        }

        private void flushLine() {
            if (last != null) System.out.println("[world] " + last + (count > 1 ? " ×" + count : ""));
            last = null;
        }

        void flush() {
            flushText();
            flushLine();
        }
    }
}
