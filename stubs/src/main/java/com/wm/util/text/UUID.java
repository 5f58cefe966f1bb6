/* Stand-in for the host's id generator: random UUIDs in their 36-character form with dashes. */
package com.wm.util.text;

public final class UUID {
    private UUID() {
    }

    public static String generate2() {
        return java.util.UUID.randomUUID().toString();
    }
}
