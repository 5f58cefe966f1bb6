/* Stand-in for the host's localized I/O exception: an IOException whose message is formatted from a ResourceBundle pattern. */
package com.wm.util;

import java.io.IOException;

public class LocalizedIOException extends IOException {
    private static final long serialVersionUID = 1L;

    public LocalizedIOException(String bundleName, String key, Object[] args, ClassLoader loader) {
        super(LocalizedException.format(bundleName, key, args, loader));
    }
}
