// Sustituto de los hosts de imágenes para pruebas locales: la API y el CDN de 7TV, twemoji en jsDelivr y los emotes de
// Twitch, Kick y YouTube (TLS en 127.0.1.6:443, un servidor para todos; el host sale de la cabecera Host). Cada imagen
// se genera a partir de la ruta pedida: un cuadrado de un color calculado de la ruta (PNG, o GIF de dos fotogramas).
// Entrada estándar: imagenes 7tv global NOMBRE [animado] | imagenes 7tv IDSALA NOMBRE [animado] | imagenes 7tv lista.
package services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ImageHostStandIn {
    /** Un emote de 7TV: id alfanumérico, nombre y si es animado. */
    private record Emote(String id, String name, boolean animated) {}

    private final PrintStream out;
    private final LoopbackServer server = new LoopbackServer("imagenes", "127.0.1.6", 443, true);
    // Conjuntos de 7TV: "global" o el id de sala de Twitch → emotes por nombre
    private final Map<String, Map<String, Emote>> sets = new ConcurrentHashMap<>();

    ImageHostStandIn(PrintStream out) {
        this.out = out;
        add("global", "PepeLaugh", false);
        add("global", "catJAM", true);
        server.http("/", this::get);
    }

    void start() throws Exception {
        server.start();
        out.println("[imagenes] escuchando en 127.0.1.6:443 (7tv.io, cdn.7tv.app, cdn.jsdelivr.net, static-cdn.jtvnw.net, files.kick.com, yt3.ggpht.com)");
    }

    void close() { server.close(); }

    private LoopbackServer.Response get(LoopbackServer.Request r) {
        String host = r.headers().getOrDefault("host", "").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT), path = r.path();
        out.println("[imagenes] " + r.method() + " " + host + " " + path);
        if (!r.method().equals("GET")) return LoopbackServer.Response.text(405, "Method Not Allowed");
        try {
            return switch (host) {
                case "7tv.io" -> sevenApi(path);
                case "cdn.7tv.app" -> sevenImage(path);
                case "cdn.jsdelivr.net" -> path.matches("/gh/jdecked/twemoji@[^/]+/assets/72x72/[0-9a-f]+(-[0-9a-f]+)*\\.png") ? png(path, 72) : notFound();
                // The scale segment of the path is not read and every Twitch emote comes back at
                // 56 px, whereas the Twitch CDN serves 28, 56 or 112 px for scales 1.0, 2.0 and
                // 3.0.
                case "static-cdn.jtvnw.net" -> path.matches("/emoticons/v2/[A-Za-z0-9_]+/.+") ? png(path, 56) : notFound();
                case "files.kick.com" -> path.matches("/emotes/[0-9]+/fullsize") ? png(path, 64) : notFound();
                // Any size suffix in the path is not read; every image here is 48 px.
                case "yt3.ggpht.com" -> path.length() > 1 ? png(path, 48) : notFound();
                default -> notFound();
            };
        } catch (IOException ex) {
            return LoopbackServer.Response.text(500, ex.toString());
        }
    }

    // GET /v3/emote-sets/global y /v3/users/twitch/IDSALA, con la forma de la API v3 de 7TV
    private LoopbackServer.Response sevenApi(String path) {
        if (path.equals("/v3/emote-sets/global")) return LoopbackServer.Response.json(200, set("global").toString());
        if (!path.startsWith("/v3/users/twitch/")) return notFound();
        String room = path.substring("/v3/users/twitch/".length());
        if (!sets.containsKey(room)) return LoopbackServer.Response.json(404, "{\"status_code\":404,\"error\":\"Unknown User\"}");
        JsonObject user = new JsonObject();
        user.addProperty("id", room);
        user.addProperty("platform", "TWITCH");
        user.add("emote_set", set(room));
        return LoopbackServer.Response.json(200, user.toString());
    }

    private JsonObject set(String key) {
        JsonArray emotes = new JsonArray();
        for (Emote e : sets.getOrDefault(key, Map.of()).values()) {
            // Each emote's data carries only the animated flag, while 7TV's v3 emote data also
            // holds a host object with the CDN url and the list of files.
            JsonObject data = new JsonObject();
            data.addProperty("animated", e.animated());
            JsonObject emote = new JsonObject();
            emote.addProperty("id", e.id());
            emote.addProperty("name", e.name());
            emote.add("data", data);
            emotes.add(emote);
        }
        JsonObject set = new JsonObject();
        set.addProperty("id", key);
        set.addProperty("name", key.equals("global") ? "Global Emotes" : "Emotes de " + key);
        set.add("emotes", emotes);
        return set;
    }

    // GET /emote/ID/2x.png o 2x.gif de un emote conocido
    private LoopbackServer.Response sevenImage(String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[1].equals("emote") || !parts[3].matches("[1-4]x\\.(png|gif)")) return notFound();
        boolean known = sets.values().stream().anyMatch(set -> set.values().stream().anyMatch(e -> e.id().equals(parts[2])));
        if (!known) return notFound();
        // Every image is a square of 32 px per scale step, 64 px for 2x, while 7TV's files keep
        // each emote's own aspect ratio.
        int size = 32 * (parts[3].charAt(0) - '0');
        return parts[3].endsWith(".gif") ? gif(path, size) : png(path, size);
    }

    void command(String rest) {
        String[] words = rest.strip().split("\\s+");
        if (words.length == 2 && words[0].equals("7tv") && words[1].equals("lista")) {
            if (sets.isEmpty()) out.println("[imagenes] 7TV: sin emotes");
            sets.forEach((set, emotes) -> out.println("[imagenes] 7TV " + set + ": " + String.join(", ", emotes.keySet())));
            return;
        }
        if (words.length < 3 || words.length > 4 || !words[0].equals("7tv") || !(words[1].equals("global") || words[1].matches("[0-9]{1,24}"))
                || words.length == 4 && !words[3].equals("animado")) {
            out.println("[imagenes] órdenes: imagenes 7tv global NOMBRE [animado] | imagenes 7tv IDSALA NOMBRE [animado] | imagenes 7tv lista");
            return;
        }
        Emote e = add(words[1], words[2], words.length == 4);
        out.println("[imagenes] 7TV " + words[1] + ": " + e.name() + " → https://cdn.7tv.app/emote/" + e.id() + (e.animated() ? "/2x.gif" : "/2x.png"));
    }

    // El id sale del conjunto y del nombre, como un identificador de 7TV (solo letras y números)
    private Emote add(String set, String name, boolean animated) {
        String id = String.format(Locale.ROOT, "%08x%08x", set.hashCode(), name.hashCode()).toUpperCase(Locale.ROOT);
        Emote emote = new Emote(id, name, animated);
        sets.computeIfAbsent(set, k -> new ConcurrentHashMap<>()).put(name, emote);
        return emote;
    }

    private static LoopbackServer.Response notFound() { return LoopbackServer.Response.text(404, "Not Found"); }

    private static LoopbackServer.Response png(String path, int size) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(square(path, size, false), "png", bytes);
        return new LoopbackServer.Response(200, "image/png", bytes.toByteArray());
    }

    // Dos fotogramas de 250 ms que se repiten: el color de la ruta y su inverso
    private static LoopbackServer.Response gif(String path, int size) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (int frame = 0; frame < 2; frame++) {
                BufferedImage image = square(path, size, frame == 1);
                ImageWriteParam param = writer.getDefaultWriteParam();
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                IIOMetadataNode control = node(root, "GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", "25");
                control.setAttribute("transparentColorIndex", "0");
                IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                loop.setAttribute("applicationID", "NETSCAPE");
                loop.setAttribute("authenticationCode", "2.0");
                loop.setUserObject(new byte[] {1, 0, 0});
                node(root, "ApplicationExtensions").appendChild(loop);
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(image, null, metadata), param);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return new LoopbackServer.Response(200, "image/gif", bytes.toByteArray());
    }

    private static IIOMetadataNode node(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) if (root.item(i).getNodeName().equals(name)) return (IIOMetadataNode) root.item(i);
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    // Cuadrado del color de la ruta con un borde más oscuro
    private static BufferedImage square(String path, int size, boolean inverted) {
        int rgb = path.hashCode() & 0xFFFFFF;
        if (inverted) rgb ^= 0xFFFFFF;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color color = new Color(rgb);
        g.setColor(color.darker());
        g.fillRect(0, 0, size, size);
        g.setColor(color);
        g.fillRect(size / 8, size / 8, size - size / 4, size - size / 4);
        g.dispose();
        return image;
    }
}
