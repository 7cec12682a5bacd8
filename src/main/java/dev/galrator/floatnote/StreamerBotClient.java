/*
 * Connects to a Streamer.bot WebSocket server, answers its authentication challenge when one is
 * sent, subscribes to Twitch, YouTube and Kick chat, and passes each chat message as a ChatMessage
 * to the consumer given at construction. Callers poll tick repeatedly. It starts a connection only
 * when none is open or pending and the retry time has passed. onClose, onError and a failed
 * connect each set that retry time five seconds ahead. Text fragments build up in a shared buffer
 * until the last one arrives, and the whole message is then parsed as one JSON object and handled
 * by process, while status keeps a readable state string.
 */
package dev.galrator.floatnote;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

final class StreamerBotClient implements WebSocket.Listener {
    private final HttpClient http = HttpClient.newHttpClient();
    private final Consumer<ChatMessage> sink;
    private final String password;
    private final String url;
    private final StringBuilder incoming = new StringBuilder();
    private volatile WebSocket socket;
    /**
     * stopped is set only by close and blocks any further connection; connecting stops tick from
     * starting a second buildAsync while one is still pending.
     */
    private volatile boolean stopped, connecting;
    /**
     * Epoch milliseconds before which tick will not retry; it starts at zero, so the first tick
     * connects at once.
     */
    private volatile long nextAttempt;
    volatile String status = "Esperando Streamer.bot";

    StreamerBotClient(ModConfig config, Consumer<ChatMessage> sink) {
        this.url = config.streamerBotUrl;
        this.password = config.streamerBotPassword;
        this.sink = sink;
    }

    void tick() {
        if (stopped || connecting || socket != null || System.currentTimeMillis() < nextAttempt) return;
        connecting = true;
        try {
            // On success nothing more is needed here, because onOpen stores the socket and sets
            // the status; only a failure has to schedule a retry.
            http.newWebSocketBuilder().buildAsync(URI.create(url), this).whenComplete((ws, error) -> {
                connecting = false;
                if (error != null) {
                    status = "Streamer.bot desconectado";
                    nextAttempt = System.currentTimeMillis() + 5000L;
                }
            });
        } catch (Exception ex) {
            // Reached when the URL cannot be turned into a URI or the builder rejects it
            // synchronously, so the retry delay still applies.
            connecting = false;
            status = "URL de Streamer.bot inválida";
            nextAttempt = System.currentTimeMillis() + 5000L;
        }
    }

    void close() {
        stopped = true;
        WebSocket ws = socket;
        // The field is cleared before sendClose, and stopped keeps tick from reconnecting when
        // onClose fires afterwards.
        socket = null;
        if (ws != null) ws.sendClose(WebSocket.NORMAL_CLOSURE, "closing");
    }

    @Override public void onOpen(WebSocket ws) {
        // A connection that finishes opening after close was called is shut at once instead of
        // being kept.
        if (stopped) { ws.sendClose(WebSocket.NORMAL_CLOSURE, "closing"); return; }
        socket = ws;
        status = "Streamer.bot conectado";
        // Messages are requested one at a time, and each onText asks for the next.
        ws.request(1);
    }

    @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
        synchronized (incoming) {
            // Drop the partial frame buffer if it grows too large
            if (incoming.length() + data.length() > 65536) incoming.setLength(0);
            incoming.append(data);
            if (last) {
                try {
                    process(ws, JsonParser.parseString(incoming.toString()).getAsJsonObject());
                } catch (Exception ex) {
                    FloatNoteClient.LOGGER.debug("Evento de Streamer.bot inválido: {}", ex.toString());
                }
                // The buffer is emptied even when parsing failed, so the next message starts
                // clean.
                incoming.setLength(0);
            }
        }
        ws.request(1);
        return null;
    }

    private void process(WebSocket ws, JsonObject root) throws Exception {
        // Hello is the server's greeting: with an authentication object it expects Authenticate,
        // and without one the client subscribes directly.
        if ("Hello".equals(str(root, "request"))) {
            if (root.has("authentication") && root.get("authentication").isJsonObject()) {
                if (password.isEmpty()) { status = "Configura la contraseña de Streamer.bot"; return; }
                JsonObject a = root.getAsJsonObject("authentication");
                // The response is Base64(SHA-256(Base64(SHA-256(password + salt)) + challenge)),
                // each hash taken over UTF-8 bytes.
                String secret = hash(password + str(a, "salt"));
                String response = hash(secret + str(a, "challenge"));
                ws.sendText("{\"request\":\"Authenticate\",\"id\":\"floatnote-auth\",\"authentication\":\"" + response + "\"}", true);
            } else subscribe(ws);
            return;
        }
        // This is the reply to the Authenticate request, matched by the id sent with it.
        if ("floatnote-auth".equals(str(root, "id"))) {
            if ("ok".equals(str(root, "status"))) subscribe(ws);
            else status = "Contraseña de Streamer.bot incorrecta";
            return;
        }
        if (!root.has("event") || !root.get("event").isJsonObject() || !root.has("data") || !root.get("data").isJsonObject()) return;
        JsonObject event = root.getAsJsonObject("event"), data = root.getAsJsonObject("data");
        Platform p = Platform.parse(str(event, "source"));
        String type = str(event, "type");
        // Twitch and Kick chat arrive as ChatMessage and YouTube chat as Message; every other
        // event or source is ignored.
        if (p == null || !type.equals(p == Platform.YOUTUBE ? "Message" : "ChatMessage")) return;
        String content = str(data, p == Platform.YOUTUBE ? "message" : "text");
        if (content.isBlank()) return;
        // Used only when there is no user object; a user with a blank name falls back to login,
        // which may itself be blank.
        String user = "Chat";
        if (data.has("user") && data.get("user").isJsonObject()) {
            JsonObject u = data.getAsJsonObject("user");
            user = str(u, "name");
            if (user.isBlank()) user = str(u, "login");
        }
        ChatMessage message = ChatMessage.rich(p, user, p == Platform.KICK ? RichContent.kick(content) : RichContent.html(content, ""));
        ChatEventKind kind = ChatEventKind.social(p, data);
        MessagePriority priority = MessagePriority.social(p, data);
        // The platform-level priority wins, and the user object is consulted only when that gives
        // NORMAL.
        if (priority == MessagePriority.NORMAL && data.has("user") && data.get("user").isJsonObject()) priority = MessagePriority.social(data.getAsJsonObject("user"));
        sink.accept(message.withEvent(kind).withPriority(priority));
    }

    private void subscribe(WebSocket ws) {
        ws.sendText("{\"request\":\"Subscribe\",\"id\":\"floatnote-chat\",\"events\":{\"Twitch\":[\"ChatMessage\"],\"YouTube\":[\"Message\"],\"Kick\":[\"ChatMessage\"]}}", true);
        status = "Escuchando Twitch, YouTube y Kick";
    }

    /**
     * Missing keys, JSON null, objects and arrays all give "", so callers compare without null
     * checks; numbers and booleans come back as text.
     */
    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static String hash(String text) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Override public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
        socket = null;
        status = "Streamer.bot desconectado";
        nextAttempt = System.currentTimeMillis() + 5000L;
        return null;
    }

    /**
     * Same reset as onClose, so tick retries five seconds after an error.
     */
    @Override public void onError(WebSocket ws, Throwable error) {
        socket = null;
        status = "Streamer.bot desconectado";
        nextAttempt = System.currentTimeMillis() + 5000L;
    }
}
