// Stand-in: ProtocolLib 5.4.0.
package com.comphenix.protocol.events;

/**
 * Lacks onPacketReceiving, getReceivingWhitelist and getPlugin, which ProtocolLib's interface
 * declares.
 */
public interface PacketListener {
    void onPacketSending(PacketEvent event);

    ListeningWhitelist getSendingWhitelist();
}
