package com.BrasaLin.Action.Tomography.VNS;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.GridGeometry;
import com.BrasaLin.Refraction.Tomography.VNS.TomographyModel;
import com.BrasaLin.Refraction.RefractionProject;

public class TomographySegyExporter extends ActionBase
{

    public TomographySegyExporter()
    {
        inlineRange = new int[3];
        crosslineRange = new int[3];
        startTime = 0;
        endTime = 0;
        sampleInterval = 25;
        outputName = "";
        outputVelocity = false;
        outputTravelTime = false;
        gridMode = false;
        lineMode = false;
        enabled = true;
        name = keys[10];
        modal = false;
        preferredSize = 512;
    }

    @Override
    protected void reset()
    {
    }

    @Override
    public boolean export(IProgressMonitor progressMonitor)
    {
        if(gridMode)
            return exportGrid(progressMonitor);
        if(lineMode)
            return exportLine(progressMonitor);
        try
        {
            RefractionProject project = RefractionProject.getInstance();
            TomographyModel model = project.getTomographyModel();
            int numSamples = (int)(1.5D + (startTime - endTime) / sampleInterval);
            Segy_Exporter exporter = new Segy_Exporter();
            exporter.setUnits(project.units_feet());
            exporter.outputURL = outputName;
            exporter.sampleInterval = (float)sampleInterval;
            exporter.numSamples = numSamples;
            exporter.scale = 1.0F;
            float trace[] = new float[numSamples];
            exporter.dictionary = new Segy_Dictionary();
            exporter.dictionary.addEntry(keys[3], keys[15], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[16], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[13], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[8], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[18], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[12], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[14], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);
            exporter.prepareFile();
            float distr[][][] = model.getSlownessProfiles();
            float travelTimes[][][] = model.getTravelTimeProfiles();
            float refShotTimes[][] = model.getReferenceShotTimes();
            float depth[] = model.getDepths();
            float depV[] = new float[depth.length];
            for(int ins = 0; ins < model.getRowCount(); ins++)
            {
                progress = 100.0 * ins / model.getRowCount();
                Ensemble ensemble = new Ensemble();
                int inlineID = ensemble.dictionary().addEntry(keys[3], keys[15], DataType.Int);
                int crosslineID = ensemble.dictionary().addEntry(keys[3], keys[16], DataType.Int);
                int xID = ensemble.dictionary().addEntry(keys[3], keys[13], DataType.Int);
                int yID = ensemble.dictionary().addEntry(keys[3], keys[8], DataType.Int);
                int surfaceTimeID = ensemble.dictionary().addEntry(keys[3], keys[18], DataType.Float);
                int sampleIntervalID = ensemble.dictionary().addEntry(keys[3], keys[12], DataType.Short);
                int numSamplesID = ensemble.dictionary().addEntry(keys[3], keys[14], DataType.Short);
                for(int outs = 0; outs < model.getColumnCount(); outs++)
                {
                    EnsembleTrace et = ensemble.addTrace();
                    model.selectNode(ins, outs);
                    float refST = refShotTimes[ins][outs];
                    for(int dept = 0; dept < depth.length; dept++)
                        depV[dept] = refST - depth[dept];

                    GridGeometry grid = project.getGridGeometry();
                    int il = grid.getInline(model.currentX, model.currentY);
                    int xl = grid.getCrossline(model.currentX, model.currentY);
                    et.header().putInt(inlineID, il);
                    et.header().putInt(crosslineID, xl);
                    et.header().putDouble(xID, model.currentX);
                    et.header().putDouble(yID, model.currentY);
                    et.header().putDouble(surfaceTimeID, refST);
                    et.header().putInt(sampleIntervalID, (int)sampleInterval);
                    et.header().putInt(numSamplesID, numSamples);
                    float inTT[] = null;
                    if(outputTravelTime)
                    {
                        inTT = travelTimes[ins][outs];
                        for(int m = 0; m < numSamples; m++)
                        {
                            float t = (float)(startTime - (double)m * sampleInterval);
                            trace[m] = interpolate(depV, inTT, t);
                        }

                        FloatArrayWrapper data = et.data();
                        data.setSampleInterval((float)sampleInterval);
                        data.insertArray(trace, numSamples);
                    }
                    if(outputVelocity)
                    {
                        inTT = distr[ins][outs];
                        for(int m = 0; m < numSamples; m++)
                        {
                            float t = (float)(startTime - (double)m * sampleInterval);
                            trace[m] = 1000F / interpolate(depV, inTT, t);
                        }

                        FloatArrayWrapper data = et.data();
                        data.setSampleInterval((float)sampleInterval);
                        data.insertArray(trace, numSamples);
                    }
                }

                exporter.appendEnsemble(ensemble, false);
            }

            return true;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return false;
    }

    public boolean exportGrid(IProgressMonitor iprogressmonitor)
    {
        try
        {
            RefractionProject refractionproject = RefractionProject.getInstance();
            GridGeometry grid = refractionproject.getGridGeometry();
            int inlStep = 1;
            int xlStep = 1;
            int inlf = grid.inlineMin();
            int xlf = grid.crosslineMin();
            int nx = grid.numCrossline();
            TomographyModel vnsmodel = refractionproject.getTomographyModel();
            int numSamples = (int)(1.5D + (startTime - endTime) / sampleInterval);
            Segy_Exporter exporter = new Segy_Exporter();
            exporter.setUnits(refractionproject.units_feet());
            exporter.outputURL = outputName;
            exporter.sampleInterval = (float)sampleInterval;
            exporter.numSamples = numSamples;
            exporter.scale = 1.0F;
            float trace[] = new float[numSamples];
            exporter.dictionary = new Segy_Dictionary();
            exporter.dictionary.addEntry(keys[7], keys[2], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[17], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[1], DataType.Int, DataType.Int, 20, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[0], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[9], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[4], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[6], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[5], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);
            exporter.prepareFile();
            float depth[] = vnsmodel.getDepths();
            float travelTimes[] = new float[depth.length];
            for(int il = grid.inlineMin(); il <= grid.inlineMax(); il += inlStep)
            {
                progress = (100D * (double)(il - grid.inlineMin())) / (double)grid.numInline();
                Ensemble ensemble = new Ensemble();
                int inlineID = ensemble.dictionary().addEntry(keys[3], keys[15], DataType.Int);
                int crosslineID = ensemble.dictionary().addEntry(keys[3], keys[16], DataType.Int);
                int traceID = ensemble.dictionary().addEntry(keys[3], keys[11], DataType.Int);
                int xID = ensemble.dictionary().addEntry(keys[3], keys[13], DataType.Int);
                int yID = ensemble.dictionary().addEntry(keys[3], keys[8], DataType.Int);
                int surfaceTimeID = ensemble.dictionary().addEntry(keys[3], keys[18], DataType.Float);
                int sampleIntervalID = ensemble.dictionary().addEntry(keys[3], keys[12], DataType.Short);
                int numSamplesID = ensemble.dictionary().addEntry(keys[3], keys[14], DataType.Short);
                for(int xl = grid.crosslineMin(); xl < grid.crosslineMax(); xl += xlStep)
                {
                    EnsembleTrace et = ensemble.addTrace();
                    int index = ((il - inlf) / inlStep) * nx + (xl - xlf) / xlStep + 1;
                    double x = grid.getWorldX(il, xl);
                    double y = grid.getWorldY(il, xl);
                    vnsmodel.sampleAt(x, y, true, true, true, true);
                    travelTimes = vnsmodel.profileLevels;
                    et.header().putDouble(xID, vnsmodel.currentX);
                    et.header().putDouble(yID, vnsmodel.currentY);
                    et.header().putInt(inlineID, il);
                    et.header().putInt(crosslineID, xl);
                    et.header().putInt(traceID, index);
                    et.header().putDouble(surfaceTimeID, travelTimes[0]);
                    et.header().putInt(sampleIntervalID, (int)sampleInterval);
                    et.header().putInt(numSamplesID, numSamples);
                    int n = 0;
                    if(outputTravelTime)
                    {
                        float profile[] = vnsmodel.profileTravelTimes;
                        for(n = 0; n < numSamples; n++)
                        {
                            float t = (float)(startTime - (double)n * sampleInterval);
                            trace[n] = interpolate(travelTimes, profile, t);
                        }

                        FloatArrayWrapper data = et.data();
                        data.setSampleInterval((float)sampleInterval);
                        data.insertArray(trace, numSamples);
                    }
                    if(outputVelocity)
                    {
                        float profile[] = vnsmodel.profileSlowness;
                        for(n = 0; n < numSamples; n++)
                        {
                            float t = (float)(startTime - (double)n * sampleInterval);
                            trace[n] = 1000F / interpolate(travelTimes, profile, t);
                        }

                        FloatArrayWrapper data = et.data();
                        data.setSampleInterval((float)sampleInterval);
                        data.insertArray(trace, numSamples);
                    }
                }

                exporter.appendEnsemble(ensemble, false);
            }

            return true;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return false;
    }

    public boolean exportLine(IProgressMonitor iprogressmonitor)
    {
        try
        {
            RefractionProject refractionproject = RefractionProject.getInstance();
            int xlSpan = crosslineRange[1] - crosslineRange[0];
            if(xlSpan <= 1)
                return false;
            double dx = (endpointX[1] - endpointX[0]) / (double)xlSpan;
            double dy = (endpointY[1] - endpointY[0]) / (double)xlSpan;
            int inlSpan = inlineRange[2] - inlineRange[0];
            if(inlSpan <= 1)
                return false;
            double dx1 = (endpointX[2] - endpointX[0]) / (double)inlSpan;
            double dy1 = (endpointY[2] - endpointY[0]) / (double)inlSpan;
            TomographyModel vnsmodel = refractionproject.getTomographyModel();
            int numSamples = (int)(1.5D + (startTime - endTime) / sampleInterval);
            Segy_Exporter exporter = new Segy_Exporter();
            exporter.setUnits(refractionproject.units_feet());
            exporter.outputURL = outputName;
            exporter.sampleInterval = (float)sampleInterval;
            exporter.numSamples = numSamples;
            exporter.scale = 1.0F;
            float trace[] = new float[numSamples];
            exporter.dictionary = new Segy_Dictionary();
            exporter.dictionary.addEntry(keys[3], keys[15], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[16], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[11], DataType.Int, DataType.Int, 20, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[13], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[8], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[18], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[12], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(keys[3], keys[14], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);
            exporter.prepareFile();
            float depth[] = vnsmodel.getDepths();
            float travelTimes[] = new float[depth.length];
            for(int il = inlineRange[0]; il <= inlineRange[2]; il++)
            {
                double x0 = endpointX[0] + (double)(il - inlineRange[0]) * dx1;
                double y0 = endpointY[0] + (double)(il - inlineRange[0]) * dy1;
                progress = 100.0 * (il - inlineRange[0]) / inlSpan;
                Ensemble ensemble = new Ensemble();
                int inlineID = ensemble.dictionary().addEntry(keys[3], keys[15], DataType.Int);
                int crosslineID = ensemble.dictionary().addEntry(keys[3], keys[16], DataType.Int);
                int traceID = ensemble.dictionary().addEntry(keys[3], keys[11], DataType.Int);
                int xID = ensemble.dictionary().addEntry(keys[3], keys[13], DataType.Int);
                int yID = ensemble.dictionary().addEntry(keys[3], keys[8], DataType.Int);
                int surfaceTimeID = ensemble.dictionary().addEntry(keys[3], keys[18], DataType.Float);
                int sampleIntervalID = ensemble.dictionary().addEntry(keys[3], keys[12], DataType.Short);
                int numSamplesID = ensemble.dictionary().addEntry(keys[3], keys[14], DataType.Short);
                for(int xl = crosslineRange[0]; xl <= crosslineRange[1]; xl++)
                {
                    EnsembleTrace et = ensemble.addTrace();
                    int index = (il - inlineRange[0]) * (xlSpan + 1) + (xl - crosslineRange[0]) + 1;
                    double x = x0 + (double)(xl - crosslineRange[0]) * dx;
                    double y = y0 + (double)(xl - crosslineRange[0]) * dy;
                    vnsmodel.sampleAt(x, y, true, true, true, true);
                    travelTimes = vnsmodel.profileLevels;
                    et.header().putDouble(xID, vnsmodel.currentX);
                    et.header().putDouble(yID, vnsmodel.currentY);
                    et.header().putInt(inlineID, il);
                    et.header().putInt(crosslineID, xl);
                    et.header().putInt(traceID, index);
                    et.header().putDouble(surfaceTimeID, travelTimes[0]);
                    et.header().putInt(sampleIntervalID, (int)sampleInterval);
                    et.header().putInt(numSamplesID, numSamples);
                    int n = 0;
                    if(outputTravelTime)
                    {
                        float profile[] = vnsmodel.profileTravelTimes;
                        for(n = 0; n < numSamples; n++)
                        {
                            float t = (float)(startTime - (double)n * sampleInterval);
                            trace[n] = interpolate(travelTimes, profile, t);
                        }

                        FloatArrayWrapper data = et.data();
                        data.setSampleInterval((float)sampleInterval);
                        data.insertArray(trace, numSamples);
                    }
                    if(outputVelocity)
                    {
                        float profile[] = vnsmodel.profileSlowness;
                        for(n = 0; n < numSamples; n++)
                        {
                            float t = (float)(startTime - (double)n * sampleInterval);
                            trace[n] = 1000F / interpolate(travelTimes, profile, t);
                        }

                        FloatArrayWrapper data = et.data();
                        data.setSampleInterval((float)sampleInterval);
                        data.insertArray(trace, numSamples);
                    }
                }

                exporter.appendEnsemble(ensemble, false);
            }

            return true;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return false;
    }

    // Linear interpolation of y at t along x, which runs in decreasing order; clamps outside the range.
    protected float interpolate(float x[], float y[], float t)
    {
        try
        {
            int n = x.length;
            if(t >= x[0])
                return y[0];
            if(t <= x[n - 1])
            {
                return y[n - 1];
            }
            for(int i = 0; i < n - 1; i++)
            {
                if(!(t <= x[i] && t >= x[i + 1]))
                    continue;
                float a = (x[i] - t) / (x[i] - x[i + 1]);
                float val = (1.0F - a) * y[i] + a * y[i + 1];
                return val;
            }

            return y[n - 1];
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return y[0];
    }

    protected double interpolateDouble(double x[], double y[], float t)
    {
        try
        {
            int n = x.length;
            if(t >= x[0])
                return y[0];
            if(t <= x[n - 1])
            {
                return y[n - 1];
            }
            for(int i = 0; i < n - 1; i++)
            {
                if(!(t <= x[i] && t >= x[i + 1]))
                    continue;
                double a = (x[i] - t) / (x[i] - x[i + 1]);
                float val = (float)((1.0D - a) * y[i] + a * y[i + 1]);
                return val;
            }

            return y[n - 1];
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return y[0];
    }

    protected double interpolateMixed(float x[], double y[], float t)
    {
        try
        {
            int n = x.length;
            if(t >= x[0])
                return y[0];
            if(t <= x[n - 1])
            {
                return y[n - 1];
            }
            for(int i = 0; i < n - 1; i++)
            {
                if(!(t <= x[i] && t >= x[i + 1]))
                    continue;
                float a = (x[i] - t) / (x[i] - x[i + 1]);
                float val = (float)((1.0F - a) * y[i] + a * y[i + 1]);
                return val;
            }

            return y[n - 1];
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return y[0];
    }

    public double endpointX[] = new double[3];
    public double endpointY[] = new double[3];
    public int inlineRange[];
    public int crosslineRange[];
    public double startTime;
    public double endTime;
    public double sampleInterval;
    public String outputName;
    public boolean outputVelocity;
    public boolean outputTravelTime;
    public boolean gridMode;
    public boolean lineMode;
    private static final String keys[];
    // Header key names are stored encoded and decoded once when the class loads.
    static 
    {
        String decoded[] = new String[19];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char segmentLength = '\u0004';
        int pos = -1;
        int salt = 54;
        boolean secondBlock = false;
        while(true)
        {
            pos++;
            char chars[] = packed.substring(pos, pos + segmentLength).toCharArray();
            for(int k = 0; k < chars.length; k++)
            {
                int mask;
                switch(k % 7)
                {
                case 0:
                    mask = 19;
                    break;
                case 1:
                    mask = 34;
                    break;
                case 2:
                    mask = 79;
                    break;
                case 3:
                    mask = 34;
                    break;
                case 4:
                    mask = 90;
                    break;
                case 5:
                    mask = 126;
                    break;
                default:
                    mask = 114;
                    break;
                }
                chars[k] = (char)(chars[k] ^ (salt ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if((pos += segmentLength) < packedLength)
            {
                segmentLength = packed.charAt(pos);
                continue;
            }
            if(secondBlock)
                break;
            packed = "";
            packedLength = "".length();
            segmentLength = '\t';
            pos = -1;
            salt = 47;
            secondBlock = true;
        }
        keys = decoded;
    }



}
