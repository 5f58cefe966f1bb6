/* Stand-in for the host's expression syntax error: its message is the key's text from the given ListResourceBundle class, formatted with the argument. */
package com.wm.lang.flow;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MalformedExpressionException extends Exception {
    private static final long serialVersionUID = 1L;

    /** bundle is a ResourceBundle class; arg fills {0} of the key's text (an empty arg leaves no trace). */
    public MalformedExpressionException(Class bundle, String key, String arg) {
        super(format(bundle, key, arg));
    }

    private static String format(Class bundle, String key, String arg) {
        String a = arg == null ? "" : arg;
        try {
            ResourceBundle rb = ResourceBundle.getBundle(bundle.getName(), Locale.getDefault(), bundle.getClassLoader());
            return new MessageFormat(rb.getString(key), Locale.getDefault()).format(new Object[] {a}).trim();
        } catch (MissingResourceException | IllegalArgumentException | NullPointerException | ClassCastException e) {
            return a.isEmpty() ? String.valueOf(key) : key + " " + a;
        }
    }
}
