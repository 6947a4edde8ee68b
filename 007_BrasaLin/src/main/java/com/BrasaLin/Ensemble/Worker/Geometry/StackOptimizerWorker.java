/*
 * Searches for the surface location that maximizes a distance-weighted sum of a per-trace header
 * value over one ensemble, then records it on the ensemble. work decides from the ensemble type
 * which header pair moves during the search and which pair stays fixed. It then runs six passes of
 * a shrinking square grid, scoring each candidate with stackAt. stackAt writes the candidate into
 * every trace header and recomputes azimuth and offset, so work restores the starting coordinates
 * before storing the result. execute wraps work and reports success; output hands back the same
 * ensemble.
 */
package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionProject;

import javax.swing.JComponent;

public class StackOptimizerWorker extends EnsembleWorker_Base
        implements IParameterWidgetListener
{
    private static final String[] STRINGS;

    static
    {
        String[] decoded = new String[29];
        int count = 0;
        count = decodeStrings(decoded, count, "", 5, 101);
        count = decodeStrings(decoded, count, "", 4, 91);
        STRINGS = decoded;
    }

    // Decodes length-prefixed segments of the source into the string table
    private static int decodeStrings(String[] target, int count, String source, int firstLength, int key)
    {
        int length = source.length();
        int position = -1;
        int segmentLength = firstLength;
        while (true)
        {
            position++;
            char[] chars = source.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++)
                chars[j] = (char) (chars[j] ^ (key ^ mask(j)));
            target[count++] = new String(chars).intern();
            position += segmentLength;
            if (position >= length)
                return count;
            segmentLength = source.charAt(position);
        }
    }

    private static int mask(int index)
    {
        switch (index % 7)
        {
            case 0:
                return 80;
            case 1:
                return 116;
            case 2:
                return 48;
            case 3:
                return 21;
            case 4:
                return 32;
            case 5:
                return 20;
            default:
                return 36;
        }
    }

    /**
     * Set by work before its first check, so outputValid and output see the last ensemble passed
     * in, even when work failed.
     */
    protected Ensemble ensemble = null;
    /**
     * Header indices of the coordinate pair that stackAt overwrites with each candidate location.
     */
    protected int xCoordIndex, yCoordIndex;
    /**
     * Header indices of the fixed coordinate pair that candidate distances are measured against.
     */
    protected int offsetXIndex, offsetYIndex;
    protected double originX, originY;
    protected double searchX, searchY;
    protected double bestStack;
    protected double initialStack;
    /**
     * Both this and gridStep are overwritten by work according to project units before the search
     * starts.
     */
    protected double distanceScale = 100;
    protected double gridStep = 1000;
    protected String attributeName = STRINGS[1];
    protected float  velocityHint = 30.f;
    protected double minOffset = 0;
    protected double maxOffset = 3000;

    public StackOptimizerWorker()
    {
        try
        {
            title = STRINGS[5];
            toolTip = STRINGS[17];
            description = STRINGS[25];
            enabled = true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID()
    {
        return STRINGS[14];
    }

    public void handleParameterWidgetChanged(Object widget)
    {
    }

    @Override
    public void getParametersFromWidget()
    {
    }

    @Override
    public boolean hasEditorWidget()
    {
        return false;
    }

    @Override
    public JComponent editorWidget() throws Exception
    {
        try
        {
            throw new Exception(STRINGS[6]);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            // Logged and rethrown, so callers always get an exception; hasEditorWidget returning
            // false tells them not to ask.
            throw e;
        }
    }

    public boolean execute(Ensemble ensemble)
    {
        try
        {
            // work catches its own exceptions and records them in success and message, so the
            // catch here only covers failures outside that block.
            work(ensemble);
            return success;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    protected void work(Ensemble ensemble) throws Exception
    {
        try
        {
            success = false;
            ensemble.locationFound = false;
            this.ensemble = ensemble;
            if (this.ensemble.traceCount() < 1)
            {
                success = false;
                message = STRINGS[7];
                return;
            }

            boolean ok = Tools_Ensemble.computeAzimuthAndOffset(this.ensemble);
            if (!ok)
            {
                success = false;
                message = STRINGS[2];
                return;
            }
            
            Tools_Ensemble.computeEnergy(this.ensemble, STRINGS[28], 200.0F);

            // For a receiver ensemble the search moves the receiver-group coordinates and measures
            // against the shot group; for a shot ensemble the roles swap. Any other ensemble stops
            // with a message.
            int shotIdx = Tools_Ensemble.isShotEnsemble(this.ensemble);
            int recIdx = Tools_Ensemble.isReceiverEnsemble(this.ensemble);
            if (recIdx >= 0)
            {
                xCoordIndex = this.ensemble.dictionary().getEntryIndex(STRINGS[13],
                        STRINGS[9]);
                yCoordIndex = this.ensemble.dictionary().getEntryIndex(STRINGS[13],
                        STRINGS[20]);
                offsetXIndex = this.ensemble.dictionary().getEntryIndex(STRINGS[27],
                        STRINGS[22]);
                offsetYIndex = this.ensemble.dictionary().getEntryIndex(STRINGS[27],
                        STRINGS[3]);
            }
            else if (shotIdx >= 0)
            {
                offsetXIndex = this.ensemble.dictionary().getEntryIndex(STRINGS[13],
                        STRINGS[22]);
                offsetYIndex = this.ensemble.dictionary().getEntryIndex(STRINGS[13],
                        STRINGS[3]);
                xCoordIndex = this.ensemble.dictionary().getEntryIndex(STRINGS[27],
                        STRINGS[22]);
                yCoordIndex = this.ensemble.dictionary().getEntryIndex(STRINGS[27],
                        STRINGS[3]);
            }
            else
            {
                success = false;
                message = STRINGS[24];
                return;
            }

            // The origin comes from trace 0 only. Every trace is reset to this value at the end.
            originX = this.ensemble.trace(0).header().getDouble(xCoordIndex);
            originY = this.ensemble.trace(0).header().getDouble(yCoordIndex);
            searchX = originX;
            searchY = originY;
            // The unmoved location's score is the baseline; a candidate must beat it strictly to
            // move the search.
            initialStack = stackAt(this.ensemble, originX, originY);
            bestStack = initialStack;
            System.out.println(STRINGS[19] + Double.toString(bestStack));

            RefractionProject proj = RefractionProject.getInstance();
            double maxRadius = 5000;
            if (proj.units_feet())
            {
                maxRadius = 6000;
                distanceScale = 200;
                gridStep = 400;
            }
            else
            {
                maxRadius = 2000;
                distanceScale = 10;
                gridStep = 100;
            }

            // Feet: 0.5 + 6000/400 gives 15, so 31 by 31 = 961 candidates per pass. Metres:
            // 2000/100 gives 20, so 41 by 41 = 1681. The count is fixed across passes, so the
            // covered radius shrinks with gridStep.
            int gridSteps = (int) (0.5 + maxRadius / gridStep);
            double bestX = searchX;
            double bestY = searchY;

            // Each pass is centred on the best point so far. A candidate that only ties the best
            // keeps the earlier point.
            for (int iter = 0; iter < 6; iter++)
            {
                for (int ix = -gridSteps; ix <= gridSteps; ix++)
                {
                    for (int iy = -gridSteps; iy <= gridSteps; iy++)
                    {
                        double cx = searchX + ix * gridStep;
                        double cy = searchY + iy * gridStep;

                        double stack = stackAt(this.ensemble, cx, cy);
                        if (stack > bestStack)
                        {
                            bestStack = stack;
                            bestX = cx;
                            bestY = cy;
                        }
                    }
                }

                System.out.println(String.format(STRINGS[4], iter, (float) gridStep, (float) bestStack));

                searchX = bestX;
                searchY = bestY;
                // Metric steps run 100, 60, 36, 21.6, 12.96, 7.776, so the last pass covers about
                // 155 units around the best point.
                gridStep *= 0.6;        // Exponential finer search
            }

            double dx = searchX - originX;
            double dy = searchY - originY;
            // The 1e-6 keeps the range above zero, at least 0.001, when the best point is the
            // origin.
            double rangeD = Math.sqrt(dx * dx + dy * dy + (1e-6));
            // Azimuth in radians, counter-clockwise from the x axis toward y.
            double azD = Math.atan2(dy, dx);

            System.err.println(String.format(STRINGS[18], (float) rangeD));

            // Restore the ensemble header values to how it started
            for (int i = 0; i < ensemble.traceCount(); i++)
            {
                EnsembleTrace trace = ensemble.trace(i);
                try
                {
                    trace.header().putDouble(xCoordIndex, originX);
                    trace.header().putDouble(yCoordIndex, originY);
                }
                catch (Exception ex)
                {
                    throw ex;
                }
            }

            Tools_Ensemble.computeAzimuthAndOffset(ensemble);
            ensemble.locationFound = true;
            ensemble.locationAzimuth = azD;
            ensemble.locationRange = rangeD;
            ensemble.locationX = searchX;
            ensemble.locationY = searchY;

            success = true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            success = false;
            message = e.getMessage();
        }
    }

    /**
     * Scores one candidate. It changes the headers of every trace and reruns the refraction
     * registry for attributeName before reading the per-trace value. Because of that, calls are
     * not independent of header state, and callers must restore the headers afterwards.
     */
    protected double stackAt(Ensemble ensemble, double x, double y)
    {
        try
        {
            for (int i = 0; i < ensemble.traceCount(); i++)
            {
                EnsembleTrace trace = ensemble.trace(i);
                try
                {
                    trace.header().putDouble(xCoordIndex, x);
                    trace.header().putDouble(yCoordIndex, y);
                }
                catch (Exception ex)
                {
                    throw ex;
                }
            }
            // The moved coordinates have to reach the derived azimuth and offset before the
            // registry reads them.
            Tools_Ensemble.computeAzimuthAndOffset(ensemble);
            RefractionProject proj = RefractionProject.getInstance();
            proj.getRefractionRegistry().apply(ensemble, attributeName, false);

            double stack = 0.0;

            int valIdx = ensemble.dictionary().addEntry(STRINGS[0],
                    STRINGS[8], DataType.Double);
            ensemble.dictionary().getEntryIndex(STRINGS[11], attributeName);
            ensemble.dictionary().getEntryIndex(STRINGS[11], STRINGS[26]);
            int deadIdx = ensemble.dictionary().getEntryIndex(STRINGS[15],
                    STRINGS[10]);
            int flagIdx = ensemble.dictionary().getEntryIndex(STRINGS[23],
                    STRINGS[16]);
            int offsetLineIdx = -9999;
            if (ensemble.dictionary().containsEntry(STRINGS[11],
                    STRINGS[16]))
            {
                offsetLineIdx = ensemble.dictionary().getEntryIndex(STRINGS[11],
                        STRINGS[16]);
            }

            for (int i = 0; i < ensemble.traceCount(); i++)
            {
                EnsembleTrace trace = ensemble.trace(i);
                // Killed, muted or excluded traces add nothing, and neither do traces whose header
                // carries either of the two flag entries.
                boolean skipTrace = trace.killed || trace.muted || trace.excluded
                        || trace.header().getBool(deadIdx)
                        || trace.header().getBool(flagIdx);

                if (!skipTrace)
                {
                    double dx = x - trace.header().getDouble(offsetXIndex);
                    double dy = y - trace.header().getDouble(offsetYIndex);

                    // The 0.0001 floors the offset at 0.01. Example weight: metric scale 10 with
                    // offset 90 gives 10/100 = 0.1. Feet scale 200 with offset 200 gives 0.5.
                    double offset = Math.sqrt(0.0001 + dx * dx + dy * dy);
                    // The weight is 1 at zero distance and falls toward 0 as distance grows. A
                    // larger distanceScale flattens the fall-off.
                    double weight = distanceScale / (distanceScale + offset);

                    double traceValue = trace.header().getDouble(valIdx);
                    stack += traceValue * weight;
                }
            }
            
            return stack;
        }
        catch (Exception e)
        {
            // A failed evaluation is logged and scored as 0.0, not propagated to work.
            ExceptionMonitor.add(e);
        }
        return 0.0;
    }

    public int outputCount()
    {
        return 1;
    }

    public boolean outputValid(int index) throws Exception
    {
        try
        {
            if (index != 0)
                return false;
            // Only index 0 exists, and it is valid once work has been given an ensemble.
            return (ensemble != null);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    public String outputName(int index) throws Exception
    {
        try
        {
            if (index == 0)
                return STRINGS[21];
        }
        catch (Exception e)
        {
            throw e;
        }

        // Reached for any index other than 0.
        return STRINGS[12];
    }

    @Override
    public Ensemble output(int index) throws Exception
    {
        try
        {
            // Returns the input ensemble itself, with its location fields set by work.
            if (index == 0)
                return ensemble;
            return null;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    public void reloadEditorWidgetFromParams()
    {
    }

}
