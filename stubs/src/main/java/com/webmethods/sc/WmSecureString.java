/* Stand-in for the shared components' secure string: a secret kept as chars, given out as text or as its encoded bytes (UTF-8). */
package com.webmethods.sc;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class WmSecureString {
    private final char[] chars;

    public WmSecureString(String s) {
        chars = s == null ? new char[0] : s.toCharArray();
    }

    /** From the bytes toByteArray gave. */
    public WmSecureString(byte[] encoded) {
        CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(encoded == null ? new byte[0] : encoded));
        chars = Arrays.copyOf(cb.array(), cb.limit());
    }

    public byte[] toByteArray() {
        ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        return Arrays.copyOf(bb.array(), bb.limit());
    }

    /** The secret itself. */
    @Override
    public String toString() {
        return new String(chars);
    }
}
