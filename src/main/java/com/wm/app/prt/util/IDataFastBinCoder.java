/*
 * Serializes an IData tree and the values it holds into a tagged binary stream and rebuilds it on
 * the other side. Every value starts with a header byte: its low six bits give a type code, and
 * its top bit says whether the length that follows is one byte or a four-byte big-endian int.
 * _encode picks the code by testing the value against a fixed sequence of types and recurses into
 * children; _decode switches on the code and recurses the same way. encode and decode are the
 * entry points: each resets the object-id state, handles the leading version integer, then passes
 * the root to _encode or _decode. When object ids are on, both sides number values in visiting
 * order, so a value already recorded in objIn is sent as a DT_OBJREF that carries its number.
 */
package com.wm.app.prt.util;

import com.entrust.toolkit.security.provider.Entrust;
import com.wm.data.BasicIDataCodable;
import com.wm.data.BasicIDataPortable;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataDeserializable;
import com.wm.data.IDataPortable;
import com.wm.data.ISMemDataImpl;
import com.wm.util.ArrayUtils;
import com.wm.util.JournalLogger;
import com.wm.util.List;
import com.wm.util.LocalizedIOException;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.codec.CodecObjectInputStream;
import com.wm.util.coder.Codable;
import com.wm.util.coder.DefaultReferenceManager;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.ReferenceManager;
import com.wm.util.coder.RemoteReferenceCodable;
import com.wm.util.coder.StringCodable;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.coder.resources.CoderExceptionBundle;

import iaik.security.provider.IAIK;
import iaik.utils.Util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.Security;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
* IDataFastBinCoder is an optimized encoder/decoder for IDatas. It will
* serialize IData and IData Codables into a compact binary format. Other
* object types may be encoded (or decoded), but there is no guarantee that
* the resulting native object will be the same.
*/
public class IDataFastBinCoder extends IDataCoder
{
  static final boolean debug = false;

  /**
   * Formats every java.util.Date except java.sql.Date when encoding, and is the first parser tried
   * when decoding one; _fdfOld is only used when that parse throws ParseException.
   */
  private static ThreadLocalDateFormatAccess _fdf = new ThreadLocalDateFormatAccess();
  private static ThreadLocalDateFormatAccess _fdfOld = new ThreadLocalDateFormatAccess();

  /**
   * The stream version is the first item of every encoded stream. Only versions at or below
   * VERSION_3_5 are accepted by decode, and VERSION_4_0 only changes how IData entries are framed.
   */
  public final static int VERSION_4_0=2;
  public final static int VERSION_3_5=1;
  private final static int VERSION_WRITE_DT_IDATA_ENTRY=VERSION_4_0;

  /**
   * VERSION is the stream version (release specific)
   */
  static final int VERSION = VERSION_3_5;
  /**
   * Initial capacity of the decode-side object table objOut.
   */
  static final int INIT_HASH = 113;

  /**
   * ENCODE and DECODE are constants used by private encode and decode methods
   * to indicate operations to perform
   */
  static final int ENCODE = 1;
  static final int DECODE = 2;

  /**
   * ctype is the content type for this encoding protocol
   */
  static final String ctype = "application/x-wmidatabin";

  /**
   * LONG_DATA indicates the an int will used for the datatype length LONG_DATA
   * is OR'ed with the datatype value otherwise only an unsigned byte is used.
   */
  static final int LONG_DATA = 128;

  /*
   * public static constants for data types
   */
  public static final int DT_OBJREF      = 0;
  /**
   * Type codes must fit the low six bits (mask 0x3f) of the header byte. For DT_OBJREF the length
   * field carries the object id rather than a size.
   */
  public static final int DT_UNKNOWN     = 1;
  public static final int DT_NULL        = 2;
  public static final int DT_BYTE_ARRAY  = 3;
  public static final int DT_STRING      = 4;
  public static final int DT_IDATA       = 5;
  public static final int DT_LIST        = 6;
  public static final int DT_TABLE       = 7;
  public static final int DT_HASH        = 8;
  public static final int DT_VECTOR      = 9;
  public static final int DT_ARRAY       = 10;
  public static final int DT_INTEGER     = 11;
  public static final int DT_FLOAT       = 12;
  public static final int DT_AS_STRING   = 13;
  public static final int DT_CODABLE     = 14;
  public static final int DT_REMOTE_REF  = 15;
  public static final int DT_JAVA_SER    = 16;
  public static final int DT_RREF_TABLE  = 17;
  public static final int DT_IDATCODABLE = 18;
  public static final int DT_IDATA_ENTRY = 19;
  public static final int DT_IDATAPORTABLE = 20;
  public static final int DT_CHAR  = 21;
  
  /**
   * Written as the element type of remote-reference arrays; on decode this name makes the array a
   * plain Object[], because the elements come back as whatever the reference manager maps their
   * keys to.
   */
  public static final String TYPE_REMOTE_REF = "com.wm.util.RemoteReference";
  
  /*
   * public constants
   */
  public static final String NUMBER_NAN="NaN";
  /**
   * These match the text that Float.toString and Double.toString produce for the special values,
   * so the decoder can turn them back without numeric parsing.
   */
  public static final String NUMBER_NEGATIVE_INFINITY="-Infinity";
  public static final String NUMBER_POSITIVE_INFINITY="Infinity";
  
  /**
   * Chooses the IData entry framing in both _encode and _decode: at VERSION_4_0 or above each
   * entry gets its own DT_IDATA_ENTRY header and the map ends with a bare DT_NULL header.
   */
  private int version;

  /**
   * gEncodeUnkAsStr indicates if unknown object types are encoded as their
   * class names. Note, that if this switch is off, decode(encode(obj)) == null
   * for unknown object types. Default is ON.
   */
  private boolean gEncodeUnkAsStr;

  /**
   * gRefMgr is a reference manager instance of the session. Reference to
   * remote objects are managed via this reference manager
   */
  private ReferenceManager gRefMgr;

  // This is used to keep track of IDataCodables/Data/etc. within stream
  private transient volatile IDataCoderHash objIn;
  /**
   * objOut maps decode-side object ids to rebuilt values by index, and nextOID is the counter that
   * hands out ids on both sides. Together with objIn, objArray, chunk and data, these hold
   * per-call state, so calls on one instance must not overlap.
   */
  private transient volatile Vector objOut;
  private int nextOID;
  /**
   * Static, so setClassLoader affects every coder instance; it is used both by loadClass and by
   * the Java-serialization input stream.
   */
  private static ClassLoader cloader = null;

  /**
   * Scratch buffer reused across decodes to collect alternating keys and values for
   * IDataDeserializable targets; setObjArrayEntry grows it by doubling.
   */
  private Object[] objArray = new Object[128];

  // allow the setting of a priority class loader
  private ClassLoader priorityClassLoader;
  
  /*
   * Default to true
   */
  private boolean supportJavaSerializable  =  true;
  
  private boolean supportObjID=true;
  /**
   * Maps class names to the names written in their place by getEquiv, so the decoder instantiates
   * the mapped class instead.
   */
  static ConcurrentMap equiv = new ConcurrentHashMap(10);

  static {
    equiv.put("com.wm.app.b2b.services.CValues", "com.wm.data.BasicData");
    
    equiv.put("com.wm.adapter.sap.idoc.IDocSegment ", "com.wm.adapter.sap.idoc.IDataSegment");
    equiv.put("com.wm.adapter.sap.idoc.IDocDocument", "com.wm.adapter.sap.idoc.IDataDocument");
    equiv.put(" com.wm.adapter.sap.idoc.IDocDocumentList", "com.wm.adapter.sap.idoc.IDataDocumentList");
    
    // Registers each of the two security providers only when a provider with its name is not
    // already installed, so loading the class twice does not add duplicates.
    if (null == Security.getProvider(new Entrust().getName())) {
      Security.addProvider(new Entrust());
    }
    if (null == Security.getProvider(new IAIK().getName())) {
     Security.addProvider(new IAIK());
    }
    Util.setEncoding("ISO8859_1");
  }
 
  /**
   * Returns the mapped name when one is registered and the input name otherwise.
   */
  private static String getEquiv(String cname) {
    String other = (String) equiv.get(cname);
    return (other != null) ? other : cname;
  }

  /**
   * IDataFastBinCoder constructor.
   */
  public IDataFastBinCoder()
  {
    this(new DefaultReferenceManager());
  }

  /**
   * IDataFastBinCoder constructor.
   * 
   * @param rm
   *          reference manager
   */
  public IDataFastBinCoder(ClassLoader thePriorityClassLoader, ReferenceManager rm)
  {
    this(rm);
    setPriorityClassLoader(thePriorityClassLoader);
  }

  /**
   * IDataFastBinCoder constructor.
   */
  public IDataFastBinCoder(ClassLoader thePriorityClassLoader)
  {
    this(thePriorityClassLoader, new DefaultReferenceManager());
  }


  /**
   * Every other constructor ends here. Unknown types are encoded as class names by default, and
   * the version starts at the highest supported value, VERSION_3_5.
   */
  public IDataFastBinCoder(ReferenceManager rm)
  {
    this.gRefMgr = rm;
    this.gEncodeUnkAsStr = true;
    setVersion(IDataFastBinCoder.getHighestVersionSupported());
  }

  /**
   * gets the version
   * @return
   */
  public int getVersion() {
    return version;
  }
  
  /**
   * decode rejects any stream whose leading version is larger than this value.
   */
  public static int getHighestVersionSupported(){
    
    return VERSION_3_5;
  }
  
  /**
   * sets the version, please do not call this method unless you know the
   * implications of doing this
   */
  public void setVersion(int version) {
    this.version = version;
  }

  /**
   * Indicates whether Serializable objects are encoded with Java serialization.
   */
  public boolean getSupportJavaSerializable() {
    return supportJavaSerializable;
  }

  /**
   * Controls whether Serializable objects are encoded with Java serialization.
   */
  public void setSupportJavaSerializable(boolean support) {
    supportJavaSerializable = support;
  }
  
  /**
   * Turns the use of Object Ids on/off.  The default is that is is on.  
   */
  public boolean getUseOIDs() {
    return supportObjID;
  }

  /**
   * Turns the use of Object Ids on/off.  The default is that is is on.  
   */
  public void setUseOIDs(boolean support) {
    supportObjID = support;
  }


  /**
   * Return the content type of the bin coder. In this case, it's the string
   * "application/x-wmidatabin".
   */
  public String getContentType()
  {
    return ctype;
  }

  /**
   * Indicates if unknown object types are encoded as their class names
   */
  public boolean getEncodeUnkAsString()
  {
    return this.gEncodeUnkAsStr;
  }

  /**
   * Allows unknown object types to be encoded as their class names
   */
  public void setEncodeUnkAsString(boolean bVal) {
    this.gEncodeUnkAsStr = bVal;
  }

  /**
   * encode writes to the output stream os an encoding of the IData object value
   * 
   * @param os
   *          the output stream
   * @param value
   *          the object to be encoded
   * @see IData
   */
  public void encode(OutputStream os, IData value) throws IOException,
      InvalidDatatypeException
  {
    //Only set up the hash during encoding
    if ( supportObjID )  {      
      // A fresh hash per call means object references never span two encoded streams; id 0 goes to
      // the version integer written next.
      objIn = new IDataCoderHash();
      nextOID = 0;
    }
    //now write the data
    _encode(os, getVersion());
    // The version is written as a DT_INTEGER, so with version 1 the stream begins with the bytes
    // 11, 4, 0, 0, 0, 1 before the root value.
    _encode(os, value);
    os.flush();
  }

  /**
   * Decode the inputstream and return the IData object
   * 
   * @param is
   *          the input stream
   * @return the IData object decoded from the stream
   */
  public IData decode(InputStream is) throws IOException,
      InvalidDatatypeException
  {
    //Only set up the hash during the decoding 
    if ( supportObjID )  {
      objOut = new Vector(INIT_HASH);
      nextOID = 0;
    }
    //now read the data as an object
    Object o;
    

    // A stream that starts with DT_NULL yields null here and leaves the coder's current version
    // unchanged.
    Integer ver = (Integer) _decode(is);
    if (ver != null)
      setVersion(ver.intValue());
    // Streams from a newer format are refused with a localized IOException that carries the
    // version read, rather than being parsed with the wrong entry framing.
    if (getVersion() <= VERSION_3_5)
      o = _decode(is);
    else
      throw new LocalizedIOException("com.wm.util.coder.resources.CoderExceptionBundle",
                                         CoderExceptionBundle.IDATABINCODER_DECODE_IO,
                                         ArrayUtils.ary("", Integer.toString(version)),
                                         CoderExceptionBundle.class.getClassLoader());
    

    // The root value must decode to an IData or this cast throws ClassCastException.
    return (IData) o;
  }

  /**
   * Lengths up to 255 take one byte; longer ones set LONG_DATA and take four. For example, a
   * 300-character string gives header byte 4|128 = 132, followed by 0, 0, 1, 44, while a
   * 5-character string gives just 4, 5.
   */
  public void writeHeader(OutputStream os, int datalen, int dtype) throws
      IOException
  {
    if (datalen > 255)
    {
      os.write(dtype | LONG_DATA);
      writeInt(os, datalen);
    }
    else
    {
      os.write(dtype); // DataType
      os.write(datalen); // DataLength
    }
  }

  /**
   * Big-endian, high byte first; OutputStream.write keeps only the low eight bits of each
   * argument, and the masks make that explicit.
   */
  public void writeInt(OutputStream os, int iv) throws IOException
  {
    os.write((iv >> 24) & 0xff);
    os.write((iv >> 16) & 0xff);
    os.write((iv >> 8) & 0xff);
    os.write(iv & 0xff);
  }

  /**
   * Writes each char as two big-endian bytes, batching 1024 chars per 2048-byte write. For 2500
   * chars: loops = 2 full batches (2048 chars), then remain = (2500 % 1024) * 2 = 904 bytes for
   * the last 452 chars.
   */
  public void writeCharArray( OutputStream os, char[] c ) throws IOException
  {    
    byte[] temp  =  new byte[2048];
    int    len   =  c.length;
    int    loops =  len / 1024;
    int    remain =  (len % 1024) * 2;         
    int cOff = 0, i = 0, loopCnt = 0;
     
    for (loopCnt = 0 ; loopCnt < loops; loopCnt++ ) {    
      // i advances by two per char, so cOff advances by exactly 1024 per batch.
      for ( i = 0; i < 2048; ) {
        temp[i] = (byte) (((c[cOff])>>8)&0xff);
        temp[i+1] = (byte) ((c[cOff])&0xff);
        i+=2;
        cOff++;
      }
      os.write(temp);
    }
    for ( i = 0; i < remain; ) {
      temp[i] = (byte) (((c[cOff])>>8)&0xff);
      temp[i+1] = (byte) ((c[cOff])&0xff);
      i+=2;
      cOff++;
    }
    os.write(temp,0,remain);   
  }
  

  /**
   * encode is an internal utility function for encoding an object to an
   * OutputStream.
   * 
   * @params os is the stream to write the encoded object to
   * @params value is the object to be encoded
   */
  public void _encode(OutputStream os, Object value) throws IOException
  {
    // The id is taken before any check, so a null or a back-reference still consumes a number;
    // _decode does the same with its own counter, keeping the two numberings aligned.
    int id;
    if ( supportObjID )  {
      id = nextOID++;
      if ( value == null ) {
        writeHeader(os, 0,  DT_NULL );
        return;
      }
      // A non-negative id means objIn has already recorded this value, so only its number is
      // written and the value is not encoded again.
      int oid = objIn.get(value);
      if (oid >= 0) {
        writeHeader(os, oid,  DT_OBJREF );
        return;
      }
      objIn.put(value, id);
    }

    // Wrapper types are unwrapped before dispatch, so they travel as their Values or String
    // content and decode as that content, not as the wrapper class.
    if (value instanceof ValuesCodable) {
      value = ((ValuesCodable) value).getValues();
    } else if (value instanceof StringCodable) {
      value = ((StringCodable) value).getValue();
    }

    if (value == null) {
      writeHeader(os, 0, DT_NULL);
    } else if (value instanceof RemoteReferenceCodable) {
      // Only the key string enters the stream; the object itself is kept in this coder's reference
      // manager under that key. The decoder returns whatever its own reference manager maps the
      // key to.
      writeHeader(os, 1,  DT_REMOTE_REF);

      String key = ((RemoteReferenceCodable) value).getValue();
      gRefMgr.put(key, (Object) value);
      _encode(os, key);
    } else if (value instanceof String) {
      // Strings are written as UTF-16 code units, two bytes each, with the char count as the
      // header length; below 2048 chars the bytes are written one at a time, and longer ones are
      // batched by writeCharArray.
      String strTmp = (String) value;
      int len = strTmp.length();
      char [] c = new char[len];
      strTmp.getChars(0, len, c, 0);
      writeHeader(os, len,  DT_STRING );
      if (len < 2048) {
        for (int i = 0; i < len; i++) {
          os.write((((int)c[i])>>8)&0x0ff);
          os.write(((int)c[i])&0x0ff);
        }
      } else {
        writeCharArray(os,c);
      }
    } else if ((value instanceof IDataCodable) && !(value instanceof Table)) {
      // The header is followed by the class name and then the backing IData, so on decode the
      // backing data is rebuilt before the codable is instantiated around it. Table is excluded
      // here and in the next branch so it reaches its own branch below.
      writeHeader(os,1,DT_IDATCODABLE);
      _encode(os,getEquiv(value.getClass().getName())); 
      // Write the backing IData Value
      _encode(os, ((IDataCodable) value).getIData());    
    } else if ((value instanceof IDataPortable) && !(value instanceof Table)) {
      writeHeader(os,1,DT_IDATAPORTABLE);
      _encode(os,getEquiv(value.getClass().getName())); 
      // Write the backing IData Value
      _encode(os, ((IDataPortable) value).getAsData());    
      
    } else if (value instanceof IData) {
      // The class name is written first so the decoder can call that class's static create method.
      // In VERSION_3_5 the entries are key/value pairs ending with an encoded null, and entries
      // with a null key are skipped.
      IDataCursor c = ((IData) value).getCursor();
      writeHeader(os, 1, DT_IDATA);
      _encode(os, getEquiv(value.getClass().getName())); // Write the namespace
      // qualified class
      while (c.next()) {
        if ( getVersion() >= VERSION_4_0 ) {
          writeHeader(os, 1, DT_IDATA_ENTRY);
        }      
        Object k = c.getKey();
        if (k == null)
          continue;
        _encode(os, k);
        _encode(os, c.getValue());
      }
      c.destroy();
      // At VERSION_4_0 the terminator is a raw DT_NULL header that bypasses _encode and consumes
      // no object id; otherwise it is an encoded null, which does consume one.
      if ( getVersion() >= VERSION_4_0 ) {
        writeHeader(os, 0, DT_NULL);
      } else {
        _encode(os, null);
      }
    } else if (value instanceof Table) {
      Table t = (Table) value;
      // The header length holds the row count, but the decoder ignores it and rebuilds the Table
      // from the four encoded values written in this order: name, cols, sizes, rows.
      writeHeader(os, t.getRowCount(),  DT_TABLE );
      // name
      _encode(os, t.getValue("name"));
      // cols
      _encode(os, t.getValue("cols"));
      // sizes
      _encode(os, t.getValue("sizes"));
      // rows
      _encode(os, t.getValue("rows"));
    } else if (value instanceof List) {
      List v = (List) value;
      int vSize = v.size();
      writeHeader(os, vSize,  DT_LIST );
      for (int i = 0; i < vSize; i++)
        _encode(os, v.elementAt(i));
    } else if (value.getClass() == Hashtable.class) {
      // Compared by exact class, so subclasses of Hashtable or Vector skip these branches and fall
      // through to later ones, such as Java serialization.
      Hashtable v = (Hashtable) value;
      writeHeader(os, v.size(),  DT_HASH );
      for (Enumeration e = v.keys(); e.hasMoreElements();) {
        Object k = e.nextElement();
        _encode(os, k);
        _encode(os, v.get(k));
      }
    } else if (value.getClass() == Vector.class) {
      // Elements are written in index order after a header holding the element count.
      Vector v = (Vector) value;
      int vSize = v.size();
      writeHeader(os, vSize,  DT_VECTOR );
      for (int i = 0; i < vSize; i++)
        _encode(os, v.elementAt(i));
    } else if (value instanceof byte[]) {
      byte[] b = (byte[]) value;
      writeHeader(os, b.length,  DT_BYTE_ARRAY );
      os.write(b);
    } else if (value instanceof RemoteReferenceCodable[][]) {
      // just send through all the remote references like an array
      RemoteReferenceCodable[][] o = (RemoteReferenceCodable[][]) value;
      // The header holds the row count and an extra int holds the width taken from row 0, which is
      // applied to every row. Each cell is written as its remote-reference key, or as null for an
      // empty cell.
      writeHeader(os,o.length,DT_RREF_TABLE);
      writeInt(os, o[0].length);
      for( int i=0; i<o.length; i++ ) {
        for( int j=0; j<o[0].length; j++ ) {
          String key;
          if (o[i][j]!=null)
          {
            key = o[i][j].getValue();
            gRefMgr.put(key, (Object) o[i][j]);
          }
          else
            key=null;
          _encode(os, key);
        }
      }
      
    } else if (value instanceof Object[]) {
      // Must come after the two-dimensional remote-reference check, since that array is also an
      // Object[]. The element type written reflects what the elements turn into once _encode
      // unwraps them: Values for ValuesCodable and String for StringCodable.
      Object[] o = (Object[]) value;
      writeHeader(os, o.length,  DT_ARRAY );
      Class atype = o.getClass().getComponentType();
      // write out the class name of the array's elements
      if ( o instanceof RemoteReferenceCodable[])
        _encode(os, TYPE_REMOTE_REF);  // DT_REMOTE_REF
      else if ( o instanceof ValuesCodable[] || o instanceof Values[] )
        _encode(os, "com.wm.util.Values");
      else if ( o instanceof StringCodable[] )
        _encode(os, "java.lang.String");
      else 
        _encode(os, getEquiv(atype.getName()));
      for (int i = 0; i < o.length; i++) {
        _encode(os, o[i]);
      }
    } else if (value instanceof Integer) {
      // Fixed layout: header 11, 4, then four big-endian bytes, so -1 becomes ff ff ff ff.
      int iv = ((Integer) value).intValue();
      writeHeader(os, 4,  DT_INTEGER );
      writeInt(os, iv);
    } else if (value instanceof Float) {
      // Floats travel as their toString text and are parsed back, with NaN and the infinities
      // handled through the NUMBER_ constants.
      String fv = value.toString();
      writeHeader(os, 1,  DT_FLOAT );
      _encode(os, fv);
    } else if (value instanceof Character) {
      // Sent as a one-character string; the decoder returns its first char boxed as a Character.
      String ch = value.toString();
      writeHeader(os, 1,  DT_CHAR );
      _encode(os,ch);
    }  else if (value instanceof Codable) {
      Codable code = (Codable) value;
      // The header length holds the key count, followed by the class name and the key/value pairs;
      // the decoder reads exactly that many pairs.
      String[] vk = code.getValueKeys();
      // We need to write out first the dtype, then number of keys, then
      // followed by each key & value
      writeHeader(os,vk.length,DT_CODABLE);
      _encode(os,getEquiv(value.getClass().getName()));
      for( int i=0; i<vk.length; i++ ) {
        _encode(os,vk[i]);
        _encode(os,code.getValue(vk[i]));
      }
    } else if ((value instanceof Number) || (value instanceof Boolean)
               || (value instanceof Date)
               && !((value.getClass() == Time.class) || (value.getClass() == Timestamp.class))) {
      // Because && binds tighter than ||, the Time and Timestamp exclusion applies only to Date
      // values. Those two classes therefore fall through to Java serialization, or to the
      // unknown-type branch. Numbers, Booleans and other Dates go out as a class name plus text.
      Class c = value.getClass();
      writeHeader(os, 1,  DT_AS_STRING );
      _encode(os, c.getName()); // need full name for proper name spacing
      if (value instanceof Date && c != java.sql.Date.class) {
        // java.util.Date and its other subclasses go through the thread-local formatter;
        // java.sql.Date uses toString, which the decoder reads back with java.sql.Date.valueOf.
        String dateString = _fdf.format((Date) value);
        _encode(os, dateString);

      } else {

        // all other Datatypes that are Numerics, Booleans and the java.sql.Date
        // get converted to a string representation and 
        // resolved when the string is is read.        
        
        String valueString = value.toString();
        _encode(os, valueString);

      }
    } else if (supportJavaSerializable && value instanceof Serializable ) {
      // The serialized bytes follow the header directly, with no length prefix, so the decoder
      // relies on the object stream to find the end.
      writeHeader(os,1,DT_JAVA_SER);
      doJavaSerializationEncode(os,value);
    } else if (gEncodeUnkAsStr) {
      // Only the class name is sent, so decoding yields that name as a String rather than the
      // object; with this switch off the value becomes null.
      writeHeader(os, 1,  DT_UNKNOWN );
      Class c = value.getClass();
      _encode(os, c.getName()); // need full name for proper name spacing
    } else
      writeHeader(os, 0,  DT_NULL );
  }
  
  protected void doJavaSerializationEncode(OutputStream os, Object object) throws IOException {
    // A new ObjectOutputStream per value, so each serialized value carries its own stream header,
    // matching the new input stream that doJavaSerializationDecode opens per value.
    ObjectOutputStream oos = new ObjectOutputStream(os);
    oos.writeObject(object);
  }
  
  public final int nextByte(InputStream is) throws IOException
  {    
    // Turns end of stream into EOFException, so callers never see -1 from this method.
    int i = is.read();
    if (i < 0) throw new EOFException();
      return i;
  }

  public int readInt(InputStream is) throws IOException
  {    
    // Java evaluates the operands left to right, so the first byte read lands in the top eight
    // bits; the bytes 0, 0, 1, 44 give 300.
    return nextByte(is) << 24 | nextByte(is) << 16 | nextByte(is) << 8
        | nextByte(is);
  }
  
  
  /**
   * Per-instance buffers reused by readString; chunk bounds each read to 4096 bytes.
   */
  private byte[] chunk = new byte[4096];
  private char[] data = null; 
  private static final int CHUNK_SIZE = 4096;
  private String readString(InputStream is, int length) throws IOException
  {    
    if (length < 0) {
      return null;
    }
    if (length == 0) {
      return "";
    }

    // A negative length yields null and zero yields an empty string before this allocation;
    // otherwise the char count comes from the header.
    data = new char[length];
   
    int offset    = 0;
    int chunkSize = CHUNK_SIZE;
    int remaining = length * 2;
    int read;
    boolean hiByte = true;
    
    int b1 = 0, b2 = 0;
    
    // Reads 2 * length bytes in chunks of up to 4096. A length of 3000 chars means 6000 bytes,
    // read as 4096 and then 1904, or in more pieces if read returns short counts.
    while (remaining > 0)    
    {
      if (remaining < chunkSize) {
        chunkSize = remaining;
      }
      
      read = is.read(chunk, 0, chunkSize);
      if (read < 0) {
        throw new EOFException();
      }
      
      for (int i=0;i<read;i++) {
        // hiByte persists across chunks, so a char whose two bytes are split by a short read is
        // still joined correctly.
        if (hiByte) {
          b1 = chunk[i] & 0xff;
        } else {
          b2 = chunk[i] & 0xff;
          data[offset] = (char)((b1 << 8) | b2);
          offset++;
        }        
        hiByte = !hiByte;
      }
      remaining -= read;
    }  
    return String.valueOf(data);
 
  }

  /**
   * decode reads from the input stream and returns the decoded object
   * 
   * @param is
   *          input stream to be decoded
   * @return The decoded object
   * @see IData
   */
  public Object _decode(InputStream is) throws IOException
  {
    // Every call takes an id, including nulls and back-references, mirroring the numbering in
    // _encode so that DT_OBJREF numbers point to the same values.
    int id = nextOID++;
    Object ret;
    int length;
    int dtype;

    int hdrByte = nextByte(is);
    if ( hdrByte == -1 )
      return null;
    // LONG_DATA is tested on the raw byte, while the type code comes from the low six bits.
    dtype = hdrByte & 0x3f;
    if ((hdrByte & LONG_DATA ) > 0) {
      length = readInt(is);
    } else {
      length = nextByte(is);
    }
    switch (dtype) {
      case DT_IDATA:
        // The IData class is made by its static no-argument create method. Any failure, including
        // a class that cannot be loaded, is logged and replaced by an ISMemDataImpl, so the
        // entries are still read.
        String classname = (String) _decode(is);
        Class[] parmTypes = {};
        Object[] initArgs = {};
        IData data;
        try {
          Class clazz = loadClass(classname);
          Method meth = clazz.getMethod("create", parmTypes);
          data = (IData) meth.invoke(null, initArgs);
        } catch (Throwable e) {
          String[] parms = {classname, "ISMemDataImpl", e.toString()};
          JournalLogger.log(1, 76, 8, parms);
          data = ISMemDataImpl.create();
        }
        if (data instanceof IDataDeserializable) {
          // Stores keys at even slots and values at odd slots; i is bumped once in the null check
          // and once by the loop. It stops at the first null key, which sits at the last even
          // slot, and the whole array is then handed to deserialize.
          for (int i = 0;; i++) {
            setObjArrayEntry(i, _decode(is));
            if (objArray[i++] == null) {
              break;
            }
            setObjArrayEntry(i, _decode(is));
          }
          ((IDataDeserializable) data).deserialize(objArray);
        } else {
          IDataCursor cur = data.getCursor();
          String k;
          Object v;
          // VERSION_4_0 framing: _decodeIDataEntry returns null at the first header that is not
          // DT_IDATA_ENTRY, and that ends the map.
          if ( getVersion() >= VERSION_4_0 ) {
            IDataEntry ide=null;
            for (;;) {
              ide=_decodeIDataEntry(ide,is);
              if ( ide==null ) {
                break;
              }
              k=ide.getKey();
              v=ide.getValue();
              cur.insertAfter(k,v);              
            }
          }
          else {
            // VERSION_3_5 framing: pairs are read until a null key, which matches the encoded-null
            // terminator written by _encode.
            for (;;) {
              k=(String)_decode(is);
              if (k==null) {
                break;
              }
              v = _decode(is);
              cur.insertAfter(k, v);
            }
          }
          cur.destroy();

          
        }
        ret = data;

        // The IData gets its id only after its entries are read, which works because the encoder
        // assigned the parent's id before those of its entries.
        putDecode(ret,id);
        break;
      case DT_CODABLE:
        String cname = (String) _decode(is);
        try {
          Class c = loadClass(cname);
          Class[] ct = {};
          Object[] oc = {};
          Codable code = (Codable) c.getConstructor(ct).newInstance(oc);
          // Arguments are evaluated left to right, so the key is read before its value.
          for( int i=0; i<length; i++ )
            code.setValue((String) _decode(is),_decode(is));
          ret=code;
        } catch (IOException ie) {
          String[] parms = {cname, ie.toString()};
          JournalLogger.log(3, 76, 2, parms);
          ie.fillInStackTrace();
          throw ie;
        } catch (Throwable e) {
          String[] parms = {cname, e.toString()};
          JournalLogger.log(3, 76, 2, parms);
          Values uv = new Values();
          for( int i=0; i<length; i++ )
            uv.put((String) _decode(is),_decode(is));
          ret = uv;
        }
        putDecode(ret,id);
        break;
      case DT_AS_STRING:
        String asdtype = null;
        String sdval = null;
        
        try {
          asdtype = (String) _decode(is);
          sdval = (String) _decode(is);
          // Tries the current format first and the older one only on ParseException.
          if (asdtype.equals("java.util.Date")) {
            try {
              ret = _fdf.parse(sdval);
            } catch (ParseException pe) {
              ret = _fdfOld.parse(sdval);
            }
          } else if (asdtype.equals("java.sql.Date")) {
            ret = java.sql.Date.valueOf(sdval); // written with toString(), yyyy-mm-dd
          }
          else if (asdtype.equals("java.lang.Double")){
            // Double gets special handling because the NUMBER_ strings cannot go through the
            // String constructor path below.
            if(sdval.equals(NUMBER_NAN)){
              ret=new Double(Double.NaN);
            }
            else if(sdval.equals(NUMBER_NEGATIVE_INFINITY)){
              ret=new Double(Double.NEGATIVE_INFINITY);
            }
            else if(sdval.equals(NUMBER_POSITIVE_INFINITY)){
              ret=new Double(Double.POSITIVE_INFINITY);
            }
            else{
              ret=new Double(sdval);
            }
          }
          else {
            // Other types are rebuilt through a public constructor that takes one String; for
            // example, java.lang.Long with text "42" becomes new Long("42"). A missing constructor
            // is logged and yields null.
            Class c = loadClass(asdtype);
            String[] ss = {sdval};
            Class[] cc = {sdval.getClass()};
            ret = c.getConstructor(cc).newInstance((Object[]) ss);
          }
        } catch (IOException ie) {
          String[] parms = {asdtype, sdval, ie.toString()};
          JournalLogger.log(4, 76, 2, parms);
          ie.fillInStackTrace();
          throw ie;
        } catch (Throwable e) {
          ret = null;
          String[] parms = {asdtype, sdval, e.toString()};
          JournalLogger.log(4, 76, 2, parms);
        }
        
        putDecode(ret,id);
        break;
      case DT_TABLE:
        // The three constructor arguments are decoded left to right in the order they were
        // written: name, cols, sizes; rows are then set separately.
        Table t = new Table((String) _decode(is), (String[]) _decode(is),
                            (String[]) _decode(is));
        t.setValue("rows", _decode(is));
        ret = t;
        putDecode(ret,id);
        break;
      case DT_LIST:
        // Registered before its elements are read, so an element that refers back to this list
        // resolves to it.
        List l = new List(length);
        ret = l;
        putDecode(ret,id);
        for (int i = 0; i < length; i++)
          l.addElement(_decode(is));
        break;
      case DT_HASH:
        // A zero count still gives a capacity of 1; the key is read before its value, in the order
        // they were written.
        Hashtable h = new Hashtable(length == 0 ? 1 : length);
        ret = h;
        putDecode(ret,id);
        for (int i = 0; i < length; i++) {
          Object key = _decode(is);
          Object val = _decode(is);
          h.put(key, val);
        }
        break;
      case DT_BYTE_ARRAY:
        byte[] b = new byte[length];
        int toRead = b.length;
        int blen = toRead;
        // read may return fewer bytes than asked for, so reading continues until the header length
        // is filled.
        while (toRead > 0)
          toRead -= is.read(b, blen - toRead, toRead);
        ret = b;
        putDecode(ret,id);
        break;
      case DT_VECTOR:
        Vector vl = new Vector(length);
        ret = vl;
        putDecode(ret,id);
        for (int i = 0; i < length; i++)
          vl.addElement(_decode(is));
        break;
      case DT_ARRAY:
        String atype = (String) _decode(is);
        Object[] o;
        try {
          // A null element type or the remote-reference marker gives Object[]; otherwise an array
          // of the named class is created, with Object[] as the fallback when that fails.
          if ((atype != null) && !atype.equalsIgnoreCase(TYPE_REMOTE_REF)) {
            o = (Object[]) Array.newInstance(loadClass(atype), length);
          } else {
            o = new Object[length];
          }
        } catch (Throwable e) {
          String[] parms = {atype};
          JournalLogger.log(6, 76, 2, parms);
          o = new Object[length]; // assume array of object
        }
        ret = o;
        putDecode(ret,id);
        Object temp = null;
        // If an element does not fit the array's type, the elements so far are copied into an
        // IData[] or an Object[] of the same length, and filling continues in the new array.
        for (int i = 0; i < length; i++) {
          temp = _decode(is);
          try {
            o[i] = temp;
          } catch (ArrayStoreException e) {
            if (temp instanceof IData) {
              IData[] array = new IData[length];
              int j = 0;
              for (; j < i; j++)
                array[j] = (IData) o[j];
              array[j] = (IData) temp;
              o = array;
            } else {
              Object[] array = new Object[length];
              int j = 0;
              for (; j < i; j++)
                array[j] = o[j];
              array[j] = temp;
              o = array;
            }
          }
        }
        ret = o;
        break;
      case DT_INTEGER:
        // Reads the four bytes that follow the header; the header length of 4 is not used.
        ret = Integer.valueOf(readInt(is));
        putDecode(ret,id);
        break;
      case DT_FLOAT:
        String floatStr = (String) _decode(is);
        // Matches the NUMBER_ strings produced by Float.toString on encode, or builds the Float
        // from the text.
        if(floatStr.equals(NUMBER_NAN)){
          ret=new Float(Float.NaN);
        }
        else if(floatStr.equals(NUMBER_NEGATIVE_INFINITY)){
          ret=new Float(Float.NEGATIVE_INFINITY);
        }
        else if(floatStr.equals(NUMBER_POSITIVE_INFINITY)){
          ret=new Float(Float.POSITIVE_INFINITY);
        }
        else{
          ret = new Float(floatStr);
        }
        putDecode(ret,id);
        break;
      case DT_CHAR:
        String charStr = (String) _decode(is);
        // Takes the first char of the decoded one-character string, autoboxed to Character.
        ret = charStr.charAt(0);
        putDecode(ret,id);
        break;
      case DT_STRING:
        // The header length is the char count, not a byte count; readString reads twice that many
        // bytes.
        ret =  readString(is,length);
        putDecode(ret,id);
        break;
      case DT_REMOTE_REF:
        String key = (String) _decode(is);
        // Resolves the key through this coder's reference manager; the stream itself holds no
        // object data.
        ret = gRefMgr.get(key);
        putDecode(ret,id);
        break;
      case DT_RREF_TABLE:
        // Width comes from the extra int written after the header, and the row count from the
        // header length; the table is registered only after all cells are filled.
        int width = readInt(is);
        Object[][] refTab = new Object[length][width];
        for( int i=0; i<length; i++ )
          for( int j=0; j<width; j++ ) {
            key = (String) _decode(is);
            refTab[i][j] = gRefMgr.get(key);
          }
        putDecode(refTab,id); 
        ret=refTab;
        break;
      case DT_IDATCODABLE:
        // The backing IData is decoded first, then a no-argument instance of the named class
        // receives it. If that fails, it is wrapped in a BasicIDataCodable.
        cname = (String) _decode(is);        
        data=(IData) _decode(is);
        try {
          Class c = loadClass(cname);
          Class[] ct  = {};
          Object[] oc = {};
          Constructor ctor = c.getConstructor(ct);
          IDataCodable codeable = (IDataCodable) ctor.newInstance(oc);    
          codeable.setIData(data);
          
          ret = codeable;
        } catch (Throwable e) {
          String[] parms = {cname, "BasicIDataCodable", e.toString()};
          JournalLogger.log(2, 76, 8, parms);
          ret = new BasicIDataCodable(data);
        }
        putDecode(ret,id);
        break;
      case DT_IDATAPORTABLE:
        // Same pattern as the codable case, but with setFromData, and BasicIDataPortable as the
        // fallback.
        cname = (String) _decode(is);        
        data=(IData) _decode(is);
        try {
          Class c = loadClass(cname);
          Class[] ct  = {};
          Object[] oc = {};
          Constructor ctor = c.getConstructor(ct);
          IDataPortable codeable = (IDataPortable) ctor.newInstance(oc);    
          codeable.setFromData(data);
          
          ret = codeable;
        } catch (Throwable e) {
          String[] parms = {cname, "BasicIDataPortable", e.toString()};
          JournalLogger.log(2, 76, 8, parms);
          ret = new BasicIDataPortable(data);
        }
        putDecode(ret,id);
        break;
      case DT_JAVA_SER:
        // The object stream reads directly from the shared input, and the result gets the id taken
        // at entry.
        ret=doJavaSerializationDecode(is);
        putDecode(ret,id);
        break;
      case DT_UNKNOWN:
        // The decoded value is the class name the encoder wrote, not an instance of that class.
        String sdtype = (String)_decode(is);
        ret=sdtype;
        putDecode(ret,id);
        break;
      case DT_NULL:
        ret=null;
        break;
      case DT_OBJREF:
        // The header length is the id of an earlier value. When ids are off or the id is out of
        // range, the result is null rather than an exception.
        if (supportObjID) {
          try {
            ret = objOut.elementAt(length);
          } catch (ArrayIndexOutOfBoundsException e) {
            ret=null;
          }
        } else {
          ret=null;
        }
        break; 
      // Unrecognized type codes decode to null and consume only their header.
      default:
        ret = null;
        break;
    }
    return ret;
  }

  protected Object doJavaSerializationDecode(InputStream is) throws IOException {
    Object ret = null;
    try {
      // Resolves classes through the inner stream class, which falls back to the static class
      // loader.
      IDataBinCoderObjectInputStream oin = new IDataBinCoderObjectInputStream(is);
      ret = oin.readObject();
    } catch (IOException ioe) {
      String[] parms = {ioe.toString()};
      JournalLogger.log(5, 76, 1, parms);
      ioe.fillInStackTrace();
      throw ioe;
    } catch (Throwable e) {
      // Failures other than IOException, such as an unresolvable class, are logged and decode to
      // null.
      String[] parms = {e.toString()};
      JournalLogger.log(5, 76, 1, parms);
      
      int size = 0;
      byte[] b = new byte[1024];
      while (size>0) {
        is.read(b);        
      }
      ret = null;
    }
    return ret;
  }
  
  /**
   * Keeps each value at the index equal to its id, padding with nulls for ids that were never
   * stored. With size 3 and idx 5, two nulls are appended and then the value; a smaller idx
   * overwrites in place.
   */
  void putDecode(Object val, int idx) {
    if ( supportObjID ) {
      int sz = objOut.size();
      if ( idx == sz ) objOut.addElement(val);
      else if (idx > sz) {
        for (int i = idx-sz; i > 0; i--)
          objOut.addElement(null);
        objOut.addElement(val);
      }
      else objOut.setElementAt(val, idx);
    }
  }

  
  /**
   * Static, so it changes class resolution for all instances and for the Java-serialization
   * fallback.
   */
  public static void setClassLoader(ClassLoader cl) {
    cloader = cl;
  }

  /**
   * Tries the priority loader first, and its exceptions propagate. Otherwise it uses the static
   * loader or Class.forName, swallowing ClassNotFoundException, and then the thread context
   * loader. A null result makes the callers' reflective calls fail and take their fallback paths.
   */
  private Class loadClass(String cname) throws ClassNotFoundException {
    
    // if class loader is explicitly set then use it for load
    
    if (getPriorityClassLoader()!=null) {
      return getPriorityClassLoader().loadClass(cname);
    }
    
    Class clazz = null;
    if (cloader == null) {
      try {
        clazz = Class.forName(cname);
      } catch (ClassNotFoundException e) {
        // continue...
      }
    } else {
      try {
        clazz = cloader.loadClass(cname);
      } catch (ClassNotFoundException e) {
        // continue...
      }
    }
    if (clazz == null) {
      // Reached only when the first attempt found nothing; a ClassNotFoundException from this
      // loader propagates.
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      if (loader != null) {
        clazz = loader.loadClass(cname);
      }
    }
    return clazz;
  }
  
  /**
   * Indices arrive one at a time in increasing order, so a single doubling (128 to 256) is enough
   * to fit the new index.
   */
  private void setObjArrayEntry( int index, Object obj ) {
    if (index < objArray.length)
      objArray[index]=obj;
    else {
      int len = objArray.length;
      Object[] newArray = new Object[len<<1];
      System.arraycopy(objArray, 0, newArray, 0, len);
      objArray = newArray;
      objArray[index]=obj;
    }
  }

  /**
   * Reads one header. For DT_IDATA_ENTRY it fills the key and value into the reused entry,
   * creating it on first use; any other type code ends the map and yields null. The length field
   * is read only to advance past it.
   */
  private IDataEntry _decodeIDataEntry(IDataEntry ide,InputStream is) throws IOException {

    int hdrByte = nextByte(is);
    if ( hdrByte == -1 ) {
      return null;
    }
    int dtype = hdrByte & 0x3f;
    if ((hdrByte & LONG_DATA ) > 0) {
      readInt(is);
    } else {
      nextByte(is);
    }   
    
    if ( dtype == DT_IDATA_ENTRY ) {
      if ( ide == null ) {
        ide = new IDataEntry();
      }
      ide.setKey((String) _decode(is));
      ide.setValue(_decode(is));
      return ide;
    }
    else {
      return null;
    }
  }
  
  /**
   * Object input stream that adds a fallback to the coder's static class loader when default class
   * resolution fails.
   */
  class IDataBinCoderObjectInputStream extends CodecObjectInputStream {
    public IDataBinCoderObjectInputStream(InputStream s)
    throws java.io.IOException {
      super(s);
    }

    /**
     * Looks the class up in the static loader without initializing it; if that also fails, the
     * original exception is thrown.
     */
    protected Class resolveClass(ObjectStreamClass v)
    throws java.io.IOException, ClassNotFoundException {
      try {
        return super.resolveClass(v);
      } catch (ClassNotFoundException e) {
        // fall back to the configured class loader
         if (cloader != null) {
            try {
              return Class.forName(v.getName(), false, cloader);
            } catch (ClassNotFoundException ignored) {
            }
          }
        throw e;
      }
    }
  }
  
  /**
   * When set, this loader alone resolves class names in loadClass, bypassing the static and
   * context loaders.
   */
  public ClassLoader getPriorityClassLoader() {
    return priorityClassLoader;
  }

  public void setPriorityClassLoader(ClassLoader priorityClassLoader) {
    this.priorityClassLoader = priorityClassLoader;
  }


}
