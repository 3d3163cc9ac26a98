// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Bans by name; an expiry date is not kept, so every ban here lasts until it is pardoned. */
public class BanList {

    public enum Type {
        NAME
    }

    private final Map<String, String> reasons = new HashMap<>();

    /**
     * Returns nothing here; Bukkit returns the new BanEntry.
     */
    public void addBan(String target, String reason, Date expires, String source) {
        reasons.put(target.toLowerCase(Locale.ROOT), reason);
    }

    public void pardon(String target) {
        reasons.remove(target.toLowerCase(Locale.ROOT));
    }

    /** Host side: the reason a name is banned for, or null when it is not banned. */
    public String getReason(String target) {
        return reasons.get(target.toLowerCase(Locale.ROOT));
    }
}
