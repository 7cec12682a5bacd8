/*
 * Loads emote images and studio frames into GPU textures and keeps them under an entry count and a
 * byte budget. The render path calls texture(), which on a cache miss queues decoding on a
 * two-thread pool. Finished frames wait in a queue until tick() drains it on the caller's thread
 * and registers them as dynamic textures. The entries map is access-ordered, so eviction takes the
 * least recently used key first and releases its textures. 7TV emote names and local emote files
 * feed separate name-to-source maps that expand() hands to the emoji expander, and a generation
 * counter lets resetChannel() discard 7TV results still in flight.
 */
package dev.galrator.floatnote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

final class ChatMedia implements AutoCloseable {
  /**
   * Automatic redirects are off because fetch() follows them by hand, so each hop is checked
   * against the allowed sources.
   */
  private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NEVER).build();
  /**
   * Two fixed threads share a 64-slot queue. The abort policy makes execute() throw when the queue
   * is full, and submit() turns that into false.
   */
  private final ThreadPoolExecutor workers = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(64), r -> { Thread t = new Thread(r, "Chats3D-Media"); t.setDaemon(true); return t; },
      new ThreadPoolExecutor.AbortPolicy());
  /**
   * The third constructor argument, true, makes iteration follow access order, so
   * keySet().iterator().next() is the least recently used key.
   */
  private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(32, .75f, true);
  private final ConcurrentLinkedQueue<Loaded> completed = new ConcurrentLinkedQueue<>();
  /**
   * Caps decoded results waiting for tick() at four. A worker takes a permit before decoding, and
   * tick() returns it after polling.
   */
  private final Semaphore completedSlots = new Semaphore(4);
  private volatile Map<String, String> custom = Map.of();
  private volatile Map<String, String> sevenTvEmotes = Map.of();
  private volatile boolean stopped;
  private final Set<String> rooms = ConcurrentHashMap.newKeySet();
  /**
   * serial only grows, so each registered texture id is unique. frames and textureBytes track what
   * the entries hold and are reduced in evict().
   */
  private int serial, frames; private long textureBytes; private volatile int pixels = 256, frameLimit = 240, memoryMb = 128;
  /**
   * resetChannel() increments this, and 7TV tasks compare it with the value they captured.
   */
  private volatile long generation;
  void configure(AdvancedOptions options) { configure(options, null); }

  /**
   * When a runtime is given, it may adjust the requested pixel and frame limits. FileLimits and
   * LocalAudio are reconfigured on every call. The cache is cleared only when one of the three
   * media limits changed, so textures made under old limits are decoded again on their next
   * texture() call.
   */
  void configure(AdvancedOptions options, StudioRuntime runtime) {
    int wantedPixels = runtime == null ? options.mediaPixels : runtime.pixels(options.mediaPixels);
    int wantedFrames = runtime == null ? options.mediaFrames : runtime.frames(options.mediaFrames);
    FileLimits.configure(options.fileLimitMb);
    LocalAudio.configure(options.audioVolumes);
    if (pixels == wantedPixels && frameLimit == wantedFrames && memoryMb == options.mediaMemoryMb) return;
    pixels = wantedPixels;
    frameLimit = wantedFrames;
    memoryMb = options.mediaMemoryMb;
    for (String key : new ArrayList<>(entries.keySet())) evict(key);
  }

  /**
   * Checks in this order: not cached, failed, still loading, then ready with its frame count and
   * size in MiB.
   */
  String description(String key) {
    Entry entry = entries.get(key);
    if (entry == null) return UiText.tr("Sin cargar");
    if (entry.failed) return UiText.tr("Error") + ": " + failure(key);
    if (entry.textures.isEmpty()) return UiText.tr("Cargando");
    return entry.textures.size() + " frames · " + String.format(Locale.ROOT, "%.1f MB", entry.bytes / 1048576d);
  }
  String memoryDescription() { return String.format(Locale.ROOT, "%.1f / %d MB", textureBytes / 1048576d, memoryMb); }
  volatile String status = "Imágenes listas para cargar";

  private static final class Entry {
    List<Identifier> textures = List.of();
    int[] delays = new int[0]; int total; boolean failed; double aspect = 1; long bytes; volatile String error = "";
  }
  private record Loaded(String key, Entry entry, List<MediaImageCodec.Frame> images) {}

  static Path folder() { return ConfigPaths.configDir().resolve("chats-flotantes-3d/emotes"); }
  ChatMedia() { reloadCustom(); }
  /**
   * Rebuilds the custom emote map from the folder, and writes the help file only if it is absent.
   * At most 256 regular files are read in sorted order. A file such as saludo.gif becomes the
   * token :saludo: mapped to local:saludo.gif, if that source passes validation. Cached local
   * entries are evicted afterwards so changed files are decoded again. An exception before the new
   * map is stored keeps the old one and only updates status.
   */
  void reloadCustom() {
    try {
      Files.createDirectories(folder());
      Path help = folder().resolve("LEEME.txt");
      if (!Files.exists(help)) Files.writeString(help, "Pon aquí PNG, GIF, JPG o WebP. Ejemplo: saludo.gif se muestra escribiendo :saludo: en el chat.\n" +
          "Nombres: letras A-Z, números, guion o guion bajo. Hasta 256 MB por archivo (límite configurable en F8) y 1024x1024. " +
          "GIF completo con muestreo configurable en F8; hasta 3000 fotogramas de origen.\nDespués pulsa Recargar personalizados en F8 > Texto y emotes.\n");
      Map<String, String> found = new HashMap<>();
      try (Stream<Path> files = Files.list(folder())) {
        files.filter(Files::isRegularFile).sorted().limit(256).forEach(file -> {
          String name = file.getFileName().toString();
          if (MediaSource.valid("local:" + name))
            found.put(":" + name.substring(0, name.lastIndexOf('.')) + ":", "local:" + name);
        });
      }
      custom = Map.copyOf(found); status = "Personalizados: " + found.size() + " archivos";
      for (String key : new ArrayList<>(entries.keySet())) if (key.startsWith("local:")) evict(key);
    } catch (Exception e) { status = "No se pudo abrir la carpeta de emotes"; }
  }

  /**
   * With platform emotes off, each part is rebuilt as text only, dropping its image. The custom
   * and 7TV maps are passed only when their toggles are on.
   */
  List<ChatPart> expand(ChatMessage message, ModConfig c) {
    List<ChatPart> source = message.parts();
    if (!c.platformEmotes) source = source.stream().map(p -> ChatPart.text(p.text())).toList();
    return EmojiParts.expand(source, c.unicodeEmoji, c.customEmotes ? custom : Map.of(), c.sevenTVEmotes ? sevenTvEmotes : Map.of());
  }

  /**
   * Only ids of 1 to 24 digits are accepted, and each room is fetched once until resetChannel()
   * clears the set. The global and channel sets load separately, so either can fail without losing
   * the other. Results merge into the existing map and are dropped if the client stopped or the
   * channel was reset meanwhile.
   */
  void selectTwitchRoom(String roomId, boolean enabled) {
    if (!enabled || !roomId.matches("[0-9]{1,24}") || !rooms.add(roomId)) return;
    long requestGeneration = generation;
    submit(() -> {
      Map<String, String> result = new HashMap<>();
      try { addSevenTvEmotes(JsonParser.parseString(new String(fetch("https://7tv.io/v3/emote-sets/global", true), StandardCharsets.UTF_8)).getAsJsonObject(), result); }
      catch (Exception ignored) {}
      try {
        JsonObject user = JsonParser.parseString(new String(fetch("https://7tv.io/v3/users/twitch/" + roomId, true), StandardCharsets.UTF_8)).getAsJsonObject();
        if (user.has("emote_set")) addSevenTvEmotes(user.getAsJsonObject("emote_set"), result);
      } catch (Exception ignored) {}
      // Sharing the lock with resetChannel() keeps a reset from landing between the generation
      // check and the map update.
      synchronized (this) {
        if (stopped || generation != requestGeneration) return;
        Map<String, String> merged = new HashMap<>(sevenTvEmotes); merged.putAll(result); sevenTvEmotes = Map.copyOf(merged);
        status = "7TV: " + merged.size() + " emotes";
      }
    });
  }

  synchronized void resetChannel() { rooms.clear(); generation++; sevenTvEmotes = Map.of(); }

  /**
   * The 3000 cap counts everything already in result, including the global set added first. A
   * later put replaces an earlier one with the same name, so a channel emote overrides a global
   * one.
   */
  private static void addSevenTvEmotes(JsonObject set, Map<String,String> result) {
    if (!set.has("emotes")) return;
    for (JsonElement element : set.getAsJsonArray("emotes")) {
      if (result.size() >= 3000) break;
      JsonObject e = element.getAsJsonObject();
      String name = RichContent.str(e, "name"), id = RichContent.str(e, "id");
      if (id.matches("[A-Za-z0-9]{1,64}") && !name.isBlank()) {
        boolean animated = e.has("data") && e.getAsJsonObject("data").has("animated") && e.getAsJsonObject("data").get("animated").getAsBoolean();
        result.put(name, "https://cdn.7tv.app/emote/" + id + (animated ? "/2x.gif" : "/2x.png"));
      }
    }
  }

  /**
   * Returns the texture for the current frame, or null while loading, after a failure or when the
   * key is rejected. Studio keys are served only after putFrame() has stored them. On a miss, the
   * oldest entries are evicted down to 95. A placeholder entry is then stored at once, so later
   * calls queue no duplicate. If the queue is full, the entry is marked failed.
   */
  Identifier texture(String key, long now, boolean animate) {
    if (stopped || !(MediaSource.valid(key) || key.startsWith("studio:") && entries.containsKey(key))) return null;
    Entry entry = entries.get(key);
    if (entry == null) {
      while (entries.size() >= 96) evict(entries.keySet().iterator().next());
      entry = new Entry(); entries.put(key, entry);
      Entry target = entry;
      if (!submit(() -> {
        boolean acquired = false;
        try {
          completedSlots.acquire(); acquired = true;
          if (stopped) return;
          List<MediaImageCodec.Frame> decoded = List.of();
          try {
            int size = key.startsWith("local:") ? pixels : 128;
            // Kept frames are bounded by one eighth of the memory budget. With 128 MB and the
            // remote size of 128: 134217728 / 8 / 65536 = 256, which the default frame limit cuts
            // to 240. Local files at 256 pixels give 64.
            int retainedFrames = Math.min(frameLimit, Math.max(1, memoryMb * 1024 * 1024 / 8 / (size * size * 4)));
            if (key.startsWith("local:")) {
              Path root = folder().toRealPath();
              Path file = root.resolve(key.substring(6));
              // The real path must stay inside the real folder, which rejects links and names that
              // resolve outside it.
              if (Files.isSymbolicLink(file) || !file.toRealPath().startsWith(root)) throw new IOException("Archivo no permitido");
              decoded = MediaImageCodec.decode(file, size, retainedFrames);
            } else {
              decoded = MediaImageCodec.decode(fetch(key, false), size, retainedFrames);
            }
          } catch (Exception ex) {
            // The error is recorded but decoded stays empty, so tick() later marks the entry
            // failed.
            target.error = ex.getMessage() == null ? "Formato no compatible" : ex.getMessage();
          }
          if (stopped) return;
          // The permit now belongs to the queued result and tick() releases it, so the finally
          // block must not.
          completed.add(new Loaded(key, target, decoded)); acquired = false;
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
          target.error = "Carga interrumpida"; target.failed = true;
        } finally {
          if (acquired) completedSlots.release();
        }
      })) entry.failed = true;
    }
    if (entry.textures.isEmpty()) return null;
    int index = 0;
    // Picks the frame whose delay window holds now modulo the total. With delays 100, 50 and 200
    // (total 350) and now 1160, t is 110: it passes frame 0, leaving 10, and stops at frame 1. The
    // loop never goes past the last frame.
    if (animate && entry.total > 0) {
      int t = (int) (now % entry.total);
      while (index < entry.delays.length - 1 && t >= entry.delays[index]) t -= entry.delays[index++];
    }
    return entry.textures.get(index);
  }
  /**
   * Returns null when the entry is missing or has not failed. A blank error becomes a generic
   * message.
   */
  String failure(String key) { Entry entry = entries.get(key); return entry != null && entry.failed ? entry.error.isBlank() ? "No se pudo cargar la imagen" : entry.error : null; }
  double aspectRatio(String key) { Entry entry = entries.get(key); return entry == null ? 1 : entry.aspect; }

  /**
   * Uploads at most two finished decodes per call. A result whose entry was evicted or replaced
   * meanwhile fails the identity check and is skipped. An empty frame list marks the entry failed.
   */
  void tick() {
    for (int n = 0; n < 2; n++) {
      Loaded loaded = completed.poll();
      if (loaded == null) break;
      completedSlots.release();
      if (entries.get(loaded.key) != loaded.entry) continue;
      if (loaded.images.isEmpty()) { loaded.entry.failed = true; continue; }
      // Counts four bytes per pixel per frame, summed as long so large animations do not overflow.
      long bytes = loaded.images.stream().mapToLong(frame -> (long) frame.image().getWidth() * frame.image().getHeight() * 4).sum();
      // Evicts least recently used entries until the new frames fit or only one entry is left.
      while (textureBytes + bytes > memoryMb * 1048576L && entries.size() > 1) {
        String key = entries.keySet().iterator().next();
        // Touching the entry moves it to the end of the access order so the next-oldest is evicted instead
        if (key.equals(loaded.key)) { entries.get(key); continue; }
        evict(key);
      }
      List<Identifier> textures = new ArrayList<>(); int[] delays = new int[loaded.images.size()]; int total = 0;
      // The ratio is the first frame's width over its height, with the height clamped to at least
      // 1.
      BufferedImage first = loaded.images.get(0).image(); loaded.entry.aspect = first.getWidth() / (double)Math.max(1, first.getHeight());
      for (int i = 0; i < loaded.images.size(); i++) {
        MediaImageCodec.Frame frame = loaded.images.get(i); BufferedImage image = frame.image();
        NativeImage nativeImage = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) {
          VersionCompat.setPixel(nativeImage, x, y, image.getRGB(x, y));
        }
        Identifier id = Identifier.fromNamespaceAndPath("floatnote", "dynamic/emote_" + serial++);
        DynamicTexture texture = VersionCompat.texture(nativeImage, true);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        textures.add(id); delays[i] = frame.delay(); total += delays[i];
      }
      loaded.entry.textures = List.copyOf(textures); loaded.entry.delays = delays; loaded.entry.total = total; frames += textures.size();
      loaded.entry.bytes = bytes; textureBytes += bytes;
    }
  }

  boolean hasFrame(String key) { Entry e = entries.get(key); return e != null && !e.textures.isEmpty(); }
  void dropFrame(String key) { if (key.startsWith("studio:")) evict(key); }
  /**
   * Stores one studio frame of at most 2048 pixels per side. The old image under the same key is
   * evicted first, so its bytes do not count against the new one. The oldest entries then go until
   * there are fewer than 96 and the bytes fit, or the map is empty. A 1920 by 1080 frame costs
   * 8294400 bytes.
   */
  void putFrame(String key, BufferedImage image) {
    if (stopped || !key.startsWith("studio:") || image == null ||
        image.getWidth() > 2048 || image.getHeight() > 2048) return;
    evict(key);
    long bytes = (long) image.getWidth() * image.getHeight() * 4L;
    while (!entries.isEmpty() && (entries.size() >= 96 || textureBytes + bytes > memoryMb * 1048576L))
      evict(entries.keySet().iterator().next());
    NativeImage nativeImage = new NativeImage(image.getWidth(), image.getHeight(), false);
    for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++)
      VersionCompat.setPixel(nativeImage, x, y, image.getRGB(x, y));
    Identifier id = Identifier.fromNamespaceAndPath("floatnote", "dynamic/studio_" + serial++);
    Minecraft.getInstance().getTextureManager().register(id, VersionCompat.texture(nativeImage, true));
    Entry e = new Entry(); e.textures = List.of(id); e.bytes = bytes;
    e.aspect = image.getWidth() / (double) image.getHeight();
    entries.put(key, e); frames++; textureBytes += bytes;
  }

  private boolean submit(Runnable task) { try { workers.execute(task); return true; } catch (RejectedExecutionException ignored) { return false; } }

  /**
   * Makes at most three requests and follows redirects by hand. Each relative Location is resolved
   * against the current URL, and each new target is validated. 7TV API URLs pass only when api is
   * true. If the third response is still a redirect, the loop ends and throws.
   */
  private byte[] fetch(String source, boolean api) throws Exception {
    String url = source;
    for (int redirects = 0; redirects < 3; redirects++) {
      if ((!api || !url.startsWith("https://7tv.io/v3/")) && !MediaSource.valid(url))
        throw new IOException("Host no permitido");
      HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(12))
          .header("User-Agent", "ChatsFlotantes3D/1.4.0").GET().build();
      HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
      try (InputStream body = response.body()) {
        if (response.statusCode() >= 300 && response.statusCode() < 400) {
          url = URI.create(url).resolve(response.headers().firstValue("Location").orElseThrow()).toString();
          continue;
        }
        if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
        // Reading one byte past the 2 MiB limit shows whether the body is larger without reading
        // all of it.
        byte[] bytes = body.readNBytes(2097153);
        if (bytes.length > 2097152) throw new IOException("Imagen demasiado grande");
        return bytes;
      }
    }
    throw new IOException("Redirecciones excesivas");
  }

  /**
   * Releases every texture of the entry and subtracts its frames and bytes. Unknown keys are
   * ignored.
   */
  private void evict(String key) {
    Entry entry = entries.remove(key); if (entry == null) return;
    for (Identifier id : entry.textures) Minecraft.getInstance().getTextureManager().release(id);
    frames -= entry.textures.size(); textureBytes -= entry.bytes;
  }
  /**
   * Sets stopped first so running workers skip queuing results. It then interrupts them, drops
   * queued results and releases every cached texture.
   */
  @Override public void close() {
    stopped = true;
    workers.shutdownNow();
    HttpClientCompat.shutdownNow(http);
    completed.clear();
    for (String key : new ArrayList<>(entries.keySet())) evict(key);
  }
}
