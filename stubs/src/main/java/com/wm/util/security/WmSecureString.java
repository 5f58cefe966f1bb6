/* Stand-in for the host's secure string: a secret kept as chars and handed out as a copy. */
package com.wm.util.security;

public class WmSecureString {
    private final char[] chars;

    public WmSecureString(char[] chars) {
        this.chars = chars == null ? new char[0] : chars.clone();
    }

    public WmSecureString(String s) {
        this(s == null ? null : s.toCharArray());
    }

    public char[] getChars() {
        return chars.clone();
    }
}
