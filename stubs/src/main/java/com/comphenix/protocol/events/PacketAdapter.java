// Stand-in: ProtocolLib 5.4.0.
package com.comphenix.protocol.events;

import java.util.Set;

import com.comphenix.protocol.PacketType;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter implements PacketListener {
    private final ListeningWhitelist sendingWhitelist;

    /**
     * The plugin argument is ignored; ProtocolLib's adapter keeps it.
     */
    public PacketAdapter(Plugin plugin, PacketType... types) {
        sendingWhitelist = new ListeningWhitelist(Set.of(types));
    }

    @Override
    public ListeningWhitelist getSendingWhitelist() {
        return sendingWhitelist;
    }
}
