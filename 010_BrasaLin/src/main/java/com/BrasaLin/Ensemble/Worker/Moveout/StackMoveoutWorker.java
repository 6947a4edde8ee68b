/*
 * Wraps a stacking step as a single-output ensemble worker. work takes the first name in
 * RefractionModel's interpolator catalog, looks up that interpolator and applies the instance's
 * StackWindow to the input ensemble with the fixed values 0.0f and 35.0. The editor is an empty
 * layout, and the messenger, parameter and action handlers do nothing, so no user setting reaches
 * work. A static RefractionModel array held by the class is exposed through setStacks and
 * getStacks; NormalMoveoutWorker reads it to decide whether to advance a counter.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Stack.Interpolator;
import com.BrasaLin.Stack.InterpolatorCatalog;
import com.BrasaLin.Stack.StackWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class StackMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener {
    
    /**
     * Last input passed to work, returned as the same object by output(0).
     */
    protected   Ensemble                    ensemble = null;
    protected   float[]                     samples = null;
    
    protected   LinearLayoutWidget          editorLayout;
    protected   SliderWidget                slider;
    
    /**
     * One StackWindow per worker instance, created with the worker and reused on every call to
     * work.
     */
    protected   StackWindow                 stackTool = new StackWindow();
    
    /**
     * listensToMessenger is set to true, yet messages delivered to handleMessenger are ignored
     * because its body is empty.
     */
    public StackMoveoutWorker() {
        try {
            displayName         = strings[4];
            category            = strings[1];
            description         = strings[0];
            enabled             = true;
            listensToMessenger  = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    public String uniqueID() {
        return strings[3];
    }
    
    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object object) {
    }

    @Override
    public void handleParameterWidgetChanged(Object sender) {
    }

    
    @Override
    public void actionPerformed(ActionEvent event) {
    }

    
    
    @Override
    public void getParametersFromWidget() {        
        try {
            // Only checks that the editor exists; no values are copied into parameters.
            if (editorLayout == null) return;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean                          hasEditorWidget() {     return true; }

    @Override
    public JComponent                       editorWidget() throws Exception {
        try {
            // Created once and cached; the layout holds only a stretch.
            if (editorLayout       == null) {
                editorLayout= new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                
                editorLayout.addStretch(10);
            }
            return editorLayout;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }
    
    protected void work(Ensemble input) throws Exception {
        try {
            this.ensemble = input;
            
            // An empty ensemble returns at once with success untouched, but this.ensemble is
            // already set, so output 0 still reports valid.
            if (this.ensemble.traceCount() < 1) return;
            
            int samplesPerTrace = this.ensemble.trace(0).data().length();
            
            // The interpolator is always the first entry of names(); any failure in this lookup is
            // caught below, setting success to false with the exception message.
            InterpolatorCatalog interpolators = RefractionModel.getInstance().interpolatorCatalog();
            String interpolatorName = interpolators.names().get(0);
            Interpolator interpolator = interpolators.byName(interpolatorName);
            
            // Every run uses the constants 0.0f and 35.0, since no parameter is read here.
            stackTool.apply(this.ensemble, interpolator, 0.0f, 35.0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            success = false;
            errorMessage = e.getMessage();
        }
    }
    
    @Override
    public int                              outputCount() { return 1; }

    @Override
    public boolean                          outputValid(int index) throws Exception {
        try {
            // Only index 0 exists, and it is valid once any ensemble has been stored.
            if (index != 0) return false;
            return (this.ensemble != null);
        } catch (Exception e) {
            throw passThrough(e);
        }
    }

    @Override
    public String                           outputName(int index) throws Exception {
        try {
            // Index 0 gets one label; any other index falls through to a second string.
            if (index == 0) return strings[2];
        } catch (Exception e) {
            throw passThrough(e);  
        }
        return strings[5];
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
     * Static, so one array is shared by every instance and read by NormalMoveoutWorker; setStacks
     * replaces the reference and does not copy the array.
     */
    private static RefractionModel[]                     stacks;
    public static void setStacks(RefractionModel[] newStacks) {
        stacks = newStacks;
    }
    public static RefractionModel[] getStacks() {
        return stacks;
    }

    /**
     * Returns the exception unchanged, so the callers' throw rethrows the original.
     */
    private static Exception passThrough(Exception e) {
        return e;
    }
    
    private final static String[] strings;
    static {
        // Builds the six-entry string table with the same chunked XOR scheme as the other workers:
        // key 22 for the first source, then key 93 with chunk length 3 for the second.
        final String[] strings0 = new String[6];
        int string_id = 0;
        String string = "";
        int string_length = string.length();
        char chunk_length = 7;
        // Seeds stacks with a three-slot array of null entries before any string is decoded. If
        // the class is not yet initialized, a first static call to getStacks from elsewhere runs
        // this initializer, so the field is set before it is read.
        StackMoveoutWorker.setStacks(new RefractionModel[3]);
        int i = -1;
        loop1: while (true) {
            int key = 22;
            i++;
            String encoded = string.substring(i, i + chunk_length);
            int mode = -1;
            while (true) {
                char[] value = encoded.toCharArray();
                for (int i1 = 0; i1 < value.length; i1++) {
                    int mask;
                    switch (i1 % 7) {
                        case 0:  mask = 113; break;
                        case 1:  mask = 92;  break;
                        case 2:  mask = 125; break;
                        case 3:  mask = 125; break;
                        case 4:  mask = 41;  break;
                        case 5:  mask = 26;  break;
                        default: mask = 19;  break;
                    }
                    value[i1] = (char) (value[i1] ^ (key ^ mask));
                }
                String decoded = new String(value).intern();
                // The default mode consumes the first source and loops over its chunks; mode 0
                // consumes the second and assigns strings0 to strings once that source ends.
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
                        chunk_length = 3;
                        i = -1;
                        break;
                }
                key = 93;
                i++;
                encoded = string.substring(i, i + chunk_length);
                mode = 0;
            }
        }
    }

}
