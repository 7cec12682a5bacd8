/*
 * Holds the narration settings and their defaults. clamp() normalizes them in place, copy() makes
 * an independent object through a Gson round trip, and portableCopy() also blanks the two local
 * file paths.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;

final class FreeVoiceOptions {
	String engine = "NATIVE";
	String systemVoice = "";
	String piperExecutable = "";
	String piperModel = "";
	String voicePreset = "es_MX-ald-medium";
	int rate = 0;
	int maxCharacters = 600;
	double volume = 1;

	/**
	 * Unknown engines fall back to NATIVE. For example, rate 15 becomes 10, maxCharacters 5000
	 * becomes 2048, and a NaN volume becomes 1.
	 */
	void clamp() {
		engine = ChatMessage.clean(engine, 10).toUpperCase(Locale.ROOT);
		if (!List.of("NATIVE", "SYSTEM", "PIPER").contains(engine))
			engine = "NATIVE";
		systemVoice = ChatMessage.clean(systemVoice, 180);
		piperExecutable = ChatMessage.clean(piperExecutable, 1024);
		piperModel = ChatMessage.clean(piperModel, 1024);
		voicePreset = ChatMessage.clean(voicePreset, 80);
		if (voicePreset.isBlank())
			voicePreset = "es_MX-ald-medium";
		rate = Math.max(-10, Math.min(10, rate));
		maxCharacters = Math.max(40, Math.min(2048, maxCharacters));
		volume = Double.isFinite(volume) ? Math.max(0, Math.min(1, volume)) : 1;
	}

	FreeVoiceOptions copy() {
		return new Gson().fromJson(new Gson().toJson(this), FreeVoiceOptions.class);
	}

	FreeVoiceOptions portableCopy() {
		FreeVoiceOptions copy = copy();
		copy.piperExecutable = "";
		copy.piperModel = "";
		return copy;
	}
}
