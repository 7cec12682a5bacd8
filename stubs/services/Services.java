// Arranque de los servicios sustitutos para pruebas locales (no forman parte del mod): Social Stream Ninja, Twitch, Kick,
// YouTube, Streamer.bot, los hosts de imágenes, el asistente y la voz a texto. Después lee una orden por línea: la
// primera palabra nombra el sustituto y el resto de la línea es para él; quit termina.
package services;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class Services {
    private final PrintStream out;
    private final Map<String, Consumer<String>> commands = new LinkedHashMap<>();
    private final List<Runnable> closers = new ArrayList<>();

    /** El arranque de un sustituto, que puede fallar (p. ej. el puerto ya está ocupado). */
    private interface Start {
        void run() throws Exception;
    }

    private Services(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Services services = start(out);
        out.println("[servicios] listo");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("quit"); line = in.readLine()) services.command(line);
        services.close();
        System.exit(0);
    }

    /** Arranca todos los sustitutos; los que no pueden escuchar en su dirección lo dicen y los demás siguen. */
    public static Services start(PrintStream out) {
        Services s = new Services(out);
        SocialStreamStandIn ssn = new SocialStreamStandIn(out);
        s.add("ssn", ssn::start, ssn::command, ssn::close);
        TwitchStandIn twitch = new TwitchStandIn(out);
        s.add("twitch", twitch::start, twitch::command, twitch::close);
        KickStandIn kick = new KickStandIn(out);
        s.add("kick", kick::start, kick::command, kick::close);
        YouTubeStandIn youtube = new YouTubeStandIn(out);
        s.add("youtube", youtube::start, youtube::command, youtube::close);
        StreamerBotStandIn sb = new StreamerBotStandIn(out);
        s.add("sb", sb::start, sb::command, sb::close);
        ImageHostStandIn images = new ImageHostStandIn(out);
        s.add("imagenes", images::start, images::command, images::close);
        AssistantStandIn assistant = new AssistantStandIn(out);
        s.add("asistente", assistant::start, assistant::command, assistant::close);
        SpeechStandIn speech = new SpeechStandIn(out);
        s.add("voz", speech::start, speech::command, speech::close);
        return s;
    }

    private void add(String name, Start start, Consumer<String> command, Runnable close) {
        try {
            start.run();
            commands.put(name, command);
            closers.add(close);
        } catch (Exception ex) {
            out.println("[servicios] " + name + " no arrancó: " + ex);
        }
    }

    /** "ssn SESION {...}" → ssn.command("SESION {...}"). */
    public void command(String line) {
        String text = line.strip();
        if (text.isEmpty()) return;
        int space = text.indexOf(' ');
        String name = space < 0 ? text : text.substring(0, space), rest = space < 0 ? "" : text.substring(space + 1).strip();
        Consumer<String> target = commands.get(name);
        if (target == null) { out.println("[servicios] no hay sustituto '" + name + "'; hay: " + String.join(", ", commands.keySet())); return; }
        try {
            target.accept(rest);
        } catch (RuntimeException ex) {
            out.println("[" + name + "] error: " + ex);
        }
    }

    public void close() {
        for (Runnable close : closers) close.run();
        closers.clear();
        commands.clear();
    }
}
