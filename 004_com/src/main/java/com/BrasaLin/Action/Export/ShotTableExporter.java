package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCurve;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonSet;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class ShotTableExporter extends AbstractAction {
	public String outputPath;
	
	// export settings
	public boolean filterEnabled = false;
	public PolygonSet filter = null;
	public boolean exportTraces = false;
	public double rangeNear = 3000;
	public double rangeMid = 6000;
	public double rangeFar = 8000;
	public double depthTop = -100;
	public double depthBottom = -800;
	
	// delay curves
	protected DelayTimeCurve delayNear = new DelayTimeCurve();
	protected DelayTimeCurve delayFar = new DelayTimeCurve();

	private static final String[] STRINGS;

	// decode the obfuscated string table
	static {
		String[] decoded = new String[29];
		int count = decodeStrings("", '\n', 109, decoded, 0);
		decodeStrings("", '\u000f', 14, decoded, count);
		STRINGS = decoded;
	}

	public ShotTableExporter() {
		// initialize global data
		super.reportEnabled = true;
		super.name = STRINGS[27];
		super.dirty = false;
		super.limit = 512;
	}
	
	@Override
	protected void onReadComplete() { }
		
	// apply delay time correction to ensemble
	protected void applyDelayCorrection(Ensemble ensemble) {
		try {
			// update structures
			delayNear.layerCount = 2;
			delayNear.velocities[0] = rangeNear;
			delayNear.velocities[1] = rangeMid;
			delayNear.velocities[2] = rangeFar;
			delayFar.layerCount = 2;
			delayFar.velocities[0] = rangeNear;
			delayFar.velocities[1] = rangeMid;
			delayFar.velocities[2] = rangeFar;

			// look up header indices
			EnsembleHeaderDictionary d = ensemble.dictionary();
			d.getEntryIndex(STRINGS[22], STRINGS[23]);
			int indexDTH = ensemble.dictionary().getEntryIndex(STRINGS[15], STRINGS[13]);
			ensemble.dictionary().getEntryIndex(STRINGS[4], STRINGS[17]);
			int indexDTG = ensemble.dictionary().getEntryIndex(STRINGS[20], STRINGS[2]);
			int indexArrival = ensemble.dictionary().getEntryIndex(STRINGS[14], STRINGS[1]);
			int indexOffset = ensemble.dictionary().getEntryIndex(STRINGS[6], STRINGS[28]);
			
			// loop through traces, adding corrections to arrivals
			for(int i=0; i<ensemble.traceCount(); i++) {
				// get offset
				Column_Abstract header = ensemble.trace(i).header();
				float offset = (float)header.getDouble(indexOffset);

				// get node delays
				delayNear.thicknesses[0] = header.getDouble(indexDTG) - depthTop;
				delayNear.thicknesses[1] = depthTop - depthBottom;
				float dTG1 = (float)delayNear.delayTime(1);
				float dTG2 = (float)delayNear.delayTime(2);
				delayFar.thicknesses[0] = header.getDouble(indexDTH) - depthTop;
				delayFar.thicknesses[1] = depthTop - depthBottom;
				float dTH1 = (float)delayFar.delayTime(1);
				float dTH2 = (float)delayFar.delayTime(2);
				
				// calculate possible delay times
				float d1 = (offset * 1000.f / (float)rangeNear);
				float d2 = (offset * 1000.f / (float)rangeMid) + dTG1 + dTH1;
				d1 = Math.min(d1, d2);
				d2 = (offset * 1000.f / (float)rangeFar) + dTG2 + dTH2;
				d1 = Math.min(d1, d2);
				
				// apply to arrival
				header.putFloat(indexArrival, d1);
			}
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public boolean runAction(IProgressMonitor monitor) {
		RefractionContext[] shots = getShots();
		RefractionContext s = null;
		try {
			parameters.string_get(STRINGS[10], STRINGS[6]);
			boolean ok;
			
			// get initial table data
			s = RefractionContext.current();
			Table_Abstract table = s.shotTable();
			int columnShot = table.column_indexOfColumn(STRINGS[24]);
			int columnSkip = table.column_indexOfColumn(STRINGS[17]);
			int columnX = table.column_indexOfColumn(STRINGS[18]);
			int columnY = table.column_indexOfColumn(STRINGS[21]);
			int columnLabel = table.column_indexOfColumn(STRINGS[2]);
			
			// stations
			int columnNID = -9999;
			int columnCorr = -9999;
			if(table.column_exists(STRINGS[19])) {
				columnNID = table.column_indexOfColumn(STRINGS[0]);
			}
			if(table.column_exists(STRINGS[5])) {
				columnCorr = table.column_indexOfColumn(STRINGS[9]);
			}
			
			// build a containers
			double x;
			double y;
			int idShot;
			int traces;

			// create temporary ensemble for each shot
			Ensemble ensemble = new Ensemble();
			BufferedWriter writer = new BufferedWriter(new FileWriter(outputPath));
			
			// build output table
			for(int row = 0 ; row < table.row_count(); row++) {
				x = table.getDouble(row, columnX);
				y = table.getDouble(row, columnY);

				// user filter
				ok = (filterEnabled == false || filter == null || filter.contains(x, y));

				// don't export skipped shots
				ok = ok && (table.getBool(row, columnSkip) == false);

				// gather data and write to file
				if(ok) {
					// get shot id
					idShot = table.getInt(row, columnShot);
					
					// get all traces for this shot ensemble
					ensemble.clearTraces(false);
					s.ensemble_Shot(ensemble, idShot, false);
					if(exportTraces) {
						applyDelayCorrection(ensemble);
					}
					
					// write info for this shot
					writer.write(STRINGS[8]);
					writer.write(Integer.toString(idShot) + " ");
					writer.write(table.getString(row, columnX) + " ");
					writer.write(table.getString(row, columnY) + " ");
					writer.write(table.getString(row, columnLabel) + " ");
					if(columnNID >= 0) { writer.write(table.getString(row, columnNID) + " ");}
					else { writer.write(STRINGS[3]); }
					if(columnCorr >= 0) { writer.write(table.getString(row, columnCorr) + " ");}
					else { writer.write(STRINGS[26]); }
					writer.newLine();
				
					// look up header indices of the traces
					EnsembleHeaderDictionary d = ensemble.dictionary();
					d.getEntryIndex(STRINGS[15], STRINGS[17]);
					int indexSequenceNumberNodes = ensemble.dictionary().getEntryIndex(STRINGS[15], STRINGS[12]);
					int indexXNodes = ensemble.dictionary().getEntryIndex(STRINGS[15], STRINGS[16]);
					int indexYNodes = ensemble.dictionary().getEntryIndex(STRINGS[15], STRINGS[7]);
					int indexLabelNodes = ensemble.dictionary().getEntryIndex(STRINGS[15], STRINGS[2]);
					int indexArrival = ensemble.dictionary().getEntryIndex(STRINGS[6], STRINGS[25]);
					
					for(int traceIndex=0; traceIndex<ensemble.traceCount(); traceIndex++) {
						EnsembleTrace trace = ensemble.trace(traceIndex);
						
						float tA = trace.header().getFloat(indexArrival);
						double x1 = trace.header().getDouble(indexXNodes);
						double y1 = trace.header().getFloat(indexYNodes);
						
						// user filter
						ok = (filterEnabled == false || filter == null || filter.contains(x1, y1));
						
						// gather data and write
						if(ok && tA > 0) {
							writer.write(STRINGS[11]);
							// id #
							traces = trace.header().getInt(indexSequenceNumberNodes);
							writer.write(Integer.toString(traces) + " ");
							// x, y
							writer.write(trace.header().getString(indexXNodes) + " ");
							writer.write(trace.header().getString(indexYNodes) + " ");
							// label, arrival time
							writer.write(trace.header().getString(indexLabelNodes) + " ");
							writer.write(trace.header().getString(indexArrival) + " ");
							writer.newLine();
						}
					}
					
				}
				
				// update progress
				monitor.setPercentDone(100.0 * row / table.row_count());
				if(paused) {
					row = 100000000;
				}
			}
			
			// close file
			writer.close();
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			// show small error
			failureReason = ex.getMessage();
			failed = true;
			return false;
		}
		return true;
	}
	
	// accessors
	public static RefractionContext[] getShots() {
		return shots;
	}


	public static void setShots(RefractionContext[] shots) {


		ShotTableExporter.shots = shots;


	} 

	// xor-decodes the length-prefixed segments of data into target, returns the next free index
	private static int decodeStrings(String data, int firstLength, int key, String[] target, int count) {
		int length = data.length();
		int position = 0;
		int segmentLength = firstLength;
		while(true) {
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			for(int i = 0; i < chars.length; i++) {
				chars[i] = (char)(chars[i] ^ (key ^ mask(i)));
			}
			target[count++] = new String(chars).intern();
			position += segmentLength;
			if(position >= length) {
				return count;
			}
			segmentLength = data.charAt(position);
			position++;
		}
	}

	private static int mask(int index) {
		switch(index % 7) {
			case 0:
				return 121;
			case 1:
				return 124;
			case 2:
				return 32;
			case 3:
				return 89;
			case 4:
				return 25;
			case 5:
				return 92;
			default:
				return 66;
		}
	}

	private static RefractionContext[] shots = new RefractionContext[5];
}
