/*
 * Bans one player by name as a scheduled task. With Essentials available it first stores the
 * reason and expiry on that plugin's user. It then marks the player banned in Bukkit, kicks them
 * if they are online, and adds a name ban entry whose source is MCMAD.
 */
package ru.altevo.mcmad.plugin;

import com.earth2me.essentials.User;
import com.google.gson.JsonObject;

import java.util.Date;

import org.bukkit.BanList;
import org.bukkit.Bukkit;

class BanTask implements Runnable {
    final ClientHandler handler;
    private final String name;
    private final String reason;
    private final JsonObject rbody;

    BanTask(ClientHandler o, String name, String reason, JsonObject rbody) {
        handler = o;
        this.name = name;
        this.reason = reason;
        this.rbody = rbody;
    }

    @Override
    public void run() {
        if (handler.acceptor.plugin.ESSENTIALS.isAvailable()) {
            User u = handler.acceptor.plugin.ESSENTIALS.getPluginApi().getUser(name);
            u.setBanReason(reason);
            // The timeout is read as seconds, so 600 stores now plus 600000 ms. Without a timeout
            // -1 is stored, and the Bukkit entry gets a null expiry, which never expires.
            if (rbody.has("timeout"))
                u.setBanTimeout(System.currentTimeMillis() + rbody.get("timeout").getAsLong() * 1000);
            else
                u.setBanTimeout(-1);
        }

        Bukkit.getServer().getOfflinePlayer(name).setBanned(true);
        if (Bukkit.getServer().getPlayer(name) != null)
            Bukkit.getServer().getPlayer(name).kickPlayer(reason);
        Bukkit.getServer().getBanList(BanList.Type.NAME).addBan(name, reason,
                rbody.has("timeout") ? new Date(System.currentTimeMillis() + rbody.get("timeout").getAsLong() * 1000) : null, "MCMAD");
    }
}
