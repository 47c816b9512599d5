/*
 * Writes log lines to standard output, tagging each with the caller's class name, in braces for
 * info and in square brackets for errors.
 */
package com.albeto;

// introduce a Logger to encapsulate frequent calls to the log method
public class AlbetoLogger {

    public static void info (String s) {
        System.out.println(s);
    }
    
    public static void info (Object object, String s) {
        System.out.println("{" + object.getClass().getName() + "} " + s);
    }

    public static void error (Object object, String s) {
        System.out.println("[" + object.getClass().getName() + "] " + s);
    }
    
    public static void error (Object object, String s, Throwable t) {
        System.out.println("[" + object.getClass().getName() + "] " + s + ", error = " + t);
        // The stack trace also goes to System.out, so it prints next to its error line.
        t.printStackTrace(System.out);
    }

}//AlbetoLogger
