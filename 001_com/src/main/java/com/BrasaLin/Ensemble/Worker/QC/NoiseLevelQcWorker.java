package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 *
 *  Computes a noise level for each trace, flags noisy traces, and merges
 *  the noise and DC kill flags into the trace headers.
 */
public class NoiseLevelQcWorker extends EnsembleWorker_Base  implements IParameterWidgetListener, ActionListener
 {
    protected ArrayRenormalization renormalizer = new ArrayRenormalization();	//  Helps compute trace noise levels.
    protected Ensemble ensemble = null;	            //  The output ensemble.
    protected float traceBuffer[] = null;		    //  Used in algorithm to help compute trace noise levels.

    protected LinearLayoutWidget panel;   //  NoiseLevelWorker parameters window assets.
    protected SliderWidget slider;
    protected JCheckBox enableCheckBox;
    protected JTextField levelField;
    protected JCheckBox dcCheckBox;
    protected JTextField windowField;
    protected Tools_Ensemble ensembleTools = new Tools_Ensemble();

    private static final String[] strings;

    //  Decodes the string table used for parameter keys and labels.
    static {
        String[] tokens = new String[30];
        int n = 0;
        String path = "";
        int m = path.length();
        char per = '\u0006';
        int line = -1;

        outer:
        while (true) {
            int sid = 102;
            line++;

            String s = path.substring(line, line + per);
            int column = -1;

            while (true) {
                char[] arr = s.toCharArray();
                for (int i = 0; i < arr.length; i++) {
                    int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 1;
                            break;
                        case 1:
                            mask = 76;
                            break;
                        case 2:
                            mask = 100;
                            break;
                        case 3:
                            mask = 105;
                            break;
                        case 4:
                            mask = 62;
                            break;
                        case 5:
                            mask = 116;
                            break;
                        default:
                            mask = 110;
                            break;
                    }
                    char c = arr[i];
                    arr[i] = (char) (c ^ (sid ^ mask));
                }

                String value = new String(arr).intern();
                switch (column) {
                    case 0:
                        tokens[n++] = value;
                        if ((line += per) < m) {
                            per = path.charAt(line);
                            break;
                        }
                        strings = tokens;
                        break outer;

                    default:
                        tokens[n++] = value;
                        if ((line += per) < m) {
                            per = path.charAt(line);
                            continue outer;
                        }
                        path = "";
                        m = path.length();
                        per = '\u0006';
                        line = -1;
                        break;
                }
                sid = 47;
                line++;
                s = path.substring(line, line + per);
                column = 0;
            }
        }
    }

    /**
     *  Constructor
     */
    public NoiseLevelQcWorker ()
    {
        try {
            pluginName = strings[15];
            pluginGroup = strings[12];
            pluginDescription = strings[10];
            editable = true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     *   Returns unique ID for plugin.
     */
    @Override
    public String uniqueID () {
        return strings[22];
    }

    /**
     * Called to put the current data from the widgets into the parameter tree.
     * Optionally, broadcast to EnsembleWorker_Base listeners.
     */
    protected void putParameters(boolean parametersChangedMessage)
    {
        try {
            parameters.double_put(strings[29], slider.getDoubleValue());
            parameters.double_put(strings[13], Tools_Widget.extractDouble(levelField,10.0,.01,100.0));
            parameters.bool_put(strings[1], enableCheckBox.isSelected());
            parameters.bool_put(strings[21], dcCheckBox.isSelected());
            parameters.double_put(strings[4], Tools_Widget.extractDouble(windowField, 100.0, 10.0, 3000.0));

            if (parametersChangedMessage)
                broadcast(this, strings[26]);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Called by Swing when one of the widgets has changed.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try {
            putParameters(true);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * From the IParameterWidgetListener interface:
     * called when the slider widget has changed.
     */
    public void handleParameterWidgetChanged(Object sender)
    {
        try {
            putParameters(true);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Retrieves the parameters from the widgets, if the editor
     * has been built.
     */
    @Override
    public void getParametersFromWidget()
    {
        try {
            if (panel == null) return;
            putParameters(false);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    /**
     * Returns a flag indicating whether this plug in has an editing
     * widget to display.
     */
    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }

    /**
     * Creates and returns the widget component for editing parameters.
     */
    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (panel == null) {
                panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                //
                //	The noise level window slider.

                slider = new SliderWidget (this, null, strings[8], 0,
                                            parameters.double_get(strings[0],100.0), 12.0, 2000.0);
                slider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(slider,-1,null,true);
                panel.addComponent(slider,0);

                //
                //	Lay out the widget panels
                //	on this panel.
                //

                LinearLayoutWidget jPanel = panel.createVertical(0,strings[9], 0);
                enableCheckBox = new JCheckBox(strings[3]);
                enableCheckBox.setSelected(parameters.bool_get(strings[23], true));
                enableCheckBox.addActionListener(this);
                jPanel.addComponent(enableCheckBox, 0);
                levelField = jPanel.createSubTextField(strings[11], Double.toString(parameters.double_get(strings[6], 20.0)), this);

                //	The DC bias panel.
                jPanel = panel.createVertical(0, strings[24], 0);
                dcCheckBox = new JCheckBox(strings[18]);
                dcCheckBox.setSelected(parameters.bool_get(strings[20], true));
                dcCheckBox.addActionListener(this);
                jPanel.addComponent(dcCheckBox, 0);
                windowField = jPanel.createSubTextField(strings[27],Double.toString(parameters.double_get(strings[14],150.0)),this);
                windowField.addActionListener(this);
                
                panel.addStretch(10);
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }

        //
        //
        //	Return the parameter panel.
        return panel;
    }

    /**
     * Sets the slider value for the noise level window.
     * @param sliderValue new noise level window value.
     */
    public void setSliderValue(double sliderValue) {
        try {
            parameters.double_put(strings[29], sliderValue);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     *  Sets the noise level threshold value.
     * @param threshold selected noise level threshold.
     */
    public void setThreshold(double threshold) {
        try {
            parameters.double_put(strings[13], threshold);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Sets the enable flag.
     * @param enable the value of the enable flag.
     */
    public void setEnableFlag(boolean enable) {
        try {
            parameters.bool_put(strings[1], enable);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Sets the DC enable flag.
     * @param enable the value of the DC enable flag.
     */
    public void setDcFlag(boolean enable) {
        try {
            parameters.bool_put(strings[21], enable);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     *   Main function that performs the operation.
     */
    protected void work(Ensemble ensemble_i)
            throws Exception {
        String aborted = EnsembleQcProcessor.abortReason();        //  Are we aborting?

        try {
            //
            //	Get information required to process the traces.
            //

            ensemble = ensemble_i;
            double sliderValue = parameters.double_get(strings[29], 100.0);
            double threshold = parameters.double_get(strings[13], 10.0);
            boolean enableFlag = parameters.bool_get(strings[1], true);

            if (Math.abs(sliderValue) < 4.)  {
                DE = false;
                EM = strings[7];
                return;
            }

            //
            //	Add the noise level entries to the dictionary
            //  and compute the noise level trace by trace.
            //

            EnsembleHeaderDictionary dict = ensemble_i.dictionary();
            int packetHeaderIndex = dict.addEntry(strings[19],strings[2],DataType.Double);

            int e = 0;
            while (e < ensemble_i.traceCount()) {
                //
                //	Get the trace to be edited.
                //	and if the trace has valid data, calculate the noise level.
                //

                EnsembleTrace trace = ensemble_i.trace(e);
                if (aborted != null) return;

                if (trace.hasData()) {
                    FloatArrayWrapper data = trace.data();
                    if (traceBuffer==null) traceBuffer = new float[data.length()];
                    if (traceBuffer.length!=data.length())
                        traceBuffer = new float[data.length()];
                    data.copyToArray(traceBuffer);

                    int noiseLevelWindow = (int)(sliderValue/data.getSampleInterval());
                    float noiseLevel = 100.0f*renormalizer.computeNoiseLevel(traceBuffer, noiseLevelWindow);
                    trace.header().putDouble(packetHeaderIndex,noiseLevel);
                    trace.noiseKilled = false;

                    if (enableFlag) {
                        if (noiseLevel > threshold) trace.noiseKilled = true;
                    }
                }

                e++;
                if (aborted != null) {
                    RefractionModel2.handleAbort(new int[5]);
                    break;
                }
            }

            //
            //	Now, calculate the DC level, and set the kill status if the level
            //	is large enough.
            //

            double windowLength = parameters.double_get(strings[4], 150.0);
            boolean dcEnable = parameters.bool_get(strings[21], true);
            ensembleTools.computeDCBias(ensemble_i, dcEnable, windowLength);

            //
            //
            //	If the kill entry exists, merge the noise and DC kill flags
            //	into it trace by trace.
            //

            if (!ensemble_i.dictionary().containsEntry(strings[5],strings[28])) return;
            int outIndex = ensemble_i.dictionary().getEntryIndex(strings[5],strings[16]);
            int i = 0;
            while (i < ensemble_i.traceCount()) {
                EnsembleTrace trace = ensemble_i.trace(i);
                boolean kill = trace.header().getBool(outIndex);
                if (aborted != null) return;
                if (enableFlag)
                    kill = kill || trace.noiseKilled;
                if (dcEnable)
                    kill = kill || trace.dcKilled;
                trace.header().putBool(outIndex, kill);
                i++;
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            DE = false;
            EM = e.getMessage();
        }
    }

    /**
     *   Returns 1 as the count of output ports.
     */
    public int outputCount () {
        return 1;
    }

    /**
     *   Returns true if the output is valid.
     */
    public boolean outputValid (int port)
            throws Exception {
        try {
            if (port!=0) return false;
            return (ensemble != null);
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     *   Returns the name of the output.
     */
    public String outputName (int port)
            throws Exception {
        try {
            if (port==0) return strings[25];
            return strings[17];
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     *   Return the output stashed in 'ensemble'.
     */
    @Override
    public Ensemble output (int port)
            throws Exception {
        try {
            if (port==0) return ensemble;
            return null;
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Reloads the EditorWidget parameters from the parameter table
     */
    public void reloadEditorWidgetFromParams()
    {
    }

}
