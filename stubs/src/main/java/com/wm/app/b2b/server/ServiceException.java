/* Stand-in for the host: the checked exception of a failed service; the message may come from a resource bundle. */
package com.wm.app.b2b.server;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause == null ? null : cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }

    /** Message {@code key} of the bundle class, formatted with args; {@code component} names the message source. */
    public ServiceException(Class bundle, String key, String component, Object[] args) {
        super(format(bundle, key, component, args));
    }

    public ServiceException(Class bundle, String key, String component, Exception cause, Object[] args) {
        super(format(bundle, key, component, args), cause);
    }

    static String format(Class bundle, String key, String component, Object[] args) {
        String pattern = null;
        if (bundle != null && key != null) {
            try {
                pattern = ResourceBundle.getBundle(bundle.getName(), java.util.Locale.getDefault(), bundle.getClassLoader()).getString(key);
            } catch (MissingResourceException | ClassCastException e) {
                pattern = null;
            }
        }
        String prefix = component == null ? "" : "[" + component + "] ";
        if (pattern == null) return prefix + key + (args == null || args.length == 0 ? "" : " " + Arrays.toString(args));
        try {
            return prefix + (args == null ? pattern : MessageFormat.format(pattern, args));
        } catch (IllegalArgumentException e) {
            return prefix + pattern + " " + Arrays.toString(args);
        }
    }
}
