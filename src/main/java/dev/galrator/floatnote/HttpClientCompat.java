/*
 * Stops an HttpClient through a reflective shutdownNow call, so the code still runs on runtimes
 * whose HttpClient lacks that method; any other failure is only logged at debug level.
 */
package dev.galrator.floatnote;

import java.net.http.HttpClient;

final class HttpClientCompat {
    private HttpClientCompat() {
    }

    static void shutdownNow(HttpClient client) {
        try {
            HttpClient.class.getMethod("shutdownNow").invoke(client);
        } catch (NoSuchMethodException ignored) {
            // El runtime no ofrece shutdownNow; no hay nada que detener.
        } catch (ReflectiveOperationException | RuntimeException error) {
            FloatNoteClient.LOGGER.debug("No se pudo detener el cliente HTTP", error);
        }
    }
}
