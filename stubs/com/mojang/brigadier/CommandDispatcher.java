// Stand-in for Brigadier's CommandDispatcher: parses a line down the tree, trying siblings in turn until a path
// takes the whole line and ends on a node with a command; lists the suggestions for the argument being typed.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    private record Match<S>(CommandContext<S> context, Command<S> command) {
    }

    /**
     * Returns nothing, unlike Brigadier's register, which returns the built literal node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> match = find(root, input, 0, new CommandContext<>(source, Map.of()));
        if (match == null) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        return match.command().run(match.context());
    }

    private Match<S> find(CommandNode<S> node, String input, int cursor, CommandContext<S> context) {
        for (CommandNode<S> child : node.getChildren()) {
            StringReader reader = new StringReader(input, cursor);
            CommandContext<S> parsed = child.parse(reader, context);
            if (parsed == null) {
                continue;
            }
            if (!reader.canRead() && child.getCommand() != null) {
                return new Match<>(parsed, child.getCommand());
            }
            if (reader.canRead() && reader.peek() == ' ') {
                Match<S> match = find(child, input, reader.getCursor() + 1, parsed);
                if (match != null) {
                    return match;
                }
            }
        }
        return null;
    }

    /**
     * Takes the raw line and source and returns the texts at once, unlike Brigadier, where it
     * takes ParseResults and returns a CompletableFuture<Suggestions>.
     */
    public List<String> getCompletionSuggestions(String input, S source) {
        Set<String> result = new LinkedHashSet<>();
        suggest(root, input, 0, new CommandContext<>(source, Map.of()), result);
        return new ArrayList<>(result);
    }

    private void suggest(CommandNode<S> node, String input, int cursor, CommandContext<S> context, Set<String> result) {
        String typed = input.substring(cursor);
        for (CommandNode<S> child : node.getChildren()) {
            StringReader reader = new StringReader(input, cursor);
            CommandContext<S> parsed = child.parse(reader, context);
            if (parsed != null && reader.canRead() && reader.peek() == ' ') {
                suggest(child, input, reader.getCursor() + 1, parsed, result);
            } else if (!typed.contains(" ")) {
                result.addAll(child.listSuggestions(context, typed));
            }
        }
    }
}
