package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionContext;

import javax.swing.JComponent;

/**
 * Searches for the location that maximizes the distance weighted sum of trace values,
 * using a grid search that is refined on each pass.
 * 1/r geometrical weighting
 */
public class GeometrySearchWorker extends EnsembleWorker_Base implements IParameterWidgetListener {
	
	// output results
	protected Ensemble ensemble = null;
	
	// attribute properties
	protected int xIndex, yIndex;
	protected int traceXIndex, traceYIndex;
	protected double originX, originY;
	protected double bestX, bestY, bestValue, initialValue;
	protected double radius = 100;	// weighting scale relative to distance from the candidate location
	protected double gridStep = 1000;
	protected String outputKey = strings[3];
	protected float threshold = 30.0f;
	protected double minimumOffset = 0;
	protected double maximumOffset = 3000;
	
	/**
	 * Constructor
	 */
	public GeometrySearchWorker()
	{
		try
		{
			title = strings[28];
			description = strings[20];
			category = strings[6];
			enabled = true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Return a unique ID
	 * @return Worker class unique ID
	 */
	public String uniqueID() { return strings[18]; }

	//////////////////////////////////////////////////////////////
	// Handle parameter editor selection state changes

	/**
	 * Process IParameterWidgetListener notifications that trigger updates
	 * @param source Source of change
	 */
	public void handleParameterWidgetChanged(Object source) {

	}


	/**
	 * Request the current parameter selections from the widget
	 */
	public void getParametersFromWidget() {

	}


	/**
	 * Returns false as this worker has no parameter editor
	 * @return True if parameter editor is available
	 */
	public boolean hasEditorWidget() { return false; }


	/**
	 * Manual parameter input
	 */
	public JComponent editorWidget() throws Exception {
		
		try {
			throw new Exception(strings[25]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public void reloadEditorWidgetFromParams() {
		
		
	}

	/**
	 * Execute the operation on the specified ensemble
	 * @param e Specified ensemble
	 * @return True if operation was successful, False otherwise
	 */
	public boolean execute(Ensemble e)
 {
		try
  {
			work(e);
			return success;
		}
		catch(Exception ex)
  {
			return false;
		}
	}
	
	/**
	 * Search for the location with the largest weighted total.
	 * Uses a weighted grid search that is refined on each pass
	 * 
	 * @param e Residual ensemble
	 * @throws Exception
	 */
	protected void work(Ensemble e) throws Exception
 {
		// set return value
		try
		{
			success = false;	// assume failure
			e.locationValid = false;
			
			// save target ensemble
			ensemble = e;
			
			// collect information on available headers
			if(ensemble.traceCount() < 1)
			{
				success = false;
				errorMessage = strings[21];
				return;
			}
			
			// make sure offsets and azimuths are current
			boolean b = Tools_Ensemble.computeAzimuthAndOffset(ensemble);
			if(b == false)
			{
				success = false;
				errorMessage = strings[19];
				return;
			}
			
			// compute trace energy
			float searchOffset = 200.0f;
			Tools_Ensemble.computeEnergy(ensemble, strings[4], searchOffset);
			
			// Check ensemble type - receiver or shot gathers for example
			int shotIndexer = Tools_Ensemble.isShotEnsemble(ensemble);
			int receiverIndexer = Tools_Ensemble.isReceiverEnsemble(ensemble);
			if(receiverIndexer >= 0)
			{
				// receiver ensemble
				xIndex = ensemble.dictionary().getEntryIndex(strings[13], strings[5]);
				yIndex = ensemble.dictionary().getEntryIndex(strings[13], strings[24]);
				traceXIndex = ensemble.dictionary().getEntryIndex(strings[23], strings[22]);
				traceYIndex = ensemble.dictionary().getEntryIndex(strings[23], strings[8]);
			}
			else if(shotIndexer >= 0)
			{
				// shot ensemble
				traceXIndex = ensemble.dictionary().getEntryIndex(strings[13], strings[22]);
				traceYIndex = ensemble.dictionary().getEntryIndex(strings[13], strings[8]);
				xIndex = ensemble.dictionary().getEntryIndex(strings[23], strings[22]);
				yIndex = ensemble.dictionary().getEntryIndex(strings[23], strings[8]);
			}
			else
			{
				success = false;
				errorMessage = strings[14];
				return;
			}
			
			
			// first guess at location
			// always starts at the first trace's location
			originX = ensemble.trace(0).header().getDouble(xIndex);
			originY = ensemble.trace(0).header().getDouble(yIndex);
			bestX = originX;
			bestY = originY;
			initialValue = computeMisfit(ensemble, originX, originY);
			bestValue = initialValue;
			
			// inspection report
			System.out.println(strings[10] + Double.toString(bestValue));
			
			
			// search grid sized by the unit system
			RefractionContext context = RefractionContext.getInstance();
			double searchRadius = 5000.0;
			if(context.units_feet())
			{
				searchRadius = 6000.0;
				radius = 200.0;
				gridStep = 400.0;
			}
			else
			{
				searchRadius = 2000.0;
				radius = 10.0;
				gridStep = 100.0;
			}
			int horizontalSteps = (int)(0.5 + searchRadius / gridStep);
			
			double nextX = bestX;
			double nextY = bestY;
			for(int pass = 0; pass < 6; pass++)
			{
				for(int x = -horizontalSteps; x <= horizontalSteps; x++)
				{
					for(int y = -horizontalSteps; y <= horizontalSteps; y++)
					{
						// new location
						double gridX = bestX + x * gridStep;
						double gridY = bestY + y * gridStep;
						
						// compute misfit
						double value = computeMisfit(ensemble, gridX, gridY);
						
						// tag if better than previous
						if(value > bestValue)
						{
							bestValue = value;
							nextX = gridX;
							nextY = gridY;
						}
					}
				}
				
				System.out.println(String.format(strings[15], Integer.valueOf(pass), Float.valueOf((float) gridStep), Float.valueOf((float) bestValue)));
				
				// refine around the best location so far
				bestX = nextX;
				bestY = nextY;
				gridStep *= 0.6;
			}
			
			// distance and direction from the origin to the best location
			double dx = bestX - originX;
			double dy = bestY - originY;
			double distance = Math.sqrt(dx * dx + dy * dy + 1e-06);
			double azimuth = Math.atan2(dy, dx);
			
			// LOG
			System.err.println(String.format(strings[7], Float.valueOf((float) distance)));
			
			// 
			// restore the original X and Y location on all traces
			// 
			for(int i = 0; i < e.traceCount(); i++)
			{
				EnsembleTrace trace = e.trace(i);
				trace.header().putDouble(xIndex, originX);
				trace.header().putDouble(yIndex, originY);
			}
			
			// make sure offsets and azimuths at source location are current
			b = Tools_Ensemble.computeAzimuthAndOffset(e);
			
			// tag results for later query
			e.locationValid = true;
			e.locationAzimuth = azimuth;
			e.locationDistance = distance;
			e.locationX = bestX;
			e.locationY = bestY;
			
			success = true;
			
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			success = false;
			errorMessage = ex.getMessage();
		}
	}
	
	/**
	 * Gather the weighted trace values at the candidate location
	 * @param e Residual ensemble to process
	 * @param x candidate x location
	 * @param y candidate y location
	 * @return Weighted total
	 */
	protected double computeMisfit(Ensemble e, double x, double y)
 {
		double total = 0;
		
		try
		{
			// override all locations with the candidate location
			for(int i = 0; i < e.traceCount(); i++)
			{
				EnsembleTrace trace = e.trace(i);
				trace.header().putDouble(xIndex, x);
				trace.header().putDouble(yIndex, y);
			}
			
			// make sure offsets and azimuths at the new location are current
			Tools_Ensemble.computeAzimuthAndOffset(e);
			
			// recompute the output attribute for the candidate location
			RefractionContext.getInstance().ensembleProcessor().process(e, outputKey, false);
			
			// sum the weighted values of all live traces
			total = 0;

			int operationIndex = e.dictionary().addEntry(strings[17], strings[11], DataType.Double);
			// these entries must exist
			e.dictionary().getEntryIndex(strings[12], outputKey);
			e.dictionary().getEntryIndex(strings[12], strings[16]);
			int killIndex = e.dictionary().getEntryIndex(strings[9], strings[27]);
			int killIndex_trace = e.dictionary().getEntryIndex(strings[2], strings[26]);
			int k4 = -9999;
			if(e.dictionary().containsEntry(strings[12], strings[26]))
			{
				k4 = e.dictionary().getEntryIndex(strings[12], strings[26]);
			}
			
			for(int j = 0; j < e.traceCount(); j++)
			{
				EnsembleTrace trace = e.trace(j);
				
				// trace kills
				boolean k = trace.dead;
				k = k || trace.muted;
				k = k || trace.killed;
				k = k || trace.header().getBool(killIndex);
				k = k || trace.header().getBool(killIndex_trace);
				if(k == false)
				{
					// ray endpoint coordinates
					double dx = x - trace.header().getDouble(traceXIndex);
					double dy = y - trace.header().getDouble(traceYIndex);
					double rayLength = Math.sqrt(0.0001 + dx * dx + dy * dy);
					double weight = radius / (radius + rayLength);
					double residual = trace.header().getDouble(operationIndex);
					
					// immediate stack total
					total += weight * residual;
				}				
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return 0;
		}

		return total;
	}

	//////////////////////////////////////////////////////////////
	// Worker output mechanisms
	
	/**
	 * @return Count of output datasets available
	 */
	public int outputCount() { return 1; }
	
	/**
	 * @param outputIndex Output index requested
	 * @return True if the specified outputIndex is valid
	 */
	public boolean outputValid(int outputIndex) throws Exception {
		
		try {
			if(outputIndex != 0) return false;
			return(ensemble != null);
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * @param outputIndex Output index requested
	 * @return Name of output dataset
	 */
	public String outputName(int outputIndex) throws Exception {
		
		try {
			if(outputIndex == 0) return strings[1];
			return strings[0];
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * @param outputIndex Output index requested
	 * @return Output dataset
	 */
	public Ensemble output(int outputIndex) throws Exception {
		
		try {
			if(outputIndex == 0) return ensemble;
			return null;
		} 
		catch (Exception ex) {
			throw ex;
		}

	}

    private static RefractionContext[] refractions;

    // encoded string table, decoded once at class load
    private static final String[] strings;
    static {
        final String[] table = new String[29];
        setRefractions(new RefractionContext[4]);
        int count = 0;
        String data = "";
        int length = data.length();
        char size = 5;
        int pos = -1;
        int key = 54;
        boolean lastBlock = false;
        while (true) {
            final String s = data.substring(++pos, pos + size);
            table[count++] = decode(s, key);
            if ((pos += size) < length) {
                size = data.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // switch to the second encoded block
            data = "";
            length = data.length();
            size = 6;
            pos = -1;
            key = 109;
            lastBlock = true;
        }
        strings = table;
    }

    private static String decode(String s, int key) {
        char[] chars = s.toCharArray();
        for (int x = 0; x < chars.length; x++) {
            int mask;
            switch (x % 7) {
                case 0:
                    mask = 45;
                    break;
                case 1:
                    mask = 71;
                    break;
                case 2:
                    mask = 67;
                    break;
                case 3:
                    mask = 62;
                    break;
                case 4:
                    mask = 98;
                    break;
                case 5:
                    mask = 48;
                    break;
                default:
                    mask = 71;
                    break;
            }
            chars[x] = (char) (chars[x] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    public static void setRefractions(RefractionContext[] refractions) {
        GeometrySearchWorker.refractions = refractions;
    }
    public static RefractionContext[] getRefractions() {
        return refractions;
    }
}
