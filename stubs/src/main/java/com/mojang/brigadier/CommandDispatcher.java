// Stand-in for Mojang's brigadier `CommandDispatcher` (library): holds the command tree, parses a command line
// against it (literal children tried before arguments, the parse reaching furthest wins), runs the command found,
// and lists completions.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    public static final String ARGUMENT_SEPARATOR = " ";
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs the parsed command; throws when the line did not parse to a node with a command. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getRange().isEmpty()) {
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader());
            }
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(parse.getReader());
        }
        String command = parse.getReader().getString();
        CommandContext<S> context = parse.getContext().build(command);
        if (context.getCommand() == null) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader());
        }
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
        return parseNodes(root, command, context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();
        // Unlike brigadier, which tries only the literal child whose name equals the next word
        // when there is one and otherwise only the argument children, this stub tries every usable
        // child in sorted order and keeps the best parse.
        List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
        Collections.sort(children);
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
                }
            } catch (CommandSyntaxException ex) {
                errors.put(child, ex);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                if (child.getRedirect() != null) {
                    CommandContextBuilder<S> childContext = new CommandContextBuilder<>(this, source, child.getRedirect(), reader.getCursor());
                    ParseResults<S> parse = parseNodes(child.getRedirect(), reader, childContext);
                    // The redirected parse's context is dropped, so running the line runs this
                    // node's command; brigadier attaches it as a child context instead.
                    potentials.add(new ParseResults<>(context, parse.getReader(), parse.getExceptions()));
                } else {
                    potentials.add(parseNodes(child, reader, context));
                }
            } else {
                potentials.add(new ParseResults<>(context, reader, Collections.emptyMap()));
            }
        }
        if (!potentials.isEmpty()) {
            ParseResults<S> best = potentials.get(0);
            for (ParseResults<S> p : potentials) {
                if (better(p, best)) best = p;
            }
            return best;
        }
        return new ParseResults<>(contextSoFar, originalReader, errors);
    }

    /** A parse that read everything beats one that did not; then the one without errors. */
    private boolean better(ParseResults<S> a, ParseResults<S> b) {
        if (!a.getReader().canRead() && b.getReader().canRead()) return true;
        if (a.getReader().canRead() && !b.getReader().canRead()) return false;
        if (a.getExceptions().isEmpty() && !b.getExceptions().isEmpty()) return true;
        return false;
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
    }

    /** Completions for the word the cursor is in, from the children of the last node parsed before it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        String full = parse.getReader().getString();
        String truncated = full.substring(0, Math.min(cursor, full.length()));
        CommandNode<S> parent = context.getRootNode();
        int start = context.getRange().getStart();
        List<ParsedCommandNode<S>> nodes = context.getNodes();
        for (ParsedCommandNode<S> parsed : nodes) {
            if (parsed.getRange().getEnd() < truncated.length()) {
                parent = parsed.getNode();
                start = parsed.getRange().getEnd() + 1;
            } else {
                break;
            }
        }
        start = Math.min(start, truncated.length());
        CommandContext<S> built = context.build(truncated);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            try {
                all.add(child.listSuggestions(built, new SuggestionsBuilder(truncated, start)).join());
            } catch (CommandSyntaxException ignored) {
                // an argument that cannot suggest adds nothing
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(full, all));
    }

    public String[] getAllUsage(CommandNode<S> node, S source, boolean restricted) {
        List<String> result = new ArrayList<>();
        usage(node, source, result, "", restricted);
        return result.toArray(new String[0]);
    }

    /**
     * Unlike brigadier, which writes a redirecting node as its usage, an arrow and the target,
     * this stub ignores redirects and only walks children.
     */
    private void usage(CommandNode<S> node, S source, List<String> result, String prefix, boolean restricted) {
        if (restricted && !node.canUse(source)) return;
        if (node.getCommand() != null && !prefix.isEmpty()) result.add(prefix);
        for (CommandNode<S> child : node.getChildren()) {
            usage(child, source, result, prefix.isEmpty() ? child.getUsageText() : prefix + ARGUMENT_SEPARATOR + child.getUsageText(), restricted);
        }
    }
}
