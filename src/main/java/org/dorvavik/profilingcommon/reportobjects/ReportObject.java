/*
 * The base of every report that ReadWriteManager caches: it is Serializable so reports can be
 * written to and read back from the cache, and it holds what all reports share, the contact name,
 * the list of attached files and the zipped project that deleteReport removes with the report.
 */
package org.dorvavik.profilingcommon.reportobjects;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public abstract class ReportObject implements Serializable {
	
	protected String contactName;
	protected List<File> files;
	private File zippedProject;
	
	/**
	 * Returns the zipped project attached to this report, or null when none is set.
	 */
	public File getZippedProject() {
		return zippedProject;
	}
	
	/**
	 * Attaches a zipped project, such as the File that ReadWriteManager.zipProject returns.
	 */
	public void setZippedProject(File zippedProject) {
		this.zippedProject = zippedProject;
	}
}
