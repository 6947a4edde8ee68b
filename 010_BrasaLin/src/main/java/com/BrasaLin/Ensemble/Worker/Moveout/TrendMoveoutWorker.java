/*
 * Applies the moveout trend held by the RefractionModel singleton to each incoming ensemble and
 * exposes the input ensemble as a single output. The worker also relays changes: a
 * MoveoutTrendModified message, or an action event from its check box, triggers a broadcast. The
 * check box state is stored as a boolean parameter through getParametersFromWidget, while work
 * passes a literal false to the trend's apply call.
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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class TrendMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener {
    
    /**
     * Holds the input of the last work call; output(0) returns this same object.
     */
    protected   Ensemble                    ensemble = null;
    protected   float[]                     samples = null;
    
    protected   LinearLayoutWidget          editorLayout;
    /**
     * getParametersFromWidget and actionPerformed compare against this field; while it is null,
     * neither of them stores the check box state.
     */
    protected   JCheckBox                   checkBox;
    protected   SliderWidget                slider;
    
    /**
     * listensToMessenger is true, so handleMessenger receives messages; constructor failures are
     * recorded and not thrown.
     */
    public TrendMoveoutWorker() {
        try {
            displayName         = strings[5];
            category            = strings[2];
            description         = strings[4];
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
        try {
            // Only MoveoutTrendModified leads to a broadcast; every other message is ignored.
            if (message == Messenger.Message.MoveoutTrendModified) {
                broadcast(this, strings[0]);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleParameterWidgetChanged(Object sender) {
    }

    
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // Events from any other source are ignored; for the check box, parameters are
            // refreshed before the broadcast so listeners read the new state.
            if (event.getSource() == checkBox) {
                getParametersFromWidget();
                broadcast(this, strings[7]);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    
    
    @Override
    public void getParametersFromWidget() {        
        try {
            // Without the editor or the check box nothing is written, and the stored boolean keeps
            // its previous value.
            if (editorLayout == null) return;
            if (checkBox != null)  parameters.bool_put(strings[6], checkBox.isSelected());
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean                          hasEditorWidget() {     return true; }

    @Override
    public JComponent                       editorWidget() throws Exception {
        try {
            // Built once and cached; it holds only a stretch.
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
            // Stored before applying the trend, so output 0 reports valid even if apply throws.
            this.ensemble = input;
            parameters.bool_get(strings[1], false);
            // The trend is fetched from the singleton on every call, so whichever trend the model
            // holds at that moment is applied; the second argument is fixed at false.
            RefractionModel.getInstance().moveoutTrend().apply(this.ensemble, false);
        } catch (Exception e) {
            // Failures are recorded, success is set to false and the exception message becomes
            // errorMessage; nothing is rethrown.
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
            // Only index 0 exists, and it is valid once work has stored an ensemble.
            if (index != 0) return false;
            return (this.ensemble != null);
        } catch (Exception e) {
            throw passThrough(e);
        }
    }

    @Override
    public String                           outputName(int index) throws Exception {
        try {
            // Index 0 gets the output label; other indices fall through to a second string.
            if (index == 0) return strings[9];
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
     * Returns the exception unchanged, so throw passThrough(e) rethrows the original.
     */
    private static Exception passThrough(Exception e) {
        return e;
    }
    
    private final static String[] strings;
    static {
        // Fills the ten-entry table the same way as the other workers: key 72 for the first
        // source, then key 90 with chunk length 5 for the second. Each character is XORed with key
        // ^ mask, where mask repeats every seven positions.
        final String[] strings0 = new String[10];
        int string_id = 0;
        String string = "";
        int string_length = string.length();
        char chunk_length = 8;
        int i = -1;
        loop1: while (true) {
            int key = 72;
            i++;
            String encoded = string.substring(i, i + chunk_length);
            int mode = -1;
            while (true) {
                char[] value = encoded.toCharArray();
                for (int i1 = 0; i1 < value.length; i1++) {
                    int mask;
                    switch (i1 % 7) {
                        case 0:  mask = 22;  break;
                        case 1:  mask = 124; break;
                        case 2:  mask = 126; break;
                        case 3:  mask = 57;  break;
                        case 4:  mask = 52;  break;
                        case 5:  mask = 43;  break;
                        default: mask = 119; break;
                    }
                    value[i1] = (char) (value[i1] ^ (key ^ mask));
                }
                String decoded = new String(value).intern();
                // Reaching the end of the first source switches to the second; reaching the end of
                // the second assigns strings0 to strings and leaves the loop.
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
                        chunk_length = 5;
                        i = -1;
                        break;
                }
                key = 90;
                i++;
                encoded = string.substring(i, i + chunk_length);
                mode = 0;
            }
        }
    }

}
