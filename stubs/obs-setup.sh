#!/usr/bin/env bash
# Arranca el OBS real de Debian para pruebas locales (no instala nada): sin pantalla, en un Xvfb en :77, con el
# servidor obs-websocket 5 en el puerto 4455 y la contraseña del primer argumento; después crea en OBS las escenas
# de los demás argumentos (petición CreateScene). Si el puerto ya responde, no arranca otro OBS.
# Paquetes de Debian: obs-studio xvfb.
# Uso: stubs/obs-setup.sh CONTRASEÑA [ESCENA...]
set -euo pipefail

password="${1:?Uso: $0 CONTRASEÑA [ESCENA...]}"
shift
dir="$HOME/.config/obs-studio"
log="${TMPDIR:-/tmp}/floatnote-obs.log"
answers() { (exec 3<>/dev/tcp/127.0.0.1/4455) 2>/dev/null; }

if ! answers; then
    mkdir -p "$dir/plugin_config/obs-websocket"
    printf '{"server_enabled":true,"server_port":4455,"auth_required":true,"server_password":"%s","first_load":false,"alerts_enabled":false}\n' \
        "$password" > "$dir/plugin_config/obs-websocket/config.json"
    # OBS 29 (obs-websocket 5.1) lee el servidor de global.ini; las versiones nuevas, de config.json.
    printf '[General]\nFirstRun=true\n\n[OBSWebSocket]\nFirstLoad=false\nServerEnabled=true\nServerPort=4455\nAlertsEnabled=false\nAuthRequired=true\nServerPassword=%s\n' \
        "$password" > "$dir/global.ini"
    # Un candado de un Xvfb que ya no corre se quita; OBS solo arranca cuando el socket de la pantalla existe.
    [ -e /tmp/.X77-lock ] && ! kill -0 "$(tr -d ' ' < /tmp/.X77-lock)" 2>/dev/null && rm -f /tmp/.X77-lock /tmp/.X11-unix/X77
    [ -e /tmp/.X77-lock ] || setsid Xvfb :77 -screen 0 1280x720x24 </dev/null >"$log.xvfb" 2>&1 &
    for _ in $(seq 60); do [ -S /tmp/.X11-unix/X77 ] && break; sleep 0.5; done
    [ -S /tmp/.X11-unix/X77 ] || { echo "Xvfb no abrió la pantalla :77:" >&2; tail -20 "$log.xvfb" >&2; exit 1; }
    for _ in 1 2 3; do
        DISPLAY=:77 LIBGL_ALWAYS_SOFTWARE=1 setsid obs --disable-shutdown-check </dev/null >"$log" 2>&1 &
        for _ in $(seq 60); do answers && break; kill -0 $! 2>/dev/null || break; sleep 0.5; done
        answers && break
    done
    answers || { echo "OBS no abrió el puerto 4455 ($log):" >&2; tail -20 "$log" >&2; exit 1; }
fi
[ $# -eq 0 ] && { echo "OBS listo en ws://127.0.0.1:4455"; exit 0; }

# Cliente mínimo de obs-websocket (Java de la JDK, sin dependencias): identifica y crea las escenas.
src="$(mktemp -d)/ObsScenes.java"
cat > "$src" <<'JAVA'
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObsScenes {
    public static void main(String[] args) throws Exception {
        LinkedBlockingQueue<String> inbox = new LinkedBlockingQueue<>();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:4455"), new WebSocket.Listener() {
            final StringBuilder part = new StringBuilder();
            public CompletionStage<?> onText(WebSocket s, CharSequence data, boolean last) {
                part.append(data); if (last) { inbox.add(part.toString()); part.setLength(0); } s.request(1); return null;
            }
            public CompletionStage<?> onClose(WebSocket s, int code, String reason) { inbox.add("close " + code); return null; }
        }).get(10, TimeUnit.SECONDS);
        String hello = next(inbox), auth = "";
        if (hello.contains("\"authentication\"")) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256"); Base64.Encoder b64 = Base64.getEncoder();
            String secret = b64.encodeToString(sha.digest((args[0] + field(hello, "salt")).getBytes(StandardCharsets.UTF_8)));
            auth = ",\"authentication\":\"" + b64.encodeToString(sha.digest((secret + field(hello, "challenge")).getBytes(StandardCharsets.UTF_8))) + "\"";
        }
        ws.sendText("{\"op\":1,\"d\":{\"rpcVersion\":1,\"eventSubscriptions\":0" + auth + "}}", true).join();
        String identified = next(inbox);
        if (!identified.contains("\"op\":2")) { System.err.println("OBS rechazó la identificación: " + identified); System.exit(1); }
        int failed = 0;
        for (int i = 1; i < args.length; i++) {
            String name = args[i].replace("\\", "\\\\").replace("\"", "\\\"");
            ws.sendText("{\"op\":6,\"d\":{\"requestType\":\"CreateScene\",\"requestId\":\"s" + i + "\",\"requestData\":{\"sceneName\":\"" + name + "\"}}}", true).join();
            String answer = next(inbox);
            boolean ok = answer.contains("\"result\":true") || answer.contains("\"code\":601");
            System.out.println((ok ? "Escena lista: " : "No se pudo crear la escena: ") + args[i]);
            if (!ok) failed++;
        }
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        System.exit(failed == 0 ? 0 : 1);
    }

    static String next(LinkedBlockingQueue<String> inbox) throws InterruptedException {
        String message = inbox.poll(10, TimeUnit.SECONDS);
        if (message == null || message.startsWith("close ")) { System.err.println("OBS no respondió: " + message); System.exit(1); }
        return message;
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }
}
JAVA
java "$src" "$password" "$@"
