package org.bukkit.craftbukkit.v1_5_R3.entity;

import net.minecraft.server.v1_7_R4.EntityPlayer;

import org.bukkit.entity.Player;

/**
 * Stand-in of CraftBukkit 1.5's player, for ClientHandler to compile against; the stand-in
 * server's players are {@link org.bukkit.craftbukkit.v1_7_R4.entity.CraftPlayer}.
 */
public interface CraftPlayer extends Player {
    EntityPlayer getHandle();
}
