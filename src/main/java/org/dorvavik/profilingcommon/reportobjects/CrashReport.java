/*
 * Holds one crash: the thread it happened on, the exception details, the user workflow text, a
 * version string and flags for what to attach. The contact name and file list are fields inherited
 * from ReportObject. Two reports are equal only when both have thread and exception info and these
 * match, so repeated crashes of the same kind on the same thread can be treated as duplicates.
 * toString renders a plain-text summary and adds the workflow only when its flag is set.
 */
package org.dorvavik.profilingcommon.reportobjects;

import java.util.ArrayList;
import java.util.Objects;

import org.dorvavik.core.configuration.ToolConfiguration;
import org.dorvavik.profilingcommon.FileIO.ReadWriteManager;
import org.dorvavik.profilingcommon.ThreadInfo;
import org.dorvavik.profilingcommon.ThrowableInfo;

public class CrashReport extends ReportObject {
	
	private String version;
	
	private ThreadInfo threadInfo;
	private ThrowableInfo throwableInfo;
	private String workflow;
	private boolean attachSystemInfo;
	private boolean attachLastErrorStacktrace;
	private boolean attachWorkflow;
	
	/**
	 * Wraps the raw Throwable in a ThrowableInfo, turns on all three attach flags and uses a
	 * placeholder contact name.
	 */
	public CrashReport(Thread thread, Throwable exception, String workflow, String version){
		this(thread, new ThrowableInfo(exception), workflow, version, true, true, true, "<No contact name>");
	}
	
	/**
	 * Same defaults as the Throwable constructor, for callers that already hold a ThrowableInfo.
	 */
	public CrashReport(Thread thread, ThrowableInfo exception, String workflow, String version){
		this(thread, exception, workflow, version, true, true, true, "<No contact name>");
	}
	
	public CrashReport(Thread thread, ThrowableInfo exception, String workflow, String version,  boolean attachSystemInfo, boolean attachLastErrorStacktrace,
			boolean attachWorkflow, String contactName) {
		this.version = ToolConfiguration.getInstance().getToolchainVersion(false);
		threadInfo = new ThreadInfo(thread);
		throwableInfo = exception;
		this.workflow = workflow;
		// contactName is not declared in this class; it is the inherited field.
		this.contactName = contactName;
		// The version passed in replaces the value set from the tool configuration above.
		this.version = version;
		this.attachSystemInfo = attachSystemInfo;
		this.attachLastErrorStacktrace = attachLastErrorStacktrace;
		this.attachWorkflow = attachWorkflow;
		this.files = new ArrayList<>();
		ReadWriteManager.verifyAndRemoveFiles(this.files);
	}
	
	public ThreadInfo getThreadInfo() {
		return threadInfo;
	}
	
	public String getVersion() {
		return version;
	}
	
	public ThrowableInfo getException() {
		return throwableInfo;
	}
	
	/**
	 * Uses element 0 of the stack trace, the frame where the exception was raised, formatted as
	 * Class:line::method(), e.g. "a.Foo:42::run()". Returns an empty string when there is no
	 * exception, no trace or a null frame.
	 */
	public String getStracktraceSourceInfo(){
		String stracktraceSourceInfo = "";
		if(this.getException()!=null) {
			StackTraceElement[] stackTraceElements = this.getException().getStackTrace();
			if(stackTraceElements!=null && stackTraceElements.length>0) {
				StackTraceElement lastStackTraceElement = stackTraceElements[0];
				if(lastStackTraceElement!=null) {
					stracktraceSourceInfo=lastStackTraceElement.getClassName()+":"+lastStackTraceElement.getLineNumber()+"::"+lastStackTraceElement.getMethodName()+"()";
				}
			}
		}
		return stracktraceSourceInfo;
	}
	
	public boolean isAttachSystemInfo() {
		return attachSystemInfo;
	}
	
	public void setAttachSystemInfo(boolean attachSystemInfo) {
		this.attachSystemInfo = attachSystemInfo;
	}
	
	public boolean isAttachLastErrorStacktrace() {
		return attachLastErrorStacktrace;
	}
	
	public void setAttachLastErrorStacktrace(boolean attachLastErrorStacktrace) {
		this.attachLastErrorStacktrace = attachLastErrorStacktrace;
	}
	
	public boolean isAttachWorkflow() {
		return attachWorkflow;
	}
	
	public void setAttachWorkflow(boolean attachWorkflow) {
		this.attachWorkflow = attachWorkflow;
	}
	
	public String getWorkflow() {
		return workflow;
	}
	
	/**
	 * The thread part comes from ThreadInfo.gethashCode(); a null throwableInfo counts as 0.
	 */
	@Override
	public int hashCode() {
		return threadInfo.gethashCode() ^ Objects.hashCode(throwableInfo);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CrashReport other = (CrashReport) obj;
		// A report with null thread or exception info equals only itself.
		if (threadInfo == null || other.threadInfo == null)
			return false;
		if (throwableInfo == null || other.throwableInfo == null)
			return false;
		return threadInfo.equals(other.threadInfo) && throwableInfo.equals(other.throwableInfo);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Crash on thread\n");
		// Either a null threadInfo or a null thread name prints " unspecified".
		builder.append(threadInfo == null || threadInfo.getName() == null ? " unspecified" : threadInfo.getName());
		builder.append("\n");
		builder.append(throwableInfo != null ? throwableInfo : " no exception");
		// Only the workflow flag changes this text; the other attach flags are not read here.
		if (this.isAttachWorkflow()) {
			builder.append("\n\n*User workflow*\n");
			builder.append(this.getWorkflow());
		}

		return builder.toString();
	}
}
