// Stand-in: ProtocolLib 5.4.0.
package com.comphenix.protocol;

public class ProtocolLibrary {
    private static ProtocolManager manager;

    public static void init(ProtocolManager manager) {
        ProtocolLibrary.manager = manager;
    }

    public static ProtocolManager getProtocolManager() {
        // Gives null without ProtocolLib, where the real classes would fail to load.
        return manager;
    }
}
