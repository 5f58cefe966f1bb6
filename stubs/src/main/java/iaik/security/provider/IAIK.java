/* Stand-in for the IAIK security provider: a named provider that registers no algorithms. */
package iaik.security.provider;

import java.security.Provider;

public class IAIK extends Provider {
    private static final long serialVersionUID = 1L;

    public IAIK() {
        // Unlike the real IAIK provider, which supplies many algorithms, this one offers none.
        super("IAIK", "1.0", "Stand-in IAIK provider (no algorithms)");
    }
}
