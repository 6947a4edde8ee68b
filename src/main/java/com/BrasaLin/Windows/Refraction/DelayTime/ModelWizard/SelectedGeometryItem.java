/*
 * Holds an index and a source flag, defaulting to -1 and true.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

public class SelectedGeometryItem
{
	public int Index = -1;
	public Boolean IsSrc = true;
}
