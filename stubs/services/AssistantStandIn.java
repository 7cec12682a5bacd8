// Sustituto de Ollama y de una API compatible con OpenAI para pruebas locales (no es un modelo de lenguaje): contesta
// POST /api/chat y POST /v1/chat/completions en http://127.0.0.1:11434 con una respuesta calculada de los mensajes que
// recibe. Un resumen cuenta mensajes y usuarios y lista las palabras más repetidas y quién habló más; una traducción
// marca el idioma y cambia unas pocas palabras comunes del español. Orden: asistente clave KEY (vacía: sin clave).
package services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.PrintStream;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class AssistantStandIn {
    // "usuario (Plataforma): texto", una línea por mensaje del chat
    private static final Pattern LINE = Pattern.compile("^(.+?) \\([^)]*\\): (.*)$");
    private static final Pattern TARGET = Pattern.compile("idioma \"([^\"]+)\"");
    private static final Set<String> COMMON = Set.of("que", "los", "las", "del", "por", "con", "una", "para", "como", "pero",
            "the", "and", "you", "for", "this", "that", "esta", "este", "eso", "hay", "muy", "más", "mas", "son", "fue");
    private static final Map<String, String> ENGLISH = Map.ofEntries(Map.entry("hola", "hello"), Map.entry("adiós", "goodbye"),
            Map.entry("gracias", "thanks"), Map.entry("buenos", "good"), Map.entry("buenas", "good"), Map.entry("días", "morning"),
            Map.entry("noches", "night"), Map.entry("tardes", "afternoon"), Map.entry("mundo", "world"), Map.entry("sí", "yes"),
            Map.entry("amigo", "friend"), Map.entry("amigos", "friends"), Map.entry("juego", "game"), Map.entry("gato", "cat"),
            Map.entry("perro", "dog"), Map.entry("casa", "house"), Map.entry("bien", "well"), Map.entry("muy", "very"),
            Map.entry("qué", "what"), Map.entry("cómo", "how"), Map.entry("estás", "are you"), Map.entry("el", "the"),
            Map.entry("la", "the"), Map.entry("los", "the"), Map.entry("las", "the"), Map.entry("y", "and"),
            Map.entry("de", "of"), Map.entry("en", "in"), Map.entry("con", "with"), Map.entry("para", "for"),
            Map.entry("todos", "everyone"), Map.entry("todo", "everything"), Map.entry("por", "for"), Map.entry("directo", "live"));

    private final PrintStream out;
    private final LoopbackServer server;
    private volatile String key = "";

    AssistantStandIn(PrintStream out) {
        this.out = out;
        server = new LoopbackServer("asistente", "127.0.0.1", 11434, false);
        server.http("/api/chat", r -> chat(r, false));
        server.http("/v1/chat/completions", r -> chat(r, true));
    }

    void start() throws Exception { server.start(); }

    void close() { server.close(); }

    void command(String rest) {
        String[] words = rest.strip().split("\\s+", 2);
        if (!words[0].equals("clave")) { out.println("[asistente] órdenes: clave KEY"); return; }
        key = words.length > 1 ? words[1].strip() : "";
        out.println(key.isEmpty() ? "[asistente] sin clave" : "[asistente] clave puesta");
    }

    private LoopbackServer.Response chat(LoopbackServer.Request request, boolean compatible) {
        if (!request.method().equals("POST")) return LoopbackServer.Response.json(405, error("usa POST"));
        if (compatible && !key.isEmpty() && !request.headers().getOrDefault("authorization", "").equals("Bearer " + key)) {
            out.println("[asistente] POST " + request.path() + " sin la clave correcta → 401");
            // The error body is {"error": text} here, while the OpenAI API nests it as an object
            // with message, type, param and code fields.
            return LoopbackServer.Response.json(401, error("Incorrect API key provided"));
        }
        JsonObject body;
        try {
            body = JsonParser.parseString(request.text()).getAsJsonObject();
        } catch (RuntimeException ex) {
            return LoopbackServer.Response.json(400, error("el cuerpo no es JSON"));
        }
        String model = body.has("model") ? body.get("model").getAsString() : "";
        JsonArray messages = body.has("messages") ? body.getAsJsonArray("messages") : new JsonArray();
        out.println("[asistente] POST " + request.path() + " model=" + model + " mensajes=" + messages.size());
        String system = "", user = "";
        // Only the last system message and the last message of any other role survive this loop,
        // so earlier turns, assistant replies included, never reach the reply; Ollama and the
        // OpenAI API pass the whole list to the model.
        for (JsonElement m : messages) {
            JsonObject message = m.getAsJsonObject();
            String content = message.has("content") ? message.get("content").getAsString() : "";
            if (message.get("role").getAsString().equals("system")) system = content;
            else user = content;
        }
        String reply = system.contains("Traduce") ? translate(user, target(system)) : summary(user);
        JsonObject answer = new JsonObject();
        answer.addProperty("model", model);
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", reply);
        // The request's stream field is never read, so both shapes go out as one JSON object;
        // Ollama's /api/chat streams line-delimited chunks unless stream is false, and the OpenAI
        // API streams server-sent events when stream is true.
        if (compatible) {
            answer.addProperty("id", "chatcmpl-" + Long.toHexString(System.nanoTime()));
            answer.addProperty("object", "chat.completion");
            answer.addProperty("created", Instant.now().getEpochSecond());
            // No usage block with token counts is added, unlike the OpenAI API's chat completion
            // object.
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            answer.add("choices", choices);
        } else {
            // Ollama's final message also carries done_reason and duration and token counts, which
            // are left out here.
            answer.addProperty("created_at", Instant.now().toString());
            answer.add("message", message);
            answer.addProperty("done", true);
        }
        return LoopbackServer.Response.json(200, answer.toString());
    }

    // Cuenta mensajes y usuarios de las líneas "usuario (Plataforma): texto"
    private static String summary(String text) {
        Map<String, Integer> users = new LinkedHashMap<>(), words = new LinkedHashMap<>();
        int count = 0;
        for (String line : text.split("\n")) {
            if (line.isBlank()) continue;
            Matcher m = LINE.matcher(line.strip());
            String said = m.matches() ? m.group(2) : line;
            if (m.matches()) users.merge(m.group(1), 1, Integer::sum);
            count++;
            for (String word : said.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                if (word.length() > 2 && !COMMON.contains(word)) words.merge(word, 1, Integer::sum);
        }
        return "Resumen: " + count + (count == 1 ? " mensaje" : " mensajes") + " de " + users.size()
                + (users.size() == 1 ? " usuario" : " usuarios") + ". Palabras más repetidas: " + top(words)
                + ". Quienes más hablaron: " + top(users) + ".";
    }

    private static String top(Map<String, Integer> counts) {
        if (counts.isEmpty()) return "ninguna";
        // Orden estable: a igual cuenta queda primero lo que apareció antes
        List<Map.Entry<String, Integer>> sorted = counts.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue()).limit(5).toList();
        return sorted.stream().map(e -> e.getKey() + " (" + e.getValue() + ")").collect(Collectors.joining(", "));
    }

    private static String target(String system) {
        Matcher m = TARGET.matcher(system);
        return m.find() ? m.group(1) : "English";
    }

    // Marca el idioma y, hacia el inglés, cambia las palabras de la tabla; el resto queda igual
    private static String translate(String text, String language) {
        String lower = language.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("en") && !lower.startsWith("ingl")) return "[" + language + "] " + text;
        StringBuilder result = new StringBuilder();
        Matcher word = Pattern.compile("\\p{L}+").matcher(text);
        int last = 0;
        while (word.find()) {
            String found = word.group(), english = ENGLISH.get(found.toLowerCase(Locale.ROOT));
            result.append(text, last, word.start());
            if (english == null) result.append(found);
            else result.append(Character.isUpperCase(found.charAt(0)) ? Character.toUpperCase(english.charAt(0)) + english.substring(1) : english);
            last = word.end();
        }
        return "[" + language + "] " + result.append(text.substring(last));
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }
}
