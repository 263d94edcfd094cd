// Stand-in: ProtocolLib 5.4.0.
package com.comphenix.protocol.wrappers;

public class WrappedDataWatcher {
    public static class Serializer {
        /**
         * All three arguments are dropped; ProtocolLib's serializer keeps them.
         */
        public Serializer(Class<?> type, Object handle, boolean optional) {
        }
    }
}
