// Stand-in: ProtocolLib 5.4.0.
package com.comphenix.protocol.wrappers;

// Components named as the API's getters.
public record WrappedDataValue(int getIndex, WrappedDataWatcher.Serializer getSerializer, Object getRawValue) {
}
