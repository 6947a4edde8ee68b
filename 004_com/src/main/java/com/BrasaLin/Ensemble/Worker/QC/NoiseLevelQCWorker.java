/*
 * A quality-control ensemble worker that measures a noise level for each trace that has data,
 * writes it into a new double header entry, and marks traces whose level exceeds a threshold. The
 * editor widget takes its starting values from the parameter store, and each checkbox, text-field
 * or slider change writes every widget value back through storeWidgetParams, which can broadcast
 * the change. work runs the noise pass, then a DC-bias computation from Tools_Ensemble, and then
 * ORs the noise and DC-bias marks into a boolean flag header when the dictionary has one. A static
 * shared message that is non-null when work starts makes it skip all of this, and work sets that
 * message to an empty string whenever RefractionContext is active.
 */
package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class NoiseLevelQCWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {
    /**
     * Computes the noise measure in work from the copied sample buffer and a window length in
     * samples.
     */
    protected ArrayRenormalization noiseEstimator = new ArrayRenormalization();
    /**
     * Set at the start of work to the input ensemble, which is modified in place and returned as
     * output 0; null until work first runs.
     */
    protected Ensemble outputEnsemble = null;
    /**
     * Scratch buffer reused across traces and reallocated only when a trace's sample count
     * differs, so copyToArray always gets an array of exactly the data length.
     */
    protected float[] traceData = null;
    /**
     * The widgets below are created lazily by editorWidget and stay null until then.
     */
    protected LinearLayoutWidget layoutWidget;
    protected SliderWidget sliderWidget;
    protected JCheckBox dcBiasCheckBox;
    protected JTextField noiseLevelTextField;
    protected JCheckBox flagCheckBox;
    protected JTextField rangeTextField;
    protected Tools_Ensemble ensembleTools = new Tools_Ensemble();
        /**
         * Static, so every instance shares it; work reads it once per call.
         */
        private static String sharedMessage = null;
        /**
         * Takes the display name, description and category from stringTable; an exception here is
         * logged, not thrown.
         */
        public NoiseLevelQCWorker() {
        super();
        try {
        
        displayName = stringTable[6];
        description = stringTable[18];
        category = stringTable[11];
        hasSettings = true;
        } catch (Exception ex) {
        ExceptionMonitor.add(ex);
        }
    }
        
    @Override
    public String uniqueID() {
        return stringTable[10];
    }

    
    /**
     * Reads every widget into the parameter store, so it needs editorWidget to have run first. The
     * inner catch passes the exception unchanged to the outer one, which logs it, so nothing
     * escapes this method.
     */
    protected void storeWidgetParams(boolean broadcastChanges) {
        try {
        parameters.double_put(stringTable[3],sliderWidget.getDoubleValue());
        double noiseThreshold = Tools_Widget.extractDouble(noiseLevelTextField,10,0.01,100);
        parameters.double_put(stringTable[22],noiseThreshold);
        parameters.bool_put(stringTable[0],dcBiasCheckBox.isSelected());
        parameters.bool_put(stringTable[27],flagCheckBox.isSelected());
        double qcWindowSize = Tools_Widget.extractDouble(rangeTextField,100,10,3000);
            try {
        parameters.double_put(stringTable[17],qcWindowSize);
        // Listeners are notified only on user edits; getParametersFromWidget passes false so
        // pulling values stays silent.
        if(broadcastChanges){
            broadcast(this,stringTable[5]);
        }
            } catch (Exception ex) {
        throw unwrapException(ex);
            }
        } catch (Exception ex) {
        ExceptionMonitor.add(ex);
        }
    }
    /**
     * Both checkboxes and the range text field send their events here, and each event stores all
     * widget values and broadcasts.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
        storeWidgetParams(true);
        } catch (Exception ex) {
        ExceptionMonitor.add(ex);
        }
    }
    /**
     * Called by the slider, which got this worker as its listener when it was built.
     */
    public void handleParameterWidgetChanged(Object obj) {
        try {
        storeWidgetParams(true);
        } catch (Exception ex) {
        ExceptionMonitor.add(ex);
        }
    }
    @Override
    public void getParametersFromWidget() {
        try {
        // Before the editor exists there are no widgets to read, so there is nothing to store.
        if(layoutWidget == null) return;
        storeWidgetParams(false);
        } catch (Exception ex) {
        ExceptionMonitor.add(ex);
        }
    }
    @Override
    public boolean hasEditorWidget() {
        return true;
    }
    /**
     * Built once and cached, so later calls return the same widgets without rereading parameters.
     * A failure is logged and then rethrown to the caller.
     */
    @Override
    public JComponent editorWidget() throws Exception {
        try {
        if (this.layoutWidget == null) {
            layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
            // The slider starts from the stored value under the same key work reads as the cutoff,
            // defaulting to 100.
            double freq = parameters.double_get(stringTable[3],100.0);
            sliderWidget = new SliderWidget(this,null,stringTable[14],SwingConstants.HORIZONTAL,freq,12,2000);
            sliderWidget.setRangeLocked(false);
            Tools_FontChanger.changeSizeOfFont(sliderWidget,-1,null,true);
            layoutWidget.addComponent(sliderWidget,0);

                // Each createVertical call starts a new labelled group, so the checkbox and text
                // field that follow are placed inside it.
                LinearLayoutWidget sub = layoutWidget.createVertical(0,stringTable[21],0);
                boolean isEnabled = parameters.bool_get(stringTable[0],true);
                dcBiasCheckBox = new JCheckBox(stringTable[20]);
                dcBiasCheckBox.setSelected(isEnabled);
                dcBiasCheckBox.addActionListener(this);
                sub.addComponent(dcBiasCheckBox,0);
                double level = parameters.double_get(stringTable[22],20);
                noiseLevelTextField = sub.createSubTextField(stringTable[1],Double.toString(level),this);

                sub = layoutWidget.createVertical(0,stringTable[2],0);
                boolean flagSelected = parameters.bool_get(stringTable[27],true);
                flagCheckBox = new JCheckBox(stringTable[19]);
                flagCheckBox.setSelected(flagSelected);
                flagCheckBox.addActionListener(this);
                sub.addComponent(flagCheckBox,0);
                double winSize = parameters.double_get(stringTable[17],150);
                rangeTextField = sub.createSubTextField(stringTable[15],Double.toString(winSize),this);
                rangeTextField.addActionListener(this);

            layoutWidget.addStretch(10);

        }
        return layoutWidget;
        } catch (Exception ex) {
        ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    /**
     * The setters write only to the parameter store; an open editor keeps showing its old values,
     * and errors are logged.
     */
    public void setCutoffFrequency(double f){
        try {
        parameters.double_put(stringTable[28],f);
        } catch (Exception ex) {
        ExceptionMonitor.add(ex);
        }
    }
    public void setNoiseLevel(double f){
        try {
        parameters.double_put(stringTable[22],f);
        } catch (Exception ex) {
        ExceptionMonitor.add(ex);
        }
    }
    public void setDcBiasEnabled(boolean b){
        try {
        parameters.bool_put(stringTable[0],b);
        } catch (Exception ex) {
        ExceptionMonitor.add(ex);
        }
    }
    public void setFlagEnabled(boolean b){
        try {
        parameters.bool_put(stringTable[27],b);
        } catch (Exception ex) {
        ExceptionMonitor.add(ex);
        }
    }

    /**
     * Changes the given ensemble in place; failures mark the worker invalid instead of being
     * thrown.
     */
    protected void work(Ensemble ensemble) throws Exception {
        // Captured before processing, so a change to the shared message during this call does not
        // affect it.
        String pendingMessage = NoiseLevelQCWorker.getSharedMessage();
        try {
        this.outputEnsemble = ensemble;
        //cutoff frequency
        double cutoffFrequency = parameters.double_get(stringTable[3],100.0);
        //threshold
        double threshold = parameters.double_get(stringTable[7],10.0);
        // flag enabled
        boolean flagEnabled = parameters.bool_get(stringTable[9],true);

        // Returns before any header entry is added, but outputEnsemble is already set, so
        // outputValid(0) still reports true.
        if(Math.abs(cutoffFrequency) < 4){
            valid = false;
            errorMessage = stringTable[26];
            return;
        }

        // The returned index is used to store the noise value on every processed trace.
        int noiseLevelEntry = ensemble.dictionary().addEntry(stringTable[23],stringTable[16],DataType.Double);
        // once a shared message is set, the traces are left unprocessed
        processing: {
        for (int i = 0; i < ensemble.traceCount(); i++) {
            EnsembleTrace t = ensemble.trace(i);
                if (pendingMessage != null) {
                    break processing;
                }
                // Traces without data get no noise value, and their noiseFlagged is left as it
                // was.
                if (t.hasData()) {
            FloatArrayWrapper data = t.data();
                    if (traceData == null) {
                traceData = new float[data.length()];
            }
                    if (traceData.length != data.length()) {
                        traceData = new float[data.length()];
            }
            data.copyToArray(traceData);
            // window length in samples
            int size = (int)(cutoffFrequency/data.getSampleInterval());
            
            // With a cutoff of 100 and a sample interval of 0.5 the window is 200 samples, and
            // with 0.3 the cast truncates 333.3 to 333. The estimator result is multiplied by 100
            // before it is stored and compared.
            float max = 100 * noiseEstimator.computeNoiseLevel(traceData,size);
            t.header().putDouble(noiseLevelEntry,max);
            // Reset first so a mark from an earlier run cannot survive; the comparison is strict,
            // so with threshold 10 a level of exactly 10 is not flagged.
            t.noiseFlagged = false;

            if(flagEnabled && max > threshold){
                t.noiseFlagged = true;
            }
            if (pendingMessage == null) {
                continue;
            }
                }
        }
        // Runs over the whole ensemble after the noise pass; the merge below reads each trace's
        // dcBiasFlagged.
        double dcBiasWindowSize = parameters.double_get(stringTable[24],150);
        boolean dcBiasEnabled = parameters.bool_get(stringTable[13],true);
        ensembleTools.computeDCBias(ensemble,dcBiasEnabled,dcBiasWindowSize);
        // The merge runs only when the dictionary already has the flag entry. Each stored flag is
        // ORed with the enabled marks, so the merge can set a flag but never clears one.
        if(ensemble.dictionary().containsEntry(stringTable[4],stringTable[25])){
            int flagEntry = ensemble.dictionary().getEntryIndex(stringTable[4],stringTable[12]);
                for (int i = 0; i < ensemble.traceCount(); i++) {
                    EnsembleTrace trace = ensemble.trace(i);
                    boolean flagged = trace.header().getBool(flagEntry);
                    if (pendingMessage != null) {
                        break;
                    }
                    if (flagEnabled) {
                        flagged |= trace.noiseFlagged;
                    }
                    if (dcBiasEnabled) {
                        flagged |= trace.dcBiasFlagged;
                    }
                    trace.header().putBool(flagEntry,flagged);
                }
        }
        }
        }
        catch (Exception e) {
        ExceptionMonitor.add(e);
            this.valid = false;
        this.errorMessage = e.getMessage();
    }
    // Runs after success, failure and the early return alike. The empty string is non-null, so
    // while it stays set, later work calls on any instance skip the processing block.
    try {
        if (RefractionContext.isActive()) {
            NoiseLevelQCWorker.setSharedMessage("");
        }
    }
    catch (Exception e) {
        throw unwrapException(e);
    }
    }
    public int outputCount(){
        return 1;
    }
    /**
     * True only for index 0, and only once work has set the ensemble.
     */
    public boolean outputValid(int _x) throws Exception {
        try {
        switch (_x) {
            case 0:
                return this.outputEnsemble != null;
        }
        return false;
        } catch (Exception ex) {
        throw unwrapException(ex);
        }
    }
    /**
     * Index 0 gets its own name, and every other index falls through to stringTable[8].
     */
    public String outputName(int _x) throws Exception {
        try {
        switch (_x) {
                case 0:
                    return stringTable[29];
        }
        } catch (Exception ex) {
        throw unwrapException(ex);
        }
        return stringTable[8];
    }
    @Override
    public Ensemble output(int _x) throws Exception {
        try {
        switch (_x) {
            case 0:
                return this.outputEnsemble;
        }
        return null;
        } catch (Exception ex) {
        throw unwrapException(ex);
        }
    }

    /**
     * Empty, so widgets are never refreshed from changed parameters.
     */
    public void reloadEditorWidgetFromParams(){

    }
        public static void setSharedMessage(final String sharedMessage) {
        NoiseLevelQCWorker.sharedMessage = sharedMessage;
    }
    
        public static String getSharedMessage() {
        return NoiseLevelQCWorker.sharedMessage;
    }

    /**
     * Returns the exception unchanged, so each rethrow site throws the original object.
     */
    private static Exception unwrapException(Exception e) {
        return e;
    }

    /**
     * Holds 30 entries for parameter keys and widget texts, filled by the static initializer
     * below.
     */
    private static final String stringTable[];
    static {
        String table[] = new String[30];
        int stringTableIndex = 0;
        NoiseLevelQCWorker.setSharedMessage(null);
        String encoded_string = "";
        int encoded_length = "".length();
        int chunk_length = 4;
        int offset = -1;
        int key = 30;
        boolean lastPart = false;
        while (true) {
            String chunk = encoded_string.substring(++offset, offset + chunk_length);
            // decode chunk
            char[] char_chunk = chunk.toCharArray();
            for (int j = 0; j < char_chunk.length; j++) {
                int mask;
                switch (j % 7) {
                case 0:
                    mask = 91;
                    break;
                case 1:
                    mask = 74;
                    break;
                case 2:
                    mask = 51;
                    break;
                case 3:
                    mask = 12;
                    break;
                case 4:
                    mask = 6;
                    break;
                case 5:
                    mask = 59;
                    break;
                default:
                    mask = 126;
                    break;
                }
                char_chunk[j] = (char) (char_chunk[j] ^ (key ^ mask));
            }
            table[stringTableIndex++] = new String(char_chunk).intern();
            if ((offset += chunk_length) < encoded_length) {
                chunk_length = encoded_string.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            encoded_string = "";
            encoded_length = "".length();
            chunk_length = 6;
            offset = -1;
            key = 54;
            lastPart = true;
        }
        stringTable = table;
    }
}
