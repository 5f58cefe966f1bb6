/* Stand-in for the Entrust security provider: a named provider that registers no algorithms. */
package com.entrust.toolkit.security.provider;

import java.security.Provider;

public class Entrust extends Provider {
    private static final long serialVersionUID = 1L;

    public Entrust() {
        super("Entrust", "1.0", "Stand-in Entrust provider (no algorithms)");
    }
}
