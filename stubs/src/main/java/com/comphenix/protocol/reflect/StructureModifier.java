// Stand-in: ProtocolLib 5.4.0.
package com.comphenix.protocol.reflect;

import java.util.HashMap;
import java.util.Map;

public class StructureModifier<T> {
    private final Map<Integer, T> fields = new HashMap<>();

    public T read(int index) {
        // Unwritten indices throw here, unlike real packet fields.
        if (!fields.containsKey(index)) {
            throw new IllegalArgumentException("Field index " + index + " is out of bounds");
        }
        return fields.get(index);
    }

    public StructureModifier<T> write(int index, T value) {
        fields.put(index, value);
        return this;
    }
}
