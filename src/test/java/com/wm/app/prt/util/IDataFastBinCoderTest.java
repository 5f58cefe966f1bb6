/*
 * Round-trips IData through IDataFastBinCoder and compares the result. Plain values, arrays,
 * nested IData and codables come back equal. An array element whose class the decoder's class
 * loader refuses leaves the other elements intact, and an object stored under two keys decodes to
 * one shared instance. Encoding always uses a default coder; only the decoder varies, so a class
 * loader can be given to the decoder alone.
 */
package com.wm.app.prt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.wm.app.prt.model.LoggedElement;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ISMemDataImpl;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class IDataFastBinCoderTest {

    /** An IData class of its own, so an array of it has a component type the decoder must load. */
    public static class Doc extends ISMemDataImpl {
        public static IData create() {
            return new Doc();
        }
    }

    /** A Doc whose class the decoding side cannot load. */
    public static class OtherDoc extends Doc {
    }

    /**
     * Encodes to memory and decodes the bytes with the given decoder.
     */
    private static IData roundTrip(IData in, IDataFastBinCoder decoder) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new IDataFastBinCoder().encode(out, in);
        return decoder.decode(new ByteArrayInputStream(out.toByteArray()));
    }

    /** The XML form names every key, type and value, codables' fields included. */
    private static String xml(IData d) throws Exception {
        return new String(new IDataXMLCoder().encodeToBytes(d));
    }

    /**
     * Tags a document with n so elements can be told apart after decoding, and returns the same
     * instance so it can be used inline.
     */
    private static IData doc(IData d, int n) {
        IDataCursor c = d.getCursor();
        c.insertAfter("n", Integer.valueOf(n));
        c.destroy();
        return d;
    }

    @Test
    void encodesAndDecodesToAnEqualIData() throws Exception {
        // Covers non-ASCII and empty strings, a 3000-character string, each boxed primitive, two
        // kinds of date, an array holding a null, nested IData arrays, codables both singly and in
        // an array, and a null value.
        IData in = IDataFactory.create(new Object[][] {
            { "string", "Gr\u00fc\u00dfe" }, { "empty", "" }, { "long", "x".repeat(3000) },
            { "int", 42 }, { "longNumber", 1234567890123L }, { "double", 2.5d }, { "float", 1.5f },
            { "decimal", new BigDecimal("10.25") }, { "flag", Boolean.TRUE }, { "char", 'c' },
            { "date", new Date(1700000000123L) }, { "sqlDate", java.sql.Date.valueOf("2024-03-15") },
            { "strings", new String[] { "a", null, "c" } },
            { "nested", IDataFactory.create(new Object[][] { { "inner", "x" }, { "list", new IData[] { doc(IDataFactory.create(), 1) } } }) },
            { "codable", new LoggedElement("total", "sum", true) },
            { "codables", new LoggedElement[] { new LoggedElement("a", "first", false) } },
            { "none", null } });
        IData out = roundTrip(in, new IDataFastBinCoder());
        // The decoded objects are new instances, so matching XML text stands for equal content.
        assertEquals(xml(in), xml(out));
    }

    @Test
    void arrayRecoveryKeepsTheElementsBeforeAnUnloadableOne() throws Exception {
        IData in = IDataFactory.create(new Object[][] {
            { "docs", new Doc[] { (Doc) doc(new Doc(), 1), (Doc) doc(new Doc(), 2), (Doc) doc(new OtherDoc(), 3) } } });
        // Refuses only OtherDoc and delegates every other name to the test's own loader, so Doc
        // itself still loads.
        ClassLoader refusing = new ClassLoader(getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals(OtherDoc.class.getName()))
                    throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        // the third element comes back as a plain IData, so the array becomes an IData[]
        IData[] docs = (IData[]) IDataUtil.get(roundTrip(in, new IDataFastBinCoder(refusing)).getCursor(), "docs");
        // All three elements survive in order, with n equal to 1, 2 and 3, and the first still
        // decodes as a Doc.
        assertEquals(3, docs.length);
        for (int i = 0; i < 3; i++)
            assertEquals(Integer.valueOf(i + 1), IDataUtil.get(docs[i].getCursor(), "n"));
        assertInstanceOf(Doc.class, docs[0]);
    }

    @Test
    void aRepeatedObjectDecodesToOneSharedObject() throws Exception {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("k", "v");
        IData nested = IDataFactory.create(new Object[][] { { "s", "x" } });
        IData in = IDataFactory.create(new Object[][] { { "m1", map }, { "m2", map }, { "d1", nested }, { "d2", nested } });
        IDataCursor c = roundTrip(in, new IDataFastBinCoder()).getCursor();
        assertEquals(map, IDataUtil.get(c, "m1"));
        // Identity, not just equality: the second key decodes to the very same map instance.
        assertSame(IDataUtil.get(c, "m1"), IDataUtil.get(c, "m2"));
        // The same holds for an IData stored under two keys.
        assertSame(IDataUtil.get(c, "d1"), IDataUtil.get(c, "d2"));
    }
}
