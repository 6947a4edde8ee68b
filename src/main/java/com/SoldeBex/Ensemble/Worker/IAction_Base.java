/*
 * Top-level and sub-task progress are kept apart, each with its own percent and message. Percent
 * is a double with no range fixed here, and failure is a flag plus a separate reason.
 */
package com.SoldeBex.Ensemble.Worker;

/**
 * Status of a unit of work: whether it failed and why, how far it has come, and its status and
 * finish messages.
 */
public interface IAction_Base {

	public boolean getFailed();
	public void    setFailed(boolean bFailed);

	public double  getPercentDone();
	public void    setPercentDone(double dPercentDone);

	public String  getStatusMessage();
	public void    setStatusMessage(String sMessage);

	public String  getFailureReason();
	public void    setFailureReason(String sFailureReason);

	public String  getFinishMessage();
	public void    setFinishMessage(String sFinishMessage);

	public double  getSubTaskPercentDone();
	public void    setSubTaskPercentDone(double dPercentDone);

	public String  getSubTaskStatusMessage();
	public void    setSubTaskStatusMessage(String sMessage);
}
