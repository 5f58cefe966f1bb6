/* Stand-in for the host's parsed pipeline path: `a/b[0]/c`, `/`-separated keys, each key with optional [n] array indexes, "" for a literal quote. */
package com.wm.lang.flow;

import java.util.ArrayList;
import java.util.List;

public class MapWmPathInfo {
    /** One step of a path: the key to look up, then the array indexes to apply to its value, in order. */
    static final class Item {
        final String key;
        final int[] indexes;

        Item(String key, int[] indexes) {
            this.key = key;
            this.indexes = indexes;
        }
    }

    private final Item[] items;

    private MapWmPathInfo(Item[] items) {
        this.items = items;
    }

    /**
     * Parses a path such as "Order/lines[2]/qty" or "table[0][1]"; one leading '/' is ignored.
     * Returns null for a null path, an empty key, a trailing '/', an unclosed '[' or a bad index.
     */
    public static MapWmPathInfo create(String path) {
        Item[] items = parse(path);
        return items == null ? null : new MapWmPathInfo(items);
    }

    /** The items for IDataWmPathProcessor.getNode. */
    public Object getPathItems() {
        return items;
    }

    /** The whole path, for IDataWmPathProcessor.find. */
    public Object getDataPathItem() {
        return this;
    }

    Item[] items() {
        return items;
    }

    static Item[] parse(String path) {
        if (path == null) return null;
        String p = path.startsWith("/") ? path.substring(1) : path;
        List<Item> out = new ArrayList<>();
        StringBuilder key = new StringBuilder();
        List<Integer> idx = new ArrayList<>();
        int i = 0, n = p.length();
        while (true) {
            char c = i < n ? p.charAt(i) : '/';
            if (c == '/') {                                  // end of a step
                if (key.length() == 0) return null;
                out.add(new Item(key.toString(), idx.stream().mapToInt(Integer::intValue).toArray()));
                key.setLength(0);
                idx.clear();
                if (++i > n) break;
                if (i == n) return null;                     // trailing '/'
            } else if (c == '"' && i + 1 < n && p.charAt(i + 1) == '"') {
                if (!idx.isEmpty()) return null;
                key.append('"');
                i += 2;
            } else if (c == '[') {                            // index: [digits]
                int close = p.indexOf(']', i);
                if (close < 0) return null;
                String num = p.substring(i + 1, close).trim();
                if (num.isEmpty() || !num.chars().allMatch(Character::isDigit)) return null;
                try {
                    idx.add(Integer.parseInt(num));
                } catch (NumberFormatException e) {
                    return null;
                }
                i = close + 1;
            } else {
                if (!idx.isEmpty()) return null;             // text after an index, e.g. a[0]b
                key.append(c);
                i++;
            }
        }
        return out.toArray(new Item[0]);
    }
}
