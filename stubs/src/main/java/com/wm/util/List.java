/* Stand-in for the host's list: a growable list of objects. */
package com.wm.util;

import java.util.ArrayList;

public class List {
    private final ArrayList<Object> items;

    public List() {
        items = new ArrayList<>();
    }

    public List(int capacity) {
        items = new ArrayList<>(Math.max(capacity, 0));
    }

    public void addElement(Object o) {
        items.add(o);
    }

    public Object elementAt(int i) {
        return items.get(i);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** The elements as Strings (null stays null, other objects give their text). */
    public String[] getStrings() {
        String[] s = new String[items.size()];
        for (int i = 0; i < s.length; i++) s[i] = items.get(i) == null ? null : items.get(i).toString();
        return s;
    }

    public String toString() {
        return items.toString();
    }
}
