package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionSession;

import javax.swing.JComponent;

public class OffsetOptimizer extends EnsembleWorker_Base implements IParameterWidgetListener
    {
    protected Ensemble ensemble = null;
    
    protected int xIndex;
    protected int yIndex;
    protected int sourceXIndex;
    protected int sourceYIndex;
    
    protected double originX;
    protected double originY;
    
    protected double centerX;
    protected double centerY;
    
    protected double bestScore;
    protected double initialScore;
    
    protected double offsetWeight = 100;
    protected double gridSpacing = 1000;
    
    protected String outputEntry = lookupStrings[3];
   
    protected float searchRadius = 30f;
    
    protected double minDistance = 0;
    protected double maxDistance = 3000.0;
    
    public OffsetOptimizer()
        {
        try
            {
            workerName = lookupStrings[2];
            workerGroup = lookupStrings[14];
            workerDescription = lookupStrings[4];
            workerEnabled = true;
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            }
        }
    
    @Override
    public String uniqueID() 
        { 
        return lookupStrings[23];
        }

    @Override
    public void handleParameterWidgetChanged(Object source) 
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
    
    public void reloadEditorWidgetFromParams() { }

    @Override
    public JComponent editorWidget() throws Exception 
        {  
        try
            {
        	throw new Exception(lookupStrings[22]);
        	}
        catch (Exception e)
        	{
        	ExceptionMonitor.add(e);
        	throw e;
        	}
        }
    
    
    public boolean execute(Ensemble inEnsemble)
        {
        try
            {
            work(inEnsemble);
            return success;
            }
        catch (Exception ex)
            {
            return false;
            }
        }
    
    protected void work(Ensemble inEnsemble) throws Exception
        {
        int flowMode = getMode();
        try
            {
            success = false;
            inEnsemble.locationUpdated = false;
            ensemble = inEnsemble;

            if (ensemble.traceCount() < 1)
                {
                success = false;
                errorMessage = lookupStrings[6];
                return;
                }
            
            
            boolean azimuthSuccess = Tools_Ensemble.computeAzimuthAndOffset(ensemble);
            if (!azimuthSuccess)
                {
                success = false;
                errorMessage = lookupStrings[7];
                return;
                }
            
            
            Tools_Ensemble.computeEnergy(ensemble, lookupStrings[27], 200f);


            int isShotEnsemble = Tools_Ensemble.isShotEnsemble(ensemble);
            int isReceiverEnsemble = Tools_Ensemble.isReceiverEnsemble(ensemble);
            
            locate:
                {
                if (isReceiverEnsemble >= 0)
                    {
                    xIndex = ensemble.dictionary().getEntryIndex(lookupStrings[0], lookupStrings[13]);
                    yIndex = ensemble.dictionary().getEntryIndex(lookupStrings[0], lookupStrings[5]);
                    sourceXIndex = ensemble.dictionary().getEntryIndex(lookupStrings[9], lookupStrings[28]);
                    sourceYIndex = ensemble.dictionary().getEntryIndex(lookupStrings[9], lookupStrings[18]);
                    
                    if (flowMode == 0)
                        break locate;
                    
                	RefractionSession.setCounter(RefractionSession.getCounter() + 1);
                    }
                
                if (isShotEnsemble >= 0)
                    {
                    sourceXIndex = ensemble.dictionary().getEntryIndex(lookupStrings[0], lookupStrings[28]);
                    sourceYIndex = ensemble.dictionary().getEntryIndex(lookupStrings[0], lookupStrings[18]);
                    xIndex = ensemble.dictionary().getEntryIndex(lookupStrings[9], lookupStrings[28]);
                    yIndex = ensemble.dictionary().getEntryIndex(lookupStrings[9], lookupStrings[18]);
                    
                    if (flowMode == 0)
                        break locate;
                    }
                
                success = false;
                errorMessage = lookupStrings[12];
                return;
                }
            
            
            originX =  ensemble.trace(0).header().getDouble(xIndex);
            originY =  ensemble.trace(0).header().getDouble(yIndex);
            
            centerX = originX;
            centerY = originY;
            
            initialScore = computeStackedEnergy(ensemble, originX, originY);
            bestScore = initialScore;
            
            System.out.println(lookupStrings[20] + Double.toString(bestScore));
            
            
            RefractionSession session = RefractionSession.current();
            double nominalSearchRadius = 5000;
            
            if (session.units_feet())
            	{
            	nominalSearchRadius = 6000;
            	offsetWeight = 200;
            	gridSpacing = 400;
            	
            	if (flowMode != 0)
                    {
                    nominalSearchRadius = 2000;
                    offsetWeight = 10;
                    gridSpacing = 100;
	                }
            	}
            else
            	{
                nominalSearchRadius = 2000;
            	offsetWeight = 10;
            	gridSpacing = 100;
            	}
            
            
            
            int numGridPoints = (int) (0.5 + nominalSearchRadius / gridSpacing);
            
            

            double originX_i = centerX;
            double originY_i = centerY;
            
            

            // Grid search around the current center, shrinking the spacing after each pass
            for (int k=0; k<6; k++)
                {
                if (flowMode != 0)
                    return;

                for (int i= -numGridPoints; i<=numGridPoints; i++)
                    {
                    for (int j= -numGridPoints; j<=numGridPoints; j++)
                        {
                        double x_j = centerX + (i * gridSpacing);
                        double y_j = centerY + (j * gridSpacing);

                        double score = computeStackedEnergy(ensemble, x_j, y_j);

                        if (score > bestScore)
                            {
                            bestScore = score;
                            originX_i = x_j;
                            originY_i = y_j;
                            }
                        }
                    }

                System.out.println(String.format(lookupStrings[10], k, (float) gridSpacing, (float) bestScore));
                centerX = originX_i;
                centerY = originY_i;
                
                gridSpacing = 0.6*gridSpacing;
                }


            
            double offsetToNewLocation = Math.sqrt(((centerX-originX)*(centerX-originX))+((centerY-originY)*(centerY-originY)) + 0.000001);
                
            double azimuthToNewLocation = Math.atan2((centerY-originY), (centerX-originX));
            
            System.err.println(String.format(lookupStrings[17], (float) offsetToNewLocation));
            
            // Restore the original positions before reporting the new location
            for (int t=0; t<inEnsemble.traceCount(); t++)
                {
                EnsembleTrace trace = inEnsemble.trace(t);
                
                trace.header().putDouble(xIndex, originX);
                trace.header().putDouble(yIndex, originY);
                }
            
            Tools_Ensemble.computeAzimuthAndOffset(inEnsemble);
            
            inEnsemble.locationUpdated = true;
            inEnsemble.newLocationAzimuth = azimuthToNewLocation;
            inEnsemble.newLocationOffset = offsetToNewLocation;
            inEnsemble.newLocationX = centerX;
            inEnsemble.newLocationY = centerY;

            success=true;
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            success = false;
            errorMessage = ex.getMessage();
            }
        }
    
    
    protected double computeStackedEnergy(Ensemble stackEnsemble, double newX, double newY)
        {
        int checkValue = getCheckValue();
        try
            {
            assign:
                {
                for (int t=0; t<stackEnsemble.traceCount(); t++)
                    {
                    EnsembleTrace trace = stackEnsemble.trace(t);
                    trace.header().putDouble(xIndex, newX);
                    trace.header().putDouble(yIndex, newY);
                    
                    if (checkValue == 0)
                        break assign;
                    }
                
                Tools_Ensemble.computeAzimuthAndOffset(stackEnsemble);
                
                RefractionSession.current().getProcessor().process(stackEnsemble, outputEntry, false);
                }
            
            double stackedEnergy = 0.0;
            
            int centerEnergyHeaderIndex = stackEnsemble.dictionary().addEntry(lookupStrings[19], lookupStrings[11], DataType.Double);
            
            int distToHeaderIndex = stackEnsemble.dictionary().getEntryIndex(lookupStrings[16], outputEntry);
            int distFromHeaderIndex = stackEnsemble.dictionary().getEntryIndex(lookupStrings[16], lookupStrings[21]);
            int ruleHeaderIndex = stackEnsemble.dictionary().getEntryIndex(lookupStrings[26], lookupStrings[8]);
            int excludeHeaderIndex = stackEnsemble.dictionary().getEntryIndex(lookupStrings[15], lookupStrings[24]);
            
            int muteTopHeaderIndex = -9999;
            
            if (stackEnsemble.dictionary().containsEntry(lookupStrings[16], lookupStrings[24]))
                muteTopHeaderIndex = stackEnsemble.dictionary().getEntryIndex(lookupStrings[16], lookupStrings[24]);
            
            for (int t=0; t<stackEnsemble.traceCount(); t++)
                {
                EnsembleTrace trace = stackEnsemble.trace(t);
                
                boolean skipTrace = false;
                
                try
                	{
                	if (trace.dead || trace.disabled || trace.rejected || trace.header().getBool(ruleHeaderIndex) || trace.header().getBool(excludeHeaderIndex))
                		skipTrace = true;
	                }
	            catch (Exception ex)
	                {
	            	throw wrapException(ex);
	                }
                
                if (!skipTrace)
                    {
                    double deltaX = newX - trace.header().getDouble(sourceXIndex);
                    double deltaY = newY - trace.header().getDouble(sourceYIndex);
                    double distToDataCenter = Math.sqrt(0.0001 + (deltaX*deltaX) + (deltaY*deltaY));
                    
                    double offsetScaleFactor = offsetWeight / (offsetWeight + distToDataCenter);


                    stackedEnergy += trace.header().getDouble(centerEnergyHeaderIndex) * offsetScaleFactor;
                    }
                
                if (checkValue == 0)
                    break;
                }

            return stackedEnergy;
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            return 0;
            }
        }
    
    
    
    
    
    public int outputCount()
        {
        return 1;
        }
    

    public boolean outputValid(int outputEnsembleIndex) throws Exception
        {
        try
            {
            if (outputEnsembleIndex != 0)
                return false;
            
            return ensemble != null;
            }
        catch (Exception ex)
            {
            throw wrapException(ex);
            }
        }


    public String outputName(int outputEnsembleIndex) throws Exception
        {
        try
            {
            if (outputEnsembleIndex == 0)
                return lookupStrings[1];
            }
        catch (Exception ex)
            {
            throw wrapException(ex);
            }
        
        return lookupStrings[25];
        }


    @Override
    public Ensemble output(int outputEnsembleIndex) throws Exception
        {
        try
            {
            if (outputEnsembleIndex == 0)
                return ensemble;
            
            return null;
            }
        catch (Exception ex)
            {
            throw wrapException(ex);
            }
        }
    
    
    private static int mode;
    private static final String[] lookupStrings;
    
    // Decodes the string table
    static
        {
        String[] decoded = new String[29];
        int counter = 0;
        String input = "";
        int inputLength = "".length();
        setMode(0);
        char chunkLength = '\b';
        int offSet = -1;
        readChunk:
        while (true)
            {
            int key = 62;
            offSet++;
            String sampleSet = input.substring(offSet, offSet + chunkLength);
            int phase = -1;
            while (true)
                {
                char[] chars = sampleSet.toCharArray();
                for (int index = 0; index < chars.length; index++)
                    {
                    int endBorder;
                    switch (index % 7)
                        {
                        case 0:
                            endBorder = 60;
                            break;
                        case 1:
                            endBorder = 70;
                            break;
                        case 2:
                            endBorder = 27;
                            break;
                        case 3:
                            endBorder = 60;
                            break;
                        case 4:
                            endBorder = 124;
                            break;
                        case 5:
                            endBorder = 69;
                            break;
                        default:
                            endBorder = 42;
                            break;
                        }
                    chars[index] = (char) (chars[index] ^ (key ^ endBorder));
                    }
                String value = new String(chars).intern();
                switch (phase)
                    {
                    case 0:
                        decoded[counter++] = value;
                        if ((offSet += chunkLength) < inputLength)
                            {
                            chunkLength = input.charAt(offSet);
                            break;
                            }
                        lookupStrings = decoded;
                        break readChunk;
                    default:
                        decoded[counter++] = value;
                        if ((offSet += chunkLength) < inputLength)
                            {
                            chunkLength = input.charAt(offSet);
                            continue readChunk;
                            }
                        input = "";
                        inputLength = "".length();
                        chunkLength = '\u0006';
                        offSet = -1;
                        break;
                    }
                key = 121;
                offSet++;
                sampleSet = input.substring(offSet, offSet + chunkLength);
                phase = 0;
                }
            }
        }

    
    public static void setMode(int flag) {
        OffsetOptimizer.mode = flag;
    }

    public static int getMode() {
        return OffsetOptimizer.mode;
    }

    // Non-zero while the mode flag is cleared
    public static int getCheckValue() {
        return getMode() == 0 ? 108 : 0;
    }
    
    private static Exception wrapException(Exception ex) {
        return ex;
    }
    }
