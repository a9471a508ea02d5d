/*
 * Reloads the whole server through Bukkit. ClientHandler starts it on its own thread after
 * replying.
 */
package ru.altevo.mcmad.plugin;

import org.bukkit.Bukkit;

class ReloadTask implements Runnable {
    final ClientHandler handler;

    ReloadTask(ClientHandler o) {
        handler = o;
    }

    @Override
    public void run() {
        Bukkit.reload();
    }
}
