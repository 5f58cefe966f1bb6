/* Stand-in for the forms product's converter: turns a form's XML data file into a document (IData) shaped by the document type's field map. */
package com.sag.eform;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The field map is the one the engine builds from the document type: the names on a field's path
 * run together ("order" + "items" = "orderitems") mapped to an empty value of the field's kind,
 * IData for a document, IData[] for a document list, String[] or Object[] for a list; plain
 * string fields are not in it. An element becomes a field of its name: a document when it has
 * child elements or attributes or the map says so (attributes as "@name" fields, its text as
 * "*body"), otherwise its text. Elements of one name that repeat, or that the map says are a
 * list, become an array. The root element is a field of the document when the map has its name,
 * else its attributes and children are the document's fields.
 */
public class FormConverter {
    /** Reads the stream to its end and closes it; the third argument is not used (the engine passes null). */
    public static IData eFormToDocument(InputStream in, Map<String, ?> fields, Object unused, String fileName) {
        Element root;
        try (InputStream s = in) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setExpandEntityReferences(false);
            root = f.newDocumentBuilder().parse(s).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("form " + fileName + " is not an XML data file: " + e.getMessage(), e);
        }
        Map<String, ?> kinds = fields == null ? Map.of() : fields;
        IData doc = IDataFactory.create();
        if (kinds.containsKey(root.getTagName())) {
            List<Element> one = new ArrayList<>();
            one.add(root);
            put(doc, root.getTagName(), one, "", kinds);
        } else {
            fill(doc, root, "", kinds);
        }
        return doc;
    }

    private static void fill(IData target, Element e, String key, Map<String, ?> kinds) {
        NamedNodeMap attrs = e.getAttributes();
        IDataCursor c = target.getCursor();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (!a.getName().startsWith("xmlns")) c.insertAfter("@" + a.getName(), a.getValue());
        }
        c.destroy();
        Map<String, List<Element>> children = new LinkedHashMap<>();
        StringBuilder text = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) children.computeIfAbsent(((Element) n).getTagName(), k -> new ArrayList<>()).add((Element) n);
            else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) text.append(n.getNodeValue());
        }
        if (!text.toString().isBlank()) {
            c = target.getCursor();
            c.last();
            c.insertAfter("*body", text.toString().trim());
            c.destroy();
        }
        for (Map.Entry<String, List<Element>> ch : children.entrySet()) put(target, ch.getKey(), ch.getValue(), key, kinds);
    }

    private static void put(IData target, String name, List<Element> elements, String parentKey, Map<String, ?> kinds) {
        String key = parentKey + name;
        Object kind = kinds.get(key);
        boolean records = kind instanceof IData || kind instanceof IData[];
        for (Element el : elements) records |= el.getAttributes().getLength() > 0 || hasChildElement(el);
        Object[] values = records ? new IData[elements.size()] : kind instanceof Object[] && !(kind instanceof String[]) ? new Object[elements.size()] : new String[elements.size()];
        for (int i = 0; i < values.length; i++) {
            Element el = elements.get(i);
            if (records) {
                IData d = IDataFactory.create();
                fill(d, el, key, kinds);
                values[i] = d;
            } else {
                values[i] = el.getTextContent();
            }
        }
        boolean array = values.length > 1 || (kind != null && kind.getClass().isArray());
        IDataCursor c = target.getCursor();
        c.last();
        c.insertAfter(name, array ? values : values[0]);
        c.destroy();
    }

    private static boolean hasChildElement(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) return true;
        return false;
    }
}
