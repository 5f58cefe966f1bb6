/* Stand-in for the partner-document system: one extended field of a partner profile. */
package com.wm.app.tn.profile;

public class ExtendedProfileField {
    private final String profileId, name;
    private final Object value;

    public ExtendedProfileField(String profileId, String name, Object value) {
        this.profileId = profileId;
        this.name = name;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public String toString() {
        return profileId + "/" + name + "=" + value;
    }
}
