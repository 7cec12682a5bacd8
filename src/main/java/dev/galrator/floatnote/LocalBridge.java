/*
 * Runs a small HTTP server bound to the loopback address. It turns each POSTed JSON body into a
 * ChatMessage and hands it to a consumer supplied by the caller. start always calls stop first, so
 * an instance holds at most one listener, and it reports success or failure through the volatile
 * status text instead of throwing. Each request passes through handle, which checks the method,
 * and then accept, which bounds the body size, parses the JSON, resolves the platform and builds
 * the message. The outcome goes back to the client as a plain-text reply.
 */
package dev.galrator.floatnote;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** Puente HTTP local: recibe mensajes de chat en JSON {platform, user, text} desde 127.0.0.1. */
final class LocalBridge {
    private static final int MAX_BODY = 65536;
    private HttpServer server;
    /**
     * volatile so that a write made by start or stop is visible to readers on other threads.
     */
    volatile String status = "Puente local detenido";

    void start(int port, Consumer<ChatMessage> sink) {
        stop();
        try {
            HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            created.createContext("/", exchange -> handle(exchange, sink));
            created.start();
            // The field is assigned only after start succeeds, so a failed bind leaves server null
            // and stop has nothing to close.
            server = created;
            status = "Puente local escuchando en http://127.0.0.1:" + port;
        } catch (BindException ex) {
            status = "El puerto " + port + " del puente local está ocupado";
        } catch (IOException | RuntimeException ex) {
            status = "No se pudo abrir el puente local en el puerto " + port;
        }
    }

    void stop() {
        // The field is copied to a local and cleared before the server is stopped, so a second
        // stop call finds null. stop(0) does not wait for exchanges that are still running.
        HttpServer running = server;
        server = null;
        if (running != null) running.stop(0);
        status = "Puente local detenido";
    }

    private static void handle(HttpExchange exchange, Consumer<ChatMessage> sink) throws IOException {
        // try-with-resources closes the exchange on every path, including the early 405 return.
        try (exchange) {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) { reply(exchange, 405, "Usa POST con JSON {platform, user, text}"); return; }
            String error = accept(exchange.getRequestBody(), sink);
            reply(exchange, error == null ? 200 : 400, error == null ? "Mensaje recibido" : error);
        }
    }

    /** Envía el mensaje al destino; devuelve el motivo del rechazo o null si se aceptó. */
    private static String accept(InputStream in, Consumer<ChatMessage> sink) throws IOException {
        // Reading one byte past the limit detects an oversized body without reading the rest of
        // it: 65537 bytes read means the body is longer than 65536.
        byte[] bytes = in.readNBytes(MAX_BODY + 1);
        if (bytes.length > MAX_BODY) return "Mensaje demasiado grande";
        JsonObject body;
        // A parse failure, or a JSON value that is not an object, throws a RuntimeException and is
        // turned into a 400 reply.
        try { body = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject(); }
        catch (RuntimeException ex) { return "JSON inválido: se espera {platform, user, text}"; }
        Platform p = Platform.parse(RichContent.str(body, "platform"));
        if (p == null) return "Plataforma desconocida: usa kick, youtube, tiktok, facebook o twitch";
        String text = RichContent.str(body, "text");
        if (text.isBlank()) return "Falta el texto del mensaje";
        // Kick text is parsed with RichContent.kick; every other platform's text is handled by
        // RichContent.html.
        sink.accept(ChatMessage.rich(p, RichContent.str(body, "user"), p == Platform.KICK ? RichContent.kick(text) : RichContent.html(text, "")));
        return null;
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        // The declared length is the byte count, not the character count, so replies that contain
        // multi-byte UTF-8 are sent whole.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
