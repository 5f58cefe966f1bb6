/* Stand-in for the host's password store: the checked exception of a failed password lookup. */
package com.wm.passman;

public class PasswordManagerException extends Exception {
    private static final long serialVersionUID = 1L;

    public PasswordManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
