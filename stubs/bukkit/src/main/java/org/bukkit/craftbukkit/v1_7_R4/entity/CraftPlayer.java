package org.bukkit.craftbukkit.v1_7_R4.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import net.minecraft.server.v1_7_R4.EntityPlayer;

import org.bukkit.BanList;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Stand-in of CraftBukkit 1.7's player: one player the stand-in server knows, online or not.
 * A game client is played by the console's {@code join NAME}, from this machine.
 */
public class CraftPlayer implements Player {
    private final Server server;
    private final String name;
    private final EntityPlayer handle = new EntityPlayer();
    private volatile boolean online;
    private volatile boolean op;
    private int joins;
    private int ticks;

    public CraftPlayer(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public EntityPlayer getHandle() {
        return handle;
    }

    public boolean isOnline() {
        return online;
    }

    /** A game client connects as this player. */
    public void join() {
        if (online)
            return;
        joins++;
        online = true;
        server.getLogger().info(name + " joined the game");
        server.getPluginManager().callEvent(new PlayerJoinEvent(this));
    }

    /** One tick of the server while the player is online. */
    public void tick() {
        ticks++;
    }

    @Override
    public void kickPlayer(String message) {
        if (!online)
            return;
        online = false;
        server.getLogger().info(name + " left the game: " + message);
        server.getPluginManager().callEvent(new PlayerQuitEvent(this));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        op = value;
    }

    @Override
    public boolean isBanned() {
        return server.getBanList(BanList.Type.NAME).isBanned(name);
    }

    @Override
    public void setBanned(boolean banned) {
        if (banned)
            server.getBanList(BanList.Type.NAME).addBan(name, null, null, null);
        else
            server.getBanList(BanList.Type.NAME).pardon(name);
    }

    @Override
    public boolean hasPlayedBefore() {
        return online ? joins > 1 : joins > 0;
    }

    @Override
    public InetSocketAddress getAddress() {
        return online ? new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565) : null;
    }

    @Override
    public double getHealth() {
        // Fixed at 20, unlike CraftBukkit, which gives the entity's current health.
        return 20;
    }

    @Override
    public double getMaxHealth() {
        return 20;
    }

    @Override
    public int getLevel() {
        // Always 0 here, unlike CraftBukkit, which gives the player's experience level.
        return 0;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        // The statistic argument is ignored; any statistic gives the online tick count.
        return ticks;
    }

    @Override
    public void sendMessage(String message) {
        // Printed to standard output rather than sent to a game client.
        System.out.println("[to " + name + "] " + message);
    }
}
