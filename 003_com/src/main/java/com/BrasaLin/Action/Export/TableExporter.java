package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.DelayTime.DelayCurve;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TableExporter extends ActionBase {
	
	public boolean filterActive = false;
	public CurvePaintable filter = null;
	
	public String outputPath;
	
	public boolean enabled = false;
	
	public double velocityMin = 3000;
	public double velocityMid = 6000;
	public double velocityMax = 8000;
	
	public double originOffset = 0;
	public double shiftOffset = -600;
	
	protected DelayCurve delayForward = new DelayCurve();
	protected DelayCurve delayReverse = new DelayCurve();

	public TableExporter(){
		super();
		showProgress = true;
		actionName = STRINGS[19];
		cancelable = false;
		actionFlags = 512;
	}
	
	@Override
	protected void initialize() {
		
	}
	
	protected void applyDelayCorrection(Ensemble trcs) {
		
		try {
			
			int i;
			
			delayForward.layerCount = 2;
			delayForward.velocities[0] = velocityMin;
			delayForward.velocities[1] = velocityMid;
			delayForward.velocities[2] = velocityMax;
		
			delayReverse.layerCount = 2;
			delayReverse.velocities[0] = velocityMin;
			delayReverse.velocities[1] = velocityMid;
			delayReverse.velocities[2] = velocityMax;
			
			trcs.dictionary().getEntryIndex(STRINGS[16], STRINGS[27]);
			int shiftedIndx = trcs.dictionary().getEntryIndex(STRINGS[26], STRINGS[17]);
			trcs.dictionary().getEntryIndex(STRINGS[31], STRINGS[27]);
			int offsetIndx = trcs.dictionary().getEntryIndex(STRINGS[8], STRINGS[17]);
			int destinationIndx = trcs.dictionary().getEntryIndex(STRINGS[6], STRINGS[2]);
			int sourceIndx = trcs.dictionary().getEntryIndex(STRINGS[13], STRINGS[12]);
			
			for(i = 0; i < trcs.traceCount(); i++) {
				
				Column_Abstract header = trcs.trace(i).header();
				
				//maybe rename source location as velocity (???)
				float v = (float) header.getDouble(sourceIndx);
				
				delayForward.thicknesses[0] = (header.getDouble(offsetIndx) - originOffset);
				delayForward.thicknesses[1] = (originOffset - shiftOffset);
				float delayMinForward = (float) delayForward.delay(1);
				float delayMidForward = (float) delayForward.delay(2);
				
				delayReverse.thicknesses[0] = (header.getDouble(shiftedIndx) - originOffset);
				delayReverse.thicknesses[1] = (originOffset - shiftOffset);
				float delayMinReverse = (float) delayReverse.delay(1);
				float delayMidReverse = (float) delayReverse.delay(2);
				
				float delayMin = 1000f * v / (float) velocityMin;
		    	float delayMid = 1000f * v / (float) velocityMid + delayMinForward + delayMinReverse;
		    	delayMin = Math.min(delayMin, delayMid);
		    	float delaySec = 1000f * v / (float) velocityMax + delayMidForward + delayMidReverse;
		    	delayMin = Math.min(delayMin, delaySec);
	    	
			// apply the correction
		    	header.putFloat(destinationIndx, delayMin);
		    }
		    		
		} catch (Exception e) {ExceptionMonitor.add(e);}
		 
	}
	
	protected void writeTable(BufferedWriter bw, Table_Abstract tbl, String indx, String keyColName, HashMap_Integer s_intrn) {
				
		try {
			
			double xTmp = 0;
			double yTmp = 0;
			
			int keyColNum = tbl.column_indexOfColumn(keyColName);
			
			tbl.column_indexOfColumn(STRINGS[1]);
			int colNum_X = tbl.column_indexOfColumn(STRINGS[10]);
			int colNum_Y = tbl.column_indexOfColumn(STRINGS[4]);
			int colNum_Elev = tbl.column_indexOfColumn(STRINGS[11]);
			int colNum_Pnum = tbl.column_indexOfColumn(STRINGS[24]);
			int colNum_slin = tbl.column_indexOfColumn(STRINGS[30]);
			int colNum_plin = tbl.column_indexOfColumn(STRINGS[15]);
			
			int colNum_YYYY = -9999;
			int colNum_HHMM = -9999;
			
			if(tbl.column_exists(STRINGS[21])) {
				colNum_YYYY = tbl.column_indexOfColumn(STRINGS[22]);
			}
			
			if(tbl.column_exists(STRINGS[18])) {
				colNum_HHMM = tbl.column_indexOfColumn(STRINGS[9]);
			}
			
			boolean writeShot;
    		int key;
    		int pnum;
    		int slin;
    		int plin;
    		
			double x;
    		double y;

			
			for(int row = 0; row < tbl.row_count(); row++) {
				
				key = tbl.getInt(row, keyColNum);
				pnum = tbl.getInt(row, colNum_Pnum);
				slin = tbl.getInt(row, colNum_slin);
				plin = tbl.getInt(row, colNum_plin);
				
				x = tbl.getDouble(row, colNum_X);
				y = tbl.getDouble(row, colNum_Y);
				
				if(filter != null && filterActive) {
					writeShot = filter.contains(x, y);
				} else {
					writeShot = true;
				}
				
				if(writeShot) {
					
					s_intrn.put(key, row);
					
					// write the record to the output file
					bw.write(indx);
	        	
					bw.write(Integer.toString(key) + " ");
					bw.write(Integer.toString(pnum) + " ");
					bw.write(Integer.toString(slin) + " ");
					bw.write(Integer.toString(plin) + " ");
					
					bw.write(tbl.getString(row, colNum_X) + " ");
					bw.write(tbl.getString(row, colNum_Y) + " ");
					bw.write(tbl.getString(row, colNum_Elev) + " ");
					
					if(colNum_YYYY >= 0)
						bw.write(tbl.getString(row, colNum_YYYY) + " ");
					else
						bw.write(STRINGS[28]);
					
					if(colNum_HHMM >= 0)
						bw.write(tbl.getString(row, colNum_HHMM) + " ");
					else
						bw.write(STRINGS[25]);
					
					bw.newLine();
				
				}
			}
			
		} catch(Exception e) {ExceptionMonitor.add(e);}
		
	}
	
	@Override
	public boolean exportTraces(IProgressMonitor progress) {
	
		try {
		
			RefractionContext trcInfo = RefractionContext.getInstance();
			
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputPath));
		
			Table_Abstract tbl = trcInfo.shotTable();
			
			writeTable(bw, tbl, STRINGS[14], STRINGS[7], shotIndex);
			writeTable(bw, trcInfo.receiverTable(), STRINGS[20], STRINGS[23], receiverIndex);
			
			ITraceTable trc = trcInfo.dataset().traceTable();
				
			int shotNum;
			int RecNumIndex;
			int RefTimeIndex;
			int shotNumIndex;
			int RecNum;
			float RefTime;
			
			shotNumIndex = trc.column_indexOfColumn(STRINGS[5]);
			RecNumIndex = trc.column_indexOfColumn(STRINGS[0]);
			RefTimeIndex = trc.column_indexOfColumn(STRINGS[29]);
			 	
				
			for(long irow = 0;irow < trc.rowCount(); irow++) {
				
				shotNum = trc.getInt(irow, shotNumIndex);
				RecNum = trc.getInt(irow, RecNumIndex);
				RefTime = trc.getFloat(irow, RefTimeIndex);
			
				// write out only traces whose shot and receiver were exported,
				// with a positive time
				if(RefTime > 0 && shotIndex.containsKey(shotNum) && receiverIndex.containsKey(RecNum)) {
        	    	
	    			bw.write(STRINGS[3]);
		        
	    			bw.write(Integer.toString(shotNum) + " ");
	    			bw.write(Integer.toString(RecNum) + " ");
	    			bw.write(Float.toString(RefTime));
		        
	    			bw.newLine();
	    		}
        
	    		if(irow % 20000 == 0)
	    			progress.setPercentDone(100.0 * irow / trc.rowCount());
	    		
	    	}
			
			bw.close();
			
		} catch(Exception e) {
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			errorOccurred = true;
			return false;
		}
		return true;
		
	}

	
	HashMap_Integer shotIndex = new HashMap_Integer();
	HashMap_Integer receiverIndex = new HashMap_Integer();
	
	private static final String[] STRINGS;
	
	// decodes the string table
	static {
		String[] strings = new String[32];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\n';
		int position = -1;
		outer: while (true) {
			int key = 28;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String decoded = new String(chars).intern();
						switch (pass) {
							case 0:
								strings[count++] = decoded;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									break;
								}
								break outer;
							default:
								strings[count++] = decoded;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u000b';
								position = -1;
								break;
						}
						key = 57;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					char current = chars[index];
					int mask;
					switch (index % 7) {
						case 0:
							mask = 102;
							break;
						case 1:
							mask = 25;
							break;
						case 2:
							mask = 35;
							break;
						case 3:
							mask = 29;
							break;
						case 4:
							mask = 96;
							break;
						case 5:
							mask = 70;
							break;
						default:
							mask = 66;
							break;
					}
					chars[index] = (char) (current ^ (key ^ mask));
					index++;
				}
			}
		}
		STRINGS = strings;
	}
}
