/*
 * Computes an FFT-based envelope for each trace that has data in an ensemble, writes each result
 * back into that trace's data, and offers the same ensemble as its single output. The constructor,
 * uniqueID and outputName take their text from a static string table built when the class loads.
 * work must run before outputValid reports true or output returns anything but null. No parameters
 * are stored, so the editor is an empty layout and the parameter hooks do nothing.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import javax.swing.JComponent;

public class EnvelopeFilter extends EnsembleWorker_Base implements IParameterWidgetListener {

    /**
     * Filled once by the static block; constructor, uniqueID and outputName index into it, so each
     * index used must stay below its length of 6.
     */
    private static final String[] strings;

    // unpack the encoded string table
    static {
        // Each pass reads a length character and then that many characters, and decodes them into
        // the next table slot; the second block is read with its own key and starting length, and
        // the loop stops after it.
        String[] table = new String[6];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\b';
        int pos = -1;
        int key = 114;
        boolean lastBlock = false;
        while (true) {
            pos++;
            table[count++] = decode(packed.substring(pos, pos + chunkLength), key);
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u001a';
            pos = -1;
            key = 25;
        }
        strings = table;
    }

    // decodes one chunk of the packed string table
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 101;
                    break;
                case 1:
                    mask = 38;
                    break;
                case 2:
                    mask = 97;
                    break;
                case 3:
                    mask = 29;
                    break;
                case 4:
                    mask = 30;
                    break;
                case 5:
                    mask = 32;
                    break;
                default:
                    mask = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    protected Ensemble ensemble = null;
    protected FFT_1D_Wrapper fft = new FFT_1D_Wrapper(512);
    /**
     * Kept between traces and between calls, so a run of equal-length traces shares one array.
     */
    protected float[] traceBuffer = null;



    public EnvelopeFilter() {
        try {
            workerName = strings[0];
            workerGroup = strings[4];
            workerDescription = strings[3];
            enabled=true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    // parameter widget

    @Override
    public String uniqueID() {
        return strings[2];
    }

    @Override
    public void handleParameterWidgetChanged(Object originator) {
        return;
    }

    protected LinearLayoutWidget editorLayout;

    @Override
    public boolean hasEditorWidget() {
        return false;
    }

    @Override
    public void getParametersFromWidget() {
        try {
            // No fields are read from the layout, so this is only a null guard.
            if ( editorLayout==null ) {
                return;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void reloadEditorWidgetFromParams() {
        return;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if ( editorLayout==null ) {
                // Built lazily on the first call and returned unchanged afterwards.
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
        return editorLayout;
    }

    // worker function

    @Override
    protected void work(Ensemble input) throws Exception {
        // The abort message is read once before the loop, so a message present at the start stops
        // processing at the first trace.
        String message = AbortMonitor.message();
        try {
            // Stored before any trace is touched, so outputValid and output see the ensemble even
            // if processing fails part way.
            ensemble = input;

            for (int iTrace=0; iTrace< input.traceCount(); iTrace++) { // trace loop

                // stop if requested
                EnsembleTrace trace = input.trace(iTrace);
                if (message != null) {
                    break;
                }
                // Traces without data are skipped and left as they are.
                if ( !trace.hasData() ) {
                    continue;
                }

                // retrieve data
                FloatArrayWrapper data = trace.data();

                if ( traceBuffer==null ) {
                    traceBuffer = new float[data.length()];
                }
                // Reallocates on any length change: after 1000-sample traces, a 500-sample trace
                // gets a new 500-element buffer.
                if ( traceBuffer.length != data.length() ) {
                    traceBuffer = new float[data.length()];
                }

                data.copyToArray(traceBuffer);
                // Replaces the buffer contents with the envelope in place, so the copied samples
                // are overwritten.
                fft.envelope(traceBuffer);

                // Writes back the full buffer length, which equals data.length() because of the
                // resize check above.
                data.insertArray(traceBuffer, traceBuffer.length);
            }

        } catch (Exception ex) {
            // Failure is reported through workSucceeded and workError instead of being rethrown to
            // the caller.
            ExceptionMonitor.add(ex);
            workSucceeded=false;
            workError=ex.getMessage();
        }
        // Runs after both success and failure, only when no project is open.
        if ( RefractionProject.project()==null ) {
            AbortMonitor.setMessage("");
        }
    }

    @Override
    public int outputCount() {
        return 1;
    }

    @Override
    public boolean outputValid(int index) throws Exception {
        try {
            if (index==0) {
                // True only once work has stored an ensemble.
                return ensemble!=null;
            }
        } catch (Exception ex) {
            throw ex;
        }
        return false;
    }

    @Override
    public String outputName(int index) throws Exception {
        try {
            if ( index==0 ) {
                return strings[5];
            }
        } catch (Exception ex) {
            throw ex;
        }
        return strings[1];
    }

    @Override
    public Ensemble output(int index) throws Exception {
        try {
            if (index == 0) {
                // Returns the ensemble object given to work, whose trace data was written in the
                // loop.
                return ensemble;
            }
        } catch (Exception ex) {
            throw ex;
        }
        return null;
    }
}
