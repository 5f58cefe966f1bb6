package com.wm.app.prt.audit;

/**
 * Constants whose values are used by the audit services.
 *
 */
public final class AuditConstants {
    private AuditConstants() {
    }

    //audit services data types
    public static final String RECTYPE_CUSTOMPROCESSDATA = "com.wm.app.prt.audit.schema.CustomProcessDataRecordType";
    /**
     * Used instead of the process data type whenever the loop iteration is greater than zero.
     */
    public static final String RECTYPE_CUSTOMLOOPDATA = "com.wm.app.prt.audit.schema.CustomLoopDataRecordType";

    public static final String RECTYPE_ERROR = "com.wm.app.b2b.server.audit.type.ErrorRecordType";
    public static final String RECTYPE_SERVICE = "com.wm.app.b2b.server.audit.type.ServiceRecordType";
    public static final String RECTYPE_SERVICEACTIVITY = "com.wm.app.b2b.server.audit.type.ServiceActivityRecordType";
    
   

    //audit services input and output child elements
    public static final String INSTANCE_ID = "InstanceID";
    public static final String INSTANCE_ITERATION = "InstanceIteration";
    public static final String CUSTOM_ID = "CustomID";
    public static final String STEP_ID = "StepID";
    public static final String STEP_ITERATION = "StepIteration";
    public static final String LOOP_ITERATION = "LoopIteration";
    public static final String STATUS = "Status";
    public static final String ERROR_MSG = "ErrorMessage";
    public static final String ERR_STACK_TRACE = "ErrStackTrace";
    public static final String SERVICE_NAME = "ServiceName";
    public static final String INPUT_FIELD = "InputField";
    /**
     * These names are used as keys in the audit records that AuditCustomData builds.
     */
    public static final String FIELD_VALUE_FLAG = "FieldValueFlag";
    public static final String FIELD_NAME = "FieldName";
    public static final String FIELD_ALIAS = "FieldAlias";
    public static final String DOCUMENT_NAME = "DocumentName";
    public static final String STRING_VALUE = "StringValue";
    public static final String NUMBER_VALUE = "NumberValue";
    public static final String DATE_VALUE = "DateValue";
    public static final String USER_ID = "UserID";
    public static final String BRIEF_MESSAGE = "BriefMessage";
    public static final String FULL_MESSAGE = "FullMessage";
    public static final String ENTRY_TYPE = "EntryType";
    
    /**
     * Keys that the shown code does not use.
     */
    public static final String PROCESS_STEP_CONTEXT = "ProcessStepContext";
    	
    public static final String RESUBMITTABLE = "Resubmittable";
    public static final String DURATION = "Duration";
    public static final String PATH = "Path";
    

    //constant values for the various fields
    public static final Integer FIELD_VALUE_FLAG_VAL = Integer.valueOf(0);//denotes a field value (regular log field)

    /**
     * Has the same value as FIELD_VALUE_FLAG_VAL.
     */
    public static final Integer GLOBAL_DATA_FLAG_VAL = Integer.valueOf(0);

    public static final Integer INPUT_FIELD_INPUT = Integer.valueOf(1);//denotes an input field
    public static final Integer INPUT_FIELD_OUTPUT = Integer.valueOf(0);//denotes an output field

    public static final Integer SYS_IS = Integer.valueOf(1);//denotes Integration Server related status, error, or service
    public static final Integer SYS_WF = Integer.valueOf(2);//denotes BPEL related status, error, or service
}
