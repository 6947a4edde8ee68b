/*
 * Produces ensembles for a processing chain without taking input, in one of two modes chosen by
 * the shared source context. In grid mode, each hasMoreEnsembles call advances an inline/crossline
 * cursor and asks the context grid for that cell's x and y. It then interpolates one trace there
 * with the first registered flag object and rebuilds the single reused currentEnsemble with that
 * trace and its position headers, which nextEnsemble hands out. Otherwise it only counts through a
 * trace-number range. initSampleRange or initGridRange must run first to set the bounds, cursor
 * and total used for progress, and a small Swing editor writes sample interval and count into
 * parameters.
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
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Stack.FlagRegistry;
import com.BrasaLin.Stack.RuntimeFlags;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Acts as a source worker and also listens for item changes from selectable widgets so it can
 * re-read the editor.
 */
public class EnsembleGridImporter extends EnsembleWorker_Base implements ItemListener
{
    protected Ensemble inputEnsemble = null;

    protected long ensemblesProduced = 0;
    protected long totalEnsembles = 0;
    protected long[] longBuffer = new long[1000];

    /**
     * Reused for every produced ensemble; hasMoreEnsembles clears and refills it, so a caller must
     * finish with nextEnsemble's result before calling it again.
     */
    protected Ensemble currentEnsemble = new Ensemble();
    /**
     * Seeded with opposite extremes so the first scanned row sets both bounds; currentIndex is the
     * cursor walked in non-grid mode.
     */
    protected int minTraceValue = Integer.MAX_VALUE;
    protected int maxTraceValue = Integer.MIN_VALUE;
    protected int currentIndex;

    protected int minInline = Integer.MAX_VALUE;
    protected int maxInline = Integer.MIN_VALUE;
    protected int minCrossline = Integer.MAX_VALUE;
    protected int maxCrossline = Integer.MIN_VALUE;
    /**
     * Grid cursor; currentInline starts one below minInline because hasMoreEnsembles increments it
     * before use.
     */
    protected int currentInline;
    protected int currentCrossline;

    protected RefractionContext sourceData;
    /**
     * Built lazily on the first hasMoreEnsembles call and kept afterwards, so the sampling it was
     * given stays fixed for the rest of the run.
     */
    protected RuntimeFlags interpolator;

    protected float sampleInterval = 4;
    protected int sampleCount = 500;

    protected LinearLayoutWidget editorPanel = null;
    protected JTextField sampleIntervalField;
    protected JTextField sampleCountField;

    /**
     * Parameter names, header names and labels, filled once by the static block below.
     */
    private static final String[] keys;

    /**
     * Marks the worker as a source: it takes no input, produces output and can be configured
     * through the editor widget.
     */
    public EnsembleGridImporter()
    {
        try
        {
            name = keys[3];
            category = keys[22];
            description = keys[2];
            acceptsInput = false;
            producesOutput = true;
            configurable = true;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }


    @Override
    public String uniqueID() {
        return EnsembleGridImporter.keys[7];
    }

    /**
     * Scans every row of the trace table for the min and max of one column, puts the cursor at the
     * minimum and sets the total to the inclusive span, so values 3..7 give a total of 5. Returns
     * false when the span has no width, which includes an empty table where the sentinels stay in
     * place, or on any exception.
     */
    protected boolean initSampleRange()
    {
        try
        {
            minTraceValue = Integer.MAX_VALUE;
            maxTraceValue = Integer.MIN_VALUE;

            ITraceTable traceTable = sourceData.dataset().traceTable();

            int traceColumn = traceTable.column_indexOfColumn(EnsembleGridImporter.keys[10]);
            for(long row = 0; row < traceTable.rowCount(); row++)
            {
                int value = traceTable.getInt(row, traceColumn);

                maxTraceValue = Math.max(maxTraceValue, value);
                minTraceValue = Math.min(minTraceValue, value);
            }

            currentIndex = minTraceValue;
            totalEnsembles = maxTraceValue - minTraceValue + 1;
            return minTraceValue < maxTraceValue;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    /**
     * Same scan over two columns for the inline and crossline bounds. The total is the product of
     * both inclusive spans, with one factor widened to long first: inlines 10..12 and crosslines
     * 5..6 give 3 × 2 = 6. The return value tests only the inline span.
     */
    protected boolean initGridRange()
    {
        try
        {
            minInline = Integer.MAX_VALUE;
            maxInline = Integer.MIN_VALUE;

            minCrossline = Integer.MAX_VALUE;
            maxCrossline = Integer.MIN_VALUE;

            ITraceTable traceTable = sourceData.dataset().traceTable();

            int inlineColumn = traceTable.column_indexOfColumn(EnsembleGridImporter.keys[11]);
            int crosslineColumn = traceTable.column_indexOfColumn(EnsembleGridImporter.keys[9]);
            for(long row = 0; row < traceTable.rowCount(); row++)
            {
                int inlineValue = traceTable.getInt(row, inlineColumn);
                int crosslineValue = traceTable.getInt(row, crosslineColumn);

                maxInline = Math.max(maxInline, inlineValue);
                minInline = Math.min(minInline, inlineValue);

                maxCrossline = Math.max(maxCrossline, crosslineValue);
                minCrossline = Math.min(minCrossline, crosslineValue);
            }

            currentInline = minInline - 1;
            currentCrossline = minCrossline;
            totalEnsembles = (long)(maxInline - minInline + 1) * (maxCrossline - minCrossline + 1);
            return minInline < maxInline;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }


    /**
     * Advances to the next ensemble and reports whether one was produced; any exception is logged
     * and reported as false.
     */
    @Override
    public boolean hasMoreEnsembles()
    {
        try
        {
            boolean outputEnsembles = parameters.bool_get(EnsembleGridImporter.keys[6], false);
            sourceData.setOutputEnsembles(outputEnsembles);

            currentEnsemble.clearTraces(false);

            RefractionContext context = RefractionContext.instance();
            // First call only: reads count and interval with defaults 500 and 4, takes the first
            // name in the flag registry and sets that object's sampling to start at 0.
            if (interpolator == null)
            {
                sampleCount = parameters.int_get(EnsembleGridImporter.keys[16], 500);
                sampleInterval = (float) parameters.double_get(EnsembleGridImporter.keys[18], 4);

                FlagRegistry registry = context.flagRegistry();
                String firstFlagName = (String) registry.names().get(0);
                interpolator = registry.get(firstFlagName);
                interpolator.setSampling(0, sampleInterval, sampleCount);
            }

            if (sourceData.isGridMode())
            {
                // step along the inline, wrapping to the next crossline at the end of a row
                if (currentInline >= maxInline)
                {
                    currentInline = minInline - 1;
                    currentCrossline++;
                }

                // With inlines 10..12 and crosslines 5..6, successive calls visit (10,5), (11,5),
                // (12,5), (10,6), (11,6), (12,6); the seventh call wraps to crossline 7 and
                // returns false.
                if (currentCrossline > maxCrossline)
                {
                    return false; // grid exhausted
                } else
                {
                    currentInline++;
                    // The context grid converts the cell into x and y, which are read back from
                    // its fields and used as the interpolation point and as header values.
                    context.grid().setInlineCrossline(currentInline, currentCrossline);
                    double sourceX = context.grid().x;
                    double sourceY = context.grid().y;

                    float[] traceValues = interpolator.traceAt(sourceX, sourceY);

                    currentEnsemble.clearTraces(false);

                    // Registers the header fields on each call and keeps the returned indices for
                    // the puts below.
                    int inlineIndex = currentEnsemble.dictionary().addEntry(EnsembleGridImporter.keys[15], EnsembleGridImporter.keys[14], DataType.Int);
                    int crosslineIndex = currentEnsemble.dictionary().addEntry(EnsembleGridImporter.keys[5], EnsembleGridImporter.keys[12], DataType.Int);

                    int xIndex = currentEnsemble.dictionary().addEntry(EnsembleGridImporter.keys[5], EnsembleGridImporter.keys[8], DataType.Double);
                    int yIndex = currentEnsemble.dictionary().addEntry(EnsembleGridImporter.keys[5], EnsembleGridImporter.keys[13], DataType.Double);

                    EnsembleTrace trace;

                    trace = currentEnsemble.addTrace();
                    // Copies sampleCount values and stamps the trace with start 0 and the
                    // configured interval, matching the sampling given to the interpolator.
                    trace.data().insertArray(traceValues, sampleCount);
                    trace.data().setFirstSampleCoord(0);
                    trace.data().setSampleInterval(sampleInterval);
                    trace.header().putInt(inlineIndex, currentInline);
                    trace.header().putInt(crosslineIndex, currentCrossline);
                    trace.header().putDouble(xIndex, sourceX);
                    trace.header().putDouble(yIndex, sourceY);
                }
            } else
            {
                // Non-grid mode only moves the index and adds no trace; the first call after
                // initSampleRange moves from minTraceValue to minTraceValue+1.
                if (currentIndex < maxTraceValue)
                {
                    currentIndex++;
                } else
                {
                    return false;
                }
            }

            // Reached only on the paths that return true, so after a false return the flag stays
            // as read from parameters.
            sourceData.setOutputEnsembles(false);

            // Counter behind percentDone.
            ensemblesProduced++;

            return true;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    public long getTotalEnsembles()
    {
        return totalEnsembles;
    }

    public long getEnsemblesProduced()
    {
        return ensemblesProduced;
    }

    @Override
    public double percentDone()
    {
        // Guards the division before any init method has set a total; 3 produced out of 6 gives
        // 50.0.
        if (totalEnsembles > 0)
            return 100.0 * ensemblesProduced / totalEnsembles;
        else
            return 0;
    }

    /**
     * Returns the same shared object every time, holding whatever the last successful
     * hasMoreEnsembles call put in it.
     */
    @Override
    public Ensemble nextEnsemble()
    {
        return currentEnsemble;
    }

    /**
     * Copies the editor fields into parameters under the names hasMoreEnsembles reads; does
     * nothing until the editor has been built.
     */
    @Override
    public void getParametersFromWidget()
    {
        try
        {
            if (editorPanel == null)
                return;

            double sampleInterval = Tools_Widget.extractDouble(sampleIntervalField, 4, 1, 0);
            int sampleCount = Tools_Widget.extractInteger(sampleCountField, 500, 5, 5000);

            parameters.double_put(EnsembleGridImporter.keys[18], sampleInterval);
            parameters.int_put(EnsembleGridImporter.keys[16], sampleCount);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }


    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception
    {
        try
        {
            // Builds the panel once and returns the same instance on later calls.
            if (editorPanel == null)
            {
                editorPanel = LinearLayoutWidget.vert(3, null);

                sampleCountField = new JTextField(parameters.string_get(EnsembleGridImporter.keys[19], EnsembleGridImporter.keys[4]));
                sampleIntervalField = new JTextField(parameters.string_get(EnsembleGridImporter.keys[21], ""));

                GridLayoutWidget gridWidget = editorPanel.createGridLayoutWidget(0, 0);
                gridWidget.addSimple(0, new JLabel(EnsembleGridImporter.keys[1]), sampleIntervalField);
                gridWidget.addSimple(0, new JLabel(EnsembleGridImporter.keys[20]), sampleCountField);

                editorPanel.addStretch(10);

                // Pushes the initial field text into parameters straight away; editorPanel is
                // already set here, so the early return in getParametersFromWidget does not apply.
                getParametersFromWidget();
            }

            return editorPanel;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            // Logged and then rethrown so the caller still sees the failure.
            throw ex;
        }
    }


    @Override
    public void itemStateChanged(ItemEvent e)
    {
        // selectable widgets changed.
        try
        {
            getParametersFromWidget();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Only records the ensemble for the output methods; an exception marks the run as failed and
     * keeps its message.
     */
    protected void work(Ensemble inputEnsemble) throws Exception
    {
        try
        {
            this.inputEnsemble = inputEnsemble;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);

            success = false;
            errorMessage = ex.getMessage();
        }
    }

    public int outputCount()
    {
        return 1;
    }

    /**
     * Output 0 is valid once work has stored a non-null ensemble; every other index is invalid.
     */
    public boolean outputValid(int outputIndex) throws Exception {
        try {
            if(outputIndex == 0)
            {
                return inputEnsemble != null;
            }
            else
                return false;
        }
        catch(Exception ex) {
			throw ex;
		}
    }

    /**
     * Index 0 has its own name; any other index falls back to a shared default name.
     */
    public String outputName(int index) throws Exception {
        try {
            switch(index)
            {
                case 0:
                    return EnsembleGridImporter.keys[17];
                default:
                    return EnsembleGridImporter.keys[0];
            }
        }
        catch(Exception ex) {
			throw ex;
		}
    }

    @Override
    public Ensemble output(int outputIndex) throws Exception
    {
        try
        {
            return outputIndex == 0 ? inputEnsemble : null;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }

    /**
     * Nothing to reload here, since the editor reads parameters only when it is first built.
     */
    public void reloadEditorWidgetFromParams()
    {
        // no-op
    }

    static {
        // Fills the 23-entry table from two encoded strings processed one after the other, each
        // with its own key and first chunk length.
        String[] table = new String[23];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        int chunkLength = 5;
        int position = -1;
        int key = 125;
        boolean secondPart = false;

        // each entry is a length character followed by that many encoded characters
        while (true) {
            position++;
            // Takes the next chunk; position has just been moved past the length character that
            // preceded it.
            char[] chars = source.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // Each character is XORed with the key combined with one of seven masks, chosen by
                // the character's position within the chunk modulo 7.
                switch (index % 7) {
                    case 0:
                        mask = 21;
                        break;
                    case 1:
                        mask = 89;
                        break;
                    case 2:
                        mask = 61;
                        break;
                    case 3:
                        mask = 25;
                        break;
                    case 4:
                        mask = 8;
                        break;
                    case 5:
                        mask = 60;
                        break;
                    default:
                        mask = 49;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Stores the decoded chunk in order; interning makes equal strings share one instance.
            table[count++] = new String(chars).intern();

            position += chunkLength;
            // While the current string has more data, the character right after a chunk gives the
            // next chunk's length.
            if (position < sourceLength) {
                chunkLength = source.charAt(position);
                continue;
            }
            // After the first string ends, the loop switches to the second with a new key and
            // initial length; after the second it stops.
            if (secondPart) {
                break;
            }
            source = "";
            sourceLength = "".length();
            chunkLength = 4;
            position = -1;
            key = 52;
            secondPart = true;
        }
        keys = table;
    }
}
