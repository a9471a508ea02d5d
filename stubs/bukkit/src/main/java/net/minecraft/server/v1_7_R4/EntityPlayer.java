package net.minecraft.server.v1_7_R4;

/**
 * Stand-in of the game's player entity: only its ping, in milliseconds. The stand-in's players
 * have no network connection, so it stays 0.
 */
public class EntityPlayer {
    public int ping;
}
