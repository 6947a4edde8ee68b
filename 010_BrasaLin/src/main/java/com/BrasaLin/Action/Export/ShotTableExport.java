package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.DelayTime.DelayTimeRange;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.io.BufferedWriter;
import java.io.FileWriter;

/**
 * Exports the shot table and the traces of each shot to a text file
 */
public class ShotTableExport extends ActionBase {
	public String   outputPath;
	public boolean  useRange    = false;
	public CurvePaintable rangeFilter  = null;
	public boolean  dumpTraces = false;
	
	private static final String[] STRINGS;
	
	// Decode the string table
	static {
		String[] decoded = new String[29];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0005';
		int position = -1;
		int key = 66;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 57;
						break;
					case 1:
						mask = 47;
						break;
					case 2:
						mask = 115;
						break;
					case 3:
						mask = 13;
						break;
					case 4:
						mask = 40;
						break;
					case 5:
						mask = 108;
						break;
					default:
						mask = 11;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
			} else if (lastBlock) {
				break;
			} else {
				data = "";
				dataLength = data.length();
				chunkLength = '\b';
				position = -1;
				key = 74;
				lastBlock = true;
			}
		}
		STRINGS = decoded;
	}
	
	public ShotTableExport() {
		requiresModel = true;
		actionName = STRINGS[17];
		modifiesModel = false;
		category = 512;
	}
	
	@Override
	protected void prepare() {
	}
	
	
	@Override
	public boolean run(IProgressMonitor monitor) {
		final boolean isDryRun = TraceTableCsvWriter.isNotDryRun();
		
		try {
			final ParameterTree attributes = parameters;
			attributes.string_get(STRINGS[6], STRINGS[3]);
			RefractionModel model = RefractionModel.getActive();
			
			// Access all columns
			//
			Table_Abstract shotTable = model.shotTable();
			int shotCol = shotTable.column_indexOfColumn(STRINGS[2]);
			int skipCol = shotTable.column_indexOfColumn(STRINGS[21]);
			int  kstCol = shotTable.column_indexOfColumn(STRINGS[4]);
			int kstxCol = shotTable.column_indexOfColumn(STRINGS[23]);
			int  kidCol = shotTable.column_indexOfColumn(STRINGS[7]);
			int xEndCol = -9999;
			int yEndCol = -9999;
			if (shotTable.column_exists(STRINGS[14]))
				xEndCol = shotTable.column_indexOfColumn(STRINGS[28]);
			if (shotTable.column_exists(STRINGS[8]))
			yEndCol = shotTable.column_indexOfColumn(STRINGS[16]);
			double startX = 0;
			double startY = 0;
			
			// For all required shots
			//
			
			Ensemble ens = new Ensemble();
			
			BufferedWriter out = new BufferedWriter(new FileWriter(outputPath));
			for (int shotRow = 0; shotRow < shotTable.row_count(); shotRow++) {
				
				// shouldInclude the shot?
				double   x = shotTable.getDouble(shotRow, kstCol);
				double   y = shotTable.getDouble(shotRow, kstxCol);
				boolean bln = true;
				if (isDryRun) return useRange;
	
				if (useRange && rangeFilter != null)
					bln = rangeFilter.contains(x, y);
				if (bln) {
					bln = !shotTable.getBool(shotRow, skipCol);
				}
				
				if (bln) {
					final int    shotNumber = (int)shotTable.getInt(shotRow, shotCol);
					ens.clearTraces( false);
					model.ensemble_Shot( ens, shotNumber, false);
					if (dumpTraces) {
						correctTraces(ens);
					}
					
					// Write the shot line
					out.write(STRINGS[26]);
					out.write(Integer.toString(shotNumber)+" "); //$NON-NLS-1$
					out.write(shotTable.getString(shotRow, kstCol)+" "); //$NON-NLS-1$
					out.write(shotTable.getString(shotRow, kstxCol)+" "); //$NON-NLS-1$
					out.write(shotTable.getString(shotRow, kidCol)+" "); //$NON-NLS-1$
					if (xEndCol >= 0)
						out.write(shotTable.getString(shotRow, xEndCol)+" "); //$NON-NLS-1$
					else
						out.write(STRINGS[18]);
					if (yEndCol >= 0)
						out.write(shotTable.getString(shotRow, yEndCol)+" "); //$NON-NLS-1$
					else
						out.write(STRINGS[20]);
					out.newLine();
					
					EnsembleHeaderDictionary dic = ens.dictionary();
					dic.getEntryIndex(STRINGS[13], STRINGS[21]);
					EnsembleTrace trace;
					int ffidIndex     = ens.dictionary().getEntryIndex(STRINGS[13], STRINGS[9]);
					int xLabel        = ens.dictionary().getEntryIndex(STRINGS[13], STRINGS[19]);
					int yLabel        = ens.dictionary().getEntryIndex(STRINGS[13], STRINGS[22]);
					int chanIndex     = ens.dictionary().getEntryIndex(STRINGS[13], STRINGS[7]);
					int offset        = ens.dictionary().getEntryIndex(STRINGS[3], STRINGS[11]);
					float t0Value;
					for (int i=0; i<ens.traceCount(); i++) {
						trace = ens.trace( i);
						t0Value = (float) trace.header().getFloat(offset);
						double xTrue = trace.header().getDouble(xLabel);
						double yTrue = (float) trace.header().getFloat(yLabel);
						bln = true;
						if (useRange && rangeFilter != null) bln = rangeFilter.contains(xTrue, yTrue);
						if (bln && t0Value > 0) {
							out.write(STRINGS[1]);
							final int    ffid = trace.header().getInt(ffidIndex);
							out.write(Integer.toString(ffid)+" "); //$NON-NLS-1$
							out.write(trace.header().getString(xLabel)+" "); //$NON-NLS-1$
							out.write(trace.header().getString(yLabel)+" "); //$NON-NLS-1$
							out.write(trace.header().getString(chanIndex)+" "); //$NON-NLS-1$
							out.write(trace.header().getString(offset)+" "); //$NON-NLS-1$
							out.newLine();
						}
					}
				}
				monitor.setPercentDone(100.0 * shotRow / shotTable.row_count());
				if (cancelled) shotRow = 100000000;
	
			}
			out.close();
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			failed = true;
			return false;
		}
		
		return true;
	}
	
	public double offsetNear = 3000.00;
	public double offsetMid  = 6000.00;
	public double offsetFar  = 8000.00;
	public double windowStart = -100.0;
	public double windowEnd   = -800.0;
	
	protected DelayTimeRange dtA = new DelayTimeRange();
	protected DelayTimeRange dtB = new DelayTimeRange();

	/**
	 * Computes the earliest arrival time of each trace and stores it in the trace header.
	 */
	protected void correctTraces(Ensemble traceEnsemble) {
		final boolean isDryRun = TraceTableCsvWriter.isNotDryRun();
		
		try {
				// Two-layer delay time models
				dtA.layerCount = 2;
				dtA.velocity[0] = offsetNear;
				dtA.velocity[1] = offsetMid;
				dtA.velocity[2] = offsetFar;
				dtB.layerCount = 2;
				dtB.velocity[0] = offsetNear;
				dtB.velocity[1] = offsetMid;
				dtB.velocity[2] = offsetFar;
				
			EnsembleHeaderDictionary dic = traceEnsemble.dictionary();
			dic.getEntryIndex(STRINGS[12], STRINGS[15]);
			int tap3Index = traceEnsemble.dictionary().getEntryIndex(STRINGS[13], STRINGS[24]);
			traceEnsemble.dictionary().getEntryIndex(STRINGS[10], STRINGS[21]);
			int tap2Index = traceEnsemble.dictionary().getEntryIndex(STRINGS[25], STRINGS[7]);
			int et1Index = traceEnsemble.dictionary().getEntryIndex(STRINGS[0], STRINGS[27]);
			int   oIndex = traceEnsemble.dictionary().getEntryIndex(STRINGS[3], STRINGS[5]);
			
			float t0Value = 1;
			for (int i=0; i<traceEnsemble.traceCount(); i++) {
				Column_Abstract header = traceEnsemble.trace(i).header();
				float     offset = (float) header.getDouble(oIndex);
				
                dtA.thickness[0] = (header.getDouble(tap2Index) - windowStart);
                dtA.thickness[1] = (windowStart - windowEnd);
                float delayA1 = (float) dtA.delayTime(1);
                float delayA2 = (float) dtA.delayTime(2);

                dtB.thickness[0] = (header.getDouble(tap3Index) - windowStart);
                dtB.thickness[1] = (windowStart - windowEnd);
                float delayB1 = (float) dtB.delayTime(1);
                float delayB2 = (float) dtB.delayTime(2);
	
				// Earliest of the direct and the two refracted arrivals
				t0Value = 1000.0F * offset / (float) offsetNear;
				float t1Value = 1000.0F * offset / (float) offsetMid + delayA1 + delayB1;
				t0Value = Math.min(t0Value, t1Value);
				float t2Value = 1000.0F * offset / (float) offsetFar + delayA2 + delayB2;
				t0Value = Math.min(t0Value, t2Value);
				
	
				try {
					header.putFloat(et1Index, t0Value);
					if (isDryRun) return;

				} catch (Exception ex) {
					throw ex;
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

}
