// Stand-in: ProtocolLib 5.4.0.
package com.comphenix.protocol;

public class PacketType {
    public static class Play {
        public static class Server {
            /**
             * Carries no protocol, direction or packet ID, unlike the ProtocolLib constant.
             */
            public static final PacketType ENTITY_METADATA = new PacketType();
        }
    }
}
