/*
 * Measures a frequency-spike value for each trace of an ensemble and stores it in a new double
 * header field. work registers the field in the ensemble dictionary once and then loops over the
 * traces. For each trace with data, it copies the samples into a reused float buffer and passes
 * them to FFT_1D_Wrapper.computeFrequencySpike. A QcState value read before the loop decides
 * whether the traces are processed, and QcState is cleared afterwards when a refraction project is
 * open. The editor is an empty layout, and every widget callback leads to a refresh that does
 * nothing.
 */
package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class FrequencySpikeWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

    // member variables

    protected FFT_1D_Wrapper fft = new FFT_1D_Wrapper(10);

    /**
     * Set at the start of work, so output(0) returns it even when processing stopped with an
     * error.
     */
    protected Ensemble ensemble = null;

    /**
     * Scratch buffer shared across traces and runs, sized to the most recent trace.
     */
    protected float samples[] = null;

    protected LinearLayoutWidget layoutWidget;


    // construction

    public FrequencySpikeWorker() {

        // Title, info and tag come from the string table. Failures are recorded instead of thrown.
        try {
            title = strings[6];
            info = strings[1];
            tag = strings[7];
            configurable = true;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return strings[5];
    }

    protected void refresh() {
        // not implemented
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Widget events and parameter pulls all end in refresh, which has no body, so no
        // parameters are stored.
        try {
            refresh();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleParameterWidgetChanged(Object obj) {
        try {
            refresh();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (layoutWidget == null)
                return;

            refresh();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            // Created once and left empty, so there are no controls to edit.
            if (layoutWidget == null)
                layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            return layoutWidget;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    protected void work(Ensemble ensemble) throws Exception {
        // QcState is read once, before the loop. A null value makes the loop break on its first
        // trace, so no header values are written in that run.
        String state = QcState.value();
        try {

            this.ensemble = ensemble;

            // Adds a Double entry to the dictionary and keeps its index for the per-trace header
            // writes below.
            int idx = ensemble.dictionary().addEntry(strings[4], strings[0], DataType.Double);

            for (int i = 0; i < ensemble.traceCount(); i++) {

                EnsembleTrace t = ensemble.trace(i);

                if (state == null)
                    break;
                // Traces without data are skipped and get no value. With three traces where only
                // the second lacks data, values are written for the first and third only.
                if (!t.hasData())
                    continue;

                FloatArrayWrapper w = t.data();

                // The buffer is reallocated only when the trace length changes. Traces of 1000
                // samples share one array, while a following 500-sample trace forces a new one.
                if (samples == null)
                    samples = new float[w.length()];
                if (samples.length != w.length())
                    samples = new float[w.length()];
                w.copyToArray(samples);

                float v = fft.computeFrequencySpike(samples);

                // The float result is widened and stored under the index registered above.
                t.header().putDouble(idx, v);
            }
        } catch (Exception e) {

            // An exception ends the loop, so traces after the failing one get no value. The run is
            // marked not ok with the exception message.
            ExceptionMonitor.add(e);

            allOk = false;
            errorMessage = e.getMessage();
        }

        // This runs after both success and failure. When a refraction project is current, QcState
        // is reset to an empty string.
        if (RefractionProject.currentProject() != null)
            QcState.setValue("");
    }

    // output

    public int outputCount() {
        return 1;
    }

    /**
     * Only index 0 can be valid, and only once work has stored an ensemble.
     */
    public boolean outputValid(int ix) throws Exception {
        if (ix != 0)
            return false;
        return ensemble != null;
    }

    public String outputName(int ix) throws Exception {
        // Index 0 gets one table name and any other index a different one, although only one
        // output is reported.
        return ix == 0 ? strings[3] : strings[2];
    }

    @Override
    public Ensemble output(int ix) throws Exception {
        if (ix == 0)
            return ensemble;
        return null;
    }

    public void reloadEditorWidgetFromParams() {}

    // static private data: string table decoded at class load
    private static final String strings[];
    /**
     * Builds the string table at class load the same way: length-prefixed slices of tmp are XORed
     * with a mask and a position-modulo-7 key, interned, and stored in order.
     */
    static
    {
        String tmp = "";
        int sz = tmp.length();
        int off = 0;
        strings = new String[8];
        char c = '\016';
        int ix = -1;
        outer:
        do
        {
            int mask = 80;
            ix++;
            String str = tmp.substring(ix, ix + c);
            int type = -1;
            do
            {
                char cArray[] = str.toCharArray();
                int i = 0;
                do
                {
                    if(cArray.length <= i)
                        break;
                    // The mask is 80 for slices before the source switch and 52 after it.
                    cArray[i] = (char)(cArray[i] ^ mask);
                    switch(i % 7)
                    {
                    case 0: // '\0'
                        cArray[i] = (char)(cArray[i] ^ 0x6e);
                        break;

                    case 1: // '\001'
                        cArray[i] = (char)(cArray[i] ^ 0x2b);
                        break;

                    case 2: // '\002'
                        cArray[i] = (char)(cArray[i] ^ 0x29);
                        break;

                    case 3: // '\003'
                        cArray[i] = (char)(cArray[i] ^ 0x3e);
                        break;

                    case 4: // '\004'
                        cArray[i] = (char)(cArray[i] ^ 0x35);
                        break;

                    case 5: // '\005'
                        cArray[i] = (char)(cArray[i] ^ 0x67);
                        break;

                    default:
                        cArray[i] = (char)(cArray[i] ^ 0x4c);
                        break;
                    }
                    i++;
                } while(true);
                String str2 = (new String(cArray)).intern();

                switch(type)
                {
                case 0: // '\0'
                    strings[off++] = str2;
                    if((ix += c) >= sz)
                        break outer;
                    c = tmp.charAt(ix);
                    break;

                default:
                    strings[off++] = str2;
                    // When no slice remains, the source, its size, the index and the slice length
                    // are reset for the second pass.
                    if((ix += c) < sz)
                    {
                        c = tmp.charAt(ix);
                        continue outer;
                    }
                    tmp = "";
                    sz = tmp.length();
                    c = '\013';
                    ix = -1;
                    break;
                }
                mask = 52;
                ix++;
                str = tmp.substring(ix, ix + c);
                type = 0;
            } while(true);
        } while(true);
    }
}
