/*
 * Gateway, LAN, OBS, peer sync and browser overlay settings are plain fields that Gson reads and
 * writes directly. clamp pulls every field into range, copy returns a clamped independent copy,
 * and sanitized turns that copy into JSON with the OBS password and sync secret replaced by flags
 * that only say whether they are set.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

final class IntegrationOptions {
    boolean gatewayEnabled = false;
    boolean lanEnabled = false;
    boolean obsEnabled = false, obsFollow = true, obsControl = true;
    int port = 28766;
    String obsUrl = "ws://127.0.0.1:4455", obsPassword = "";
    Map<String, String> obsSceneMap = new LinkedHashMap<>();
    boolean syncEnabled = false, syncSend = true, syncReceive = true, syncCommands = false;
    String syncPeerUrl = "", syncSecret = "";
    boolean overlayMessages = true, overlayViews = true;
    double overlayScale = 1, overlayOpacity = .94;

    /**
     * Keeps the port between 1024 and 65535, cuts and trims strings, and resets non-finite doubles
     * to their defaults.
     */
    void clamp() {
        port = Math.max(1024, Math.min(65535, port));
        obsUrl = cut(obsUrl, 2048);
        // Unlike the other strings, the password is only cut, not trimmed, so surrounding spaces
        // are kept.
        obsPassword = obsPassword == null ? "" : obsPassword.substring(0, Math.min(512, obsPassword.length()));
        syncPeerUrl = cut(syncPeerUrl, 2048);
        syncSecret = cut(syncSecret, 512);
        overlayScale = Double.isFinite(overlayScale) ? Math.max(.3, Math.min(3, overlayScale)) : 1;
        overlayOpacity = Double.isFinite(overlayOpacity) ? Math.max(.05, Math.min(1, overlayOpacity)) : .94;
        if (obsSceneMap == null) obsSceneMap = new LinkedHashMap<>();
        var clean = new LinkedHashMap<String, String>();
        obsSceneMap.forEach((k, v) -> {
            // Keeps up to 64 pairs whose cut key and value are both non-blank; keys that become
            // equal after cutting overwrite one another.
            if (clean.size() < 64 && !cut(k, 120).isBlank() && !cut(v, 120).isBlank()) clean.put(cut(k, 120), cut(v, 120));
        });
        obsSceneMap = clean;
    }

    IntegrationOptions copy() {
        // The JSON round trip builds a separate object with its own map, and clamping changes only
        // that copy.
        IntegrationOptions next = new Gson().fromJson(new Gson().toJson(this), IntegrationOptions.class);
        next.clamp();
        return next;
    }

    JsonObject sanitized() {
        var json = new Gson().toJsonTree(copy()).getAsJsonObject();
        json.remove("obsPassword");
        json.remove("syncSecret");
        // Both flags read this instance's own fields, and the secret counts as configured only
        // when it has at least 24 characters.
        json.addProperty("obsPasswordConfigured", !obsPassword.isEmpty());
        json.addProperty("syncSecretConfigured", syncSecret.length() >= 24);
        return json;
    }

    /**
     * A null becomes empty, and since trimming comes after cutting, the result can be shorter than
     * max.
     */
    private static String cut(String value, int max) {
        return value == null ? "" : value.substring(0, Math.min(max, value.length())).trim();
    }
}
