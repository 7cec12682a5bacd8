// Sustituto de YouTube para pruebas locales: la página del directo de un canal (https://www.youtube.com/@<canal>/live),
// la ventana del chat (/live_chat?is_popout=1&v=<vídeo>) y el sondeo de Innertube (/youtubei/v1/live_chat/get_live_chat).
// Los canales en directo y los mensajes se dan por la entrada estándar: youtube canal CANAL, youtube [mod] CANAL USUARIO
// TEXTO, youtube superchat CANAL USUARIO IMPORTE TEXTO, youtube drop.
package services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class YouTubeStandIn {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
    private static final Pattern EMOJI = Pattern.compile(":[A-Za-z0-9_-]{1,40}:");
    private static final long DROP_MS = 12_000;

    /** Un directo: el canal, su vídeo y todos los elementos de chat en orden. */
    private record Live(String handle, String video, String channelId, List<JsonObject> items) {}

    private final PrintStream out;
    private final LoopbackServer server;
    private final String key = "AIzaSy" + random(33);
    private final Map<String, Live> byHandle = new ConcurrentHashMap<>(), byVideo = new ConcurrentHashMap<>();
    private volatile long refuseUntil;

    YouTubeStandIn(PrintStream out) {
        this.out = out;
        server = new LoopbackServer("youtube", "127.0.1.5", 443, true);
        server.http("/@", this::channelPage);
        server.http("/live_chat", this::chatPage);
        server.http("/youtubei/v1/live_chat/get_live_chat", this::poll);
    }

    void start() throws Exception {
        server.start();
        out.println("[youtube] escuchando en https://www.youtube.com (127.0.1.5:443)");
    }

    void close() {
        server.close();
    }

    // ---- Página del directo de un canal ----
    private LoopbackServer.Response channelPage(LoopbackServer.Request request) {
        out.println("[youtube] < GET " + request.path());
        if (refused()) return refuse();
        String[] path = request.path().substring(2).split("/");
        if (path.length != 2 || !path[1].equals("live")) return html(404, "<title>404 Not Found</title>");
        Live live = byHandle.get(path[0].toLowerCase(Locale.ROOT));
        // Sin directo, /live enseña la página del canal
        if (live == null) return html(200, "<title>" + path[0] + " - YouTube</title><link rel=\"canonical\" href=\"https://www.youtube.com/@" + path[0] + "\">"
                + "</head><body><p>Este canal no está en directo.</p>");
        return html(200, "<title>Directo de " + live.handle() + " - YouTube</title><link rel=\"canonical\" href=\"https://www.youtube.com/watch?v=" + live.video() + "\">"
                + "</head><body><script>var ytInitialPlayerResponse = {\"videoDetails\":{\"videoId\":\"" + live.video() + "\",\"isLive\":true}};</script>");
    }

    // ---- Ventana del chat: configuración de Innertube y primera continuación ----
    private LoopbackServer.Response chatPage(LoopbackServer.Request request) {
        out.println("[youtube] < GET " + request.path() + "?" + request.query());
        if (refused()) return refuse();
        Live live = byVideo.get(request.param("v") == null ? "" : request.param("v"));
        if (live == null) return html(404, "<title>404 Not Found</title>");
        JsonObject client = new JsonObject(), context = new JsonObject(), config = new JsonObject();
        client.addProperty("hl", "es");
        client.addProperty("gl", "ES");
        client.addProperty("clientName", "WEB");
        // Client name, version, language and region are fixed here, whereas YouTube fills them in
        // for the visitor's own browser and locale.
        client.addProperty("clientVersion", "2.20240620.05.00");
        context.add("client", client);
        config.addProperty("INNERTUBE_API_KEY", key);
        config.add("INNERTUBE_CONTEXT", context);
        JsonObject renderer = new JsonObject(), contents = new JsonObject(), data = new JsonObject();
        // La página ya trae los mensajes anteriores; la continuación apunta a lo que venga después
        synchronized (live.items()) {
            renderer.add("actions", actions(live.items()));
            renderer.add("continuations", continuation(live, live.items().size(), 10000));
        }
        contents.add("liveChatRenderer", renderer);
        data.add("contents", contents);
        return html(200, "<title>Chat en directo</title><script>ytcfg.set(" + config + ");</script></head><body>"
                + "<script>window[\"ytInitialData\"] = " + data + ";</script>");
    }

    // ---- Sondeo: los elementos nuevos desde la continuación recibida ----
    private LoopbackServer.Response poll(LoopbackServer.Request request) {
        if (refused()) { out.println("[youtube] < POST " + request.path() + " → 503"); return refuse(); }
        if (!request.method().equals("POST")) return error(405, "Method Not Allowed", "METHOD_NOT_ALLOWED");
        if (!key.equals(request.param("key"))) { out.println("[youtube] clave de API no válida: " + request.param("key")); return error(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT"); }
        String token;
        try {
            JsonObject body = JsonParser.parseString(request.text()).getAsJsonObject();
            body.getAsJsonObject("context").getAsJsonObject("client").get("clientName").getAsString();
            token = new String(Base64.getUrlDecoder().decode(body.get("continuation").getAsString()), StandardCharsets.UTF_8);
        } catch (RuntimeException ex) {
            return error(400, "Request contains an invalid argument.", "INVALID_ARGUMENT");
        }
        String[] parts = token.split("/");
        Live live = parts.length == 2 ? byVideo.get(parts[0]) : null;
        int from = live != null && parts[1].matches("[0-9]{1,9}") ? Integer.parseInt(parts[1]) : -1;
        if (live == null || from > live.items().size() || from < 0) return error(400, "Request contains an invalid argument.", "INVALID_ARGUMENT");
        JsonObject chat = new JsonObject(), contents = new JsonObject(), response = new JsonObject();
        synchronized (live.items()) {
            List<JsonObject> fresh = List.copyOf(live.items().subList(from, live.items().size()));
            if (!fresh.isEmpty()) out.println("[youtube] < sondeo de " + live.video() + ": " + fresh.size() + " elemento(s) nuevo(s)");
            chat.add("continuations", continuation(live, live.items().size(), 1000));
            chat.add("actions", actions(fresh));
        }
        contents.add("liveChatContinuation", chat);
        response.add("responseContext", new JsonObject());
        response.add("continuationContents", contents);
        return LoopbackServer.Response.json(200, response.toString());
    }

    private static JsonArray actions(List<JsonObject> items) {
        JsonArray actions = new JsonArray();
        for (JsonObject item : items) {
            JsonObject add = new JsonObject(), action = new JsonObject();
            add.add("item", item);
            add.addProperty("clientId", "");
            action.add("addChatItemAction", add);
            actions.add(action);
        }
        return actions;
    }

    // La continuación es opaca para el cliente: aquí guarda el vídeo y cuántos elementos ya se entregaron
    private static JsonArray continuation(Live live, int seen, int timeoutMs) {
        JsonObject timed = new JsonObject(), entry = new JsonObject();
        timed.addProperty("timeoutMs", timeoutMs);
        timed.addProperty("continuation", Base64.getUrlEncoder().withoutPadding().encodeToString((live.video() + "/" + seen).getBytes(StandardCharsets.UTF_8)));
        entry.add("timedContinuationData", timed);
        JsonArray list = new JsonArray();
        list.add(entry);
        return list;
    }

    private boolean refused() {
        return System.currentTimeMillis() < refuseUntil;
    }

    private static LoopbackServer.Response refuse() {
        return html(503, "<title>503 Service Unavailable</title>");
    }

    private static LoopbackServer.Response error(int status, String message, String kind) {
        return LoopbackServer.Response.json(status, "{\"error\":{\"code\":" + status + ",\"message\":\"" + message + "\",\"status\":\"" + kind + "\"}}");
    }

    private static LoopbackServer.Response html(int status, String head) {
        return new LoopbackServer.Response(status, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\">" + head + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // ---- Órdenes de la entrada estándar ----
    void command(String rest) {
        String[] a = rest.strip().split("\\s+", 2);
        String more = a.length > 1 ? a[1] : "";
        switch (a[0]) {
            case "canal" -> {
                String handle = more.strip().replaceFirst("^@+", "");
                if (!handle.matches("[A-Za-z0-9_.-]{1,64}")) { out.println("[youtube] canal no válido: " + more); return; }
                Live live = byHandle.computeIfAbsent(handle.toLowerCase(Locale.ROOT), h -> new Live(handle, random(11), "UC" + random(22), new ArrayList<>()));
                byVideo.put(live.video(), live);
                out.println("[youtube] @" + live.handle() + " en directo: vídeo " + live.video());
            }
            case "drop" -> { refuseUntil = System.currentTimeMillis() + DROP_MS; out.println("[youtube] respondiendo 503 durante " + DROP_MS / 1000 + " s"); }
            case "mod" -> { String[] p = more.split("\\s+", 3); message(p, true, null); }
            case "superchat" -> {
                String[] p = more.split("\\s+", 4);
                if (p.length < 3) { out.println("[youtube] uso: youtube superchat CANAL USUARIO IMPORTE [TEXTO]"); return; }
                message(new String[] {p[0], p[1], p.length > 3 ? p[3] : ""}, false, p[2]);
            }
            default -> message(rest.strip().split("\\s+", 3), false, null);
        }
    }

    private void message(String[] p, boolean mod, String amount) {
        if (p.length < 3 && amount == null) { out.println("[youtube] uso: youtube [mod] CANAL USUARIO TEXTO"); return; }
        Live live = byHandle.get(p[0].replaceFirst("^@+", "").toLowerCase(Locale.ROOT));
        if (live == null) { out.println("[youtube] canal sin directo: " + p[0] + " (añádelo con youtube canal CANAL)"); return; }
        JsonObject r = new JsonObject(), name = new JsonObject();
        r.addProperty("id", UUID.randomUUID().toString());
        r.addProperty("timestampUsec", String.valueOf(System.currentTimeMillis() * 1000));
        name.addProperty("simpleText", p[1]);
        r.add("authorName", name);
        // A fresh random channel id is made for every message, so one author's messages never
        // share an id, whereas YouTube repeats the author's own channel id.
        r.addProperty("authorExternalChannelId", "UC" + random(22));
        if (!p[2].isEmpty()) r.add("message", runs(live, p[2]));
        JsonArray badges = new JsonArray();
        if (p[1].equalsIgnoreCase(live.handle())) badges.add(badge("OWNER", "Propietario"));
        if (mod) badges.add(badge("MODERATOR", "Moderador"));
        if (!badges.isEmpty()) r.add("authorBadges", badges);
        JsonObject item = new JsonObject();
        if (amount != null) {
            JsonObject price = new JsonObject();
            price.addProperty("simpleText", amount);
            r.add("purchaseAmountText", price);
            // A paid message gets only the amount text here, with none of the colour or header
            // fields that YouTube's paid message renderer carries.
            item.add("liveChatPaidMessageRenderer", r);
        } else item.add("liveChatTextMessageRenderer", r);
        synchronized (live.items()) { live.items().add(item); }
        out.println("[youtube] > " + item);
    }

    // Texto en runs: las palabras :nombre: son emoji propios del canal con su imagen en yt3.ggpht.com
    private static JsonObject runs(Live live, String text) {
        JsonArray runs = new JsonArray();
        Matcher m = EMOJI.matcher(text);
        int at = 0;
        // Any :name: of 1 to 40 id characters becomes a custom emoji of the channel, even a name
        // the channel never defined. YouTube turns only the channel's own emoji shortcuts into
        // emoji runs and leaves other text as it is.
        while (m.find()) {
            if (m.start() > at) runs.add(textRun(text.substring(at, m.start())));
            runs.add(emojiRun(live, m.group()));
            at = m.end();
        }
        if (at < text.length()) runs.add(textRun(text.substring(at)));
        JsonObject message = new JsonObject();
        message.add("runs", runs);
        return message;
    }

    private static JsonObject textRun(String text) {
        JsonObject run = new JsonObject();
        run.addProperty("text", text);
        return run;
    }

    private static JsonObject emojiRun(Live live, String shortcut) {
        String name = shortcut.substring(1, shortcut.length() - 1);
        JsonArray thumbnails = new JsonArray(), shortcuts = new JsonArray(), terms = new JsonArray();
        for (int size : new int[] {24, 48}) {
            JsonObject thumb = new JsonObject();
            thumb.addProperty("url", "https://yt3.ggpht.com/emoji/" + name + "=w" + size + "-h" + size + "-c-k-nd");
            thumb.addProperty("width", size);
            thumb.addProperty("height", size);
            thumbnails.add(thumb);
        }
        shortcuts.add(shortcut);
        terms.add(name);
        JsonObject image = new JsonObject(), emoji = new JsonObject(), run = new JsonObject();
        image.add("thumbnails", thumbnails);
        emoji.addProperty("emojiId", live.channelId() + "/" + name);
        emoji.add("shortcuts", shortcuts);
        emoji.add("searchTerms", terms);
        emoji.add("image", image);
        emoji.addProperty("isCustomEmoji", true);
        run.add("emoji", emoji);
        return run;
    }

    private static JsonObject badge(String icon, String tooltip) {
        JsonObject type = new JsonObject(), renderer = new JsonObject(), badge = new JsonObject();
        type.addProperty("iconType", icon);
        renderer.add("icon", type);
        renderer.addProperty("tooltip", tooltip);
        badge.add("liveChatAuthorBadgeRenderer", renderer);
        return badge;
    }

    private static String random(int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(ID_CHARS.charAt(ThreadLocalRandom.current().nextInt(ID_CHARS.length())));
        return out.toString();
    }
}
