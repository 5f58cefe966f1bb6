/*
 * Picks a content repository manager from a file name's suffix.
 */
package com.wm.app.prt.eforms;

public final class CRManagerFactory
{
	private CRManagerFactory()
	{
		//Allow no instances of this class
	}

	public static CRManager createNewInstance(String fileName)
	{
		CRManager crManager = null;
		// The suffix check is case-sensitive and the manager gets the name without it, so "A.JCR"
		// gives "A"; other names return null.
		if (fileName.endsWith(".JCR"))
		{
			String eFormName = fileName.substring(0,fileName.length()-".JCR".length());
			crManager = new EFormCRManager(eFormName);
		} else
		if (fileName.endsWith(".CSP"))
		{
			String eFormName = fileName.substring(0,fileName.length()-".CSP".length());
			crManager = new CSPContentManager(eFormName);
		}
		return crManager;
	}
}
