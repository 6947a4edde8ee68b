/*
 * Exports the project's VNS tomography model as a SEG-Y volume, with one ensemble per inline and
 * one trace per surface location. Samples are taken at fixed elevation steps from TopDatum down to
 * BottomDatum. work picks one of three layouts: the project 3D grid, a user grid defined by three
 * corner points, or else the tomography model's own nodes. Each path sets up the exporter and its
 * header dictionary and calls prepareFile, then builds and appends one ensemble per inline. For
 * each trace, extract linearly interpolates the per-node counts or slowness at each sample
 * elevation, and slowness is written as 1000 divided by the interpolated value.
 */
package com.BrasaLin.Action.Tomography.VNS;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.VNS.Tomo_VNS;

/**
 * Settings are public fields that are set before work runs.
 */
public class Action_TomoVNS_ExportSegy extends Action_Base 
	{	
	/**
	 * Fills the inherited requirement fields: a refraction statics project is needed, delay-time
	 * data is not, and 512 is given as MemoryRequired.
	 */
	public Action_TomoVNS_ExportSegy() 
		{
		RequiresRefractionStaticsProject = true;
		Description = "Export tomo model";
		RequiresDelayTimeData = false;
		MemoryRequired = 512;
		}

	/**
	 * Does nothing, so the public fields are used by work exactly as they were set.
	 */
	@Override
	protected void justReadFromNode()
		{
		
		}
	
	/**
	 * Corner points read only by work_usergrid. Index 0 holds the first inline and crossline.
	 * Index 1 gives the last crossline and the point reached along the first inline. Index 2 gives
	 * the last inline and the point reached along the first crossline.
	 */
	public double X[] = new double[3];
	public double Y[] = new double[3];
	public int Inline[] = new int[3];
	public int Crossline[] = new int[3];

	/**
	 * Elevation span that is sampled, starting at TopDatum and stepping down by Size toward
	 * BottomDatum.
	 */
	public double TopDatum = 0;
	public double BottomDatum = 0;
	/**
	 * Elevation step between samples, also written to each trace header as the sample interval
	 * truncated to int.
	 */
	public double Size = 25;
	
	public String FileName = "";
	/**
	 * Selects which node property becomes trace samples. If both are true the velocity block
	 * inserts after the counts block; if neither is, no samples are inserted.
	 */
	public boolean ExportVelocity = false;
	public boolean ExportCounts = false;
	/**
	 * Checked in this order by work, so UseProjectGrid wins when both are set.
	 */
	public boolean UseProjectGrid = false;
	public boolean UseUserGrid = false;

	@Override
	public boolean work(IProgressMonitor messageServer) 
		{	
		try	{
			// The grid variants return their own result, so the code below runs only when neither
			// flag is set and the model's own ix/iy nodes are used.
			if(UseProjectGrid) return work_projectgrid(messageServer);
			if(UseUserGrid) return work_usergrid(messageServer);
			
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			Tomo_VNS tomo = project.getTomo_VNS();
			
			// Rounds the span over Size to the nearest step and adds one sample so both datums are
			// covered; e.g. Top 500, Bottom 0, Size 25 gives (int)(1.5 + 20) = 21 samples at 500,
			// 475, …, 0.
			int numSamples = (int)(1.5 + (TopDatum - BottomDatum) / Size);
			
			Segy_Exporter exporter = new Segy_Exporter();
			exporter.setUnits(project.units_feet());
			exporter.FileName = FileName;
			exporter.OutputDigi = (float)Size;
			exporter.OutputSampleCount = numSamples;
			exporter.OutputDigiScalar = 1.0f;
			// One sample buffer is refilled for every trace before it is handed to insertArray.
			float vel[] = new float[numSamples];
			
			// Make dictionary
			exporter.Dictionary = new Segy_Dictionary();
			// Header entries for the written file; their names match the entries each ensemble
			// dictionary adds below, so the values put on traces have a place in the output
			// header.
			exporter.Dictionary.addEntry("Trace", "Inline", DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "Crossline", DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "CdpX", DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "CdpY", DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "Elevation", DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "SampleInterval", DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "SamplesPerTrace", DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);
			// Called once, after the dictionary is complete and before any ensemble is appended.
			exporter.prepareFile();
			
			// These model arrays are indexed [ix][iy], and the slowness and count arrays hold one
			// value per depth node at each location.
			float slowness[][][] = tomo.slowness();
			float count[][][] = tomo.count();
			float elev[][] = tomo.surfaceElevation();
			float nodeDepth[] = tomo.nodeDepth();
			
			// calculate z values for nodes
			int numNodes = nodeDepth.length;
			// Reused for every trace and overwritten in full before each extract call.
			float nodeElevation[] = new float[numNodes];
			
			// cycle through inlines
			for(int ix = 0; ix < tomo.numX(); ix ++)
				{
				// update progress bar
				PercentDone = 100.0 * ix / tomo.numX();

				
				// make ensemble
				Ensemble ensemble = new Ensemble();
				// Every ensemble gets a fresh dictionary, and the returned indices are what the
				// header put calls below use.
				int indexInline = ensemble.dictionary().addEntry("Trace", "Inline", DataType.Int);
				int indexCrossline = ensemble.dictionary().addEntry("Trace", "Crossline", DataType.Int);
				int indexX = ensemble.dictionary().addEntry("Trace", "CdpX", DataType.Int);
				int indexY = ensemble.dictionary().addEntry("Trace", "CdpY", DataType.Int);
				int indexZ = ensemble.dictionary().addEntry("Trace", "Elevation", DataType.Float);
				int indexInterval = ensemble.dictionary().addEntry("Trace", "SampleInterval", DataType.Short);
				int indexSamples = ensemble.dictionary().addEntry("Trace", "SamplesPerTrace", DataType.Short);
				
				// cycle through crosslines
				for(int iy = 0; iy < tomo.numY(); iy ++)
					{
					// add trace
					EnsembleTrace trace = ensemble.addTrace();
					
					// update tomo location
					tomo.setGridLocation(ix, iy);
					
					// calculate full z array
					float surfaceElev = elev[ix][iy];
					// Converts node depths below the local surface into elevations; e.g. surface
					// 300 with depths {0, 50, 120} gives {300, 250, 180}, ordered top down as
					// extract requires.
					for(int n = 0; n < numNodes; n ++) nodeElevation[n] = surfaceElev - nodeDepth[n];
					
					// get inline and crossline
					Grid3D grid = project.getEmptyGrid3D();								
					// WorldX and WorldY were set by setGridLocation just above, so inline and
					// crossline are the project grid cell holding this model node.
					int inline = grid.getInline(tomo.WorldX, tomo.WorldY);
					int crossline = grid.getCrossline(tomo.WorldX, tomo.WorldY);
					
					// put header values
					trace.header().putInt(indexInline, inline);
					trace.header().putInt(indexCrossline, crossline);
					trace.header().putDouble(indexX, tomo.WorldX);
					trace.header().putDouble(indexY, tomo.WorldY);
					// In this layout the Elevation header holds the surface elevation at the node.
					trace.header().putDouble(indexZ, surfaceElev);
					trace.header().putInt(indexInterval, (int)Size);
					trace.header().putInt(indexSamples, numSamples);
					
					// cycle through samples
					if(ExportCounts) 
						{
						// get count
						float hit[] = count[ix][iy];
					
						// calculate trace
						for(int n = 0; n < numSamples; n ++)
	    					{
	    					// get value
	    					float elevation = (float)(TopDatum - (n * Size));
	    					// Sample n sits at TopDatum − n·Size; above the top node or below the
	    					// bottom node the end value is repeated.
	    					vel[n] = extract(nodeElevation, hit, elevation);
	    					}
	    				
						// save trace
						FloatArrayWrapper data = trace.data();
						data.setSampleInterval((float)Size);
				        data.insertArray(vel, numSamples);					
						}
					
					// cycle through samples
					if(ExportVelocity) 
						{
						// get slowness
						float slow[] = slowness[ix][iy];
					
						// calculate trace
						for(int n = 0; n < numSamples; n ++)
	    					{
	    					// get value
	    					float elevation = (float)(TopDatum - (n * Size));
	    					// Velocity is 1000 divided by interpolated slowness; e.g. slowness 0.5
	    					// gives 2000. A zero slowness gives infinity under float division
	    					// rather than an exception.
	    					vel[n] = 1000.0f * 1.0f / extract(nodeElevation, slow, elevation);
	    					}
	    				
						// save trace
						FloatArrayWrapper data = trace.data();
						data.setSampleInterval((float)Size);
				        data.insertArray(vel, numSamples);				
						}
					
					}
					
				// write to disk
				exporter.appendEnsemble(ensemble, false);
		
				}
			
			return true;
			}
		catch(Exception error)
			{
			// Any exception in setup or in the loops is logged, and the action reports failure.
			ExceptionMonitor.add(error);
			return false;
			}
		}
	
	/**
	 * Samples the model at every inline/crossline node of the project's 3D grid, one ensemble per
	 * inline, interpolating the model at each node's world position.
	 */
	public boolean work_projectgrid(IProgressMonitor messageServer) 
		{	
		try	{
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			
			Grid3D grid = project.getEmptyGrid3D();

            int  iInlineIncrement, iCrosslineIncrement;
            int  iFirstInline, iFirstCrossline;
            int  nCrosslines;
            
            // The grid is walked in unit steps, so both increments are fixed at 1.
            iInlineIncrement = 1;
            iCrosslineIncrement = 1;

            iFirstInline = grid.inlineMin();
           	iFirstCrossline = grid.crosslineMin();
           	// The CDP number is (inline − first inline) × nCrosslines + (crossline − first
           	// crossline) + 1; e.g. first inline 100, first crossline 200, 50 crosslines: inline
           	// 101, crossline 203 gives 50 + 3 + 1 = 54.
           	nCrosslines = grid.numCrossline();
						
			Tomo_VNS tomo = project.getTomo_VNS();
			
			// Same sample count rule as work: rounded span over Size plus one.
			int numSamples = (int)(1.5 + (TopDatum - BottomDatum) / Size);
			
			Segy_Exporter exporter = new Segy_Exporter();
			exporter.setUnits(project.units_feet());
			exporter.FileName = FileName;
			exporter.OutputDigi = (float)Size;
			exporter.OutputSampleCount = numSamples;
			exporter.OutputDigiScalar = 1.0f;
			float vel[] = new float[numSamples];
			
			// Make dictionary
			exporter.Dictionary = new Segy_Dictionary();
			exporter.Dictionary.addEntry("Trace", "Inline", DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "Crossline", DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
			// Adds a CDP header entry, which this layout fills and work does not.
			exporter.Dictionary.addEntry("Trace", "CDP", DataType.Int, DataType.Int, 20, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "CdpX", DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "CdpY", DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "Elevation", DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "SampleInterval", DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "SamplesPerTrace", DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);
			exporter.prepareFile();
			
			float nodeDepth[] = tomo.nodeDepth();
			
			// calculate z values for nodes
			int numNodes = nodeDepth.length;
			// This array is replaced by tomo.InterpolatedNodeZ on the first trace, so only its
			// declaration matters.
			float nodeElevation[] = new float[numNodes];
			
			// cycle through inlines
			for(int i = grid.inlineMin(); i <= grid.inlineMax(); i++)
				{
				// update progress bar
				PercentDone = 100.0 * (i-grid.inlineMin()) / grid.numInline();

				
				// make ensemble
				Ensemble ensemble = new Ensemble();
				// Ensemble dictionary mirrors the exporter entries, including CDP.
				int indexInline = ensemble.dictionary().addEntry("Trace", "Inline", DataType.Int);
				int indexCrossline = ensemble.dictionary().addEntry("Trace", "Crossline", DataType.Int);
				int indexCDP = ensemble.dictionary().addEntry("Trace", "CDP", DataType.Int);
				int indexX = ensemble.dictionary().addEntry("Trace", "CdpX", DataType.Int);
				int indexY = ensemble.dictionary().addEntry("Trace", "CdpY", DataType.Int);
				int indexZ = ensemble.dictionary().addEntry("Trace", "Elevation", DataType.Float);
				int indexInterval = ensemble.dictionary().addEntry("Trace", "SampleInterval", DataType.Short);
				int indexSamples = ensemble.dictionary().addEntry("Trace", "SamplesPerTrace", DataType.Short);
				
				// cycle through crosslines
				for(int c = grid.crosslineMin(); c <= grid.crosslineMax(); c++)
					{
					// add trace
					EnsembleTrace trace = ensemble.addTrace();
					
					// get cdp number
					int cdp = (((i-iFirstInline)/iInlineIncrement) * nCrosslines + (c-iFirstCrossline)/iCrosslineIncrement) + 1;
					
					// calculate xy coordinates
					double x = grid.getWorldX(i,c);
					double y = grid.getWorldY(i,c);
					
					// calculate values at x,y
					tomo.setWorldLocation(x, y, true, true, true, true);
					
					// get full z array
					nodeElevation = tomo.InterpolatedNodeZ;
									
					// put header values
					trace.header().putDouble(indexX, tomo.WorldX);
					trace.header().putDouble(indexY, tomo.WorldY);
					trace.header().putInt(indexInline, i);
					trace.header().putInt(indexCrossline, c);
					trace.header().putInt(indexCDP, cdp);
					// Elevation header gets the first interpolated node elevation, the top of the
					// node column.
					trace.header().putDouble(indexZ, nodeElevation[0]);
					trace.header().putInt(indexInterval, (int)Size);
					trace.header().putInt(indexSamples, numSamples);
					
					
					// cycle through samples
					if(ExportCounts) 
						{
						// get count
						float hit[] = tomo.InterpolatedCount;
					
						// calculate trace
						for(int n = 0; n < numSamples; n ++)
	    					{
	    					// get value
	    					float elevation = (float)(TopDatum - (n * Size));
	    					// Counts are taken from the model's interpolated arrays at this
	    					// position, not from a stored node.
	    					vel[n] = extract(nodeElevation, hit, elevation);
	    					}
	    				
						// save trace
						FloatArrayWrapper data = trace.data();
						data.setSampleInterval((float)Size);
				        data.insertArray(vel, numSamples);					
						}
					
					// cycle through samples
					if(ExportVelocity) 
						{
						// get slowness
						float slow[] = tomo.InterpolatedSlowness;
					
						// calculate trace
						for(int n = 0; n < numSamples; n ++)
	    					{
	    					// get value
	    					float elevation = (float)(TopDatum - (n * Size));
	    					// Same 1000/slowness conversion as work, applied to the slowness
	    					// interpolated at (x, y).
	    					vel[n] = 1000.0f * 1.0f / extract(nodeElevation, slow, elevation);
	    					}
	    				
						// save trace
						FloatArrayWrapper data = trace.data();
						data.setSampleInterval((float)Size);
				        data.insertArray(vel, numSamples);				
						}
					
					}
					
				// write to disk
				exporter.appendEnsemble(ensemble, false);
		
				}
			
			return true;
			}
		catch(Exception error)
			{
			// Errors are logged and reported as false, as in work.
			ExceptionMonitor.add(error);
			return false;
			}
		}
	
	/**
	 * Samples the model on a user grid whose axes come from the three corner points, one ensemble
	 * per inline from Inline[0] to Inline[2].
	 */
	public boolean work_usergrid(IProgressMonitor messageServer) 
		{	
		try	{
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			
            // Per-crossline step in world units; e.g. Crossline 1..101 with X[0] = 1000 and X[1] =
            // 2000 gives crosslineInc 100 and dxc = 10.
            int crosslineInc = Crossline[1] - Crossline[0];
            
            // check
            if(crosslineInc <= 1) return false;
            
            double dxc = (X[1] - X[0]) / crosslineInc;
            double dyc = (Y[1] - Y[0]) / crosslineInc;
            
            // Per-inline step uses corner 2 the same way, measured from Inline[0].
            int inlineInc = Inline[2] - Inline[0];

            // A span of one step or less returns false with nothing logged, before the exporter or
            // file is set up.
            if(inlineInc <= 1) return false;
            
            double dxi = (X[2] - X[0]) / inlineInc;
            double dyi = (Y[2] - Y[0]) / inlineInc;
            
			Tomo_VNS tomo = project.getTomo_VNS();
			
			// Same sample count rule as the other layouts.
			int numSamples = (int)(1.5 + (TopDatum - BottomDatum) / Size);
			
			Segy_Exporter exporter = new Segy_Exporter();
			exporter.setUnits(project.units_feet());
			exporter.FileName = FileName;
			exporter.OutputDigi = (float)Size;
			exporter.OutputSampleCount = numSamples;
			exporter.OutputDigiScalar = 1.0f;
			float vel[] = new float[numSamples];
			
			// Make dictionary
			exporter.Dictionary = new Segy_Dictionary();
			exporter.Dictionary.addEntry("Trace", "Inline", DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "Crossline", DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "CDP", DataType.Int, DataType.Int, 20, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "CdpX", DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "CdpY", DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "Elevation", DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "SampleInterval", DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
			exporter.Dictionary.addEntry("Trace", "SamplesPerTrace", DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);
			// Prepared only after both span checks pass.
			exporter.prepareFile();
			
			float nodeDepth[] = tomo.nodeDepth();
			
			// calculate z values for nodes
			int numNodes = nodeDepth.length;
			// Replaced by tomo.InterpolatedNodeZ on the first trace.
			float nodeElevation[] = new float[numNodes];
			
			// cycle through inlines
			for(int i = Inline[0]; i <= Inline[2]; i++)
				{
				// get x,y
				double x0 = X[0] + (i-Inline[0]) * dxi;
				double y0 = Y[0] + (i-Inline[0]) * dyi;
				
				// update progress bar
				PercentDone = 100.0 * (i-Inline[0]) / inlineInc;

				
				// make ensemble
				Ensemble ensemble = new Ensemble();
				// Each trace gets CDP (i − Inline[0]) × (crosslineInc + 1) + (c − Crossline[0]) +
				// 1, where crosslineInc + 1 is the number of crosslines per row; e.g. Inline 5..9
				// and Crossline 1..11: inline 6, crossline 3 gives 11 + 2 + 1 = 14.
				int indexInline = ensemble.dictionary().addEntry("Trace", "Inline", DataType.Int);
				int indexCrossline = ensemble.dictionary().addEntry("Trace", "Crossline", DataType.Int);
				int indexCDP = ensemble.dictionary().addEntry("Trace", "CDP", DataType.Int);
				int indexX = ensemble.dictionary().addEntry("Trace", "CdpX", DataType.Int);
				int indexY = ensemble.dictionary().addEntry("Trace", "CdpY", DataType.Int);
				int indexZ = ensemble.dictionary().addEntry("Trace", "Elevation", DataType.Float);
				int indexInterval = ensemble.dictionary().addEntry("Trace", "SampleInterval", DataType.Short);
				int indexSamples = ensemble.dictionary().addEntry("Trace", "SamplesPerTrace", DataType.Short);
				
				// cycle through crosslines
				for(int c = Crossline[0]; c <= Crossline[1]; c++)
					{
					// add trace
					EnsembleTrace trace = ensemble.addTrace();
					
					// get cdp number
					int cdp = (i-Inline[0])*(crosslineInc+1) + (c-Crossline[0]) + 1;
					
					// calculate xy coordinates
					double x = x0 + (c-Crossline[0]) * dxc;
					// The point moves from the row start along the corner 0 → corner 1 direction;
					// e.g. with dxc = 10 and x0 = 1200, crossline offset 4 gives x = 1240.
					double y = y0 + (c-Crossline[0]) * dyc;
					
					// calculate values at x,y
					tomo.setWorldLocation(x, y, true, true, true, true);
					
					// get full z array
					nodeElevation = tomo.InterpolatedNodeZ;
									
					// put header values
					trace.header().putDouble(indexX, tomo.WorldX);
					trace.header().putDouble(indexY, tomo.WorldY);
					trace.header().putInt(indexInline, i);
					trace.header().putInt(indexCrossline, c);
					trace.header().putInt(indexCDP, cdp);
					// As in work_projectgrid, the top interpolated node elevation goes in the
					// Elevation header.
					trace.header().putDouble(indexZ, nodeElevation[0]);
					trace.header().putInt(indexInterval, (int)Size);
					trace.header().putInt(indexSamples, numSamples);
					
					
					// cycle through samples
					if(ExportCounts) 
						{
						// get count
						float hit[] = tomo.InterpolatedCount;
					
						// calculate trace
						for(int n = 0; n < numSamples; n ++)
	    					{
	    					// get value
	    					float elevation = (float)(TopDatum - (n * Size));
	    					vel[n] = extract(nodeElevation, hit, elevation);
	    					}
	    				
						// save trace
						FloatArrayWrapper data = trace.data();
						data.setSampleInterval((float)Size);
				        data.insertArray(vel, numSamples);					
						}
					
					// cycle through samples
					if(ExportVelocity) 
						{
						// get slowness
						float slow[] = tomo.InterpolatedSlowness;
					
						// calculate trace
						for(int n = 0; n < numSamples; n ++)
	    					{
	    					// get value
	    					float elevation = (float)(TopDatum - (n * Size));
	    					// Interpolated slowness at this user grid point is converted to
	    					// 1000/slowness.
	    					vel[n] = 1000.0f * 1.0f / extract(nodeElevation, slow, elevation);
	    					}
	    				
						// save trace
						FloatArrayWrapper data = trace.data();
						data.setSampleInterval((float)Size);
				        data.insertArray(vel, numSamples);				
						}
					
					}
					
				// write to disk
				exporter.appendEnsemble(ensemble, false);
		
				}
			
			return true;
			}
		catch(Exception error)
			{
			// Errors are logged and reported as false.
			ExceptionMonitor.add(error);
			return false;
			}
		}
	
	/**
	 * Linear interpolation of a node property at elevation z, with nodeZ ordered from highest to
	 * lowest. Above the first node it returns nodeV[0], and below the last it returns the last
	 * value. Otherwise it finds the bracketing pair and weights by distance; e.g. nodeZ {100, 80},
	 * nodeV {2, 4}, z = 90 gives alpha 0.5 and 3.
	 */
	protected float extract(float nodeZ[], float nodeV[], float z)
		{
		try	{
			// get nodes
			int len = nodeZ.length;
			
			// check upper
			if(z >= nodeZ[0]) return nodeV[0];
			
			// check lower
			if(z <= nodeZ[len-1]) return nodeV[len-1];
			
			// cycle through nodes
			for(int n = 0; n < len-1; n ++)
			    {
			    // check if between
		        if(z <= nodeZ[n] && z >= nodeZ[n+1])
		        	{
		        	// get distance
					float alpha = (nodeZ[n] - z) / (nodeZ[n] - nodeZ[n+1]);
					
					// interpolate
					float v = (1.0f - alpha) * nodeV[n] + alpha * nodeV[n+1];
						
					// return
					return v;     
					}        
			    }
			
			// should not be reached
			return nodeV[len-1];
			}
		catch(Exception error)
			{
			// Failures such as indexing an empty array are logged, and the first node value is
			// returned as the result.
			ExceptionMonitor.add(error);
			return nodeV[0];
			}
		}
	
	/**
	 * Same search and clamping for double arrays. The blend is computed in double, narrowed to
	 * float, and then returned as double.
	 */
	protected double extract(double nodeZ[], double nodeV[], float z)
		{
		try	{
			// get nodes
			int len = nodeZ.length;
			
			// check upper
			if(z >= nodeZ[0]) return nodeV[0];
			
			// check lower
			if(z <= nodeZ[len-1]) return nodeV[len-1];
			
			// cycle through nodes
			for(int n = 0; n < len-1; n ++)
			    {
			    // check if between
		        if(z <= nodeZ[n] && z >= nodeZ[n+1])
		        	{
		        	// get distance
					double alpha = (nodeZ[n] - z) / (nodeZ[n] - nodeZ[n+1]);
					
					// interpolate
					float v = (float)((1.0 - alpha) * nodeV[n] + alpha * nodeV[n+1]);
						
					// return
					return v;     
					}        
			    }
			
			// should not be reached
			return nodeV[len-1];
			}
		catch(Exception error)
			{
			// Logged, and falls back to the first value as the float version does.
			ExceptionMonitor.add(error);
			return nodeV[0];
			}
		}
	
	/**
	 * Mixed overload: float elevations with double values. Alpha is computed in float and the
	 * blend is narrowed to float before it is returned.
	 */
	protected double extract(float nodeZ[], double nodeV[], float z)
		{
		try	{
			// get nodes
			int len = nodeZ.length;
			
			// check upper
			if(z >= nodeZ[0]) return nodeV[0];
			
			// check lower
			if(z <= nodeZ[len-1]) return nodeV[len-1];
			
			// cycle through nodes
			for(int n = 0; n < len-1; n ++)
			    {
			    // check if between
		        if(z <= nodeZ[n] && z >= nodeZ[n+1])
		        	{
		        	// get distance
					float alpha = (nodeZ[n] - z) / (nodeZ[n] - nodeZ[n+1]);
					
					// interpolate
					float v = (float)((1.0f - alpha) * nodeV[n] + alpha * nodeV[n+1]);
						
					// return
					return v;     
					}        
			    }
			
			// should not be reached
			return nodeV[len-1];
			}
		catch(Exception error)
			{
			// Logged, and the first node value is returned.
			ExceptionMonitor.add(error);
			return nodeV[0];
			}
		}
	}
