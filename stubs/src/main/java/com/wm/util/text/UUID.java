/* Stand-in for the host's id generator: random UUIDs as 32 hex characters without dashes. */
package com.wm.util.text;

public final class UUID {
    private UUID() {
    }

    public static String generate2() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
