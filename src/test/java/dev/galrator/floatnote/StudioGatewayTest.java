/*
 * Runs real StudioGateway HTTP servers on free local ports and checks access keys, action
 * delivery, peer sync and URL publishing. Each gateway is built by gateway(), which registers it
 * for closing after the test, gives it an empty history and applies IntegrationOptions. The URLs
 * it publishes carry the access key as a key query parameter, and requests are made with
 * java.net.http against those URLs. Sync tests chain two gateways, one sending shared chat to the
 * other's port with a shared secret.
 */
package dev.galrator.floatnote;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class StudioGatewayTest {
    private static final String SECRET = "clave-compartida-de-prueba-123";
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Every gateway a test creates, closed in close() after each test so its port is freed.
     */
    private final List<StudioGateway> gateways = new ArrayList<>();

    @AfterEach void close() { gateways.forEach(StudioGateway::close); }

    @Test void everyRequestNeedsTheKey() throws Exception {
        String control = gateway(options(), action -> {}).urls().get("control");
        // The control URL carries the key as a query; cutting at "/control" gives a key-less base
        // for the denied requests.
        String base = control.substring(0, control.indexOf("/control"));
        // A missing or wrong key gives 403 on the API and on the control page alike.
        assertEquals(403, get(base + "/api/snapshot").statusCode());
        assertEquals(403, get(base + "/api/snapshot?key=otra").statusCode());
        assertEquals(403, get(base + "/control").statusCode());
        assertEquals(200, get(control.replace("/control", "/api/snapshot")).statusCode());
        // The history is empty because gateway() installs List::of as the history supplier.
        assertEquals("[]", get(control.replace("/control", "/api/history")).body());
        assertTrue(get(control).body().contains("Panel de control"));
    }

    @Test void actionsReachTheConsumerOrReportAFullQueue() throws Exception {
        BlockingQueue<StudioGateway.GatewayAction> received = new LinkedBlockingQueue<>();
        AtomicBoolean full = new AtomicBoolean();
        // The consumer throwing RejectedExecutionException stands for a full queue, which the
        // gateway must answer with 503 and ok false.
        StudioGateway gateway = gateway(options(), action -> {
            if (full.get()) throw new RejectedExecutionException("llena");
            received.add(action);
        });
        String url = gateway.urls().get("control").replace("/control", "/api/action");
        assertEquals(200, post(url, "{\"type\":\"scene.next\",\"data\":{\"_requestId\":\"a1\"}}").statusCode());
        // poll without a timeout is used, so the test expects the consumer to have run before the
        // 200 response came back.
        StudioGateway.GatewayAction action = received.poll();
        assertEquals("scene.next", action.type());
        assertEquals("a1", action.data().get("_requestId").getAsString());
        assertEquals(400, post(url, "no es json").statusCode());
        full.set(true);
        HttpResponse<String> rejected = post(url, "{\"type\":\"scene.next\"}");
        assertEquals(503, rejected.statusCode());
        assertTrue(rejected.body().contains("\"ok\":false"));
    }

    @Test void syncNeedsTheSharedSecret() throws Exception {
        BlockingQueue<StudioGateway.GatewayAction> commands = new LinkedBlockingQueue<>();
        // The receiver has no peer of its own and only accepts commands signed with SECRET.
        IntegrationOptions receiver = sync(options(), "", SECRET);
        gateway(receiver, action -> { if (action.type().equals("sync.command")) commands.add(action); });
        String peer = "http://127.0.0.1:" + receiver.port;

        gateway(sync(options(), peer, SECRET), action -> {}).shareChat(new ChatMessage(Platform.TWITCH, "ana", "!join"));
        // Delivery between gateways is asynchronous, so the test waits up to five seconds for the
        // command.
        StudioGateway.GatewayAction command = commands.poll(5, TimeUnit.SECONDS);
        assertNotNull(command);
        assertEquals("!join", command.data().get("text").getAsString());
        assertEquals("ana", command.data().get("user").getAsString());
        assertEquals(Platform.TWITCH, Platform.parse(command.data().get("platform").getAsString()));

        // A sender with a different secret must get nothing through in 1.5 s, and its sync status
        // must report the 403.
        StudioGateway intruder = gateway(sync(options(), peer, "otra-clave-distinta-de-la-buena"), action -> {});
        intruder.shareChat(new ChatMessage(Platform.KICK, "bea", "!run"));
        assertNull(commands.poll(1500, TimeUnit.MILLISECONDS));
        assertTrue(intruder.status().getAsJsonObject("sync").get("status").getAsString().contains("403"));
        // A plain POST to the sync endpoint with no secret is refused too.
        assertEquals(403, post(peer + "/api/sync", "{\"command\":{\"text\":\"!run\"}}").statusCode());
    }

    @Test void urlsFollowTheLanSetting() throws Exception {
        IntegrationOptions options = options();
        StudioGateway gateway = gateway(options, action -> {});
        String control = gateway.urls().get("control");
        String key = control.substring(control.indexOf("?key="));
        assertTrue(control.startsWith("http://127.0.0.1:" + options.port + "/control?key="));
        assertEquals("http://127.0.0.1:" + options.port + "/overlay" + key, gateway.urls().get("overlay"));
        assertNull(gateway.urls().get("mobile"));

        options.lanEnabled = true;
        // Reconfiguring the same gateway with LAN enabled adds a mobile URL that keeps the same
        // port and key.
        gateway.configure(options, JsonObject::new, action -> {});
        String mobile = gateway.urls().get("mobile");
        assertNotNull(mobile);
        assertTrue(mobile.endsWith(":" + options.port + "/control" + key));
        assertEquals(200, get(mobile.replace("/control", "/api/snapshot")).statusCode());

        options.gatewayEnabled = false;
        gateway.configure(options, JsonObject::new, action -> {});
        // With the gateway disabled, no control URL is published.
        assertNull(gateway.urls().get("control"));
    }

    /**
     * The gateway is added for cleanup and given its history supplier before configure starts it.
     */
    private StudioGateway gateway(IntegrationOptions options, Consumer<StudioGateway.GatewayAction> actions) {
        StudioGateway gateway = new StudioGateway();
        gateways.add(gateway);
        gateway.historySupplier(List::of);
        gateway.configure(options, JsonObject::new, actions);
        return gateway;
    }

    private static IntegrationOptions options() throws Exception {
        IntegrationOptions options = new IntegrationOptions();
        options.gatewayEnabled = true;
        try (ServerSocket socket = new ServerSocket(0)) { options.port = socket.getLocalPort(); }
        return options;
    }

    /**
     * Mutates and returns the same options object, so calls can be nested around options().
     */
    private static IntegrationOptions sync(IntegrationOptions options, String peer, String secret) {
        options.syncEnabled = true; options.syncCommands = true; options.syncPeerUrl = peer; options.syncSecret = secret;
        return options;
    }

    private HttpResponse<String> get(String url) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> post(String url, String body) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString());
    }
}
