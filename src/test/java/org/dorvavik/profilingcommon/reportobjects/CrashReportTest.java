/*
 * Checks how CrashReport is built from a thread and a caught exception, how it prints, and which
 * fields decide equality. It also checks that a null thread, an empty stack or a null exception
 * still print and hash.
 */
package org.dorvavik.profilingcommon.reportobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;

import org.dorvavik.profilingcommon.ThrowableInfo;
import org.junit.Test;

public class CrashReportTest {
	
	@Test
	public void buildsReportFromThreadAndCaughtException() throws Exception {
		Exception caught;
		try {
			// parseInt on text throws, which gives a real NumberFormatException with frames; if it
			// did not throw, the next line would fail the test.
			Integer.parseInt("not a number");
			throw new AssertionError("parseInt accepted text");
		} catch (NumberFormatException ex) {
			caught = ex;
		}
		Thread thread = Thread.currentThread();
		CrashReport report = new CrashReport(thread, caught, "opened a file", "2.5");
		
		assertEquals("2.5", report.getVersion());
		assertEquals("opened a file", report.getWorkflow());
		assertEquals(thread.getName(), report.getThreadInfo().getName());
		assertEquals(NumberFormatException.class.getName(), report.getException().getName());
		StackTraceElement top = caught.getStackTrace()[0];
		// The source info is the top frame written as class:line::method().
		assertEquals(top.getClassName() + ":" + top.getLineNumber() + "::" + top.getMethodName() + "()",
				report.getStracktraceSourceInfo());
		assertEquals("Crash on thread\n" + thread.getName() + "\n" + report.getException()
				+ "\n\n*User workflow*\nopened a file", report.toString());
		
		// With the workflow switched off, toString leaves out the workflow section.
		report.setAttachWorkflow(false);
		assertFalse(report.toString().contains("opened a file"));
		
		CrashReport again = new CrashReport(thread, report.getException(), "other", "3.0");
		// Equality and hash code ignore workflow and version: the same thread with the same
		// exception info is equal, while another thread is not.
		assertEquals(report, again);
		assertEquals(report.hashCode(), again.hashCode());
		Thread other = new Thread("other thread");
		assertNotEquals(report, new CrashReport(other, report.getException(), "opened a file", "2.5"));
	}
	
	@Test
	public void reportWithoutThreadOrFramesStaysPrintable() {
		RuntimeException noFrames = new RuntimeException("boom");
		noFrames.setStackTrace(new StackTraceElement[0]);
		// A null thread prints as " unspecified", and an empty stack gives empty source info.
		CrashReport report = new CrashReport(null, new ThrowableInfo(noFrames), "w", "1");
		
		assertTrue(report.toString().startsWith("Crash on thread\n unspecified\njava.lang.RuntimeException: boom"));
		assertEquals("", report.getStracktraceSourceInfo());
		assertEquals(report, report);
		
		// The cast selects the ThrowableInfo constructor. A null exception prints " no exception"
		// and still hashes, so the report can be found in a HashSet.
		CrashReport noException = new CrashReport(null, (ThrowableInfo) null, "w", "1");
		assertTrue(noException.toString().contains(" no exception"));
		assertTrue(new HashSet<>(Collections.singleton(noException)).contains(noException));
	}
}
