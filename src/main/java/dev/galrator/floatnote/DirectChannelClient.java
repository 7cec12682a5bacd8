package dev.galrator.floatnote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lee el chat público de un canal de Twitch, Kick o YouTube sin contraseña; se reconecta solo. */
final class DirectChannelClient {
    private static final String AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36";
    private static final String PUSHER = "wss://ws-us2.pusher.com/app/32cbd69e4b950bf97679?protocol=7&client=js&version=8.4.0&flash=false";
    private static final String NO_LIVE = "YouTube necesita un directo público con chat activo";
    private static final Pattern CANONICAL = Pattern.compile("<link rel=\"canonical\" href=\"([^\"]*)\"");
    private static final Pattern WATCH = Pattern.compile("[?&]v=([A-Za-z0-9_-]{11})");
    private static final Pattern VIDEO = Pattern.compile("\"videoId\":\"([A-Za-z0-9_-]{11})\"");

    private record Irc(Map<String, String> tags, String nick, String command, String text) {}
    private record Emote(int start, int end, String id) {}
    /** Error con un texto listo para mostrar en el estado. */
    private static final class Failure extends Exception {
        Failure(String message) { super(message, null, false, false); }
    }

    private final Platform platform;
    private final String channel;
    private final Consumer<ChatMessage> sink;
    private final Consumer<String> twitchRoomId;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NORMAL).build();
    private final Thread worker;
    private volatile boolean stopped, live;
    private volatile WebSocket socket;
    private volatile CompletableFuture<String> closed;
    private CompletableFuture<WebSocket> outgoing;
    volatile String status;

    DirectChannelClient(Platform platform, String channel, Consumer<ChatMessage> sink, Consumer<String> twitchRoomId) {
        this.platform = platform;
        this.channel = ChannelSource.handle(channel);
        this.sink = sink;
        this.twitchRoomId = twitchRoomId;
        if (!supports(platform)) { status = "Esta plataforma se conecta con Social Stream"; worker = null; return; }
        if (!ChannelSource.valid(channel)) { status = "Nombre de canal inválido"; worker = null; return; }
        status = "Preparando " + platform.label + "…";
        worker = new Thread(this::run, "Chats3D-" + platform.label + "-" + this.channel);
        worker.setDaemon(true);
        worker.start();
    }

    static boolean supports(Platform platform) {
        return platform == Platform.TWITCH || platform == Platform.KICK || platform == Platform.YOUTUBE;
    }

    Platform platform() { return platform; }
    String channel() { return channel; }

    void close() {
        stopped = true;
        CompletableFuture<String> done = closed;
        if (done != null) done.complete("Cerrado");
        WebSocket ws = socket;
        socket = null;
        if (ws != null) ws.abort();
        if (worker != null) worker.interrupt();
        HttpClientCompat.shutdownNow(http);
    }

    // Conecta, espera a que se corte y reintenta con espera creciente (5 s a 60 s)
    private void run() {
        long delay = 5;
        while (!stopped) {
            String reason;
            live = false;
            try {
                switch (platform) {
                    case TWITCH -> twitch();
                    case KICK -> kick();
                    default -> youtube();
                }
                reason = platform.label + " desconectado";
            } catch (InterruptedException ex) {
                return;
            } catch (Failure ex) {
                reason = ex.getMessage();
            } catch (Exception ex) {
                reason = "Sin conexión con " + platform.label;
                FloatNoteClient.LOGGER.debug("Canal directo {} {}: {}", platform.label, channel, ex.toString());
            }
            if (stopped) return;
            if (live) delay = 5;
            status = reason + ". Reconectando en " + delay + " s";
            try { Thread.sleep(delay * 1000L); } catch (InterruptedException ex) { return; }
            delay = Math.min(60, delay * 2);
        }
    }

    private void connected() {
        live = true;
        status = "Conectado a " + platform.label;
    }

    // ---- Twitch: IRC anónimo sobre WebSocket ----
    private void twitch() throws Exception {
        String room = channel.toLowerCase(Locale.ROOT);
        status = "Conectando a Twitch…";
        stream("wss://irc-ws.chat.twitch.tv:443", () -> {
            send("CAP REQ :twitch.tv/tags twitch.tv/commands");
            send("PASS SCHMOOPIIE");
            send("NICK justinfan" + ThreadLocalRandom.current().nextInt(10000, 100000));
            send("JOIN #" + room);
        }, text -> { for (String line : text.split("\r?\n")) if (!line.isBlank()) twitchLine(line); });
    }

    private void twitchLine(String line) {
        Irc irc = irc(line);
        if (irc == null) return;
        switch (irc.command()) {
            case "PING" -> send("PONG :" + irc.text());
            case "RECONNECT" -> closed.complete("Twitch pidió reconectar");
            case "NOTICE" -> status = "Twitch: " + irc.text();
            case "366" -> connected();
            case "ROOMSTATE" -> {
                String room = irc.tags().getOrDefault("room-id", "");
                if (room.matches("[0-9]{1,24}")) twitchRoomId.accept(room);
                connected();
            }
            default -> {
                ChatMessage message = twitch(irc);
                if (message != null) sink.accept(message);
            }
        }
    }

    /** PRIVMSG o USERNOTICE (sub, resub, subgift, raid) de Twitch; null para lo demás. */
    static ChatMessage twitch(String line) {
        Irc irc = irc(line);
        return irc == null ? null : twitch(irc);
    }

    private static ChatMessage twitch(Irc irc) {
        Map<String, String> tags = irc.tags();
        JsonObject data = new JsonObject();
        String text = irc.text(), emotes = tags.getOrDefault("emotes", "");
        if (irc.command().equals("USERNOTICE")) {
            String event = switch (tags.getOrDefault("msg-id", "")) {
                case "sub" -> "subscription";
                case "resub" -> "resub";
                case "subgift" -> "subgift";
                case "raid" -> "raid";
                default -> "";
            };
            if (event.isEmpty()) return null;
            data.addProperty("event", event);
            if (text.isBlank()) { text = tags.getOrDefault("system-msg", ""); emotes = ""; }
        } else if (!irc.command().equals("PRIVMSG")) return null;
        if (text.startsWith("\u0001ACTION ") && text.endsWith("\u0001")) text = text.substring(8, text.length() - 1);
        String bits = tags.getOrDefault("bits", "");
        if (!bits.isEmpty()) { data.addProperty("bits", bits); data.addProperty("event", "cheer"); }
        if ("1".equals(tags.get("mod")) || ("," + tags.getOrDefault("badges", "")).matches(".*,(moderator|broadcaster)/.*"))
            data.addProperty("moderator", true);
        String user = tags.getOrDefault("display-name", "");
        if (user.isBlank()) user = tags.getOrDefault("login", irc.nick());
        ChatMessage message = ChatMessage.rich(Platform.TWITCH, user, twitchParts(text, emotes));
        if (message.parts().isEmpty()) return null;
        return message.withEvent(ChatEventKind.social(Platform.TWITCH, data)).withPriority(MessagePriority.social(Platform.TWITCH, data));
    }

    // emotes=<id>:<inicio>-<fin>,…/… con posiciones en puntos de código
    private static List<ChatPart> twitchParts(String text, String emotes) {
        int[] cps = text.codePoints().toArray();
        List<Emote> ranges = new ArrayList<>();
        for (String emote : emotes.split("/")) {
            int colon = emote.indexOf(':');
            if (colon <= 0) continue;
            for (String span : emote.substring(colon + 1).split(",")) {
                String[] ends = span.split("-");
                try {
                    int start = Integer.parseInt(ends[0]), end = Integer.parseInt(ends[1]);
                    if (start >= 0 && start <= end && end < cps.length) ranges.add(new Emote(start, end, emote.substring(0, colon)));
                } catch (RuntimeException ignored) {
                    // Rango mal formado: se deja como texto
                }
            }
        }
        ranges.sort(Comparator.comparingInt(Emote::start));
        List<ChatPart> parts = new ArrayList<>();
        int at = 0;
        for (Emote e : ranges) {
            if (e.start() < at) continue;
            if (e.start() > at) parts.add(ChatPart.text(new String(cps, at, e.start() - at)));
            parts.add(ChatPart.image(new String(cps, e.start(), e.end() - e.start() + 1), "https://static-cdn.jtvnw.net/emoticons/v2/" + e.id() + "/default/dark/2.0", false));
            at = e.end() + 1;
        }
        if (at < cps.length) parts.add(ChatPart.text(new String(cps, at, cps.length - at)));
        return parts;
    }

    // [@etiquetas] [:prefijo] COMANDO [parámetros] [:texto]
    private static Irc irc(String line) {
        Map<String, String> tags = new HashMap<>();
        String rest = line.strip();
        if (rest.startsWith("@")) {
            int space = rest.indexOf(' ');
            if (space < 0) return null;
            for (String tag : rest.substring(1, space).split(";")) {
                int eq = tag.indexOf('=');
                if (eq > 0) tags.put(tag.substring(0, eq), unescape(tag.substring(eq + 1)));
            }
            rest = rest.substring(space + 1).stripLeading();
        }
        String nick = "";
        if (rest.startsWith(":")) {
            int space = rest.indexOf(' ');
            if (space < 0) return null;
            String prefix = rest.substring(1, space);
            nick = prefix.contains("!") ? prefix.substring(0, prefix.indexOf('!')) : prefix;
            rest = rest.substring(space + 1).stripLeading();
        }
        String text = "";
        int colon = rest.indexOf(" :");
        if (colon >= 0) { text = rest.substring(colon + 2); rest = rest.substring(0, colon); }
        String command = rest.split(" ", 2)[0];
        return command.isEmpty() ? null : new Irc(tags, nick, command.toUpperCase(Locale.ROOT), text);
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '\\' || i + 1 >= value.length()) { if (c != '\\') out.append(c); continue; }
            char n = value.charAt(++i);
            out.append(switch (n) { case 's' -> ' '; case ':' -> ';'; case 'r' -> '\r'; case 'n' -> '\n'; default -> n; });
        }
        return out.toString();
    }

    // ---- Kick: consulta del canal + WebSocket de Pusher ----
    private void kick() throws Exception {
        status = "Preparando Kick…";
        String slug = channel.toLowerCase(Locale.ROOT).replace('_', '-');
        HttpResponse<String> response = http.send(request("https://kick.com/api/v2/channels/" + slug).header("Accept", "application/json").GET().build(),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 404) throw new Failure("Canal de Kick no encontrado");
        String chatroom = "";
        try {
            if (response.statusCode() == 200) chatroom = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonObject("chatroom").get("id").getAsString();
        } catch (RuntimeException ignored) {
            // Página de Cloudflare u otra respuesta que no es el canal
        }
        if (!chatroom.matches("[0-9]{1,24}")) throw new Failure("Kick rechazó la conexión (HTTP " + response.statusCode() + "). Usa la guía de Social Stream");
        String room = chatroom;
        status = "Conectando a Kick…";
        stream(PUSHER, () -> {}, text -> kickEvent(JsonParser.parseString(text).getAsJsonObject(), room));
    }

    private void kickEvent(JsonObject root, String chatroom) {
        switch (RichContent.str(root, "event")) {
            case "pusher:connection_established" -> send("{\"event\":\"pusher:subscribe\",\"data\":{\"auth\":\"\",\"channel\":\"chatrooms." + chatroom + ".v2\"}}");
            case "pusher_internal:subscription_succeeded" -> connected();
            case "pusher:ping" -> send("{\"event\":\"pusher:pong\",\"data\":{}}");
            case "App\\Events\\ChatMessageEvent" -> {
                JsonElement data = root.get("data");
                ChatMessage message = data == null ? null : kick(data.isJsonPrimitive() ? data.getAsString() : data.toString());
                if (message != null) sink.accept(message);
            }
            default -> { }
        }
    }

    /** Datos (texto JSON) de un App\Events\ChatMessageEvent de Kick; null si no es un mensaje. */
    static ChatMessage kick(String json) {
        JsonObject data, sender;
        try { data = JsonParser.parseString(json).getAsJsonObject(); } catch (RuntimeException ex) { return null; }
        String content = RichContent.str(data, "content");
        if (content.isBlank() || (sender = object(data, "sender")) == null) return null;
        JsonObject flags = new JsonObject();
        JsonObject identity = object(sender, "identity");
        if (identity != null && identity.has("badges") && identity.get("badges").isJsonArray())
            for (JsonElement badge : identity.getAsJsonArray("badges")) {
                String type = badge.isJsonObject() ? RichContent.str(badge.getAsJsonObject(), "type") : "";
                if (type.equals("moderator") || type.equals("broadcaster")) flags.addProperty("moderator", true);
            }
        return ChatMessage.rich(Platform.KICK, RichContent.str(sender, "username"), RichContent.kick(content))
                .withPriority(MessagePriority.social(Platform.KICK, flags));
    }

    // ---- YouTube: página del directo + sondeo de live_chat ----
    private void youtube() throws Exception {
        status = "Preparando YouTube…";
        String video = videoId(fetch(ChannelSource.page(Platform.YOUTUBE, channel).toString()));
        if (video.isEmpty()) throw new Failure(NO_LIVE);
        String page = fetch("https://www.youtube.com/live_chat?is_popout=1&v=" + video);
        String key = "";
        JsonObject context = null;
        for (int at = page.indexOf("ytcfg.set({"); at >= 0; at = page.indexOf("ytcfg.set({", at + 1)) {
            JsonObject config = json(page, at + 10);
            if (config == null) continue;
            if (key.isEmpty()) key = RichContent.str(config, "INNERTUBE_API_KEY");
            if (context == null) context = object(config, "INNERTUBE_CONTEXT");
        }
        int initial = page.indexOf("ytInitialData");
        JsonObject data = initial < 0 ? null : json(page, page.indexOf('{', initial));
        // Los mensajes ya presentes en la página se omiten: solo se muestran los nuevos
        JsonObject poll = nextPoll(data == null ? null : object(object(data, "contents"), "liveChatRenderer"));
        if (key.isEmpty() || context == null || poll == null) throw new Failure(NO_LIVE);
        String url = "https://www.youtube.com/youtubei/v1/live_chat/get_live_chat?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8);
        connected();
        while (!stopped) {
            JsonObject body = new JsonObject();
            body.add("context", context);
            body.addProperty("continuation", RichContent.str(poll, "continuation"));
            HttpResponse<String> response = http.send(request(url).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) throw new Failure("YouTube respondió HTTP " + response.statusCode());
            JsonObject chat = object(object(JsonParser.parseString(response.body()).getAsJsonObject(), "continuationContents"), "liveChatContinuation");
            JsonObject next = nextPoll(chat);
            if (next == null) throw new Failure("El directo de YouTube terminó");
            if (chat.has("actions") && chat.get("actions").isJsonArray()) for (JsonElement action : chat.getAsJsonArray("actions")) {
                JsonObject item = action.isJsonObject() ? object(object(action.getAsJsonObject(), "addChatItemAction"), "item") : null;
                ChatMessage message = item == null ? null : youtube(item);
                if (message != null) sink.accept(message);
            }
            poll = next;
            long wait;
            try { wait = Long.parseLong(RichContent.str(poll, "timeoutMs")); } catch (NumberFormatException ex) { wait = 5000L; }
            Thread.sleep(Math.max(1000L, Math.min(10000L, wait)));
        }
    }

    /** Elemento de chat de YouTube ({"liveChatTextMessageRenderer":…} y similares); null si no se muestra. */
    static ChatMessage youtube(JsonObject item) {
        JsonObject r, data = new JsonObject();
        List<ChatPart> parts = new ArrayList<>();
        if ((r = object(item, "liveChatTextMessageRenderer")) != null) {
            parts.addAll(runs(object(r, "message")));
        } else if ((r = object(item, "liveChatPaidMessageRenderer")) != null) {
            String amount = plain(object(r, "purchaseAmountText"));
            data.addProperty("event", "superchat");
            data.addProperty("hasDonation", amount);
            parts.add(ChatPart.text(SocialStreamClient.amount(amount) + " "));
            parts.addAll(runs(object(r, "message")));
        } else if ((r = object(item, "liveChatMembershipItemRenderer")) != null) {
            data.addProperty("event", r.has("headerPrimaryText") ? "membermilestone" : "new_member");
            parts.addAll(runs(object(r, r.has("message") ? "message" : "headerSubtext")));
        } else return null;
        if (r.has("authorBadges") && r.get("authorBadges").isJsonArray()) for (JsonElement badge : r.getAsJsonArray("authorBadges")) {
            JsonObject icon = badge.isJsonObject() ? object(object(badge.getAsJsonObject(), "liveChatAuthorBadgeRenderer"), "icon") : null;
            String type = icon == null ? "" : RichContent.str(icon, "iconType");
            if (type.equals("MODERATOR") || type.equals("OWNER")) data.addProperty("moderator", true);
        }
        ChatMessage message = ChatMessage.rich(Platform.YOUTUBE, plain(object(r, "authorName")), parts);
        if (message.parts().isEmpty()) return null;
        return message.withEvent(ChatEventKind.social(Platform.YOUTUBE, data)).withPriority(MessagePriority.social(Platform.YOUTUBE, data));
    }

    // simpleText o runs de texto y emoji; los emoji propios del canal son imágenes, los Unicode quedan como texto
    private static List<ChatPart> runs(JsonObject text) {
        List<ChatPart> parts = new ArrayList<>();
        if (text == null) return parts;
        if (!RichContent.str(text, "simpleText").isEmpty()) parts.add(ChatPart.text(RichContent.str(text, "simpleText")));
        if (!text.has("runs") || !text.get("runs").isJsonArray()) return parts;
        for (JsonElement element : text.getAsJsonArray("runs")) {
            if (!element.isJsonObject()) continue;
            JsonObject run = element.getAsJsonObject(), emoji = object(run, "emoji");
            if (emoji == null) { parts.add(ChatPart.text(RichContent.str(run, "text"))); continue; }
            String id = RichContent.str(emoji, "emojiId"), url = "", name = id;
            if (emoji.has("shortcuts") && emoji.get("shortcuts").isJsonArray() && !emoji.getAsJsonArray("shortcuts").isEmpty()
                    && emoji.getAsJsonArray("shortcuts").get(0).isJsonPrimitive()) name = emoji.getAsJsonArray("shortcuts").get(0).getAsString();
            JsonObject image = object(emoji, "image");
            if (image != null && image.has("thumbnails") && image.get("thumbnails").isJsonArray())
                for (JsonElement thumb : image.getAsJsonArray("thumbnails")) if (thumb.isJsonObject()) url = RichContent.str(thumb.getAsJsonObject(), "url");
            if (url.startsWith("//")) url = "https:" + url;
            if ("true".equals(RichContent.str(emoji, "isCustomEmoji")) && !url.isEmpty()) parts.add(ChatPart.image(name, url, false));
            else parts.add(ChatPart.text(id.isEmpty() ? name : id));
        }
        return parts;
    }

    private static String plain(JsonObject text) {
        StringBuilder out = new StringBuilder();
        for (ChatPart part : runs(text)) out.append(part.text());
        return out.toString().trim();
    }

    private static String videoId(String html) {
        Matcher canonical = CANONICAL.matcher(html);
        Matcher id = canonical.find() ? WATCH.matcher(canonical.group(1)) : VIDEO.matcher(html);
        return id.find() ? id.group(1) : "";
    }

    // continuations[0].{invalidation|timed|reload}ContinuationData → {continuation, timeoutMs}
    private static JsonObject nextPoll(JsonObject chat) {
        if (chat == null || !chat.has("continuations") || !chat.get("continuations").isJsonArray()) return null;
        for (JsonElement entry : chat.getAsJsonArray("continuations")) {
            if (!entry.isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> kind : entry.getAsJsonObject().entrySet())
                if (kind.getValue().isJsonObject() && !RichContent.str(kind.getValue().getAsJsonObject(), "continuation").isEmpty())
                    return kind.getValue().getAsJsonObject();
        }
        return null;
    }

    // Lee el objeto JSON que empieza en la posición indicada de una página HTML
    private static JsonObject json(String page, int start) {
        if (start < 0) return null;
        try {
            StringReader text = new StringReader(page);
            text.skip(start);
            JsonElement element = JsonParser.parseReader(new JsonReader(text));
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception ex) {
            return null;
        }
    }

    private static JsonObject object(JsonObject parent, String key) {
        return parent != null && parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : null;
    }

    private String fetch(String url) throws Exception {
        // SOCS=CAI evita la página de consentimiento de cookies
        HttpResponse<String> response = http.send(request(url).header("Cookie", "SOCS=CAI").GET().build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 404) throw new Failure(NO_LIVE);
        if (response.statusCode() != 200) throw new Failure(platform.label + " respondió HTTP " + response.statusCode());
        return response.body();
    }

    private static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15)).header("User-Agent", AGENT).header("Accept-Language", "es");
    }

    // ---- WebSocket compartido por Twitch y Kick ----
    private synchronized void send(String text) {
        if (outgoing != null) outgoing = outgoing.thenCompose(ws -> ws.sendText(text, true));
    }

    /** Abre el WebSocket y bloquea hasta que se cierre; cada mensaje completo va a handler. */
    private void stream(String url, Runnable opened, Consumer<String> handler) throws Exception {
        CompletableFuture<String> done = new CompletableFuture<>();
        closed = done;
        if (stopped) return;
        try {
            http.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10)).buildAsync(URI.create(url), new WebSocket.Listener() {
                private final StringBuilder incoming = new StringBuilder();

                @Override public void onOpen(WebSocket ws) {
                    if (stopped) { ws.abort(); return; }
                    synchronized (DirectChannelClient.this) { socket = ws; outgoing = CompletableFuture.completedFuture(ws); }
                    opened.run();
                    ws.request(1);
                }

                @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                    // Descarta el fragmento pendiente si crece demasiado
                    if (incoming.length() + data.length() > 65536) incoming.setLength(0);
                    incoming.append(data);
                    if (last) {
                        String text = incoming.toString();
                        incoming.setLength(0);
                        try { handler.accept(text); } catch (RuntimeException ex) { FloatNoteClient.LOGGER.debug("Mensaje de {} inválido: {}", platform.label, ex.toString()); }
                    }
                    ws.request(1);
                    return null;
                }

                @Override public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
                    done.complete(platform.label + " cerró la conexión");
                    return null;
                }

                @Override public void onError(WebSocket ws, Throwable error) {
                    done.complete("Sin conexión con " + platform.label);
                }
            }).get(20, TimeUnit.SECONDS);
            throw new Failure(done.get());
        } finally {
            WebSocket ws = socket;
            socket = null;
            if (ws != null) ws.abort();
        }
    }
}
