/* Stand-in for the host's XML coder: writes an IData as plain XML a person can read and write by hand, and reads it back. */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The format (the root element's name is free; {@code <IData>} is written):
 * <pre>
 * &lt;IData&gt;
 *   &lt;value name="s"&gt;text&lt;/value&gt;                     String, text taken exactly
 *   &lt;value name="n" type="Integer"&gt;5&lt;/value&gt;          Boolean Integer Long Double Float Short Byte
 *                                                      Character BigDecimal BigInteger Date bytes
 *   &lt;null name="z"/&gt;                                  null
 *   &lt;record name="r"&gt;...pairs...&lt;/record&gt;              IData
 *   &lt;record name="c" javaclass="a.B"&gt;...&lt;/record&gt;     IDataCodable: new a.B(), then setIData(record)
 *   &lt;array name="a" type="value"&gt;items&lt;/array&gt;          String[]; type is value, a scalar type name,
 *                                                      record or object; depth="2" for String[][];
 *                                                      javaclass= the component class of a record/object array
 *   &lt;serialized name="x" javaclass="a.C"&gt;base64&lt;/serialized&gt;   any other Serializable object
 * &lt;/IData&gt;
 * </pre>
 * Items of an array have no name. An item without a type takes the array's: a {@code <value>} in an
 * Integer array is an Integer, a {@code <record>} in an array of codable class C is a C, and an
 * {@code <array>} without attributes in a depth-2 array is one row. Dates are ISO-8601
 * (2024-05-01T10:00:00Z, or without an offset in the local zone, or a date alone). Output is ASCII:
 * other characters are written as character references.
 */
public class IDataXMLCoder extends IDataCoder {
    private static final Map<String, Class<?>> SCALARS = new LinkedHashMap<>();
    private static final Map<Class<?>, String> SCALAR_NAMES = new HashMap<>();
    private static final Map<String, Class<?>> SCALARS_LC = new HashMap<>();

    static {
        Class<?>[] cs = {String.class, Boolean.class, Integer.class, Long.class, Double.class, Float.class,
            Short.class, Byte.class, Character.class, BigDecimal.class, BigInteger.class, Date.class};
        for (Class<?> c : cs) SCALARS.put(c.getSimpleName(), c);
        SCALARS.put("bytes", byte[].class);
        for (Map.Entry<String, Class<?>> e : SCALARS.entrySet()) {
            SCALAR_NAMES.put(e.getValue(), e.getKey());
            SCALARS_LC.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
        SCALARS_LC.put("value", String.class);
    }

    // ---------------------------------------------------------------- writing

    public void encode(OutputStream os, IData data) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The stub writes the pairs directly inside an IData root element. The host's coder writes
        // an IDataXMLCoder root element, with a version attribute, around a record element that
        // holds the pairs. decode here reads the root's children as the pairs themselves, so a
        // document in the host's form comes back as a single unnamed record pair.
        int mark = openBody(sb, 0, "IData", "");
        writePairs(sb, data, 1);
        closeBody(sb, 0, "IData", mark);
        os.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
        os.flush();
    }

    private void writePairs(StringBuilder sb, IData d, int depth) throws IOException {
        if (d == null) return;
        IDataCursor c = d.getCursor();
        try {
            while (c.next()) {
                String k = c.getKey();
                write(sb, depth, k == null ? "" : attr("name", k), c.getValue(), null);
            }
        } finally {
            c.destroy();
        }
    }

    /** Writes one element; comp is the component class of the enclosing array (null for a named pair). */
    private void write(StringBuilder sb, int depth, String attrs, Object v, Class<?> comp) throws IOException {
        if (v == null) {
            indent(sb, depth).append("<null").append(attrs).append("/>\n");
            return;
        }
        Class<?> cls = v.getClass();
        String scalar = SCALAR_NAMES.get(cls);
        if (scalar != null) {
            String text = scalarText(v);
            if (!scalar.equals(defaultType(comp))) attrs += attr("type", scalar);
            if (v instanceof String && !xmlSafe(text)) {
                attrs += attr("encoding", "base64");
                text = Base64.getEncoder().encodeToString(utf16(text));
            }
            indent(sb, depth).append("<value").append(attrs).append('>');
            escape(sb, text, false);
            sb.append("</value>\n");
        } else if (v instanceof IDataCodable || v instanceof IData) {
            IData body = v instanceof IDataCodable ? ((IDataCodable) v).getIData() : (IData) v;
            if (v instanceof IDataCodable && cls != comp) attrs += attr("javaclass", cls.getName());
            int mark = openBody(sb, depth, "record", attrs);
            writePairs(sb, body, depth + 1);
            closeBody(sb, depth, "record", mark);
        } else if (v instanceof Object[] && !base(cls).isPrimitive()) {
            if (cls != comp) attrs += arrayAttrs(cls);
            int mark = openBody(sb, depth, "array", attrs);
            for (Object item : (Object[]) v) write(sb, depth + 1, "", item, cls.getComponentType());
            closeBody(sb, depth, "array", mark);
        } else if (v instanceof Serializable) {
            attrs += attr("javaclass", cls.getName());
            indent(sb, depth).append("<serialized").append(attrs).append('>')
                .append(Base64.getEncoder().encodeToString(CoderSupport.serialize(v))).append("</serialized>\n");
        } else {
            // neither codable nor serializable: kept as its text
            indent(sb, depth).append("<value").append(attrs).append('>');
            escape(sb, String.valueOf(v), false);
            sb.append("</value>\n");
        }
    }

    /** The innermost component of an array class, stopping at byte[] (a scalar here). */
    private static Class<?> base(Class<?> c) {
        while (c.isArray() && c != byte[].class) c = c.getComponentType();
        return c;
    }

    private static String arrayAttrs(Class<?> ac) {
        int dims = 0;
        for (Class<?> c = ac; c.isArray() && c != byte[].class; c = c.getComponentType()) dims++;
        Class<?> b = base(ac);
        String s;
        if (b == String.class) s = attr("type", "value");
        else if (SCALAR_NAMES.containsKey(b)) s = attr("type", SCALAR_NAMES.get(b));
        else if (IDataCodable.class.isAssignableFrom(b)) s = attr("type", "record") + attr("javaclass", b.getName());
        else if (IData.class.isAssignableFrom(b)) s = attr("type", "record");
        else if (b == Object.class) s = attr("type", "object");
        else s = attr("type", "object") + attr("javaclass", b.getName());
        return dims > 1 ? s + attr("depth", Integer.toString(dims)) : s;
    }

    /** The scalar type an untyped value has inside an array of component class comp. */
    private static String defaultType(Class<?> comp) {
        String s = comp == null ? null : SCALAR_NAMES.get(comp);
        return s == null ? "String" : s;
    }

    private static String scalarText(Object v) {
        if (v instanceof Date) return Instant.ofEpochMilli(((Date) v).getTime()).toString();
        if (v instanceof byte[]) return Base64.getEncoder().encodeToString((byte[]) v);
        return v.toString();
    }

    /** Writes an opening tag and returns the mark closeBody needs. */
    private static int openBody(StringBuilder sb, int depth, String tag, String attrs) {
        indent(sb, depth).append('<').append(tag).append(attrs).append(">\n");
        return sb.length();
    }

    /** Closes an element opened by openBody at mark; an element with nothing in it becomes an empty-element tag. */
    private static void closeBody(StringBuilder sb, int depth, String tag, int mark) {
        if (sb.length() == mark) {
            sb.setLength(mark - 2);
            sb.append("/>\n");
        } else {
            indent(sb, depth).append("</").append(tag).append(">\n");
        }
    }

    private static StringBuilder indent(StringBuilder sb, int depth) {
        for (int i = 0; i < depth; i++) sb.append("  ");
        return sb;
    }

    private static String attr(String name, String value) {
        StringBuilder sb = new StringBuilder(" ").append(name).append("=\"");
        escape(sb, value, true);
        return sb.append('"').toString();
    }

    private static void escape(StringBuilder sb, String s, boolean inAttr) {
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            switch (cp) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append(inAttr ? "&quot;" : "\""); break;
                case '\r': sb.append("&#13;"); break;
                case '\n': sb.append(inAttr ? "&#10;" : "\n"); break;
                case '\t': sb.append(inAttr ? "&#9;" : "\t"); break;
                default:
                    if (cp > 126) sb.append("&#").append(cp).append(';');
                    else sb.appendCodePoint(cp);
            }
        }
    }

    /** The chars as big-endian pairs of bytes (String.getBytes would replace unpaired surrogates). */
    private static byte[] utf16(String s) {
        byte[] b = new byte[s.length() * 2];
        for (int i = 0; i < s.length(); i++) {
            b[2 * i] = (byte) (s.charAt(i) >> 8);
            b[2 * i + 1] = (byte) s.charAt(i);
        }
        return b;
    }

    private static String utf16(byte[] b) {
        char[] cs = new char[b.length / 2];
        for (int i = 0; i < cs.length; i++) cs[i] = (char) ((b[2 * i] & 0xff) << 8 | (b[2 * i + 1] & 0xff));
        return new String(cs);
    }

    /** True when every character can stand in an XML 1.0 document. */
    private static boolean xmlSafe(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
                    i++;
                    continue;
                }
                return false;
            }
            if (c < 0x20 ? c != '\t' && c != '\n' && c != '\r' : Character.isLowSurrogate(c) || c > 0xFFFD) return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- reading

    public IData decode(InputStream is) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            f.setCoalescing(true);
            f.setIgnoringComments(true);
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) {
                }

                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }

                public void fatalError(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            doc = b.parse(is);
        } catch (SAXParseException e) {
            throw new IOException("XML error at line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage(), e);
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("XML error: " + e.getMessage(), e);
        }
        return readPairs(doc.getDocumentElement(), "");
    }

    private IData readPairs(Element e, String path) throws IOException {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        try {
            for (Element ch : children(e, path)) {
                String k = ch.hasAttribute("name") ? ch.getAttribute("name") : null;
                c.insertAfter(k, read(ch, null, path + "/" + (k == null ? ch.getTagName() : k)));
            }
        } finally {
            c.destroy();
        }
        return d;
    }

    /** Reads one element; comp is the component class of the enclosing array (null for a named pair). */
    private Object read(Element e, Class<?> comp, String path) throws IOException {
        String tag = e.getTagName();
        switch (tag) {
            case "null":
                return null;
            case "value": {
                String type = e.hasAttribute("type") ? e.getAttribute("type") : defaultType(comp);
                Class<?> c = SCALARS_LC.get(type.toLowerCase(Locale.ROOT));
                if (c == null) throw new IOException(path + ": unknown value type '" + type + "' (one of " + SCALARS.keySet() + ")");
                String text = e.getTextContent();
                if ("base64".equals(e.getAttribute("encoding"))) {
                    text = utf16(Base64.getMimeDecoder().decode(text));
                }
                try {
                    return parseScalar(c, text);
                } catch (RuntimeException x) {
                    throw new IOException(path + ": '" + text + "' is not a valid " + SCALAR_NAMES.get(c) + " (" + x.getMessage() + ")", x);
                }
            }
            case "record": {
                IData body = readPairs(e, path);
                String cls = e.getAttribute("javaclass");
                if (cls.isEmpty() && comp != null && IDataCodable.class.isAssignableFrom(comp)
                    && !comp.isInterface() && !Modifier.isAbstract(comp.getModifiers())) cls = comp.getName();
                if (cls.isEmpty()) return body;
                try {
                    return CoderSupport.newCodable(cls, body);
                } catch (IOException x) {
                    throw new IOException(path + ": " + x.getMessage(), x);
                }
            }
            case "array": {
                Class<?> ac = arrayClass(e, comp, path);
                List<Element> items = children(e, path);
                Object[] a = (Object[]) Array.newInstance(ac.getComponentType(), items.size());
                for (int i = 0; i < a.length; i++) {
                    Object item = read(items.get(i), ac.getComponentType(), path + "[" + i + "]");
                    try {
                        a[i] = item;
                    } catch (ArrayStoreException x) {
                        throw new IOException(path + "[" + i + "]: a " + item.getClass().getName()
                            + " cannot be an item of a " + ac.getComponentType().getName() + " array", x);
                    }
                }
                return a;
            }
            case "serialized":
                try {
                    return CoderSupport.deserialize(Base64.getMimeDecoder().decode(e.getTextContent()));
                } catch (IOException | IllegalArgumentException x) {
                    throw new IOException(path + ": " + x.getMessage(), x);
                }
            default:
                throw new IOException(path + ": unknown element <" + tag + "> (use value, record, array, null or serialized)");
        }
    }

    private static Class<?> arrayClass(Element e, Class<?> comp, String path) throws IOException {
        boolean bare = !e.hasAttribute("type") && !e.hasAttribute("javaclass") && !e.hasAttribute("depth");
        if (bare && comp != null && comp.isArray() && comp != byte[].class) return comp;
        String type = e.hasAttribute("type") ? e.getAttribute("type") : "value";
        String jc = e.getAttribute("javaclass");
        Class<?> b;
        if (type.equals("record") || type.equals("object")) {
            if (jc.isEmpty()) {
                b = type.equals("record") ? IData.class : Object.class;
            } else {
                try {
                    b = CoderSupport.loadClass(jc);
                } catch (ClassNotFoundException | LinkageError x) {
                    throw new IOException(path + ": cannot load array component class " + jc, x);
                }
            }
        } else {
            b = SCALARS_LC.get(type.toLowerCase(Locale.ROOT));
            if (b == null) throw new IOException(path + ": unknown array type '" + type + "' (value, record, object or one of " + SCALARS.keySet() + ")");
        }
        int dims;
        try {
            dims = e.hasAttribute("depth") ? Integer.parseInt(e.getAttribute("depth").trim()) : 1;
        } catch (NumberFormatException x) {
            throw new IOException(path + ": bad depth '" + e.getAttribute("depth") + "'", x);
        }
        if (dims < 1) throw new IOException(path + ": depth must be 1 or more");
        Class<?> ac = b;
        for (int i = 0; i < dims; i++) ac = ac.arrayType();
        return ac;
    }

    private static Object parseScalar(Class<?> c, String text) {
        if (c == String.class) return text;
        String t = text.trim();
        if (c == Boolean.class) {
            if (!t.equalsIgnoreCase("true") && !t.equalsIgnoreCase("false")) throw new IllegalArgumentException("true or false expected");
            return Boolean.valueOf(t);
        }
        if (c == Integer.class) return Integer.valueOf(t);
        if (c == Long.class) return Long.valueOf(t);
        if (c == Double.class) return Double.valueOf(t);
        if (c == Float.class) return Float.valueOf(t);
        if (c == Short.class) return Short.valueOf(t);
        if (c == Byte.class) return Byte.valueOf(t);
        if (c == BigDecimal.class) return new BigDecimal(t);
        if (c == BigInteger.class) return new BigInteger(t);
        if (c == byte[].class) return Base64.getMimeDecoder().decode(t);
        if (c == Character.class) {
            if (text.length() != 1) throw new IllegalArgumentException("exactly one character expected");
            return text.charAt(0);
        }
        return parseDate(t);
    }

    private static Date parseDate(String t) {
        try {
            return Date.from(Instant.parse(t));
        } catch (DateTimeParseException e) {
            // try the other forms
        }
        try {
            return Date.from(OffsetDateTime.parse(t).toInstant());
        } catch (DateTimeParseException e) {
            // try the other forms
        }
        try {
            return Date.from(LocalDateTime.parse(t).atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            // try the other forms
        }
        try {
            return Date.from(LocalDate.parse(t).atStartOfDay(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("ISO-8601 date expected, e.g. 2024-05-01T10:00:00Z");
        }
    }

    /** The element children of e; text other than white space is an error. */
    private static List<Element> children(Element e, String path) throws IOException {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) n);
            } else if ((n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                && !n.getNodeValue().trim().isEmpty()) {
                throw new IOException((path.isEmpty() ? "/" : path) + ": unexpected text '" + n.getNodeValue().trim()
                    + "' inside <" + e.getTagName() + "> (put text in a <value> element)");
            }
        }
        return list;
    }
}
