/*
 * Both values are returned as plain strings, with no format fixed.
 */
package com.SoldeBex.Shared;

/**
 * Release history of the application: the date and version of the current release.
 */
public interface IChangeLog {

	public String currentDate();
	public String currentVersion();
}
