// Stand-in for Brigadier's StringReader: a cursor over a command line.
package com.mojang.brigadier;

public final class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string, int cursor) {
        this.string = string;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    /** Reads up to the next space or the end. */
    public String readWord() {
        int start = cursor;
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    /** Reads a "quoted phrase" (\" and \\ escaped) or else one word. */
    public String readString() {
        if (!canRead() || peek() != '"') {
            return readWord();
        }
        StringBuilder result = new StringBuilder();
        for (cursor++; canRead(); cursor++) {
            char c = peek();
            if (c == '"') {
                cursor++;
                return result.toString();
            }
            if (c == '\\' && cursor + 1 < string.length()) {
                c = string.charAt(++cursor);
            }
            result.append(c);
        }
        throw new IllegalArgumentException("Unclosed quoted string");
    }
}
