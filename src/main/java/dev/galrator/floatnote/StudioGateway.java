/*
 * Runs a local HTTP server that serves a control page, an overlay page and JSON endpoints, all
 * gated by a random per-instance key in the query string, and passes actions posted by the panel
 * to a consumer set through configure. It also pushes the views and poll of the current snapshot
 * to another studio once per second, and accepts the same data on /api/sync. Sync requests are
 * authenticated with an HMAC-SHA256 signature over a timestamp and the body using a shared secret,
 * not with the key. Until configure runs, the snapshot is an empty object and actions are
 * discarded. Each method reads the volatile options once into a local, so one request works with a
 * single consistent set.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Panel web local, fuente para OBS, conexión con OBS y sincronización con el estudio de otro streamer. */
final class StudioGateway implements AutoCloseable {
    /**
     * Unit handed to the action consumer. Types produced here are "scene.select", "sync.command",
     * "sync.receive" and whatever type string a panel client posts.
     */
    record GatewayAction(String type, JsonObject data) {}

    private static final Gson JSON = new Gson();
    /**
     * 16 MiB cap on request bodies; body() reads one byte past it to detect an oversized request.
     */
    private static final int BODY_LIMIT = 16 * 1024 * 1024;
    /**
     * Largest allowed gap in milliseconds, in either direction, between a peer's signed timestamp
     * and the local clock. This bounds how long a captured sync request stays acceptable.
     */
    private static final long SYNC_WINDOW = 30_000L;
    /**
     * Headers that carry the signing time in epoch milliseconds and the hex HMAC.
     */
    private static final String TIME = "X-FloatNote-Time", SIGNATURE = "X-FloatNote-Signature";
    /**
     * Generated once per instance, so every panel link changes with each new gateway and must be
     * taken again from urls().
     */
    private final String key = newKey();
    private final ObsConnection obs = new ObsConnection();
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * Single daemon thread that runs syncViews with a fixed delay, so a slow run never overlaps
     * the next one.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(daemon("FloatNote sincronización"));
    /**
     * True while a views post is in flight, so a slow peer does not pile up overlapping requests.
     */
    private final AtomicBoolean syncPending = new AtomicBoolean();
    private volatile IntegrationOptions options = new IntegrationOptions();
    private volatile Supplier<JsonObject> snapshot = JsonObject::new;
    private volatile Supplier<List<ChatHistory.Entry>> history = List::of;
    private volatile Consumer<GatewayAction> actions = action -> {};
    private volatile HttpServer server;
    private volatile String lanHost;
    /**
     * Not volatile because only start and stopServer touch it, and they run only from the
     * synchronized configure and close.
     */
    private ExecutorService workers;
    private volatile String status = "Panel desactivado";
    private volatile String syncStatus = "Sin enviar todavía";
    /**
     * Epoch milliseconds of the last accepted send and the last delivered receive; 0 means it has
     * not happened yet.
     */
    private volatile long syncSent, syncReceived;

    StudioGateway() {
        // First run one second after construction; syncViews itself returns early while sync is
        // not set up.
        scheduler.scheduleWithFixedDelay(this::syncViews, 1, 1, TimeUnit.SECONDS);
    }

    void historySupplier(Supplier<List<ChatHistory.Entry>> supplier) { history = supplier; }

    /**
     * The server is restarted only when the port or the LAN binding changes. For example, going
     * from loopback on 8080 to LAN on 8080 makes isAnyLocalAddress() false, which differs from
     * true, so start runs.
     */
    synchronized void configure(IntegrationOptions next, Supplier<JsonObject> snapshot, Consumer<GatewayAction> actions) {
        IntegrationOptions o = next.copy();
        options = o; this.snapshot = snapshot; this.actions = actions;
        HttpServer current = server;
        if (!o.gatewayEnabled) stopServer();
        else if (current == null || current.getAddress().getPort() != o.port
            || current.getAddress().getAddress().isAnyLocalAddress() != o.lanEnabled) start(o);
        // OBS scene changes become scene.select actions. The lambda captures the consumer passed
        // to this call, and a rejection is dropped because there is no HTTP reply to report it on.
        obs.configure(o, scene -> {
            JsonObject data = new JsonObject(); data.addProperty("name", scene);
            try { actions.accept(new GatewayAction("scene.select", data)); } catch (RejectedExecutionException ignored) { }
        });
    }

    /**
     * Control and overlay links always use loopback; the mobile link is added only when a LAN IPv4
     * address was found. Every link carries the key.
     */
    Map<String, String> urls() {
        HttpServer current = server; if (current == null) return Map.of();
        int port = current.getAddress().getPort(); Map<String, String> out = new HashMap<>();
        out.put("control", link("127.0.0.1", port, "control"));
        out.put("overlay", link("127.0.0.1", port, "overlay"));
        String lan = lanHost; if (lan != null) out.put("mobile", link(lan, port, "control"));
        return Collections.unmodifiableMap(out);
    }

    /** Envía al otro estudio los comandos del chat (texto que empieza por !). */
    void shareChat(ChatMessage message) {
        IntegrationOptions o = options; URI target = syncTarget(o);
        // Only real chat lines starting with "!" are shared, and only when sending, command
        // sharing and a valid target are all in place.
        if (target == null || !o.syncSend || !o.syncCommands || message.simulated() || !message.text().startsWith("!")) return;
        JsonObject command = new JsonObject();
        command.addProperty("platform", message.platform().name()); command.addProperty("user", message.user());
        command.addProperty("text", message.text()); command.addProperty("channel", message.channel());
        JsonObject body = new JsonObject(); body.add("command", command);
        // The future is not awaited; network failures update syncStatus inside post. This catch
        // covers only failures raised synchronously while building or signing the request.
        try { post(o, target, body); } catch (RuntimeException e) { syncStatus = "No se pudo enviar al otro estudio"; }
    }

    void sceneChanged(String scene) { obs.sceneChanged(scene); }

    JsonObject status() {
        IntegrationOptions o = options; HttpServer current = server;
        JsonObject gateway = new JsonObject();
        gateway.addProperty("running", current != null); gateway.addProperty("status", status);
        gateway.addProperty("port", current == null ? o.port : current.getAddress().getPort());
        gateway.addProperty("lan", current != null && current.getAddress().getAddress().isAnyLocalAddress());
        JsonObject sync = new JsonObject();
        // Status checks run in the same order as syncTarget, so the message names the first
        // condition that blocks sending.
        sync.addProperty("enabled", o.syncEnabled); sync.addProperty("configured", o.syncSecret.length() >= 24);
        sync.addProperty("status", !o.syncEnabled ? "Sincronización desactivada"
            : o.syncSecret.length() < 24 ? "Falta la clave compartida (24 caracteres mínimo)"
            : o.syncPeerUrl.isBlank() ? "Sin URL del otro estudio: solo se recibe"
            : syncTarget(o) == null ? "URL del otro estudio no válida" : syncStatus);
        sync.addProperty("lastSent", syncSent); sync.addProperty("lastReceived", syncReceived);
        JsonObject out = new JsonObject();
        out.add("gateway", gateway); out.add("urls", JSON.toJsonTree(urls())); out.add("obs", obs.status());
        out.add("sync", sync); out.add("options", o.sanitized());
        return out;
    }

    /**
     * Synchronized with configure, so a restart cannot interleave with shutdown.
     */
    @Override public synchronized void close() {
        stopServer(); obs.close(); scheduler.shutdownNow(); HttpClientCompat.shutdownNow(http);
    }

    // ---- Servidor local ----
    private void start(IntegrationOptions o) {
        // The old server is stopped first, so a restart on the same port can bind again.
        stopServer();
        try {
            // Backlog of 32. LAN mode binds the wildcard address on all interfaces; otherwise only
            // loopback is reachable.
            HttpServer next = HttpServer.create(o.lanEnabled ? new InetSocketAddress(o.port) : new InetSocketAddress("127.0.0.1", o.port), 32);
            next.createContext("/", this::handle);
            workers = Executors.newFixedThreadPool(4, daemon("FloatNote panel"));
            next.setExecutor(workers); next.start();
            // server is published only after start succeeds, so status() and urls() never see a
            // half-started server.
            lanHost = o.lanEnabled ? lanAddress() : null; server = next;
            status = o.lanEnabled ? "Panel activo en esta PC y en la red local" : "Panel activo en esta PC";
        } catch (IOException | RuntimeException e) {
            // stopServer already cleared server, so after a failure it stays null and the panel
            // reports as not running.
            if (workers != null) { workers.shutdownNow(); workers = null; }
            status = "No se pudo abrir el puerto " + o.port + "; puede estar en uso";
        }
    }

    private void stopServer() {
        // The field is cleared before stopping, so readers stop producing links at once; stop(0)
        // does not wait for exchanges in progress.
        HttpServer current = server; server = null; lanHost = null;
        if (current != null) current.stop(0);
        if (workers != null) { workers.shutdownNow(); workers = null; }
        status = "Panel desactivado";
    }

    /**
     * /api/sync is routed before the key check because peers authenticate with the signature
     * instead. Any exception becomes a 500; if headers were already sent, that reply fails and is
     * ignored. The finally block always closes the exchange.
     */
    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/sync")) receiveSync(exchange);
            else if (!authorized(exchange.getRequestURI().getRawQuery())) reply(exchange, 403, error("Clave de acceso no válida"));
            else switch (path) {
                case "/", "/control" -> page(exchange, "control.html");
                case "/overlay" -> page(exchange, "overlay.html");
                case "/api/snapshot" -> reply(exchange, 200, snapshot.get());
                case "/api/history" -> reply(exchange, 200, JSON.toJsonTree(history.get()));
                case "/api/action" -> action(exchange);
                default -> reply(exchange, 404, error("No encontrado"));
            }
        } catch (Exception e) {
            try { reply(exchange, 500, error("Error interno del panel")); } catch (Exception ignored) { }
        } finally { exchange.close(); }
    }

    /**
     * Only the first key= parameter counts, after URL decoding, and it is compared in constant
     * time. For example, "a=1&key=abc&key=zzz" compares "abc". A request with no query is refused.
     */
    private boolean authorized(String query) {
        if (query == null) return false;
        for (String pair : query.split("&")) if (pair.startsWith("key=")) {
            byte[] given = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
            return MessageDigest.isEqual(given, key.getBytes(StandardCharsets.UTF_8));
        }
        return false;
    }

    private void action(HttpExchange exchange) throws IOException {
        // The method is checked before the body is read, so non-POST requests never consume input.
        if (!exchange.getRequestMethod().equals("POST")) { reply(exchange, 405, error("Usa POST")); return; }
        byte[] body = body(exchange); if (body == null) { reply(exchange, 413, error("Petición demasiado grande")); return; }
        String type; JsonObject data;
        try {
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing "type" throws, and the catch turns that into 400. A missing or non-object
            // "data" becomes an empty object.
            type = request.get("type").getAsString();
            data = request.has("data") && request.get("data").isJsonObject() ? request.getAsJsonObject("data") : new JsonObject();
        } catch (Exception e) { reply(exchange, 400, error("Acción no válida")); return; }
        // Type length must be 1 to 64 characters.
        if (type.isBlank() || type.length() > 64) { reply(exchange, 400, error("Acción no válida")); return; }
        if (deliver(exchange, new GatewayAction(type, data))) reply(exchange, 200, ok());
    }

    /**
     * A RejectedExecutionException from the consumer means the queue is full. It is answered with
     * 503 and false, so callers skip their own 200 and never send a second response.
     */
    private boolean deliver(HttpExchange exchange, GatewayAction action) throws IOException {
        try { actions.accept(action); return true; }
        catch (RejectedExecutionException e) { reply(exchange, 503, error("Hay demasiadas acciones en cola; inténtalo de nuevo")); return false; }
    }

    private void page(HttpExchange exchange, String name) throws IOException {
        byte[] bytes;
        // Pages are read from the classpath; a missing resource gives null and a JSON 404.
        try (InputStream in = StudioGateway.class.getResourceAsStream("/assets/floatnote/web/" + name)) {
            if (in == null) { reply(exchange, 404, error("Página no encontrada")); return; }
            bytes = in.readAllBytes();
        }
        send(exchange, 200, "text/html; charset=utf-8", bytes);
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        // Example: a body of exactly 16 MiB is returned whole, while 16 MiB plus one byte gives
        // null and a 413; bytes beyond the limit are left unread.
        byte[] bytes = exchange.getRequestBody().readNBytes(BODY_LIMIT + 1);
        return bytes.length > BODY_LIMIT ? null : bytes;
    }

    private static void reply(HttpExchange exchange, int code, JsonElement json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // The HttpServer API uses -1 to mean no response body, so an empty payload sends headers
        // only.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }

    private static JsonObject ok() { JsonObject out = new JsonObject(); out.addProperty("ok", true); return out; }

    private static JsonObject error(String message) {
        JsonObject out = new JsonObject(); out.addProperty("ok", false); out.addProperty("error", message); return out;
    }

    // ---- Sincronización entre estudios ----
    private void syncViews() {
        try {
            IntegrationOptions o = options; URI target = syncTarget(o);
            // compareAndSet lets only one post be in flight; while a previous one is pending, this
            // tick is skipped.
            if (target == null || !o.syncSend || !syncPending.compareAndSet(false, true)) return;
            JsonObject state = snapshot.get(), body = new JsonObject();
            // views is always sent as an array, empty if the snapshot lacks one; poll is copied
            // only when present.
            body.add("views", state.has("views") && state.get("views").isJsonArray() ? state.get("views") : new JsonArray());
            if (state.has("poll")) body.add("poll", state.get("poll"));
            // The flag is cleared on completion whether the post succeeded or failed.
            post(o, target, body).whenComplete((response, error) -> syncPending.set(false));
        } catch (Exception e) { syncPending.set(false); syncStatus = "No se pudo enviar al otro estudio"; }
    }

    private CompletableFuture<HttpResponse<Void>> post(IntegrationOptions o, URI target, JsonObject body) {
        // The same time string is signed and sent in the header, so the receiver recomputes the
        // MAC over identical bytes.
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8); String time = Long.toString(System.currentTimeMillis());
        HttpRequest request = HttpRequest.newBuilder(target).timeout(Duration.ofSeconds(5))
            .header("Content-Type", "application/json").header(TIME, time).header(SIGNATURE, sign(o.syncSecret, time, bytes))
            .POST(HttpRequest.BodyPublishers.ofByteArray(bytes)).build();
        // Runs on an HttpClient thread after the response. The body is discarded and only status
        // 200 counts as success.
        return http.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
            if (error != null) syncStatus = "Sin conexión con el otro estudio";
            else if (response.statusCode() != 200) syncStatus = "El otro estudio rechazó los datos (" + response.statusCode() + ")";
            else { syncStatus = "Conectado con el otro estudio"; syncSent = System.currentTimeMillis(); }
        });
    }

    private void receiveSync(HttpExchange exchange) throws IOException {
        IntegrationOptions o = options;
        if (!exchange.getRequestMethod().equals("POST")) { reply(exchange, 405, error("Usa POST")); return; }
        byte[] body = body(exchange); if (body == null) { reply(exchange, 413, error("Petición demasiado grande")); return; }
        String time = exchange.getRequestHeaders().getFirst(TIME), signature = exchange.getRequestHeaders().getFirst(SIGNATURE);
        // Disabled sync, a short secret and a bad signature all give the same 403. Authentication
        // is checked before the receive preference, so an unsigned request cannot learn that
        // setting.
        if (!o.syncEnabled || o.syncSecret.length() < 24 || !verified(o.syncSecret, time, signature, body)) {
            reply(exchange, 403, error("Sincronización no autorizada")); return;
        }
        if (!o.syncReceive) { reply(exchange, 403, error("Este estudio no muestra actividad de otros")); return; }
        JsonObject message;
        try { message = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(); }
        catch (Exception e) { reply(exchange, 400, error("Datos no válidos")); return; }
        JsonObject data = new JsonObject(); String type;
        // A command payload is reduced to four string fields, with missing or non-primitive values
        // set to ""; any other payload is treated as views and an optional poll.
        if (message.has("command") && message.get("command").isJsonObject()) {
            if (!o.syncCommands) { reply(exchange, 403, error("Este estudio no acepta comandos de otros")); return; }
            JsonObject command = message.getAsJsonObject("command"); type = "sync.command";
            for (String field : List.of("platform", "user", "text", "channel"))
                data.addProperty(field, command.has(field) && command.get(field).isJsonPrimitive() ? command.get(field).getAsString() : "");
        } else {
            type = "sync.receive";
            data.add("views", message.has("views") && message.get("views").isJsonArray() ? message.get("views") : new JsonArray());
            if (message.has("poll")) data.add("poll", message.get("poll"));
        }
        // syncReceived moves only after the consumer accepted the action.
        if (!deliver(exchange, new GatewayAction(type, data))) return;
        syncReceived = System.currentTimeMillis(); reply(exchange, 200, ok());
    }

    private URI syncTarget(IntegrationOptions o) {
        // These are the same requirements that status() reports, so sending needs sync enabled, a
        // secret of 24 or more characters and a peer URL.
        if (!o.syncEnabled || o.syncSecret.length() < 24 || o.syncPeerUrl.isBlank()) return null;
        try {
            URI uri = URI.create(o.syncPeerUrl);
            if (!List.of("http", "https").contains(String.valueOf(uri.getScheme())) || uri.getHost() == null) return null;
            return uri.resolve("/api/sync");
        } catch (IllegalArgumentException e) { return null; }
    }

    /** Firma HMAC-SHA256 de la hora y el cuerpo con la clave compartida. */
    static String sign(String secret, String time, byte[] body) {
        // The MAC covers the time, a newline and then the raw body, so changing either field
        // breaks the signature. The result is 64 lowercase hex characters.
        try {
            Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update((time + "\n").getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(mac.doFinal(body));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static boolean verified(String secret, String time, String signature, byte[] body) {
        if (time == null || signature == null) return false;
        // A timestamp that is missing or not a number is refused. Example: a request signed at t
        // and checked at t+31000 ms exceeds 30000 and fails.
        try { if (Math.abs(System.currentTimeMillis() - Long.parseLong(time)) > SYNC_WINDOW) return false; }
        catch (NumberFormatException e) { return false; }
        // Hex strings are compared in constant time; the match is case-sensitive, so an uppercase
        // signature fails.
        return MessageDigest.isEqual(sign(secret, time, body).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
    }

    // ---- Utilidades ----
    private String link(String host, int port, String page) { return "http://" + host + ":" + port + "/" + page + "?key=" + key; }

    /** Dirección IPv4 de la red local; prefiere las privadas (192.168.x, 10.x, 172.16–31.x). */
    private static String lanAddress() {
        String fallback = null;
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down, loopback or virtual are skipped, as are non-IPv4,
                // loopback and link-local addresses.
                if (!network.isUp() || network.isLoopback() || network.isVirtual()) continue;
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (!(address instanceof Inet4Address) || address.isLoopbackAddress() || address.isLinkLocalAddress()) continue;
                    // The first site-local address wins at once. Otherwise the first other usable
                    // IPv4 is kept, and null means urls() omits the mobile link.
                    if (address.isSiteLocalAddress()) return address.getHostAddress();
                    if (fallback == null) fallback = address.getHostAddress();
                }
            }
        } catch (Exception ignored) { }
        return fallback;
    }

    private static String newKey() {
        // 24 random bytes encode to 32 URL-safe Base64 characters with no padding, so the key
        // needs no escaping in links.
        byte[] bytes = new byte[24]; new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static ThreadFactory daemon(String name) {
        // Daemon threads do not keep the JVM alive; every thread from one factory gets the same
        // name.
        return task -> { Thread thread = new Thread(task, name); thread.setDaemon(true); return thread; };
    }
}
