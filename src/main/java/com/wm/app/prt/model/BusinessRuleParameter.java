/*
 * Pairs a parameter name with a class name and converts both to and from an IData map through
 * IDataCodable. The class name may be null when only a name is given.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * A named parameter together with its class name.
 */

public class BusinessRuleParameter implements IDataCodable {
	
	private String parameterName = null;
	private String className	 = null;
	
	public BusinessRuleParameter(){}
	
	public BusinessRuleParameter (String name, String classN)
	{
		parameterName = name;
		className = classN;
	}

	/**
	 * Name-only form; the class name stays null.
	 */
	public BusinessRuleParameter (String name)
	{
		parameterName = name;
		className = null;
	}
		
	public String getParameterName(){
		return parameterName;
	}
	
	public String getClassName(){
		return className;
	}
	
	public void setParameterName (String parName)
		{parameterName = parName;}
	
	public void setClassName (String cName)
		{className = cName;}

	public IData getIData()
	{
		// Builds a fresh map on each call, holding parameterName followed by className.
		IData result = IDataFactory.create();
		IDataCursor resultCur = result.getCursor();
		
		resultCur.insertAfter("parameterName", parameterName);
		resultCur.insertAfter("className", className);
				
		resultCur.destroy();
		return result;
	}
	
	public void setIData(IData source)
	{
		
		IDataCursor sourceCur = source.getCursor();
		
		// Keys absent from the source leave the matching field unchanged, so a partial map updates
		// only the fields it holds.
		if(sourceCur.first("parameterName"))
			parameterName = (String) sourceCur.getValue();

		if(sourceCur.first("className"))
			className = (String) sourceCur.getValue();
	
		sourceCur.destroy();
	}

}
