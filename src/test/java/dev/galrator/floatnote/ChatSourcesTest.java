/*
 * Tests how the chat parsers turn raw input into ChatMessage values, and how the local HTTP bridge
 * behaves. Social Stream JSON, Twitch IRC lines, Kick chat events and YouTube live-chat renderers
 * are each checked for user, text, parts, platform, event kind and priority. Null results mark
 * input that must be ignored. The last test starts a real LocalBridge on a free port, sends HTTP
 * requests to it, and checks that a second bridge on the same port reports the port as busy.
 */
package dev.galrator.floatnote;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class ChatSourcesTest {
    /**
     * Wraps SocialStreamClient.parseMessage so each case reads as one JSON string; a null result
     * means the payload was rejected.
     */
    private static ChatMessage ssn(String json) { return SocialStreamClient.parseMessage(json); }

    @Test void socialStreamMessages() {
        ChatMessage test = ssn("{\"type\":\"youtube\",\"chatname\":\"Prueba YouTube\",\"chatmessage\":\"Mensaje de prueba desde Social Stream\"}");
        assertEquals(Platform.YOUTUBE, test.platform());
        assertEquals("Prueba YouTube", test.user());
        assertEquals("Mensaje de prueba desde Social Stream", test.text());
        // Each pair maps a Social Stream type to the expected enum name, so variants such as
        // youtubeshorts and facebookgaming fold into their base platform.
        String[][] names = {{"youtubeshorts", "YOUTUBE"}, {"tiktok", "TIKTOK"}, {"facebookgaming", "FACEBOOK"}, {"kick", "KICK"}, {"twitch", "TWITCH"}};
        for (String[] n : names) assertEquals(Platform.valueOf(n[1]), ssn("{\"type\":\"" + n[0] + "\",\"chatname\":\"a\",\"chatmessage\":\"b\"}").platform());
        // An unsupported platform, a viewer event with no chat text, an action command and
        // non-JSON text must all yield null rather than throw.
        assertNull(ssn("{\"type\":\"discord\",\"chatname\":\"a\",\"chatmessage\":\"b\"}"));
        assertNull(ssn("{\"type\":\"youtube\",\"event\":\"viewer_update\",\"meta\":5}"));
        assertNull(ssn("{\"action\":\"sendChat\",\"value\":\"x\"}"));
        assertNull(ssn("no es json"));
    }

    @Test void socialStreamHtmlAndPriority() {
        ChatMessage m = ssn("{\"type\":\"twitch\",\"chatname\":\"u\",\"sourceName\":\"canal\",\"contentimg\":\"https://yt3.ggpht.com/a.png\","
                + "\"chatmessage\":\"hola <img src=\\\"https://static-cdn.jtvnw.net/emoticons/v2/25/default/dark/2.0\\\" alt=\\\"Kappa\\\"> &amp; <b>adiós</b>\"}");
        List<ChatPart> p = m.parts();
        // Expected parts: "hola " text, the Kappa image, " & adiós" text, then a second image. The
        // entity &amp; decodes to & and the bold tags are dropped while their words stay.
        assertEquals(4, p.size());
        // An image part carries the img alt text as its text.
        assertEquals("Kappa", p.get(1).text());
        assertTrue(p.get(1).isImage() && p.get(3).isImage());
        assertEquals(" & adiós", p.get(2).text());
        // The channel comes from sourceName.
        assertEquals("canal", m.channel());
        ChatMessage gift = ssn("{\"type\":\"youtube\",\"chatname\":\"d\",\"chatmessage\":\"gracias\",\"hasDonation\":\"$5.00\"}");
        assertEquals(MessagePriority.DONATION, gift.priority());
        // membership set to new_member makes a subscription event with FEATURED priority.
        ChatMessage member = ssn("{\"type\":\"youtube\",\"chatname\":\"m\",\"chatmessage\":\"hola\",\"membership\":\"new_member\"}");
        assertEquals(ChatEventKind.SUBSCRIPTION, member.eventKind());
        assertEquals(MessagePriority.FEATURED, member.priority());
        String inner = "{\"type\":\"kick\",\"chatname\":\"w\",\"chatmessage\":\"envuelto\"}";
        // The same message must parse when wrapped in overlayNinja, or in
        // dataReceived.overlayNinja.
        assertEquals("envuelto", ssn("{\"overlayNinja\":" + inner + "}").text());
        assertEquals(Platform.KICK, ssn("{\"dataReceived\":{\"overlayNinja\":" + inner + "}}").platform());
    }

    @Test void twitchIrc() {
        // The emotes tag gives character ranges: 0-4 and 11-15 both cover "Kappa" in "Kappa hola
        // Kappa". That yields image, " hola ", image. The moderator badge or mod=1 gives MODERATOR
        // priority.
        ChatMessage m = DirectChannelClient.twitch("@badges=moderator/1,subscriber/6;display-name=Pepe;emotes=25:0-4,11-15;mod=1 "
                + ":pepe!pepe@pepe.tmi.twitch.tv PRIVMSG #canal :Kappa hola Kappa");
        assertEquals("Pepe", m.user());
        assertEquals(3, m.parts().size());
        assertEquals("https://static-cdn.jtvnw.net/emoticons/v2/25/default/dark/2.0", m.parts().get(0).image());
        assertEquals(" hola ", m.parts().get(1).text());
        assertEquals(MessagePriority.MODERATOR, m.priority());
        // The range 2-6 counts code points: 😀 is 0 and the space is 1, so Kappa starts at 2. In
        // UTF-16 units it would start at 3. With no display-name, the user comes from the IRC
        // prefix.
        ChatMessage emoji = DirectChannelClient.twitch("@emotes=25:2-6 :x!x@x.tmi.twitch.tv PRIVMSG #c :😀 Kappa");
        assertEquals("Kappa", emoji.parts().get(1).text());
        assertEquals("x", emoji.user());
        // A bits tag turns the line into a cheer with DONATION priority.
        ChatMessage bits = DirectChannelClient.twitch("@bits=100;display-name=B :b!b@b.tmi.twitch.tv PRIVMSG #c :cheer100 gg");
        assertEquals(ChatEventKind.CHEER, bits.eventKind());
        assertEquals(MessagePriority.DONATION, bits.priority());
        // In system-msg, \s escapes become spaces, and that text is the message text for a sub
        // gift.
        ChatMessage gift = DirectChannelClient.twitch("@msg-id=subgift;display-name=G;system-msg=G\\sgifted\\sa\\ssub! :tmi.twitch.tv USERNOTICE #c");
        assertEquals("G gifted a sub!", gift.text());
        assertEquals(ChatEventKind.GIFT_SUBSCRIPTIONS, gift.eventKind());
        assertEquals(ChatEventKind.RENEWAL, DirectChannelClient.twitch("@msg-id=resub;login=r :tmi.twitch.tv USERNOTICE #c :otro mes").eventKind());
        assertEquals(ChatEventKind.RAID, DirectChannelClient.twitch("@msg-id=raid;system-msg=5\\sraiders :tmi.twitch.tv USERNOTICE #c").eventKind());
        // Announcements and server PING lines produce no message.
        assertNull(DirectChannelClient.twitch("@msg-id=announcement :tmi.twitch.tv USERNOTICE #c :hola"));
        assertNull(DirectChannelClient.twitch("PING :tmi.twitch.tv"));
    }

    @Test void kickChatMessageEvent() {
        // "[emote:37226:KEKW]" becomes an image part at files.kick.com/emotes/37226/fullsize,
        // after the "hola " text part.
        ChatMessage m = DirectChannelClient.kick("{\"content\":\"hola [emote:37226:KEKW]\",\"sender\":{\"username\":\"Kiki\","
                + "\"identity\":{\"badges\":[{\"type\":\"moderator\",\"text\":\"Moderator\"}]}}}");
        assertEquals("Kiki", m.user());
        assertEquals("https://files.kick.com/emotes/37226/fullsize", m.parts().get(1).image());
        assertEquals(MessagePriority.MODERATOR, m.priority());
        // Empty content yields null.
        assertNull(DirectChannelClient.kick("{\"content\":\"\",\"sender\":{}}"));
    }

    @Test void youtubeRenderers() {
        // The custom emoji must take the last thumbnail (w48 over w24), while the standard 👋 emoji
        // stays as its emojiId text.
        ChatMessage m = DirectChannelClient.youtube(JsonParser.parseString("{\"liveChatTextMessageRenderer\":{\"authorName\":{\"simpleText\":\"Ana\"},"
                + "\"message\":{\"runs\":[{\"text\":\"hola \"},{\"emoji\":{\"emojiId\":\"UC/x\",\"shortcuts\":[\":gato:\"],\"isCustomEmoji\":true,"
                + "\"image\":{\"thumbnails\":[{\"url\":\"https://yt3.ggpht.com/g=w24\"},{\"url\":\"https://yt3.ggpht.com/g=w48\"}]}}},"
                + "{\"emoji\":{\"emojiId\":\"👋\",\"image\":{\"thumbnails\":[{\"url\":\"https://www.youtube.com/s/gaming/emoji/x.svg\"}]}}}]},"
                + "\"authorBadges\":[{\"liveChatAuthorBadgeRenderer\":{\"icon\":{\"iconType\":\"MODERATOR\"}}}]}}").getAsJsonObject());
        assertEquals("Ana", m.user());
        assertEquals("https://yt3.ggpht.com/g=w48", m.parts().get(1).image());
        assertEquals("👋", m.parts().get(2).text());
        assertEquals(MessagePriority.MODERATOR, m.priority());
        // A paid message has the amount first and the chat text last, and counts as SUPER_CHAT
        // with DONATION priority.
        ChatMessage paid = DirectChannelClient.youtube(JsonParser.parseString("{\"liveChatPaidMessageRenderer\":{\"authorName\":{\"simpleText\":\"Rico\"},"
                + "\"purchaseAmountText\":{\"simpleText\":\"$5.00\"},\"message\":{\"runs\":[{\"text\":\"saludos\"}]}}}").getAsJsonObject());
        assertEquals(ChatEventKind.SUPER_CHAT, paid.eventKind());
        assertEquals(MessagePriority.DONATION, paid.priority());
        assertTrue(paid.text().startsWith("$5.00") && paid.text().endsWith("saludos"));
        assertNull(DirectChannelClient.youtube(JsonParser.parseString("{\"liveChatViewerEngagementMessageRenderer\":{}}").getAsJsonObject()));
    }

    @Test void localBridge() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once picks a free port number for the bridge to
        // use.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // A thread-safe list holds whatever the bridge hands to the callback, so the test can read
        // it.
        List<ChatMessage> received = new CopyOnWriteArrayList<>();
        LocalBridge bridge = new LocalBridge(), busy = new LocalBridge();
        bridge.start(port, received::add);
        try {
            HttpClient http = HttpClient.newHttpClient();
            URI uri = URI.create("http://127.0.0.1:" + port + "/");
            HttpResponse<String> ok = http.send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(
                    "{\"platform\":\"twitch\",\"user\":\"Bot\",\"text\":\"hola puente\"}")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, ok.statusCode());
            // The list is checked right after send returns, so the message must reach the callback
            // before the 200 reply.
            assertEquals(1, received.size());
            assertEquals(Platform.TWITCH, received.get(0).platform());
            assertEquals("hola puente", received.get(0).text());
            HttpResponse<String> bad = http.send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString("{roto")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Malformed JSON must get a 400 with an explanatory body, and must not reach the
            // callback.
            assertEquals(400, bad.statusCode());
            assertFalse(bad.body().isBlank());
            assertEquals(1, received.size());
            // Starting a second bridge on the taken port must not throw; it reports "ocupado" in
            // status, which the assertion also prints on failure.
            busy.start(port, received::add);
            assertTrue(busy.status.contains("ocupado"), busy.status);
        } finally {
            // Both bridges are stopped, including the one that could not bind.
            bridge.stop();
            busy.stop();
        }
    }
}
