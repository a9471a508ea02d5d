package org.bukkit;

/**
 * Stand-in of Bukkit's OfflinePlayer: a player the server knows, online or not.
 */
public interface OfflinePlayer {
    String getName();

    boolean isOp();

    void setOp(boolean value);

    /** Whether the player's name is on the NAME ban list. */
    boolean isBanned();

    /** Adds the player's name to the NAME ban list, or removes it. */
    void setBanned(boolean banned);

    /** False during the player's first join. */
    boolean hasPlayedBefore();
}
