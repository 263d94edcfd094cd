// Stand-in: Bukkit API.
package org.bukkit.entity;

import java.util.UUID;

public interface Entity {
    int getEntityId();

    UUID getUniqueId();
}
