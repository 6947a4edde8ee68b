/*
 * Takes Exception, not Throwable, so an Error cannot be passed to it.
 */
package com.SoldeBex.Shared;

/**
 * Receives the exceptions that ExceptionMonitor is given, in place of its default handling.
 */
public interface IExceptionMonitorRedirect {

	public void addException(Exception err);
}
