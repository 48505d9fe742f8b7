package com.ibm.jsse2;

/**
 * Debug trace switched on by the system property javax.net.debug. An option
 * is on when the property is set and its value contains the option.
 */
public class Debug {

    private static final String PROPERTY = "javax.net.debug";

    private final String prefix;

    private Debug(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Returns a Debug object that prints with the given prefix.
     * 
     * @param option
     *            the debug option to check
     * @param prefix
     *            the text that starts each printed line
     * @return a Debug object, or null if the option is not on
     */
    public static Debug getInstance(String option, String prefix) {
        return isOn(option) ? new Debug(prefix) : null;
    }

    /**
     * Checks whether a debug option is on.
     * 
     * @param option
     *            the debug option to check
     * @return true if javax.net.debug is set and its value contains the option
     */
    public static boolean isOn(String option) {
        String value = System.getProperty(PROPERTY);
        return value != null && value.contains(option);
    }

    /**
     * Prints the prefix and a message on System.out.
     * 
     * @param message
     *            the message to print
     */
    public void println(String message) {
        System.out.println(prefix + ": " + message);
    }
}
