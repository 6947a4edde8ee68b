/*
 * Lists the kinds of values a model layer's data can hold.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

public enum LayerDataType {Elevation,Velocity,DelayTime,Thickness};
