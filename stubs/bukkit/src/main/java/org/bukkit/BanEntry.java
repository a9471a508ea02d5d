package org.bukkit;

import java.util.Date;

/**
 * Stand-in of Bukkit's BanEntry: one entry of a {@link BanList}.
 */
public class BanEntry {
    private final String target;
    private final String reason;
    private final Date created = new Date();
    private final Date expiration;
    private final String source;

    BanEntry(String target, String reason, Date expiration, String source) {
        this.target = target;
        this.reason = reason;
        this.expiration = expiration;
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public String getReason() {
        return reason;
    }

    public Date getCreated() {
        return created;
    }

    /** Null for a ban without an end. */
    public Date getExpiration() {
        return expiration;
    }

    public String getSource() {
        return source;
    }
}
