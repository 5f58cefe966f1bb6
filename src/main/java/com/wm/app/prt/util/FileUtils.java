package com.wm.app.prt.util;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.util.ArrayUtils;

import java.io.File;
import java.io.IOException;

/**
 * <code>FileUtils</code> is a utility class for validating file and directory
 * names. This class cannot be instantiated.
 * 
 */
public class FileUtils {

	/**
	 * Only static methods; not meant to be instantiated.
	 */
	private FileUtils() {
		// Do nothing
	}

	/**
	 * Validate file
	 * 
	 * @param checkFileName file name to be validated
	 * @param validDirName directory name from which checkFileName must descend
	 * @param checkExists if true, checkFileName must not actually exist for this
	 *        validation to pass
	 * @exception java.io.IOException
	 * @exception com.wm.app.prt.ProcessException
	 */
	public static void validateFile(String checkFileName,
			String validDirName,
			boolean checkExists)
			throws java.io.IOException,
			ProcessException {

		// create file handles
		File validDir = new File(validDirName);
		// Both paths are canonicalized in isDescendant, so "..", "." and symbolic links are
		// resolved before the containment check.
		File checkFile = new File(checkFileName);

		// verify checkFile is under validDir
		if (!isDescendant(checkFile, validDir))
			throw new ProcessException(PRTExceptionConstants.EXC_FILE_UTILS_VALIDATE_DIR,
					checkFile.getCanonicalPath(),
					validDirName);

		// verify checkFile does not already exist
		if(checkExists && checkFile.exists())
		        throw new ProcessException(
		            PRTExceptionConstants.EXC_FILE_UTILS_FILE_EXISTS,
		            ArrayUtils.ary(checkFile.getCanonicalPath()));
	}

	/**
	 * Validate directory
	 * 
	 * @param checkDirName directory name to be validated
	 * @param validDirName directory name from which checkDirName must descend
	 * @exception java.io.IOException
	 * @exception com.wm.app.prt.ProcessException
	 */
	public static void validateDirectory(String checkDirName,
			String validDirName)
			throws java.io.IOException,
			ProcessException {

		// create file handles
		File validDir = new File(validDirName);
		// A directory equal to validDirName itself passes the check.
		File checkDir = new File(checkDirName);

		// verify checkDir is under validDir
		if (!isDescendant(checkDir, validDir))
			throw new ProcessException(PRTExceptionConstants.EXC_FILE_UTILS_VALIDATE_DIR,
					checkDir.getCanonicalPath(),
					validDirName);
	}

	// true if the canonical path of check is validDir itself or lies below it
	private static boolean isDescendant(File check, File validDir) throws IOException {
		String checkPath = check.getCanonicalPath();
		String validPath = validDir.getCanonicalPath();
		if (checkPath.equals(validPath))
			return true;
		// The separator is appended so "/data2" is not accepted as lying under "/data"; a root
		// path that already ends in a separator is used unchanged.
		String prefix = validPath.endsWith(File.separator) ? validPath : validPath + File.separator;
		return checkPath.startsWith(prefix);
	}
}
