/* Stand-in for the IAIK utilities: keeps the character encoding set for the toolkit's text conversions. */
package iaik.utils;

public final class Util {
    private static volatile String encoding = "ISO8859_1";

    private Util() {
    }

    public static void setEncoding(String name) {
        encoding = name;
    }
}
