package com.wm.app.prt.util;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <code>IDataCodingUtil</code> is a utility class for encoding and decoding data
 * Java objects to IDatas. This utility specializes in encoding and decoding a
 * single Java Object, which IData wraps in a 'data' field. This class cannot be
 * instantiated.
 * 
 */
public final class IDataCodingUtil {
    
    /**
     * Field name under which the wrapped* methods place and look up the single wrapped object.
     */
    private static final String DATA_STR = "data";
    
    private IDataCodingUtil() {
        // do nothing
    }
    
    /**
     * Returns a new IDataBinCoder
     * 
     * @return new bin coder
     */
    public static IDataBinCoder getBinCoder() {
        return new IDataBinCoder();
    }
    
    /**
     * Returns a new IDataXmlCoder
     * 
     * @return new xml coder
     */
    public static IDataXMLCoder getXmlCoder() {
        return new IDataXMLCoder();
    }
    
    /**
     * Encode a Java Object as an IData within a given field name, and then use
     * the bin coder to serialize the result into a bin stream.
     * 
     * @param data Java data Object to wrap and encode as a bin stream
     * @return binary stream representation of IData wrapper
     * @exception com.wm.app.prt.ProcessException
     */
    public static byte[] wrappedBinEncode(Object data)
    throws ProcessException {
        // Wrap and unwrap must agree on DATA_STR; data encoded here is read back with
        // wrappedBinDecode.
        return binEncode(IDataFactory.create(new Object[][] { {DATA_STR, data} }));
    }
    
    /**
     * Use the bin coder to serialize the data IData into a bin stream.
     * 
     * @param data data IData to encode as a bin stream
     * @return binary stream representation of IData
     * @exception com.wm.app.prt.ProcessException
     */
    public static byte[] binEncode(IData data)
    throws ProcessException {
        IDataBinCoder coder = IDataCodingUtil.getBinCoder();
        byte[] returnData;
        
        // encode the document as a bin stream
        try {
            // IOException is turned into ProcessException carrying the input IData for the
            // message.
            returnData = coder.encodeToBytes(data);
        } catch (IOException e) {
            throw new ProcessException(e,
                    PRTExceptionConstants.EXC_IDATA_ENCODE, data);
        }
        
        return returnData;
    }
    
    /**
     * Use the bin coder to deserialize the bin stream into an IData and then
     * return the IData object within a specified field.
     * 
     * @param data binary stream representation of IData wrapper
     * @return decoded IData wrapper data Object
     * @exception com.wm.app.prt.ProcessException
     */
    public static Object wrappedBinDecode(byte[] data)
    throws ProcessException {
        // A null or empty array decodes to an empty IData, so the result here is then null rather
        // than an error.
        IDataCursor idataCursor = IDataCodingUtil.binDecode(data).getCursor();
        Object returnData = IDataUtil.get(idataCursor, DATA_STR);
        idataCursor.destroy();
        return returnData;
    }
    
    /**
     * Use the bin coder to deserialize the bin stream into an IData.
     * 
     * @param data byte array of binary data
     * @return decoded IData
     * @exception com.wm.app.prt.ProcessException
     */
    public static IData binDecode(byte[] data)
    throws ProcessException {
        // Null or empty input gives a new empty IData without calling the coder.
        if ((data == null) || (data.length == 0))
            return IDataFactory.create();
        
        IDataBinCoder coder = IDataCodingUtil.getBinCoder();
        IData returnData;
        
        // get the data in the form of a document...
        try {
            returnData = coder.decodeFromBytes(data);
        } catch (IOException e) {
            throw new ProcessException(e,
                    PRTExceptionConstants.EXC_IDATA_DECODE);
        }
        
        return returnData;
    }
    
    /**
     * Reads in a file of binary data and returns it as an IData
     * 
     * @param file name of file to be read
     * @return IData from file
     * @exception com.wm.app.prt.ProcessException
     */
    public static IData readBinFile(String file)
    throws ProcessException {
        IDataBinCoder coder = IDataCodingUtil.getBinCoder();
        IData returnData;
        
        // get the data in the form of a document...
        try {
            returnData = coder.readFromFile(new File(file));
        } catch (IOException e) {
            throw new ProcessException(e,
                    PRTExceptionConstants.EXC_IDATA_DECODE);
        }
        
        return returnData;
    }
    
    /**
     * Encodes the data into an IDataBin and then writes it to the file.
     * 
     * @param file name of file to write data to
     * @param data IData to be converted to an IDataBin file
     * @exception com.wm.app.prt.ProcessException
     */
    public static void writeBinFile(String file, IData data) 
    throws ProcessException {
        IDataBinCoder coder = IDataCodingUtil.getBinCoder();
        
        // create the file if needed
        try {
            // Overwrites any existing file. If encoding fails, the streams are left open; on
            // success closing fout after flushing bout writes everything.
            FileOutputStream fout = new FileOutputStream(file);
            BufferedOutputStream bout = new BufferedOutputStream(fout);
            coder.encode(bout, data);
            bout.flush();
            fout.close();
        } catch(IOException e) {
            throw new ProcessException(e,
                    PRTExceptionConstants.EXC_IDATA_ENCODE, data);
        }
    }
    
    /**
     * Encode a Java Object as an IData within a given field name, and then use
     * the xml coder to serialize the result into an xml document. Return the
     * document as a String.
     * 
     * @param data Java data Object to wrap and encode as a String
     * @return Xml String representation of IData wrapper
     * @exception com.wm.app.prt.ProcessException
     */
    public static String wrappedXmlEncode(Object data)
    throws ProcessException {
        return xmlEncode(IDataFactory.create(new Object[][] { {DATA_STR, data} }));
    }
    
    /**
     * Use the xml coder to serialize the data IData into an xml string.
     * 
     * @param data data IData to encode as a String
     * @return Xml String representation of IData
     * @exception com.wm.app.prt.ProcessException
     */
    public static String xmlEncode(IData data)
    throws ProcessException {
        IDataXMLCoder coder = IDataCodingUtil.getXmlCoder();
        String returnData;
        
        // put data into a byteArrayOuputStream because coder only encodes to
        // an output stream
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        
        // send the field back in the form of a Xml document...
        try {
            coder.encode(outputStream, data);
            // Converts with the platform default charset, as xmlDecode's getBytes does, so both
            // sides must run with the same default.
            returnData = outputStream.toString();
        } catch (IOException e) {
            throw new ProcessException(e,
                    PRTExceptionConstants.EXC_IDATA_ENCODE, data);
        }
        
        return returnData;
    }
    
    /**
     * Use the xml coder to deserialize the xml string into an IData and then
     * return the IData object within a specified field.
     * 
     * @param data xml String representation of IData wrapper
     * @return decoded IData wrapper data Object
     * @exception com.wm.app.prt.ProcessException
     */
    public static Object wrappedXmlDecode(String data)
    throws ProcessException {
        IDataCursor idataCursor = IDataCodingUtil.xmlDecode(data).getCursor();
        Object returnData = IDataUtil.get(idataCursor, DATA_STR);
        idataCursor.destroy();
        return returnData;
    }
    
    /**
     * Use the xml coder to deserialize the xml string into an IData.
     * 
     * @param data String of Xml data
     * @return decoded IData wrapper
     * @exception com.wm.app.prt.ProcessException
     */
    public static IData xmlDecode(String data)
    throws ProcessException {
        IDataXMLCoder coder = IDataCodingUtil.getXmlCoder();
        IData returnData;
        
        // get the data in the form of a document...
        try {
            // Throws NullPointerException on null input, unlike binDecode, which returns an empty
            // IData.
            returnData = coder.decodeFromBytes(data.getBytes());
        } catch (IOException e) {
            throw new ProcessException(e,
                    PRTExceptionConstants.EXC_IDATA_DECODE);
        }
        return returnData;
    }
    
    /**
     * Reads in a file of Xml data and returns it as an IData
     * 
     * @param file name of file to be read
     * @return IData from file
     * @exception com.wm.app.prt.ProcessException
     */
    public static IData readXmlFile(String file)
    throws ProcessException {
        IDataXMLCoder coder = IDataCodingUtil.getXmlCoder();
        IData returnData;
        
        // get the data in the form of a document...
        try {
            returnData = coder.readFromFile(new File(file));
        } catch (IOException e) {
            throw new ProcessException(e,
                    PRTExceptionConstants.EXC_IDATA_DECODE);
        }
        
        return returnData;
    }
    
    /**
     * Encodes the data into an Xml document and then writes the document to the
     * file.
     * 
     * @param file name of file to write data to
     * @param data IData to be converted into an Xml file
     * @exception com.wm.app.prt.ProcessException
     */
    public static void writeXmlFile(String file, IData data) 
    throws ProcessException {
        IDataXMLCoder coder = IDataCodingUtil.getXmlCoder();
        
        // create the file if needed
        try {
            // Overwrites any existing file; the streams are not closed when encoding throws.
            FileOutputStream fout = new FileOutputStream(file);
            BufferedOutputStream bout = new BufferedOutputStream(fout);
            coder.encode(bout, data);
            bout.flush();
            fout.close();
        } catch(IOException e) {
            throw new ProcessException(e,
                    PRTExceptionConstants.EXC_IDATA_ENCODE, data);
        }
    }
}
