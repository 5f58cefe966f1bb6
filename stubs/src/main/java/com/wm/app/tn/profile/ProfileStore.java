/* Stand-in for the partner-document system's profile store: partner profiles defined in config/tn.cnf as profile.<id>.<name|type|status|protocol|field.X>. */
package com.wm.app.tn.profile;

import com.wm.app.tn.db.TNSettings;

import java.io.IOException;
import java.util.Properties;

public class ProfileStore {
    /** The profile's summary, or null when no profile.<id>.* setting defines it. */
    public static ProfileSummary getProfileSummary(String profileId) throws ProfileStoreException {
        if (profileId == null || !exists(profileId)) return null;
        return new ProfileSummary(profileId, setting(profileId, "name"), setting(profileId, "type"),
                setting(profileId, "status"), setting(profileId, "protocol"));
    }

    /** Whether any profile.<id>.* setting exists. */
    public static boolean exists(String profileId) throws ProfileStoreException {
        String prefix = "profile." + profileId + ".";
        for (String k : settings().stringPropertyNames()) if (k.startsWith(prefix)) return true;
        return false;
    }

    /** The setting profile.<id>.<key>, trimmed, or null. */
    public static String setting(String profileId, String key) throws ProfileStoreException {
        String v = settings().getProperty("profile." + profileId + "." + key);
        return v == null ? null : v.trim();
    }

    private static Properties settings() throws ProfileStoreException {
        try {
            return TNSettings.load();
        } catch (IOException e) {
            throw new ProfileStoreException("cannot read " + TNSettings.file() + ": " + e.getMessage(), e);
        }
    }
}
