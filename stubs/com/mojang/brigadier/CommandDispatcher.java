// Sustituto de brigadier (anfitrión) para ejecutar el mod fuera del juego: guarda los árboles de comandos
// registrados, los analiza, ejecuta el comando que corresponde y sugiere cómo completar una entrada.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Brigadier's register builds the node and returns it as a LiteralCommandNode. This stub keeps
     * the unbuilt builder and returns nothing.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    // Ejecuta la entrada (sin la barra inicial) con el nodo más profundo que la consume entera.
    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> best = null;
        for (ArgumentBuilder<S, ?> root : relevant(roots, input, 0)) {
            Match<S> match = parse(root, input, 0, Map.of());
            if (rank(match) > rank(best)) best = match;
        }
        // Both failures throw plain CommandSyntaxExceptions with the stub's own messages.
        // Brigadier reports them through its built-in unknown-command and unknown-argument
        // exception types.
        if (best == null || !best.complete) throw new CommandSyntaxException("Comando desconocido o argumento incorrecto: " + input);
        if (best.node.getCommand() == null) throw new CommandSyntaxException("Comando incompleto: " + input);
        return best.node.getCommand().run(new CommandContext<>(source, input, best.arguments));
    }

    // Textos que completan la última palabra de una entrada a medio escribir (sin la barra inicial).
    public List<String> suggest(String input, S source) {
        // Brigadier has no suggest(String, S). Its completions come from parse followed by
        // getCompletionSuggestions, which gives a future of Suggestions, whereas this stub returns
        // the texts directly.
        List<String> out = new ArrayList<>();
        suggest(roots, input, 0, Map.of(), source, out);
        return out;
    }

    private void suggest(List<ArgumentBuilder<S, ?>> nodes, String input, int start, Map<String, Object> arguments,
                         S source, List<String> out) {
        boolean lastWord = input.indexOf(' ', start) < 0;
        for (ArgumentBuilder<S, ?> node : nodes) {
            if (lastWord || reachesEnd(node, input, start)) out.addAll(suggestions(node, input, start, arguments, source));
        }
        for (ArgumentBuilder<S, ?> node : relevant(nodes, input, start)) {
            Map<String, Object> mine = new LinkedHashMap<>(arguments);
            int end = consume(node, input, start, mine);
            if (end >= 0 && end < input.length())
                suggest(node.getArguments(), input, end + 1, mine, source, out);
        }
    }

    private List<String> suggestions(ArgumentBuilder<S, ?> node, String input, int start, Map<String, Object> arguments, S source) {
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        if (node instanceof LiteralArgumentBuilder<?> literal) {
            if (literal.getLiteral().toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase()))
                builder.suggest(literal.getLiteral());
            return builder.buildFuture().join().texts();
        }
        SuggestionProvider<S> provider = ((RequiredArgumentBuilder<S, ?>) node).getSuggestionsProvider();
        if (provider == null) return List.of();
        try {
            return provider.getSuggestions(new CommandContext<>(source, input, arguments), builder).join().texts();
        } catch (CommandSyntaxException e) {
            return List.of();
        }
    }

    private Match<S> parse(ArgumentBuilder<S, ?> node, String input, int start, Map<String, Object> arguments) {
        Map<String, Object> mine = new LinkedHashMap<>(arguments);
        int end = consume(node, input, start, mine);
        if (end < 0) return null;
        if (end == input.length()) return new Match<>(node, mine, true);
        Match<S> best = new Match<>(node, mine, false);
        if (end + 1 >= input.length()) return best;
        for (ArgumentBuilder<S, ?> child : relevant(node.getArguments(), input, end + 1)) {
            Match<S> match = parse(child, input, end + 1, mine);
            if (rank(match) > rank(best)) best = match;
        }
        return best;
    }

    // Como en brigadier: si una palabra fija coincide, solo se prueban las palabras fijas.
    private List<ArgumentBuilder<S, ?>> relevant(List<ArgumentBuilder<S, ?>> nodes, String input, int start) {
        List<ArgumentBuilder<S, ?>> literals = new ArrayList<>();
        for (ArgumentBuilder<S, ?> node : nodes) {
            if (node instanceof LiteralArgumentBuilder<?> && consume(node, input, start, new LinkedHashMap<>()) >= 0) literals.add(node);
        }
        return literals.isEmpty() ? nodes : literals;
    }

    // Fin de lo que el nodo consume desde start (antes de un espacio o del final), o -1.
    private int consume(ArgumentBuilder<S, ?> node, String input, int start, Map<String, Object> arguments) {
        int end;
        if (node instanceof LiteralArgumentBuilder<?> literal) {
            if (!input.startsWith(literal.getLiteral(), start)) return -1;
            end = start + literal.getLiteral().length();
        } else {
            RequiredArgumentBuilder<?, ?> argument = (RequiredArgumentBuilder<?, ?>) node;
            StringReader reader = new StringReader(input, start);
            try {
                arguments.put(argument.getName(), argument.getType().parse(reader));
            } catch (CommandSyntaxException e) {
                return -1;
            }
            end = reader.getCursor();
        }
        return end == input.length() || input.charAt(end) == ' ' ? end : -1;
    }

    // Un argumento que se traga el resto de la línea (greedyString) se completa aunque haya espacios.
    private boolean reachesEnd(ArgumentBuilder<S, ?> node, String input, int start) {
        return node instanceof RequiredArgumentBuilder<?, ?> && consume(node, input, start, new LinkedHashMap<>()) == input.length();
    }

    private static int rank(Match<?> match) {
        if (match == null) return 0;
        if (!match.complete) return 1;
        return match.node.getCommand() == null ? 2 : 3;
    }

    private record Match<S>(ArgumentBuilder<S, ?> node, Map<String, Object> arguments, boolean complete) {
    }
}
