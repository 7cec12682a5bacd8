// Sustituto del chat de Twitch para pruebas locales: IRC anónimo sobre WebSocket (wss://irc-ws.chat.twitch.tv:443).
// Contesta CAP, NICK, JOIN y PING como Twitch y reparte a los que están en un canal los mensajes que se le dan por la
// entrada estándar: twitch CANAL USUARIO TEXTO, twitch bits|mod|sub|raid …, twitch reconnect, twitch drop.
package services;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class TwitchStandIn {
    private static final String HOST = "tmi.twitch.tv";
    // Emotes globales de Twitch que se reconocen por su nombre en el texto
    private static final Map<String, String> EMOTES = Map.ofEntries(Map.entry("Kappa", "25"), Map.entry("PogChamp", "88"),
            Map.entry("Kreygasm", "41"), Map.entry("DansGame", "33"), Map.entry("SMOrc", "52"), Map.entry("BibleThump", "86"),
            Map.entry("ResidentSleeper", "245"), Map.entry("4Head", "354"), Map.entry("LUL", "425618"),
            Map.entry("SeemsGood", "64138"), Map.entry("NotLikeThis", "58765"), Map.entry("HeyGuys", "30259"),
            Map.entry("VoHiYo", "81274"));

    /** Lo que sabe el servidor de cada conexión: el apodo y los canales en los que está. */
    private static final class Session {
        volatile String nick = "";
        final Set<String> channels = ConcurrentHashMap.newKeySet();
    }

    private final PrintStream out;
    private final LoopbackServer server;
    private final Map<LoopbackServer.Socket, Session> sessions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "twitch-ping");
        t.setDaemon(true);
        return t;
    });

    TwitchStandIn(PrintStream out) {
        this.out = out;
        server = new LoopbackServer("twitch", "127.0.1.2", 443, true);
        server.websocket("/", new LoopbackServer.WebSocketHandler() {
            @Override public void open(LoopbackServer.Socket s, LoopbackServer.Request handshake) {
                sessions.put(s, new Session());
                out.println("[twitch] conexión nueva");
            }

            @Override public void text(LoopbackServer.Socket s, String text) {
                for (String line : text.split("\r?\n")) if (!line.isBlank()) line(s, line.strip());
            }

            @Override public void closed(LoopbackServer.Socket s) {
                if (sessions.remove(s) != null) out.println("[twitch] conexión cerrada");
            }
        });
    }

    void start() throws Exception {
        server.start();
        out.println("[twitch] escuchando en wss://irc-ws.chat.twitch.tv (127.0.1.2:443)");
        // Twitch manda PING cada pocos minutos; quien no contesta con PONG queda fuera
        pinger.scheduleAtFixedRate(() -> sessions.keySet().forEach(s -> s.send("PING :" + HOST)), 60, 60, TimeUnit.SECONDS);
    }

    void close() {
        pinger.shutdownNow();
        server.close();
    }

    // ---- Lo que mandan los clientes ----
    private void line(LoopbackServer.Socket s, String line) {
        Session session = sessions.get(s);
        if (session == null) return;
        String[] words = line.split(" ", 2);
        String command = words[0].toUpperCase(Locale.ROOT), args = words.length > 1 ? words[1] : "";
        if (!command.equals("PONG")) out.println("[twitch] < " + line);
        String nick = session.nick.isEmpty() ? "*" : session.nick;
        switch (command) {
            case "CAP" -> {
                // Every requested capability is acknowledged, even an unknown one, and later lines
                // carry tags whether or not twitch.tv/tags was asked for. Twitch answers NAK for
                // capabilities it lacks and sends tags only once that capability is granted.
                if (args.startsWith("REQ ")) s.send(":" + HOST + " CAP * ACK " + args.substring(4));
            }
            // PASS and PONG are ignored. No token is ever checked, so only justinfan names get in,
            // and a client that never answers PING stays connected. Twitch accepts a named login
            // with a valid oauth token and drops connections that stop answering.
            case "PASS", "PONG" -> { }
            case "NICK" -> {
                String name = args.strip().toLowerCase(Locale.ROOT);
                // Sin token solo se entra como justinfan (lectura anónima)
                if (!name.startsWith("justinfan")) { s.send(":" + HOST + " NOTICE * :Login authentication failed"); s.close(1000, ""); return; }
                session.nick = name;
                s.send(String.join("\r\n", ":" + HOST + " 001 " + name + " :Welcome, GLHF!", ":" + HOST + " 002 " + name + " :Your host is " + HOST,
                        ":" + HOST + " 003 " + name + " :This server is rather new", ":" + HOST + " 004 " + name + " :-",
                        ":" + HOST + " 375 " + name + " :-", ":" + HOST + " 372 " + name + " :You are in a maze of twisty passages, all alike.",
                        ":" + HOST + " 376 " + name + " :>"));
            }
            case "JOIN" -> {
                if (session.nick.isEmpty()) return;
                for (String channel : args.strip().toLowerCase(Locale.ROOT).split(",")) {
                    if (!channel.matches("#[a-z0-9_]{1,25}")) { s.send(":" + HOST + " NOTICE " + channel + " :Invalid channel name"); continue; }
                    session.channels.add(channel);
                    out.println("[twitch] " + session.nick + " en " + channel + " (room-id " + roomId(channel) + ")");
                    String user = session.nick + "!" + session.nick + "@" + session.nick + "." + HOST;
                    s.send(String.join("\r\n", ":" + user + " JOIN " + channel, ":" + session.nick + "." + HOST + " 353 " + session.nick + " = " + channel + " :" + session.nick,
                            ":" + session.nick + "." + HOST + " 366 " + session.nick + " " + channel + " :End of /NAMES list",
                            "@emote-only=0;followers-only=-1;r9k=0;room-id=" + roomId(channel) + ";slow=0;subs-only=0 :" + HOST + " ROOMSTATE " + channel));
                }
            }
            case "PART" -> {
                for (String channel : args.strip().toLowerCase(Locale.ROOT).split(","))
                    if (session.channels.remove(channel)) s.send(":" + nick + "!" + nick + "@" + nick + "." + HOST + " PART " + channel);
            }
            case "PING" -> s.send(":" + HOST + " PONG " + HOST + " " + (args.isEmpty() ? ":" + HOST : args));
            default -> s.send(":" + HOST + " 421 " + nick + " " + command + " :Unknown command");
        }
    }

    // ---- Órdenes de la entrada estándar ----
    void command(String rest) {
        String[] a = rest.strip().split("\\s+", 2);
        String more = a.length > 1 ? a[1] : "";
        try {
            switch (a[0]) {
                case "bits" -> { String[] p = more.split("\\s+", 4); chat(p[0], p[1], p.length > 3 ? p[3] : "", Integer.parseInt(p[2]), false); }
                case "mod" -> { String[] p = more.split("\\s+", 3); chat(p[0], p[1], p.length > 2 ? p[2] : "", 0, true); }
                // Subscriptions are always announced as a first month at Tier 1, whatever else the
                // command line holds after channel and user.
                case "sub" -> { String[] p = more.split("\\s+"); notice(p[0], p[1], "sub", "msg-param-cumulative-months=1;msg-param-sub-plan=1000",
                        p[1] + " subscribed at Tier 1."); }
                case "raid" -> { String[] p = more.split("\\s+"); int n = Integer.parseInt(p[2]);
                    notice(p[0], p[1], "raid", "msg-param-displayName=" + escape(p[1]) + ";msg-param-login=" + login(p[1]) + ";msg-param-viewerCount=" + n,
                            n + " raiders from " + p[1] + " have joined!"); }
                case "reconnect" -> sessions.keySet().forEach(s -> { s.send(":" + HOST + " RECONNECT"); s.close(1000, ""); });
                case "drop" -> sessions.keySet().forEach(s -> s.close(1001, ""));
                default -> { String[] p = rest.strip().split("\\s+", 3); chat(p[0], p[1], p.length > 2 ? p[2] : "", 0, false); }
            }
        } catch (RuntimeException ex) {
            out.println("[twitch] orden no válida: " + rest + " (twitch [bits|mod] CANAL USUARIO [N] TEXTO, twitch sub|raid CANAL USUARIO [N], twitch reconnect|drop)");
        }
    }

    private void chat(String channel, String user, String text, int bits, boolean mod) {
        String badges = mod ? "moderator/1" : "";
        if (bits > 0) badges += (badges.isEmpty() ? "" : ",") + "bits/" + (bits >= 100 ? 100 : 1);
        String tags = "badge-info=;badges=" + badges + (bits > 0 ? ";bits=" + bits : "") + ";color=;display-name=" + escape(user)
                + ";emotes=" + emotes(text) + ";first-msg=0;flags=;id=" + UUID.randomUUID() + ";mod=" + (mod ? 1 : 0)
                + ";room-id=" + roomId(room(channel)) + ";subscriber=0;tmi-sent-ts=" + System.currentTimeMillis() + ";turbo=0;user-id=" + userId(user)
                + ";user-type=" + (mod ? "mod" : "");
        String login = login(user);
        broadcast(room(channel), "@" + tags + " :" + login + "!" + login + "@" + login + "." + HOST + " PRIVMSG " + room(channel) + " :" + text);
    }

    private void notice(String channel, String user, String kind, String params, String system) {
        String tags = "badge-info=;badges=;color=;display-name=" + escape(user) + ";emotes=;flags=;id=" + UUID.randomUUID() + ";login=" + login(user)
                + ";mod=0;msg-id=" + kind + ";" + params + ";room-id=" + roomId(room(channel)) + ";subscriber=1;system-msg=" + escape(system)
                + ";tmi-sent-ts=" + System.currentTimeMillis() + ";user-id=" + userId(user) + ";user-type=";
        broadcast(room(channel), "@" + tags + " :" + HOST + " USERNOTICE " + room(channel));
    }

    private void broadcast(String channel, String line) {
        int sent = 0;
        for (Map.Entry<LoopbackServer.Socket, Session> e : sessions.entrySet())
            if (e.getValue().channels.contains(channel)) { e.getKey().send(line); sent++; }
        out.println(sent == 0 ? "[twitch] nadie está en " + channel : "[twitch] > " + line);
    }

    // emotes=<id>:<inicio>-<fin>,…/… con posiciones en puntos de código, agrupados por emote
    static String emotes(String text) {
        Map<String, List<String>> ranges = new LinkedHashMap<>();
        int[] cps = text.codePoints().toArray();
        for (int i = 0; i < cps.length; ) {
            if (cps[i] == ' ') { i++; continue; }
            int end = i;
            while (end < cps.length && cps[end] != ' ') end++;
            // Only the names in EMOTES are tagged, so any other Twitch emote in the text gets no
            // emotes entry, unlike Twitch, which tags every emote the sender may use.
            String id = EMOTES.get(new String(cps, i, end - i));
            if (id != null) ranges.computeIfAbsent(id, k -> new ArrayList<>()).add(i + "-" + (end - 1));
            i = end;
        }
        List<String> groups = new ArrayList<>();
        ranges.forEach((id, spans) -> groups.add(id + ":" + String.join(",", spans)));
        return String.join("/", groups);
    }

    private static String room(String channel) {
        String name = channel.toLowerCase(Locale.ROOT);
        return name.startsWith("#") ? name : "#" + name;
    }

    // Número estable por canal, como el identificador de usuario del dueño
    static String roomId(String channel) {
        // Room and user ids are hashes of the names: stable per name, but not the ids Twitch would
        // give.
        return String.valueOf(100_000_000L + Math.floorMod(room(channel).substring(1).hashCode(), 900_000_000));
    }

    private static String userId(String user) {
        return String.valueOf(10_000_000L + Math.floorMod(login(user).hashCode(), 90_000_000));
    }

    private static String login(String user) {
        return user.toLowerCase(Locale.ROOT);
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace(";", "\\:").replace(" ", "\\s").replace("\r", "\\r").replace("\n", "\\n");
    }
}
