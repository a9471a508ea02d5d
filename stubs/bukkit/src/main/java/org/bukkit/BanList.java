package org.bukkit;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of Bukkit's BanList: the bans of one kind, kept in memory while the server runs.
 */
public class BanList {
    public enum Type {
        NAME, IP
    }

    private final Map<String, BanEntry> entries = new ConcurrentHashMap<>();

    /** A copy: the caller may pardon while it goes through them. */
    public Set<BanEntry> getBanEntries() {
        return new HashSet<>(entries.values());
    }

    /** Bans the target, or replaces its ban. */
    public BanEntry addBan(String target, String reason, Date expires, String source) {
        BanEntry entry = new BanEntry(target, reason, expires, source);
        entries.put(target, entry);
        return entry;
    }

    public boolean isBanned(String target) {
        return entries.containsKey(target);
    }

    public void pardon(String target) {
        entries.remove(target);
    }
}
