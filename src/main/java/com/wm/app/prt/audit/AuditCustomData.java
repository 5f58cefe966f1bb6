/*
 * Turns the logged input and output fields defined on a process step into audit data, taking each
 * value from the step pipeline. logStepFields checks the model's logging level and chooses plain
 * or loop logging. getCustomFields builds a pipeline path for each field definition.
 * recurseIDataArray expands that path across documents and document lists. getLoggedFieldList
 * reads each leaf value, converts it to a string, number or timestamp, and does two things with
 * it: it adds an IData audit record to a list, and it puts a typed step or loop record into
 * ProcessAuditCache. Only non-loop logging passes the IData list on to OptimizeLogging, and only
 * when model tracking is enabled.
 */
package com.wm.app.prt.audit;

import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StepPipeline;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelConstants;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTLoggedFieldDef;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.AuditUtil;
import com.wm.app.prt.storage.cache.ProcessAuditCache;
import com.wm.app.prt.storage.cache.StepLoggedFieldAudit;
import com.wm.app.prt.storage.cache.StepLoopLoggedFieldAudit;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.app.prt.util.TypeConversions;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.StringUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles all logging automatically defined by the user on step definitions.
 *
 */
public final class AuditCustomData {
    private AuditCustomData() {
    }

    /**
     * Insert the records that were defined when the process model/step was defined.
     *
     * @param pid the process instance id
     * @param sid the step id
     * @param sIter the step iteration
     * @param log an array of the user defined logged fields for this step
     * @param logInput specifies whether this is input (true) or output (false) auditing
     */
    public static void logCustomData(String pid, String sid, Integer sIter, PRTLoggedFieldDef log[], boolean logInput, IData pipe, boolean trackingEnabled) {
        // getCustomFields puts the records into ProcessAuditCache whether or not tracking is on.
        // The returned array only controls what is also sent to OptimizeLogging.
        IData[] customFields = getCustomFields(pid, sid, sIter, Integer.valueOf(0), log, logInput, pipe);
        
        if ( trackingEnabled ) {
            OptimizeLogging.logCustomData(pid, sid, sIter, customFields);
        }
    }

    /**
     * Logs a step's logged input (input true) or output fields from the pipeline when the model's
     * logging level keeps the step's own records (as AuditStep: 5, or 4 for a start step); for a loop
     * iteration lIter above 0 as that iteration's fields, at level 5 (as AuditStepLoop).
     */
    public static void logStepFields(QualityOfService qos, ModelIdentifier mid, String pid, BaseStep step, Integer sIter, int lIter, IData pipe, boolean input) {
        PRTLoggedFieldDef[] log = input ? step.getLoggedInputs() : step.getLoggedOutputs();
        int level = qos.getLoggingLevel();
        // Returns early when the step logs nothing for this direction or there is no pipeline. It
        // also returns when the level is below activities-and-events, unless the level is exactly
        // process-and-start-steps and this is the first pass (lIter 0) of a start step.
        if (log == null || log.length == 0 || pipe == null || !(level >= ModelConstants.LOG_ACTIVITIES_AND_EVENTS || (level == ModelConstants.LOG_PROCESS_AND_STARTSTEPS && lIter == 0 && step.getIsStart()))) {
            return;
        }
        // A positive loop iteration selects the loop record types. The loop path has no tracking
        // flag because its record list is never forwarded.
        if (lIter > 0) {
            logCustomLoopData(pid, step.getLogSid(), sIter, Integer.valueOf(lIter), log, input, pipe);
        } else {
            logCustomData(pid, step.getLogSid(), sIter, log, input, pipe, Storage.isModelTrackingEnabled(mid));
        }
    }

    public static void logCustomLoopData(String pid, String sid, Integer sIter, Integer lIter, PRTLoggedFieldDef log[], boolean logInput, IData pipe) {
        // The returned IData list is discarded; only the cache entries made while building it are
        // kept.
        getCustomFields(pid, sid, sIter, lIter, log, logInput, pipe);
    }

    /**
     * Tracks each unique object and data type assigned to the object.
     */
    static class CustomField {
        /**
         * Converted value; an Object[] here means one audit record per element.
         */
        protected Object value;
        /**
         * One of AuditConstants.STRING_VALUE, NUMBER_VALUE or DATE_VALUE. It is both the key under
         * which the value is stored in the IData record and the selector for the cache record
         * constructor.
         */
        protected String type;

        public CustomField(Object value, String type) {
            this.value = value;
            this.type = type;
        }
    }

    /**
     * Builds the audit records for all logged fields of a step and puts them into the audit cache.
     */
    private static IData[] getCustomFields(String pid, String sid, Integer sIter, Integer lIter, PRTLoggedFieldDef[] log, boolean logInput, IData pipe) {
        // Gathers records from every field definition and every expanded path, so one definition
        // can add zero, one or many entries.
        ArrayList list = new ArrayList();

        for (int i = 0; i < log.length; i++) {
            String docName = StringUtils.convertNullToEmpty(log[i].docName);
            String path = null;

            if (log[i].isTN) {
            	//Code to assign path name for the PartnerProfiles -- ProfileID
            	path=StepPipeline.getPath(StepPipeline.BDEATT, log[i].docName, log[i].fieldID);
            	// Sender and receiver IDs are profile IDs. The code tries to log the matching
            	// role's ProfileName in ProcessData/Roles instead.
            	if ("SenderID".equals(log[i].fieldID) || "ReceiverID".equals(log[i].fieldID)){
            		//-- this is partner profile ID. We should resolve it
            		String profileId = (String)PRTExpressionEval.getFieldUsingPath(pipe, path);
            		
            		IDataCursor pipeCursor = pipe.getCursor();
            		IData pdata=IDataUtil.getIData(pipeCursor, "ProcessData");
            		pipeCursor.destroy();
            		IData roles = null;
            		if (pdata != null){
                		IDataCursor pdataCursor = pdata.getCursor();
                		roles = IDataUtil.getIData(pdataCursor, "Roles");
                		pdataCursor.destroy();
            		}
            		// If ProcessData, its Roles, or the profile ID is missing, or no role matches,
            		// the path stays the BDEATT path and the raw ID is logged.
            		if (roles != null && profileId != null){
            			//Find the name by iterating over the roles, each a document holding its ProfileID
		            	IDataCursor rolesCursor = roles.getCursor();
		            	// Roles are scanned in cursor order, and the first role whose ProfileID
		            	// equals the value wins. For example, a match under key Buyer gives
		            	// ProcessData/Roles/Buyer/ProfileName.
		            	for (boolean more = rolesCursor.first(); more; more = rolesCursor.next()) {
		            		Object role = rolesCursor.getValue();
		            		if (role instanceof IData && profileId.equals(PRTExpressionEval.getFieldUsingPath((IData) role, "ProfileID"))) {
		            			path =  new StringBuffer().append("ProcessData").append("/").append("Roles").append("/").append(rolesCursor.getKey()).append("/").append("ProfileName").toString();
		            			break;
		            		}
		            	}
		            	rolesCursor.destroy();
            		}
            	}
            	//End of code to assign path name
            } else {
                // A field without a document name is read directly from the pipeline by its field
                // name; otherwise it is read from the PUBFLD area under the document.
                if ("".equals(docName)) {//no document
                    path = log[i].fieldName;
                } else {//document
                    path = StepPipeline.getPath(StepPipeline.PUBFLD, log[i].docName, log[i].fieldName);
                }
            }

            // idxPath starts as null, so the first segment is looked up from the pipeline root.
            recurseIDataArray(pid, sid, sIter, lIter, list, log[i], logInput, pipe, path, null);
        }

        IData[] customFieldArray = new IData[list.size()];
        list.toArray(customFieldArray);

        return customFieldArray;
    }

    /**
     * Reads the value at the given path, converts it to the logged field type and adds
     * the resulting audit records to the list and the audit cache.
     */
    private static void getLoggedFieldList(String pid, String sid, Integer sIter, Integer lIter, List list, PRTLoggedFieldDef log, boolean logInput, Object pipeObj, String path) {
        // Returns early when the value is absent. Message 26 records the document, field and path,
        // and nothing is added to the list or the cache.
        Object untypedVal = PRTExpressionEval.getFieldUsingPath((IData)pipeObj, path);
        if (untypedVal == null) {
            JL.logGeneral(5, 26, new Object[]{log.docName, log.fieldName, path});
            return;
        }

        CustomField customField = getCustomField(log, untypedVal);

        // A null here means either an unknown field type or a value that could not be converted.
        // Both are reported with message 28, which carries the value's class, the requested type
        // and the value.
        if (customField == null || customField.value == null) {
            JL.logGeneral(5, 28, new Object[]{untypedVal.getClass().getName(), Integer.valueOf(log.fieldType), untypedVal});
            return;
        }

        // Converted arrays are flattened. For example, a three-element string list at Tags gives
        // records with paths Tags[0], Tags[1] and Tags[2], plus three cache entries.
        if (customField.value instanceof Object[]) {
            Object[] result = (Object[])customField.value;

            for (int j = 0; j < result.length; j++) {
                String indexedPath = path + "[" + j + "]";

                list.add(createLoggedFieldAuditRecord(pid,sid,sIter,lIter,log,logInput,customField.type,result[j], indexedPath));

                // The same lIter test as the IData record picks a loop cache record (above 0) or a
                // plain step record.
                if ( lIter.intValue() > 0 ) {
                    ProcessAuditCache.put(createStepLoopLoggedFieldAuditCacheRecord(pid,sid,sIter,lIter,log,customField.type,result[j],logInput));
                } else {
                    ProcessAuditCache.put(createStepLoggedFieldAuditCacheRecord(pid,sid,sIter,log,customField.type,result[j],logInput));
                }
            }

        } else {
            list.add(createLoggedFieldAuditRecord(pid,sid,sIter,lIter,log,logInput,customField.type,customField.value, path));

            if ( lIter.intValue() > 0 ) {
                ProcessAuditCache.put(createStepLoopLoggedFieldAuditCacheRecord(pid,sid,sIter,lIter,log,customField.type,customField.value,logInput));
            } else {
                ProcessAuditCache.put(createStepLoggedFieldAuditCacheRecord(pid,sid,sIter,log,customField.type,customField.value,logInput));
            }
        }
    }

    /**
     * Picks the constructor overload by type key. Binary values arrive here as STRING_VALUE, and
     * DATE_VALUE falls through to the Date cast, which Timestamp values satisfy.
     */
    private static StepLoggedFieldAudit createStepLoggedFieldAuditCacheRecord(String pid, String sid, Integer sIter, PRTLoggedFieldDef log, String fieldType, Object fieldValue, boolean logInput) {
        //convert each logged field to a record
        if (AuditConstants.STRING_VALUE.equals(fieldType)) {
            return new StepLoggedFieldAudit(
                AuditLogging.getProcessID(pid),
                AuditLogging.getIteration(pid),
                sid,
                sIter,
                log.docName,
                log.fieldName,
                log.fieldAlias,
                (String)fieldValue,
                Boolean.valueOf(logInput)
                );
        } else if (AuditConstants.NUMBER_VALUE.equals(fieldType)) {
            // Every Number subclass is widened to Double, so an Integer 7 is stored as 7.0.
            return new StepLoggedFieldAudit(
                AuditLogging.getProcessID(pid),
                AuditLogging.getIteration(pid),
                sid,
                sIter,
                log.docName,
                log.fieldName,
                log.fieldAlias,
                Double.valueOf(((Number)fieldValue).doubleValue()),
                Boolean.valueOf(logInput)
                );
        }
        // Reached for DATE_VALUE; any other key would fail this cast.
        return new StepLoggedFieldAudit(
            AuditLogging.getProcessID(pid),
            AuditLogging.getIteration(pid),
            sid,
            sIter,
            log.docName,
            log.fieldName,
            log.fieldAlias,
            (Date)fieldValue,
            Boolean.valueOf(logInput)
        );
    }

    /**
     * Same type dispatch as the step cache record, with the loop iteration added.
     */
    private static StepLoopLoggedFieldAudit createStepLoopLoggedFieldAuditCacheRecord(String pid, String sid, Integer sIter, Integer lIter, PRTLoggedFieldDef log, String fieldType, Object fieldValue, boolean logInput) {
        //convert each logged field to a record
        if (AuditConstants.STRING_VALUE.equals(fieldType)) {
            return new StepLoopLoggedFieldAudit(
                AuditLogging.getProcessID(pid),
                AuditLogging.getIteration(pid),
                sid,
                sIter,
                lIter,
                log.docName,
                log.fieldName,
                log.fieldAlias,
                (String)fieldValue,
                Boolean.valueOf(logInput)
                );
        } else if (AuditConstants.NUMBER_VALUE.equals(fieldType)) {
            return new StepLoopLoggedFieldAudit(
                AuditLogging.getProcessID(pid),
                AuditLogging.getIteration(pid),
                sid,
                sIter,
                lIter,
                log.docName,
                log.fieldName,
                log.fieldAlias,
                Double.valueOf(((Number)fieldValue).doubleValue()),
                Boolean.valueOf(logInput)
                );
        }
        return new StepLoopLoggedFieldAudit(
            AuditLogging.getProcessID(pid),
            AuditLogging.getIteration(pid),
            sid,
            sIter,
            lIter,
            log.docName,
            log.fieldName,
            log.fieldAlias,
            (Date)fieldValue,
            Boolean.valueOf(logInput)
        );
    }

    /**
    * @param pid
    * @param sid
    * @param sIter
    * @param log The logged field definition
    * @param fieldType the field class that was retrieved
    * @param fieldValue the field value
    *
    */
    private static IData createLoggedFieldAuditRecord(String pid,
        String sid,
        Integer sIter,
        Integer lIter,
        PRTLoggedFieldDef log,
        boolean logInput,
        String fieldType,
        Object fieldValue, String path) {
        // Fields are appended in order with insertAfter, starting with AuditRecordType.
        IData data = IDataFactory.create();

        //create the data cursor
        IDataCursor dataCur = data.getCursor();

        //populate common fields
        if ( lIter.intValue() > 0 ) {
            // Loop records get the custom loop record type and a LoopIteration field right after
            // it. Non-loop records have no LoopIteration field.
            dataCur.insertAfter("AuditRecordType", AuditConstants.RECTYPE_CUSTOMLOOPDATA);
            dataCur.insertAfter(AuditConstants.LOOP_ITERATION, lIter);
        } else {
            dataCur.insertAfter("AuditRecordType", AuditConstants.RECTYPE_CUSTOMPROCESSDATA);
        }
        dataCur.insertAfter(AuditConstants.INSTANCE_ID, AuditLogging.getProcessID(pid));
        dataCur.insertAfter(AuditConstants.INSTANCE_ITERATION, AuditLogging.getIteration(pid));
        dataCur.insertAfter(AuditConstants.STEP_ID, sid);
        dataCur.insertAfter(AuditConstants.STEP_ITERATION, sIter);
        // The value goes under the converted type's key. For example, a string field ends up as
        // StringValue = "abc", so each record holds exactly one of StringValue, NumberValue or
        // DateValue.
        dataCur.insertAfter(fieldType, fieldValue);
        dataCur.insertAfter(AuditConstants.FIELD_VALUE_FLAG, AuditConstants.FIELD_VALUE_FLAG_VAL);
        if (logInput) {
            dataCur.insertAfter(AuditConstants.INPUT_FIELD, AuditConstants.INPUT_FIELD_INPUT);
        } else {
            dataCur.insertAfter(AuditConstants.INPUT_FIELD, AuditConstants.INPUT_FIELD_OUTPUT);
        }
        dataCur.insertAfter(AuditConstants.FIELD_NAME, log.fieldName);
        dataCur.insertAfter(AuditConstants.FIELD_ALIAS, log.fieldAlias);
        dataCur.insertAfter(AuditConstants.DOCUMENT_NAME, log.docName);
        // Path is the fully indexed pipeline path of this value, for example Order/Items[1]/Price.
        dataCur.insertAfter(AuditConstants.PATH, path);
        //destroy the cursor
        dataCur.destroy();

        return data;
    }

    /**
    * Converts the value to the type requested by the logged field definition
    * (0 = string, 1 = number, 2 = date/time, 3 = binary).
    */
    private static CustomField getCustomField(PRTLoggedFieldDef log, Object untypedVal) {
        CustomField customField;

        // The switch leaves customField null for an unrecognised fieldType, and getLoggedFieldList
        // then skips the field with a log message.
        switch (log.fieldType) {
            case PRTLoggedFieldDef.TYPE_STRING: {
                customField = getCustomFieldAsString(untypedVal);
                break;
            }
            case PRTLoggedFieldDef.TYPE_NUMBER: {
                customField = getCustomFieldAsNumber(untypedVal);
                break;
            }
            case PRTLoggedFieldDef.TYPE_TSTAMP: {
                customField = getCustomFieldAsTimestamp(untypedVal);
                break;
            }
            case PRTLoggedFieldDef.TYPE_BINARY: {
                customField = getCustomFieldAsBinary(untypedVal);
                break;
            }
            default: {
                customField = null;
                break;
            }
        }

        return customField;
    }

    private static CustomField getCustomFieldAsBinary(Object untypedVal) {
        Object typedVal;

        // Booleans become the text "true" or "false".
        if (untypedVal instanceof Boolean) {//handle booleans
            if (((Boolean)untypedVal).booleanValue()) {
                typedVal = "true";
            } else {
                typedVal = "false";
            }
        } else if (untypedVal instanceof Object[]) {//handle arrays
            // Arrays are converted to string arrays, and each element is trimmed.
            typedVal = trim(TypeConversions.objectToStringArray(untypedVal));
        } else {
            try {
                // A byte[] is decoded with the platform default charset. Any other type fails the
                // cast, and the value's toString is used instead.
                typedVal = new String((byte[])untypedVal);
            } catch (Exception ex) {
                typedVal = untypedVal.toString();
            }

            //make sure the str length is not too long
            typedVal = AuditUtil.trimField((String)typedVal, AuditAdmin.getStringValueLen());
        }

        return new CustomField(typedVal, AuditConstants.STRING_VALUE);
    }

    private static CustomField getCustomFieldAsTimestamp(Object untypedVal) {
        Object typedVal = null;

        if (untypedVal instanceof Object[]) {//handle arrays
            typedVal = TypeConversions.objectToTimestampArray(untypedVal);
        } else {
            // A result of -1 is treated as not convertible. The value then stays null, so the
            // field is skipped with message 28.
            long milliSec = TypeConversions.objectToTimestamp(untypedVal);

            if (milliSec != -1) {
                typedVal = new Timestamp(milliSec);
            }
        }

        return new CustomField(typedVal, AuditConstants.DATE_VALUE);
    }

    private static CustomField getCustomFieldAsNumber(Object untypedVal) {
        Object typedVal;

        if (untypedVal instanceof Object[]) {//handle arrays
            typedVal = TypeConversions.objectToNumberArray(untypedVal);
        } else {
            // A null result from the conversion also leads to the field being skipped with message
            // 28.
            typedVal = TypeConversions.objectToNumber(untypedVal);
        }

        return new CustomField(typedVal, AuditConstants.NUMBER_VALUE);
    }

    private static CustomField getCustomFieldAsString(Object untypedVal) {
        Object typedVal;

        if (untypedVal instanceof Object[]) {//handle arrays
            typedVal = trim(TypeConversions.objectToStringArray(untypedVal));
        } else if (untypedVal instanceof Boolean) {//handle booleans
            if (((Boolean)untypedVal).booleanValue()) {
                typedVal = "true";
            } else {
                typedVal = "false";
            }
        } else {
            // Any other scalar is logged as its toString text, trimmed to the same column size as
            // binary text.
            typedVal = untypedVal.toString();

            //make sure the str length is not too long
            typedVal = AuditUtil.trimField((String)typedVal, AuditAdmin.getStringValueLen());
        }

        return new CustomField(typedVal, AuditConstants.STRING_VALUE);
    }

    /** Cuts each element, as a scalar is cut, to the string column's size; null stays null. */
    private static String[] trim(String[] values) {
        // Elements are replaced in the array passed in, which is also the array returned.
        for (int i = 0; values != null && i < values.length; i++) {
            values[i] = AuditUtil.trimField(values[i], AuditAdmin.getStringValueLen());
        }
        return values;
    }

    /**
    * Walks the path one segment at a time, descending into every element of document lists,
    * and logs the field found at the end of each resulting indexed path.
    */
    private static void recurseIDataArray(String pid, String sid, Integer sIter, Integer lIter, List list, PRTLoggedFieldDef log, boolean logInput, Object pipe, String path, String idxPath) {
        Object result = null;
        // An empty path ends the walk. As a result, a path that ends on a document or document
        // list logs nothing for it, and a null field name logs nothing at all.
        if (path == null || path.equals("")){
            return;
        }
        
        // Splits off the first segment. For example, Order/Items/Price gives nextToken Order and
        // remainingPath Items/Price after the leading slash is dropped.
        int idx = ( (path.indexOf('/') > -1) ? path.indexOf('/') : path.length() );
        String nextToken = path.substring(0, idx );
        String remainingPath = path.substring( idx );

        if (remainingPath.length() > 0) {
            if ( remainingPath.charAt(0) == '/' ) {
                remainingPath = remainingPath.substring(1, remainingPath.length());
            }
        }
            
        // The segment is appended to the indexed prefix built so far. For example, prefix
        // Order/Items[0] plus Price gives Order/Items[0]/Price.
        String newPath = ( ( ( idxPath != null && !idxPath.equals("") ) ? idxPath + "/": "" ) + nextToken);
        
        result = PRTExpressionEval.getFieldUsingPath((IData)pipe, newPath);

        // Each element of a document list is walked with its own index. For example, Items with
        // two entries recurses on Price twice, with prefixes Order/Items[0] and Order/Items[1]. An
        // empty list yields no records.
        if (result instanceof IData[]) {

            int docListLength = ((IData[])result).length;

            for (int  i = 0;  i < docListLength;  i++) {
                String indexedPath = newPath +  "[" + i + "]";
                recurseIDataArray(pid,sid,sIter,lIter,list,log,logInput,pipe,remainingPath, indexedPath);
            }
        } else if (result instanceof IData) {
            recurseIDataArray(pid,sid,sIter,lIter,list,log,logInput,pipe,remainingPath,newPath);
        } else {
            // Anything else is treated as the leaf, including a null from a missing middle
            // segment. In that case the partial path is what gets reported as missing by message
            // 26.
            idxPath = newPath;
            getLoggedFieldList(pid,sid,sIter,lIter,list,log,logInput,pipe,idxPath);
        }
    }
}
