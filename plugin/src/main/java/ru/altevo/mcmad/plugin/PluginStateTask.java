/*
 * Holds one plug-in and a target state; when run, it enables the plug-in if the state is true,
 * otherwise disables it, through Bukkit's plug-in manager.
 */
package ru.altevo.mcmad.plugin;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

class PluginStateTask implements Runnable {
    private final Plugin plugin;
    private final boolean toState;

    PluginStateTask(Plugin plugin, boolean toState) {
        this.plugin = plugin;
        this.toState = toState;
    }

    @Override
    public void run() {
        if (toState) {
            Bukkit.getPluginManager().enablePlugin(plugin);
        } else {
            Bukkit.getPluginManager().disablePlugin(plugin);
        }
    }
}
