/* Stand-in for the shared components' password manager: the checked failure of storing or reading a password. */
package com.webmethods.sc.security.passman;

public class PasswordManagerException extends Exception {
    private static final long serialVersionUID = 1L;

    public PasswordManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
