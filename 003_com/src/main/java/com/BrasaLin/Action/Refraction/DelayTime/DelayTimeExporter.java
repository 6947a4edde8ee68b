package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.Geometry;
import com.BrasaLin.Refraction.DebugFlags;
import com.BrasaLin.Refraction.RefractionContext;

import java.util.ArrayList;
import java.util.List;

/** Action: Delay Time

*/
public class DelayTimeExporter extends ActionBase {
	protected double gridStepX = 100;
	protected double gridStepY = 100;
	protected int sampleCount = 100;
	protected float traceSpacing = 10F;
	protected double maxOffset = 10000; 
	protected double minTime = Double.MAX_VALUE; 
	protected double maxTime = Double.MIN_VALUE;
	protected double minDepth = 200;
	protected boolean useLookup = true;

	protected int lineCount = 1;
	protected float[] traceBuffer, sampleBuffer;
	protected Geometry layerGrid0, layerGrid1, layerGrid2, layerGrid3, layerGrid4;
	protected float[][] layerValues0, layerValues1, layerValues2, layerValues3, layerValues4;

	// Constructor
	public DelayTimeExporter()
	{
		enabled = true;
		title = strings[7];
		hasParameters = false;
		width = 16 * 32;
	}

	@Override
	protected void setup()
	{
	}

	@Override
	public boolean execute(IProgressMonitor aMonitor)
	{
		try
		{
			// Aliases
			RefractionContext rc = RefractionContext.getInstance();

			// Compute Limits
			Grid3D_Conversion c3d = rc.gridConversion().clone();
			DebugFlags.configure(c3d);
			traceSpacing = 10F;
            if (!rc.units_feet()) traceSpacing = 2.5F;
			int remainingUsers = rc.model().layers().count();

			// Create/load arrays for both velocity and elevation
			List<float[][]> elevation = new ArrayList(); // remaining + 1 datum
			List<float[][]> velocity = new ArrayList();
	        Geometry g=new Geometry(c3d);
	        // The first grid also supplies the cell coordinates
	        Geometry coords = g;
	        DebugFlags.loadColumn(g, strings[2], 2);
	        elevation.add(g.values());
			for (int layer = 1; layer <= remainingUsers; layer++)
			{
				g=new Geometry(c3d);
				DebugFlags.loadColumn(g, Pecos.getColNameElev(layer), 2);
				elevation.add(g.values());
			}
			for (int layer = 0; layer <= remainingUsers; layer++)
			{
				g=new Geometry(c3d);
				DebugFlags.loadColumn(g, Pecos.getColNameVel(layer), 2);
				velocity.add(g.values());
			}

			// Sample Geometry
			float[][] topElev = elevation.get(0);
			float[][] bottomElev = elevation.get(remainingUsers);
			int gridRows = topElev.length;
			int gridCols = topElev[0].length;
			float topElevation = -1e20F;
			float bottomElevation = 1e20F;
			for (int row = 0; row < gridRows; row++)
			{
				for(int col = 0; col < gridCols; col++)
				{
					if (topElev[row][col] > topElevation) topElevation = topElev[row][col];
					if (bottomElev[row][col] < bottomElevation) bottomElevation = bottomElev[row][col];
				}
			}
			topElevation += 10F * traceSpacing;
			int sampleStart = (int)(topElevation / traceSpacing);
			topElevation = sampleStart * traceSpacing;
			bottomElevation -= 100F * traceSpacing;
			int sampleEnd = (int)(bottomElevation / traceSpacing);
			bottomElevation = sampleEnd * traceSpacing;
			sampleCount = sampleStart - sampleEnd + 1;
            traceBuffer = new float[sampleCount];
            sampleBuffer = new float[sampleCount];

			// Create Exporter
			Segy_Exporter exporter = new Segy_Exporter();
			exporter.fileName = rc.projectPath() + strings[5];
			exporter.sampleInterval = traceSpacing;
			exporter.sampleCount = sampleCount;
			exporter.dictionary = new Segy_Dictionary();
			exporter.dictionary.addEntry(strings[9], strings[0], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
			exporter.dictionary.addEntry(strings[4], strings[6], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
			exporter.dictionary.addEntry(strings[4], strings[3], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
			exporter.dictionary.addEntry(strings[4], strings[13], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
			exporter.dictionary.addEntry(strings[4], strings[14], DataType.Int, DataType.Int, 216, Segy_Dictionary.Modification.None, 1);
            exporter.textHeader.add(strings[15] + topElevation);
            exporter.textHeader.add(strings[11] + traceSpacing);
			exporter.prepareFile();

			// Export Traces
			for (int row = 0; row < gridRows; row++)
			{
				setPercentDone(100.0 * row / gridRows);

				Ensemble ens = new Ensemble();
				EnsembleHeaderDictionary eh;
				eh = ens.dictionary();
				int EOffsetIndex = eh.addEntry(strings[4], strings[1], DataType.Int);

				eh = ens.dictionary();
				int NOffsetIndex = eh.addEntry(strings[4], strings[8], DataType.Int);

				eh = ens.dictionary();
				int rowIndex = eh.addEntry(strings[4], strings[12], DataType.Int);
				eh = ens.dictionary();
				int colIndex = eh.addEntry(strings[4], strings[10], DataType.Int);
				eh = ens.dictionary();
				int topOfModelIndex = eh.addEntry(strings[4], strings[14], DataType.Int);
				
				for (int col = 0; col < gridCols; col++)
				{
					EnsembleTrace et = ens.addTrace();

					double x = coords.xAt(row, col);
					double y = coords.yAt(row, col);
					double topVel = velocity.get(0)[row][col];
					double cellTopElev = elevation.get(0)[row][col];
					double secondElev = elevation.get(1)[row][col];
					double cellBottomElev = elevation.get(remainingUsers)[row][col];
					double bottomVel = velocity.get(remainingUsers)[row][col];
					
					for (int sample = 0;sample < sampleCount; sample++)
					{
						double elev = topElevation - sample * traceSpacing;
						double vel = topVel;
						if (elev <= cellBottomElev) vel = bottomVel;
						for(int layer = 1; layer <= remainingUsers; layer++)
						{
							double top = elevation.get(layer - 1)[row][col];
							double bottom = elevation.get(layer)[row][col];
							if (elev <= top && elev >= bottom) 
							{
								double topV = velocity.get(layer - 1)[row][col];
								double bottomV = velocity.get(layer)[row][col];
								vel = topV;
							}
						}
						traceBuffer[sample] = (float) vel;
					} // end of sample for loop

					et.header().putDouble(topOfModelIndex, cellTopElev);
                    et.header().putInt(rowIndex, row);
                    et.header().putInt(colIndex, col);
					et.header().putDouble(EOffsetIndex, x);
					et.header().putDouble(NOffsetIndex, y);
					et.data().insertArray(traceBuffer, sampleCount);

				} // end of col for loop

				// Submit Ensemble
				exporter.appendEnsemble(ens, false);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			this.errorMessage = e.getMessage();
			failed = true;
			return false;
		}

		// Done
		return true;
	}

	private static final String[] strings;

	static {
		String[] decoded = new String[16];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0004';
		int position = -1;
		outer: while (true) {
			int key = 26;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (pass) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									continue outer;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\t';
								position = -1;
								break;
						}
						key = 38;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 114;
							break;
						case 1:
							mask = 47;
							break;
						case 2:
							mask = 61;
							break;
						case 3:
							mask = 105;
							break;
						case 4:
							mask = 120;
							break;
						case 5:
							mask = 106;
							break;
						default:
							mask = 87;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
}
