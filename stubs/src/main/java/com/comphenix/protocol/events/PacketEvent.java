// Stand-in: ProtocolLib 5.4.0.
package com.comphenix.protocol.events;

import org.bukkit.entity.Player;

// Components named as the API's getters.
public record PacketEvent(PacketContainer getPacket) {
    public static PacketEvent fromServer(Object source, PacketContainer packet, Player recipient) {
        return new PacketEvent(packet);
    }
}
