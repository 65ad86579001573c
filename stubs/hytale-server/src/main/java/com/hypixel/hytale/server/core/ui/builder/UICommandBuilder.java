// Stand-in for the Hytale server: the UI commands that a page sends to the client.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;

public class UICommandBuilder {
    public enum Op { APPEND, SET, CLEAR }

    /** selector is null for a document appended to the page root. */
    public record Command(Op op, String selector, String value) {}

    private final List<Command> commands = new ArrayList<>();

    public void append(String document) { commands.add(new Command(Op.APPEND, null, document)); }

    public void append(String selector, String document) { commands.add(new Command(Op.APPEND, selector, document)); }

    public void set(String selector, String value) { commands.add(new Command(Op.SET, selector, value)); }

    public void clear(String selector) { commands.add(new Command(Op.CLEAR, selector, null)); }

    public List<Command> getCommands() { return commands; }
}
