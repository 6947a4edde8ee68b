/*
 * Generates synthetic seismic traces from a traveltime model as a source worker, producing one
 * ensemble for each grid position in the session. On its first call, hasMoreEnsembles scans the
 * session's trace table to find the inline/crossline range (2D) or a single value range
 * (otherwise). It also reads the sampling parameters and takes the first model in the registry.
 * Each later call advances a cursor, sets the session's grid position, computes a trace at that
 * CMP and rebuilds outputEnsemble, which nextEnsemble then returns. An editor panel of two text
 * fields writes sampling values into params, and work/output pass any received ensemble through on
 * connection 0.
 */
package com.BrasaLin.Ensemble.Worker.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Stack.ModelRegistry;
import com.BrasaLin.Stack.TraveltimeModel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class RefractionGridImport extends EnsembleWorker_Base implements ItemListener {

    /**
     * Set only by work; outputValid and output report this ensemble, which is separate from the
     * generated outputEnsemble that nextEnsemble returns.
     */
    protected Ensemble inputEnsemble = null;

    /**
     * ensemblesDone counts calls to hasMoreEnsembles that returned true, and ensembleTotal is set
     * by the range scans; percentDone divides one by the other.
     */
    protected long ensemblesDone = 0;
    protected long ensembleTotal = 0;
    protected long[] buffer = new long[1000];
    /**
     * A single reused instance that hasMoreEnsembles clears on every call, so a caller must
     * consume it before asking for the next one.
     */
    protected Ensemble outputEnsemble = new Ensemble();
    /**
     * Minimums start at Integer.MAX_VALUE and maximums at Integer.MIN_VALUE so the first scanned
     * row replaces both.
     */
    protected int minValue = Integer.MAX_VALUE;
    protected int maxValue = Integer.MIN_VALUE;
    protected int currentValue;
    protected int minInline = Integer.MAX_VALUE;
    protected int maxInline = Integer.MIN_VALUE;
    protected int minCrossline = Integer.MAX_VALUE;
    protected int maxCrossline = Integer.MIN_VALUE;
    protected int currentInline, currentCrossline;
    /**
     * Fetched lazily in hasMoreEnsembles; model stays null until the first call initializes ranges
     * and sampling, so a null model means "not yet started".
     */
    protected RefractionModel2 session;
    protected TraveltimeModel model;
    protected float sampleInterval = 4f;
    protected int sampleCount = 500;

    protected LinearLayoutWidget editorPanel = null;
    protected JTextField sampleIntervalField, sampleCountField;

    /**
     * Marks the worker as a pure source: no input connection, one output.
     */
    public RefractionGridImport() {
        try {
            displayName = lookupStrings[19];
            category = lookupStrings[4];
            description = lookupStrings[7];
            hasInput = false;
            hasOutput = true;
            isSource = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID() {
        return lookupStrings[1];
    }

    /**
     * Walks every row of one integer column, tracking its minimum and maximum, and puts the cursor
     * at the minimum. It returns true only when at least two distinct values exist; for an empty
     * table the extremes are never replaced, so min stays above max and the result is false.
     */
    protected boolean initValueRange() {
        try {
            minValue = Integer.MAX_VALUE;
            maxValue = Integer.MIN_VALUE;
            ITraceTable values = session.getTraceData().traceTable();
            int col = values.column_indexOfColumn(lookupStrings[15]);
            for (long i = 0; i < values.rowCount(); i++) {
                int v = values.getInt(i, col);
                maxValue = Math.max(maxValue, v);
                minValue = Math.min(minValue, v);
            }
            currentValue = minValue;
            // Inclusive count of the range; values 3..7 give 7 - 3 + 1 = 5.
            ensembleTotal = maxValue - minValue + 1;
            return minValue < maxValue;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    /**
     * Scans the inline and crossline columns in one pass to find both ranges. The return value
     * looks only at the inline range; hasMoreEnsembles ignores it either way.
     */
    protected boolean initInlineCrossRange() {
        try {
            minInline = Integer.MAX_VALUE;
            maxInline = Integer.MIN_VALUE;
            minCrossline = Integer.MAX_VALUE;
            maxCrossline = Integer.MIN_VALUE;
            ITraceTable ilx = session.getTraceData().traceTable();
            int colil = ilx.column_indexOfColumn(lookupStrings[20]);
            int colcl = ilx.column_indexOfColumn(lookupStrings[18]);
            for (long i = 0; i < ilx.rowCount(); i++) {
                int il = ilx.getInt(i, colil);
                int cl = ilx.getInt(i, colcl);
                maxInline = Math.max(maxInline, il);
                minInline = Math.min(minInline, il);
                maxCrossline = Math.max(maxCrossline, cl);
                minCrossline = Math.min(minCrossline, cl);
            }
            // Placed one below the first inline because hasMoreEnsembles increments before use, so
            // the first trace lands on minInline.
            currentInline = minInline - 1;
            currentCrossline = minCrossline;
            // The cast applies to the first factor, so the product is computed in long; inlines
            // 10..12 and crosslines 1..4 give 3 * 4 = 12.
            ensembleTotal = (long) (maxInline - minInline + 1) * (maxCrossline - minCrossline + 1);
            return minInline < maxInline;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    /**
     * Does the real work of producing the next ensemble; nextEnsemble only hands back what this
     * call built. The draw-marks flag from params is applied to the session while the trace is
     * computed and cleared after a trace is produced.
     */
    @Override
    public boolean hasMoreEnsembles() {
        try {
            if (session == null) session = RefractionModel2.getInstance();
            boolean drawMarks = params.bool_get(lookupStrings[21], false);
            session.setDrawMarks(drawMarks);
            outputEnsemble.clearTraces(false);

            RefractionModel2 ms = RefractionModel2.getInstance();

            // First-call initialization: ranges, sampling parameters and model are read once and
            // kept for the whole run.
            if (model == null) {
                if (session.is2D()) initInlineCrossRange();
                else initValueRange();
                sampleCount = params.int_get(lookupStrings[0], 500);
                sampleInterval = (float) params.double_get(lookupStrings[17], 4.0);
                ModelRegistry registry = ms.getModelRegistry();
                // The first registered model name is used; an empty registry throws here, and the
                // catch below turns that into false.
                String modalityName = (String) registry.getModelNames().get(0);
                model = registry.getModel(modalityName);
                // Samples start at time 0 with the configured interval and count, matching the
                // header values written below.
                model.setSampling(0, sampleInterval, sampleCount);
            }
            // Inline is the inner loop and crossline the outer. With inlines 1..3 and crosslines
            // 5..6 the calls yield (1,5),(2,5),(3,5),(1,6),(2,6),(3,6), then the crossline becomes
            // 7 and the call returns false, which is 6 traces, as ensembleTotal predicts.
            if (session.is2D()) {// 2D array
                if (currentInline >= maxInline) {
                    currentInline = minInline - 1;
                    currentCrossline++;
                }
                if (currentCrossline <= maxCrossline) {
                    currentInline++;
                    // Setting the grid position is what updates cmpX and cmpY, which are read
                    // next.
                    ms.getGridPosition().setInlineCrossline(currentInline, currentCrossline);
                } else {
                    return false;
                }
                double cmdpX = ms.getGridPosition().cmpX;
                double cmpY = ms.getGridPosition().cmpY;
                float[] values = model.computeTrace(cmdpX, cmpY);
                outputEnsemble.clearTraces(false);

                // The returned dictionary indexes are the slots used below to write inline,
                // crossline and CMP coordinates into the trace header.
                int IlIndx = outputEnsemble.dictionary().addEntry(lookupStrings[14], lookupStrings[22], DataType.Int);
                int ClIndx = outputEnsemble.dictionary().addEntry(lookupStrings[6], lookupStrings[9], DataType.Int);
                int cmdpXIndx = outputEnsemble.dictionary().addEntry(lookupStrings[6], lookupStrings[5], DataType.Double);
                int cmdpYIndx = outputEnsemble.dictionary().addEntry(lookupStrings[6], lookupStrings[16], DataType.Double);
                EnsembleTrace et = outputEnsemble.addTrace();
                et.data().insertArray(values, sampleCount);
                et.data().setFirstSampleCoord(0);
                et.data().setSampleInterval(sampleInterval);
                et.header().putInt(IlIndx, currentInline);
                et.header().putInt(ClIndx, currentCrossline);
                et.header().putDouble(cmdpXIndx, cmdpX);
                et.header().putDouble(cmdpYIndx, cmpY);
            } else {//1D case
                if (currentValue < maxValue) {
                    ++currentValue;
                } else {
                    return false;
                }

            }
            session.setDrawMarks(false);
            ensemblesDone++;
            return true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return false;
    }

    public long getTotalEnsembles() {
        return ensembleTotal;
    }

    public long getEnsemblesDone() {
        return ensemblesDone;
    }

    @Override
    public double percentDone() {
        // Guards the division before the ranges are scanned, when the total is still zero.
        if (ensembleTotal > 0) {
            return 100.0 * ensemblesDone / ensembleTotal;
        }
        return 0;
    }

    @Override
    public Ensemble nextEnsemble() {
        return outputEnsemble;
    }

    public void reloadEditorWidgetFromParams() {
        // nothing to do.
    }

    /**
     * Does nothing until the editor panel exists. Otherwise it parses both text fields through
     * Tools_Widget and stores the results in params.
     */
    @Override
    public void getParametersFromWidget() {
        try {
            if (editorPanel == null) {
                return;
            }

            double stdden = Tools_Widget.extractDouble(sampleIntervalField, 4.0, 1.0, 0);
            int numts = Tools_Widget.extractInteger(sampleCountField, 500, 5, 5000);

            params.double_put(lookupStrings[3], stdden);
            params.int_put(lookupStrings[13], numts);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    /**
     * Built once and cached. The fields are pre-filled from params, then getParametersFromWidget
     * writes the parsed values straight back. Errors are logged and rethrown to the caller.
     */
    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (editorPanel == null) {
                editorPanel = LinearLayoutWidget.vert(3, null);
                sampleCountField = new JTextField(params.string_get(lookupStrings[0], lookupStrings[2]));
                sampleIntervalField = new JTextField(params.string_get(lookupStrings[17], ""));
                GridLayoutWidget gl = editorPanel.createGridLayoutWidget(0, 0);
                gl.addSimple(0, new JLabel(lookupStrings[8]), sampleIntervalField);
                gl.addSimple(0, new JLabel(lookupStrings[12]), sampleCountField);
                editorPanel.addStretch(10);
                getParametersFromWidget();
            }
            return editorPanel;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            getParametersFromWidget();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Only records the ensemble so that output(0) and outputValid can report it.
     */
    protected void work(Ensemble e) throws Exception {
        try {
            inputEnsemble = e;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            workOk = false;
            errorMessage = ex.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    /**
     * Connection 0 is valid only after work has stored an ensemble.
     */
    public boolean outputValid(int outConnNo) throws Exception {
        try {
            if (outConnNo != 0) { // only one output
                return false;
            }
            return inputEnsemble != null; // have we got one?
        } catch (Exception ex) {
            throw ex;
        }
    }

    public String outputName(int outConnNo) throws Exception {
        try {
            if (outConnNo == 0) {
                return lookupStrings[10];
            }
        } catch (Exception ex) {
            throw ex;
        }
        return lookupStrings[11];
    }

    @Override
    public Ensemble output(int outConnNo) throws Exception {
        try {
            if (outConnNo == 0) {
                return inputEnsemble;
            }
        } catch (Exception ex) {
            throw ex;
        }
        return null;
    }

    /**
     * Filled once by the static block below; every display text, parameter key and header name in
     * the class is read from it by index.
     */
    private static final String[] lookupStrings;

    // Decodes the length-prefixed, XOR-masked string table in two passes.
    static {
        String[] lines = new String[23];
        int nLines = 0;
        String decodeText = "";
        int length = "".length();
        char ch = 5;
        int k = -1;
        scan:
        while (true) {
            int len = 116;
            ++k;
            String gen = decodeText.substring(k, k + ch);
            int state = -1;
            while (true) {
                char[] gen2 = gen.toCharArray();
                int gen2len = gen2.length;
                for (int i = 0; gen2len > i; i++) {
                    int c1;
                    switch (i % 7) {
                        case 0:
                            c1 = 52;
                            break;
                        case 1:
                            c1 = 6;
                            break;
                        case 2:
                            c1 = 84;
                            break;
                        case 3:
                            c1 = 22;
                            break;
                        case 4:
                            c1 = 51;
                            break;
                        case 5:
                            c1 = 115;
                            break;
                        default:
                            c1 = 36;
                            break;
                    }
                    gen2[i] = (char) (gen2[i] ^ (len ^ c1));
                }
                // Each finished segment is interned and appended in order; nLines is the next free
                // slot among the 23.
                String gen3 = new String(gen2).intern();
                lines[nLines++] = gen3;
                k += ch;
                // State -1 marks the first pass and 0 the second. The table is published only when
                // the second pass reaches the end of its input.
                if (state == 0) {
                    if (k < length) {
                        ch = decodeText.charAt(k);
                    } else {
                        lookupStrings = lines;
                        break scan;
                    }
                } else {
                    if (k < length) {
                        ch = decodeText.charAt(k);
                        continue scan;
                    }
                    decodeText = "";
                    length = "".length();
                    ch = '\n';
                    k = -1;
                }
                len = 107;
                ++k;
                gen = decodeText.substring(k, k + ch);
                state = 0;
            }
        }
    }
}
