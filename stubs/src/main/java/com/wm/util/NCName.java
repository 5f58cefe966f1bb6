/* Stand-in for the host's NCName helper: turns the escape form _xHHHH_ (or _xHHHHHHHH_) back into its character. */
package com.wm.util;

public final class NCName {
    private NCName() {
    }

    public static String decode(String s) {
        if (s == null || s.indexOf("_x") < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            int cp = -1, len = 0;
            if (s.startsWith("_x", i)) {
                for (int n : new int[] {8, 4}) {
                    int end = i + 2 + n;
                    if (end < s.length() && s.charAt(end) == '_' && isHex(s, i + 2, end)) {
                        long v = Long.parseLong(s.substring(i + 2, end), 16);
                        if (v <= Character.MAX_CODE_POINT) {
                            cp = (int) v;
                            len = n + 3;
                            break;
                        }
                    }
                }
            }
            if (cp >= 0) {
                sb.appendCodePoint(cp);
                i += len;
            } else {
                sb.append(s.charAt(i++));
            }
        }
        return sb.toString();
    }

    private static boolean isHex(String s, int from, int to) {
        for (int i = from; i < to; i++) if (Character.digit(s.charAt(i), 16) < 0) return false;
        return true;
    }
}
