// Stand-in for Brigadier's ArgumentType: reads one argument value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;

public interface ArgumentType<T> {
    /** Throws IllegalArgumentException when the text is no such value. */
    T parse(StringReader reader);
}
