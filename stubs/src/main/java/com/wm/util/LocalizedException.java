/* Stand-in for the host's localized exception: its message is a pattern from a ResourceBundle, formatted with MessageFormat. */
package com.wm.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedException extends Exception {
    private static final long serialVersionUID = 1L;

    private final Throwable wrapped;

    public LocalizedException(String bundleName, String key, Object[] args, ClassLoader loader) {
        this(bundleName, key, null, args, loader);
    }

    public LocalizedException(String bundleName, String key, Throwable wrapped, Object[] args, ClassLoader loader) {
        super(format(bundleName, key, args, loader), wrapped);
        this.wrapped = wrapped;
    }

    /** The bundle is the class's own name, loaded through the class's loader; sourceId (the raising component) is not part of the message. */
    public LocalizedException(Class bundleClass, String key, String sourceId, Object[] args) {
        super(format(bundleClass == null ? null : bundleClass.getName(), key, args,
            bundleClass == null ? null : bundleClass.getClassLoader()));
        this.wrapped = null;
    }

    public Throwable getWrappedException() {
        return wrapped;
    }

    /**
     * The key's pattern from the bundle formatted with args; the key and the args when the bundle,
     * the key or a valid pattern is missing.
     */
    static String format(String bundleName, String key, Object[] args, ClassLoader loader) {
        Object[] a = args == null ? new Object[0] : args;
        try {
            ResourceBundle rb = loader == null ? ResourceBundle.getBundle(bundleName)
                : ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader);
            return new MessageFormat(rb.getString(key), Locale.getDefault()).format(a);
        } catch (MissingResourceException | IllegalArgumentException | NullPointerException | ClassCastException e) {
            return a.length == 0 ? String.valueOf(key) : key + " " + Arrays.deepToString(a);
        }
    }
}
