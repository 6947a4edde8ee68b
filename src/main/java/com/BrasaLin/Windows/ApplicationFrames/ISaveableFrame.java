/*
 * Declares a frame's tab name, label, description and uniqueness flag.
 */
package com.BrasaLin.Windows.ApplicationFrames;

public interface ISaveableFrame {
	public abstract String TAB_NAME();
	public abstract String TAB_LABEL();
	public abstract String TAB_DESCRIPTION();
	public abstract boolean TAB_UNIQUE();
}
