/*
 * Generates fake chat traffic for testing: random user names and messages spread over the
 * platforms the config allows, plus optional donations marked with donation priority. batch builds
 * a whole round and may swap one message for a donation, while donation builds a single donation
 * on its own.
 */
package dev.galrator.floatnote;

import java.util.ArrayList;
import java.util.List;
import java.util.random.RandomGenerator;

final class DemoGenerator {
    private static final String[] USERS = {
        "LunaCraft", "AlexPlay", "PixelFan", "NekoLive", "ModTeam", "BlueNova", "DaniBuilds",
        "ChatMaster", "VeroGG", "GamerSol", "RedstonePro", "Comunidad"
    };
    private static final String[] MESSAGES = {
        "¡Hola, chat!", "Qué buena partida", "¿Cómo hiciste eso?", "¡Saludos desde México!",
        "Vamos por la siguiente", "Jajaja, increíble", "¿Cuándo empieza el reto?",
        "Ese movimiento estuvo genial", "¡Primera vez por aquí!", "Me encanta este directo",
        "¿Qué mod estás usando?", "¡Vamos equipo!", "Cuidado detrás de ti", "Clip de ese momento",
        "Hoy el chat está encendido", "¿Habrá otra ronda?"
    };

    private static final String[] TEST_AMOUNTS = {"$1.00", "$5.00", "$10.00", "$25.00"};
    private static final String[] TEST_DONATION_MESSAGES = {
        "¡Saludos desde el chat!", "Gracias por el directo", "¡Sigue así!", "Esto es solo una prueba"
    };

    /**
     * Returns an empty list when no platform is allowed or testBatchSize is zero or less.
     * Otherwise it returns exactly testBatchSize messages, each from a platform picked uniformly.
     */
    static List<ChatMessage> batch(ModConfig config, RandomGenerator random) {
        List<Platform> enabled = new ArrayList<>();
        for (Platform platform : Platform.values()) {
            if (config.allows(platform)) enabled.add(platform);
        }
        if (enabled.isEmpty() || config.testBatchSize <= 0) return List.of();

        List<ChatMessage> batch = new ArrayList<>(config.testBatchSize);
        // With test donations on, one random position becomes a donation, so a batch of 5 holds 4
        // chat lines and 1 donation; -1 never matches any index.
        int donationIndex = config.testDonations ? random.nextInt(config.testBatchSize) : -1;
        for (int i = 0; i < config.testBatchSize; i++) {
            Platform platform = enabled.get(random.nextInt(enabled.size()));
            batch.add(i == donationIndex ? donation(platform, random, config.currency) : new ChatMessage(
                platform, USERS[random.nextInt(USERS.length)],
                MESSAGES[random.nextInt(MESSAGES.length)], true
            ));
        }
        return batch;
    }

    /**
     * Returns null instead of a message when the config allows no platform.
     */
    static ChatMessage donation(ModConfig config, RandomGenerator random) {
        List<Platform> enabled = new ArrayList<>();
        for (Platform platform : Platform.values()) {
            if (config.allows(platform)) {
                enabled.add(platform);
            }
        }
        if (enabled.isEmpty()) {
            return null;
        }
        return donation(enabled.get(random.nextInt(enabled.size())), random, config.currency);
    }
    private static ChatMessage donation(Platform p, RandomGenerator r, CurrencyOptions currency) {
        // The amount comes from DonationMoney.demo in the configured currency, and the text itself
        // labels it as a test.
        String amount = DonationMoney.demo(currency);
        String text = "[DONACIÓN DE PRUEBA] Monto ficticio: " + amount + ". "
            + TEST_DONATION_MESSAGES[r.nextInt(TEST_DONATION_MESSAGES.length)];
        return new ChatMessage(p, USERS[r.nextInt(USERS.length)], text, true)
            .withPriority(MessagePriority.DONATION);
    }
}
