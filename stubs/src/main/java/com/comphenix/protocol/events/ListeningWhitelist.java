// Stand-in: ProtocolLib 5.4.0.
package com.comphenix.protocol.events;

import java.util.Set;

import com.comphenix.protocol.PacketType;

// Components named as the API's getters.
public record ListeningWhitelist(Set<PacketType> getTypes) {
}
