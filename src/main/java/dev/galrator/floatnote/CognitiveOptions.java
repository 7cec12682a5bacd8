/*
 * Settings for the assistant and voice features, with defaults and a clamp() that brings values
 * back into range.
 */
package dev.galrator.floatnote;

final class CognitiveOptions {
  boolean assistantEnabled = false, voiceEnabled = false;
  String apiStyle = "OLLAMA", endpoint = "http://127.0.0.1:11434/api/chat", model = "", apiKey = "";
  String speechEndpoint = "http://127.0.0.1:8080/inference", speechModel = "whisper-1", speechKey = "";
  String language = "es", targetLanguage = "English";
  int contextMessages = 80, maxRecordSeconds = 30;

  /**
   * Any apiStyle other than COMPATIBLE becomes OLLAMA. Null strings become empty, and the rest are
   * cleaned and cut. Counts are bounded, so contextMessages 0 becomes 5 and maxRecordSeconds 90
   * becomes 60.
   */
  void clamp() {
    apiStyle = "COMPATIBLE".equals(apiStyle) ? apiStyle : "OLLAMA";
    endpoint = safe(endpoint, 2048); model = safe(model, 160); apiKey = safe(apiKey, 2048);
    speechEndpoint = safe(speechEndpoint, 2048); speechModel = safe(speechModel, 160); speechKey = safe(speechKey, 2048);
    language = safe(language, 24); targetLanguage = safe(targetLanguage, 80);
    contextMessages = Math.max(5, Math.min(200, contextMessages));
    maxRecordSeconds = Math.max(3, Math.min(60, maxRecordSeconds));
  }
  private static String safe(String s, int max) { return s == null ? "" : ChatMessage.clean(s, max); }
}
