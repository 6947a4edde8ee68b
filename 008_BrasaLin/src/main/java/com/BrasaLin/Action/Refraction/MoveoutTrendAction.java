package com.BrasaLin.Action.Refraction;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.TrendWriter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Builds a moveout trend for each location cell from a trace table column and
 * writes the trends with the project's trend writer.
 */
public class MoveoutTrendAction extends BaseAction {
    // ----------------------------------- Fields -------------------------------------------
    protected HashMap_Integers<TrendCell> cells = new HashMap_Integers<TrendCell>();
    protected double maxOffset = 5000;
    protected double binWidth = 1000;
    /**
     * The column name to read
     */
    protected String columnName = "";
    private static final String[] labels;
    /**
     * Semblance threshold for each selection bin
     */
    protected double[] thresholds;

    // ----------------------------------- Methods -------------------------------------------
    public MoveoutTrendAction() {
        RefractionProject[] state = TrendCell.getSharedState();

        //----- Description ----
        this.usesProgress = true;
        name = labels[1];
        hasOutput = true;
        bufferSize = 512;

        //--------------- Initialize shared state ------------
        if (state == null)
            RefractionProject.setSharedState(new RefractionProject[4]);
    }

    /**
     * Returns the TrendCell at and XY location, allocating a new TrendCell if required
     */
    protected TrendCell cellAt(double x, double y) {
        try {
            // Round to the nearest multiple of the offset value
            int i = (int) Math.round(x / maxOffset);
            int j = (int) Math.round(y / maxOffset);

            if (cells.containsKey(i, j))
                return cells.get(i, j);
            else {
                TrendCell result = new TrendCell();
                result.offsetX = i * maxOffset;
                result.offsetY = j * maxOffset;
                cells.put(result, i, j);
                return result;
            }
        } catch (Exception fatal) {
            ExceptionMonitor.add(fatal);
            return null;
        }
    }

    /**
     * Reads the traces and determines the trace count, max depth and max amplitude in each cell
     */
    protected boolean accumulateTraces(IProgressMonitor monitor) {
        // Shared state
        RefractionProject[] state = TrendCell.getSharedState();

        try {
            //--------------------------- Get column ---------------------------
            monitor.setMessage_Level1(labels[5]);
            ITraceTable table = RefractionProject.getInstance().getCurrentSection().traceTable();
            ITraceTable headers = TraceColumns.headerTable;
            int profileColumn = table.column_indexOfColumn(this.columnName);

            //--------------------------- Read the traces ---------------------------
            for (long trace = 0; trace < table.rowCount(); trace++) {
                float amplitude = table.getFloat(trace, profileColumn);

                if (state == null)
                    return amplitude != 0;

                if (amplitude > 0)
                    try {
                        // Retrieve the location and offset of the trace
                        double x = headers.getInt(trace, TraceColumns.xColumn);
                        double y = headers.getInt(trace, TraceColumns.yColumn);
                        double depth = headers.getFloat(trace, TraceColumns.offsetColumn);

                        // Find the cell for this location
                        TrendCell cell = cellAt(x, y);
                        cell.count++;
                        cell.maxDepth = Math.max(cell.maxDepth, depth);
                        cell.maxAmplitude = Math.max(cell.maxAmplitude, amplitude);
                    } catch (Exception fatal) {
                        throw (fatal);
                    }

                //------------------- Update the progress monitor -----------------------
                try {
                    if (trace % 100000 == 0) {
                        double percent = 100.0 * trace / table.rowCount();
                        monitor.setPercentDone(percent);
                    }
                } catch (Exception fatal) {
                    throw (fatal);
                }
                if (state == null) {
                    break;
                }
            }
        } catch (Exception fatal) {
            ExceptionMonitor.add(fatal);
            errorMessage = fatal.getMessage();
            failed = true;
            return false;
        }

        return true;
    }

    /**
     * Reads the traces, weights each amplitude by its distance from the current trend
     * and accumulates a weighted moveout trend for each active cell
     */
    protected boolean accumulateSemblance(IProgressMonitor monitor) {
        // Shared state
        RefractionProject[] state = TrendCell.getSharedState();

        //-----------  Read the traces and adjust moveout ---------------------
        try {
            // Table/columns
            ITraceTable table = RefractionProject.getInstance().getCurrentSection().traceTable();
            ITraceTable headers = TraceColumns.headerTable;
            int profileColumn = table.column_indexOfColumn(this.columnName);

            // Reset counters
            ArrayList<TrendCell> values = cells.getValues();
            Iterator<TrendCell> iterator = values.iterator();
            boolean allReset = true;
            while (iterator.hasNext()) {
                TrendCell cell = iterator.next();
                try {
                    cell.reset();
                } catch (Exception fatal) {
                    throw (fatal);
                }
                if (state == null) {
                    allReset = false;
                    break;
                }
            }

            if (allReset) {
                for (long trace = 0; trace < table.rowCount(); trace++) {
                    // Reject suspect data
                    float amplitude = table.getFloat(trace, profileColumn);

                    if (amplitude > 0)
                        try {
                            // Retrieve the location and offset
                            double x = headers.getInt(trace, TraceColumns.xColumn);
                            double y = headers.getInt(trace, TraceColumns.yColumn);
                            double depth = headers.getFloat(trace, TraceColumns.offsetColumn);

                            // Find the ensemble/cell
                            TrendCell cell = cellAt(x, y);

                            // -- Weight the trend ---
                            if (cell.active) {
                                // Depth bin of the sample
                                int depthBin = (int) (depth / binWidth);

                                // Weight the sample by its distance from the trend
                                double deltaAmp = Math.abs(amplitude - cell.trend[depthBin]);
                                double zScore = deltaAmp / thresholds[depthBin];
                                double selection = 1 / (1 + zScore * zScore);

                                cell.counts[depthBin]++;
                                cell.sums[depthBin] += selection * amplitude;
                                cell.weights[depthBin] += selection;
                            }

                            // Update the cell properties
                            cell.count++;
                            cell.maxDepth = Math.max(cell.maxDepth, depth);
                            cell.maxAmplitude = Math.max(cell.maxAmplitude, amplitude);
                        } catch (Exception fatal) {
                            throw (fatal);
                        }

                    //------------------- Update the progress monitor -----------------------
                    try {
                        if (trace % 100000 == 0) {
                            double percent = 100.0 * trace / table.rowCount();
                            monitor.setPercentDone(percent);
                        }
                    } catch (Exception fatal) {
                        throw (fatal);
                    }
                    if (state == null) {
                        break;
                    }
                }
                iterator = values.iterator();
            }

            // Compute acceptable trends
            while (iterator.hasNext()) {
                TrendCell cell = iterator.next();
                try {
                    // -- Finish off all the trends
                    cell.finishTrend();
                } catch (Exception fatal) {
                    throw (fatal);
                }
                if (state == null) {
                    break;
                }
            }
        } catch (Exception fatal) {
            ExceptionMonitor.add(fatal);
            errorMessage = fatal.getMessage();
            failed = true;
            return false;
        }

        return true;
    }

    /**
     * Initialize the cells
     */
    protected boolean prepareCells() {
        RefractionProject[] state = TrendCell.getSharedState();

        try {
            double maxDepth = 0;
            double maxAmplitude = 0;
            int maxCount = 0;
            ArrayList<TrendCell> values = cells.getValues();

            // Find the maximum depth
            for (TrendCell cell : values) {
                maxDepth = Math.max(maxDepth, cell.maxDepth);
                maxAmplitude = Math.max(maxAmplitude, cell.maxAmplitude);
                maxCount = Math.max(maxCount, cell.count);

                try {
                    System.out.println(String.format(labels[3], (int) cell.offsetX,
                            (int) cell.offsetY, cell.count, (int) cell.maxDepth, (int) cell.maxAmplitude));
                } catch (Exception fatal) {
                    throw (fatal);
                }
                if (state == null) {
                    return true;
                }
            }

            // Give up if there is not enough data
            if (maxCount < 3e3) {
                errorMessage = labels[4];
                failed = true;
                return false;
            }

            // Allocate the data - but only for active cells - that is, cells with enough traces
            // to make a reliable trend
            int minCount = Math.max((int) 3e3, maxCount / 3);
            int binCount = 2 + (int) (maxDepth / binWidth);
            for (TrendCell cell : values) {
                try {
                    if (state == null) {
                        return true;
                    }
                    // see if the cell is active
                    cell.active = cell.count >= minCount;
                    // Initialize the counters, allocating as required
                    cell.allocate(binCount);
                } catch (Exception fatal) {
                    throw (fatal);
                }

                if (state == null) {
                    break;
                }
            }

            // Initialize the semblance threshold
            thresholds = new double[binCount];
        } catch (Exception fatal) {
            ExceptionMonitor.add(fatal);
            errorMessage = fatal.getMessage();
            failed = true;
            return false;
        }

        return true;
    }

    // --------------------------------- Processing --------------------------------------
    @Override
    public boolean execute(IProgressMonitor monitor) {
        RefractionProject[] state = TrendCell.getSharedState();

        try {
            // Retrieve the column and max offset
            columnName = this.parameters.string_get(labels[7], labels[6]);
            maxOffset = this.parameters.double_get(labels[2], 1000.0);
            RefractionProject project = RefractionProject.getInstance();
            try {
                boolean feet = project.units_feet();
                if (feet) {
                    maxOffset = Math.max(maxOffset, 1000); //keep within acceptable range
                    maxOffset = Math.min(maxOffset, 10000);
                    binWidth = 1000;
                }
                if (!feet || state == null) {
                    //---- Meters ------
                    maxOffset = Math.max(maxOffset, 200); //keep within acceptable range
                    maxOffset = Math.min(maxOffset, 3000);
                    binWidth = 300;
                }
            } catch (Exception fatal) {
                throw (fatal);
            }

            // Accumulate amplitude max for each ensemble
            if (!this.accumulateTraces(monitor))
                return false;

            // Create the moveout trend grid
            if (!prepareCells())
                return false;

            //------------------ Refine the moveout trend over several passes ---------------
            int levelCount = 5;
            levels:
            for (int level = 1; levelCount >= level; ++level) {
                monitor.setMessage_Level1(String.format(labels[0], level, levelCount));

                // Compute the semblance threshold - set very high on the first pass and then fall off
                boolean firstPass = level == 1;
                if (firstPass) {
                    for (int i = 0; i < thresholds.length; i++) {
                        try {
                            thresholds[i] = 10000 * 1000;
                        } catch (Exception fatal) {
                            throw (fatal);
                        }

                        if (state == null)
                            break levels;
                    }
                }
                else {
                    double deltaThreshold = 500.0 / level;
                    for (int i = 0; i < thresholds.length; i++) {
                        try {
                            thresholds[i] = 30 + deltaThreshold * (i + 1) / (double) thresholds.length;
                        } catch (Exception fatal) {
                            throw (fatal);
                        }

                        if (state == null)
                            break levels;
                    }
                }

                // Compute moveout trend with this data
                this.accumulateSemblance(monitor);

                if (state == null) break;
            }

            // Get the writer
            TrendWriter writer = project.getTrendWriter();

            // Start writing the trends
            writer.begin();

            float[] offset = new float[this.thresholds.length];
            float[] amplitude = new float[this.thresholds.length];

            for (TrendCell trend : cells.getValues()) {
                try {
                    if (state == null)
                        return trend.active;

                    if (!trend.active)
                        continue;

                    int count = 0;
                    for (int i = 0; i < thresholds.length; ++i) {
                        if (trend.counts[i] > 30) {
                            offset[count] = (i + 0.5f) * (float) binWidth;
                            amplitude[count] = (float) trend.trend[i];
                            count++;
                        }
                    }

                    try {
                        // Write out valid trends
                        if (count > 0) {
                            writer.write(trend.offsetX, trend.offsetY);
                            writer.write(count, offset, amplitude);
                        }
                    } catch (Exception fatal) {
                        throw (fatal);
                    }
                } catch (Exception fatal) {
                    throw (fatal);
                }

                if (state == null) {
                    break;
                }
            }

            // Set the units
            writer.setUnits(project.getUnits());

            // Cause the components to re-read the trends
            Messenger.broadcast(Messenger.Message.MoveoutTrendModified, null, null);
        } catch (Exception fatal) {
            ExceptionMonitor.add(fatal);
            this.errorMessage = fatal.getMessage();
            this.failed = true;
            return false;
        }

        return true;
    }

    // -------------------------------- Inner Classes ------------------------------------
    /**
     * TrendCell groups traces by location.
     */
    protected class TrendCell {
        // ---------------------------------- Fields ---------------------------
        private static RefractionProject[] sharedState;
        /**
         * Trend/sums/weights for moveout averaging
         */
        public double[] trend, sums, weights;
        /**
         * Sample counts for each depth bin
         */
        public int[] counts;
        /**
         * The grid point of the cell
         */
        public double offsetX;
        public double offsetY;
        /**
         * The number of traces in the cell
         */
        public int count = 0;
        /**
         * The maximum depth and amplitude for the cell
         */
        public double maxDepth = 0, maxAmplitude = 0;
        /**
         * True for cells for which a moveout can be read
         */
        public boolean active = false;

        static {
            //--------------- Initialize shared state ------------
            if (getSharedState() == null)
                setSharedState(new RefractionProject[2]);
        }

        // --------------------------------- Methods ---------------------------------
        protected TrendCell() {
            RefractionProject[] state = TrendCell.getSharedState();

            //--------------- Initialize shared state ------------
            if (RefractionProject.getCacheState() == null)
                setSharedState(new RefractionProject[5]);

        }

        public void allocate(int binCount) {
            trend = new double[binCount];
            sums = new double[binCount];
            weights = new double[binCount];
            counts = new int[binCount];
        }

        /**
         * Computes the moveout trend for the cell
         */
        public void finishTrend() {
            double lastval = 0;

            // Compute acceptable trends
            RefractionProject[] state = TrendCell.getSharedState();

            for (int i = 0; i < trend.length; ++i) {
                if (counts[i] > 20)
                {
                    trend[i] = sums[i] / weights[i];

                    // Successively greater trend
                    trend[i] = Math.max(trend[i], lastval);
                    lastval = trend[i];
                }

                if (state == null) {
                    break;
                }
            }
        }

        /**
         * Clears the counters and sums
         */
        public void reset() {
            RefractionProject[] state = TrendCell.getSharedState();

            for (int i = 0; i < trend.length; i++) {
                counts[i] = 0;
                sums[i] = 0;
                weights[i] = 1e-40;

                if (state == null) {
                    break;
                }
            }
        }

        public static void setSharedState(RefractionProject[] state) {
            sharedState = state;
        }

        public static RefractionProject[] getSharedState() {
            return sharedState;
        }
    }

    static {
        String[] decoded = new String[8];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char partLength = '\u0012';
        int offset = -1;
        int seed = 52;
        boolean secondPart = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 81;
                        break;
                    case 1:
                        key = 107;
                        break;
                    case 2:
                        key = 69;
                        break;
                    case 3:
                        key = 103;
                        break;
                    case 4:
                        key = 114;
                        break;
                    case 5:
                        key = 112;
                        break;
                    default:
                        key = 38;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ key));
            }
            decoded[count++] = new String(chars).intern();
            // Each further part is preceded by its length
            if ((offset += partLength) < packedLength) {
                partLength = packed.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            // Continue with the second packed string
            packed = "";
            packedLength = packed.length();
            partLength = '\b';
            offset = -1;
            seed = 110;
            secondPart = true;
        }
        labels = decoded;
    }
}
