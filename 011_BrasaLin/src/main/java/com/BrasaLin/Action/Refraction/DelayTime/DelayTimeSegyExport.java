/*
 * Builds a layered velocity volume from the model's elevation and velocity grids and writes it as
 * a SEG-Y file in the project folder. execute loads one elevation grid and one velocity grid for
 * the top and for each layer, all on the same grid conversion. It then sizes a vertical sample
 * range from the highest top and lowest bottom elevation. At every grid node it fills one trace by
 * giving each elevation sample the velocity of the layer that contains it. One ensemble is written
 * per grid row, holding one trace per column.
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
import com.BrasaLin.Math.GridData;
import com.BrasaLin.Refraction.GraphicsUtils;
import com.BrasaLin.Refraction.RefractionContext;

import java.util.ArrayList;
import java.util.List;

public class DelayTimeSegyExport extends ActionBase
{
	/**
	 * execute declares local x and y that hide the first two fields, so of these three only z is
	 * set there, to the number of samples in each trace.
	 */
	protected double x = 100.0;
	protected double y = 100.0;
	protected int z = 100;
	/**
	 * Vertical sample spacing in elevation units: execute resets it to 10 in feet projects and 2.5
	 * otherwise, and it also becomes the SEG-Y sample interval.
	 */
	protected float gridStep = 10.0f;

	protected double maxDelay = 10000.0;
	protected double minValue = Double.MAX_VALUE;
	protected double maxValue = Double.MIN_VALUE;
	protected double velocityLimit = 200.0;
	protected boolean enabled = true;
	protected int stepCount = 1;

	/**
	 * Scratch buffer of length z, refilled with one node's velocities before each trace is added.
	 */
	protected float[] traceSamples;
	protected float[] sampleTimes;

	protected GridData gridOne;
	protected float[][] gridOneData;

	protected GridData gridTwo;
	protected float[][] gridTwoData;
	
	protected GridData gridThree;
	protected float[][] gridThreeData;

	protected GridData gridFour;
	protected float[][] gridFourData;
		
	protected GridData gridFive;
	protected float[][] gridFiveData;

	/**
	 * Texts looked up by index: the action title, the output file suffix, the grid and header line
	 * names and the dictionary entry names.
	 */
	private static final String[] stringTable;

	static
	{
		// decode the packed string table
		String[] table = new String[16];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 9;
		int position = -1;
		int seed = 82;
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
						key = 94;
						break;
					case 1:
						key = 111;
						break;
					case 2:
						key = 55;
						break;
					case 3:
						key = 70;
						break;
					case 4:
						key = 24;
						break;
					case 5:
						key = 65;
						break;
					default:
						key = 119;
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
			chunkLength = 5;
			position = -1;
			seed = 59;
			lastPart = true;
		}
		stringTable = table;
	}

	public DelayTimeSegyExport()
	{
		visible = true;
		title = stringTable[1];
		hasParameters = false;
		style = 512;
	}
	
	@Override
	protected void reset()
	{
	}

	@Override
	public boolean execute(IProgressMonitor progressComponent)
	{
		boolean cancelled = Cancellation.isRequested();

		try
		{
			RefractionContext refractionContext = RefractionContext.getInstance();
			// Every GridData below is built on this one conversion, and all their arrays are then
			// read with the same i and j, which relies on them having the same shape.
			Grid3D_Conversion conversion = refractionContext.getGridConversion().clone();
			GraphicsUtils.prepareConversion(conversion);
			gridStep = 10.0f;
			if (!refractionContext.units_feet())
			{
				gridStep = 2.5f;
			}

			int layerCount = refractionContext.getModel().getLayers().getCount();

			int x = 0;
			int y = 0;
			int i = 0;
			int j = 0;
			int k = 0;

			List<float[][]> elevationGrids = new ArrayList<float[][]>();
			List<float[][]> velocityGrids = new ArrayList<float[][]>();

			// get elevation grids
			GridData elevationGridData = new GridData(conversion);
			GridData firstGridData = elevationGridData;
			GraphicsUtils.loadGrid(elevationGridData, stringTable[12], 2);
			elevationGrids.add(elevationGridData.getData());
			for (i = 1; i <= layerCount; i++)
			{
				elevationGridData = new GridData(conversion);
				GraphicsUtils.loadGrid(elevationGridData, Pecos.getColNameElev(i), 2);
				elevationGrids.add(elevationGridData.getData());
				if (cancelled)
				{
					break;
				}
			}

			// get velocity grids
			for (i = 0; i <= layerCount; i++)
			{
				elevationGridData = new GridData(conversion);
				GraphicsUtils.loadGrid(elevationGridData, Pecos.getColNameVel(i), 2);
				velocityGrids.add(elevationGridData.getData());
				if (cancelled)
				{
					break;
				}
			}

			double gridXLoc, gridYLoc;
			float[][] topElevData = elevationGrids.get(0);
			double topElevation;
			float[][] bottomElevData = elevationGrids.get(layerCount);
			double bottomElevation;
			float startTopElevation = -1e20f;
			float stopBottomElevation = 1e20f;
			int numYRecords = topElevData.length;
			int numXRecords = topElevData[0].length;

			// Block starts ten steps above the highest elevation in the grid
			// and ends 100 steps below the lowest elevation
			for (i = 0; i < numYRecords; i++)
			{
				for (j = 0; j < numXRecords; j++)
				{
					if (topElevData[i][j] > startTopElevation)
					{
						startTopElevation = topElevData[i][j];
					}
					if (bottomElevData[i][j] < stopBottomElevation)
					{
						stopBottomElevation = bottomElevData[i][j];
					}
					if (cancelled)
					{
						break;
					}
				}
				if (cancelled)
				{
					break;
				}
			}
			// Example with gridStep 10: highest top 523.4 becomes 623.4, truncates to x = 62 and
			// snaps to 620; lowest bottom -47 becomes -1047, the int cast truncates toward zero to
			// y = -104, so -1040; z = 62 + 104 + 1 = 167 samples from 620 down to -1040.
			startTopElevation += gridStep * 10;
			x = (int)(startTopElevation / gridStep);
			startTopElevation = x * gridStep;
			stopBottomElevation -= gridStep * 100;
			y = (int)(stopBottomElevation / gridStep);
			stopBottomElevation = y * gridStep;
			z = x - y + 1;
			traceSamples = new float[z];
			sampleTimes = new float[z];

			// file setup stuff
			Segy_Exporter segyFile = new Segy_Exporter();
			segyFile.fileName = refractionContext.projectPath() + stringTable[4];
			segyFile.sampleInterval = gridStep;
			segyFile.sampleCount = z;
			segyFile.dictionary = new Segy_Dictionary();
			segyFile.dictionary.addEntry(stringTable[14], stringTable[6], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
			segyFile.dictionary.addEntry(stringTable[15], stringTable[2], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
			segyFile.dictionary.addEntry(stringTable[15], stringTable[11], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
			segyFile.dictionary.addEntry(stringTable[15], stringTable[9], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
			segyFile.dictionary.addEntry(stringTable[15], stringTable[10], DataType.Int, DataType.Int, 216, Segy_Dictionary.Modification.None, 1);
			// These header lines carry startTopElevation and gridStep, the two values needed to
			// turn a sample index k back into its elevation.
			segyFile.headerLines.add(stringTable[8] + startTopElevation);
			segyFile.headerLines.add(stringTable[7] + gridStep);
			segyFile.prepareFile();

			// Progress moves by row, e.g. row 25 of 50 reports 50 percent.
			for (i = 0; i < numYRecords; i++)
			{
				setPercentDone(100.0 * i / numYRecords);

				// open Ensemble
				Ensemble segyEnsemble = new Ensemble();
				// Each ensemble gets its own dictionary, and the column indexes returned here are
				// the ones used to fill every trace header of this row.
				int xLocationColumn = segyEnsemble.dictionary().addEntry(stringTable[15], stringTable[3], DataType.Int);
				int yLocationColumn = segyEnsemble.dictionary().addEntry(stringTable[15], stringTable[13], DataType.Int);
				int rowIndexColumn = segyEnsemble.dictionary().addEntry(stringTable[15], stringTable[5], DataType.Int);
				int columnIndexColumn = segyEnsemble.dictionary().addEntry(stringTable[15], stringTable[0], DataType.Int);
				int elevationColumn = segyEnsemble.dictionary().addEntry(stringTable[15], stringTable[10], DataType.Int);
				if (cancelled)
				{
					return false;
				}

				for (j = 0; j < numXRecords; j++)
				{
					gridXLoc = firstGridData.xAt(i, j);
					gridYLoc = firstGridData.yAt(i, j);
					double topVelocity = velocityGrids.get(0)[i][j];
					topElevation = topElevData[i][j];
					double secondElevation = elevationGrids.get(1)[i][j];
					bottomElevation = bottomElevData[i][j];
					double bottomVelocity = velocityGrids.get(layerCount)[i][j];
					for (k = 0; k < z; k++)
					{
						// Sample k sits at elevation startTopElevation - gridStep*k, so k = 0 is
						// the block top; the velocity starts as that of grid 0 and switches to the
						// last velocity grid at or below the bottom elevation.
						double layTopElev = 0;
						double layBotElev = 0;
						double depth = startTopElevation - gridStep * k;
						double layVel = topVelocity;

						if (depth <= bottomElevation)
						{
							layVel = bottomVelocity;
						}

						// Each layer whose bounds contain the sample overwrites the velocity with
						// its top grid l-1. Bounds are inclusive and later layers win, so a sample
						// on a shared boundary gets the lower layer. A sample exactly on the
						// bottom elevation gets grid layerCount-1, not the bottom velocity.
						for (int l = 1; l <= layerCount; l++)
						{
							layTopElev = elevationGrids.get(l - 1)[i][j];
							layBotElev = elevationGrids.get(l)[i][j];

							if (depth <= layTopElev && depth >= layBotElev)
							{
								double layTopVel = velocityGrids.get(l - 1)[i][j];
								double layBotVel = velocityGrids.get(l)[i][j];
								layVel = layTopVel;
							}
							if (cancelled)
							{
								break;
							}
						}
						traceSamples[k] = (float)layVel;
						if (cancelled)
						{
							break;
						}

					}

					// --------------------
					// add trace to output
					// --------------------

					EnsembleTrace segyTrace = segyEnsemble.addTrace();
					segyTrace.header().putDouble(elevationColumn, topElevation);
					segyTrace.header().putInt(rowIndexColumn, i);
					segyTrace.header().putInt(columnIndexColumn, j);
					segyTrace.header().putDouble(xLocationColumn, gridXLoc);
					segyTrace.header().putDouble(yLocationColumn, gridYLoc);
					segyTrace.data().insertArray(traceSamples, z);
					if (cancelled)
					{
						break;
					}
				}
				// ---------------------
				// write ensemble
				// ---------------------
				segyFile.appendEnsemble(segyEnsemble, false);
				if (cancelled)
				{
					break;
				}
			}

			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			failed = true;
		}
		return false;
	}
}
