// Stand-in for Brigadier's CommandDispatcher: registered literal trees, and execution of a typed line
// of space-separated literals.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = new LiteralArgumentBuilder<>("");

    public void register(LiteralArgumentBuilder<S> command) { root.then(command); }

    /** Runs the command the words name; an unknown, forbidden or incomplete one is thrown as an error. */
    public int execute(String input, S source) {
        LiteralArgumentBuilder<S> node = root;
        for (String word : input.trim().split("\\s+")) {
            node = node.getArguments().get(word);
            if (node == null || !node.getRequirement().test(source)) break;
        }
        if (node == null || node.getCommand() == null || !node.getRequirement().test(source)) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
