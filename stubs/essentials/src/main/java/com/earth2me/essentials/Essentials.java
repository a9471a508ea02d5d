package com.earth2me.essentials;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in of the Essentials plug-in, not the real one: the users it keeps per player name, in
 * memory while the plug-in runs.
 */
public class Essentials extends JavaPlugin {
    private final Map<String, User> users = new ConcurrentHashMap<>();

    public User getUser(String name) {
        return users.computeIfAbsent(name, User::new);
    }

    /** The user of an online player. */
    public User getUser(Player player) {
        return getUser(player.getName());
    }

    public User getOfflineUser(String name) {
        return getUser(name);
    }
}
