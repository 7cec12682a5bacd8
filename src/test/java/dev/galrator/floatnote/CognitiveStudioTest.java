package dev.galrator.floatnote;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

class CognitiveStudioTest {
    private final CognitiveStudio studio = new CognitiveStudio();
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    private HttpServer server;

    @AfterEach void close() { studio.close(); if (server != null) server.stop(0); }

    private String serve(String path, String reply) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            seen.put("path", exchange.getRequestURI().getPath());
            seen.put("type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            seen.put("auth", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static ChatHistory.Entry entry(String user, String text, boolean simulated) {
        return new ChatHistory.Entry(0L, Platform.TWITCH, "", user, text, simulated, MessagePriority.NORMAL, List.of());
    }

    private JsonObject await(Predicate<JsonObject> done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.test(studio.snapshot()); i++) Thread.sleep(50);
        return studio.snapshot();
    }

    private CognitiveOptions assistant(String style, String endpoint, String key) {
        CognitiveOptions o = new CognitiveOptions();
        o.assistantEnabled = true; o.apiStyle = style; o.endpoint = endpoint; o.model = "m1"; o.apiKey = key;
        return o;
    }

    @Test void ollamaSummaryUsesRealHistory() throws Exception {
        studio.configure(assistant("OLLAMA", serve("/api/chat", "{\"message\":{\"role\":\"assistant\",\"content\":\"Todo bien\"},\"done\":true}"), "k"));
        studio.ask("summary", List.of(entry("ana", "hola", false), entry("bot", "demo", true)), "");
        assertEquals("Todo bien", await(s -> !s.get("output").getAsString().isEmpty()).get("output").getAsString());
        JsonObject body = JsonParser.parseString(seen.get("body")).getAsJsonObject();
        assertEquals("/api/chat", seen.get("path"));
        assertEquals("null", seen.get("auth"));
        assertEquals("m1", body.get("model").getAsString());
        assertFalse(body.get("stream").getAsBoolean());
        assertEquals("system", body.getAsJsonArray("messages").get(0).getAsJsonObject().get("role").getAsString());
        assertEquals("ana (Twitch): hola", body.getAsJsonArray("messages").get(1).getAsJsonObject().get("content").getAsString());
    }

    @Test void compatibleTranslationSendsKeyOnlyWhenSet() throws Exception {
        String url = serve("/v1/chat/completions", "{\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":\"hello\"}}]}");
        for (String key : List.of("secreta", "")) {
            seen.clear();
            studio.configure(assistant("COMPATIBLE", url, key));
            studio.ask("translate", List.of(), "hola");
            assertEquals("hello", await(s -> s.get("status").getAsString().equals("Traducción lista")).get("output").getAsString());
            assertEquals(key.isEmpty() ? "null" : "Bearer secreta", seen.get("auth"));
            assertEquals("hola", JsonParser.parseString(seen.get("body")).getAsJsonObject().getAsJsonArray("messages").get(1).getAsJsonObject().get("content").getAsString());
        }
    }

    @Test void transcriptionFillsTheDraftOnly() throws Exception {
        CognitiveOptions o = new CognitiveOptions();
        o.voiceEnabled = true; o.speechEndpoint = serve("/inference", "{\"text\":\" hola mundo \"}"); o.speechKey = "k2";
        studio.configure(o);
        studio.transcribe(new byte[] {1, 2, 3}, "audio/webm;codecs=opus");
        assertEquals("hola mundo", await(s -> !s.get("draft").getAsString().isEmpty()).get("draft").getAsString());
        assertTrue(seen.get("type").startsWith("multipart/form-data; boundary="));
        assertEquals("Bearer k2", seen.get("auth"));
        String body = seen.get("body");
        assertTrue(body.contains("name=\"file\"; filename=\"audio.webm\"\r\nContent-Type: audio/webm;codecs=opus\r\n\r\n\u0001\u0002\u0003\r\n"), body);
        for (String part : List.of("response_format\"\r\n\r\njson", "temperature\"", "language\"\r\n\r\nes", "model\"\r\n\r\nwhisper-1"))
            assertTrue(body.contains(part), part);
        assertTrue(studio.snapshot().get("output").getAsString().isEmpty());
        studio.cancel();
        assertEquals("", studio.draft());
    }

    @Test void disabledAndUnreachableServicesExplainThemselves() throws Exception {
        studio.ask("summary", List.of(entry("ana", "hola", false)), "");
        assertEquals("El asistente está desactivado", studio.snapshot().get("status").getAsString());
        studio.voiceToggle();
        assertFalse(studio.snapshot().get("recording").getAsBoolean());
        assertEquals("El dictado está desactivado", studio.snapshot().get("status").getAsString());
        String url = serve("/api/chat", "{}");
        server.stop(0); server = null;
        studio.configure(assistant("OLLAMA", url, ""));
        studio.ask("summary", List.of(entry("ana", "hola", false)), "");
        String status = await(s -> s.get("status").getAsString().startsWith("No se pudo")).get("status").getAsString();
        assertEquals("No se pudo conectar con " + url, status);
    }

    @Test void questionsAreGroupedDismissedAndRestored() {
        studio.inspectQuestions(List.of(entry("ana", "¿A qué hora empieza el directo?", false),
            entry("luis", "a que hora empieza el directo??", false), entry("eva", "hola a todos", false),
            entry("leo", "¿Qué juego es?", false), entry("bot", "¿a qué hora empieza?", true), entry("max", "!vote 1?", false)));
        var questions = studio.snapshot().getAsJsonArray("questions");
        assertEquals(2, questions.size());
        JsonObject first = questions.get(0).getAsJsonObject();
        assertEquals(2, first.get("count").getAsInt());
        assertEquals("[\"ana\",\"luis\"]", first.get("users").toString());
        studio.dismissQuestion(first.get("id").getAsString());
        assertEquals(1, studio.snapshot().getAsJsonArray("questions").size());
        studio.restoreQuestions();
        assertEquals(2, studio.snapshot().getAsJsonArray("questions").size());
    }
}
