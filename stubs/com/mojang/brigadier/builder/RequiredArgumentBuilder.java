// Sustituto de brigadier (anfitrión) para ejecutar el mod fuera del juego: nodo de argumento con nombre.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;
    private SuggestionProvider<S> suggestionsProvider;

    /**
     * Public in this stub, unlike brigadier, which keeps this constructor private behind the
     * static argument(name, type).
     */
    public RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public RequiredArgumentBuilder<S, T> suggests(SuggestionProvider<S> provider) {
        this.suggestionsProvider = provider;
        return this;
    }

    public String getName() { return name; }

    public ArgumentType<T> getType() { return type; }

    public SuggestionProvider<S> getSuggestionsProvider() { return suggestionsProvider; }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() { return this; }
}
