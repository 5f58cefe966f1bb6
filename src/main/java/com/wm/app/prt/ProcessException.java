/*
 * Exception for process runtime errors whose text comes from the PRTExceptionBundle resource
 * class, looked up by message id. Most constructors are convenience overloads that pack up to four
 * positional arguments into an array with ArrayUtils.ary. They then pass control to one of two
 * array-taking constructors, with or without a cause, which hand the bundle name and the bundle's
 * own class loader to LocalizedException. The nested Storage subclass repeats the same chain for
 * storage failures and adds constructors that report an instance id and key under the
 * EXC_MESSAGEIID message.
 */
package com.wm.app.prt;

import com.wm.app.prt.resources.PRTExceptionBundle;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.util.ArrayUtils;
import com.wm.util.LocalizedException;

public class ProcessException extends LocalizedException {
	private static final long serialVersionUID = 271429165146049437L;
	
	/**
	 * Used only by the two-string constructor, together with BUNDLE, to tag the message's source.
	 */
	public static final String SOURCEID = "PRT";

	public static final Class BUNDLE = PRTExceptionBundle.class;

	private static final String BUNDLE_NAME = "com.wm.app.prt.resources.PRTExceptionBundle";
	/**
	 * Passed with BUNDLE_NAME to both array-taking constructors, pairing the bundle name with the
	 * loader that defined PRTExceptionBundle.
	 */
	private static final ClassLoader BUNDLE_CLASSLOADER =
		PRTExceptionBundle.class.getClassLoader();

	public ProcessException(
		String msgId,
		Object obj1) {
		this(msgId, ArrayUtils.ary(obj1));
	}

	public ProcessException(
		String msgId,
		Object obj1,
		Object obj2) {
		this(msgId, (ArrayUtils.ary(obj1, obj2)));
	}

	public ProcessException(
		String msgId,
		Object obj1,
		Object obj2,
		Object obj3) {
		this(msgId, (ArrayUtils.ary(obj1, obj2, obj3)));
	}

	public ProcessException(
		String msgId,
		Object obj1,
		Object obj2,
		Object obj3,
		Object obj4) {
		this(msgId, (ArrayUtils.ary(obj1, obj2, obj3, obj4)));
	}

	/**
	 * End of the message-only chain; args may arrive null, as from Storage(String), in which case
	 * the message takes no positional arguments.
	 */
	public ProcessException(
		String msgId,
		Object[] args) {
		super(BUNDLE_NAME, msgId, args, BUNDLE_CLASSLOADER);
	}

	/**
	 * Delegates with a null argument array, so the message is looked up with no positional
	 * arguments.
	 */
	public ProcessException(Throwable throwable, String msgId) {
		this(throwable, msgId, (Object []) null);
	}

	public ProcessException(
		Throwable throwable,
		String msgId,
		Object obj1) {
		this(throwable, msgId, (ArrayUtils.ary(obj1)));
	}

	public ProcessException(
		Throwable throwable,
		String msgId,
		Object obj1,
		Object obj2) {
		this(throwable, msgId, (ArrayUtils.ary(obj1, obj2)));
	}

	public ProcessException(
		Throwable throwable,
		String msgId,
		Object obj1,
		Object obj2,
		Object obj3) {
		this(throwable, msgId, (ArrayUtils.ary(obj1, obj2, obj3)));
	}

	public ProcessException(
		Throwable throwable,
		String msgId,
		Object obj1,
		Object obj2,
		Object obj3,
		Object obj4) {
		this(throwable, msgId, (ArrayUtils.ary(obj1, obj2, obj3, obj4)));
	}

	/**
	 * End of the cause-carrying chain; every constructor that takes a Throwable ends here.
	 */
	public ProcessException(
		Throwable throwable,
		String msgId,
		Object[] args) {
		super(BUNDLE_NAME, msgId, throwable, args, BUNDLE_CLASSLOADER);
	}

	/**
	 * The single string is used as a bundle message id, unlike the two-string constructor below,
	 * which treats its first argument as message data.
	 */
	public ProcessException(String iid) {
		this(iid, ArrayUtils.ary((Object[])null));
	}

	/**
	 * Java picks this overload over (String, Object) whenever the second argument is statically a
	 * String, so new ProcessException(id, "text") reports id and text as arguments of
	 * EXC_MESSAGEIID rather than looking id up as a message id.
	 */
	public ProcessException(String iid, String msg){
		super(BUNDLE, PRTExceptionConstants.EXC_MESSAGEIID, SOURCEID, new Object[] {iid, msg});
	}
	
	/**
	 * Subclass of ProcessException, so a catch of ProcessException also catches it; its
	 * constructors mirror the parent's.
	 */
	public static class Storage extends ProcessException{
		private static final long serialVersionUID = 1804806472158730320L;

		/**
		 * Reports iid and key as the arguments of EXC_MESSAGEIID, keeping e as the cause.
		 */
		public Storage(String iid, String key, Exception e){
			super(e,PRTExceptionConstants.EXC_MESSAGEIID,new Object[] {iid, key});
		}
		
		/**
		 * Wraps msg in a new Exception so the text travels as the cause's message while iid and
		 * key fill the bundle message.
		 */
		public Storage(String iid, String key, String msg){
			super(new Exception(msg),PRTExceptionConstants.EXC_MESSAGEIID,new Object[]{iid,key});
		}
		
		public Storage(String msgId) {
			this(msgId,(Object [])null);
		}

		/**
		 * Storage has no (String, String) overload, so Storage(id, "text") resolves here and looks
		 * id up as a message id, unlike the parent class.
		 */
		public Storage(String msgId, Object obj1){
			this(msgId, (ArrayUtils.ary(obj1)));
		}

		public Storage(String msgId, Object obj1, Object obj2){
			this(msgId,(ArrayUtils.ary(obj1, obj2)));
		}

		public Storage(String msgId, Object obj1, Object obj2, Object obj3){
			this(msgId, (ArrayUtils.ary(obj1, obj2, obj3)));
		}

		public Storage(String msgId, Object obj1, Object obj2, Object obj3, Object obj4){
			this(msgId, (ArrayUtils.ary(obj1, obj2, obj3, obj4)));
		}

		public Storage(String msgId, Object [] args){
			super(msgId,args);
		}

		public Storage(Throwable throwable, String msgId) {
			this(throwable, msgId, (Object []) null);
		}

		public Storage(Throwable throwable, String msgId, Object obj1) {
			this(throwable,msgId, (ArrayUtils.ary(obj1)));
		}

		public Storage(Throwable throwable, String msgId, Object obj1, Object obj2) {
			this(throwable,msgId, (ArrayUtils.ary(obj1, obj2)));
		}

		public Storage(Throwable throwable, String msgId, Object obj1, Object obj2, Object obj3) {
			this(throwable, msgId, (ArrayUtils.ary(obj1, obj2, obj3)));
		}

		public Storage(Throwable throwable, String msgId, Object obj1, Object obj2, Object obj3, Object obj4) {
			this(throwable, msgId, (ArrayUtils.ary(obj1, obj2, obj3, obj4)));
		}

		public Storage(Throwable throwable,	String msgId, Object [] args) {
			super(throwable,msgId,args);
		}
	}
}
