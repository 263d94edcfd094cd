// Stand-in: ProtocolLib 5.4.0.
package com.comphenix.protocol.events;

import java.util.List;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.WrappedDataValue;

// Components named as the API's getters.
public record PacketContainer(PacketType getType, StructureModifier<Integer> getIntegers,
    StructureModifier<List<WrappedDataValue>> getDataValueCollectionModifier) {
    /**
     * Modifiers start empty; ProtocolLib's read a new packet's default fields.
     */
    public PacketContainer(PacketType type) {
        this(type, new StructureModifier<>(), new StructureModifier<>());
    }
}
