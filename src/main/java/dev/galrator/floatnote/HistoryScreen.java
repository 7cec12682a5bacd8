/*
 * Shows a scrollable list of received chat entries, or of saved memories in wall mode, with
 * controls to clear, send, replay, save or forget an entry and to open the community screen. init
 * lays out the widgets, then calls resetRows and syncMessages. Each frame, extractRenderState
 * calls syncMessages(false), which appends only entries not yet consumed and rebuilds everything
 * when the source revision changes. Each entry is wrapped once into a Row with a cumulative y
 * offset, so drawing and clicking binary-search the first visible row and stop once past the
 * viewport. The tab, mode and selection are plain fields shared by the button callbacks and the
 * renderer.
 */
package dev.galrator.floatnote;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

final class HistoryScreen extends HistoryScreenCompat {
    /**
     * Formats receivedAt in the system time zone as hours, minutes and seconds for row headers.
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());
    /**
     * Pixel height of one wrapped text line, used both to size rows and to step while drawing, so
     * the two stay in agreement.
     */
    private static final int LINE = 11;
    /**
     * This order fixes the tab button order, and render matches tabs to choices by index; null is
     * the all-platforms tab and matches a null tab field.
     */
    private static final Platform[] TAB_CHOICES = {
            null, Platform.TWITCH, Platform.YOUTUBE, Platform.KICK, Platform.TIKTOK, Platform.FACEBOOK
    };

    private final ChatHistory history;
    private final List<Row> rows = new ArrayList<>();
    private final List<Button> tabs = new ArrayList<>();
    private Button closeButton;
    private Button clearButton;
    private Button sendButton;
    private Button memoryButton;
    private Button wallButton;
    private Button communityButton;
    private Button replayButton;
    private boolean memoryMode;
    private boolean confirmClear;
    private String memoryNotice = "";
    private EditBox input;
    private Platform tab;
    /**
     * Number of source entries already consumed by syncMessages, including entries skipped as
     * simulated or filtered, so they are not examined again.
     */
    private int seen;
    /**
     * Total pixel height of all rows plus 8 px of top padding; it is also the y of the next row to
     * append.
     */
    private int contentHeight;
    /**
     * Pixel offset into the content, kept within 0..maxScroll by scrollBy.
     */
    private int scroll;
    private int left;
    private int right;
    private int top;
    private int bottom;
    private int textWidth;
    /**
     * Index into rows, or -1 for no selection; resetRows clears it because rebuilding invalidates
     * indexes.
     */
    private int selected = -1;
    /**
     * Source revision captured at the last reset; a mismatch in syncMessages triggers a rebuild.
     */
    private long revision;

    HistoryScreen(ChatHistory history) {
        super(UiText.text("Historial de Chats Flotantes 3D"));
        this.history = history;
    }

    @Override
    protected void init() {
        left = Math.max(10, this.width / 12);
        right = Math.max(left + 110, this.width - left);
        // Four action columns need at least 456 px; otherwise two columns use two button rows at y
        // 65 and 89, so the list top moves from 92 to 116 to clear them.
        int actionColumns = right - left >= 456 ? 4 : 2;
        top = actionColumns == 4 ? 92 : 116;
        bottom = Math.max(top + 20, this.height - 65);
        textWidth = Math.max(40, right - left - 34);
        // Example: 605 px over 6 tabs gives 100 px each, and the last tab takes the remainder as
        // 105 px so the row ends exactly at right.
        int tabWidth = Math.max(30, (right - left) / TAB_CHOICES.length);
        Platform[] choices = TAB_CHOICES;
        tabs.clear();
        for (int i = 0; i < choices.length; i++) {
            Platform choice = choices[i];
            String label = choice == null ? UiText.tr("Todas") : choice.label;
            tabs.add(addRenderableWidget(Button.builder(Component.literal(label), b -> selectTab(choice))
                    .bounds(left + i * tabWidth, 37, i == choices.length - 1 ? right - left - i * tabWidth : tabWidth, 20)
                    .build()));
        }
        // In wall mode the first press only arms confirmClear and the second clears the remote
        // memories; on failure the error is shown and rows are kept. In history mode the clear
        // happens at once.
        clearButton = addRenderableWidget(Button.builder(UiText.text("Borrar historial"), b -> {
            if (memoryMode) {
                if (!confirmClear) {
                    confirmClear = true;
                    memoryNotice = "Pulsa de nuevo para borrar el muro.";
                    return;
                }
                if (!StudioCommunity.instance().clearMemories()) {
                    memoryNotice = StudioCommunity.instance().error();
                    return;
                }
            } else {
                history.clear();
            }
            confirmClear = false;
            resetRows();
        }).bounds(Math.max(left, right - 170), 9, 92, 20).build());
        closeButton = addRenderableWidget(Button.builder(UiText.text("Cerrar"), b -> close())
                .bounds(right - 72, 9, 72, 20).build());
        input = addRenderableWidget(new EditBox(this.font, left, this.height - 35, Math.max(40, right - left - 80), 20,
                UiText.text("Escribir mensaje")));
        input.setMaxLength(4096);
        sendButton = addRenderableWidget(Button.builder(UiText.text("Enviar"), b -> send())
                .bounds(right - 72, this.height - 35, 72, 20).build());
        // Example: 500 px with 4 columns gives (500 - 12) / 4 = 122 px per button with 4 px gaps.
        int actionWidth = (right - left - (actionColumns - 1) * 4) / actionColumns;
        replayButton = addRenderableWidget(Button.builder(UiText.text("Volver a mostrar"), b -> replaySelected())
                .bounds(left, 65, actionWidth, 20).build());
        memoryButton = addRenderableWidget(Button.builder(UiText.text("Guardar recuerdo"), b -> memoryAction())
                .bounds(left + actionWidth + 4, 65, actionWidth, 20).build());
        wallButton = addRenderableWidget(Button.builder(UiText.text("Ver muro"), b -> {
            memoryMode = !memoryMode;
            confirmClear = false;
            memoryNotice = "";
            resetRows();
            syncMessages(true);
        }).bounds(left + 2 % actionColumns * (actionWidth + 4), 65 + 2 / actionColumns * 24, actionWidth, 20).build());
        communityButton = addRenderableWidget(Button.builder(UiText.text("Comunidad"), b -> {
            if (minecraft != null) minecraft.gui.setScreen(new CommunityScreen(this));
        }).bounds(left + 3 % actionColumns * (actionWidth + 4), 65 + 3 / actionColumns * 24, actionWidth, 20).build());
        // init runs again on resize, so rows are rewrapped against the new textWidth and scrolled
        // to the bottom.
        resetRows();
        syncMessages(true);
    }

    private void selectTab(Platform choice) {
        tab = choice;
        resetRows();
        syncMessages(true);
    }

    /**
     * Clearing rows and seen makes syncMessages rewrap from the first source entry; taking the
     * revision now stops that rebuild from repeating.
     */
    private void resetRows() {
        rows.clear();
        seen = 0;
        contentHeight = 8;
        scroll = 0;
        selected = -1;
        revision = sourceRevision();
    }

    private long sourceRevision() {
        return memoryMode ? StudioCommunity.instance().memoryRevision() : history.revision();
    }

    private void replaySelected() {
        // Replay applies only to history rows, never to memory rows.
        if (memoryMode || selected < 0 || selected >= rows.size()) return;
        long id = rows.get(selected).entry.id();
        memoryNotice = FloatNoteClient.INSTANCE.replayHistory(id)
                ? "Mensaje vuelto a mostrar" : "No se pudo volver a mostrar el mensaje";
    }

    private String notice() {
        if (!memoryNotice.isBlank()) return memoryNotice;
        return !memoryMode && selected < 0 ? "Selecciona un mensaje para repetirlo" : "Enviar con Social Stream";
    }

    private void memoryAction() {
        if (selected < 0 || selected >= rows.size()) return;
        var entry = rows.get(selected).entry;
        boolean ok;
        if (memoryMode) {
            // The memory is found by entry equality and the first match is forgotten; no match
            // counts as failure.
            var memory = StudioCommunity.instance().memories().stream()
                    .filter(m -> m.entry().equals(entry)).findFirst().orElse(null);
            ok = memory != null && StudioCommunity.instance().forget(memory.id());
        } else ok = StudioCommunity.instance().remember(entry);
        memoryNotice = ok ? (memoryMode ? "Recuerdo eliminado" : "Recuerdo guardado")
                : "No se pudo guardar el recuerdo";
        // resetRows zeroes scroll and contentHeight, so wasAtBottom is true in the following sync
        // and the rebuilt wall lands at the bottom.
        if (memoryMode) { resetRows(); syncMessages(false); }
    }

    private void send() {
        if (input == null || input.getValue().isBlank()) return;
        // A null tab sends to every destination; otherwise the platform's enum name is parsed as
        // the destination.
        FloatNoteClient.INSTANCE.sendOutgoing(tab == null ? ChatDestination.ALL
                : ChatDestination.parse(tab.name()), input.getValue());
        input.setValue("");
    }

    private void syncMessages(boolean jumpToBottom) {
        // A changed revision means already-built rows may no longer match the source, so appending
        // is abandoned and the rows are rebuilt from the start.
        if (revision != sourceRevision()) resetRows();
        var source = memoryMode ? StudioCommunity.instance().memories().stream()
                .map(StudioCommunity.Memory::entry).toList() : List.<ChatHistory.Entry>of();
        // Memory mode slices the memory list past seen, clamping seen in case the list shrank;
        // history mode asks the history for entries after seen.
        var incoming = memoryMode ? source.subList(Math.min(seen, source.size()), source.size())
                : history.since(seen);
        if (incoming.isEmpty()) return;
        // Measured before appending so a reader who has scrolled up stays in place; being within 2
        // px of the end counts as the bottom.
        boolean wasAtBottom = scroll >= maxScroll() - 2;
        for (var entry : incoming) {
            // Simulated entries and entries from other platforms are skipped but still count
            // toward seen.
            if (entry.simulated() || tab != null && entry.platform() != tab) continue;
            String header = CLOCK.format(Instant.ofEpochMilli(entry.receivedAt()))
                    + "  " + entry.user()
                    + (entry.channel().isBlank() ? "" : " · " + entry.channel())
                    + (entry.message().badgeLabel().isBlank() ? "" : " · " + entry.message().badgeLabel());
            var headerLines = font.split(Component.literal(header), textWidth);
            var body = entry.text().isEmpty() ? UiText.tr("[Imagen o emote]") : entry.text();
            var bodyLines = font.split(Component.literal(body), textWidth);
            var images = new ArrayList<ImageItem>();
            int imageX = 0;
            int imageY = 0;
            int lineSize = 0;
            // Images flow left to right with 4 px gaps, up to 48 per row. Example with textWidth
            // 100 and 22 px emotes: x is 0, 26, 52 and 78 (78 + 22 = 100 still fits), and the
            // fifth wraps to y 26.
            for (ChatPart part : FloatNoteClient.INSTANCE.media.expand(entry.message(), FloatNoteClient.INSTANCE.config)) {
                if (!part.isImage() || images.size() >= 48) continue;
                int size = part.sticker() ? 40 : 22;
                // The imageX > 0 test keeps an image wider than textWidth on a line of its own
                // instead of wrapping before it on an empty line.
                if (imageX > 0 && imageX + size > textWidth) {
                    imageY += lineSize + 4;
                    imageX = 0;
                    lineSize = 0;
                }
                images.add(new ImageItem(part, imageX, imageY, size));
                imageX += size + 4;
                lineSize = Math.max(lineSize, size);
            }
            int imageHeight = images.isEmpty() ? 0 : imageY + lineSize + 7;
            // Example: one header line, two body lines and no images give 12 + 3 * 11 + 0 + 8 = 53
            // px; drawing starts text 7 px in, with 2 px between header and body.
            int height = 12 + (headerLines.size() + bodyLines.size()) * LINE + imageHeight + 8;
            var config = FloatNoteClient.INSTANCE.config;
            rows.add(new Row(contentHeight, height, headerLines, bodyLines, images,
                    config.priorityColor(entry.priority(), config.platformColor(entry.platform())), entry));
            contentHeight += height;
        }
        // Advances by every incoming entry, not just the ones added as rows.
        seen += incoming.size();
        if (jumpToBottom || wasAtBottom) scroll = maxScroll();
    }

    private int maxScroll() {
        // Zero when all content fits in the viewport.
        return Math.max(0, contentHeight - (bottom - top));
    }

    private void scrollBy(int amount) {
        scroll = Math.max(0, Math.min(maxScroll(), scroll + amount));
    }

    /**
     * Binary search, valid because rows are appended with increasing y; it returns the first row
     * whose bottom edge lies below scroll, or rows.size() if there is none.
     */
    private int firstVisibleRow() {
        int low = 0;
        int high = rows.size();
        while (low < high) {
            // Addition binds tighter than >>>, so this is (low + high) >>> 1; the unsigned shift
            // keeps the midpoint non-negative even if the sum overflows.
            int middle = low + high >>> 1;
            Row row = rows.get(middle);
            if (row.y + row.height <= scroll) low = middle + 1;
            else high = middle;
        }
        return low;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // A positive vertical value lowers scroll, 40 px per unit.
        scrollBy((int) Math.round(-vertical * 40));
        return true;
    }

    boolean handleKeyPressed(int key) {
        // Returning true here stops the base screen from handling the key; the close key is
        // ignored while the input box has focus, so typing is not interrupted.
        if (key == 40 && input != null && input.isFocused()) { send(); return true; }
        if (key == 14 && (input == null || !input.isFocused())) { close(); return true; }
        if (key == 74) { scroll = 0; return true; }          // Inicio vuelve al principio
        if (key == 77) { scroll = maxScroll(); return true; } // Fin salta al final
        if (key == 75) { scrollBy(-(bottom - top)); return true; } // RePág
        if (key == 78) { scrollBy(bottom - top); return true; }    // AvPág
        if (key == 82) { scrollBy(-33); return true; }  // ↑ desplaza un poco
        if (key == 81) { scrollBy(33); return true; }   // ↓ desplaza un poco
        return false;
    }

    boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || mouseX < left || mouseX > right || mouseY < top || mouseY > bottom) return false;
        // Converts the screen y to a content y by adding the scroll offset.
        int contentY = (int) mouseY - top + scroll;
        for (int i = firstVisibleRow(); i < rows.size(); i++) {
            Row row = rows.get(i);
            // Rows are sorted by y, so the first row starting below the click ends the search.
            if (row.y > contentY) break;
            if (contentY >= row.y && contentY < row.y + row.height) {
                selected = i;
                memoryNotice = "";
                if (FloatNoteClient.INSTANCE.config.narratorOnSelect && minecraft != null)
                    StudioAudio.narrate(row.entry.platform().label + ", " + row.entry.user() + ": " + row.entry.text());
                return true;
            }
        }
        return false;
    }

    @Override
    public Component getNarrationMessage() {
        if (selected >= 0 && selected < rows.size()) {
            var entry = rows.get(selected).entry;
            return Component.literal(entry.platform().label + ", " + entry.user() + ": " + entry.text());
        }
        return title;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Polling every frame picks up new messages; false keeps the reader's position unless they
        // were already at the bottom.
        syncMessages(false);
        context.fill(0, 0, this.width, this.height, 0xED111821);
        context.text(this.font, memoryMode ? UiText.text("Muro de recuerdos") : title, left, 15, 0xFFF1F5F9);
        context.text(this.font, rows.size() + UiText.tr(" mensajes"), left, 27, 0xFF9CAFC0);
        for (int i = 0; i < tabs.size(); i++) {
            Button b = tabs.get(i);
            b.extractRenderState(context, mouseX, mouseY, delta);
            // Only the tab that matches the current filter gets the colored underline below its
            // button.
            if (TAB_CHOICES[i] != tab) continue;
            int color = tab == null ? 0xFF80D8C0 : FloatNoteClient.INSTANCE.config.platformColor(tab);
            context.fill(b.getX() + 3, 58, b.getX() + b.getWidth() - 3, 60, color);
        }
        // The scissor trims rows that are only partly inside the viewport.
        context.enableScissor(left, top, right, bottom);
        if (rows.isEmpty()) context.centeredText(this.font, UiText.tr("Aún no se han recibido mensajes."),
                this.width / 2, top + 18, 0xFFA6B7C7);
        for (int i = firstVisibleRow(); i < rows.size(); i++) {
            Row row = rows.get(i);
            int y = top + row.y - scroll;
            // Rows are sorted by y, so the first row starting below the viewport ends the loop.
            if (y > bottom) break;
            if (i == selected) context.fill(left + 2, y + 2, right - 12, y + row.height - 2, 0x303D5368);
            context.fill(left + 2, y + 3, left + 4, y + row.height - 3, row.color);
            int textY = y + 7;
            for (FormattedCharSequence line : row.header) {
                // Lines that lie fully outside the viewport are not drawn; the scissor clips the
                // rest.
                if (textY + LINE >= top && textY <= bottom)
                    context.text(this.font, line, left + 12, textY, row.color);
                textY += LINE;
            }
            textY += 2;
            for (FormattedCharSequence line : row.body) {
                if (textY + LINE >= top && textY <= bottom)
                    context.text(this.font, line, left + 12, textY, 0xFFE6EDF4);
                textY += LINE;
            }
            long now = System.currentTimeMillis();
            for (ImageItem image : row.images) {
                int imageY = textY + image.y;
                if (imageY + image.size < top || imageY > bottom) continue;
                Identifier icon = FloatNoteClient.INSTANCE.media.texture(image.part.image(), now, FloatNoteClient.INSTANCE.config.animatedEmotes);
                // Images for which texture returns null are left out of the row.
                if (icon != null) HistoryImages.draw(context, icon, left + 12 + image.x, imageY, image.size);
            }
            context.fill(left + 12, y + row.height - 2, right - 12, y + row.height - 1, 0x443D4A56);
        }
        context.disableScissor();
        if (maxScroll() > 0) {
            int track = bottom - top;
            // The thumb is sized by the visible fraction, with a minimum of 12 px. Example: a 200
            // px track and 800 px of content give a 50 px thumb that travels 150 px as scroll goes
            // from 0 to 600.
            int thumb = Math.max(12, track * track / contentHeight);
            int thumbY = top + (track - thumb) * scroll / maxScroll();
            context.fill(right - 7, thumbY, right - 4, thumbY + thumb, 0xFF80D8C0);
        }
        context.text(this.font, UiText.tr(notice()), left, this.height - 51, 0xFF9CAFC0);
        // Recomputed every frame because the selection and mode change inside callbacks.
        memoryButton.active = selected >= 0 && selected < rows.size();
        replayButton.active = !memoryMode && selected >= 0 && selected < rows.size();
        memoryButton.setMessage(UiText.text(memoryMode ? "Quitar recuerdo" : "Guardar recuerdo"));
        wallButton.setMessage(UiText.text(memoryMode ? "Ver historial" : "Ver muro"));
        clearButton.setMessage(UiText.text(memoryMode ? "Borrar muro" : "Borrar historial"));
        // This override never calls the superclass, so each widget is drawn here, after the
        // backdrop fill so it appears on top.
        replayButton.extractRenderState(context, mouseX, mouseY, delta);
        memoryButton.extractRenderState(context, mouseX, mouseY, delta);
        wallButton.extractRenderState(context, mouseX, mouseY, delta);
        communityButton.extractRenderState(context, mouseX, mouseY, delta);
        input.extractRenderState(context, mouseX, mouseY, delta);
        sendButton.extractRenderState(context, mouseX, mouseY, delta);
        clearButton.extractRenderState(context, mouseX, mouseY, delta);
        closeButton.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public void close() {
        if (minecraft != null) minecraft.gui.setScreen(null);
    }

    /**
     * y is the row's offset from the top of the content, and color comes from the entry's priority
     * and platform colors.
     */
    private record Row(int y, int height, List<FormattedCharSequence> header,
                       List<FormattedCharSequence> body, List<ImageItem> images,
                       int color, ChatHistory.Entry entry) {}

    /**
     * x and y are relative to the top-left of the row's image block, which starts below the body
     * text.
     */
    private record ImageItem(ChatPart part, int x, int y, int size) {}
}
