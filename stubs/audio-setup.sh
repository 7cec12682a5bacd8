#!/usr/bin/env bash
# Audio sin tarjeta de sonido para pruebas locales (no instala nada): arranca PulseAudio con un sumidero nulo
# "speakers" (los altavoces) y otro "virtmic" cuyo monitor es el micrófono por defecto, y apunta ALSA a PulseAudio en
# ~/.asoundrc para que Java Sound encuentre sus líneas por defecto. Si ya está en marcha solo lo comprueba.
# norewinds=1: sin él, al empezar un sonido el sumidero rebobina y su monitor pierde el principio del audio.
# Paquetes de Debian: pulseaudio pulseaudio-utils libasound2-plugins.
set -euo pipefail

export XDG_RUNTIME_DIR="${XDG_RUNTIME_DIR:-/tmp/floatnote-audio}"
mkdir -p "$XDG_RUNTIME_DIR"
chmod 700 "$XDG_RUNTIME_DIR"

if ! pactl info >/dev/null 2>&1; then
    setsid pulseaudio -n --daemonize=no --exit-idle-time=-1 -L module-native-protocol-unix \
        -L "module-null-sink sink_name=speakers norewinds=1" -L "module-null-sink sink_name=virtmic norewinds=1" \
        </dev/null >"$XDG_RUNTIME_DIR/pulseaudio.log" 2>&1 &
    for _ in $(seq 50); do pactl info >/dev/null 2>&1 && break; sleep 0.2; done
    pactl info >/dev/null 2>&1 || { echo "PulseAudio no arrancó; mira $XDG_RUNTIME_DIR/pulseaudio.log" >&2; exit 1; }
fi
for sink in speakers virtmic; do
    pactl list short sinks | grep -q "[[:space:]]$sink[[:space:]]" || pactl load-module module-null-sink sink_name=$sink norewinds=1 >/dev/null
done
pactl set-default-sink speakers
pactl set-default-source virtmic.monitor
# La ruta del servidor va también aquí: Java la encuentra aunque no herede XDG_RUNTIME_DIR
printf 'pcm.!default { type pulse server "unix:%s/pulse/native" }\nctl.!default { type pulse server "unix:%s/pulse/native" }\n' \
    "$XDG_RUNTIME_DIR" "$XDG_RUNTIME_DIR" > "$HOME/.asoundrc"

cat <<INFO
PulseAudio listo: altavoces "speakers", micrófono "virtmic.monitor" (ALSA por defecto en ~/.asoundrc).
En otra terminal: export XDG_RUNTIME_DIR=$XDG_RUNTIME_DIR
  Hablar al micrófono:        paplay --device=virtmic voz.wav   (p. ej. espeak-ng -v en-us -w voz.wav "hello world")
  Grabar lo que suena:        parecord --device=speakers.monitor salida.wav
  Parar PulseAudio:           pulseaudio --kill
INFO
