// Stand-in: Bukkit API.
package org.bukkit.plugin;

import org.bukkit.command.CommandExecutor;

/**
 * Extends only CommandExecutor, unlike Bukkit, where Plugin extends TabExecutor and so
 * TabCompleter.
 */
public interface Plugin extends CommandExecutor {
    String getName();

    boolean isEnabled();
}
