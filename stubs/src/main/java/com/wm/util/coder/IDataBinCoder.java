/* Stand-in for the host's binary coder: a tagged DataOutputStream form of an IData that round-trips its values exactly. */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * Stream: int MAGIC, byte VERSION, then one tagged value (the IData). A tagged value is a tag byte
 * followed by its body: strings are an int length and UTF-16 chars; an IData is an int pair count
 * and, per pair, a nullable key string and a tagged value; a codable is its class name and its
 * IData; an array is its component class name, an int length and tagged items.
 */
public class IDataBinCoder extends IDataCoder {
    private static final int MAGIC = 0x57494442; // "WIDB"
    private static final int VERSION = 1;
    private static final int NULL = 0, STRING = 1, IDATA = 2, CODABLE = 3, ARRAY = 4, BOOLEAN = 5,
        INTEGER = 6, LONG = 7, DOUBLE = 8, FLOAT = 9, SHORT = 10, BYTE = 11, CHAR = 12, DATE = 13,
        BYTES = 14, BIGDECIMAL = 15, BIGINTEGER = 16, SERIALIZED = 17;

    public void encode(OutputStream os, IData data) throws IOException {
        DataOutputStream out = new DataOutputStream(os);
        out.writeInt(MAGIC);
        out.writeByte(VERSION);
        write(out, data);
        out.flush();
    }

    public IData decode(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        if (in.readInt() != MAGIC) throw new IOException("not an IDataBinCoder stream");
        int version = in.readUnsignedByte();
        if (version != VERSION) throw new IOException("IDataBinCoder stream version " + version + " is not supported");
        Object o = read(in);
        if (o != null && !(o instanceof IData)) throw new IOException("stream holds a " + o.getClass().getName() + ", not an IData");
        return (IData) o;
    }

    private void write(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            out.writeByte(NULL);
        } else if (v instanceof String) {
            out.writeByte(STRING);
            writeString(out, (String) v);
        } else if (v instanceof IDataCodable) {
            out.writeByte(CODABLE);
            writeString(out, v.getClass().getName());
            writeIData(out, ((IDataCodable) v).getIData());
        } else if (v instanceof IData) {
            out.writeByte(IDATA);
            writeIData(out, (IData) v);
        } else if (v instanceof Object[]) {
            Object[] a = (Object[]) v;
            out.writeByte(ARRAY);
            writeString(out, a.getClass().getComponentType().getName());
            out.writeInt(a.length);
            for (Object item : a) write(out, item);
        } else if (v.getClass() == Boolean.class) {
            out.writeByte(BOOLEAN);
            out.writeBoolean((Boolean) v);
        } else if (v.getClass() == Integer.class) {
            out.writeByte(INTEGER);
            out.writeInt((Integer) v);
        } else if (v.getClass() == Long.class) {
            out.writeByte(LONG);
            out.writeLong((Long) v);
        } else if (v.getClass() == Double.class) {
            out.writeByte(DOUBLE);
            out.writeDouble((Double) v);
        } else if (v.getClass() == Float.class) {
            out.writeByte(FLOAT);
            out.writeFloat((Float) v);
        } else if (v.getClass() == Short.class) {
            out.writeByte(SHORT);
            out.writeShort((Short) v);
        } else if (v.getClass() == Byte.class) {
            out.writeByte(BYTE);
            out.writeByte((Byte) v);
        } else if (v.getClass() == Character.class) {
            out.writeByte(CHAR);
            out.writeChar((Character) v);
        } else if (v.getClass() == Date.class) {
            out.writeByte(DATE);
            out.writeLong(((Date) v).getTime());
        } else if (v instanceof byte[]) {
            out.writeByte(BYTES);
            writeBytes(out, (byte[]) v);
        } else if (v.getClass() == BigDecimal.class) {
            out.writeByte(BIGDECIMAL);
            writeString(out, v.toString());
        } else if (v.getClass() == BigInteger.class) {
            out.writeByte(BIGINTEGER);
            writeString(out, v.toString());
        } else if (v instanceof Serializable) {
            out.writeByte(SERIALIZED);
            writeBytes(out, CoderSupport.serialize(v));
        } else {
            // not codable, not serializable: kept as its text
            out.writeByte(STRING);
            writeString(out, String.valueOf(v));
        }
    }

    private void writeIData(DataOutputStream out, IData d) throws IOException {
        if (d == null) d = IDataFactory.create();
        int n = 0;
        IDataCursor c = d.getCursor();
        while (c.next()) n++;
        c.destroy();
        out.writeInt(n);
        c = d.getCursor();
        for (int i = 0; i < n && c.next(); i++) {
            String k = c.getKey();
            out.writeBoolean(k != null);
            if (k != null) writeString(out, k);
            write(out, c.getValue());
        }
        c.destroy();
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeInt(s.length());
        out.writeChars(s);
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    private Object read(DataInputStream in) throws IOException {
        int tag = in.readUnsignedByte();
        switch (tag) {
            case NULL: return null;
            case STRING: return readString(in);
            case IDATA: return readIData(in);
            case CODABLE: {
                String cls = readString(in);
                return CoderSupport.newCodable(cls, readIData(in));
            }
            case ARRAY: {
                String comp = readString(in);
                int n = in.readInt();
                Object[] a;
                try {
                    a = (Object[]) Array.newInstance(CoderSupport.loadClass(comp), n);
                } catch (ClassNotFoundException e) {
                    throw new IOException("cannot load array component class " + comp, e);
                }
                for (int i = 0; i < n; i++) {
                    Object item = read(in);
                    try {
                        a[i] = item;
                    } catch (ArrayStoreException e) {
                        throw new IOException("item " + i + " of a " + comp + " array is a " + item.getClass().getName(), e);
                    }
                }
                return a;
            }
            case BOOLEAN: return in.readBoolean();
            case INTEGER: return in.readInt();
            case LONG: return in.readLong();
            case DOUBLE: return in.readDouble();
            case FLOAT: return in.readFloat();
            case SHORT: return in.readShort();
            case BYTE: return in.readByte();
            case CHAR: return in.readChar();
            case DATE: return new Date(in.readLong());
            case BYTES: return readBytes(in);
            case BIGDECIMAL: return new BigDecimal(readString(in));
            case BIGINTEGER: return new BigInteger(readString(in));
            case SERIALIZED: return CoderSupport.deserialize(readBytes(in));
            default: throw new IOException("unknown value tag " + tag + " in IDataBinCoder stream");
        }
    }

    private IData readIData(DataInputStream in) throws IOException {
        int n = in.readInt();
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        for (int i = 0; i < n; i++) {
            String k = in.readBoolean() ? readString(in) : null;
            c.insertAfter(k, read(in));
        }
        c.destroy();
        return d;
    }

    private static String readString(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("bad string length " + n);
        char[] cs = new char[n];
        for (int i = 0; i < n; i++) cs[i] = in.readChar();
        return new String(cs);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("bad byte length " + n);
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }
}
