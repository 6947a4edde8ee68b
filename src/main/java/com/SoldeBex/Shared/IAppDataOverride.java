/*
 * Only the projects path can be overridden through this interface, by its single method.
 */
package com.SoldeBex.Shared;

/**
 * Lets a host application replace the shared application data settings, such as the directory
 * where projects are kept.
 */
public interface IAppDataOverride {

	public String overrideProjectsPath();
}
