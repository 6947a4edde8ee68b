/*
 * Callback that receives a sender and the name of a property that changed.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

public interface IPropertyChangedListener {
    void handlePropertyChanged(Object sender, String propertyName);
}
