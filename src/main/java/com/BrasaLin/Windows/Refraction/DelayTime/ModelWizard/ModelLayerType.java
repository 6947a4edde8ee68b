/*
 * Lists the four kinds of model layer, offered as choices in the builder table's type editor.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

public enum ModelLayerType
{
	Free, UpholeSurvey, Refracting, Base
}
