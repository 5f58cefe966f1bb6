/* Stand-in helper for the host's coders: class loading, IDataCodable rebuilding and Java serialization shared by the XML and binary coders. */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.codec.CodecObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;

final class CoderSupport {
    private CoderSupport() {
    }

    /** Loads a class (array names too) through the thread's context loader, then through the coder's own loader. */
    static Class<?> loadClass(String name) throws ClassNotFoundException {
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        if (ctx != null) {
            try {
                return Class.forName(name, false, ctx);
            } catch (ClassNotFoundException e) {
                // fall through to the coder's loader
            }
        }
        return Class.forName(name, false, CoderSupport.class.getClassLoader());
    }

    /** Builds an IDataCodable of the named class through its no-argument constructor and gives it the data. */
    static IDataCodable newCodable(String className, IData data) throws IOException {
        Object o;
        try {
            Constructor<?> ctor = loadClass(className).getDeclaredConstructor();
            ctor.setAccessible(true);
            o = ctor.newInstance();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            throw new IOException("cannot create " + className + " through its no-argument constructor: " + e, e);
        }
        if (!(o instanceof IDataCodable)) throw new IOException(className + " is not an IDataCodable");
        ((IDataCodable) o).setIData(data == null ? IDataFactory.create() : data);
        return (IDataCodable) o;
    }

    static byte[] serialize(Object o) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(o);
        }
        return bos.toByteArray();
    }

    static Object deserialize(byte[] bytes) throws IOException {
        try (CodecObjectInputStream in = new CodecObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("cannot read a serialized object: " + e, e);
        }
    }
}
