/*
 * Writes a grid of layered velocity columns to a SEG-Y file in the project folder. runAction
 * builds five grids at the same inline and crossline spacing: a base surface, two elevation
 * surfaces and two velocity surfaces. It scans them for an elevation range that sets the trace
 * length, registers the trace header fields with the exporter and prepares the file. It then
 * appends one ensemble per inline row, with one trace per crossline cell. The grid arrays and the
 * two sample buffers are fields that runAction fills before use.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Math.ContourGrid;
import com.BrasaLin.Refraction.ExecutionFlags;
import com.BrasaLin.Refraction.RefractionContext;

public class DelayTimeSegyExporter extends AbstractAction
{
    /**
     * Inline and crossline spacing are passed to every grid created in runAction, so all five
     * grids are built on the same cell layout.
     */
    protected double crosslineSpacing;
    protected double inlineSpacing;
    /**
     * Starts at 100 and is replaced in runAction by a length derived from the scanned elevation
     * range, unless the scan is aborted.
     */
    protected int sampleCount;
    protected float sampleInterval;
    /**
     * Velocity written for samples at or above the first elevation surface.
     */
    protected double defaultVelocity;
    /**
     * Starts at Double.MAX_VALUE so that the first grid value scanned replaces it.
     */
    protected double minElevation;
    protected double maxElevation;
    /**
     * Divided by sampleInterval to give smoothRadius; a value below 1 turns smoothingEnabled off.
     */
    protected double gridExtent;
    protected boolean smoothingEnabled;
    protected int smoothRadius;
    /**
     * Per-trace sample buffers, allocated once per run with sampleCount entries and overwritten
     * for every cell.
     */
    protected float[] layerDepths;
    protected float[] traceDepths;
    protected ContourGrid baseGrid;
    protected float[][] baseValues;
    protected ContourGrid elevGridFirst;
    protected float[][] elevValuesFirst;
    protected ContourGrid elevGridSecond;
    protected float[][] elevValuesSecond;
    protected ContourGrid velGridFirst;
    protected float[][] velValuesFirst;
    protected ContourGrid velGridSecond;
    protected float[][] velValuesSecond;
    /**
     * Filled once by the static block and indexed by position for the action name, file suffix and
     * header field names.
     */
    private static final String[] STRINGS;

    static
    {
        // The second block writes from the index returned by the first, so the two blocks fill one
        // array in sequence.
        String[] decoded = new String[21];
        int count = decodeBlock(decoded, 0, "", 5, 63);
        decodeBlock(decoded, count, "", 6, 64);
        STRINGS = decoded;
    }

    // Unpacks length-prefixed, XOR-masked strings from one packed block into target.
    private static int decodeBlock(String[] target, int count, String packed, int firstLength, int key)
    {
        // The first entry's length comes from the caller, and each later length is the char that
        // follows the previous entry. The method returns the next free index in target.
        int length = firstLength;
        int pos = 0;
        while (true)
        {
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int k = 0; k < chars.length; ++k)
            {
                // Each char is XORed with the block key combined with a mask chosen by the char's
                // position within its entry.
                chars[k] = (char)(chars[k] ^ (key ^ maskAt(k)));
            }
            target[count++] = new String(chars).intern();
            pos += length;
            if (pos >= packed.length()) return count;
            length = packed.charAt(pos);
            ++pos;
        }
    }

    /**
     * Returns one of seven fixed values, repeating every seven positions.
     */
    private static int maskAt(int index)
    {
        switch (index % 7)
        {
            case 0: return 1;
            case 1: return 2;
            case 2: return 106;
            case 3: return 45;
            case 4: return 53;
            case 5: return 68;
            default: return 124;
        }
    }

    public DelayTimeSegyExporter()
    {
        crosslineSpacing = 100.0;
        inlineSpacing = 100.0;
        sampleCount = 100;
        sampleInterval = 10.0f;
        defaultVelocity = 10000.0;
        minElevation = Double.MAX_VALUE;
        maxElevation = Double.MIN_VALUE;
        gridExtent = 200.0;
        smoothingEnabled = true;
        smoothRadius = 1;

        // Base-class settings for this action: reporting on, name from the decoded table, not
        // dirty, limit 512.
        this.reportEnabled = true;
        this.name = STRINGS[8];
        this.dirty = false;
        this.limit = 512;
    }


    /**
     * No work is needed after a read completes.
     */
    @Override
    protected void onReadComplete() {}


    @Override
    public boolean runAction(IProgressMonitor monitor)
    {
        // Every loop in runAction stops when this array is non-null.
        int[] abort = ActionFlags.abortFlags();

        try
        {
            RefractionContext context = RefractionContext.getInstance();
            // Trace data is refreshed before the grids are built from it.
            context.getStore().getTraces().refresh();
            // All loops below use elevGridSecond's dimensions to index all five value arrays, so
            // every grid must have at least that many rows and columns.
            this.baseGrid = ExecutionFlags.createGrid(this.inlineSpacing, this.crosslineSpacing, STRINGS[17], false);
            this.baseValues = this.baseGrid.getValues();
            this.elevGridFirst = ExecutionFlags.createGrid(this.inlineSpacing, this.crosslineSpacing, Pecos.getColNameElev(0), false);
            this.elevValuesFirst = this.elevGridFirst.getValues();
            this.elevGridSecond = ExecutionFlags.createGrid(this.inlineSpacing, this.crosslineSpacing, Pecos.getColNameElev(1), false);
            this.elevValuesSecond = this.elevGridSecond.getValues();
            this.velGridFirst = ExecutionFlags.createGrid(this.inlineSpacing, this.crosslineSpacing, Pecos.getColNameVel(0), false);
            this.velValuesFirst = this.velGridFirst.getValues();
            this.velGridSecond = ExecutionFlags.createGrid(this.inlineSpacing, this.crosslineSpacing, Pecos.getColNameVel(1), false);
            this.velValuesSecond = this.velGridSecond.getValues();

            // A set abort flag stops the scan and leaves the sample layout unchanged
            boolean rangeScanned = true;
            for (int row = 0; row < this.elevGridSecond.numInline(); ++row)
            {
                if (abort != null)
                {
                    rangeScanned = false;
                    break;
                }
                for (int col = 0; col < this.elevGridSecond.numCrossline(); ++col)
                {
                    float secondElevation = this.elevValuesSecond[row][col];
                    float baseValue = this.baseValues[row][col];
                    // The range runs from the lowest second-elevation value to the highest base
                    // value, which spans every level a trace can reach.
                    this.minElevation = Math.min(this.minElevation, secondElevation);
                    this.maxElevation = Math.max(this.maxElevation, baseValue);
                }
            }

            if (rangeScanned)
            {
                // For example, a base maximum of 1200, a minimum of 950 and an interval of 10 give
                // (250 / 10) + 5 = 30 samples. The extra 5 samples extend each trace below the
                // lowest surface.
                this.sampleCount = (int)((this.maxElevation - this.minElevation) / (double)this.sampleInterval) + 5;
                // With the default extent 200 and interval 10, this gives 20; the floor of 1 keeps
                // the radius positive for small extents.
                this.smoothRadius = (int)(this.gridExtent / (double)this.sampleInterval);
                this.smoothRadius = Math.max(1, this.smoothRadius);
                if (this.gridExtent < 1.0) this.smoothingEnabled = false;
            }
            // Allocated only after sampleCount is final, because both the sample loops and
            // insertArray rely on this length.
            this.layerDepths = new float[this.sampleCount];
            this.traceDepths = new float[this.sampleCount];
            Segy_Exporter exporter = new Segy_Exporter();
            exporter.fileName = context.projectPath() + "" + STRINGS[11];
            exporter.sampleInterval = this.sampleInterval;
            exporter.sampleCount = this.sampleCount;
            exporter.dictionary = new Segy_Dictionary();
            // Each header field is a 4-byte integer at a fixed trace-header byte position from 200
            // to 228.
            exporter.dictionary.addEntry(STRINGS[4], STRINGS[9], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(STRINGS[7], STRINGS[6], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(STRINGS[7], STRINGS[19], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(STRINGS[7], STRINGS[10], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(STRINGS[7], STRINGS[0], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(STRINGS[7], STRINGS[18], DataType.Int, DataType.Int, 216, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(STRINGS[7], STRINGS[20], DataType.Int, DataType.Int, 220, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(STRINGS[7], STRINGS[14], DataType.Int, DataType.Int, 224, Segy_Dictionary.Modification.None, 1);
            // The file must be prepared before any appendEnsemble call.
            exporter.prepareFile();

            for (int row = 0; row < this.elevGridSecond.numInline(); ++row)
            {
                // A new ensemble and header dictionary are made for each inline row, so the keys
                // below are valid only for this row's traces.
                Ensemble ensemble = new Ensemble();
                int worldXKey = ensemble.dictionary().addEntry(STRINGS[7], STRINGS[1], DataType.Int);
                int worldYKey = ensemble.dictionary().addEntry(STRINGS[7], STRINGS[2], DataType.Int);
                int inlineKey = ensemble.dictionary().addEntry(STRINGS[7], STRINGS[5], DataType.Int);
                int crosslineKey = ensemble.dictionary().addEntry(STRINGS[7], STRINGS[12], DataType.Int);
                int firstElevationKey = ensemble.dictionary().addEntry(STRINGS[7], STRINGS[3], DataType.Int);
                int secondElevationKey = ensemble.dictionary().addEntry(STRINGS[7], STRINGS[13], DataType.Int);
                int firstVelocityKey = ensemble.dictionary().addEntry(STRINGS[7], STRINGS[16], DataType.Int);
                int baseValueKey = ensemble.dictionary().addEntry(STRINGS[7], STRINGS[15], DataType.Int);
                // An abort returns false after the file was prepared, leaving any rows already
                // appended in it.
                if (abort != null) return false;

                for (int col = 0; col < this.elevGridSecond.numCrossline(); ++col)
                {
                    double worldX = this.elevGridSecond.gridToWorldX(row, col);
                    double worldY = this.elevGridSecond.gridToWorldY(row, col);
                    double secondElevation = this.elevValuesSecond[row][col];
                    double firstVelocity = this.velValuesFirst[row][col];
                    double secondVelocity = this.velValuesSecond[row][col];
                    double firstElevation = this.elevValuesFirst[row][col];
                    double baseValue = this.baseValues[row][col];
                    int sample;

                    for (sample = 0; sample < this.sampleCount; ++sample)
                    {
                        // Samples step down from the base value. For example, with base 1000,
                        // first elevation 980, second 950 and interval 10, samples 0–2 (1000–980)
                        // take defaultVelocity, samples 3–5 (970–950) take the first velocity, and
                        // sample 6 onward (940 and below) take the second velocity.
                        double level = baseValue - sample * this.sampleInterval;
                        this.layerDepths[sample] = level >= firstElevation ? (float)this.defaultVelocity : (float)firstVelocity;
                        if (level < secondElevation) this.layerDepths[sample] = (float) secondVelocity;
                    }
                    // The finished column is copied into the buffer handed to insertArray.
                    for (sample = 0; sample < this.sampleCount; ++sample)
                    {
                        this.traceDepths[sample] = this.layerDepths[sample];
                    }
                    EnsembleTrace trace = ensemble.addTrace();
                    trace.header().putDouble(firstElevationKey, firstElevation);
                    trace.header().putDouble(secondElevationKey, secondElevation);
                    trace.header().putDouble(firstVelocityKey, firstVelocity);
                    // The inline and crossline values stored are grid row and column indices, not
                    // survey numbers.
                    trace.header().putInt(inlineKey, row);
                    trace.header().putInt(crosslineKey, col);
                    trace.header().putDouble(worldXKey, worldX);
                    trace.header().putDouble(worldYKey, worldY);
                    trace.header().putDouble(baseValueKey, baseValue);
                    trace.data().insertArray(this.traceDepths, this.sampleCount);
                }
                // Passes each row's ensemble to the exporter as soon as it is built, so the file
                // grows one inline row at a time.
                exporter.appendEnsemble(ensemble, false);
            }
            return true;
        }
        catch (Exception ex)
        {
            // Any failure is recorded with ExceptionMonitor, sets failed and failureReason, and
            // makes the action return false.
            ExceptionMonitor.add(ex);
            this.failureReason = ex.getMessage();
            this.failed = true;
            return false;
        }
    }
}
