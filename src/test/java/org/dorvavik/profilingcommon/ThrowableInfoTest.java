/*
 * Checks that ThrowableInfo keeps a throwable's toString text and its frames as strings, and how
 * it formats them.
 */
package org.dorvavik.profilingcommon;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ThrowableInfoTest {

    @Test
    public void keepsTheThrowablesTextAndFrames() {
        IllegalStateException thrown = thrownBy("broken state");
        ThrowableInfo info = new ThrowableInfo(thrown);
        StackTraceElement[] frames = thrown.getStackTrace();

        assertEquals(thrown.toString(), info.getToStringRep());
        assertEquals(Arrays.toString(frames), info.getPrintedStackTrace());
        StringBuilder expected = new StringBuilder("java.lang.IllegalStateException: broken state");
        for (StackTraceElement frame : frames) {
            // Each frame goes on its own line, after a newline, eight spaces and "at".
            expected.append("\n        at ").append(frame);
        }
        assertEquals(expected.toString(), info.toString());

        // Throwable.toString would end with a colon and a space for an empty message, but with
        // either null or empty the first line here is just the class name.
        for (String message : new String[]{null, ""}) {
            assertEquals("java.lang.IllegalStateException", new ThrowableInfo(thrownBy(message)).toString().split("\n")[0]);
        }
    }

    private static IllegalStateException thrownBy(String message) {
        try {
            throw new IllegalStateException(message);
        } catch (IllegalStateException ex) {
            return ex;
        }
    }
}
