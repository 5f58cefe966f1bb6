/* Stand-in for the host's message bundle base: a ListResourceBundle that the host's and packages' message bundles extend. */
package com.wm.util;

import java.util.ListResourceBundle;

public abstract class B2BListResourceBundle extends ListResourceBundle {
}
