package com.wm.app.prt;

import com.wm.app.b2b.server.ErrorInfo;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.util.ThreadUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.FwException;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class IntegrationServer {

    /*
     * Make sure you cannot instantiate this class - use static methods only
     */
    private IntegrationServer() {
    }

    /**
     *
     * Invoke the designated service, if retryCount > 0 then we will process
     * retries, otherwise invoke a single try.
     *
     * @param stepIter,
     *                the iterator number of the sid step of pid
     * @param retryCount -
     *                zero/negative means no retries
     * @param retryInterval -
     *                interval between retries when threshold not met
     * @return service return value
     * @throws ProcessException
     */
    public static IData invokeWrapper(String pid, String sid, Integer stepIter, String svc, IData pipe, int retryCount, long retryInterval) throws ProcessException {
        IData result=null;

        // With no retries the service gets the caller's pipe directly, not a clone, and any
        // exception is wrapped as EXC_SVCERR.
        if(retryCount<=0) {
        	return invoke(svc, pipe);
        }

        NSName nsn = NSName.create(svc);
        int failures=0;
        IData inputPipe = null;
        boolean mergePipe = false;
        // With retryCount 2 the service runs up to three times: one first try and two retries.
        while(failures<=retryCount) {
            try {
                // Each attempt works on a fresh deep clone, so a failed attempt's changes do not
                // leak into the next one.
                inputPipe = IDataUtil.deepClone(pipe);
        		result=Service.doInvoke(nsn, inputPipe);
        		mergePipe = true;
        		break;
            }catch(ISRuntimeException e) {
            	// Only ISRuntimeException is retried; any other exception fails at once in the
            	// catch below.
            	++failures;
            	if(failures>retryCount) {
            		mergePipe = true;
                    MessageLogger.logExecution(pid, 5, 533, pid, sid, svc);
                    throw new ProcessException(e, PRTExceptionConstants.EXC_SVCERR, svc);
            	}
            	else if(ThreadUtils.threadPoolAtThreshold()) {
            		mergePipe = true;
                    MessageLogger.logExecution(pid, 5, 534, pid, sid);
                    throw new ProcessException(e, PRTExceptionConstants.EXC_SVCERR, svc);
            	}
            	else {
                    MessageLogger.exceptionExecutionStep(pid, sid, stepIter, 531, e,
                    		new Object[] {pid, sid, String.valueOf(failures), String.valueOf(retryCount), String.valueOf(retryInterval)});
                    try {
        				// A zero retryInterval retries immediately. A negative value makes
        				// Thread.sleep throw IllegalArgumentException, which is not caught by this
        				// catch block.
        				Thread.sleep(retryInterval);
        			} catch (InterruptedException e1) {
        				mergePipe = true;
        				throw new ProcessException(e1, PRTExceptionConstants.EXC_TO_SLEEPFAIL, e1.getLocalizedMessage());
        			}
            	}
            }catch(Exception e) {
        		mergePipe = true;
        		throw new ProcessException(e, PRTExceptionConstants.EXC_SVCERR, svc);
            } finally {
                // The attempt's pipe is merged back into the caller's pipe on success and on final
                // failure, but not before a retry, so the partial output of a retried attempt is
                // discarded.
                if (mergePipe) {
                	IDataUtil.merge(inputPipe, pipe);
                }
            }
        }

        return result;
    }


	/**
     * Invoke the designated service in a thread
     * @param svc the full qualified name of the service
     * @param pipe the input pipe
     * @throws ProcessException
     */
    public static IData aSyncInvoke(String svc, IData pipe) throws ProcessException
    {
        NSName nsn = NSName.create(svc);

        Service.doThreadInvoke(nsn, pipe);
        // The caller gets back its own input pipe, not the service result, because the service
        // runs on another thread.
        return pipe;

    }

    /**
     * Invoke the designated service as is
     * @param svc the full qualified name of the service
     * @param pipe the input pipe
     * @throws ProcessException
     */
    public static IData invoke(String svc, IData pipe) throws ProcessException
    {
        NSName nsn = NSName.create(svc);


        try
        {
            return Service.doInvoke(nsn, pipe);
        }
        catch (Exception exc)
        {
           throw new ProcessException(exc, PRTExceptionConstants.EXC_SVCERR, svc);
        }

    }

    /**
     * SimpleDateFormat is not thread-safe, and this shared instance is used without locking from
     * both error-info methods.
     */
    private static SimpleDateFormat errDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SS");

    /**
     *
     * Get information from the exception, we look at the InvokeState, if found we
     * return ErrorInfo from it, if not then we return an IData object with the stack.
     *
     * <PRE>
     *        Output parms, IData doc:
     *          <code>error</code> (java.lang.String) message associated with the exception
     *          <code>errorType</code> (java.lang.String) exception type
     *          <code>errorDump</code> (java.lang.String) dump of the exception (java stack)
     *          <code>user</code> (java.lang.String)  user the service was executing as
     *          <code>ssnid</code> (java.lang.String)  session the service was executing in
     *          <code>threadID</code> (java.lang.String)  thread ID the service was executing on
     *          <code>time</code> (java.lang.String)  time of error
     * </PRE>
     */
    public static IData getErrorInfo(Throwable throwable)  {

        IData data;

        InvokeState istate = InvokeState.getCurrentState();

        if(istate != null)  {
            ErrorInfo  info = istate.getErrorInfoFormatted();

            if(info != null)   {

                // The pipeline is cleared before the ErrorInfo is returned, so the error document
                // does not carry the pipeline with it.
                info.setPipeline(null);
                return info;
            }
        }

        // This fallback is used when there is no invoke state or it has no formatted error. The
        // user and ssnid fields are added only when the state exists.
        data =   IDataFactory.create();

        IDataCursor dataCur = data.getCursor();

        dataCur.insertAfter("error", throwable.getLocalizedMessage());
        dataCur.insertAfter("errorType", throwable.getClass().getName());
        dataCur.insertAfter("errorDump", FwException.stack(throwable));
        dataCur.insertAfter("threadID", Thread.currentThread().getName());
        dataCur.insertAfter("time", errDate.format(new Date()));



        if(istate != null)  {
            User user = istate.getUser();
            if(user != null)  {
                dataCur.insertAfter("user", user.getName());
            }
            Session session = istate.getSession();
            if(session != null)  {
                dataCur.insertAfter("ssnid", session.getSessionID());
            }
        }

        dataCur.destroy();

        return data;
    }
    /**
     *
     * Get information from the exception without looking at the InvokeState.
     * Call this method when developing/debugging a service
     *
     * <PRE>
     *        Output parms, IData doc:
     *          <code>error</code> (java.lang.String) message associated with the exception
     *          <code>errorType</code> (java.lang.String) exception type
     *          <code>errorDump</code> (java.lang.String) dump of the exception (java stack)
     *          <code>threadID</code> (java.lang.String)  thread ID the service was executing on
     *          <code>time</code> (java.lang.String)  time of error
     * </PRE>
     */
    public static IData getDebugErrorInfo(Throwable throwable)  {

        IData data;
        data =   IDataFactory.create();

        IDataCursor dataCur = data.getCursor();

        dataCur.insertAfter("error", throwable.getLocalizedMessage());
        dataCur.insertAfter("errorType", throwable.getClass().getName());
        dataCur.insertAfter("errorDump", FwException.stack(throwable));
        dataCur.insertAfter("threadID", Thread.currentThread().getName());
        dataCur.insertAfter("time", errDate.format(new Date()));
        dataCur.destroy();

        return data;
    }

    public static String getTriggerName(){
    	String triggerName=null;
    	InvokeState state= InvokeState.getCurrentState();
    	if(state!=null){
    		ProtocolInfoIf pif=state.getProtocolInfoIf();
    		if(pif!=null){
    			triggerName = (String)pif.getProtocolProperty("trgr");

    		}
    	}

		// When the protocol info has no trigger name, the JMS invoke state is tried next. A null
		// state or JMS state throws here, which is swallowed and leaves the name null.
		if(triggerName==null){
			try {
				JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
				triggerName = jmsState.getJMSTriggerName();
			} catch (Exception e) {
			}
		}


    	return triggerName;
    }

    /**
     * Check if an IS trigger has execution enabled; false if the lookup fails
     */
    public static boolean isTriggerEnabled(final String triggerName){
    	IData input = IDataFactory.create(new Object[][] { { "triggerName", triggerName } });
    	try{
    		IData properties = Service.doInvoke("wm.server.triggers", "getProperties", input);
    		final IDataCursor propertiesCur = properties.getCursor();
    		// The executeEnabled flag is read from the properties returned by
    		// wm.server.triggers:getProperties. Any failure, including a null result, is reported
    		// as disabled.
    		final boolean executeEnabled = IDataUtil.getBoolean( propertiesCur, "executeEnabled" );
    		propertiesCur.destroy();
    		return executeEnabled;
    	} catch(Exception e) {
    		return false;
    	}
    }
}
