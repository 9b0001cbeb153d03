/*
 * Small helpers around the running system.
 */
package org.dorvavik.utilities.system;

public class SystemUtils {

    private SystemUtils() {
    }

    /**
     * Prints the stack trace of <CODE>throwable</CODE>.
     *
     * @param throwable The throwable whose trace is printed.
     * @param toErrorStream <CODE>true</CODE> prints to standard error,
     * <CODE>false</CODE> to standard output.
     */
    public static void printStackTrace(Throwable throwable, boolean toErrorStream) {
        throwable.printStackTrace(toErrorStream ? System.err : System.out);
    }
}
