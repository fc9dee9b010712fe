// Stand-in for Minecraft's NbtCompound (intermediary class_2487): named ints, strings and compounds, in order.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class class_2487 {
    final Map<String, Object> values = new LinkedHashMap<>();

    /** putString */
    public void method_10582(String key, String value) {
        values.put(key, value);
    }

    /** putInt */
    public void method_10569(String key, int value) {
        values.put(key, value);
    }

    /** contains */
    public boolean method_10545(String key) {
        return values.containsKey(key);
    }

    /** getInt */
    public Optional<Integer> method_10550(String key) {
        return values.get(key) instanceof Integer i ? Optional.of(i) : Optional.empty();
    }

    /** getString */
    public Optional<String> method_10558(String key) {
        return values.get(key) instanceof String s ? Optional.of(s) : Optional.empty();
    }

    /** getCompound: the compound itself, so changes to it land in this one. */
    public Optional<class_2487> method_10562(String key) {
        return values.get(key) instanceof class_2487 c ? Optional.of(c) : Optional.empty();
    }

    /** get: the element, or null when absent. */
    public Object method_10580(String key) {
        return values.get(key);
    }

    /** put: an element read from another compound. */
    public void method_10566(String key, Object element) {
        values.put(key, element);
    }

    /** getKeys */
    public Set<String> method_10541() {
        return values.keySet();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
