/*
 * Measures a noise level for each trace of an ensemble, records it in a double header entry and
 * flags noisy traces, then runs a DC bias step and can fold both flags into an existing boolean
 * header entry. Settings live in the inherited params map. A Swing editor, built on first request,
 * writes its slider, check boxes and text fields back into params through saveParameters whenever
 * the user acts on them. work changes the ensemble in place and keeps a reference to it, which is
 * the single output exposed afterwards. Display texts, keys and identifiers all come from a table
 * filled once in a static initializer.
 */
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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class NoiseLevelWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {
    /**
     * Kept for the whole life of the worker and used in work to compute each trace's noise level.
     */
    protected ArrayRenormalization renormalizer = new ArrayRenormalization();
    /**
     * Set at the start of each work call and read by the output methods; null until work has run
     * once.
     */
    protected Ensemble ensemble = null;
    protected float[] traceBuffer = null;// do not put in params, this is just a buffer

    protected LinearLayoutWidget layoutWidget;
    protected SliderWidget sliderWidget;
    protected JCheckBox firstCheckBox;
    protected JTextField firstValueField;
    protected JCheckBox secondCheckBox;
    protected JTextField secondValueField;
    protected Tools_Ensemble ensembleTools = new Tools_Ensemble();

    public NoiseLevelWorker() {
        try {
            workerName = stringTable[20];
            workerGroup = stringTable[13];
            workerDescription = stringTable[14];
            enabled = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID() {
        return stringTable[19];
    }

    /**
     * Copies every editor control into params. a is true for user-driven changes, so listeners get
     * a broadcast, and false when the host pulls values, so no event is sent. The widget fields
     * are null until editorWidget has run. Any failure is recorded and swallowed, so params may be
     * left partly updated.
     */
    protected void saveParameters(boolean a) {
        try {
            double searchSize = sliderWidget.getDoubleValue();
            params.double_put(stringTable[7], searchSize);

            double firstValue = Tools_Widget.extractDouble(firstValueField, 10.0, 0.01, 100.0);
            params.double_put(stringTable[8], firstValue);
            params.bool_put(stringTable[25], firstCheckBox.isSelected());

            params.bool_put(stringTable[9], secondCheckBox.isSelected());
            double secondValue = Tools_Widget.extractDouble(secondValueField, 100.0, 10.0, 3000.0);
            try {
                params.double_put(stringTable[11], secondValue);
                if (a)
                    broadcast(this, stringTable[24]);
            } catch (Exception ex) {
                throw ex;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            saveParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Same path as actionPerformed, for changes reported through IParameterWidgetListener.
     */
    public void handleParameterWidgetChanged(Object sender) {
        try {
            saveParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            // Before the editor exists, the widget fields are null and params already hold the
            // current values, so there is nothing to copy.
            if (layoutWidget == null)
                return;
            saveParameters(false);
        } catch (Exception ex) {
            ExceptionMonitor.add( ex);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            // Built on the first call only; later calls return the same component, so its controls
            // keep their state between openings.
            if (layoutWidget == null) {
                layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // Initial control values come from params with fallbacks; for example, the slider
                // starts at 100.0 when no value is stored.
                double searchSize = params.double_get(stringTable[7], 100.0);
                sliderWidget = new SliderWidget(this, null, stringTable[15], 0, searchSize, 12.0, 2000.0);
                sliderWidget.setRangeLocked(false);

                Tools_FontChanger.changeSizeOfFont(sliderWidget, -1, null, true);
                layoutWidget.addComponent(sliderWidget, 0);

                LinearLayoutWidget firstGroup = layoutWidget.createVertical(0, stringTable[1], 0);

                boolean flag = params.bool_get(stringTable[25], true);
                firstCheckBox = new JCheckBox(stringTable[6]);
                firstCheckBox.setSelected(flag);
                firstCheckBox.addActionListener(this);
                firstGroup.addComponent(firstCheckBox, 0);

                double firstValue = params.double_get(stringTable[8], 20.0);
                firstValueField = firstGroup.createSubTextField(stringTable[18], Double.toString(firstValue), this);

                LinearLayoutWidget secondGroup = layoutWidget.createVertical(0, stringTable[2], 0);

                boolean secondFlag = params.bool_get(stringTable[9], true);
                secondCheckBox = new JCheckBox(stringTable[12]);
                secondCheckBox.setSelected(secondFlag);
                secondCheckBox.addActionListener(this);
                secondGroup.addComponent(secondCheckBox, 0);

                double secondValue = params.double_get(stringTable[11], 150.0);
                secondValueField = secondGroup.createSubTextField(stringTable[22], Double.toString(secondValue), this);
                secondValueField.addActionListener(this);

                layoutWidget.addStretch(10);
            }

            return layoutWidget;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * These setters write params only. An editor that is already built keeps showing its old
     * values, and the next saveParameters from the widgets overwrites what they stored.
     */
    public void setSliderValue(double value) {
        try {
            params.double_put(stringTable[7], value);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void setFirstValue(double value) {
        try {
            params.double_put(stringTable[8], value);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void setFirstFlag(boolean value) {
        try {
            params.bool_put(stringTable[25], value);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void setThirdFlag(boolean value) {
        try {
            params.bool_put(stringTable[28], value);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void work(Ensemble samp) throws Exception {
        try {
            ensemble = samp;

            double reflWin = params.double_get(stringTable[5], 100.0);
            double filterValue = params.double_get(stringTable[29], 10.0);
            boolean filterFlag = params.bool_get(stringTable[21], true);
            // Windows under 4 in absolute value are refused before any header is touched, leaving
            // success false with a fixed message.
            if (Math.abs(reflWin) < 4.0) {
                success = false;
                errorMessage = stringTable[23];
                return;
            }

            EnsembleHeaderDictionary dictionary = samp.dictionary();
            // addEntry gives the column index used below to write each trace's level.
            int noiseEntry = dictionary.addEntry(stringTable[3], stringTable[10], DataType.Double);

            for (int k = 0; k < samp.traceCount(); ++k) {
                EnsembleTrace trace = samp.trace(k);

                // Traces without data are skipped and keep whatever noise flag they already had.
                if (trace.hasData()) {
                    FloatArrayWrapper data = trace.data();
                    // The buffer is reused across traces and calls and reallocated only when a
                    // trace's length differs; for example, 1000 samples followed by 1500 samples
                    // gives a new array.
                    if (traceBuffer == null)
                        traceBuffer = new float[data.length()];
                    if (traceBuffer.length != data.length())
                        traceBuffer = new float[data.length()];
                    data.copyToArray(traceBuffer);
                    // Window length in samples, truncated toward zero: 100 with a sample interval
                    // of 4 gives 25.
                    int sc = (int) (reflWin / data.getSampleInterval());
                    // Scaled by 100, so a returned 0.12 is stored as 12 and compared with
                    // filterValue in that unit; 12 > 10 flags the trace.
                    float size = 100.0f * (renormalizer.computeNoiseLevel(traceBuffer, sc));

                    trace.header().putDouble(noiseEntry, size);
                    // Reset first, so a flag from an earlier run does not survive when the level
                    // drops or filtering is off.
                    trace.noiseFlagged = false;
                    if (filterFlag && size > filterValue)
                        trace.noiseFlagged = true;
                }
            }

            double dcWind = params.double_get(stringTable[4], 150.0);
            // This switch uses the same key that saveParameters fills from the second check box.
            boolean dcFilt = params.bool_get(stringTable[9], true);
            ensembleTools.computeDCBias(samp, dcFilt, dcWind);

            if (samp.dictionary().containsEntry(stringTable[16], stringTable[26])) {
                int index = samp.dictionary().getEntryIndex(stringTable[16], stringTable[17]);
                for (int k = 0; k < samp.traceCount(); ++k) {
                    EnsembleTrace trace = samp.trace(k);
                    // An entry that is already true stays true; the flags can only turn an entry
                    // on, never clear it.
                    boolean keep = trace.header().getBool(index);
                    if (filterFlag)
                        keep = keep || trace.noiseFlagged;
                    if (dcFilt)
                        keep = keep || trace.dcBiasFlagged;
                    trace.header().putBool(index, keep);
                }
            }

        } catch (Exception ex) {
            // Any failure is recorded, marks the run unsuccessful and passes on the exception's
            // message.
            ExceptionMonitor.add( ex);
            success = false;
            errorMessage = ex.getMessage();
        }
    }

    public int outputCount() {
        // should we output something else as well? maybe we should output copy of the samp?
        return 1;
    }

    /**
     * Valid only for index 0, and only once work has stored an ensemble, even if that run then
     * failed.
     */
    public boolean outputValid(int out1) throws Exception {
        try {
            if (out1 != 0)
                return false;
            return (ensemble != null);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Index 0 gets its own name; any other index gets the table's first entry.
     */
    public String outputName(int out) throws Exception {
        try {
            if (out == 0)
                return stringTable[27];
        } catch (Exception ex) {
            throw ex;
        }
        return stringTable[0];
    }

    @Override
    public Ensemble output(int out) throws Exception {
        try {
            if (out == 0)
                return ensemble;
            return null;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    /**
     * Filled once by the static initializer below and shared by all instances.
     */
    private static final String[] stringTable;

    // decodes the string table from two length-prefixed encoded blocks
    static {
        String[] table = new String[30];
        int count = 0;
        String input = "";
        int length = "".length();
        // offset is the length of the chunk read next; after each chunk, the character that
        // follows it gives the next chunk's length.
        int offset = 5;
        int i = -1;
        int key = 23;
        boolean secondBlock = false;
        while (true) {
            ++i;
            // i points at a chunk's first character, because the increment above steps past the
            // length character.
            char[] chars = input.substring(i, i + offset).toCharArray();
            for (int idx = 0; idx < chars.length; ++idx) {
                int mask;
                switch (idx % 7) {
                case 0:
                    mask = 2;
                    break;
                case 1:
                    mask = 46;
                    break;
                case 2:
                    mask = 109;
                    break;
                case 3:
                    mask = 20;
                    break;
                case 4:
                    mask = 38;
                    break;
                case 5:
                    mask = 118;
                    break;
                default:
                    mask = 15;
                    break;
                }
                // Each character is XORed with the block key combined with one of seven masks,
                // chosen by the character's position in the chunk.
                chars[idx] = (char) (chars[idx] ^ (key ^ mask));
            }
            // Interned so that equal strings share one instance.
            table[count++] = new String(chars).intern();
            i += offset;
            if (i < length) {
                offset = input.charAt(i);
                continue;
            }
            // When the first block runs out, the state is reset with a new key and starting length
            // for the second block; the end of the second block stops the loop.
            if (secondBlock)
                break;
            input = "";
            length = "".length();
            offset = 6;
            i = -1;
            key = 35;
            secondBlock = true;
        }
        stringTable = table;
    }
}
