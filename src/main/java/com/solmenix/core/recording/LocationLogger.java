/*
 * Declares a reporting contract with one message method per severity: error, warning and info.
 */
package com.solmenix.core.recording;

public interface LocationLogger
{
	public void logError(String msg);
	public void logWarning(String msg);
	public void logInfo(String msg);
}
