/*
 * Renders the contents of an IData as indented, readable text for debugging. Each entry prints as
 * "key = value", and the value's layout depends on its runtime type. Nested IData and IDataCodable
 * values recurse with a deeper indent. Arrays and collections list their elements one per line
 * with an index, and anything else falls back to toString plus its class name. printIData writes
 * directly to a PrintStream, System.err by default, while formatIData builds the same layout in
 * memory and returns it as a String.
 */
package com.wm.app.prt.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.coder.IDataCodable;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MiscUtils {
    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private MiscUtils() { 
    }

    /**
     * Starts with no indent, keeps long strings truncated and writes to standard error.
     */
    public static void printIData(IData idata) {
        printIData("", idata, false);
    }

    /**
     * Fixed to System.err; with verbose false, string values over 120 characters are shortened.
     */
    public static void printIData(String tab, IData idata, boolean verbose) {
        printIData(tab, idata, verbose, System.err);
    }

    /**
     * Walks the cursor once over the entries at this level, so idata must not be null because its
     * cursor is taken straight away. tab prefixes every line at this depth, and each level of
     * nesting makes it longer.
     */
    public static void printIData(String tab, IData idata, boolean verbose, PrintStream out) {
        IDataCursor cur = idata.getCursor();
        while(cur.next()) {
            String key = cur.getKey();
            out.print(tab + key + " = ");
            Object val = cur.getValue();
            if(val == null) {
                out.println("<NULL>");
            } else if(val instanceof IDataCodable) {
                out.println("(" + val.getClass().getName() + ")");
                printIData(tab + "   ", ((IDataCodable)val).getIData(), verbose, out);
            } else if(val instanceof IData) {
                out.println("(" + val.getClass().getName() + ")");
                printIData(tab + "   ", (IData)val, verbose, out);
            } else if(val instanceof String) {
                String str = (String)val;
                // Without verbose, a string longer than 120 characters keeps its first 117 and
                // gains " ...", so a 200-character value prints as 121 characters.
                if(!verbose && str.length() > 120) {
                    str = str.substring(0, 117) + " ...";
                }
                out.println(str);
            } else if(val instanceof String[]) {
                String[] ary = (String[])val;
                out.println("(String array, len=" + ary.length + ")");
                for(int i = 0; i < ary.length; i++) {
                    out.println(tab + "   (" + i + ") " + ary[i]);
                }
            } else if(val instanceof byte[]) {
                out.println("(byte array, len=" + ((byte[])val).length + ")");
            } else if(val instanceof IDataCodable[]) {
                IDataCodable[] ary = (IDataCodable[])val;
                out.println("(IDataCodable array)");
                for(int i = 0; i < ary.length; i++) {
                    out.print(tab + "   (" + i + ") ");
                    if(ary[i] == null) {
                        out.println("null");
                    } else {
                        out.println(ary[i].getClass().getName());
                        printIData(tab + "           ", ary[i].getIData(), verbose, out);
                    }
                }
            } else if(val instanceof IData[]) {
                IData[] ary = (IData[])val;
                out.println("(IData array, len=" + ary.length + ")");
                for(int i = 0; i < ary.length; i++) {
                    out.print(tab + "   (" + i + ") ");
                    if(ary[i] == null) {
                        out.println("null");
                    } else {
                        out.println(ary[i].getClass().getName());
                        printIData(tab + "           ", ary[i], verbose, out);
                    }
                }
            } else if(val instanceof Object[]) {
                Object[] ary = (Object[])val;
                out.println("(Array, len=" + ary.length + ")");
                for(int i = 0; i < ary.length; i++) {
                    out.print(tab + "   (" + i + ") ");
                    if(ary[i] == null) {
                        out.println("null");
                    } else {
                        out.println(ary[i].getClass().getName());
                        out.println(tab + "           " + ary[i]);
                    }
                }
            } else if(val instanceof Vector) {
                out.println("(Vector, size=" + ((Vector)val).size() + ")");
                // Vector and Enumeration items are numbered from 1, whereas the array branches
                // number from 0.
                int idx = 1;
                Object obj = null;
                Enumeration en = ((Vector)val).elements();
                while(en.hasMoreElements()) {
                    out.print(tab + "   (" + idx++ + ") ");
                    obj = en.nextElement();
                    if(obj == null) {
                        out.println("null");
                    } else {
                        out.println(obj.getClass().getName());
                        out.println(tab + "           " + obj);
                    }
                }
            } else if(val instanceof Enumeration) {
                out.println("(Enumeration)");
                int idx = 1;
                Object obj = null;
                // Printing consumes the enumeration, so afterwards the caller's Enumeration has no
                // elements left.
                Enumeration en = (Enumeration)val;
                while(en.hasMoreElements()) {
                    out.print(tab + "   (" + idx++ + ") ");
                    obj = en.nextElement();
                    if(obj == null) {
                        out.println("null");
                    } else {
                        out.println(obj.getClass().getName());
                        out.println(tab + "           " + obj);
                    }
                }
            } else if(val instanceof Hashtable) {
                out.println("(Hastable, size=" + ((Hashtable)val).size() + ")");
                Hashtable table = (Hashtable)val;
                Object okey = null;
                // Hashtable entries print flat as key=value, one line each with a 4-space indent,
                // in the table's key order; values are not recursed into.
                Enumeration en = table.keys();
                while(en.hasMoreElements()) {
                    okey = en.nextElement();
                    out.println(tab + "    " + okey + "=" + table.get(okey));
                }
            } else {
                // Any other type prints its toString followed by its class name in parentheses.
                out.println(val + " (" + val.getClass().getName() + ")");
            }
        }
    }

    /**
     * Formats from the top level with no indent and puts two newline characters in front of the
     * result.
     */
    public static String formatIData(IData idata) {
        return "\n\n" + formatIData("", idata);
    }

    /**
     * Mirrors printIData branch for branch but writes into a buffer and returns it. A null idata
     * yields an empty string instead of failing, so a null returned by getIData on a nested
     * codable adds nothing.
     */
    public static String formatIData(String tab, IData idata) {
        if (idata == null) {
            return "";
        }
        // verbose is fixed to true, so the 120-character truncation below never applies here and
        // strings are always written in full.
        boolean verbose = true;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Each recursive call fills its own buffer, and its text is spliced in with print, so
        // nested output lands in the parent's buffer in order.
        PrintStream out = new PrintStream(baos);

        IDataCursor cur = idata.getCursor();
        while(cur.next()) {
            String key = cur.getKey();
            out.print(tab + key + " = ");
            Object val = cur.getValue();
            if(val == null) {
                out.println("<NULL>");
            } else if(val instanceof IDataCodable) {
                out.println("(" + val.getClass().getName() + ")");
                out.print(formatIData(tab + "   ", ((IDataCodable)val).getIData()));
            } else if(val instanceof IData) {
                out.println("(" + val.getClass().getName() + ")");
                out.print(formatIData(tab + "   ", (IData)val));
            } else if(val instanceof String) {
                String str = (String)val;
                if(!verbose && str.length() > 120) {
                    str = str.substring(0, 117) + " ...";
                }
                out.println(str);
            } else if(val instanceof String[]) {
                String[] ary = (String[])val;
                out.println("(String array, len=" + ary.length + ")");
                for(int i = 0; i < ary.length; i++) {
                    out.println(tab + "   (" + i + ") " + ary[i]);
                }
            } else if(val instanceof byte[]) {
                out.println("(byte array, len=" + ((byte[])val).length + ")");
            } else if(val instanceof IDataCodable[]) {
                IDataCodable[] ary = (IDataCodable[])val;
                out.println("(IDataCodable array)");
                for(int i = 0; i < ary.length; i++) {
                    out.print(tab + "   (" + i + ") ");
                    if(ary[i] == null) {
                        out.println("null");
                    } else {
                        out.println(ary[i].getClass().getName());
                        out.print(formatIData(tab + "           ", ary[i].getIData()));
                    }
                }
            } else if(val instanceof IData[]) {
                IData[] ary = (IData[])val;
                out.println("(IData array, len=" + ary.length + ")");
                for(int i = 0; i < ary.length; i++) {
                    out.print(tab + "   (" + i + ") ");
                    if(ary[i] == null) {
                        out.println("null");
                    } else {
                        out.println(ary[i].getClass().getName());
                        out.print(formatIData(tab + "           ", ary[i]));
                    }
                }
            } else if(val instanceof Object[]) {
                Object[] ary = (Object[])val;
                out.println("(Array, len=" + ary.length + ")");
                for(int i = 0; i < ary.length; i++) {
                    out.print(tab + "   (" + i + ") ");
                    if(ary[i] == null) {
                        out.println("null");
                    } else {
                        out.println(ary[i].getClass().getName());
                        out.println(tab + "           " + ary[i]);
                    }
                }
            } else if(val instanceof Vector) {
                out.println("(Vector, size=" + ((Vector)val).size() + ")");
                int idx = 1;
                Object obj = null;
                Enumeration en = ((Vector)val).elements();
                while(en.hasMoreElements()) {
                    out.print(tab + "   (" + idx++ + ") ");
                    obj = en.nextElement();
                    if(obj == null) {
                        out.println("null");
                    } else {
                        out.println(obj.getClass().getName());
                        out.println(tab + "           " + obj);
                    }
                }
            } else if(val instanceof Enumeration) {
                out.println("(Enumeration)");
                int idx = 1;
                Object obj = null;
                Enumeration en = (Enumeration)val;
                while(en.hasMoreElements()) {
                    out.print(tab + "   (" + idx++ + ") ");
                    obj = en.nextElement();
                    if(obj == null) {
                        out.println("null");
                    } else {
                        out.println(obj.getClass().getName());
                        out.println(tab + "           " + obj);
                    }
                }
            } else if(val instanceof Hashtable) {
                out.println("(Hastable, size=" + ((Hashtable)val).size() + ")");
                Hashtable table = (Hashtable)val;
                Object okey = null;
                Enumeration en = table.keys();
                while(en.hasMoreElements()) {
                    okey = en.nextElement();
                    out.println(tab + "    " + okey + "=" + table.get(okey));
                }
            } else {
                out.println(val + " (" + val.getClass().getName() + ")");
            }
        }
        // Decodes the buffered bytes with the platform default charset, the same one the
        // PrintStream used to encode them.
        return baos.toString();
    }
}
