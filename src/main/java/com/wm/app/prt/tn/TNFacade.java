package com.wm.app.prt.tn;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.PRTBizDocOutputDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;

/**
 * This facade protects the interface to the class <code>TNFacadeImpl</code>
 * from being referenced directly from the PRT module.
 *
 * @see com.wm.app.prt.tn.TNFacadeImpl
 */
public abstract class TNFacade
{
	/** static instance */
	private static TNFacade impl = null;
	
	/**
	 * Constructs facade to underlying implementation.
	 * 
	 * @return implementation, cannot be null
	 * @throws ProcessException if no implementation could be located
	 */
	private static TNFacade getImpl() throws ProcessException
	{
		// The implementation is created lazily on first use, without locking, so concurrent first
		// calls may each create one; all of them are equivalent.
		if (impl != null)
			return impl;
		try
		{
			// Loaded by name so the TN classes are only needed once bizdoc output is actually
			// used. If TN is absent, the failure becomes a ProcessException.
			Class c = Class.forName("com.wm.app.prt.tn.TNFacadeImpl");
			impl = (TNFacade) c.newInstance();
		}
		catch (Exception e)
		{
			throw new ProcessException(e, PRTExceptionConstants.EXC_TNF_CREATE);
		}
		return impl;
	}

	/**
	 * Output processing for bizdocs. The document matching the definition exists
	 * in <code>pipe</code>. We add the info to the cross ref and deliver the 
	 * doc if a transport service has been specified.
	 * 
	 * @param bo output def, cannot be null
	 * @param frag fragment def, cannot be null
	 * @param pipe a pipeline containing a bizdoc
	 * @param pid internal ID, cannot be null
	 * @return the pipeline with any output merged in
	 * @throws Exception if there's a problem with processing
	 */
	protected abstract IData bizdoc_output(PRTBizDocOutputDef bo,
			PRTFragmentDef frag, IData pipe, String pid) throws Exception;

	/**
	 * Output processing for bizdocs. The document matching the definition exists
	 * in <code>pipe</code>. We add the info to the cross ref and deliver the 
	 * doc if a transport service has been specified.
	 * 
	 * @param bo output def, cannot be null
	 * @param frag fragment def, cannot be null
	 * @param pipe a pipeline containing a bizdoc
	 * @param pid internal ID, cannot be null
	 * @return the pipeline with any output merged in
	 * @throws ProcessException if there's a problem with processing
	 */
	public static IData handleBizDocOutput(PRTBizDocOutputDef bo,
			PRTFragmentDef frag, IData pipe, String pid) throws ProcessException
	{
		try
		{
			return getImpl().bizdoc_output(bo, frag, pipe, pid);
		}
		catch (ProcessException e)
		{
			// Process exceptions pass through unchanged; any other exception, such as a datastore
			// error, is wrapped.
			throw e;
		}
		catch (Exception e)
		{
			throw new ProcessException(e, PRTExceptionConstants.EXC_TNF_OUTFAIL);
		}
	}

}
