/*
 * Captures a Throwable's class name, messages, string form and stack frames at construction, so
 * the information can be serialized and shown later without holding the throwable itself. toString
 * rebuilds a multi-line trace from these saved values.
 */
package org.dorvavik.profilingcommon;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class stores only an information about a Throwable object. It does not
 * store the throwable object.
 */
public class ThrowableInfo implements Serializable {

    private final StackTraceElement[] stackTrace;
    private final String name;
    private final String localizedMessage;
    private final String message;
    private final String toStringRep;

    public ThrowableInfo(Throwable t) {
        this.stackTrace = t.getStackTrace();
        this.name = t.getClass().getName();
        this.localizedMessage = t.getLocalizedMessage();
        this.message = t.getMessage();
        this.toStringRep = t.toString();
    }

    public String getName() {
        return name;
    }

    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Arrays.toString puts all frames on one line, in brackets and separated by commas, unlike the
     * one-frame-per-line form built by toString.
     */
    public String getPrintedStackTrace() {
        return Arrays.toString(stackTrace);
    }

    public String getToStringRep() {
        return toStringRep;
    }

    @Override
    public String toString() {
        // The ": message" part is added only when the localized message is neither null nor empty.
        // Each frame then goes on its own line, prefixed with "at".
        String s = name + ((localizedMessage != null && !localizedMessage.equals("")) ? (": " + localizedMessage) : "");
        for (StackTraceElement se : stackTrace) {
            s += "\n        at " + se.toString();
        }
        return s;
    }

}
