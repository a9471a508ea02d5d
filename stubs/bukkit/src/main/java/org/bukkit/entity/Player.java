package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;

/**
 * Stand-in of Bukkit's Player: an online player.
 */
public interface Player extends OfflinePlayer, CommandSender {
    InetSocketAddress getAddress();

    /** Takes the player off the server; PlayerQuitEvent fires. */
    void kickPlayer(String message);

    double getHealth();

    double getMaxHealth();

    int getLevel();

    int getStatistic(Statistic statistic);
}
