package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.Grid;

public class RefractionHeaderWriter {
	
	public static boolean updateCoordinates(Ensemble e) {
		try {
			RefractionSession vp_session = RefractionSession.getInstance();
			boolean isConverted = false;
			if (vp_session.isTwoDimensional()) {
				isConverted = updateXYFromMap(e);
			} else {
				isConverted = updateXYFromGrid(e);
			}
			return isConverted;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}
	
	public static boolean updateXYFromMap(Ensemble e) {
		try {
			RefractionSession vp_session = RefractionSession.getInstance();
			if (e == null) {
				return false;
			}
			
			// Does the required header entry exist?
			EnsembleHeaderDictionary vp_dictionary = e.dictionary();
			if (!vp_dictionary.containsEntry(names[0], names[22])) {
				return false;
			}
			
			// make new header entries for the x coord and y coord
			int vi_x_col = e.dictionary().addEntry(names[0], names[5], DataType.Double);
			int vi_y_col = e.dictionary().addEntry(names[0], names[13], DataType.Double);
			
			// Get the header entry holding the trace number
			int vi_trace_line = e.dictionary().getEntryIndex(names[0], names[19]);
			
			// Get the grid
			Grid vp_grid = vp_session.getGrid();
			
			// loop through traces and set x/y coords from the grid
			for (int vi_trace = 0; vi_trace < e.traceCount(); vi_trace++) {
				EnsembleTrace vp_trace = e.trace(vi_trace);
				
				// get the trace number
				int vi_trace_of_ensemble = vp_trace.header().getInt(vi_trace_line);
				
				// set the current x/y coords from the stored grid
				double vd_x = vp_grid.getX(vi_trace_of_ensemble);
				double vd_y = vp_grid.getY(vi_trace_of_ensemble);
				vp_trace.header().putDouble(vi_x_col, vd_x);
				vp_trace.header().putDouble(vi_y_col, vd_y);
			}
			
			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}
	
	public static boolean updateXYFromGrid(Ensemble e) {
		try {
			RefractionSession vp_session = RefractionSession.getInstance();
			if (e == null) {
				return false;
			}
			
			// Does the first required header entry exist?
			EnsembleHeaderDictionary vp_dictionary = e.dictionary();
			if (!vp_dictionary.containsEntry(names[0], names[6])) {
				return false;
			}
			
			// Does the second required header entry exist?
			vp_dictionary = e.dictionary();
			if (!vp_dictionary.containsEntry(names[0], names[16])) {
				return false;
			}
			
			// make new header entries for the results
			vp_dictionary = e.dictionary();
			vp_dictionary.addEntry(names[0], names[2], DataType.Double);
			e.dictionary().addEntry(names[0], names[15], DataType.Double);
			int vi_j_col = e.dictionary().addEntry(names[0], names[3], DataType.Double);
			int vi_k_col = e.dictionary().addEntry(names[0], names[21], DataType.Double);
			
			// Get the header entries holding inline and crossline
			int vi_il = e.dictionary().getEntryIndex(names[0], names[11]);
			int vi_xl = e.dictionary().getEntryIndex(names[0], names[9]);
			
			// Get the grid
			Grid3D_Conversion v_conversion = vp_session.getGridConversion();
			
			// loop through traces and set coords from the grid
			for (int vi_trace = 0; vi_trace < e.traceCount(); vi_trace++) {
				EnsembleTrace vp_trace = e.trace(vi_trace);
				
				// get inline and crossline numbers
				int vi_inline = vp_trace.header().getInt(vi_il);
				int vi_crossline = vp_trace.header().getInt(vi_xl);
				
				// set the current coords from the stored grid
				v_conversion.setInlineCrossline(vi_inline, vi_crossline);
				double vd_x = v_conversion.J;
				double vd_y = v_conversion.K;
				vp_trace.header().putDouble(vi_j_col, vd_x);
				vp_trace.header().putDouble(vi_k_col, vd_y);
			}
			
			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}
	
	public static boolean updateMidpoints(Ensemble e) {
		try {
			RefractionSession vp_session = RefractionSession.getInstance();
			if (e == null) {
				return false;
			}
			
			// Does header entries exist?
			if (!e.dictionary().containsEntry(names[10], names[25]))
				return false;
			if (!e.dictionary().containsEntry(names[10], names[28]))
				return false;
			if (!e.dictionary().containsEntry(names[24], names[20]))
				return false;
			if (!e.dictionary().containsEntry(names[24], names[12]))
				return false;
			
			// make new header entries for the midpoint x and y
			int vi_mx_col = e.dictionary().addEntry(names[0], names[18], DataType.Double);
			int vi_my_col = e.dictionary().addEntry(names[0], names[26], DataType.Double);
			
			// locate columns for needed data
			int vi_sx = e.dictionary().getEntryIndex(names[10], names[20]);
			int vi_sy = e.dictionary().getEntryIndex(names[10], names[12]);
			int vi_gx = e.dictionary().getEntryIndex(names[24], names[20]);
			int vi_gy = e.dictionary().getEntryIndex(names[24], names[12]);
			
			vp_session.getGridConversion();
			
			// loop through traces and set midpoints
			for (int vi_trace = 0; vi_trace < e.traceCount(); vi_trace++) {
				EnsembleTrace vp_trace = e.trace(vi_trace);
				
				// set the current x- midpoint from source and receiver x
				double vd_sx = vp_trace.header().getDouble(vi_sx);
				double vd_gx = vp_trace.header().getDouble(vi_gx);
				double vd_mx = 0.5 * (vd_sx + vd_gx);
				
				// same for y
				double vd_sy = vp_trace.header().getDouble(vi_sy);
				double vd_gy = vp_trace.header().getDouble(vi_gy);
				double vd_my = 0.5 * (vd_sy + vd_gy);
				
				vp_trace.header().putDouble(vi_mx_col, vd_mx);
				vp_trace.header().putDouble(vi_my_col, vd_my);
			}
			
			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}
	
	public static void applyPolarityOffsets(Ensemble ve, boolean saveShotReceiverLocations) throws Exception {
		try {
			RefractionSession v_session = RefractionSession.getInstance();
			if (!v_session.isPolarityEnabled())
				return;
			if (ve == null)
				return;
			
			// No work needed if ensemble lacks source or reciever
			if (!ve.dictionary().containsEntry(names[17], names[4]))
				return;
			if (!ve.dictionary().containsEntry(names[23], names[7]))
				return;
			
			// Locate key data
			int vi_rLocCol = ve.dictionary().getEntryIndex(names[10], names[7]);
			int vi_gLocCol = ve.dictionary().getEntryIndex(names[24], names[7]);
			// Locate polarity flag, if exists
			int vi_polarityFlagCol = -9999;
			if (ve.dictionary().containsEntry(names[27], names[29])) {
				vi_polarityFlagCol = ve.dictionary().getEntryIndex(names[0], names[14]);
			}
			// set up result header
			int vi_productCol = ve.dictionary().addEntry(names[0], names[7], DataType.Float);
			
			// Copy source and receiver values from the shot and receiver tables, if requested
			if (saveShotReceiverLocations) {
				// grab shot and receiver tables
				Table_Abstract v_shotTable = v_session.shotTable();
				HashMap_Integer v_shotMap = v_session.getShotIndex();
				int vi_shotIdTraceHeader = ve.dictionary().getEntryIndex(names[10], names[8]);
				int vi_shotColumn = v_shotTable.column_indexOfColumn(names[7]);
				
				Table_Abstract v_receiverTable = v_session.receiverTable();
				HashMap_Integer v_receiverMap = v_session.getReceiverIndex();
				int vi_receiverIdTraceHeader = ve.dictionary().getEntryIndex(names[24], names[1]);
				int vi_receiverColumn = v_receiverTable.column_indexOfColumn(names[7]);
				
				// Loop over traces
				for (int vi_traceNumber = 0; vi_traceNumber < ve.traceCount(); vi_traceNumber++) {
					// Get trace
					EnsembleTrace v_trace = ve.trace(vi_traceNumber);
					
					// Get the current shot and receiver identifiers
					int vi_currentShotId = v_trace.header().getInt(vi_shotIdTraceHeader);
					int vi_currentReceiverId = v_trace.header().getInt(vi_receiverIdTraceHeader);
					
					// If they're found then update the header
					if (v_shotMap.containsKey(vi_currentShotId) && v_receiverMap.containsKey(vi_currentReceiverId)) {
						int vi_currentShotRow = v_shotMap.get(vi_currentShotId);
						int vi_currentReceiverRow = v_receiverMap.get(vi_currentReceiverId);
						
						// get current source value and put into header
						double vd_sx = v_shotTable.getDouble(vi_currentShotRow, vi_shotColumn);
						v_trace.header().putDouble(vi_rLocCol, vd_sx);
						
						// get the current receiver value and put into header
						double vd_rx = v_receiverTable.getDouble(vi_currentReceiverRow, vi_receiverColumn);
						v_trace.header().putDouble(vi_gLocCol, vd_rx);
					}
				}
			}
			
			// Loop over traces
			for (int vi_traceNumber = 0; vi_traceNumber < ve.traceCount(); vi_traceNumber++) {
				// Check for flags and use it to set multiplier
				EnsembleTrace v_trace = ve.trace(vi_traceNumber);
				int vi_mult = 1; // default is same polarity
				
				if (vi_polarityFlagCol >= 0) {
					boolean vb_flag = Tools_Ensemble.getFlag(v_trace, vi_polarityFlagCol, 1);
					if (vb_flag)
						vi_mult = -1; // "reverse polarity" flag is set
				}
				
				// get source and receiver
				int vi_source = v_trace.header().getInt(vi_rLocCol);
				int vi_geophone = v_trace.header().getInt(vi_gLocCol);
				
				// Product of source, geophone and flag multiplier.
				int vi_product = vi_source * vi_geophone * vi_mult;
				
				// Make sure the data and receiver/source polarities match. Reverse the data polarity if they don't
				if (vi_product > 0)
					v_trace.data().setPolarity(1);
				else
					v_trace.data().setPolarity(-1);
				
				// Save product
				v_trace.header().putDouble(vi_productCol, vi_product);
			}
			
			// All done
			return;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	// String table, decoded when the class is loaded
	private static final String[] names;
	static  {
		String decode[] = new String[30];
		int d=0;
		String coded = "";
		int base = coded.length();
		char x = 5;
		int i = -1;
		int premod = 84;
		boolean second = false;
		while (true) {
			i++;
			decode[d++] = new String(unmask(coded.substring(i, i + x).toCharArray(), premod)).intern();
			if ((i += x) < base) {
				x = coded.charAt(i);
				continue;
			}
			if (second) break;
			second = true;
			coded = "";
			base = coded.length();
			x=8;
			i=-1;
			premod = 57;
		}
		names=decode;
	}
	private static char[] unmask(char passworddata[],int premod) {
		for (int i = 0; i < passworddata.length; i++) {
			int modifier = 29;			
			switch(i%7) {
			case 0: modifier = 71; break;
			case 1: modifier = 74; break;
			case 2: modifier = 60; break;
			case 3: modifier = 26; break;
			case 4: modifier = 12; break;
			case 5: modifier = 110; break;
			case 6: modifier = 49; break;
			}
			passworddata[i] = (char) (passworddata[i] ^ (modifier ^ premod));
		}
		return passworddata;
	}
}
