/*
 * Posts chat messages to the session's Social Stream Ninja HTTP endpoint as a JSON sendChat action
 * and turns the reply into a boolean. The HTTP client runs on a single daemon thread owned by this
 * object, and close shuts both down.
 */
package dev.galrator.floatnote;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Envía mensajes al chat a través de la API de Social Stream Ninja. */
final class SocialStreamSender {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Chats3D-SocialStream-Envio");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The connection attempt times out after 8 s. Each request additionally has a 12 s timeout,
     * set in send.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).executor(executor).build();

    /** true solo indica que Social Stream recibió la solicitud, no que el mensaje llegó al chat. */
    CompletableFuture<Boolean> send(String session, ChatDestination destination, String message) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("action", "sendChat");
            body.addProperty("value", message);
            // For ALL or a null destination the target field is omitted.
            if (destination != null && destination != ChatDestination.ALL) body.addProperty("target", destination.apiName);
            // A null session throws here, and the catch below turns that into a failed future
            // rather than an exception from send.
            HttpRequest request = HttpRequest.newBuilder(URI.create("https://io.socialstream.ninja/" + session.trim()))
                    .timeout(Duration.ofSeconds(12)).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build();
            // Network errors complete the future exceptionally. Replies that came back but were
            // rejected complete it with false.
            return http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(SocialStreamSender::accepted);
        } catch (Exception ex) {
            return CompletableFuture.failedFuture(ex);
        }
    }

    // "failed" = nadie escucha en la sesión; "timeout" = la extensión no respondió
    private static boolean accepted(HttpResponse<String> response) {
        // Quotes are removed, so a JSON string reply such as "failed" is recognized the same as a
        // bare one.
        String body = response.body() == null ? "" : response.body().replace("\"", "").trim();
        return response.statusCode() == 200 && !body.equalsIgnoreCase("failed") && !body.equalsIgnoreCase("timeout");
    }

    void close() {
        executor.shutdownNow();
        // Stops the executor first, then the client, so no new sends run on the pool.
        HttpClientCompat.shutdownNow(http);
    }
}
