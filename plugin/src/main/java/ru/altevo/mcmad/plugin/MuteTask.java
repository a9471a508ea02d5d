/*
 * Sets the Essentials mute flag of a named user from the request's mute field. An optional timeout
 * is added unchanged to the current time, so it is read as milliseconds; for example, 60000 mutes
 * for one minute.
 */
package ru.altevo.mcmad.plugin;

import com.earth2me.essentials.User;
import com.google.gson.JsonObject;

class MuteTask implements Runnable {
    final ClientHandler handler;
    private final String name;
    private final JsonObject rbody;

    MuteTask(ClientHandler o, String name, JsonObject rbody) {
        handler = o;
        this.name = name;
        this.rbody = rbody;
    }

    @Override
    public void run() {
        User target = handler.acceptor.plugin.ESSENTIALS.getPluginApi().getUser(name);
        target.setMuted(rbody.get("mute").getAsBoolean());
        if (rbody.has("timeout")) {
            target.setMuteTimeout(System.currentTimeMillis() + rbody.get("timeout").getAsLong());
        }
    }
}
