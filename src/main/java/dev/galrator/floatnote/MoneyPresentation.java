/*
 * Holds the active currency options in a volatile static field. configure treats null as defaults
 * and ignores settings that are equal in currency, locale, demo amount and code display. Otherwise
 * it publishes a clamped result of copy().
 */
package dev.galrator.floatnote;

/**
 * Process-wide currency presentation preferences.
 */
final class MoneyPresentation {
  static volatile CurrencyOptions options = new CurrencyOptions();
  static void configure(CurrencyOptions next) {
    if (next == null) next = new CurrencyOptions();
    CurrencyOptions current = options;
    if (java.util.Objects.equals(current.currency, next.currency)
        && java.util.Objects.equals(current.locale, next.locale)
        && Double.compare(current.demoAmount, next.demoAmount) == 0
        && current.showCurrencyCode == next.showCurrencyCode) return;
    CurrencyOptions snapshot = next.copy();
    snapshot.clamp(); options = snapshot;
  }
}
