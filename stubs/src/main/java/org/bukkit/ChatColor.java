// Stand-in: Bukkit API.
package org.bukkit;

public enum ChatColor {
    /**
     * Only six of Bukkit's colors.
     */
    AQUA('b'), GRAY('7'), GREEN('a'), RED('c'), WHITE('f'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
