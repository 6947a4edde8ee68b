/*
 * Builds a velocity grid for one line from the refraction trace table and shows it in both
 * refraction views. execute checks the chosen line number, then keeps rows of that line whose
 * delay time, offset and implied speed fall inside fixed limits. It adds the kept rows as points
 * to the shared work grid, then interpolates and smooths it. It turns the stored values into
 * velocities as 1000 divided by each value, then optionally limits offset and clamps values.
 * Finally it hands the grid to both views, updates the model and adds a history entry.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.GridData;
import com.BrasaLin.Refraction.RefractionContext;

public class DelayTimeVelocityGrid extends ActionBase
{
	public DelayTimeVelocityGrid()
  {
      visible = true;
      title = stringTable[6];
      hasParameters = true;
      style = 512;
      cancelable = false;
      refreshAfterRun = true;
  }
	
	
	/**
	 * When true, execute uses fixed settings, interpolate 7.0 and 5 smoothing passes, and ignores
	 * smoothingPasses.
	 */
	public boolean useDefaultSmoothing = true;
	public int smoothingPasses = 1;
	public boolean applyMaxOffset = false;

	/**
	 * applyMaxOffset gates limitOffset with this value; useMaxOffset below gates clamping to
	 * minVelocity..maxVelocity. Both flags start false, so by default neither step runs.
	 */
	public double maxOffset = 2.0;
	
	public boolean useMaxOffset = false;
	public double minVelocity = 30;
  public double maxVelocity = 30000;
  

	@Override
	public boolean execute(IProgressMonitor monitor)
  {
      boolean cancelled = Cancellation.isRequested();

      try {
          RefractionContext context = RefractionContext.getInstance();

          // Speed limits for the filter; in metric projects both are divided by 3.1, e.g. 29000
          // becomes about 9354.8 and 400 about 129.0.
          double maxSpeed = 29000.0;
          double minSpeed = 400.0;
          if (!context.units_feet()) {
              maxSpeed /= 3.1;
              minSpeed /= 3.1;
          }

          // get data
          TraceTable_Huge traceTable = refraction.traceTable;

          String delayTimeGridName = parameters.string_get(stringTable[0], stringTable[2]);
          int lineNumber = parameters.int_get(stringTable[3], 1);

          // The line number must lie in 1..lineCount; otherwise execute sets the error and fails
          // without touching the grid.
          if (lineNumber < 1 || lineNumber > refraction.lineCount) {
              errorMessage = stringTable[5];
              failed = true;
              return false;
          }

          GridData tGridData = refraction.workGrid;

          // Runs before any point is added, so the grid is rebuilt from this line's rows each
          // time.
          tGridData.clearPoints();

          // counts entries rejected by the speed limits
          int i = 0;

	    // filter data and do initial assignment
	    for (long row = 0; row < traceTable.rowCount(); row++) {
	    	int lineIndex = traceTable.getInt(row, refraction.lineColumn); // line
	    	float delayTime = traceTable.getFloat(row, refraction.delayTimeColumn); // delaytime
	    	float offset = traceTable.getFloat(row, refraction.offsetColumn); // offset
	    	boolean skipFlag = traceTable.getInt(row, refraction.statusColumn) != 0;
	    	if (!skipFlag && lineNumber == lineIndex && delayTime >= 0.1f && delayTime < 6000.0f && offset >= 10.0f) {
		    	// Example: offset 500 and delay 250 give 1000*500/250 = 2000, inside 400..29000 in
		    	// feet; a delay of 10 gives 50000 and is counted as rejected.
		    	double dt = (1000.0 * offset / delayTime);

		    	if (dt < minSpeed || dt > maxSpeed) {
		    		i++;
		    		continue;
		    	}

		    	int xIndex = traceTable.getInt(row, refraction.xIndexColumn);
		    	int yIndex = traceTable.getInt(row, refraction.yIndexColumn);
		    	tGridData.addPoint(xIndex, yIndex, offset, delayTime, 1.0f);
		    }
	    	if (cancelled) {
	    		break;
	    	}
	    }

	    // Reports how many rows the speed limits rejected.
	    System.out.println(stringTable[4] + i);

	    if (useDefaultSmoothing) {
	        tGridData.interpolate(7.0, true);  
	        tGridData.smooth(5);
	    }
	    else {
	        tGridData.interpolate(2.0, true);  
	        tGridData.smooth(smoothingPasses);
	    }

	    // convert to velocities
	    float[][] data = tGridData.getData();
	    float[][] originalData = tGridData.originalData;
	    int numInline = tGridData.numInline();
	    int numCrossline = tGridData.numCrossline();

	    for(int gridVel_i = 0; gridVel_i < numInline; gridVel_i++) 
	    {
	    	for(int gridVel_l = 0; gridVel_l < numCrossline; gridVel_l++) 
	  		{  
	    		data[gridVel_i][gridVel_l] = 1000.0f / originalData[gridVel_i][gridVel_l];
	    	}
	    }

	    if (applyMaxOffset) {
	        tGridData.limitOffset(maxOffset);
	    }

	    if (useMaxOffset) {
	       tGridData.clampValues((float)minVelocity, (float)maxVelocity, PolygonUsage.NotUsed, null);
	    }
	    // Both views get the same grid and line number before they are displayed and fitted, and
	    // the model update comes after both.
	    refraction.firstView.setGrid(tGridData, lineNumber);
	    refraction.secondView.setGrid(tGridData, lineNumber);

	    refraction.firstView.display(); // display data
	    refraction.secondView.display(); // display data

	    refraction.firstView.sizeToFit(); // size to fit
	    refraction.secondView.sizeToFit(); // size to fit

	    context.getModel().update();

	    refraction.firstView.needsUpdate = true; // request view update
	    refraction.secondView.needsUpdate = true; // request view update

	    // log change
	    History outLog = context.getModel().getHistory();
	    String lineNumberString = Integer.toString(lineNumber);
	    outLog.addWithTime(stringTable[1] + lineNumberString);
	    outLog.save();

	    return true;
		} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			failed = true;
		}
  
	    return false;
  }
	
	/**
	 * Texts looked up by index: parameter names and default, the title, the error message, the
	 * rejected-count label and the history prefix.
	 */
	private static final String[] stringTable;

	static
	{
		// decode the packed string table
		String[] table = new String[7];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 11;
		int position = -1;
		int seed = 56;
		boolean lastPart = false;
		while (true)
		{
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++)
			{
				int key;
				switch (n % 7)
				{
					case 0:
						key = 41;
						break;
					case 1:
						key = 39;
						break;
					case 2:
						key = 65;
						break;
					case 3:
						key = 52;
						break;
					case 4:
						key = 117;
						break;
					case 5:
						key = 71;
						break;
					default:
						key = 84;
						break;
				}
				chars[n] = (char) (chars[n] ^ (seed ^ key));
			}
			table[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength)
			{
				chunkLength = packed.charAt(position);
				continue;
			}
			if (lastPart)
			{
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = 23;
			position = -1;
			seed = 53;
			lastPart = true;
		}
		stringTable = table;
	}
}
