// Stand-in for Mojang brigadier: a command line that does not parse or a command that refuses
// its input. getMessage() reads like brigadier's: the message, the position and the input up to it.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    /** How many characters of input before the cursor the context shows. */
    public static final int CONTEXT_AMOUNT = 10;

    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public CommandSyntaxException(String message) {
        this(new LiteralMessage(message));
    }

    @Override
    public String getMessage() {
        String text = message.getString();
        String context = getContext();
        if (context != null) {
            text += " at position " + cursor + ": " + context;
        }
        return text;
    }

    public Message getRawMessage() {
        return message;
    }

    /** The input up to the cursor (at most {@link #CONTEXT_AMOUNT} characters), then "<--[HERE]". */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        int at = Math.min(input.length(), cursor);
        if (at > CONTEXT_AMOUNT) {
            builder.append("...");
        }
        builder.append(input, Math.max(0, at - CONTEXT_AMOUNT), at);
        builder.append("<--[HERE]");
        return builder.toString();
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
