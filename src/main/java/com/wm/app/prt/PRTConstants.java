package com.wm.app.prt;

import com.wm.app.b2b.server.ServiceException;

/**
 * Codes the process runtime shares between its services, audit records and events.
 */
public final class PRTConstants {
	/**
	 * Entry types of activity messages (pub.prt.log:logActivityMessages). The code is the index,
	 * so it is what the audit record stores, and the name is what events and callers use.
	 */
	private static final String[] ENTRY_TYPES = { null, "Critical", "Error", "Warning", "Info", "Debug" };

	/**
	 * Instance actions: suspend and resume are the codes the storage layer uses for the
	 * instances of a model, restart continues an instance at a given step with a given pipeline
	 * (wm.prt.status:Restart).
	 */
	private static final int ACTION_SUSPEND = 10;
	private static final int ACTION_RESUME = 11;
	private static final int ACTION_RESTART = 12;

	// static members only
	private PRTConstants() { }

	/**
	 * The code of an entry type, given by name in any case (for example "error") or by its code
	 * as text (for example "2").
	 * 
	 * @throws ServiceException
	 *             if the type is none of Critical, Error, Warning, Info and Debug
	 */
	public static int getEntryType(String type) throws ServiceException {
		// A null type becomes "", which matches nothing, so the exception is thrown.
		String name = (type == null) ? "" : type.trim();
		// Starts at 1 because code 0 names no type.
		for (int i = 1; i < ENTRY_TYPES.length; i++) {
			// Names match in any case, for example "ERROR"; text is trimmed, so " 2 " gives 2.
			if (ENTRY_TYPES[i].equalsIgnoreCase(name) || String.valueOf(i).equals(name))
				return i;
		}
		throw new ServiceException("Unknown EntryType " + type
				+ ": use one of Critical, Error, Warning, Info and Debug.");
	}

	/**
	 * The name of an entry type code; a code that names no type is returned as its number.
	 */
	public static String getEntryTypeString(int type) {
		// Codes outside 1 to 5 come back as their number, for example 0 gives "0".
		if (type > 0 && type < ENTRY_TYPES.length)
			return ENTRY_TYPES[type];
		return String.valueOf(type);
	}

	/**
	 * The action of a status change event for an instance action code, as the Integer that the
	 * change event carries and the process action audit records.
	 * 
	 * @throws IllegalArgumentException
	 *             if the code is not an instance action
	 */
	public static Object instanceAction(int code) {
		switch (code) {
		case ACTION_SUSPEND:
		case ACTION_RESUME:
		case ACTION_RESTART:
			// Boxed, since the change event and audit take the action as an Object.
			return Integer.valueOf(code);
		default:
			// For example 13, or 0.
			throw new IllegalArgumentException("Unknown instance action " + code);
		}
	}
}
