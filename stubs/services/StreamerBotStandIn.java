// Sustituto de Streamer.bot para pruebas locales: su servidor WebSocket (ws://127.0.0.1:8080/). Saluda con Hello (con
// salt y challenge si hay contraseña), comprueba Authenticate, atiende Subscribe y envía a los suscritos los mensajes de
// chat que se le dan por la entrada estándar: sb twitch|youtube|kick USUARIO TEXTO, sb bits USUARIO N TEXTO,
// sb password [CONTRASEÑA] (sin contraseña no pide autenticación; al empezar es "floatnote"), sb drop cierra todo.
package services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class StreamerBotStandIn {
    /** Una conexión: su número, el reto que se le mandó (vacío sin autenticación) y los eventos suscritos. */
    private static final class Client {
        final int id;
        final String salt, challenge;
        volatile boolean authenticated;
        final Map<String, Set<String>> events = new ConcurrentHashMap<>();

        Client(int id, String salt, String challenge) {
            this.id = id;
            this.salt = salt;
            this.challenge = challenge;
            authenticated = salt.isEmpty();
        }
    }

    private final PrintStream out;
    private final LoopbackServer server = new LoopbackServer("sb", "127.0.0.1", 8080, false);
    private final Map<LoopbackServer.Socket, Client> clients = new ConcurrentHashMap<>();
    private final AtomicInteger serial = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private final String instance = UUID.randomUUID().toString();
    private volatile String password = "floatnote";

    StreamerBotStandIn(PrintStream out) {
        this.out = out;
        server.websocket("/", new LoopbackServer.WebSocketHandler() {
            @Override public void open(LoopbackServer.Socket s, LoopbackServer.Request handshake) { hello(s); }

            @Override public void text(LoopbackServer.Socket s, String text) { request(s, text); }

            @Override public void closed(LoopbackServer.Socket s) {
                Client c = clients.remove(s);
                if (c != null) out.println("[sb] cliente " + c.id + " desconectado");
            }
        });
    }

    void start() throws Exception {
        server.start();
        out.println("[sb] escuchando en ws://127.0.0.1:8080/ (contraseña: " + (password.isEmpty() ? "ninguna" : password) + ")");
    }

    void close() { server.close(); }

    private void hello(LoopbackServer.Socket s) {
        boolean auth = !password.isEmpty();
        Client c = new Client(serial.incrementAndGet(), auth ? token() : "", auth ? token() : "");
        clients.put(s, c);
        JsonObject info = new JsonObject();
        info.addProperty("instanceId", instance);
        info.addProperty("name", "Streamer.bot");
        // Hello always reports version 0.2.5 here, whichever client connects, whereas Streamer.bot
        // reports the version actually installed.
        info.addProperty("version", "0.2.5");
        info.addProperty("source", "websocketServer");
        JsonObject hello = new JsonObject();
        hello.addProperty("timeStamp", Instant.now().toString());
        hello.addProperty("session", UUID.randomUUID().toString());
        hello.addProperty("request", "Hello");
        hello.add("info", info);
        if (auth) {
            JsonObject authentication = new JsonObject();
            authentication.addProperty("salt", c.salt);
            authentication.addProperty("challenge", c.challenge);
            hello.add("authentication", authentication);
        }
        s.send(hello.toString());
        out.println("[sb] cliente " + c.id + " conectado; Hello " + (auth ? "con autenticación" : "sin autenticación"));
    }

    private void request(LoopbackServer.Socket s, String text) {
        Client c = clients.get(s);
        if (c == null) return;
        out.println("[sb] cliente " + c.id + " → " + text);
        JsonObject r;
        try {
            r = JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception ex) {
            out.println("[sb]   no es un objeto JSON");
            return;
        }
        String id = str(r, "id"), request = str(r, "request");
        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        if (request.equals("Authenticate")) {
            boolean ok = c.salt.isEmpty() || str(r, "authentication").equals(hash(hash(password + c.salt) + c.challenge));
            if (ok) c.authenticated = true;
            status(reply, ok ? null : "Authentication failed");
        } else if (!c.authenticated) {
            status(reply, "Authentication required");
        } else if (request.equals("Subscribe") && r.has("events") && r.get("events").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : r.getAsJsonObject("events").entrySet())
                if (e.getValue().isJsonArray()) for (JsonElement type : e.getValue().getAsJsonArray())
                    c.events.computeIfAbsent(e.getKey(), k -> ConcurrentHashMap.newKeySet()).add(type.getAsString());
            status(reply, null);
            JsonObject events = new JsonObject();
            c.events.forEach((source, types) -> {
                JsonArray list = new JsonArray();
                types.forEach(list::add);
                events.add(source, list);
            });
            reply.add("events", events);
        } else {
            // Only Authenticate and Subscribe are served. Any other request, such as UnSubscribe,
            // GetActions or DoAction, gets an Unknown request error here, whereas Streamer.bot
            // carries those requests out.
            status(reply, request.equals("Subscribe") ? "Missing events" : "Unknown request: " + request);
        }
        s.send(reply.toString());
        out.println("[sb]   ← " + reply);
    }

    private static void status(JsonObject reply, String error) {
        reply.addProperty("status", error == null ? "ok" : "error");
        if (error != null) reply.addProperty("error", error);
    }

    void command(String rest) {
        String[] words = rest.strip().split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "password" -> {
                password = arg;
                out.println("[sb] " + (arg.isEmpty() ? "sin contraseña: no se pide autenticación" : "contraseña: " + arg) + " (para las conexiones nuevas)");
            }
            case "drop" -> {
                int n = clients.size();
                for (LoopbackServer.Socket s : clients.keySet()) s.close(1001, "Streamer.bot detenido");
                out.println("[sb] cerradas " + n + " conexiones");
            }
            case "twitch", "youtube", "kick" -> {
                String[] a = arg.split("\\s+", 2);
                if (a.length < 2 || a[0].isEmpty()) { usage(); return; }
                chat(words[0], a[0], a[1], 0);
            }
            case "bits" -> {
                String[] a = arg.split("\\s+", 3);
                if (a.length < 3 || !a[1].matches("[0-9]{1,9}")) { usage(); return; }
                chat("twitch", a[0], a[2], Integer.parseInt(a[1]));
            }
            default -> usage();
        }
    }

    private void usage() {
        out.println("[sb] órdenes: sb twitch|youtube|kick USUARIO TEXTO | sb bits USUARIO N TEXTO | sb password [CONTRASEÑA] | sb drop");
    }

    // Evento de chat con la forma de Streamer.bot: {"event":{"source","type"},"data":{…}}
    private void chat(String platform, String user, String text, int bits) {
        String source = switch (platform) {
            case "youtube" -> "YouTube";
            case "kick" -> "Kick";
            default -> "Twitch";
        };
        String type = source.equals("YouTube") ? "Message" : "ChatMessage";
        JsonObject who = new JsonObject();
        // The user id comes from the name's hash code, so the same name always gets the same id,
        // but it is not the account id the platform would send.
        who.addProperty("id", source.equals("YouTube") ? "UC" + Integer.toHexString(user.hashCode()) : String.valueOf(user.hashCode() & 0x7FFFFFFF));
        who.addProperty("login", user.toLowerCase(Locale.ROOT));
        who.addProperty("name", user);
        who.add("badges", new JsonArray());
        JsonObject data = new JsonObject();
        data.addProperty("messageId", UUID.randomUUID().toString());
        data.addProperty(source.equals("YouTube") ? "message" : "text", text);
        data.add("user", who);
        // A cheer shows up only as a Twitch ChatMessage with bits set. This stub never raises the
        // separate Twitch Cheer event that Streamer.bot has.
        if (source.equals("Twitch")) {
            data.addProperty("bits", bits);
            JsonObject part = new JsonObject();
            part.addProperty("type", "text");
            part.addProperty("text", text);
            JsonArray parts = new JsonArray();
            parts.add(part);
            data.add("parts", parts);
            data.add("emotes", new JsonArray());
        }
        JsonObject event = new JsonObject();
        event.addProperty("source", source);
        event.addProperty("type", type);
        JsonObject message = new JsonObject();
        message.addProperty("timeStamp", Instant.now().toString());
        message.add("event", event);
        message.add("data", data);
        int sent = 0;
        for (Map.Entry<LoopbackServer.Socket, Client> e : clients.entrySet()) {
            Client c = e.getValue();
            if (!c.authenticated || !c.events.getOrDefault(source, Set.of()).contains(type)) continue;
            e.getKey().send(message.toString());
            sent++;
        }
        out.println("[sb] " + source + "." + type + " de " + user + (bits > 0 ? " (" + bits + " bits)" : "") + " → " + sent + " clientes: " + text);
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String hash(String text) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }
}
