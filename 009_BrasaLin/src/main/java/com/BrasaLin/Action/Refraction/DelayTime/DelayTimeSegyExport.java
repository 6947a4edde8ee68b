/*
 * Writes a seismic-format file in which each trace is a column of sample values built from five
 * project grids. execute reloads the project's grids and loads a delay grid, two elevation grids
 * and two velocity grids at the configured cell size. It scans them for a time range that sets the
 * sample count and registers the header layout with a Segy_Exporter. It then walks the grid row by
 * row, filling one trace per cell from that cell's delay, elevation and velocity values, and
 * appends one ensemble per row. All five grids are indexed with the second elevation grid's
 * dimensions, so they must share its size.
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
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.BinGrid;
import com.BrasaLin.Refraction.DataRangeLoader;
import com.BrasaLin.Refraction.RefractionProject;

public class DelayTimeSegyExport extends ActionBase
{
    
    /**
     * Both cell sizes are passed to every grid load, Y before X.
     */
    protected double cellSizeX = 100.0;
    protected double cellSizeY = 100.0;
    /**
     * This is only a starting value; execute replaces it with a count computed from the scanned
     * time range.
     */
    protected int sampleCount = 100;
    protected float sampleInterval = 10.0f;
    /**
     * This sample value is written wherever the column lies at or above the first elevation
     * boundary.
     */
    protected double fillValue = 10000.0;
    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative one, so maxTime
     * starts just above zero. These running extremes are fields and are not reset at the start of
     * execute.
     */
    protected double minTime = Double.MAX_VALUE;
    protected double maxTime = Double.MIN_VALUE;
    protected double maxOffset = 200.0;
    protected boolean clipEnabled = true;
    protected int binCount = 1;
    /**
     * Both buffers are sized to sampleCount in execute and reused for every trace.
     */
    protected float[] columnBuffer;
    protected float[] traceBuffer;
    
    /**
     * These grids and their value arrays are loaded in execute and indexed as [inline][crossline].
     */
    protected BinGrid delayGrid;
    protected float[][] delayValues;
    protected BinGrid elevation0Grid;
    protected float[][] elevation0Values;
    protected BinGrid elevation1Grid;
    protected float[][] elevation1Values;
    protected BinGrid velocity0Grid;
    protected float[][] velocity0Values;
    protected BinGrid velocity1Grid;
    protected float[][] velocity1Values;

    private static final String[] STRINGS;

    // Unmasks the string table when the class is loaded
    static {
        String[] table = new String[21];
        int count = 0;
        String[] packedParts = { "", "" };
        char[] firstLengths = { '\r', '\r' };
        int[] keys = { 115, 117 };
        int[] mask = { 81, 98, 117, 77, 45, 51, 41 };
        for (int part = 0; part < packedParts.length; part++) {
            String packed = packedParts[part];
            int chunkLength = firstLengths[part];
            int pos = 0;
            while (true) {
                char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
                for (int n = 0; n < chars.length; n++) {
                    chars[n] = (char) (chars[n] ^ (keys[part] ^ mask[n % 7]));
                }
                table[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= packed.length()) {
                    break;
                }
                chunkLength = packed.charAt(pos);
                pos++;
            }
        }
        STRINGS = table;
    }

    
    public DelayTimeSegyExport()
    {
        pickX = true;
        rawTraces = STRINGS[1];
        showPicks = false;
        sectionEndField = 512;
    }
    
    /**
     * There is nothing to prepare here; all loading happens in execute.
     */
    @Override
	protected void prepare() {
	}
    

    @Override
    public boolean execute(IProgressMonitor progressMonitor)
    {
        try {

            RefractionProject project = RefractionProject.getInstance();
            // Reloads the project's grid set before the five loads below.
            project.gridGroup().grids().reload();
            
            String descriptiveName = STRINGS[7];
            // Every load uses the same cell sizes and passes false as the last argument. The delay
            // grid uses a name from the table; the others use the elevation and velocity column
            // names for layers 0 and 1.
            delayGrid = DataRangeLoader.loadGrid(cellSizeY, cellSizeX, descriptiveName, false);
            delayValues = delayGrid.values();
            elevation0Grid = DataRangeLoader.loadGrid(cellSizeY, cellSizeX, Pecos.getColNameElev(0), false);
            elevation0Values = elevation0Grid.values();
            elevation1Grid = DataRangeLoader.loadGrid(cellSizeY, cellSizeX,  Pecos.getColNameElev(1), false);
            elevation1Values = elevation1Grid.values();
            velocity0Grid = DataRangeLoader.loadGrid(cellSizeY, cellSizeX, Pecos.getColNameVel(0), false);
            velocity0Values = velocity0Grid.values();
            velocity1Grid = DataRangeLoader.loadGrid(cellSizeY, cellSizeX, Pecos.getColNameVel(1), false);
            velocity1Values = velocity1Grid.values();

            
            // Scan for minimum and maximum values
            for (int i = 0 ; i < elevation1Grid.numInline() ; i++) {
                for (int j = 0 ; j < elevation1Grid.numCrossline() ; j++) {
                    // minTime comes from the second elevation grid and maxTime from the delay
                    // grid, so the range runs from the smallest layer-1 elevation value to the
                    // largest delay value.
                    float minT = elevation1Values[i][j];
                    float maxT = delayValues[i][j];
                    minTime=Math.min(minTime, (float) minT);
                    maxTime=Math.max(maxTime, (float) maxT);
                }// end for j
            }// end for i
            
            //Now we have found the max and min times, make sure the output will be deep enough to contain the one that's deepest.
            sampleCount = 5 + (int) ((maxTime - minTime)/sampleInterval);
            //five samples of padding
            
            //Number of bins spanned by the max offset
            binCount= (int) (maxOffset / sampleInterval);
            binCount=Math.max(1, binCount); //at least one bin
            if (Double.compare(maxOffset, 1.0)<0) {
                clipEnabled=false;
            }
            

            
            // Allocate column buffer
            columnBuffer = new float[sampleCount];
            traceBuffer = new float[sampleCount];
            
            
            // create the exporter
            Segy_Exporter exporter = new Segy_Exporter();
            exporter.fileName=project.projectPath()+ STRINGS[19];
            exporter.sampleInterval = sampleInterval;
            exporter.sampleCount = sampleCount;
            exporter.dictionary = new Segy_Dictionary();
            exporter.dictionary.addEntry(STRINGS[5],STRINGS[11], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(STRINGS[6],STRINGS[9], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(STRINGS[6],STRINGS[17], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(STRINGS[6],STRINGS[10], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(STRINGS[6],STRINGS[3], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(STRINGS[6],STRINGS[12], DataType.Int, DataType.Int, 216, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(STRINGS[6],STRINGS[8], DataType.Int, DataType.Int, 220, Segy_Dictionary.Modification.None, 1);
            exporter.dictionary.addEntry(STRINGS[6],STRINGS[4], DataType.Int, DataType.Int, 224, Segy_Dictionary.Modification.None, 1);
            
            
            // Called once, after configuration and before any ensemble is appended.
            exporter.prepareFile();
            
            
            for (int i = 0 ; i < elevation1Grid.numInline() ; i++) {
                // Each inline row gets a new ensemble that registers eight integer header entries;
                // the returned indices address the per-trace header puts below.
                Ensemble ensemble = new Ensemble();
                int XcoordIndex=ensemble.dictionary().addEntry(STRINGS[6], STRINGS[18], DataType.Int );
                int YcoordIndex=ensemble.dictionary().addEntry(STRINGS[6], STRINGS[15], DataType.Int );
                int InlineIndex = ensemble.dictionary().addEntry(STRINGS[6], STRINGS[14], DataType.Int );
                int CrosslineIndex = ensemble.dictionary().addEntry(STRINGS[6], STRINGS[20], DataType.Int );
                int Elev0I = ensemble.dictionary().addEntry(STRINGS[6], STRINGS[16], DataType.Int );
                int Elev1I = ensemble.dictionary().addEntry(STRINGS[6], STRINGS[2], DataType.Int );
                int Vel0I = ensemble.dictionary().addEntry(STRINGS[6], STRINGS[0], DataType.Int );
                int deum = ensemble.dictionary().addEntry(STRINGS[6], STRINGS[13], DataType.Int );
                for (int j = 0 ; j < elevation1Grid.numCrossline() ; j++) {
                    
                    
                    double xcoord = elevation1Grid.xCoord(i, j);
                    double ycoord = elevation1Grid.yCoord(i, j);
                    double Elev1 = elevation1Values[i][j];
                    double Vel0 = velocity0Values[i][j];
                    double Vel1 = velocity1Values[i][j];
                    double Elev0 = elevation0Values[i][j];
                    double Delay = delayValues[i][j];
                    
                    for (int k = 0 ; k < sampleCount ; k++) {
                        // Time steps down from the cell's delay by one interval per sample, so
                        // sample 0 sits at the delay itself.
                        double useT = Delay - k * sampleInterval;
                        
                        // Samples at or above Elev0 take fillValue and those below take Vel0; any
                        // sample below Elev1 is then overwritten with Vel1. Example: Delay 300,
                        // interval 10, Elev0 250 and Elev1 100 give fillValue for samples 0 to 5
                        // (300..250), Vel0 for 6 to 20 (240..100), and Vel1 from 21 (90) onward.
                        if (useT>=Elev0) {
                            columnBuffer[k] = (float) fillValue;
                        } else {
                            columnBuffer[k] = (float) Vel0;
                        }
                        if (useT<Elev1) {
                            columnBuffer[k] = (float) Vel1;
                        }
                    }// end for k
                    
                    // Copies the finished column into the buffer handed to the trace.
                    for (int k = 0 ; k < sampleCount ; k++) {
                        traceBuffer[k] = columnBuffer[k];
                    }// end for k
                  
                    // The trace header holds the cell's inline and crossline indices, its
                    // coordinates, both elevations, Vel0 and the delay; Vel1 appears only in the
                    // samples.
                    EnsembleTrace trace = ensemble.addTrace();
                    trace.header().putDouble(Elev0I, Elev0);
                    trace.header().putDouble(Elev1I, Elev1);
                    trace.header().putDouble(Vel0I, Vel0);
                    trace.header().putInt(InlineIndex, i);
                    trace.header().putInt(CrosslineIndex, j);
                    trace.header().putDouble(XcoordIndex, xcoord);
                    trace.header().putDouble(YcoordIndex, ycoord);
                    trace.header().putDouble(deum, Delay);

                    trace.data().insertArray(traceBuffer, sampleCount);
                    
                }// end for j
                
                // Add ensemble to file
                exporter.appendEnsemble(ensemble, false);
                
            }// end for i
            
            
            
            
            // Returns true once every inline row has been appended.
            return true;
            
        }// end try
        catch (Exception ex) {
            // Any failure during loading or writing is recorded and stored in errorMessage, and
            // the method returns false.
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
        }
        return false;
    }// end of execute(IProgressMonitor progressMonitor)
}// end of class DelayTimeSegyExport
