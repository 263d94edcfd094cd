// Stand-in: Bukkit API.
package org.bukkit.command;

public abstract class Command {
}
