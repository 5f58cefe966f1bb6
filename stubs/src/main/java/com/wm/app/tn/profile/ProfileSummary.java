/* Stand-in for the partner-document system: the summary of a partner profile. */
package com.wm.app.tn.profile;

public class ProfileSummary {
    private final String id, displayName, type, status, preferredProtocol;

    public ProfileSummary(String id, String displayName, String type, String status, String preferredProtocol) {
        this.id = id;
        this.displayName = displayName;
        this.type = type;
        this.status = status;
        this.preferredProtocol = preferredProtocol;
    }

    public Object getDisplayName() {
        return displayName;
    }

    public Object getType() {
        return type;
    }

    public Object getStatus() {
        return status;
    }

    public Object getPreferredProtocol() {
        return preferredProtocol;
    }

    public String toString() {
        return id + " (" + displayName + ")";
    }
}
