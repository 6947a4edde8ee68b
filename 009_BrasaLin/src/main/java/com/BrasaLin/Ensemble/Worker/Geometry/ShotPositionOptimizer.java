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

public class ShotPositionOptimizer extends EnsembleWorker_Base implements IParameterWidgetListener {
    protected Ensemble ensemble = null;


    protected int sourceXIndex;
    protected int sourceYIndex;
    protected int receiverXIndex;
    protected int receiverYIndex;

    protected double initialX;
    protected double initialY;
    protected double currentX;
    protected double currentY;
    protected double bestStack;
    protected double initialStack;


    protected double falloffDistance = 100;  // distance scale of the offset weighting

    protected double gridStep = 1000;
    protected String stackHeaderName = strings[18];



    protected float maxOffset = 30;
    protected double minOffset = 0;
    protected double maxRange = 3000;

    public ShotPositionOptimizer() {

        try {
            workerName = strings[27];
            workerDescription = strings[26];
            workerCategory = strings[13];
            workerEnabled = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    

    @Override
    public String uniqueID() {
        return strings[15];
    }

    // Events
    public void handleParameterWidgetChanged(Object sender) {
    	
    }

    @Override
    public void getParametersFromWidget() {    }

    @Override
    public boolean hasEditorWidget() {
        return false;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        
        	try {
        		throw new Exception(strings[24]);
        	} catch(Exception e)
        	{
        		ExceptionMonitor.add(e);
        		throw e;
        	}

    }


    public boolean processEnsemble(Ensemble input) {

        try {
            work(input);
            return bottomStatusPanel;
        } catch(Exception e) {
            return false;
        }
    }

    protected void work(Ensemble input) throws Exception {
        int flag = checkMode();
		try {
	        bottomStatusPanel = false;
	        input.positionChanged = false;


        ensemble = input;

        if (ensemble.traceCount() < 1) {
            bottomStatusPanel = false;
            sectionPlot = strings[9];
            return;

        }

        // get azimuth and distance
        boolean success1 = Tools_Ensemble.computeAzimuthAndOffset(ensemble);

        if (!success1) {
            bottomStatusPanel = false;
            sectionPlot = strings[7];
            return;
        }

        // compute trace energy
        float windowMs = 200;
        Tools_Ensemble.computeEnergy(ensemble, strings[4], windowMs);

        int shotIndex = Tools_Ensemble.isShotEnsemble(ensemble);
        int receiverIndex = Tools_Ensemble.isReceiverEnsemble(ensemble);



        // get element indices for grid coordinates
        boolean indicesFound = false;
        if (receiverIndex >= 0) {
            sourceXIndex = ensemble.dictionary().getEntryIndex(strings[22], strings[17]);
            sourceYIndex = ensemble.dictionary().getEntryIndex(strings[21], strings[10]);
            receiverXIndex = ensemble.dictionary().getEntryIndex(strings[11], strings[25]);
            receiverYIndex = ensemble.dictionary().getEntryIndex(strings[2], strings[14]);
            if (flag != 0) {
                RefractionProject.setIndices(new int[3]);
            } else {
                indicesFound = true;
            }
        }
        if (!indicesFound && shotIndex >= 0) {
            receiverXIndex = ensemble.dictionary().getEntryIndex(strings[21], strings[25]);
            receiverYIndex = ensemble.dictionary().getEntryIndex(strings[21], strings[14]);
            sourceXIndex = ensemble.dictionary().getEntryIndex(strings[2], strings[25]);
            sourceYIndex = ensemble.dictionary().getEntryIndex(strings[2], strings[14]);
            indicesFound = flag == 0;
        }
        if (!indicesFound) {
            bottomStatusPanel = false;
            sectionPlot = strings[20];
            return;
        }
        
        

        
        // read the current shot coordinates
        initialX = ensemble.trace(0).header().getDouble(sourceXIndex);
        initialY = ensemble.trace(0).header().getDouble(sourceYIndex);


        // local working coordinates
        currentX = initialX;
        currentY = initialY;

        initialStack = stackAt(ensemble, initialX, initialY);
        bestStack = initialStack;
        
        System.out.println(strings[0] + Double.toString(bestStack));

        double searchRadius;
        searchRadius = 5000;
        
        RefractionProject project = RefractionProject.getInstance();
        
        
        if (project.units_feet()) {
            searchRadius = 6000;
            falloffDistance = 200;
            gridStep = 400;            
            if (flag != 0) {
                searchRadius = 2000;
                falloffDistance = 10;
                gridStep = 100;
            }
        }
        else {
            searchRadius = 2000;
            falloffDistance = 10;
            gridStep = 100;             
        }
        


        int gridSteps = (int) (0.5 + searchRadius / gridStep);

        double localX = currentX;
        double localY = currentY;

        // grid search around the current position, shrinking the step each round
        int maxIterationsSmoothing = 6;
        for (int i=0; i < maxIterationsSmoothing; i++) {

            if (flag != 0) {
                return;
            }

            for (int dx=-gridSteps; dx <= gridSteps; dx += 1)
            {
                for (int dy=-gridSteps; dy <= gridSteps; dy += 1)
                {
	               double testX = currentX + dx*gridStep;
	               double testY = currentY + dy*gridStep;
	               
	               double stack = stackAt(ensemble, testX, testY);
	               
		           if (stack > bestStack) {
		               bestStack = stack;                
		               localX = testX;
		               localY = testY;
		            }
	                 
                }
            }
               
            System.out.println(String.format(strings[16], i, (float) gridStep, (float) bestStack));
               

            currentX = localX;
            currentY = localY;
            gridStep = gridStep * 0.6;
        }




        // final offset
        double moveDistance = Math.sqrt((currentX-initialX) * (currentX-initialX) + (currentY-initialY) * (currentY-initialY) + 0.000001);
        double moveAzimuth = Math.atan2(currentY-initialY, currentX-initialX);

        System.err.println(String.format(strings[12], (float) moveDistance));

        // restore the original coordinates on the traces
        for (int i=0; i < input.traceCount(); i++) {
            EnsembleTrace trace = input.trace(i);

            try {
                trace.header().putDouble(sourceXIndex, initialX);
                trace.header().putDouble(sourceYIndex, initialY);

            } catch(Exception e) {
                throw e;
            }
        }

        // recompute the trace geometry and record the move on the ensemble
        Tools_Ensemble.computeAzimuthAndOffset(input);

        input.positionChanged = true;
        input.moveAzimuth = moveAzimuth;
        input.moveDistance = moveDistance;
        input.movedX = currentX;
        input.movedY = currentY;
        bottomStatusPanel  = true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
	        bottomStatusPanel = false;
	        sectionPlot = e.getMessage();	
		}
    }

    protected double stackAt(Ensemble ensemble, double x, double y) {
        int flag = checkMode();
		try {
	        // process the ensemble through the stacking engine with the current shots coordinates
	        double sum = 0.0;
	        boolean interrupted = false;
	        for (int i=0; i < ensemble.traceCount(); i++) {
	            EnsembleTrace trace = ensemble.trace(i);

	            try {
	                trace.header().putDouble(sourceXIndex, x);
	                trace.header().putDouble(sourceYIndex, y);

	            } catch(Exception e) {
	                throw e;
	            }
	            if (flag != 0) {
	                interrupted = true;
	                break;
	            }
	        }

	        if (!interrupted) {
	            Tools_Ensemble.computeAzimuthAndOffset(ensemble);

	            RefractionProject.getInstance().stackingEngine().stack(ensemble, stackHeaderName, false);
	        }

	        final int ensembleStackIndex = ensemble.dictionary().addEntry(strings[5], strings[3], DataType.Double);

	        ensemble.dictionary().getEntryIndex(strings[1], stackHeaderName);
	        ensemble.dictionary().getEntryIndex(strings[1], strings[23]);

	                
	        // flag header indices
	        int shotFlagIndex = ensemble.dictionary().getEntryIndex(strings[2], strings[19]);
	        int receiverFlagIndex = ensemble.dictionary().getEntryIndex(strings[21], strings[8]);
	        
	        int triggerFlagIndex = -9999;
	        if(ensemble.dictionary().containsEntry(strings[1], strings[8])) {
	        	triggerFlagIndex = ensemble.dictionary().getEntryIndex(strings[1], strings[8]);
	        } 
	        

	        // accumulate stack values weighted by offset
	        for (int i=0; i < ensemble.traceCount(); i++) {
	            EnsembleTrace trace = ensemble.trace(i);

	            
	           // skip flagged traces
				boolean skip;
				try {
					skip = trace.skipped || trace.excluded || trace.disabled || trace.header().getBool(shotFlagIndex) || trace.header().getBool(receiverFlagIndex);
				} catch (Exception e) {
						throw e;
				}
	           
	            
	           if (!skip) {

	               double deltaX = x - trace.header().getDouble(receiverXIndex);
	               double deltaY = y - trace.header().getDouble(receiverYIndex);

	               double offset = Math.sqrt(0.0001 + (deltaX*deltaX) + (deltaY*deltaY) );

	               double weight = falloffDistance / (falloffDistance + offset) ;

	               double stack = trace.header().getDouble(ensembleStackIndex) * weight;

	               sum += stack;
	           }
	           if (flag != 0) {
	               break;
	           }
	        }

	        return sum;

	    
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return 0;
		}
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int index) throws Exception {
		try {
	        if (index != 0) {
	            return false;
	        }

	        return ensemble != null;
	    
		}
		catch(Exception e)
		{
			throw wrap(e);
		}
    }

    public String outputName(int index) throws Exception {
		try {
	        if (index == 0) {
	            return strings[6];
	        }
	
	        return strings[28];
	    
		}
		catch(Exception e)
		{
			throw wrap(e);
		}
    }

    @Override
    public Ensemble output(int index) throws Exception {
		try {
	        if (index == 0) {
	            return ensemble;
	        }
	
	        return null;
	    
		}
		catch(Exception e)
		{
			throw wrap(e);
		}
    }


    public void reloadEditorWidgetFromParams() {

    }
    
    

    private static int mode;
    private static final String[] strings;

    public static void setMode(int mode) {
    	ShotPositionOptimizer.mode = mode;
    }
    
    public static int getMode() {
    	return mode;
    }

    // 0 unless the mode was set to 0
    public static int checkMode() {
        if (getMode() == 0) {
            return 25;
        }
        return 0;
    }


	private static Exception wrap(Exception e) {
		return e;
	}
	
	// decodes the string table
	static {
		String[] decoded = new String[29];
		int count = 0;
		String data = "";
		int length = "".length();
		char partLength = '\u0018';
		setMode(9);
		int pos = -1;
		outer:
		while (true) {
			int key = 44;
			pos++;
			String part = data.substring(pos, pos + partLength);
			int phase = -1;
			while (true) {
				char[] chars = part.toCharArray();
				for (int k = 0; k < chars.length; k++) {
					int mask;
					switch (k % 7) {
						case 0:
							mask = 19;
							break;
						case 1:
							mask = 40;
							break;
						case 2:
							mask = 29;
							break;
						case 3:
							mask = 94;
							break;
						case 4:
							mask = 55;
							break;
						case 5:
							mask = 77;
							break;
						default:
							mask = 23;
							break;
					}
					chars[k] = (char) (chars[k] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				if (phase == 0) {
					decoded[count++] = value;
					if ((pos += partLength) < length) {
						partLength = data.charAt(pos);
					} else {
						break outer;
					}
				} else {
					decoded[count++] = value;
					if ((pos += partLength) < length) {
						partLength = data.charAt(pos);
						continue outer;
					}
					data = "";
					length = "".length();
					partLength = '\u0006';
					pos = -1;
				}
				key = 46;
				pos++;
				part = data.substring(pos, pos + partLength);
				phase = 0;
			}
		}
		strings = decoded;
	}
}
