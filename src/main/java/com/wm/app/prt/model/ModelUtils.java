package com.wm.app.prt.model;

public final class ModelUtils {

    /**
     * Represents the empty string, "".
     */
    private static final String EMPTY = "";

    /**
     * Private constructor to suppress default public constructor. This class
     * only contains static utility methods and can not be instantiated.
     */
    private ModelUtils() {
    }

    /**
     * Neither null nor empty
     * 
     * @param string
     *            The string to be checked
     * 
     * @return boolean Returns true if the string is not null or ""
     */
    public static boolean neitherNullNorEmpty(String string) {
        // assume neither null nor empty
        boolean neitherNullNorEmpty = false;

        // set return if the string is not null or empty
        if ((string != null) && (!string.equals(EMPTY))) {
            neitherNullNorEmpty = true;
        }

        // return neither null nor empty
        return neitherNullNorEmpty;
    }
}
