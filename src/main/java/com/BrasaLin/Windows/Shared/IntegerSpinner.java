/*
 * JSpinner on a SpinnerNumberModel, with int accessors that report failures to the exception
 * monitor.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class IntegerSpinner extends JSpinner {

    public IntegerSpinner(int val, int min, int max, int step) {
        // If val lies outside min..max the model constructor throws; the error is reported and the
        // default model stays.
        try { setModel(new SpinnerNumberModel(val, min, max, step)); }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    public void setInt(int v) {
        try {
            SpinnerNumberModel numberModel = (SpinnerNumberModel)getModel();
            numberModel.setValue(v);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    public int getInt() {
        try {
            SpinnerNumberModel numberModel = (SpinnerNumberModel)getModel();
            return numberModel.getNumber().intValue();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        // Reached when reading fails, for example when the model is not a SpinnerNumberModel.
        return 0;
    }
}
