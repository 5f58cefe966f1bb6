package com.wm.app.prt.model;

public final class ModelConstants {

	/**
	 * The levels are ordered from 1 up to 6, and the value 6 marks a retired level.
	 */
	public static final int LOG_NONE = 1;
	public static final int LOG_ERR = 2;
	public static final int LOG_PROCESS = 3;
	public static final int LOG_PROCESS_AND_STARTSTEPS = 4;
	public static final int LOG_ACTIVITIES_AND_EVENTS = 5;
	public static final int LOG_LEVEL_RETIRED = 6;

	/** keys for IData Maps corresponding to Business Web Service operation */
	// key for name of Business Web Service operation IData placed into
	// pipeline
	public static final String KEY_WS_OPERATIONNAME = "operationName";
	// key for Business Web Service operation input message IData placed
	// into pipeline
	public static final String KEY_WS_INPUTMESSAGE = "inputMessage";
	// key for Business Web Service operation output message IData placed
	// into pipeline
	public static final String KEY_WS_OUTPUTMESSAGE = "outputMessage";
	public static final String KEY_WS_INPUTMSGRECORD = "inputMessageRecord";
	public static final String KEY_WS_OUTPUTMSGRECORD = "outputMessageRecord";
	// key for Business Web Service partner link name
	public static final String KEY_WS_PARTNERLINKNAME = "partnerLinkName";
	// key marking services that are templates
	public static final String TEMPLATE = "template";
	// key for a friendly name of a service
	public static final String FRIENDLY_NAME = "friendlyName";

	/**
	 * Default value for a model version when none is given.
	 */
	public static final String DFLT_MODEL_VERSION = "1";

	/** Used to make service package key unique */
	public static final String KEY_SP_DYNAMIC_MULTIPLE = "_MULTIPLE_";
	/**
	 * Used to make service package key unique.
	 */
	public static final String KEY_SP_INLINE = "_INLINE_";

	/**
	 * Prefix to which an identifier is appended to build a type name.
	 */
	public static final String TYPE_TXEVT = "TX-FROM-";

	public static final String TYPE_DYNAMIC_CALL_ACTIVITY = "_DYNAMIC_CALL_ACTIVITY_";

	// generic keys
	public static final String KEY_MID = "ProcessModelID";
	public static final String KEY_FID = "FragmentID";
	public static final String KEY_MODEL_VERSION = "ProcessModelVersion";

	public static final String KEY_TM_ABSOLUTE = "absolute";
	public static final String KEY_TM_RELATIVE = "relative";

	public static final String NULLDOC = "nullDoc";
	/**
	 * The same "nullDoc" name as NULLDOC, qualified with its namespace.
	 */
	public static final String EVT_NULLDOC = "wm.prt.dispatch:nullDoc";

	// package
	public final static String KEY_FILENAME = "Filename";
	public final static String KEY_FRAGMENT = "Fragment";
	public final static String KEY_PARTNERLINK = "PartnerLinkName";
	public final static String KEY_BINDINGVALUE = "BindingValue";
	public final static String KEY_PACKAGE = "Package";

	// QoS event
	public static final String KEY_QOS_MID = "ModelID";
	public static final String KEY_QOS_VERSION = "ModelVersion";

	public static final String EVT_QOS = "wm.prt.model:QoSChange";

	// event keys
	/**
	 * Logging level for the process
	 */
	public final static String KEY_QOS_LOGGINGLEVEL = "LoggingLevel";
	/**
	 * Event logging level for the process
	 */
	public final static String KEY_QOS_EVENTLOGGINGLEVEL = "EventLoggingLevel";
	/**
	 * Resubmission setting for the process
	 */
	public final static String KEY_QOS_ENABLERESUBMISSION = "EnableResubmission";
	/**
	 * Step ID.
	 */
	public final static String KEY_QOS_STEPID = "StepID";

	public static final String EVT_SIGNAL = "wm.prt.dispatch:Signal";

	/**
	 * Private constructor to suppress default public constructor.
	 */
	private ModelConstants() {
	}
}
