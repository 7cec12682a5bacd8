/*
 * Holds currency display settings, with clamp normalising them and copy returning a separate
 * instance through a JSON round trip.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;

import java.util.Currency;
import java.util.Locale;

final class CurrencyOptions {
    String currency = "MXN";
    String locale = "es-MX";
    double demoAmount = 10.0;
    boolean showCurrencyCode = true;
    void clamp() {
        currency = currency == null ? "MXN" : currency.strip().toUpperCase(Locale.ROOT);
        // Codes not known to java.util.Currency fall back to MXN.
        try { Currency.getInstance(currency); } catch (IllegalArgumentException ex) { currency = "MXN"; }
        locale = locale == null ? "es-MX" : locale.replace('_', '-').strip();
        // Only Spanish or English with an optional two-letter region pass, case-insensitively:
        // "es_ar" becomes "es-ar" and is kept, while "fr-FR" becomes "en-US".
        if (!locale.matches("(?i)(es|en)(-[a-z]{2})?")) locale = "en-US";
        if (locale.equalsIgnoreCase("es")) locale = "es-MX";
        if (locale.equalsIgnoreCase("en")) locale = "en-US";
        // Non-finite amounts reset to 10; others are held between 0.01 and one million.
        demoAmount = Double.isFinite(demoAmount) ? Math.max(0.01, Math.min(1_000_000.0, demoAmount)) : 10.0;
    }
    CurrencyOptions copy() { return new Gson().fromJson(new Gson().toJson(this), CurrencyOptions.class); }
}
