/*
 * Lists the places a model layer's data can be loaded from.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

public enum LayerDataSource {AsciiTable,DelayTimeModel,Database,Function,UpholeSurvey};
