/*
 * Kicks an already-resolved player with the reason from the request body. ClientHandler schedules
 * it onto the server thread.
 */
package ru.altevo.mcmad.plugin;

import com.google.gson.JsonObject;

import org.bukkit.entity.Player;

class KickTask implements Runnable {
    final ClientHandler handler;
    private final Player player;
    private final JsonObject rbody;

    KickTask(ClientHandler o, Player p, JsonObject rbody) {
        handler = o;
        player = p;
        this.rbody = rbody;
    }

    @Override
    public void run() {
        player.kickPlayer(rbody.get("reason").getAsString());
    }
}
