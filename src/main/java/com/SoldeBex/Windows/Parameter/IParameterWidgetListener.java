/*
 * The sender comes as Object, so an implementation must cast it before use.
 */
package com.SoldeBex.Windows.Parameter;

/**
 * Told when a parameter widget's value has changed.
 */
public interface IParameterWidgetListener {

	public void handleParameterWidgetChanged(Object sender);
}
