/*
 * Builds a settings screen for community features, shown one section at a time and cycled by the
 * top arrows or the title button. Each section's build method stacks labelled fields, toggles and
 * buttons downward from a shared cursor y that advances by step, and records label text positions
 * for drawing. Widget callbacks write straight into the shared CommunityOptions and clamp it. Any
 * layout change rebuilds every widget, and closing clamps, saves the config and returns to the
 * parent screen.
 */
package dev.galrator.floatnote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class CommunityScreen extends Screen {
    private static final String[] SECTIONS = {"Votaciones", "Reacciones colectivas", "Mascota", "Muro de recuerdos", "Colaboraciones"};
    private record Label(String text, int y) { }
    /**
     * labels is filled while widgets are built in init and read each frame by extractRenderState,
     * so it must be cleared whenever widgets are rebuilt.
     */
    private final Screen parent; private final ModConfig config; private final CommunityOptions options; private final List<Label> labels = new ArrayList<>();
    /**
     * placing is -1 for the section's own settings and 0 for the position editor of that section's
     * panel; x, w, y and step are the layout cursor, reset on every init.
     */
    private int page; private int placing = -1; private int x; private int w; private int y; private int step;
    /**
     * Poll inputs are held on the screen rather than in options, so they survive rebuilds but are
     * not saved.
     */
    private String question = ""; private String choices = ""; private String seconds = "60"; private String notice = "";
    CommunityScreen(Screen parent) { super(UiText.text("Comunidad")); this.parent = parent; config = FloatNoteClient.INSTANCE.config; options = config.community; }
    @Override protected void init() {
        // step fits six rows between header and footer, kept within 20 to 28: a height of 240
        // gives (240 - 122) / 6 = 19, raised to 20.
        labels.clear(); w = Math.min(480, width - 24); x = (width - w) / 2; y = 62; step = Math.max(20, Math.min(28, (height - 122) / 6));
        // Adding SECTIONS.length before subtracting keeps the index non-negative, so going back
        // from page 0 gives (0 + 4) % 5 = 4.
        buttonAt("<", x, 30, 28, () -> switchPage((page + SECTIONS.length - 1) % SECTIONS.length));
        buttonAt(UiText.tr(SECTIONS[page]), x + 32, 30, w - 64, () -> switchPage((page + 1) % SECTIONS.length));
        buttonAt(">", x + w - 28, 30, 28, () -> switchPage((page + 1) % SECTIONS.length));
        // When placing, the section switch is skipped and only the placement editor for target()
        // is built.
        if (placing >= 0) placement(); else switch (page) { case 0 -> voting(); case 1 -> reactions(); case 2 -> mascot(); case 3 -> memories(); case 4 -> collaborations(); }
        // The left button flips placing between -1 and 0 and rebuilds, so its label and the rows
        // above always match the current mode.
        int half = (w - 6) / 2; buttonAt(placing >= 0 ? UiText.tr("Volver") : UiText.tr("Posición y tamaño"), x, height - 27, half, () -> { placing = placing < 0 ? 0 : -1; rebuild(); }); buttonAt(UiText.tr("Guardar y cerrar"), x + half + 6, height - 27, half, this::close);
    }
    /**
     * rebuildWidgets clears the widgets and runs init again, which also resets labels and the y
     * cursor.
     */
    private void rebuild() { rebuildWidgets(); }
    /**
     * Clamping before the switch keeps values typed on the old section in range; the notice is
     * cleared so it does not carry over.
     */
    private void switchPage(int value) { options.clamp(); page = value; placing = -1; notice = ""; rebuild(); }
    private void voting() {
        field("Pregunta", question, 200, v -> question = v); field("Opciones separadas por |", choices, 640, v -> choices = v); field("Duración (segundos)", seconds, 4, v -> seconds = v);
        // Any duration that does not parse as an integer falls back to 60 seconds.
        button("Iniciar votación", () -> { int duration; try { duration = Integer.parseInt(seconds); } catch (NumberFormatException ex) { duration = 60; }
            // The split uses an escaped pipe because String.split takes a regex; "a|b|c" gives
            // three choices.
            boolean ok = StudioCommunity.instance().startPoll(question, Arrays.asList(choices.split("\\|")), duration, System.currentTimeMillis()); notice = ok ? "Votación iniciada: !vote 1, !vote 2..." : "Escribe una pregunta y entre 2 y 8 opciones distintas."; });
        button("Cerrar votación", () -> StudioCommunity.instance().closePoll()); button("Ocultar resultados", () -> StudioCommunity.instance().clearPoll());
    }
    /**
     * Integer options receive the parsed double cast to int, so 2.9 is stored as 2.
     */
    private void reactions() { toggle("Reacciones colectivas", () -> options.reactionsEnabled, v -> options.reactionsEnabled = v); field("Símbolos separados por coma", options.reactionSymbols, 300, v -> options.reactionSymbols = v); number("Ventana (segundos)", options.reactionWindowSeconds, v -> options.reactionWindowSeconds = (int) v); number("Espera por usuario (segundos)", options.reactionUserCooldown, v -> options.reactionUserCooldown = v); number("Límite de reacciones por segundo", options.reactionMaxPerSecond, v -> options.reactionMaxPerSecond = (int) v); number("Símbolos visibles", options.reactionMaxSymbols, v -> options.reactionMaxSymbols = (int) v); }
    /**
     * The notice is set while building, so it shows as soon as the section is opened.
     */
    private void mascot() { toggle("Mascota", () -> options.mascotEnabled, v -> options.mascotEnabled = v); field("Imagen o GIF de la mascota", options.mascotSource, 2048, v -> options.mascotSource = v); field("Animación de mensaje importante", options.mascotHappySource, 2048, v -> options.mascotHappySource = v); field("Animación de donación", options.mascotDonationSource, 2048, v -> options.mascotDonationSource = v); notice = "Usa el nombre completo de un archivo de tu galería. Vacío: mascota integrada."; }
    /**
     * Opening the history screen bypasses close, so options are clamped here but the config is not
     * saved.
     */
    private void memories() { toggle("Mostrar muro de recuerdos", () -> options.memoriesVisible, v -> options.memoriesVisible = v); number("Recuerdos visibles", options.memoryRows, v -> options.memoryRows = (int) v); button("Abrir historial y muro", () -> { options.clamp(); if (minecraft != null) minecraft.gui.setScreen(new HistoryScreen(FloatNoteClient.INSTANCE.history())); }); notice = "Selecciona un mensaje en K y pulsa Guardar recuerdo. El muro se guarda en este equipo."; }
    private void collaborations() { toggle("Paneles de colaboradores", () -> options.collaborationEnabled, v -> options.collaborationEnabled = v); toggle("Vista conjunta", () -> options.collaborationCombined, v -> options.collaborationCombined = v); number("Mensajes por panel", options.channelRows, v -> options.channelRows = (int) v); number("Paneles visibles", options.channelPanels, v -> options.channelPanels = (int) v); notice = "Separa mensajes por plataforma y canal. La conexión debe proporcionar el nombre del canal."; }
    /**
     * Page 0 and any unlisted page edit the poll panel.
     */
    private CommunityOptions.Placement target() { return switch(page) { case 1 -> options.reaction; case 2 -> options.mascot; case 3 -> options.memory; case 4 -> options.collaboration; default -> options.poll; }; }
    /**
     * Any mode other than "HUD" switches to "HUD"; the rebuild swaps the coordinate rows shown
     * below.
     */
    private void placement() { CommunityOptions.Placement p = target(); button("Destino: " + p.mode, () -> { p.mode = p.mode.equals("HUD") ? "WORLD" : "HUD"; rebuild(); });
        // HUD placement uses screen fractions, while the world branch uses block offsets.
        if (p.mode.equals("HUD")) { number("Posición horizontal (0 a 1)", p.x, v -> p.x = v); number("Posición vertical (0 a 1)", p.y, v -> p.y = v); }
        else { number("Distancia (bloques)", p.distance, v -> p.distance = v); number("Desplazamiento lateral", p.side, v -> p.side = v); number("Altura relativa", p.up, v -> p.up = v); }
        number("Ancho del panel", p.width, v -> p.width = (int) v); number("Escala", p.scale, v -> p.scale = v); notice = "Los cambios se aplican al cerrar. Los valores fuera de rango se ajustan automáticamente."; }
    /**
     * After flipping, the label is rebuilt from the getter again, so it shows the stored value
     * even if the setter changes it.
     */
    private void toggle(String name, BooleanSupplier getter, Consumer<Boolean> setter) { int buttonY = y; y += step; addRenderableWidget(Button.builder(Component.literal(UiText.tr(name) + ": " + UiText.tr(getter.getAsBoolean() ? "Activado" : "Desactivado")), b -> { setter.accept(!getter.getAsBoolean()); b.setMessage(Component.literal(UiText.tr(name) + ": " + UiText.tr(getter.getAsBoolean() ? "Activado" : "Desactivado"))); }).bounds(x, buttonY, w, 20).build()); }
    /**
     * Whole numbers are shown without a fraction, so 60.0 appears as "60" and 0.5 as "0.5"; a
     * comma is accepted as the decimal mark, and unparsable or infinite input leaves the option
     * unchanged.
     */
    private void number(String label, double value, DoubleConsumer setter) { field(label, value == (long) value ? Long.toString((long) value) : Double.toString(value), 16, input -> { try { double parsed = Double.parseDouble(input.replace(',', '.')); if (Double.isFinite(parsed)) setter.accept(parsed); } catch (NumberFormatException ignored) { } }); }
    /**
     * The label column takes half the width, kept between 85 and 220; every keystroke runs the
     * setter and then clamps all options.
     */
    private void field(String label, String value, int max, Consumer<String> setter) { int labelWidth = Math.max(85, Math.min(220, w / 2)); labels.add(new Label(label, y + 6)); EditBox field = addRenderableWidget(new EditBox(font, x + labelWidth + 5, y, w - labelWidth - 5, 20, UiText.text(label))); field.setMaxLength(max); field.setValue(value == null ? "" : value); field.setResponder(input -> { setter.accept(input); options.clamp(); }); y += step; }
    private void button(String name, Runnable action) { buttonAt(UiText.tr(name), x, y, w, action); y += step; }
    private void buttonAt(String name, int bx, int by, int bw, Runnable action) { addRenderableWidget(Button.builder(Component.literal(name), b -> action.run()).bounds(bx, by, bw, 20).build()); }
    /**
     * Labels are cut to the same column width used in field; at most two lines of the notice are
     * drawn above the footer, and super runs last so widgets draw over the background.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) { context.fill(0, 0, width, height, 0xF0121923); context.centeredText(font, title, width / 2, 10, 0xFFE7F1F8); for (Label label : labels) context.text(font, font.plainSubstrByWidth(UiText.tr(label.text), Math.max(85, Math.min(220, w / 2))), x, label.y, 0xFFADC4D5); if (!notice.isBlank()) { int ny = height - 52; List<FormattedCharSequence> lines = font.split(UiText.text(notice), w); for (int i = 0; i < Math.min(2, lines.size()); i++) context.text(font, lines.get(i), x, ny + i * 10, 0xFF89D8C1); } super.extractRenderState(context, mouseX, mouseY, delta); }
    /**
     * Escape goes through close so edits are clamped and saved.
     */
    @Override public void onClose() { close(); }
    /**
     * Clamps, saves, then returns to the parent screen only when the client is present.
     */
    public void close() { options.clamp(); config.save(); if (minecraft != null) minecraft.gui.setScreen(parent); }
}
