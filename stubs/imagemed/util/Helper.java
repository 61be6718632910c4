// Stand-in for the archive server that hosts the tasks: formatting and one-line logging to standard output.
package imagemed.util;

import java.util.Arrays;

public class Helper {

    public static String getIntWithZeros(int value, int digits) {
        return String.format("%0" + digits + "d", value);
    }

    /** The throwable with the place it was thrown from. */
    public static String throwable2String(Throwable th) {
        StackTraceElement[] trace = th.getStackTrace();
        return trace.length == 0 ? th.toString() : th + " at " + trace[0];
    }

    public static String toString(Throwable th) {
        return String.valueOf(th);
    }

    public static String toString(String[] values) {
        return Arrays.toString(values);
    }

    public static void ERRORLOG(String text) {
        log("ERROR", text);
    }

    public static void ERRORLOG(String tag, String text) {
        log("ERROR", tag + ": " + text);
    }

    public static void INFOLOG(String text) {
        log("INFO", text);
    }

    public static void INFOLOG(String tag, String text) {
        log("INFO", tag + ": " + text);
    }

    public static void DEBUG(String text) {
        log("DEBUG", text);
    }

    public static void defaultCatch(Exception e) {
        log("ERROR", throwable2String(e));
    }

    private static void log(String level, String text) {
        System.out.println(level + " " + text);
    }
}
