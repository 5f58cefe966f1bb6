/* Stand-in for the partner-document system: a failure reading partner profiles. */
package com.wm.app.tn.profile;

public class ProfileStoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProfileStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
