package com.wm.app.prt.util;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionBundle;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ArrayUtils;

import java.util.Date;

/**
 * Helpers for reading service pipelines and rethrowing service errors.
 */
public final class ServiceUtils
{
  private ServiceUtils()
  {
    // disallow instantiation
  }

  /**
   * Convenience method for extracting parameters from the pipeline.
   */
  public static String getRequiredParam(IData pipe, String key) throws ServiceException
  {
    return getRequiredObject(pipe, key).toString();
  }

  /**
   * Convenience method for extracting parameters from the pipeline.
   */
  public static Object getRequiredObject(IData pipe, String key) throws ServiceException
  {
    // A null pipeline and a missing or null value both lead to the missing-parameter exception.
    if(pipe != null)
    {
      IDataCursor pipeCursor = pipe.getCursor();

      Object obj = IDataUtil.get(pipeCursor, key);
      pipeCursor.destroy();

      if(obj != null) return obj;
    }

    throw new ServiceException(PRTExceptionBundle.class, PRTExceptionConstants.EXC_MISSING_PARAM, "PRT",
      new Object[] { key });
  }

  /**
   * Convenience method for extracting parameters from the pipeline.
   */
  public static long getRequiredLong(IData pipe, String key) throws ServiceException
  {
    Object obj = getRequiredObject(pipe, key);

    // Only a Long or a numeric String is accepted; Integer and other Number types are rejected as
    // bad values.
    if(obj instanceof Long) return ((Long) obj).longValue();
    else if(obj instanceof String)
    {
      try { return Long.parseLong(obj.toString()); } catch(Exception e) {}
    }

    throw new ServiceException(PRTExceptionBundle.class, PRTExceptionConstants.EXC_BAD_PARAM_VAL, "PRT",
      new Object[] { key, obj });
  }

  /**
   * Convenience method for extracting parameters from the pipeline.
   */
  public static Date getRequiredDate(IData pipe, String key) throws ServiceException
  {
    Object obj = getRequiredObject(pipe, key);

    if(obj instanceof Date) return (Date) obj;

    throw new ServiceException(PRTExceptionBundle.class, PRTExceptionConstants.EXC_BAD_PARAM_VAL, "PRT",
      new Object[] { key, obj });
  }

  /**
   * Make sure that pipe contains an IData object for key key
   */
  public static IData ensure(IData pipe, String key)
  {
    // A null or non-IData value under key is replaced by a new empty IData that is put into the
    // pipeline and returned.
    IDataCursor pipeCursor = pipe.getCursor();

    IData data = IDataUtil.getIData(pipeCursor, key);

    if(data == null)
    {
      data = IDataFactory.create();
      IDataUtil.put(pipeCursor, key, data);
    }

    pipeCursor.destroy();

    return data;
  }

  /**
   * Rethrow the provided exception as a service exception
   */
  public static void rethrow(Exception exc, String ifc, String svc) throws ServiceException
  {
    // ServiceExceptions pass through unchanged so they are not wrapped twice.
    if(exc instanceof ServiceException) throw (ServiceException) exc;

    String err = exc.getLocalizedMessage();
    ServiceException svcExc = null;

    // With a message, the message is reused as is. Without one, a bundled error naming "ifc:svc"
    // is built with the cause attached.
    if(err != null)
    {
    	svcExc = new ServiceException(err);
    }
    else
    {
    	svcExc = new ServiceException(ProcessException.BUNDLE, PRTExceptionConstants.EXC_SVCERR, "PRT", exc, new Object[] { ifc+":"+svc });
    }
    
    // keep the stack trace of the original exception
    svcExc.setStackTrace( exc.getStackTrace() );
    throw svcExc;
  }
  
  /**
   * Returns the pipeline variable at the given path as a long, either from a number or from a string
   */
  public static long getNumberFromPipeline( IData pipe, String pipelineVariable ) throws ProcessException
  {
	long retVal = 0;
	Object pipeObj;
	
	if( pipe != null )
	{
		// The variable is looked up as a path, not a plain key. A Number is truncated by
		// longValue, so 3.9 gives 3.
		pipeObj = PRTExpressionEval.getFieldUsingPath( pipe, pipelineVariable );
		if( pipeObj != null )
		{
			if( pipeObj instanceof Number )
			{
				retVal = ((Number)pipeObj).longValue();
			}
			else if( pipeObj instanceof String )
			{
				try
				{
					retVal = Long.parseLong( (String)pipeObj );
				}
				catch( RuntimeException e )
				{
					throw new ProcessException( PRTExceptionConstants.EXC_PT_UNKNOWN_TYPE, 
							ArrayUtils.ary(pipelineVariable) );
				}
			}
			else 
			{
				throw new ProcessException( PRTExceptionConstants.EXC_PT_UNKNOWN_TYPE, 
						ArrayUtils.ary(pipelineVariable) );
			}
			return retVal;
		}
		else
		{
			throw new ProcessException( PRTExceptionConstants.EXC_PT_NO_EXIST, 
										ArrayUtils.ary(pipelineVariable) );
		}
	}
	else
	{	//invalid/empty pipeline!
		throw new ProcessException( PRTExceptionConstants.EXC_PT_NO_EXIST, 
				ArrayUtils.ary(pipelineVariable) );
	}
  }
}
