/*
 * Checks the local control gateway reached from F8: the web control page, the OBS overlay link,
 * actions sent over HTTP, chat sync with a second studio and a real OBS. setUp writes a config
 * with the local bridge and a private studio file naming the gateway port, an OBS scene map and
 * sync to a peer studio created in this JVM, then uses F8 to start the panel and copy the overlay
 * link. The key and base URL taken from that link drive every later request. act() posts an
 * action, ticks the game and finds its result by request id in the snapshot. Tests run in name
 * order and share the game, so settings and state carry over from one to the next.
 */
package dev.galrator.floatnote;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.net.*;
import java.net.http.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.*;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.*;

// F8 › Control local y OBS: panel web, fuente para OBS, OBS real y otro estudio sincronizado.
@TestMethodOrder(MethodOrderer.MethodName.class)
class GatewayJobsTest {
    /**
     * The OBS password must match the one the real OBS is set up with; the secret is shared by the
     * game and the peer.
     */
    static final String OBS_PASSWORD = "floatnote-obs-pruebas", SECRET = "clave-compartida-de-los-estudios";
    static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Receives every action the peer studio gets; the sync test drains it until a sync.command
     * arrives.
     */
    static final BlockingQueue<StudioGateway.GatewayAction> peerGot = new LinkedBlockingQueue<>();
    /**
     * What the peer reports as its state; replacing it lets the peer offer a new view to the game.
     */
    static final AtomicReference<JsonObject> peerState = new AtomicReference<>(new JsonObject());
    static StudioGateway peer;
    /**
     * ids counts act() calls so each request id is unique: t1, t2 and so on.
     */
    static int port, bridge, ids;
    static String f8, link, base;

    @BeforeAll static void setUp() throws Exception {
        // Three separate free ports: the gateway, the chat bridge and the peer studio.
        port = freePort(); bridge = freePort(); int peerPort = freePort();
        Path dir = Files.createDirectories(Game.CONFIG.resolve("chats-flotantes-3d/emotes"));
        // An 8 x 8 GIF named saludo, so the media.play action has a local file to queue.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", dir.resolve("saludo.gif").toFile());
        Files.writeString(Game.CONFIG.resolve("chats-flotantes-3d.json"), "{localBridge:true,bridgePort:" + bridge + "}");
        Files.writeString(dir.resolveSibling("studio-private.json"), "{integration:{port:" + port + ",obsSceneMap:{Mining:'Juego',Talking:'Charla'},"
            + "syncEnabled:true,syncCommands:true,syncPeerUrl:'http://127.0.0.1:" + peerPort + "',syncSecret:'" + SECRET + "'}}");
        // The peer listens on the port the private config names as its sync URL, and studio()
        // points the peer back at the gateway port, so the two sides reach each other with the
        // same secret.
        peer = studio(peerPort, SECRET, peerState::get, peerGot::add);
        f8 = Game.run("key F8", "press ▶", "press ▶", "press Control local y OBS", "scroll -3", "press Desactivado", "scroll -2",
            "press Guardar conexiones", "press Abrir editor completo", "scroll -1", "press Copiar enlace para OBS", "frame", "press Guardar y cerrar");
        // Takes the first non-space run after "[clipboard] "; (?s) lets .* cross the line breaks
        // of the whole F8 output.
        link = f8.replaceAll("(?s).*\\[clipboard\\] (\\S+).*", "$1");
        base = link.substring(0, link.indexOf("/overlay"));
    }

    @AfterAll static void close() { peer.close(); }

    @Test void f8StartsThePanelAndCopiesTheObsLink() throws Exception {
        assertTrue(link.startsWith("http://127.0.0.1:" + port + "/overlay?key="), f8);
        // Swapping /overlay for /control keeps the key, so the page loads; the same path without
        // the key answers 403.
        assertTrue(get(link.replace("/overlay", "/control")).contains("Panel de control"));
        assertEquals(403, send(base + "/control", null).statusCode());
    }

    @Test void controlPageActionsReachTheGame() throws Exception {
        act("device.mode", "mode:'HUD'");
        assertTrue(act("settings.save", "values:{hudShowPlatform:false}").startsWith("true"));
        // A string for a boolean setting is refused, so the result starts with "false".
        assertTrue(act("settings.save", "values:{hudShowPlatform:'no'}").startsWith("false Acción rechazada"));
        assertTrue(act("studio.demo", "").startsWith("true"));
        String demo = Game.run("tick 40", "frame");
        // After 40 ticks the demo card is drawn with its [PRUEBA] tag and no GUI texture image.
        assertTrue(demo.contains("[hud] [PRUEBA] ") && !demo.contains("[hud] imagen floatnote:textures/gui/"), demo);
        assertTrue(act("scene.select", "name:'Mining'").contains("[overlay] [Chats 3D] Escena: Mining"));
        assertTrue(act("profile.select", "name:'Construyendo'").startsWith("true"));
        assertEquals("Construyendo", snapshot().getAsJsonObject("device").get("activeProfile").getAsString());
        assertTrue(act("poll.start", "question:'¿Qué hacemos?',choices:['Minar','Construir']").contains("[world] 1. Minar · 0"));
        assertTrue(act("poll.stop", "").contains("[world] Votación finalizada"));
        assertTrue(act("media.play", "name:'saludo'").startsWith("true Multimedia en cola"));
        // The queued media shows up within 15 seconds as a dynamic emote texture in a frame.
        Game.await(() -> Game.run("wait 0.2", "frame"), "floatnote:dynamic/emote_");
        // The emergency pause toggles: the first call turns it on, the demo is then refused, and
        // the second call turns it off.
        assertTrue(act("studio.emergency", "").contains("Pausa de emergencia activada"));
        assertTrue(act("studio.demo", "").startsWith("false Activa el mod"));
        assertTrue(act("studio.emergency", "").contains("Pausa de emergencia desactivada"));
    }

    @Test void overlayShowsChatAndStudioViews() throws Exception {
        assertTrue(get(link).contains("Fuente para OBS"));
        // A chat message posted to the bridge port must then appear in the snapshot next to the
        // demo views.
        send("http://127.0.0.1:" + bridge, "{platform:'kick',user:'bea',text:'Hola desde el chat'}");
        act("studio.demo", "");
        JsonObject snap = snapshot();
        assertTrue(snap.get("messages").toString().contains("Hola desde el chat") && snap.get("views").toString().contains("adventure-game"));
    }

    @Test void studioSyncSharesVotesAndViews() throws Exception {
        // A 120-second poll stays open for the whole test.
        act("poll.start", "question:'¿Mapa?',choices:['Nether','End'],seconds:120");
        // A vote shared by the peer is counted locally as one vote for Nether after half a second
        // and a few ticks.
        peer.shareChat(new ChatMessage(Platform.TWITCH, "ana", "!vote 1"));
        Thread.sleep(500);
        assertTrue(Game.run("tick 5", "frame").contains("[world] 1. Nether · 1"));
        send("http://127.0.0.1:" + bridge, "{platform:'twitch',user:'luis',text:'!vote 2'}");
        Game.run("tick 5");
        StudioGateway.GatewayAction got;
        // Skips other forwarded actions; if five seconds pass with nothing, got is null and the
        // next line fails.
        do got = peerGot.poll(5, TimeUnit.SECONDS); while (got != null && !got.type().equals("sync.command"));
        assertEquals("!vote 2", got.data().get("text").getAsString());
        // A one-view peer state; after 1.5 seconds the game has read it and lists the view with a
        // "peer:" prefix.
        peerState.set(JsonParser.parseString("{views:[{key:'tablero',title:'Tablero',width:64,height:32,rects:[],labels:[],image:''}]}").getAsJsonObject());
        Thread.sleep(1500);
        Game.run("tick 5");
        assertTrue(snapshot().get("panelLayout").toString().contains("peer:tablero"));
        // A studio with no server of its own and a different secret; the game refuses its chat, so
        // its sync status reports 403.
        StudioGateway intruder = studio(0, "otra-clave-distinta-de-la-buena", JsonObject::new, a -> {});
        intruder.shareChat(new ChatMessage(Platform.KICK, "eva", "!vote 2"));
        Thread.sleep(500);
        assertTrue(intruder.status().getAsJsonObject("sync").get("status").getAsString().contains("403"));
        intruder.close();
    }

    // Necesita OBS en 127.0.0.1:4455 (.ci/run: stubs/obs-setup.sh floatnote-obs-pruebas Juego Charla).
    @Test void obsFollowsTheModSceneAndBack() throws Exception {
        // Only checks that the port answers; without OBS the test is skipped instead of failing.
        try (Socket s = new Socket("127.0.0.1", 4455)) { } catch (Exception e) { Assumptions.abort("OBS no responde en 127.0.0.1:4455"); }
        // A wrong password first, so the status must read authentication_failed before the right
        // one is saved.
        act("integrations.save", "obsEnabled:true,obsPassword:'clave-mala'");
        Thread.sleep(1000);
        Game.run("tick");
        assertEquals("authentication_failed", obs().get("status").getAsString());
        act("integrations.save", "obsPassword:'" + OBS_PASSWORD + "'");
        // Up to 40 checks 100 ms apart, ticking the game each time, until OBS reports connected.
        for (int i = 0; i < 40 && !obs().get("connected").getAsBoolean(); i++) { Thread.sleep(100); Game.run("tick"); }
        // Talking maps to the OBS scene Charla in obsSceneMap, so OBS must switch to it.
        act("scene.select", "name:'Talking'");
        Thread.sleep(800);
        Game.run("tick 5");
        assertEquals("Charla", obs().get("scene").getAsString());
        WebSocket ws = obsClient();
        // A scene change made in OBS itself maps back through obsSceneMap, so Juego must select
        // the mod scene Mining.
        ws.sendText("{\"op\":6,\"d\":{\"requestType\":\"SetCurrentProgramScene\",\"requestId\":\"a\",\"requestData\":{\"sceneName\":\"Juego\"}}}", true);
        Thread.sleep(800);
        assertTrue(Game.run("tick 5").contains("[overlay] [Chats 3D] Escena: Mining"));
        ws.abort();
    }

    /**
     * The OBS part of the integrations block in the snapshot: status, connected flag and current
     * scene.
     */
    static JsonObject obs() throws Exception { return snapshot().getAsJsonObject("integrations").getAsJsonObject("obs"); }

    /**
     * Performs the obs-websocket handshake: read Hello with its salt and challenge, send Identify
     * with the computed proof, expect Identified (op 2).
     */
    static WebSocket obsClient() throws Exception {
        BlockingQueue<String> in = new LinkedBlockingQueue<>();
        WebSocket ws = HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:4455"), new WebSocket.Listener() {
            // Queues each text frame and asks for one more; without request(1) the listener would
            // get no further messages.
            public CompletionStage<?> onText(WebSocket w, CharSequence d, boolean last) { in.add(d.toString()); w.request(1); return null; }
        }).get(5, TimeUnit.SECONDS);
        JsonObject auth = JsonParser.parseString(in.poll(5, TimeUnit.SECONDS)).getAsJsonObject().getAsJsonObject("d").getAsJsonObject("authentication");
        // ObsConnection.authentication builds the proof from the password, salt and challenge, the
        // same way the game signs in.
        String proof = ObsConnection.authentication(OBS_PASSWORD, auth.get("salt").getAsString(), auth.get("challenge").getAsString());
        ws.sendText("{\"op\":1,\"d\":{\"rpcVersion\":1,\"authentication\":\"" + proof + "\"}}", true);
        assertTrue(in.poll(5, TimeUnit.SECONDS).contains("\"op\":2"));
        return ws;
    }

    // Acción del panel web; devuelve "ok estado" de su resultado y lo que muestra el juego.
    static String act(String type, String data) throws Exception {
        String id = "t" + ++ids;
        // _requestId always goes first in data so the result can be matched; an empty data string
        // adds nothing after it.
        send(base + "/api/action?key=" + key(), "{type:'" + type + "',data:{_requestId:'" + id + "'" + (data.isEmpty() ? "" : "," + data) + "}}");
        // Five ticks and a short wait let the game handle the action before the results are read.
        String out = Game.run("tick 5", "wait 0.2", "frame");
        for (var e : snapshot().getAsJsonArray("actionResults")) { JsonObject r = e.getAsJsonObject();
            if (r.get("id").getAsString().equals(id)) return r.get("ok").getAsString() + " " + r.get("status").getAsString() + "\n" + out; }
        // "?" marks that no result with this id reached the snapshot.
        return "?\n" + out;
    }

    // Otro estudio (own 0: sin servidor) enlazado con el del juego.
    static StudioGateway studio(int own, String secret, Supplier<JsonObject> state, Consumer<StudioGateway.GatewayAction> actions) {
        IntegrationOptions o = new IntegrationOptions();
        // gatewayEnabled follows own > 0, while the port is at least 1024 even with no server;
        // sync always targets the game's gateway port.
        o.gatewayEnabled = own > 0; o.port = Math.max(own, 1024); o.syncEnabled = o.syncCommands = true; o.syncSecret = secret; o.syncPeerUrl = "http://127.0.0.1:" + port;
        StudioGateway gateway = new StudioGateway();
        gateway.configure(o, state, actions);
        return gateway;
    }

    /**
     * Everything after "key=" in the copied link, which ends with that parameter.
     */
    static String key() { return link.substring(link.indexOf("key=") + 4); }
    static JsonObject snapshot() throws Exception { return JsonParser.parseString(get(base + "/api/snapshot?key=" + key())).getAsJsonObject(); }
    static String get(String url) throws Exception { return send(url, null).body(); }
    static HttpResponse<String> send(String url, String body) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(url));
        // A null body sends a GET, any other body a POST with that string.
        return HTTP.send((body == null ? r : r.POST(HttpRequest.BodyPublishers.ofString(body))).build(), HttpResponse.BodyHandlers.ofString());
    }
    /**
     * Binds port 0 so the system picks a free port, reads it and closes the socket.
     */
    static int freePort() throws Exception { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }
}
