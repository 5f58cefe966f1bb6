package com.wm.app.prt.aacase;

import com.wm.app.prt.model.CaseDataField;
import com.wm.app.prt.model.CaseUserTask;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * This class contains the methods that are used to prepare the Input Data
 * for a Case step.
 *
 */
public class Case {

	//Constants used in prepareCaseInput method.
	/**
	 * Key which stores the Case Id
	 */
	public static final String KEY_CASE_ID = "AACaseID";

	/**
	 * Key which stores the Domain Name
	 */
	public static final String KEY_DOMAIN = "AADomain";

	/**
	 * Key which stores the Username
	 */
	public static final String KEY_USERNAME = "AAUserName";

	/**
	 * Key which stores the Password
	 */
	public static final String KEY_PASSWORD = "AAPassword";

	/**
	 * Key which stores the Output
	 */
	public static final String KEY_CASE_OUTPUTS = "Outputs";

	/**
	 * Key which stores the Case Data
	 */
	public static final String KEY_CASEDATA = "CaseData";

	/**
	 * Private constructor; this class only has static methods.
	 */
	private Case() {
		super();
	}

	/**
	 * This method prepares the input data for a case step. It reads the inputs
	 * from the Case Step set up by the user and constructs the input data based
	 * on them, including an xml record with the case fields and process data.
	 * 
	 * 
	 * @param pipe
	 * @param caseStep
	 * @return Input IData
	 */
	public static IData prepareCaseInput(IData pipe, CaseUserTask caseStep){
		
		// The result holds the four connection keys plus CaseData, and nothing else from the
		// pipeline is copied.
		IData caseInput = IDataFactory.create();
		IDataCursor inputCur = caseInput.getCursor();
		IDataUtil.put(inputCur,KEY_CASE_ID, caseStep.getCaseId());
		IDataUtil.put(inputCur,KEY_DOMAIN, caseStep.getCaseDomain());
		IDataUtil.put(inputCur,KEY_USERNAME, caseStep.getCaseUsername());
		IDataUtil.put(inputCur,KEY_PASSWORD, caseStep.getCasePassword());

		// Code to Add Case Fields as Input Parameters
		CaseDataField[] caseFields=caseStep.getCaseInputFields();
		String xml=new String("<platform><record>");

		// Each field's name is the pipeline path to read and its value is the XML element name to
		// write; fields whose path resolves to null are left out of the record.
		for(int i=0;caseFields!=null&&i<caseFields.length;++i){
			String pipelinePath=caseFields[i].getFieldName();
			String elementName=caseFields[i].getFieldValue();

			Object fieldValue=PRTExpressionEval.getFieldUsingPath(pipe, pipelinePath);
			if(fieldValue!=null){
				// Only the value is escaped, so the element name has to be valid XML as
				// configured.
				xml=xml.concat("<"+elementName+">"+escapeXml(fieldValue)+"</"+elementName+">");
			}
		}
		//Code to Add Process Data	
		IDataCursor pipeCursor = pipe.getCursor();
		// ProcessData is optional; without it the record holds only the case fields.
		IData processData=IDataUtil.getIData(pipeCursor, "ProcessData");
		pipeCursor.destroy();
		if(processData!=null){
			Object fieldValue = get(processData,"ProcessModelID");
			if(fieldValue!=null){
				// The process element names are fixed, so whatever reads CaseData must use the
				// same names.
				xml = xml.concat("<"+"processmodelid_899521965"+">"+escapeXml(fieldValue)+"</"+"processmodelid_899521965"+">");
			}
			fieldValue = get(processData,"ProcessModelVersion");
			if(fieldValue!=null){
				xml = xml.concat("<"+"processmodelversion_899521965"+">"+escapeXml(fieldValue)+"</"+"processmodelversion_899521965"+">");
			}
			fieldValue = get(processData,"LogicalServer");
			if(fieldValue!=null){
				xml = xml.concat("<"+"logicalserver_899521965"+">"+escapeXml(fieldValue)+"</"+"logicalserver_899521965"+">");
			}
			fieldValue = get(processData,"ProcessStepID");
			if(fieldValue!=null){
				xml = xml.concat("<"+"processstepid_899521965"+">"+escapeXml(fieldValue)+"</"+"processstepid_899521965"+">");
			}
			fieldValue = get(processData,"ProcessInstanceID");
			if(fieldValue!=null){
				xml = xml.concat("<"+"cases_processinstanceid_899521965"+">"+escapeXml(fieldValue)+"</"+"cases_processinstanceid_899521965"+">");
			}
			fieldValue = get(processData,"ProcessIteration");
			if(fieldValue!=null){
				xml = xml.concat("<"+"processiteration_899521965"+">"+escapeXml(fieldValue)+"</"+"processiteration_899521965"+">");
			}
		}
		
		//End of code to Add Process Data
		xml=xml.concat("</record></platform>");
		IDataUtil.put(inputCur,KEY_CASEDATA,xml);
		inputCur.destroy();
		return caseInput;
	}

	/**
	 * Takes the case record's fields (Outputs, as wm.prt.AACase:aaCaseCallback puts them in the
	 * restart pipeline) out of the pipeline and puts each case output field there: the record
	 * field its value names goes to the pipeline path its name gives; fields the record lacks are
	 * left out. Returns whether the pipeline held a record.
	 */
	public static boolean mapCaseOutput(IData pipe, CaseUserTask caseStep) {
		IDataCursor pipeCursor = pipe.getCursor();
		IData record = IDataUtil.getIData(pipeCursor, KEY_CASE_OUTPUTS);
		IDataUtil.remove(pipeCursor, KEY_CASE_OUTPUTS);
		pipeCursor.destroy();
		CaseDataField[] fields = caseStep.getCaseOutputFields();
		for (int i = 0; record != null && fields != null && i < fields.length; ++i) {
			Object value = get(record, fields[i].getFieldValue());
			if (value != null)
				PRTExpressionEval.putFieldUsingPath(pipe, fields[i].getFieldName(), value);
		}
		return record != null;
	}

	private static Object get(IData data, String key) {
		IDataCursor dataCursor = data.getCursor();
		Object returnData = IDataUtil.get(dataCursor, key);
		dataCursor.destroy();
		return returnData;
	}

	/**
	 * String.valueOf turns any object into text, and the five XML special characters become
	 * entities, e.g. a<b becomes a&lt;b.
	 */
	private static String escapeXml(Object value) {
		String text = String.valueOf(value);
		StringBuffer buf = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&apos;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}




}
