package dev.galrator.floatnote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;
import java.util.stream.Stream;

import launcher.Launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

// Ayuda de las pruebas: el juego tal como lo arranca NeoForge (el lanzador de stubs/), con una carpeta de
// configuración temporal; run() devuelve lo que vería el jugador. Una JVM por clase de prueba (pom.xml).
final class Game {
    /**
     * Set while Game is loading, before any test starts the launcher. Every test class that uses
     * Game.CONFIG therefore points the mod at this temporary folder.
     */
    static final Path CONFIG;
    static {
        try { CONFIG = Files.createTempDirectory("floatnote-config"); } catch (IOException e) { throw new UncheckedIOException(e); }
        System.setProperty("floatnote.configDir", CONFIG.toString());
    }

    private Game() { }

    /**
     * Swaps System.out only while the lines run. The finally block restores it even if a line
     * throws, and the captured text is echoed to the real stdout.
     */
    static String run(String... lines) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Launcher launcher = Launcher.start();
            for (String line : lines) launcher.run(line);
        } finally {
            System.setOut(original);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        original.print(text);
        return text;
    }

    static FloatNoteClient client() { return FloatNoteClient.INSTANCE; }

    // Repite la comprobación (hasta 15 s) hasta que su salida contiene todos los textos esperados
    static String await(Supplier<String> probe, String... expected) throws InterruptedException {
        String out = probe.get();
        for (int i = 0; i < 30 && !Stream.of(expected).allMatch(out::contains); i++) { Thread.sleep(500); out = probe.get(); }
        // Each missing text fails on its own, and the message carries the last full output.
        for (String text : expected) assertTrue(out.contains(text), text + "\n" + out);
        return out;
    }
}
