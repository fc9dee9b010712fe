// Stand-in for Brigadier's command nodes: one class for literals (no argument type) and arguments.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final SuggestionProvider<S> suggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    public CommandNode(String name, ArgumentType<?> type, SuggestionProvider<S> suggestions, Command<S> command) {
        this.name = name;
        this.type = type;
        this.suggestions = suggestions;
        this.command = command;
    }

    /** A child of a name that is already there is merged into it: its command and children are added. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        node.children.values().forEach(existing::addChild);
    }

    /** Literals first, then arguments, each in the order they were added. */
    public List<CommandNode<S>> getChildren() {
        List<CommandNode<S>> ordered = new ArrayList<>();
        children.values().stream().filter(child -> child.type == null).forEach(ordered::add);
        children.values().stream().filter(child -> child.type != null).forEach(ordered::add);
        return ordered;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** Reads this node's text; the context with the argument's value, or null when the text does not fit. */
    public CommandContext<S> parse(StringReader reader, CommandContext<S> context) {
        if (type == null) {
            return reader.readWord().equals(name) ? context : null;
        }
        try {
            return context.with(name, type.parse(reader));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A literal suggests its name when it starts with what is typed; an argument asks its provider. */
    public List<String> listSuggestions(CommandContext<S> context, String typed) {
        if (type == null) {
            return name.startsWith(typed) ? List.of(name) : List.of();
        }
        return suggestions == null ? List.of() : suggestions.getSuggestions(context, new SuggestionsBuilder()).join().getList();
    }
}
