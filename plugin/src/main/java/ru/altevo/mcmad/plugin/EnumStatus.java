/*
 * Defines two status constants, OK and ERROR, with no extra data.
 */
package ru.altevo.mcmad.plugin;

public enum EnumStatus {
  OK, ERROR;
}
