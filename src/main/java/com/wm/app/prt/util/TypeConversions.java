package com.wm.app.prt.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Methods for converting between various Java object types.
 */
public final class TypeConversions
{
  private TypeConversions() {}

  /**
   * Interpret the provided Object as a Boolean
   */
  public static Boolean objectToBoolean(Object obj)
  {
    if(obj instanceof Boolean)
	{
		// boolean
		return (Boolean)obj;
	}
    else if(obj instanceof String)
    {
      // string
		try
		{
			// Returns true if the string is "true" and false
			// for all other values that includes null (does not throw an exception )
			Boolean ret = Boolean.valueOf((String) obj);
			// Only a case-insensitive "true" or "false" maps to a Boolean; any other string yields
			// null.
			if (ret)
			{
				return ret;
			}
			else if (! ((String) obj).equalsIgnoreCase("false")) return null;
			else return Boolean.FALSE;
		}
		catch(Exception e) { return null; }
    }

    return null;
  }

  /**
   * Interpret the provided Object as a Number
   */
  public static Double objectToNumber(Object obj)
  {
    if(obj instanceof Number)
	{
		// Goes through the decimal string, so a Float such as 0.1f becomes 0.1 rather than its
		// wider binary value.
		String tmpString = String.valueOf( obj );
		return Double.parseDouble( tmpString );		
	}
    else if(obj instanceof String)
    {
      try { return Double.valueOf((String) obj); }
      catch(NumberFormatException e) {}
    }

    return null;
  }

  /**
   * Interpret the provided Object as a Number
   */
  public static Number objectToNumber(Number srcType, Object obj)
  {
    // The result type follows srcType's class. A non-Number, non-String obj throws
    // ClassCastException, which is not caught. An unlisted srcType yields null.
    try
    {
      if(srcType instanceof Float)
      {
        if (obj instanceof String) return Float.valueOf((String)obj);
        else return Float.valueOf(((Number)obj).floatValue());
      }

      else if(srcType instanceof Integer)
      {
        if (obj instanceof String) return Integer.valueOf((String)obj);
        else return Integer.valueOf(((Number)obj).intValue());
      }

      else if(srcType instanceof Long)
      {
        if (obj instanceof String) return Long.valueOf((String)obj);
        else return Long.valueOf(((Number)obj).longValue());
      }

      else if(srcType instanceof Short)
      {
        if (obj instanceof String) return Short.valueOf((String)obj);
        else return Short.valueOf(((Number)obj).shortValue());
      }

      else if(srcType instanceof Double)
      {
        if (obj instanceof String) return Double.valueOf((String)obj);
        else return Double.valueOf(((Number)obj).doubleValue());
      }
    }
    catch(NumberFormatException e) {}

    return null;
  }

  /**
   * Interpret the provided Object as a Number array
   */
  public static Number [] objectToNumberArray(Object obj)
  {
    // Any element that fails to parse makes the whole result null, not just that element.
    if(obj instanceof Number[])
    {
      return (Number[]) obj;
    }
    else if(obj instanceof String[])
    {
      try
      {
        String[] strArray = (String[]) obj;
        Double[] result = new Double[strArray.length];
        for (int i = 0;i < strArray.length;i++)
        {
          result[i] = Double.valueOf(strArray[i]);
        }
        return result;
      }
      catch(Exception e) {}
    }

    return null;
  }

  /**
   * Interpret the provided Object as a String array
   */
  public static String [] objectToStringArray(Object obj)
  {
    // A null element makes toString throw, and the whole result becomes null.
    if(obj instanceof Object[])
    {
      try
      {
        Object[] strArray = (Object[]) obj;
        String [] result =  new String[strArray.length];
        for (int i = 0;i < strArray.length;i++)
        {
          result[i] = strArray[i].toString();
        }
        return result; 
      }
      catch(Exception e) { }
    }
    return null;
  }  

  /**
   * Interpret the provided object as a timestamp. Timestamps can be:
   *  - String (time in ms, java.sql.Timestamp string or default formatted date/time string)
   *  - Long (time in ms from January 1, 1970)
   *  - Date (Date equivalent - java.sql.Timestamp is a subtype of this)
   * Returns -1 if the object cannot be interpreted.
   */
  public static long objectToTimestamp(Object obj)
  {
    if(obj instanceof Date)
    {
      return ((Date) obj).getTime();
    }
    else if(obj instanceof Long)
    {
      return ((Long) obj).longValue();
    }
    else if(obj instanceof String)
    {
      String str = (String) obj;

      // Tried in order: epoch milliseconds, then the JDBC timestamp form, then the default locale
      // date-time format.
      try { return Long.parseLong(str); }
      catch(NumberFormatException e) {}

      // attempt to interpret as a Timestamp
      try { return Timestamp.valueOf(str).getTime(); }
      catch(IllegalArgumentException e) {}

      // attempt to interpret as a formatted time\date string
      try {
        return DateFormat.getDateTimeInstance().parse(str).getTime();
      }
      catch(ParseException e) { return -1; }
    }

    return -1;
  }

  /**
   * Converts whatever type we get into a Timestamp array
   */
  public static Timestamp [] objectToTimestampArray(Object obj)
  {
    Timestamp[] result = null;
    Long[] milliSec = null;

    if(obj instanceof Long[])
    {
      milliSec = (Long[])obj;
    } 
    else if(obj instanceof Date[])
    {
      try
      {
        Date[] dateArray = (Date[]) obj;
        milliSec = new Long[dateArray.length];
        for(int i=0; i<dateArray.length; i++)
        {
	  milliSec[i] = dateArray[i].getTime();
        }
      }
      catch(Exception e){ }
    }
    else if(obj instanceof String[])
    {
      String [] dateArray = (String[])obj;

      // Unlike the single-value version, Long.decode also accepts hex and octal forms, and
      // unparsable entries stay null instead of being marked as -1.
      milliSec = new Long[dateArray.length];
      
      for(int i=0; i<dateArray.length; i++)
      {
        try
        {
          //decode will parse an integer and throw exception otherwise
          milliSec[i] = Long.decode(dateArray[i]);
        } 
        catch(Exception e)
        {
          try 
          { 
            milliSec[i] = Timestamp.valueOf(dateArray[i]).getTime(); 
          } 
          catch(Exception x) 
          {
            try
            {
              milliSec[i] = DateFormat.getDateTimeInstance().parse(dateArray[i]).getTime();
            }
            catch(Exception t)
            { }
          }
        }
      }
    }
    if(milliSec != null)
    {
      result = new Timestamp[milliSec.length];
      for(int i=0; i<milliSec.length; i++)
      {
        // entries that could not be converted stay null
        result[i] = milliSec[i] == null ? null : new Timestamp(milliSec[i].longValue());
      }
    }
    return result;
  }

  /**
   * Interpret the provided object as an array of bytes
   */
  public static byte[] objectToBytes(Object obj)
  {
    if(obj instanceof byte[])
      { return (byte[])obj; }

    // Anything that is not already bytes is serialized with Java serialization. A non-serializable
    // value throws NotSerializableException, which is an IOException and so yields null.
    ByteArrayOutputStream underlyingStream = new ByteArrayOutputStream();
    ObjectOutputStream oos = null;

    try {
      oos = new ObjectOutputStream(underlyingStream);
      oos.writeObject(obj);
      underlyingStream.flush();
      byte[] bytes = underlyingStream.toByteArray();
      oos.flush();
      oos.close();

      return bytes;
    } catch(IOException e) {
      return null;
    }
  }

  /**
   * Prints each conversion for a sample of value types to standard error.
   */
  public static void main(String args[])
  {
    HashMap pipe = new HashMap();
    pipe.put("Integer", Integer.valueOf(1));
    pipe.put("Long", Long.valueOf(System.currentTimeMillis()));
    pipe.put("Double", Double.valueOf(1.0));
    pipe.put("Short", Short.valueOf((short)1));
    pipe.put("Timestamp", new Timestamp(System.currentTimeMillis()-1000));
    pipe.put("Bytes", new byte[0]);
    pipe.put("NumString", "4000");
    pipe.put("RndString", "sbaslkjdpowmxas");

    Iterator iter = pipe.entrySet().iterator();
    while(iter.hasNext())
    {
      Map.Entry entry = (Map.Entry) iter.next();
      String key = (String) entry.getKey();
      Object val = entry.getValue();

      System.err.println(key + " (" + val + "):");
      System.err.println("   as number: " + objectToNumber(val));
      System.err.println("   as tstamp: " + objectToTimestamp(val));
      System.err.println("   as binary: " + objectToBytes(val));
      System.err.println();
    }
  }
}
