/*
 * Classifies a social chat JSON payload into an event kind, each carrying a label, a paid flag and
 * an important flag. social() reads the "event" field first, then "membership", then the
 * "hasDonation" field, and returns the first result that is not NONE. Several event names map to a
 * kind only on particular platforms and give NONE elsewhere. validTrigger and matchesTrigger
 * accept trigger strings made of "EVENT_" plus a constant name and test a message's kind against
 * them.
 */
package dev.galrator.floatnote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

enum ChatEventKind {
    NONE("", false, false),
    SUPER_CHAT("Super Chat", true, true),
    SUPER_STICKER("Super Sticker", true, true),
    YOUTUBE_GIFT("Regalo de YouTube", true, true),
    CHEER("Bits", true, true),
    POWER_UP("Power-up", false, true),
    REWARD("Recompensa", false, true),
    RAID("Raid", false, true),
    DONATION("Donación", true, true),
    GIFT("Regalo", false, true),
    STARS("Estrellas", true, true),
    SUBSCRIPTION("Suscripción", false, true),
    RENEWAL("Renovación", false, true),
    GIFT_SUBSCRIPTIONS("Suscripciones regaladas", false, true),
    GIFT_MEMBERSHIP("Membresía regalada", false, true),
    MEMBERSHIP_MILESTONE("Hito de membresía", false, true),
    FOLLOW("Nuevo seguidor", false, true),
    LIKE("Me gusta", false, false),
    SHARE("Compartido", false, false),
    JOIN("Se unió", false, false);

    final String label;
    final boolean paid;
    final boolean important;

    ChatEventKind(String label, boolean paid, boolean important) {
        this.label = label;
        this.paid = paid;
        this.important = important;
    }

    static ChatEventKind social(Platform platform, JsonObject data) {
        if (platform == null || data == null) return NONE;
        // A missing event gives "" and so reaches the default. Hyphens become underscores, so
        // "Super-Chat" is read as "super_chat".
        String event = value(data, "event").toLowerCase(Locale.ROOT).replace('-', '_');
        ChatEventKind kind = switch (event) {
            // A super chat is SUPER_CHAT on YouTube and a generic DONATION on every other
            // platform.
            case "superchat", "super_chat" -> platform == Platform.YOUTUBE ? SUPER_CHAT : DONATION;
            case "supersticker" -> platform == Platform.YOUTUBE ? SUPER_STICKER : NONE;
            case "jeweldonation" -> platform == Platform.YOUTUBE ? YOUTUBE_GIFT : NONE;
            case "cheer" -> platform == Platform.TWITCH ? CHEER : NONE;
            case "powerup" -> platform == Platform.TWITCH ? POWER_UP : NONE;
            case "reward", "channel_points" -> REWARD;
            // Platform-restricted names give NONE elsewhere, which lets the membership and
            // donation checks below still classify the payload.
            case "raid" -> platform == Platform.TWITCH || platform == Platform.KICK ? RAID : NONE;
            case "donation", "tip" -> DONATION;
            case "gift" -> GIFT;
            case "subscription", "subscribe", "new_subscriber", "new_member", "newmember",
                    "new_membership", "sponsorship" -> SUBSCRIPTION;
            case "membership" -> platform == Platform.YOUTUBE ? SUBSCRIPTION : NONE;
            case "resub" -> RENEWAL;
            case "giftpurchase", "subgift", "subscription_gift" -> GIFT_SUBSCRIPTIONS;
            case "giftredemption" -> GIFT_MEMBERSHIP;
            case "membermilestone" -> MEMBERSHIP_MILESTONE;
            case "followed", "new_follower" -> FOLLOW;
            case "liked", "like" -> LIKE;
            case "shared" -> SHARE;
            case "joined" -> JOIN;
            default -> NONE;
        };
        if (kind != NONE) return kind;
        // The membership field is only lowercased, without the hyphen replacement applied to the
        // event field.
        kind = switch (value(data, "membership").toLowerCase(Locale.ROOT)) {
            case "new_member", "new_sponsor", "subscriber" -> SUBSCRIPTION;
            case "upgraded_member", "renewed_member" -> RENEWAL;
            case "gift_giver" -> GIFT_SUBSCRIPTIONS;
            case "gift_recipient" -> GIFT_MEMBERSHIP;
            case "member_milestone" -> MEMBERSHIP_MILESTONE;
            default -> NONE;
        };
        if (kind != NONE) return kind;
        // When MessagePriority.amountPresent reports a "hasDonation" value, its text decides the
        // kind. On Facebook "50 stars" gives STARS, on Twitch "100 bits" gives CHEER, and any
        // other text or platform gives DONATION.
        if (platform == Platform.FACEBOOK && MessagePriority.amountPresent(data, "hasDonation")
                && value(data, "hasDonation").toLowerCase(Locale.ROOT).contains("star")) return STARS;
        if (platform == Platform.TWITCH && MessagePriority.amountPresent(data, "hasDonation")
                && value(data, "hasDonation").toLowerCase(Locale.ROOT).contains("bit")) return CHEER;
        if (MessagePriority.amountPresent(data, "hasDonation")) return DONATION;
        return NONE;
    }

    static String value(JsonObject data, String key) {
        JsonElement value = data.get(key);
        // A missing key, a JSON null, an object or an array all give "", and numbers and booleans
        // come back as their string form.
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString().trim();
    }

    static boolean validTrigger(String value) {
        if (value == null || !value.startsWith("EVENT_")) return false;
        // substring(6) drops the six characters of "EVENT_". "EVENT_NONE" is rejected on purpose,
        // and "EVENT_raid" fails because valueOf is case-sensitive.
        try { return valueOf(value.substring(6)) != NONE; }
        catch (IllegalArgumentException ignored) { return false; }
    }

    static boolean matchesTrigger(String trigger, ChatMessage message) {
        // The trigger is validated first, so the substring here always names a real constant other
        // than NONE.
        return validTrigger(trigger) && message != null
                && message.eventKind().name().equals(trigger.substring(6));
    }
}
