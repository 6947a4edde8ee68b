/*
 * Applies a four-corner band-pass filter to every trace of an ensemble, changing the traces in
 * place and passing the same ensemble on as its single output. A Swing form, built once, holds a
 * window length and four corner frequencies. Pressing Enter in a field, or a parameter-widget
 * change, runs applyParameters, which reads the fields and stores the values in parameters. work
 * reads the window length and corners from parameters, sets them on the shared BandpassDesign and
 * FilterStage, then runs each trace's samples through the filter using a reusable float buffer.
 * Errors in work are logged and recorded in succeeded and errorMessage rather than thrown.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Filter.BandpassDesign;
import com.BrasaLin.Math.Filter.FilterStage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class BandPassFilterWorker extends com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base implements ActionListener, IParameterWidgetListener
{

    public BandPassFilterWorker()
    {
        // The design is attached to the filter once here; work later changes the corners on this
        // same design object instead of attaching a new one.
        filter = new FilterStage();
        bandpassDesign = new BandpassDesign();
        ensemble = null;
        samples = null;
        // Worker metadata comes from the string table, which the static initializer fills before
        // any constructor can run.
        try {
            workerName = STRINGS[8];
            workerCategory = STRINGS[13];
            workerDescription = STRINGS[19];
            filter.setDesign(bandpassDesign);
            // True because work writes filtered samples back into the input traces.
            modifiesData = true;
        }
        catch (Exception e) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    public String uniqueID()
    {
        return STRINGS[20];
    }

    public boolean hasEditorWidget()
    {
        return true;
    }

    /**
     * Called by parameter widgets; stores the current form values and notifies listeners.
     */
    public void handleParameterWidgetChanged(Object source)
    {
        try {
            applyParameters(true);
        }
        catch (Exception e) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    public void actionPerformed(ActionEvent event)
    {
        try {
            applyParameters(true);
        }
        catch (Exception e) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    /**
     * notify selects whether listeners hear of the change: the UI callbacks pass true, while
     * getParametersFromWidget passes false, so pulling values before a run broadcasts nothing.
     */
    protected void applyParameters(boolean notify)
    {
        try {
            // Until editorWidget has run, the text fields are null and there is nothing to read.
            if (editorPanel == null)
                return;
            // Each corner after the first passes the previous corner as its third argument, so
            // with the defaults 5, 10, 35 and 45 the third arguments for lowPass, highPass and
            // highStop are 5, 10 and 35.
            float lowStop = (float)Tools_Widget.extractDouble(lowStopField, (double)5F, (double)0.0F, 100D);
            float lowPass = (float)Tools_Widget.extractDouble(lowPassField, (double)10F, lowStop, 120D);
            float highPass = (float)Tools_Widget.extractDouble(highPassField, (double)35F, lowPass, 140D);
            float highStop = (float)Tools_Widget.extractDouble(highStopField, (double)45F, highPass, 200D);
            // The corners pass through float before being widened back to double, so stored values
            // carry only float precision.
            parameters.double_put(STRINGS[10], lowStop);
            parameters.double_put(STRINGS[15], lowPass);
            parameters.double_put(STRINGS[9], highPass);
            parameters.double_put(STRINGS[14], highStop);
            int windowLength = Tools_Widget.extractInteger(windowLengthField, 21, 11, 121);
            try {
                parameters.int_put(STRINGS[17], windowLength);
                if (notify)
                    broadcast(this, STRINGS[3]);
            }
            catch (Exception e) {
                // wrapException returns its argument unchanged, so this rethrow lands in the outer
                // catch and is only logged.
                throw wrapException(e);
            }
        }
        catch (Exception e1) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e1);
        }
    }

    public void getParametersFromWidget()
    {
        try {
            if (editorPanel == null)
                return;
            applyParameters(false);
        }
        catch (Exception e) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    public javax.swing.JComponent editorWidget()
        throws Exception
    {
        try {
            // Built once and cached; later calls return the same panel without rereading
            // parameters.
            if (editorPanel == null) {
                editorPanel = new LinearLayoutWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Vertical, 0, null);
                GridLayoutWidget grid = editorPanel.createGridLayoutWidget(3, 0);
                // Fields are seeded from stored parameters, with the same defaults that
                // applyParameters passes.
                int windowLength = parameters.int_get(STRINGS[17], 21);
                float lowStop = (float)parameters.double_get(STRINGS[10], (double)5F);
                float lowPass = (float)parameters.double_get(STRINGS[15], (double)10F);
                float highPass = (float)parameters.double_get(STRINGS[9], (double)35F);
                float highStop = (float)parameters.double_get(STRINGS[14], (double)45F);
                int j = 0;
                windowLengthField = new JTextField(Integer.toString(windowLength));
                lowStopField = new JTextField(Float.toString(lowStop));
                lowPassField = new JTextField(Float.toString(lowPass));
                highPassField = new JTextField(Float.toString(highPass));
                highStopField = new JTextField(Float.toString(highStop));
                // Each field fires actionPerformed on Enter, which stores all five values at once.
                windowLengthField.addActionListener(this);
                lowStopField.addActionListener(this);
                lowPassField.addActionListener(this);
                highPassField.addActionListener(this);
                highStopField.addActionListener(this);
                grid.addSimple(j++, new JLabel(STRINGS[6]), windowLengthField);
                grid.addSimple(j++, new JLabel(STRINGS[1]), lowStopField);
                grid.addSimple(j++, new JLabel(STRINGS[0]), lowPassField);
                grid.addSimple(j++, new JLabel(STRINGS[18]), highPassField);
                grid.addSimple(j++, new JLabel(STRINGS[12]), highStopField);
                editorPanel.addStretch(10);
            }
            return editorPanel;
        }
        catch (Exception e) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
            // Unlike the other handlers, this one logs and then rethrows, so the caller sees the
            // failure.
            throw e;
        }
    }

    protected void work(com.SoldeBex.Ensemble.Ensemble input)
        throws Exception
    {
        // The stop flag is read once here; both checks inside the loop test this saved value.
        boolean stopped = WorkerHooks.isStopped();
        try {
            ensemble = input;
            int windowLength = parameters.int_get(STRINGS[4], 21);
            float lowStop = (float)parameters.double_get(STRINGS[16], (double)5F);
            float lowPass = (float)parameters.double_get(STRINGS[5], (double)10F);
            float highPass = (float)parameters.double_get(STRINGS[2], (double)35F);
            float highStop = (float)parameters.double_get(STRINGS[11], (double)45F);
            // Corners go onto the design object that the constructor attached to filter.
            bandpassDesign.setCorners(lowStop, lowPass, highPass, highStop);

            filter.setLength(windowLength);
            // Traces are filtered one at a time: for a trace with data, samples are copied out,
            // filtered in place in the buffer and written back.
            for (int j = 0; j < input.traceCount(); j++) {
                com.SoldeBex.Ensemble.EnsembleTrace trace = input.trace(j);
                try {
                    if (stopped)
                        return;
                    // Traces without data are skipped and left as they are.
                    if (!trace.hasData())
                        continue;
                }
                catch (Exception e) {
                    throw wrapException(e);
                }
                com.SoldeBex.Data.FloatArrayWrapper data = trace.data();
                try {
                    // samples is a buffer kept across traces and calls. It is allocated on first
                    // use and replaced only when a trace's length differs; for example, a
                    // 1000-sample trace after 500-sample ones gets a new 1000-element array.
                    if (samples == null)
                        samples = new float[data.length()];
                }
                catch (Exception e1) {
                    throw wrapException(e1);
                }
                try {
                    if (samples.length != data.length())
                        samples = new float[data.length()];
                }
                catch (Exception e2) {
                    throw wrapException(e2);
                }
                data.copyToArray(samples);
                // The sample interval is set for each trace from that trace's own data.
                filter.setSampleInterval(data.getSampleInterval());
                filter.apply(samples, samples.length);
                data.insertArray(samples, samples.length);
                if (stopped)
                    return;
            }

        }
        catch (Exception e) {
            // Any exception ends the loop, so later traces stay unfiltered while earlier ones keep
            // their filtered data.
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
            succeeded = false;
            errorMessage = e.getMessage();
        }
    }

    public int outputCount()
    {
        return 1;
    }

    public boolean outputValid(int i)
        throws Exception
    {
        try {
            // Output 0 is valid only once work has stored a non-null ensemble.
            if (i == 0)
                return ensemble != null ? true : false;
        }
        catch (Exception e) {
            try {
                throw wrapException(e);
            }
            catch (Exception e1) {
                throw wrapException(e1);
            }
        }
        return false;
    }

    public java.lang.String outputName(int i)
        throws Exception
    {
        try {
            if (i == 0)
                return STRINGS[7];
        }
        catch (Exception e) {
            throw wrapException(e);
        }
        // Any index other than 0 gets this fallback name.
        return STRINGS[21];
    }

    public com.SoldeBex.Ensemble.Ensemble output(int i)
        throws Exception
    {
        try {
            if (i == 0)
                return ensemble;
        }
        catch (Exception e) {
            throw wrapException(e);
        }
        // Indexes other than 0 have no ensemble.
        return null;
    }

    public void reloadEditorWidgetFromParams()
    {
    }
    /**
     * Created in the constructor and reused for every trace of every call.
     */
    protected FilterStage filter;
    protected BandpassDesign bandpassDesign;
    protected Ensemble ensemble;
    protected LinearLayoutWidget editorPanel;
    protected JTextField lowStopField;
    protected JTextField lowPassField;
    protected JTextField highPassField;
    protected JTextField highStopField;
    protected JTextField windowLengthField;
    /**
     * Scratch buffer used by work; its length follows the most recent trace with data.
     */
    protected float samples[];

    private static final String[] STRINGS;

    // Decodes the string table.
    static {
        String[] decoded = new String[22];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        char chunkLength = '\u0013';
        int pos = -1;
        int key = 38;
        boolean lastBlob = false;
        // Each pass XORs one chunk with the key combined with a mask chosen by position modulo 7,
        // then reads the next chunk's length from the character after it; a second blob with its
        // own key and first length follows before STRINGS is assigned.
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 1;
                        break;
                    case 1:
                        mask = 38;
                        break;
                    case 2:
                        mask = 32;
                        break;
                    case 3:
                        mask = 93;
                        break;
                    case 4:
                        mask = 68;
                        break;
                    case 5:
                        mask = 61;
                        break;
                    default:
                        mask = 3;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < blobLength) {
                chunkLength = blob.charAt(pos);
                continue;
            }
            if (lastBlob) {
                break;
            }
            lastBlob = true;
            blob = "";
            blobLength = blob.length();
            chunkLength = '\u0017';
            pos = -1;
            key = 106;
        }
        STRINGS = decoded;
    }

    private static Exception wrapException(Exception e) {return e;}
}
