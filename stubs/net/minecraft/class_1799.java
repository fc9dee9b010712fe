// Stand-in for Minecraft's ItemStack (intermediary class_1799): an item, a count and its components.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_1799 {
    /** EMPTY */
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

    private final class_1792 item;
    private final int count;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty */
    public boolean method_7960() {
        return count <= 0 || item == class_1802.field_8162;
    }

    /** getItem */
    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    /** getCount */
    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    /** get: the component's value, or null when unset. */
    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<? extends T> type) {
        return (T) components.get(type);
    }

    /** set */
    public <T> void method_57379(class_9331<? super T> type, T value) {
        components.put(type, value);
    }

    /** getComponents */
    public Map<class_9331<?>, Object> method_57353() {
        return new LinkedHashMap<>(components);
    }
}
