/*
 * Opens a WebSocket to channel 4 of the configured session at Social Stream Ninja and reassembles
 * fragmented text frames. Each complete message has its JSON envelope unwrapped, and chat events
 * become ChatMessage values passed to the sink. tick must be called repeatedly: it starts a
 * connection only when none is open or pending and the retry time has passed. Close and error
 * callbacks clear the socket and set a 5-second wait, and status holds a user-facing text updated
 * along the way. parseMessage applies the same parsing without a connection.
 */
package dev.galrator.floatnote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/** Recibe el chat que Social Stream Ninja publica en el canal 4 de la sesión. */
final class SocialStreamClient implements WebSocket.Listener {
    private final HttpClient http = HttpClient.newHttpClient();
    private final Consumer<ChatMessage> sink;
    private final ConnectionDiagnostics diagnostics;
    private final String session;
    /**
     * Collects the fragments of one text message. It is guarded by synchronizing on itself.
     */
    private final StringBuilder incoming = new StringBuilder();
    private volatile WebSocket socket;
    /**
     * stopped, set by close, prevents any reconnect. connecting keeps a second connection attempt
     * from starting while one is pending.
     */
    private volatile boolean stopped, connecting;
    /**
     * Starts at 0, so the first tick connects. Long.MAX_VALUE blocks further attempts for good.
     */
    private volatile long nextAttempt;
    volatile String status;

    SocialStreamClient(ModConfig config, Consumer<ChatMessage> sink, ConnectionDiagnostics diagnostics) {
        this.session = config.socialStreamSession == null ? "" : config.socialStreamSession.trim();
        this.sink = sink;
        this.diagnostics = diagnostics;
        this.status = session.isEmpty() ? "Configura el ID de sesión" : "Conectando a Social Stream…";
    }

    void tick() {
        if (stopped || session.isEmpty() || connecting || socket != null || System.currentTimeMillis() < nextAttempt) return;
        connecting = true;
        try {
            URI uri = URI.create("wss://io.socialstream.ninja/join/" + session + "/4");
            status = "Conectando a Social Stream…";
            // The socket field is set only in onOpen. Completion clears connecting, and a failed
            // attempt schedules a retry.
            http.newWebSocketBuilder().buildAsync(uri, this).whenComplete((ws, error) -> {
                connecting = false;
                if (error != null) retry("No se pudo conectar a Social Stream");
            });
        } catch (Exception ex) {
            connecting = false;
            status = "ID de sesión de Social Stream inválido";
            // URI.create rejects a session that cannot form a valid URI. Retrying would fail the
            // same way, so attempts stop.
            nextAttempt = Long.MAX_VALUE;
        }
    }

    void close() {
        stopped = true;
        WebSocket ws = socket;
        socket = null;
        // The socket is cleared before the close is sent. The later onClose still calls retry, but
        // stopped keeps tick from reconnecting.
        if (ws != null) ws.sendClose(WebSocket.NORMAL_CLOSURE, "closing");
    }

    @Override public void onOpen(WebSocket ws) {
        // A connection that finishes opening after close() is aborted instead of kept.
        if (stopped) { ws.abort(); return; }
        socket = ws;
        status = "Conectado al servidor de Social Stream";
        // Asks for exactly one message. onText asks for the next one after handling each, so
        // messages are processed one at a time.
        ws.request(1);
    }

    @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
        synchronized (incoming) {
            // Descarta el fragmento pendiente si crece demasiado
            if (incoming.length() + data.length() > 65536) incoming.setLength(0);
            incoming.append(data);
            if (last) {
                try {
                    // A failure while handling one message is only logged at debug level. The
                    // buffer is cleared either way, so the next message starts fresh.
                    process(incoming.toString());
                } catch (Exception ex) {
                    FloatNoteClient.LOGGER.debug("Mensaje de Social Stream inválido: {}", ex.toString());
                }
                incoming.setLength(0);
            }
        }
        ws.request(1);
        return null;
    }

    private void process(String json) {
        JsonObject data = unwrap(json);
        if (data == null) return;
        Platform p = Platform.parse(RichContent.str(data, "type"));
        // Chat from an unrecognized platform is reported to diagnostics rather than dropped
        // silently.
        if (p == null) { diagnostics.skipped(null, "Sin plataforma reconocida"); return; }
        ChatMessage message = message(p, data);
        if (message != null) sink.accept(message);
    }

    /** Mensaje de chat de Social Stream, o null si el texto no es un mensaje de chat con plataforma conocida. */
    static ChatMessage parseMessage(String json) {
        JsonObject data = unwrap(json);
        Platform p = data == null ? null : Platform.parse(RichContent.str(data, "type"));
        return p == null ? null : message(p, data);
    }

    /** Quita los envoltorios {"dataReceived":{"overlayNinja":…}}; null si no trae chat. */
    private static JsonObject unwrap(String json) {
        JsonElement element;
        // Text that does not parse as JSON is treated as "no chat".
        try { element = JsonParser.parseString(json); } catch (Exception ex) { return null; }
        // Descends through dataReceived and overlayNinja wrappers in any order. For example,
        // {"dataReceived":{"overlayNinja":{"chatmessage":"hi"}}} yields the innermost object. A
        // primitive or array at any level yields null.
        while (element != null && element.isJsonObject()) {
            JsonObject o = element.getAsJsonObject();
            if (o.has("dataReceived") && o.get("dataReceived").isJsonObject()) element = o.get("dataReceived");
            else if (o.has("overlayNinja") && o.get("overlayNinja").isJsonObject()) element = o.get("overlayNinja");
            else return hasChat(o) ? o : null;
        }
        return null;
    }

    // Los eventos sin texto ni imagen (espectadores, estado) no son mensajes de chat
    private static boolean hasChat(JsonObject o) {
        // A donation with an amount counts as chat even without text or image.
        return !RichContent.str(o, "chatmessage").isBlank() || !RichContent.str(o, "contentimg").isBlank() || MessagePriority.amountPresent(o, "hasDonation");
    }

    private static ChatMessage message(Platform p, JsonObject data) {
        String content = RichContent.str(data, "chatmessage"), image = RichContent.str(data, "contentimg");
        List<ChatPart> parts = new ArrayList<>();
        // El monto va delante del texto, con el formato de moneda de los ajustes; si no se entiende, tal como llegó
        if (MessagePriority.amountPresent(data, "hasDonation")) parts.add(ChatPart.text(amount(RichContent.str(data, "hasDonation")) + " "));
        // With textonly, chatmessage is shown literally instead of being parsed as HTML, and
        // html("", image) adds only the content image.
        if ("true".equalsIgnoreCase(RichContent.str(data, "textonly"))) {
            parts.add(ChatPart.text(content));
            parts.addAll(RichContent.html("", image));
        } else parts.addAll(RichContent.html(content, image));
        ChatMessage message = ChatMessage.rich(p, RichContent.str(data, "chatname"), parts);
        // A message that produced no parts at all is not delivered.
        if (message.parts().isEmpty()) return null;
        message = message.withEvent(ChatEventKind.social(p, data)).withPriority(MessagePriority.social(p, data));
        String source = RichContent.str(data, "sourceName");
        // A sourceName becomes the message's channel. A blank one leaves the channel as it is.
        return source.isBlank() ? message : message.withChannel(source);
    }

    static String amount(String raw) {
        DonationMoney.Money money = DonationMoney.resolve(raw, null, MoneyPresentation.options);
        // An amount DonationMoney cannot resolve is shown exactly as received.
        return money == null ? raw : money.formatted();
    }

    private void retry(String reason) {
        socket = null;
        status = reason;
        // Five seconds until tick may try to connect again.
        nextAttempt = System.currentTimeMillis() + 5000L;
    }

    @Override public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
        retry("Social Stream desconectado");
        return null;
    }

    @Override public void onError(WebSocket ws, Throwable error) {
        retry("Social Stream desconectado");
    }
}
