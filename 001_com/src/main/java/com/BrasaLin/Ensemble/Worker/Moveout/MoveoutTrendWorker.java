/*
 * Applies the moveout trend held by the RefractionModel2 singleton to each ensemble passed to
 * work, and exposes that same ensemble object as its only output. The enable check box and the
 * trend-modified message each lead to a broadcast; for the check box, its state is first copied
 * into parameters. After each run it raises a static counter kept in MoveoutStackWorker whenever a
 * session is active. Labels, parameter keys and broadcast texts are read by index from
 * lookupStrings, which the static initializer fills once.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class MoveoutTrendWorker extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener {

    /**
     * Holds the last ensemble given to work; it stays null until the first run, and outputValid
     * relies on that.
     */
    protected Ensemble ensemble = null;
    protected float[] values = null;

    /*
     * Editor Components
     */
    protected LinearLayoutWidget editor;
    protected JCheckBox enableCheckBox;
    protected SliderWidget slider;

    /**
     * listensToMessenger is set so that handleMessenger receives messages; the other metadata
     * comes from the string table.
     */
    public MoveoutTrendWorker() {
        displayName = lookupStrings[4];
        category = lookupStrings[1];
        description = lookupStrings[2];
        editable = true;
        listensToMessenger = true;
    }

    @Override
    public String uniqueID() {
        return lookupStrings[0];
    }
    
    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object object) {
        try {
            // Only the trend-modified message leads to a broadcast; all other messages are
            // ignored, and any exception is recorded rather than thrown back to the messenger.
            if (message == Messenger.Message.MoveoutTrendModified) {
                this.broadcast(this, lookupStrings[8]);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void handleParameterWidgetChanged(Object widget) {
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Parameters are refreshed before the broadcast so that listeners see the new check
            // box state.
            if (e.getSource() == enableCheckBox) {
                this.getParametersFromWidget();
                this.broadcast(this, lookupStrings[9]);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void getParametersFromWidget() {
        try {
            // Without an editor there are no widgets to read, so the stored parameters keep their
            // current values.
            if (editor == null) {
                return;
            }

            if (enableCheckBox != null) {
                parameters.bool_put(lookupStrings[6], enableCheckBox.isSelected());
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public boolean hasEditorWidget() {
        return true;
    }
    
    @Override
    public JComponent editorWidget() throws Exception {
        try {
            // The editor is built on the first call and cached, so later calls return the same
            // component; a failure is recorded and then rethrown to the caller.
            if (editor == null) {
                editor = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                editor.addStretch(10);
            }
            return editor;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    @Override
    protected void work(Ensemble ens) throws Exception {
        // The counter is read before the trend is applied, so the increment below builds on its
        // value from before this run.
        int build_number = MoveoutStackWorker.getValue();
        
        try {
            ensemble = ens;
            // The flag defaults to false when the parameter is absent; a failure marks the run
            // unsuccessful and keeps the exception message instead of throwing.
            boolean endpoint = parameters.bool_get(lookupStrings[3], false);
            RefractionModel2.getInstance().moveoutTrend().apply(ensemble, endpoint);
        } catch (Exception ex) { 
            ExceptionMonitor.add(ex);
            this.success = false;
            this.errorMessage = ex.getMessage();
        }
        
        // The counter is raised whether or not applying the trend succeeded, and only while a
        // session exists; for example, a value of 49 becomes 50.
        if (RefractionModel2.activeSession() != null) {
            MoveoutStackWorker.setValue(build_number+1);
        }
    }

    @Override
    public int outputCount() {
        return 1;
    }
    
    @Override
    public boolean outputValid(int index) throws Exception {
        // outputCount is 1, so only index 0 is valid, and only after work has stored an ensemble.
        if (index == 0) {
            return (ensemble != null);
        }
        return false;
    }
    
    @Override
    public String outputName(int index) throws Exception {
        if (index == 0) {
            return lookupStrings[5];
        }
        
        // Any index other than 0 gets this fallback name rather than an error.
        return lookupStrings[7];
    }
    
    @Override
    public Ensemble output(int index) throws Exception {
        if (index == 0) {
            return ensemble;
        }
        
        return null;
    }
    
    @Override
    public void reloadEditorWidgetFromParams() {
        
    }

    /**
     * A table of ten strings, assigned once when the class loads; the other members index into it
     * directly.
     */
    private static final String[] lookupStrings;

    /*
     * Decodes the string table used by this worker.
     */
    static {
        String[] table = new String[10];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = ' ';
        int position = -1;

        mainloop:
        while (true) {
            // Each chunk is XORed character by character with the key combined with one of seven
            // masks picked by i % 7; the first chunk uses key 117 and the later chunks use 50.
            int key = 117;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int mode = -1;

            while (true) {
                char[] chars = chunk.toCharArray();

                for (int i = 0; i < chars.length; i++) {
                    int mask;
                    switch (i % 7) {
                        case 0: mask = 122; break;
                        case 1: mask = 60; break;
                        case 2: mask = 71; break;
                        case 3: mask = 11; break;
                        case 4: mask = 37; break;
                        case 5: mask = 9; break;
                        default: mask = 28; break;
                    }
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }

                String decoded = new String(chars).intern();
                // Mode -1 handles the first pass and mode 0 the following chunks; in both, the
                // character after a chunk gives the next chunk's length, and the table is
                // published once the end is reached.
                switch (mode) {
                    case 0:
                        table[count++] = decoded;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        lookupStrings = table;
                        break mainloop;
                    default:
                        table[count++] = decoded;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            continue mainloop;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        chunkLength = '\b';
                        position = -1;
                        break;
                }
                key = 50;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }
    
    private static Exception passThrough(Exception ex) {
        return ex;
    }
}
