/*
 * Keeps one client connection to OBS over its WebSocket protocol, tracking the program scene and
 * scene list and switching scenes on request. connect and close bump generation, and each listener
 * compares its captured attempt number so callbacks from a superseded socket are ignored or abort
 * it. receive answers the handshake, records scene changes and matches replies through the
 * requests map. sceneChanged and setScene drive OBS from profile names, while program-scene events
 * feed sceneConsumer, with expectedScene suppressing the echo of a switch this client made.
 */
package dev.galrator.floatnote;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** OBS WebSocket client that tracks and switches the program scene. */
final class ObsConnection implements AutoCloseable {
  private final HttpClient http = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(5)).build();
  private volatile WebSocket socket;
  private volatile boolean connected;
  private volatile String status = "disconnected";
  private volatile String currentScene = "";
  private volatile String expectedScene = "";
  private volatile long expectedUntil;
  private volatile List<String> scenes = List.of();
  private volatile IntegrationOptions options = new IntegrationOptions();
  private volatile Consumer<String> sceneConsumer = scene -> {};
  private final Map<String, String> requests = new ConcurrentHashMap<>();
  private volatile int generation;

  synchronized void configure(IntegrationOptions next, Consumer<String> onScene) {
    // Only the URL, password and enabled flag force a reconnect; other option changes take effect
    // in place.
    boolean endpointChanged = !next.obsUrl.equals(options.obsUrl)
        || !next.obsPassword.equals(options.obsPassword) || next.obsEnabled != options.obsEnabled;
    options = next.copy(); sceneConsumer = onScene == null ? scene -> {} : onScene;
    if (endpointChanged) { close(); if (options.obsEnabled) connect(); }
  }

  synchronized void connect() {
    // The increment after close gives this attempt its own number for the listener to compare
    // against.
    close(); if (!options.obsEnabled) return; int attempt = ++generation;
    try {
      URI uri = URI.create(options.obsUrl);
      // Only ws or wss with a host and no user info or fragment are accepted; this and any URI
      // syntax error end in invalid_url.
      if (!Set.of("ws", "wss").contains(uri.getScheme()) || uri.getHost() == null
          || uri.getUserInfo() != null || uri.getFragment() != null) throw new IllegalArgumentException();
      status = "connecting";
      http.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(6)).buildAsync(uri, new WebSocket.Listener() {
        private final StringBuilder pending = new StringBuilder();
        @Override public void onOpen(WebSocket ws) {
          // socket is set only here, so send drops anything issued before the connection opens;
          // request(1) asks for one more message at a time.
          if (attempt != generation) { ws.abort(); return; } socket = ws; ws.request(1);
        }
        @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
          if (attempt != generation) { ws.abort(); return null; }
          // Fragments are joined until the last one, and a message over 1 MiB in total aborts the
          // socket.
          if (pending.length() + data.length() > 1024 * 1024) { status = "message_too_large"; ws.abort(); return null; }
          pending.append(data);
          if (last) {
            String complete = pending.toString(); pending.setLength(0);
            // Any failure parsing or handling a message, such as a missing op field, aborts with
            // protocol_error.
            try { receive(JsonParser.parseString(complete).getAsJsonObject()); }
            catch (Exception ignored) { status = "protocol_error"; ws.abort(); }
          }
          ws.request(1); return null;
        }
        @Override public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
          if (attempt == generation) { connected = false; status = code == 4009 ? "authentication_failed" : "disconnected_" + code; }
          return null;
        }
        @Override public void onError(WebSocket ws, Throwable error) {
          if (attempt == generation) { connected = false; status = "connection_failed"; }
        }
      }).exceptionally(error -> { if (attempt == generation) status = "connection_failed"; return null; });
    } catch (Exception ex) { status = "invalid_url"; }
  }

  private void receive(JsonObject message) {
    // Dispatch by op: 0 answers with identify, 2 marks the link connected and asks for the scene
    // list, 5 handles program-scene events and 7 handles request replies; other ops are ignored.
    int operation = message.get("op").getAsInt(); JsonObject data = message.getAsJsonObject("d");
    if (operation == 0) {
      JsonObject identify = new JsonObject(); identify.addProperty("rpcVersion", 1);
      identify.addProperty("eventSubscriptions", 4);
      if (data.has("authentication")) {
        JsonObject authentication = data.getAsJsonObject("authentication");
        identify.addProperty("authentication", authentication(options.obsPassword,
            authentication.get("salt").getAsString(), authentication.get("challenge").getAsString()));
      }
      send(1, identify);
    } else if (operation == 2) { connected = true; status = "connected"; request("GetSceneList", new JsonObject()); }
    else if (operation == 5 && "CurrentProgramSceneChanged".equals(string(data, "eventType"))) {
      currentScene = string(data.getAsJsonObject("eventData"), "sceneName");
      // A switch to the scene this client requested within the last 5 s is taken as its own echo
      // and clears the expectation without notifying. setScene(Game) followed 2 s later by a Game
      // event is swallowed; at 6 s it would propagate.
      if (currentScene.equals(expectedScene) && System.currentTimeMillis() < expectedUntil) { expectedScene = ""; return; }
      // Reverse lookup: the first entry whose scene equals the new one names the profile, so the
      // map's iteration order decides when several profiles share a scene.
      if (options.obsFollow) options.obsSceneMap.entrySet().stream()
          .filter(e -> e.getValue().equals(currentScene)).findFirst().ifPresent(e -> sceneConsumer.accept(e.getKey()));
    } else if (operation == 7) {
      // The id is removed before the status check, so failed requests do not stay pending.
      String requestType = requests.remove(string(data, "requestId"));
      JsonObject result = data.getAsJsonObject("requestStatus");
      if (result != null && !result.get("result").getAsBoolean()) { status = "request_failed_" + result.get("code").getAsInt(); return; }
      if ("GetSceneList".equals(requestType)) {
        JsonObject response = data.getAsJsonObject("responseData"); currentScene = string(response, "currentProgramSceneName");
        // At most 256 names are kept; later scenes are read but dropped.
        List<String> names = new ArrayList<>(); for (var item : response.getAsJsonArray("scenes"))
          if (names.size() < 256) names.add(string(item.getAsJsonObject(), "sceneName")); scenes = List.copyOf(names);
      }
    }
  }
  /**
   * Two rounds of SHA-256 with Base64 output: password plus salt gives a secret, then secret plus
   * challenge gives the answer. digest resets the MessageDigest, so one instance serves both
   * rounds.
   */
  static String authentication(String password, String salt, String challenge) {
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      String secret = Base64.getEncoder().encodeToString(sha.digest((password + salt).getBytes(StandardCharsets.UTF_8)));
      return Base64.getEncoder().encodeToString(sha.digest((secret + challenge).getBytes(StandardCharsets.UTF_8)));
    } catch (Exception ex) { throw new IllegalStateException(ex); }
  }
  void sceneChanged(String profile) {
    // Does nothing when control is off, the profile has no mapped scene, or OBS already shows that
    // scene.
    if (!options.obsControl) return; String scene = options.obsSceneMap.get(profile);
    if (scene != null && !scene.equals(currentScene)) setScene(scene);
  }
  boolean setScene(String scene) {
    // True means a request was issued, not that OBS switched; blank names and names over 120 chars
    // are refused.
    if (!connected || scene == null || scene.isBlank() || scene.length() > 120) return false;
    expectedScene = scene; expectedUntil = System.currentTimeMillis() + 5000;
    JsonObject data = new JsonObject(); data.addProperty("sceneName", scene); request("SetCurrentProgramScene", data); return true;
  }
  private void request(String type, JsonObject data) {
    // Above 128 pending ids the map is emptied, so replies to dropped ids arrive with a null type
    // and are ignored.
    if (requests.size() > 128) requests.clear(); String id = UUID.randomUUID().toString(); requests.put(id, type);
    JsonObject payload = new JsonObject(); payload.addProperty("requestType", type); payload.addProperty("requestId", id);
    payload.add("requestData", data); send(6, payload);
  }
  /**
   * Reads socket once so a concurrent close cannot null it between the check and the send.
   */
  private void send(int operation, JsonObject data) { WebSocket ws = socket; if (ws == null) return;
    JsonObject envelope = new JsonObject(); envelope.addProperty("op", operation); envelope.add("d", data); ws.sendText(envelope.toString(), true); }
  JsonObject status() { JsonObject result = new JsonObject(); result.addProperty("connected", connected); result.addProperty("status", status);
    result.addProperty("scene", currentScene); JsonArray values = new JsonArray();
    scenes.forEach(values::add); result.add("scenes", values); return result; }
  /**
   * Bumping generation makes any listener still running stale; the socket is aborted, not closed
   * with a handshake.
   */
  @Override public synchronized void close() { generation++; connected = false; status = "disconnected";
    WebSocket ws = socket; socket = null; if (ws != null) ws.abort(); requests.clear(); }
  private static String string(JsonObject object, String key) { return object != null && object.has(key) ? object.get(key).getAsString() : ""; }
}
