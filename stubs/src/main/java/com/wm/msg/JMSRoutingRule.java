/* Stand-in for the host: a JMS trigger's routing rule, sending the messages its filter accepts to a service. */
package com.wm.msg;

import com.wm.data.IData;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JMSRoutingRule {
    /** The rule's filter; its source is null when the rule takes every message. */
    public static class Ret_getFilter {
        private final String source;

        public Ret_getFilter(String source) {
            this.source = source;
        }

        /** The filter text, e.g. %properties/documentType% = "a:B"; null for none. */
        public String getSource() {
            return source;
        }
    }

    private static final Pattern TOKEN = Pattern.compile("\\s*(%[^%]*%|\"(?:[^\"\\\\]|\\\\.)*\"|==|!=|<>|<=|>=|&&|\\|\\||[=<>!()&|]|[^\\s=<>!()&|%\"]+)");
    private static final List<String> CMP = List.of("=", "==", "L_EQUALS", "!=", "<>", "L_NOT_EQUALS", "<", "L_LESS_THAN", "<=",
        "L_LESS_OR_EQUAL", ">", "L_GREATER_THAN", ">=", "L_GREATER_OR_EQUAL");

    private final NSName serviceName;
    private final Ret_getFilter filter;

    public JMSRoutingRule(NSName serviceName, String filterSource) {
        this.serviceName = serviceName;
        this.filter = new Ret_getFilter(filterSource == null || filterSource.isBlank() ? null : filterSource.trim());
    }

    public NSName getServiceName() {
        return serviceName;
    }

    public Ret_getFilter getFilter() {
        return filter;
    }

    /**
     * Whether the filter accepts the message (a record of header, properties and body). A filter is %path%
     * (a value of the message; present and not "false"), or two operands (%path%, "text", a number, $null)
     * compared by = == L_EQUALS != <> L_NOT_EQUALS < <= > >= (and their L_ names; numbers compare as
     * numbers), combined with and/&&, or/||, not/! and parentheses. A filter that cannot be read accepts nothing.
     */
    public boolean accepts(IData message) {
        if (filter.getSource() == null) return true;
        List<String> t = new ArrayList<>();
        Matcher m = TOKEN.matcher(filter.getSource());
        for (int at = 0; at < filter.getSource().length(); at = m.end()) {
            if (!m.region(at, filter.getSource().length()).lookingAt()) return false;
            t.add(m.group(1));
        }
        int[] pos = {0};
        try {
            boolean ok = or(t, pos, message);
            return pos[0] == t.size() && ok;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean or(List<String> t, int[] p, IData msg) {
        boolean v = and(t, p, msg);
        while (p[0] < t.size() && List.of("or", "||", "|").contains(t.get(p[0]))) {
            p[0]++;
            v |= and(t, p, msg);
        }
        return v;
    }

    private static boolean and(List<String> t, int[] p, IData msg) {
        boolean v = unary(t, p, msg);
        while (p[0] < t.size() && List.of("and", "&&", "&").contains(t.get(p[0]))) {
            p[0]++;
            v &= unary(t, p, msg);
        }
        return v;
    }

    private static boolean unary(List<String> t, int[] p, IData msg) {
        String s = t.get(p[0]);
        if (s.equals("not") || s.equals("!")) {
            p[0]++;
            return !unary(t, p, msg);
        }
        if (s.equals("(")) {
            p[0]++;
            boolean v = or(t, p, msg);
            if (!t.get(p[0]++).equals(")")) throw new IllegalArgumentException("')' expected");
            return v;
        }
        Object left = operand(t.get(p[0]++), msg);
        if (p[0] >= t.size() || !CMP.contains(t.get(p[0]))) return left != null && !"false".equals(left.toString());
        String op = t.get(p[0]++);
        Object right = operand(t.get(p[0]++), msg);
        if (op.endsWith("EQUALS") || op.startsWith("=") || op.equals("!=") || op.equals("<>")) {
            boolean eq = left == null || right == null ? left == right : compare(left, right) == 0;
            return op.contains("NOT") || op.equals("!=") || op.equals("<>") ? !eq : eq;
        }
        if (left == null || right == null) return false;
        int c = compare(left, right);
        return op.contains("LESS") || op.startsWith("<") ? (op.contains("EQUAL") || op.endsWith("=") ? c <= 0 : c < 0)
            : (op.contains("EQUAL") || op.endsWith("=") ? c >= 0 : c > 0);
    }

    private static Object operand(String s, IData msg) {
        if (s.startsWith("%")) return IDataWmPathProcessor.getNode(msg, s.substring(1, s.length() - 1));
        if (s.startsWith("\"")) return s.substring(1, s.length() - 1).replaceAll("\\\\(.)", "$1");
        if (s.equals("$null")) return null;
        Double.parseDouble(s);
        return s;
    }

    private static int compare(Object a, Object b) {
        try {
            return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    public String toString() {
        return serviceName + (filter.getSource() == null ? "" : " if " + filter.getSource());
    }
}
