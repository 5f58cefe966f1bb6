package com.wm.app.prt.storage.cache;

/**
 * The status codes of audit records (processes, steps, loop iterations) and their names. The codes
 * are the ones the audit classes write and publish.
 */
public final class AuditStatus {

	/**
	 * Values must stay distinct, since codeToString switches on them and duplicate case labels
	 * fail to compile.
	 */
	public static final int STARTED_INT = 1;
	public static final int COMPLETED_INT = 2;
	public static final int FAILED_INT = 4;
	public static final int SUSPENDED_INT = 8;
	public static final int WAITING_INT = 16;
	/**
	 * Kept as an int constant so it can be a case label in codeToString; the Integer ACTIVITY_INT
	 * cannot.
	 */
	private static final int ACTIVITY = 32;
	public static final int EXPIRED_INT = 64;
	public static final int TOO_MANY_TRIES_INT = 512;
	public static final int UNSATISFIED_JOIN_INT = 768;
	public static final int INTERRUPTED_INT = 776;
	public static final int CANCELED_INT = 1024;
	public static final int RESUMED_INT = 2048;
	public static final int CHANGED_VERSION_INT = 12288;
	public static final int RESUBMITTED_INT = 32768;
	public static final int FAILED_ESCALATED_INT = 33030;

	/** Status of the service record written for an activity message of a non-process service. */
	public static final Integer ACTIVITY_INT = Integer.valueOf(ACTIVITY);

	private AuditStatus() {
	}

	/** The name of a status code, or null for a code that has none. */
	public static String codeToString(int code) {
		// Matches exact values only. Several codes are not single bits (768 is 512 + 256), so an
		// OR of codes, such as 3, returns null.
		switch (code) {
			case STARTED_INT: return "Started";
			case COMPLETED_INT: return "Completed";
			case FAILED_INT: return "Failed";
			case SUSPENDED_INT: return "Suspended";
			case WAITING_INT: return "Waiting";
			case ACTIVITY: return "Activity";
			case EXPIRED_INT: return "Expired";
			case TOO_MANY_TRIES_INT: return "Too Many Tries";
			case UNSATISFIED_JOIN_INT: return "Unsatisfied Join";
			case INTERRUPTED_INT: return "Interrupted";
			case CANCELED_INT: return "Canceled";
			case RESUMED_INT: return "Resumed";
			case CHANGED_VERSION_INT: return "Changed Version";
			case RESUBMITTED_INT: return "Resubmitted";
			case FAILED_ESCALATED_INT: return "Failed Escalated";
			default: return null;
		}
	}
}
