/*
 * Searches for the x/y position of a shot or receiver ensemble that maximises a distance-weighted
 * sum of a per-trace value produced by the refraction processor. work uses the ensemble type to
 * choose which header pair is moved and which is the fixed reference. It then runs a six-pass grid
 * search that calls computeWeightedValue for each candidate; that method writes the candidate into
 * every trace header, recomputes azimuth and offset, reprocesses and sums. Because evaluation
 * changes the headers, work restores the starting coordinates afterwards and stores the best
 * position, offset and azimuth on the ensemble itself.
 */
package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionContext;

import javax.swing.JComponent;

public class GeometryOptimizer extends EnsembleWorker_Base implements IParameterWidgetListener
{
	protected Ensemble ensemble = null;
	/**
	 * xHeader/yHeader are the coordinate entries overwritten with each candidate;
	 * refXHeader/refYHeader hold the opposite end of each trace, read as the fixed point that
	 * distances are measured from. work sets them on each call and computeWeightedValue reads
	 * them.
	 */
	protected int xHeader,yHeader,refXHeader,refYHeader;

	protected double originX, originY;
	protected double currentX, currentY;
	protected double bestValue;
	protected double initialValue;

	/**
	 * work overwrites both according to units before the search, so the search does not use these
	 * initial values.
	 */
	protected double decayDistance = 100;
	protected double gridStep = 1000.0;

	/**
	 * This key is handed to the processor and is also looked up as the window-count entry name.
	 */
	protected String outputKey = strings[13];
	protected float tolerance = 30.0f;

	protected double minOffset = 0, maxOffset = 3000;

	// decodes the packed string table: each chunk is XORed with a part seed and a 7-entry mask
	static {
		setStringSource(null);
		String[] table = new String[29];
		int count = 0;
		for (int part = 0; part < 2; part++)
		{
			String source = "";
			int seed = part == 0 ? 41 : 34;
			int chunk = part == 0 ? 23 : 6;
			int pos = -1;
			while (true)
			{
				pos++;
				char[] chars = source.substring(pos, pos + chunk).toCharArray();
				for (int k = 0; k < chars.length; k++)
				{
					int mask;
					switch (k % 7)
					{
						case 0: mask = 117; break;
						case 1: mask = 90; break;
						case 2: mask = 127; break;
						case 3: mask = 96; break;
						case 4: mask = 52; break;
						case 5: mask = 33; break;
						default: mask = 10; break;
					}
					chars[k] = (char)(chars[k] ^ (seed ^ mask));
				}
				table[count++] = new String(chars).intern();
				pos += chunk;
				if (pos >= source.length()) break;
				chunk = source.charAt(pos);
			}
		}
		strings = table;
	}

	public GeometryOptimizer()
	{
	 	// ready only becomes true if all three table lookups succeed.
	 	try { title = strings[24]; category = strings[19]; description = strings[21]; ready = true; }
	  	catch(Exception e) {ExceptionMonitor.add(e); }
	}

	@Override
	public String uniqueID(){return strings[28];}
	public void handleParameterWidgetChanged(Object cap){}
	@Override
	public void getParametersFromWidget(){}
	@Override
	public boolean hasEditorWidget(){return false;}
	@Override
	public JComponent editorWidget() throws Exception{
	// hasEditorWidget is false, so asking for an editor records an exception and rethrows it.
	try { throw new Exception(strings[0]);  }
	catch(Exception e) {ExceptionMonitor.add(e); throw e; }
	}

	public boolean execute(Ensemble input)
	{
	// work catches its own failures and reports them through success and errorMessage; this catch
	// only covers anything escaping that.
	try {work(input); return success;}
	catch(Exception e) {return false;}
	}

	protected void work(Ensemble input) throws Exception
	{
	try {
		
		success = false;
		// Reset first so that a run that returns early or fails leaves positionValid false.
		input.positionValid = false;
		ensemble = input;
		
		if (ensemble.traceCount() < 1) { success = false; errorMessage = strings[1]; return; }
		
		if (Tools_Ensemble.computeAzimuthAndOffset(ensemble) == false) { success = false; errorMessage = strings[4]; return; }
		Tools_Ensemble.computeEnergy(ensemble,strings[6],200.0f);

		int shotIndex = Tools_Ensemble.isShotEnsemble(ensemble);
		int recIndex = Tools_Ensemble.isReceiverEnsemble(ensemble);
		
		// Receiver ensembles move one header group and measure from the other; shot ensembles swap
		// the roles. Receiver is tested first, so an ensemble matching both is treated as a
		// receiver ensemble.
		if (recIndex >= 0) {
			xHeader = ensemble.dictionary().getEntryIndex(strings[25],strings[14]);
			yHeader = ensemble.dictionary().getEntryIndex(strings[25], strings[2]);
			refXHeader = ensemble.dictionary().getEntryIndex(strings[12], strings[23]);
			refYHeader = ensemble.dictionary().getEntryIndex(strings[12], strings[20]);
		}
		else if (shotIndex >= 0) {
			refXHeader = ensemble.dictionary().getEntryIndex(strings[25], strings[23]);
			refYHeader = ensemble.dictionary().getEntryIndex(strings[25], strings[20]);
			xHeader = ensemble.dictionary().getEntryIndex(strings[12], strings[23]);
			yHeader = ensemble.dictionary().getEntryIndex(strings[12], strings[20]);
		}
		else { success = false; errorMessage = strings[11]; return; }
		
		// The starting position comes from trace 0 only, and that same value is written back to
		// every trace at the end.
		originX = ensemble.trace(0).header().getDouble(xHeader);
		originY = ensemble.trace(0).header().getDouble(yHeader);
		currentX = originX;
		currentY = originY;
		
		initialValue = computeWeightedValue(ensemble, currentX, currentY);
		bestValue = initialValue;		
		System.out.println(strings[9] + Double.toString(bestValue));
		
		RefractionContext context = RefractionContext.instance();
		double searchRange = 5000;
		if (context.units_feet()){ searchRange = 6000; decayDistance = 200; gridStep = 400; }
		else { searchRange = 2000;  decayDistance = 10;  gridStep = 100; }
		
		int iter;
		// range is fixed from the first step, so the window shrinks along with the step. Metric
		// units give 2000/100 = 20, a 41x41 grid of 1681 evaluations per pass spanning ±2000, then
		// ±1200, ±720 and so on. Feet give 6000/400 = 15, a 31x31 grid of 961 evaluations.
		int range = (int)(0.5 + searchRange / gridStep);
		
		// grid search around the current position, shrinking the step each pass
		for (iter = 0; iter < 6; iter++)
		{
			// bestValue carries over between passes and only a strict improvement moves the
			// centre, so each pass starts from the best point so far and can keep it.
			double testBestX = currentX;
			double testBestY = currentY;
			
			for (int dx = -range; dx <= range; dx++)
			{
				for (int dy = -range; dy <= range; dy++)
				{
										
					double tx = currentX + dx * gridStep;
					double ty = currentY + dy * gridStep;
					
					double val = computeWeightedValue(ensemble, tx, ty);
					
					if (val > bestValue)
					{
						bestValue = val;
						testBestX = tx;
						testBestY = ty;
					}
				}					
			}
			System.out.println(String.format(strings[7], iter, (float) gridStep, (float) bestValue));
			currentX = testBestX;
			currentY = testBestY;
			// In metric units the steps used are 100, 60, 36, 21.6, 12.96 and 7.776.
			gridStep *= 0.6;
		}
		
		double dx = currentX - originX;
		double dy = currentY - originY;
		// The tiny term keeps the root above zero, so an unmoved position yields 0.001. Azimuth is
		// in radians from the x axis.
		double offset = Math.sqrt(dx * dx + dy * dy + 0.000001);
		double azimuth = Math.atan2(dy, dx);
				
		System.err.println(String.format(strings[3], (float) offset));		
		
		// restore the original coordinates in the trace headers
		for (int i = 0; i < input.traceCount(); i++)
		{
			EnsembleTrace t = input.trace(i);
			t.header().putDouble(xHeader,originX);
			t.header().putDouble(yHeader,originY);			
		}
		
		// Azimuth and offset are recomputed from the restored coordinates, because the last
		// evaluation left them set for the final grid candidate.
		Tools_Ensemble.computeAzimuthAndOffset(input);		

		input.positionValid = true;
		input.positionAzimuth = azimuth;
		input.positionOffset = offset;
		input.positionX = currentX;
		input.positionY = currentY;		
		success = true;
		
	}
	catch(Exception e) {ExceptionMonitor.add(e); success=false; errorMessage=e.getMessage(); }
	}

	/**
	 * Returns 0.0 if anything throws, and that 0.0 is still compared against bestValue as a score.
	 */
	protected double computeWeightedValue(Ensemble shot, double sx, double sy)
	{
	try {
		
		// Every trace receives the candidate, so the processor sees the ensemble as if it had been
		// acquired at that position.
		for (int i = 0; i < shot.traceCount(); i ++) {
			EnsembleTrace t = shot.trace(i);
			t.header().putDouble(xHeader,sx);
			t.header().putDouble(yHeader,sy);			
		}
		
		Tools_Ensemble.computeAzimuthAndOffset(shot);
		RefractionContext.instance().processor().process(shot, outputKey, false);
				
		double stackSum = 0;
		EnsembleHeaderDictionary dict = shot.dictionary();
		
		// This is the per-trace value summed below, read after processing; dead, killed, excluded
		// and in- or out-muted traces are left out of the sum.
		int valueIndex = dict.addEntry(strings[10],strings[17], DataType.Double);		
		int windowCountIndex = shot.dictionary().getEntryIndex(strings[22], outputKey);
		int validCountIndex = shot.dictionary().getEntryIndex(strings[22], strings[15]);
		int inMuteIndex = shot.dictionary().getEntryIndex(strings[26], strings[16]);
		int outMuteIndex= shot.dictionary().getEntryIndex(strings[18], strings[27]);
		
		int lastMuteIndex = -9999;
		if (shot.dictionary().containsEntry(strings[22], strings[27])) 
			lastMuteIndex = shot.dictionary().getEntryIndex(strings[22], strings[27]);
		
	for (int i = 0; i < shot.traceCount(); i ++)
	{
		EnsembleTrace t = shot.trace(i);
		boolean skip = t.dead 
										|| t.killed
										|| t.excluded
									    || t.header().getBool(inMuteIndex) 
									    || t.header().getBool(outMuteIndex);
		
		if (skip) {continue; }
		
		double dx = sx - t.header().getDouble(refXHeader);
		double dy = sy - t.header().getDouble(refYHeader);
		double distance = Math.sqrt(0.0001 + dx * dx + dy * dy);
		
		// weight falls off with distance from the reference position
		double x = decayDistance / (decayDistance + distance);
		
		stackSum += t.header().getDouble(valueIndex) * x;

	}
		return stackSum;
		
	}
	catch(Exception e) {ExceptionMonitor.add(e); return 0.0; }
	}

	public int outputCount(){return 1; }
	public boolean outputValid(int index) throws Exception{
		// Valid only for index 0, and only once work has stored an ensemble.
		if(index != 0) return false ; return ensemble != null;
	}
	public String outputName(int index) throws Exception{
		if (index == 0) return strings[5];
		return strings[8];
	}
	@Override
	public Ensemble output(int index) throws Exception{
		if (index == 0) return ensemble; 
		else return null;
	}
	public void reloadEditorWidgetFromParams() {}

		private static String[] stringSource;

		/**
		 * The static block clears this to null before it builds strings.
		 */
		public static void setStringSource(String[] strings) {
			stringSource = strings;
			}
		public static String[] getStringSource() {
			return stringSource;
			}

		private static final String[] strings;
	}
