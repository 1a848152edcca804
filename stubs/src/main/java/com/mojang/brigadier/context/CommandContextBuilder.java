// Stand-in for Mojang brigadier: what parsing has gathered so far (nodes, arguments, command).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<CommandNode<S>> nodes = new ArrayList<>();
    private final CommandNode<S> rootNode;
    private S source;
    private Command<S> command;

    public CommandContextBuilder(S source, CommandNode<S> rootNode) {
        this.source = source;
        this.rootNode = rootNode;
    }

    public CommandContextBuilder<S> withSource(S source) {
        this.source = source;
        return this;
    }

    public S getSource() {
        return source;
    }

    public CommandNode<S> getRootNode() {
        return rootNode;
    }

    public CommandContextBuilder<S> withArgument(String name, Object value) {
        arguments.put(name, value);
        return this;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandContextBuilder<S> withNode(CommandNode<S> node) {
        nodes.add(node);
        return this;
    }

    public List<CommandNode<S>> getNodes() {
        return nodes;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, rootNode);
        copy.command = command;
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        return copy;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, Map.copyOf(arguments), command, List.copyOf(nodes));
    }
}
