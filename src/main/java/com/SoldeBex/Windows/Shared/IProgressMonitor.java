/*
 * Callback that a running task reports to: a completion percentage, a description and two levels
 * of message.
 */
package com.SoldeBex.Windows.Shared;

/**
 * Receives the progress of a running task: how much is done and what it is doing.
 */
public interface IProgressMonitor {

	public void setPercentDone(double percent);
	public void setDescription(String description);
	public void setMessage_Level1(String message);
	public void setMessage_Level2(String message);
}
