/* Stand-in for the partner-document system: reads a partner profile's extended fields (profile.<id>.field.<field> in config/tn.cnf). */
package com.wm.app.tn.db;

import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;

public class ProfileFldOps {
    /** The profile's extended field, or null when the profile or the field is not defined. */
    public static ExtendedProfileField getExtendedFieldByID(String profileId, String fieldId) throws ProfileStoreException {
        if (profileId == null || fieldId == null || !ProfileStore.exists(profileId)) return null;
        String v = ProfileStore.setting(profileId, "field." + fieldId);
        return v == null ? null : new ExtendedProfileField(profileId, fieldId, v);
    }
}
