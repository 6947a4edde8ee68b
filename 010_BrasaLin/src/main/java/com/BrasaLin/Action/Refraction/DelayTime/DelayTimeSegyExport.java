/*
 * Writes a SEG-Y file under the project path in which each trace is a velocity profile sampled
 * down an elevation axis, with one ensemble per grid slice. It loads a top surface, one elevation
 * grid per layer and velocity grids for indices 0 to layerCount on a cloned grid conversion. It
 * then finds the highest top and the lowest bottom over all nodes, pads both and snaps them to
 * multiples of the sample spacing, and derives the sample count from them. Each sample takes the
 * velocity of the layer whose elevations bracket it, and the snapped top and the spacing are
 * written to the text header. Exceptions are logged and reported as failure.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.InterpolationGrid;
import com.BrasaLin.Refraction.ContextRegistry;
import com.BrasaLin.Refraction.RefractionModel;

import java.util.ArrayList;
import java.util.List;

public class DelayTimeSegyExport extends ActionBase
{
     private static final String[] labelStrings;

     // Decodes the label strings
     static {
         // Same chunked XOR scheme as the other label tables: the chunk length is read after each
         // chunk, the mask cycles over seven positions, and a second pass uses a new key, filling
         // sixteen slots.
         String[] decoded = new String[16];
         int count = 0;
         String data = "";
         int dataLength = data.length();
         char chunkLength = '\t';
         int key = 101;
         boolean lastPart = false;
         int pos = -1;
         while (true) {
             pos++;
             char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
             for (int i = 0; i < chars.length; i++) {
                 int mask;
                 switch (i % 7) {
                     case 0:
                         mask = 106;
                         break;
                     case 1:
                         mask = 47;
                         break;
                     case 2:
                         mask = 24;
                         break;
                     case 3:
                         mask = 20;
                         break;
                     case 4:
                         mask = 111;
                         break;
                     case 5:
                         mask = 51;
                         break;
                     default:
                         mask = 126;
                         break;
                 }
                 chars[i] = (char) (chars[i] ^ (key ^ mask));
             }
             decoded[count++] = new String(chars).intern();
             if ((pos += chunkLength) < dataLength) {
                 chunkLength = data.charAt(pos);
                 continue;
             }
             if (lastPart) {
                 break;
             }
             data = "";
             dataLength = data.length();
             chunkLength = '\u0012';
             key = 81;
             pos = -1;
             lastPart = true;
         }
         labelStrings = decoded;
     }
     
    protected double searchRange = 100;
    protected double searchStep = 100;
    /**
     * Overwritten in execute with the number of elevation samples per output trace.
     */
    protected int traceCount = 100;
    protected float traceSpacing = 10;
    protected double maxDistance = 10000;
    protected double maxValue = Double.MAX_VALUE;
    protected double minValue = Double.MIN_VALUE;
    protected double gateLength = 200;
    protected boolean useFeet = true;
    
    protected int lineIncrement = 1;
    
    /**
     * Per-sample buffer that is refilled for every grid node before being inserted into a trace.
     */
    protected float[] traceDelays;
    protected float[] traceTimes;
    
    protected InterpolationGrid depthGrid;
    protected float[][] depthValues;
    protected InterpolationGrid timeGrid;
    protected float[][] timeValues;
    protected InterpolationGrid velocityGrid;
    protected float[][] velocityValues;
    
    protected InterpolationGrid offsetGrid;
    protected float[][] offsetValues;
    protected InterpolationGrid elevationGrid;
    protected float[][] elevationValues;
    
    
    public DelayTimeSegyExport() {
        enabled = true;
        // The title comes from label entry 13; no parameters are read by this action.
        title = labelStrings[13];
        usesParameters = false;
        flags = 512;
        
        
    }
    
    
    @Override
    protected void prepare() {
        
    }

    @Override
    public boolean execute(IProgressMonitor monitor) {
        
        try {
            RefractionModel model = RefractionModel.getInstance();
            // Works on the result of clone() rather than on the model's own conversion object, and
            // every grid below is built from it.
            Grid3D_Conversion fileGrid = model.gridConversion().clone();
            
            try {
                ContextRegistry.prepareGrid(fileGrid);
                                
                
                traceSpacing = 10;
                // Sample spacing is 10 in feet and 2.5 in other units.
                if (!model.units_feet()) traceSpacing = (float)2.5;
                
                int layerCount = model.project().layers().count();
                
                List<float[][]> elevations = new ArrayList<>();
                List<float[][]> velocities = new ArrayList<>();
                
                InterpolationGrid currentLayer = new InterpolationGrid(fileGrid);
                InterpolationGrid firstLayer = currentLayer;
                // Index 0 of elevations is the top surface; indices 1 to layerCount hold the
                // per-layer elevations, so both lists end up with layerCount+1 entries.
                ContextRegistry.loadGrid(currentLayer, labelStrings[8], 2);
                elevations.add(currentLayer.values());
                
                for (int layer = 1; layer <= layerCount; layer++) {
                    currentLayer = new InterpolationGrid(fileGrid);
                    ContextRegistry.loadGrid(currentLayer, Pecos.getColNameElev(layer), 2);
                    elevations.add(currentLayer.values());
                }
                for (int layer = 0; layer <= layerCount; layer++) {
                    currentLayer = new InterpolationGrid(fileGrid);
                    ContextRegistry.loadGrid(currentLayer, Pecos.getColNameVel(layer), 2);
                    velocities.add(currentLayer.values());
                }
                // elevations.get(layerCount) is the deepest surface; with zero layers it is the
                // same top surface.
                float[][] topValues = elevations.get(0);
                float[][] bottomValues = elevations.get(layerCount);
                int sliceCount = topValues.length;
                // This local variable shadows the field; it counts the nodes per slice, while
                // this.traceCount is the sample count set below. An empty grid makes topValues[0]
                // throw, which lands in the outer catch.
                int traceCount = topValues[0].length;
                
                // The sentinels start at ±1e20 so the first node always replaces them.
                float topElev = -(float)1e20;
                float bottomElev = (float)1e20;
                
                for (int slice = 0; slice < sliceCount; slice++) {
                    for (int iTrace = 0; iTrace < traceCount; iTrace++) {
                        if (topValues[slice][iTrace] > topElev) topElev = topValues[slice][iTrace];
                        if (bottomValues[slice][iTrace] < bottomElev) bottomElev = bottomValues[slice][iTrace];
                    }
                }
                // Adds 10 samples above the top and 100 below the bottom, then snaps both with a
                // cast that truncates toward zero. Example with spacing 10, highest top 523 and
                // lowest bottom 87: the top becomes 623, then nStart is 62 and the top is 620; the
                // bottom becomes -913, then nEnd is -91 and the bottom is -910; the sample count
                // is 62+91+1=154.
                topElev += 10 * traceSpacing;
                int nStart = (int)(topElev / traceSpacing);
                topElev = nStart * traceSpacing;
                bottomElev -= 100 * traceSpacing;
                int nEnd = (int)(bottomElev / traceSpacing);
                bottomElev = nEnd * traceSpacing;
                
                this.traceCount = nStart - nEnd + 1;
                traceDelays = new float[this.traceCount];
                traceTimes = new float[this.traceCount];
                
                Segy_Exporter exporter = new Segy_Exporter();
                // The output file name is the project path with a label appended; the sample
                // interval equals the spacing.
                exporter.fileName = model.projectPath() + labelStrings[1];
                exporter.sampleInterval = traceSpacing;
                exporter.sampleCount = this.traceCount;
                exporter.dictionary = new Segy_Dictionary();
                // Registers five integer trace-header entries with the exporter; the last uses the
                // same name (label 0) as the elevation entry each ensemble writes.
                exporter.dictionary.addEntry(labelStrings[5], labelStrings[6], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
                exporter.dictionary.addEntry(labelStrings[4], labelStrings[7], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
                exporter.dictionary.addEntry(labelStrings[4], labelStrings[15], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
                exporter.dictionary.addEntry(labelStrings[4], labelStrings[11], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
                exporter.dictionary.addEntry(labelStrings[4], labelStrings[0], DataType.Int, DataType.Int, 216, Segy_Dictionary.Modification.None, 1);
                // Records the snapped top elevation and the spacing, which together with the
                // sample index give each sample's elevation as computed below.
                exporter.textHeader.add(labelStrings[12] + topElev);
                exporter.textHeader.add(labelStrings[14] + traceSpacing);
                // The file is prepared once, before any ensemble is appended.
                exporter.prepareFile();
                
                
                for (int iiSlice = 0; iiSlice < sliceCount; iiSlice++) {
                    // Progress is the fraction of slices done, as a percentage.
                    setPercentDone(100.0 * (double)iiSlice / (double)sliceCount);
                    
                    Ensemble ensemble = new Ensemble();
                    
                    // Each new ensemble gets its own dictionary, and the returned indices address
                    // its header fields.
                    int iX = ensemble.dictionary().addEntry(labelStrings[4], labelStrings[3], DataType.Int);
                    int iY = ensemble.dictionary().addEntry(labelStrings[4], labelStrings[9], DataType.Int);
                    int iLayer = ensemble.dictionary().addEntry(labelStrings[4], labelStrings[2], DataType.Int);
                    int iLocalTrace = ensemble.dictionary().addEntry(labelStrings[4], labelStrings[10], DataType.Int);
                    int iElev = ensemble.dictionary().addEntry(labelStrings[4], labelStrings[0], DataType.Int);
                    
                    for (int iTrace = 0; iTrace < traceCount; iTrace++) {
                        // Coordinates come from the top-surface grid, which shares fileGrid with
                        // every other layer grid.
                        double xLoc = firstLayer.xAt(iiSlice, iTrace);
                        double yLoc = firstLayer.yAt(iiSlice, iTrace);
                        
                        double velocity1 = velocities.get(0)[iiSlice][iTrace];
                        double topTraceElev = elevations.get(0)[iiSlice][iTrace];
                        double secondTraceElev = elevations.get(1)[iiSlice][iTrace];
                        double bottomTraceElev = elevations.get(layerCount)[iiSlice][iTrace];
                        double velocity2 = velocities.get(layerCount)[iiSlice][iTrace];
                        
                        for (int iSample = 0; iSample < this.traceCount; iSample++) {
                            // Sample i lies at topElev - i*spacing, running downward from the
                            // padded top.
                            double traceElev = topElev - iSample * traceSpacing;
                            
                            // Below the deepest surface the sample takes the last velocity grid;
                            // otherwise it starts with the first.
                            double velocity = (traceElev <= bottomTraceElev) ? velocity2 : velocity1;
                            
                            // Any layer whose top and bottom bracket the sample overrides this
                            // with the velocity of its upper index; when a sample sits exactly on
                            // a shared boundary, the later layer wins.
                            for (int layer = 1; layer <= layerCount; layer++) {
                                double layerTopElev = elevations.get(layer - 1)[iiSlice][iTrace];
                                double layerBottomElev = elevations.get(layer)[iiSlice][iTrace];
                                
                                if (traceElev <= layerTopElev && traceElev >= layerBottomElev) {
                                    double layerVelocityTop = velocities.get(layer - 1)[iiSlice][iTrace];
                                    double layerVelocityBottom = velocities.get(layer)[iiSlice][iTrace];
                                    velocity = layerVelocityTop;
                                }
                            }
                            
                            traceDelays[iSample] = (float)velocity;
                        }
                        
                        EnsembleTrace currentTrace = ensemble.addTrace();
                        // The header holds the node's top-surface elevation, the slice index in
                        // the iLayer slot, the node index and the coordinates.
                        currentTrace.header().putDouble(iElev, topTraceElev);
                        currentTrace.header().putInt(iLayer, iiSlice);
                        currentTrace.header().putInt(iLocalTrace, iTrace);
                        currentTrace.header().putDouble(iX, xLoc);
                        currentTrace.header().putDouble(iY, yLoc);
                        currentTrace.data().insertArray(traceDelays, this.traceCount);
                    }
                    
                    // The ensemble is appended only after every node in the slice has a trace.
                    exporter.appendEnsemble(ensemble, false);
                }
                
            }
        
            catch (Exception ex)
            {
                // Rethrows so that the outer handler does the logging and failure reporting.
                throw ex;
            }
            
            return true;
        }
        
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }
    }
    
}
