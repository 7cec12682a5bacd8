// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: pantalla con controles, foco, teclado y ratón.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    private static final int ESCAPE = 41, BACKSPACE = 42;
    protected final Component title;
    protected final Minecraft minecraft;
    protected final Font font;
    public int width, height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
        minecraft = Minecraft.getInstance();
        font = minecraft.font;
    }

    public Component getTitle() { return title; }

    // Miembro del sustituto: lo que hace el juego al abrir la pantalla
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}
    protected void rebuildWidgets() { clearWidgets(); init(); }
    protected void clearWidgets() { widgets.clear(); focused = null; }
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { widgets.add(widget); return widget; }
    // Miembros del sustituto para el lanzador
    public List<AbstractWidget> widgets() { return widgets; }
    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        for (AbstractWidget widget : List.copyOf(widgets)) if (widget.visible) widget.extractRenderState(graphics, mouseX, mouseY, delta);
    }
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0xC0101010);
    }
    public boolean isPauseScreen() { return true; }
    public Component getNarrationMessage() { return title; }
    public void onClose() { minecraft.gui.setScreen(null); }

    public boolean keyPressed(KeyEvent event) {
        // Esc always closes here. The game's Screen first checks shouldCloseOnEsc() and passes
        // other keys on to the focused widget and to Tab navigation, which this stub lacks.
        if (event.key() == ESCAPE) { onClose(); return true; }
        if (event.key() == BACKSPACE && focused instanceof EditBox box) { box.deleteChars(-1); return true; }
        return false;
    }
    // Miembro del sustituto: texto escrito en el campo con el foco
    public boolean charTyped(String text) {
        if (!(focused instanceof EditBox box)) return false;
        box.insertText(text);
        return true;
    }

    // El control visible y activo de más arriba bajo el puntero recibe el foco y el clic
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any button other than the left one returns false here without changing focus. In the
        // game, the screen offers the click to its children, and they decide which buttons they
        // accept.
        if (event.button() != 0) return false;
        for (int i = widgets.size() - 1; i >= 0; i--) {
            AbstractWidget widget = widgets.get(i);
            if (!widget.visible || !widget.active || !inside(widget, event.x(), event.y())) continue;
            setFocused(widget);
            widget.press();
            return true;
        }
        setFocused(null);
        return false;
    }
    /**
     * Dragging, releasing and scrolling are ignored here, whereas the game's screen passes them on
     * to its widgets.
     */
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }
    public boolean mouseReleased(MouseButtonEvent event) { return false; }
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    private static boolean inside(AbstractWidget w, double x, double y) {
        return x >= w.getX() && y >= w.getY() && x < w.getX() + w.getWidth() && y < w.getY() + w.getHeight();
    }
}
