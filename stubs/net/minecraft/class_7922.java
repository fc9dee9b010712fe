// Stand-in for Minecraft's DefaultedRegistry (intermediary class_7922): entries by identifier, a default for unknown ones.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_7922<T> {
    private final Map<String, T> entries = new HashMap<>();
    private final T defaultValue;

    public class_7922(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Stand-in server only: adds an entry under its identifier. */
    public T register(String id, T value) {
        entries.put(class_2960.method_60654(id).toString(), value);
        return value;
    }

    /** get: the entry of this identifier, or the default. */
    public T method_63535(class_2960 id) {
        return entries.getOrDefault(id.toString(), defaultValue);
    }
}
