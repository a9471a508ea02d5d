package org.bukkit;

/**
 * Stand-in of Bukkit's Statistic: the one statistic the plug-in reads.
 */
public enum Statistic {
    /** Ticks the player has been online. */
    PLAY_ONE_TICK
}
