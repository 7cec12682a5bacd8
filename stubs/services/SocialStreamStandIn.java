// Sustituto de Social Stream Ninja para pruebas locales: el relé de io.socialstream.ninja (TLS en 127.0.1.1:443).
// wss://io.socialstream.ninja/join/SESION/CANAL[/CANAL_DE_SALIDA] une un socket al canal de una sesión; lo que publica
// llega a los demás sockets de la sesión unidos a su canal de salida (por defecto el suyo). El mod escucha en el canal 4.
// POST https://io.socialstream.ninja/SESION {"action":"sendChat",…} pasa la orden al lado de la extensión (sockets de la
// sesión en otro canal, o la marca "ssn extension SESION on") y contesta ok, o failed si no hay nadie.
// Entrada estándar: ssn SESION {json} publica un mensaje de SSN en el canal 4; ssn sesiones; ssn extension SESION on|off.
package services;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.PrintStream;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class SocialStreamStandIn {
    private static final String MOD_CHANNEL = "4";

    /** Un socket unido: su número, la sesión, el canal en el que escucha y el canal en el que publica. */
    private record Member(int id, String session, String channel, String target) {}

    private final PrintStream out;
    private final LoopbackServer server = new LoopbackServer("ssn", "127.0.1.1", 443, true);
    private final Map<LoopbackServer.Socket, Member> members = new ConcurrentHashMap<>();
    private final Set<String> extensions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger serial = new AtomicInteger();

    SocialStreamStandIn(PrintStream out) {
        this.out = out;
        server.websocket("/join/", new LoopbackServer.WebSocketHandler() {
            @Override public void open(LoopbackServer.Socket s, LoopbackServer.Request handshake) { join(s, handshake.path()); }

            @Override public void text(LoopbackServer.Socket s, String text) {
                Member m = members.get(s);
                if (m == null) return;
                int sent = publish(m.session(), m.target(), text, s);
                out.println("[ssn] " + m.session() + " socket " + m.id() + " publica en el canal " + m.target() + " (" + sent + " sockets): " + shorten(text));
            }

            @Override public void closed(LoopbackServer.Socket s) {
                Member m = members.remove(s);
                if (m != null) out.println("[ssn] " + m.session() + " socket " + m.id() + " salió del canal " + m.channel());
            }
        });
        server.http("/", this::api);
    }

    void start() throws Exception {
        server.start();
        out.println("[ssn] escuchando en wss://io.socialstream.ninja (127.0.1.1:443)");
    }

    void close() { server.close(); }

    private void join(LoopbackServer.Socket s, String path) {
        String[] parts = path.substring("/join/".length()).split("/");
        if (parts.length < 2 || parts.length > 3 || parts[0].isEmpty() || parts[1].isEmpty()) {
            out.println("[ssn] ruta de unión inválida: " + path);
            s.close(1008, "join/SESION/CANAL");
            return;
        }
        Member m = new Member(serial.incrementAndGet(), parts[0], parts[1], parts.length == 3 ? parts[2] : parts[1]);
        members.put(s, m);
        out.println("[ssn] " + m.session() + " socket " + m.id() + " unido al canal " + m.channel()
                + (m.target().equals(m.channel()) ? "" : ", publica en el canal " + m.target()));
    }

    // Lo que se publica en un canal llega a todos los sockets de la sesión unidos a ese canal, menos al que lo envía
    private int publish(String session, String channel, String text, LoopbackServer.Socket from) {
        int sent = 0;
        for (Map.Entry<LoopbackServer.Socket, Member> e : members.entrySet()) {
            Member m = e.getValue();
            if (e.getKey() == from || !m.session().equals(session) || !m.channel().equals(channel)) continue;
            e.getKey().send(text);
            sent++;
        }
        return sent;
    }

    // La API HTTP: POST /SESION con una orden para la extensión
    private LoopbackServer.Response api(LoopbackServer.Request r) {
        String session = r.path().substring(1);
        if (!r.method().equals("POST") || session.isEmpty() || session.contains("/")) return LoopbackServer.Response.text(404, "Not Found");
        JsonObject body;
        try {
            body = JsonParser.parseString(r.text()).getAsJsonObject();
        } catch (Exception ex) {
            out.println("[ssn] POST " + session + " con un cuerpo que no es JSON: " + shorten(r.text()));
            return LoopbackServer.Response.text(400, "failed");
        }
        String action = str(body, "action"), target = str(body, "target");
        out.println("[ssn] " + action + " " + session + " target=" + (target.isEmpty() ? "(todos)" : target) + " \"" + str(body, "value") + "\"");
        int sent = 0;
        for (Map.Entry<LoopbackServer.Socket, Member> e : members.entrySet()) {
            Member m = e.getValue();
            if (!m.session().equals(session) || m.channel().equals(MOD_CHANNEL)) continue;
            e.getKey().send(body.toString());
            sent++;
        }
        boolean extension = sent > 0 || extensions.contains(session);
        out.println("[ssn]   " + (extension ? "enviado a la extensión (" + sent + " sockets): ok" : "sin extensión en la sesión: failed"));
        return LoopbackServer.Response.text(200, extension ? "ok" : "failed");
    }

    void command(String rest) {
        String[] words = rest.strip().split("\\s+", 2);
        if (words[0].equals("sesiones")) { sessions(); return; }
        if (words[0].equals("extension") && words.length == 2) { extension(words[1].split("\\s+")); return; }
        if (words.length < 2 || words[0].isEmpty()) { usage(); return; }
        JsonObject message;
        try {
            message = JsonParser.parseString(words[1]).getAsJsonObject();
        } catch (Exception ex) {
            out.println("[ssn] el mensaje no es un objeto JSON: " + words[1]);
            return;
        }
        int sent = publish(words[0], MOD_CHANNEL, message.toString(), null);
        out.println("[ssn] " + words[0] + " → canal " + MOD_CHANNEL + " (" + sent + " sockets): " + shorten(message.toString()));
    }

    private void extension(String[] args) {
        if (args.length != 2 || !args[1].matches("on|off")) { usage(); return; }
        if (args[1].equals("on")) extensions.add(args[0]);
        else extensions.remove(args[0]);
        out.println("[ssn] " + args[0] + ": extensión " + (args[1].equals("on") ? "activada" : "desactivada"));
    }

    private void sessions() {
        Map<String, StringBuilder> list = new TreeMap<>();
        for (String session : extensions) list.computeIfAbsent(session, k -> new StringBuilder(" [extensión on]"));
        for (Member m : members.values())
            list.computeIfAbsent(m.session(), k -> new StringBuilder()).append(" socket ").append(m.id()).append(" canal ").append(m.channel())
                    .append(m.target().equals(m.channel()) ? "" : "→" + m.target()).append(';');
        if (list.isEmpty()) out.println("[ssn] no hay sesiones");
        list.forEach((session, sockets) -> out.println("[ssn] " + session + ":" + sockets));
    }

    private void usage() {
        out.println("[ssn] órdenes: ssn SESION {json} | ssn sesiones | ssn extension SESION on|off");
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static String shorten(String text) {
        return text.length() > 200 ? text.substring(0, 200) + "…" : text;
    }
}
