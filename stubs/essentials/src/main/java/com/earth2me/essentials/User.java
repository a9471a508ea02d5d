package com.earth2me.essentials;

import org.bukkit.Bukkit;

/**
 * Stand-in of an Essentials user: mute and ban details of one player. The ban itself is the
 * player's ban state on the server.
 */
public class User {
    private final String name;
    private volatile boolean muted;
    private volatile long muteTimeout;
    private volatile String banReason;
    private volatile long banTimeout;

    User(String name) {
        this.name = name;
    }

    public boolean getMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public long getMuteTimeout() {
        return muteTimeout;
    }

    public void setMuteTimeout(long muteTimeout) {
        this.muteTimeout = muteTimeout;
    }

    public String getBanReason() {
        return banReason;
    }

    public void setBanReason(String banReason) {
        this.banReason = banReason;
    }

    /** When a timed ban ends, in milliseconds since the epoch; 0 or less for none. */
    public long getBanTimeout() {
        return banTimeout;
    }

    public void setBanTimeout(long banTimeout) {
        this.banTimeout = banTimeout;
    }

    /** Nothing in the stand-in makes a player idle. */
    public boolean isAfk() {
        return false;
    }

    public boolean isBanned() {
        return Bukkit.getOfflinePlayer(name).isBanned();
    }

    public void setBanned(boolean banned) {
        Bukkit.getOfflinePlayer(name).setBanned(banned);
    }
}
