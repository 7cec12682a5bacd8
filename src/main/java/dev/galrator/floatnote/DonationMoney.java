/*
 * Normalizes donation amounts into a Money holding an exact BigDecimal, a currency code and
 * display text. resolve parses the amount string directly against a currency hint, and if that
 * fails it scans the string for a currency-plus-amount token; extract scans free text first and
 * passes the token to resolve. currency() maps hints and symbols to codes, falling back to the
 * configured currency. parseAmount sorts out grouping and decimal separators, and formatted
 * renders in the configured locale. Both scanning patterns are built once at class load from every
 * JDK currency code plus the symbol table.
 */
package dev.galrator.floatnote;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DonationMoney {
    record Money(BigDecimal amount, String currency, String formatted) {}

    private static final Map<String,String> SYMBOLS = Map.ofEntries(Map.entry("MX$","MXN"),Map.entry("US$","USD"),Map.entry("CA$","CAD"),Map.entry("AU$","AUD"),Map.entry("NZ$","NZD"),Map.entry("HK$","HKD"),Map.entry("R$","BRL"),Map.entry("S/","PEN"),Map.entry("€","EUR"),Map.entry("£","GBP"),Map.entry("₹","INR"),Map.entry("₩","KRW"),Map.entry("₱","PHP"),Map.entry("₽","RUB"),Map.entry("₺","TRY"),Map.entry("₫","VND"),Map.entry("₴","UAH"),Map.entry("฿","THB"),Map.entry("Rp","IDR"),Map.entry("RMB","CNY"));
    private static final Set<String> CODES;
    private static final Pattern PREFIX,SUFFIX;

    static {
        Set<String> codes = new HashSet<>();
        for(Currency currency : Currency.getAvailableCurrencies()) codes.add(currency.getCurrencyCode());
        CODES = Set.copyOf(codes);
        List<String> symbols = new ArrayList<>(SYMBOLS.keySet()); symbols.add("$"); symbols.add("¥"); symbols.add("￥");
        // Longest tokens come first, so when a long and a short token both match at the same spot,
        // the alternation takes the longer one.
        List<String> tokens = new ArrayList<>(CODES); tokens.addAll(symbols); tokens.sort(Comparator.comparingInt(String::length).reversed());
        // JDK currency codes are wrapped in (?-i:), so they match only in upper case while symbols
        // stay case-insensitive. An amount is an optional minus and a digit, optionally followed
        // by digits, dots, commas or spaces (including no-break and narrow no-break spaces) that
        // end in a digit.
        String currencyPattern = "(?:" + String.join("|", tokens.stream().map(t -> CODES.contains(t) ? "(?-i:" + Pattern.quote(t) + ")" : Pattern.quote(t)).toList()) + ")"; String amountPattern = "-?[0-9](?:[0-9.,\\u00a0\\u202f ]*[0-9])?";
        // PREFIX finds a currency followed by an amount, and SUFFIX an amount followed by a
        // currency. Neither may start right after a letter or digit, and SUFFIX rejects a currency
        // that runs on into more letters or digits.
        PREFIX = Pattern.compile("(?i)(?<![A-Za-z0-9])(" + currencyPattern + ")\\s*(" + amountPattern + ")(?![0-9])"); SUFFIX = Pattern.compile("(?i)(?<![A-Za-z0-9])(" + amountPattern + ")\\s*(" + currencyPattern + ")(?![A-Za-z0-9])");
    }

    static String format(double amount, String currency) { return format(amount, currency, new CurrencyOptions()); }
    static String format(double amount, String incomingCurrency, CurrencyOptions config) {
        if(!Double.isFinite(amount)) return "—";
        CurrencyOptions options=safe(config); String code=currency(incomingCurrency, options.currency);
        return formatted(BigDecimal.valueOf(amount), code, options);
    }
    static String demo(CurrencyOptions config){CurrencyOptions o=safe(config);return format(o.demoAmount,o.currency,o);}

    static Money resolve(String amount,String incomingCurrency,CurrencyOptions config){
        CurrencyOptions options=safe(config); String code=currency(incomingCurrency,options.currency); BigDecimal value=parseAmount(amount,code);
        // For example, resolve("€12,50", null, …) fails the plain parse. The token then gives
        // amount 12,50 and currency €, which becomes EUR because no hint was passed, and 12,50
        // parses as 12.50. A caller's hint keeps priority over the token's currency.
        if(value==null){AmountToken token=token(amount);if(token==null)return null;if(incomingCurrency==null||incomingCurrency.isBlank())code=currency(token.currency,options.currency);value=parseAmount(token.amount,code);}
        if(value==null)return null; return new Money(value,code,formatted(value,code,options));
    }
    static Money extract(String text,CurrencyOptions config){AmountToken token=token(text);return token==null?null:resolve(token.amount,token.currency,config);}

    private record AmountToken(String amount,String currency){}
    private static AmountToken token(String text){
        // Scanning is capped at the first 4096 characters.
        if(text==null||text.isBlank())return null; String bounded=text.length()>4096?text.substring(0,4096):text; Matcher prefix=PREFIX.matcher(bounded), suffix=SUFFIX.matcher(bounded);
        boolean before=prefix.find(), after=suffix.find();
        // Overlapping matches: a trailing real currency code wins over a leading symbol
        if(before&&after&&suffix.start()<prefix.end()&&suffix.end()>prefix.start()&&CODES.contains(suffix.group(2).toUpperCase(Locale.ROOT)))return new AmountToken(suffix.group(1),suffix.group(2));
        // Applying the overlap rule to "$5 CAD": the prefix match starts at 0 and the suffix match
        // at 1, so CAD wins. Otherwise the earlier match wins, and the prefix takes ties.
        if(before&&(!after||prefix.start()<=suffix.start()))return new AmountToken(prefix.group(2),prefix.group(1));
        return after?new AmountToken(suffix.group(1),suffix.group(2)):null;
    }

    private static CurrencyOptions safe(CurrencyOptions config){CurrencyOptions o=config==null?new CurrencyOptions():config.copy();o.clamp();return o;}
    static String currency(String raw,String fallback){
        if(raw==null||raw.isBlank())return fallback; String value=raw.strip(), upper=value.toUpperCase(Locale.ROOT);
        if(value.equals("$"))return fallback; if(value.equals("¥")||value.equals("￥"))return fallback.equals("CNY")?"CNY":"JPY";
        // Other hints of three or four letters pass through upper-cased without a check against
        // CODES, so "usd" gives USD. Anything else, such as "dollars", gives the fallback.
        for(var symbol:SYMBOLS.entrySet())if(symbol.getKey().equalsIgnoreCase(value))return symbol.getValue(); return upper.matches("[A-Z]{3,4}")?upper:fallback;
    }
    private static String formatted(BigDecimal amount,String code,CurrencyOptions options){
        Locale locale=Locale.forLanguageTag(options.locale); NumberFormat format=NumberFormat.getCurrencyInstance(locale);
        // Fraction digits follow the currency, so JPY gets none; Math.max guards the -1 that
        // pseudo-currencies report. A code that Currency.getInstance rejects lands in the catch,
        // which prints a plain number with 2 to 8 decimals followed by the code.
        try{Currency currency=Currency.getInstance(code);format.setCurrency(currency);int digits=Math.max(0,currency.getDefaultFractionDigits());format.setMinimumFractionDigits(digits);format.setMaximumFractionDigits(digits);String result=format.format(amount);return options.showCurrencyCode&&!result.contains(code)?result+" "+code:result;}
        catch(IllegalArgumentException ex){NumberFormat number=NumberFormat.getNumberInstance(locale);number.setMinimumFractionDigits(2);number.setMaximumFractionDigits(8);return number.format(amount)+" "+code;}
    }
    static BigDecimal parseAmount(String raw){return parseAmount(raw,"");}
    private static BigDecimal parseAmount(String raw,String code){
        if(raw==null||raw.isBlank()||raw.length()>80)return null; String value=raw.strip().replace("\u00a0","").replace("\u202f","").replace(" ",""); if(!value.matches("-?[0-9][0-9.,]*"))return null;
        // When both separators appear, the last one is the decimal point, so "1.234,56" and
        // "1,234.56" both become 1234.56.
        int comma=value.lastIndexOf(','),dot=value.lastIndexOf('.'); if(comma>=0&&dot>=0)value=comma>dot?value.replace(".","").replace(',', '.'):value.replace(",",""); else if(comma>=0||dot>=0){
            // A single separator is a decimal point unless it is followed by exactly three digits (grouping), except for three-decimal currencies
            char separator=comma>=0?',':'.'; int last=Math.max(comma,dot); int digits=value.length()-last-1; long count=value.chars().filter(c->c==separator).count();
            boolean threeDecimalCurrency=false;try{threeDecimalCurrency=Currency.getInstance(code).getDefaultFractionDigits()==3;}catch(IllegalArgumentException ignored){}
            // "1,234" and "1.234.567" lose their separators and "12,5" becomes 12.5, but for a
            // three-decimal currency such as KWD, "1,234" becomes 1.234.
            if(count>1||digits==3&&!threeDecimalCurrency)value=value.replace(String.valueOf(separator),""); else if(separator==',')value=value.replace(',', '.');
        }
        // Magnitudes above one trillion are rejected, and so is anything BigDecimal cannot read;
        // for example, "1,2.3,4" turns into "1.23.4" and returns null.
        try{BigDecimal result=new BigDecimal(value);return result.abs().compareTo(new BigDecimal("1000000000000"))>0?null:result;}catch(NumberFormatException ex){return null;}
    }
}
