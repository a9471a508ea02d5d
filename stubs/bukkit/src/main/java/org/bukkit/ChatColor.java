package org.bukkit;

/**
 * Stand-in of Bukkit's ChatColor: the colours the plug-in uses, as the game's colour codes.
 */
public enum ChatColor {
    DARK_GREEN('2'), DARK_RED('4'), GREEN('a'), RED('c'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
