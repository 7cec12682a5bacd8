/*
 * Registers the same command tree under two roots, "fn" and "floatnote". A bare root prints usage.
 * "mode" shows or switches the direct-chat setting kept in the owner's config and saves it.
 * "<destination> <message>" passes the text to the owner's sendOutgoing. Destination words are
 * completed from the ChatDestination api names, and "off" is offered only under "mode". All
 * feedback goes to the HUD overlay, and only while a player exists.
 */
package dev.galrator.floatnote;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

final class ChatCommands {
    static void register(CommandDispatcher<CommandSourceStack> dispatcher, FloatNoteClient owner) {
        // Each root gets its own full literal tree, so both spellings accept exactly the same
        // subcommands.
        for (String root : new String[]{"fn", "floatnote"}) {
            dispatcher.register(Commands.literal(root)
                    .executes(context -> help())
                    .then(Commands.literal("mode")
                            .executes(context -> modeStatus(owner))
                            .then(Commands.argument("destination", StringArgumentType.word())
                                    .suggests((context, builder) -> suggestDestinations(builder, true))
                                    .executes(context -> setMode(owner,
                                            StringArgumentType.getString(context, "destination"))))
                    )
                    .then(Commands.argument("destination", StringArgumentType.word())
                            .suggests((context, builder) -> suggestDestinations(builder, false))
                            .then(Commands.argument("message", StringArgumentType.greedyString())
                                    .executes(context -> {
                                        // The destination argument is a free word, so an unknown
                                        // word reaches this point and parse returns null, which
                                        // prints usage instead of sending. The greedy message
                                        // argument takes the rest of the line, spaces included.
                                        ChatDestination destination = ChatDestination.parse(
                                                StringArgumentType.getString(context, "destination"));
                                        if (destination == null) return help();
                                        owner.sendOutgoing(destination,
                                                StringArgumentType.getString(context, "message"));
                                        // Successful paths return 1, while help() returns 0.
                                        return 1;
                                    }))
                    )
            );
        }
    }

    static CompletableFuture<Suggestions> suggestDestinations(SuggestionsBuilder builder, boolean includeOff) {
        // The typed prefix arrives lowercased, so "Yo" still suggests "youtube", and an empty
        // prefix suggests every destination.
        String prefix = builder.getRemainingLowerCase();
        for (ChatDestination destination : ChatDestination.values()) {
            if (destination.apiName.startsWith(prefix)) builder.suggest(destination.apiName);
        }
        if (includeOff && "off".startsWith(prefix)) builder.suggest("off");
        return builder.buildFuture();
    }

    private static int setMode(FloatNoteClient owner, String input) {
        // "minecraft" is accepted as a synonym for "off". Both clear only the flag, so the
        // previously stored destination stays in the config.
        if (input.equalsIgnoreCase("off") || input.equalsIgnoreCase("minecraft")) {
            owner.config.directChatMode = false;
            owner.config.save();
            feedback("Chat normal: Minecraft.");
            return 1;
        }
        ChatDestination destination = ChatDestination.parse(input);
        if (destination == null) return help();
        // The destination is stored by its api name, which modeStatus later parses back.
        owner.config.directChatDestination = destination.apiName;
        owner.config.directChatMode = true;
        // Saving happens after both fields are set, so the persisted config never holds the flag
        // without its destination.
        owner.config.save();
        feedback("Chat normal: " + destination.label + ". Usa /fn mode off para volver a Minecraft.");
        return 1;
    }

    private static int modeStatus(FloatNoteClient owner) {
        ChatDestination destination = ChatDestination.parse(owner.config.directChatDestination);
        // The reply is "Minecraft" when the mode is off or when the stored destination no longer
        // parses.
        feedback("Chat normal: " + (owner.config.directChatMode && destination != null
                ? destination.label : "Minecraft") + ".");
        return 1;
    }

    private static int help() {
        feedback("/fn <kick|youtube|tiktok|facebook|twitch|all> <mensaje>; "
                + "/fn mode <destino|off>");
        return 0;
    }

    private static void feedback(String message) {
        Minecraft client = Minecraft.getInstance();
        // Without a player, for example outside a world, the feedback is silently dropped.
        if (client.player != null) {
            client.gui.hud.setOverlayMessage(Component.literal("[Chats 3D] " + message), false);
        }
    }
}
