/*
 * Applies normal moveout to an incoming ensemble as a single-output worker, using a velocity and a
 * time value read from the worker's parameters. editorWidget builds two sliders once. Their
 * changes flow through handleParameterWidgetChanged into getParametersFromWidget and then a
 * broadcast. work later reads parameters, rejects a near-zero velocity and calls
 * Tools_Ensemble.applyNormalMoveout on the input. The input ensemble is exposed as output 0, and a
 * static counter on RefractionModel is advanced when StackMoveoutWorker.getStacks returns null.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;

import javax.swing.JComponent;

public class NormalMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener {
    
    /**
     * Holds the last ensemble handed to work; output(0) returns this same reference, and
     * outputValid treats null as meaning work has not run yet.
     */
    protected   Ensemble                    ensemble = null;
    protected   float[]                     samples = null;
    
    protected   LinearLayoutWidget          editorLayout;
    protected   SliderWidget                velocitySlider;
    protected   SliderWidget                timeSlider;
    
    /**
     * Labels come from the strings table filled by the static initializer; any exception is
     * recorded by ExceptionMonitor and not thrown, so the worker is still constructed.
     */
    public NormalMoveoutWorker() {
        try {
            displayName         = strings[5];
            category            = strings[0];
            description         = strings[10];
            enabled             = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    public String uniqueID() {
        return strings[2];
    }
    
    @Override
    public void handleParameterWidgetChanged(Object sender) {
        try {
            getParametersFromWidget();
            broadcast(this, strings[3]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void getParametersFromWidget() {        
        try {
            // Before editorWidget has run, both sliders are null, so this early return avoids
            // dereferencing them and leaves parameters unchanged.
            if (editorLayout == null) return;
            
            parameters.double_put(strings[11], velocitySlider.getDoubleValue());
            parameters.double_put(strings[9], timeSlider.getDoubleValue());
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean                          hasEditorWidget() {     return true; }

    @Override
    public JComponent                       editorWidget() throws Exception {
        try {
            // Built once and cached; later calls return the same layout, so the sliders keep their
            // state between calls.
            if (editorLayout       == null) {
                editorLayout= new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                
                // Starting slider values fall back to 2000.0 each when the keys are absent from
                // parameters.
                double velocity = parameters.double_get(strings[5], 2000.0);
                double time    = parameters.double_get(strings[1], 2000.0);
                velocitySlider         = new SliderWidget(this, null, strings[4], 0, velocity, 100.0, 30000.0);
                timeSlider         = new SliderWidget(this, null, strings[13], 0, time, 0.0, 10000.0);
                // Only the velocity slider has setRangeLocked(false) applied; the time slider
                // keeps whatever default SliderWidget uses.
                velocitySlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(velocitySlider, -1, null, true);
                Tools_FontChanger.changeSizeOfFont(timeSlider, -1, null, true);
                editorLayout.addComponent(velocitySlider, 0);
                editorLayout.addComponent(timeSlider, 0);
                editorLayout.addStretch(10);
            }
            return editorLayout;
        } catch (Exception e) {
            // The failure is recorded and then rethrown, so the caller learns that the editor
            // could not be built.
            ExceptionMonitor.add(e);
            throw e;
        }
    }
    
    /**
     * getStacks is called before the try block, so anything it throws leaves work without being
     * recorded and without setting success.
     */
    protected void work(Ensemble input) throws Exception {
        boolean result;
        RefractionModel[] stacks = StackMoveoutWorker.getStacks();
        try {
            this.ensemble = input;
            
            // Velocity defaults to 0.0, so a missing key always falls into the rejection below;
            // the period defaults to 2000.0.
            double velocity = parameters.double_get(strings[5], 0.0);
            double period = parameters.double_get(strings[1], 2000.0);
            
            // Rejects zero or tiny velocities, either sign: for example 0.0005 gives abs 0.0005 <
            // 0.001, so success becomes false and the method returns before the counter step at
            // the end.
            if (Math.abs(velocity) < 0.001) {
                success = false;
                errorMessage = strings[12];
                return;
            }
            
            // A false result is reported as a failure, but this.ensemble already holds the input,
            // so output 0 still reports valid.
            result = Tools_Ensemble.applyNormalMoveout(this.ensemble, velocity, period);
            if (result == false) {
                success = false;
                errorMessage = strings[6];
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            success = false;
            errorMessage = e.getMessage();
        }
        // Bumps the shared counter while no stacks are registered
        if (stacks == null) {
            // A read, increment and write on a static counter. It runs after success and after a
            // caught exception, but not after the early velocity return.
            int number = RefractionModel.getCounter();
            RefractionModel.setCounter(++number);
        }
    }
    
    @Override
    public int                              outputCount() { return 1; }

    @Override
    public boolean                          outputValid(int index) throws Exception {
        try {
            // Only index 0 exists; it counts as valid once work has stored an ensemble, even if
            // work reported failure.
            if (index != 0) return false;
            return (this.ensemble != null);
        } catch (Exception e) {
            throw passThrough(e);
        }
    }

    @Override
    public String                           outputName(int index) throws Exception {
        try {
            // Index 0 gets the output label; any other index falls through to a second string and
            // does not throw.
            if (index == 0) return strings[7];
        } catch (Exception e) {
            throw passThrough(e);
        }
        return strings[8];
    }

    @Override
    public Ensemble                         output(int index) throws Exception {
        try {
            if (index == 0) return this.ensemble;
            return null;
        } catch (Exception e) {
            throw passThrough(e);
        }
    }

    @Override
    public void                             reloadEditorWidgetFromParams() {

    }

    /**
     * Returns its argument unchanged, so throw passThrough(e) rethrows the original exception.
     */
    private static Exception passThrough(Exception e) {
        return e;
    }
    
    private final static String[] strings;
    static {
        // Fills the 14-entry table by XORing each chunk's characters with key ^ mask, where mask
        // cycles through seven values by position modulo 7; the character right after a chunk
        // gives the next chunk's length.
        final String[] strings0 = new String[14];
        int string_id = 0;
        String string = "";
        int string_length = string.length();
        char chunk_length = 19;
        int i = -1;
        loop1: while (true) {
            int key = 16;
            i++;
            String encoded = string.substring(i, i + chunk_length);
            int mode = -1;
            while (true) {
                char[] value = encoded.toCharArray();
                for (int i1 = 0; i1 < value.length; i1++) {
                    int mask;
                    switch (i1 % 7) {
                        case 0:  mask = 119; break;
                        case 1:  mask = 26;  break;
                        case 2:  mask = 105; break;
                        case 3:  mask = 64;  break;
                        case 4:  mask = 36;  break;
                        case 5:  mask = 72;  break;
                        default: mask = 84;  break;
                    }
                    value[i1] = (char) (value[i1] ^ (key ^ mask));
                }
                String decoded = new String(value).intern();
                // The default mode reads the first source with key 16. When it is used up, the
                // loop switches to the second source with chunk length 18, key 9 and mode 0. Mode
                // 0 assigns strings0 to strings when that source ends.
                switch (mode) {
                    case 0:
                        strings0[string_id++] = decoded;
                        if ((i += chunk_length) < string_length) {
                            chunk_length = string.charAt(i);
                            break;
                        }
                        strings = strings0;
                        break loop1;
                    default:
                        strings0[string_id++] = decoded;
                        if ((i += chunk_length) < string_length) {
                            chunk_length = string.charAt(i);
                            continue loop1;
                        }
                        string = "";
                        string_length = string.length();
                        chunk_length = 18;
                        i = -1;
                        break;
                }
                key = 9;
                i++;
                encoded = string.substring(i, i + chunk_length);
                mode = 0;
            }
        }
    }

}
