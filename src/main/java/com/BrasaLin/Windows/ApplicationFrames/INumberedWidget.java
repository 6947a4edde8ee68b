/*
 * Holds a widget's instance number, which the manager appends to its label.
 */
package com.BrasaLin.Windows.ApplicationFrames;

public interface INumberedWidget {


	public abstract int getWidgetNumber();
	public abstract void setWidgetNumber(int number);
}
