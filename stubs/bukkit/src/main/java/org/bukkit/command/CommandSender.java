package org.bukkit.command;

/**
 * Stand-in of Bukkit's CommandSender: the console or a player.
 */
public interface CommandSender {
    String getName();

    void sendMessage(String message);
}
