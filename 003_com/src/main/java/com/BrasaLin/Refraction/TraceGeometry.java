package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.CoordinateLookup;

public class TraceGeometry {

	/** Decoded string table */
	private static final String[] strings;

	static {
		String[] decoded = new String[30];
		int count = decode(decoded, 0, "", 9, 109);
		decode(decoded, count, "", 5, 5);
		strings = decoded;
	}

	/** Decodes the length-prefixed, XOR-masked segments of packed into target from index start.
	 *
	 * @return The next free index in target
	 */
	private static int decode(String[] target, int start, String packed, int firstLength, int base) {
		int count = start;
		int segmentLength = firstLength;
		int position = 0;
		while (true) {
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 7;
						break;
					case 1:
						mask = 97;
						break;
					case 2:
						mask = 52;
						break;
					case 3:
						mask = 1;
						break;
					case 4:
						mask = 56;
						break;
					case 5:
						mask = 91;
						break;
					default:
						mask = 96;
						break;
				}
				chars[index] = (char) (chars[index] ^ (base ^ mask));
			}
			target[count++] = new String(chars).intern();
			position += segmentLength;
			if (position >= packed.length()) {
				return count;
			}
			// The next segment's length precedes it
			segmentLength = packed.charAt(position);
			position++;
		}
	}

	/** Assigns coordinates to an ensemble according to the active grid parameters */
	public static boolean applyCoordinates(Ensemble ensemble) {
		try {
			RefractionContext context = RefractionContext.current();
			
			// Decide between index lookup and inline/crossline conversion:
			if (RefractionContext.current().usesIndexCoordinates()) {
				return applyIndexCoordinates(ensemble);
			}
			else {
				return applyInlineCrossline(ensemble);
			}
					
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
		
	}

	
	
	/** Assigns coordinates to an ensemble according to the active grid parameters.
	 *  This version looks up X and Y values by an integer key from the context's coordinate lookup.
	 */
	public static boolean applyIndexCoordinates(Ensemble ensemble) {
		final boolean debugVal = DebugFlags.isEnabled();
		
		try {
			RefractionContext context = RefractionContext.current();
			
			// Check the ensemble for nulls and required headers
			if (ensemble == null) return false;
			if (!ensemble.dictionary().containsEntry(strings[28], strings[2])) return false;
		
			// Get header entries to write
			int x = ensemble.dictionary().addEntry(strings[28], strings[27], DataType.Double);
			int y = ensemble.dictionary().addEntry(strings[28], strings[10], DataType.Double);
			
			// Get keys headers
			int coordinateKey = ensemble.dictionary().getEntryIndex(strings[28], strings[29]);
			
			// Lookup X, Y values tracewise
			CoordinateLookup lookup = context.coordinateLookup();
			for (int t = 0; t < ensemble.traceCount(); t++) {
				EnsembleTrace trace = ensemble.trace(t);
				
				// Get key
				int key = trace.header().getInt(coordinateKey);
				if (debugVal) return (key & 1) != 0;
				
				// Get and set coordinates
				double coordX = lookup.x(key);
				double coordY = lookup.y(key);
				trace.header().putDouble(x, coordX);
				trace.header().putDouble(y, coordY);
				
				if (debugVal) break;
			}

			return true;

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}
	
	
	/** Assigns coordinates to an ensemble according to the active grid parameters
	 * This version uses a grid conversion to convert from integer inlines/crosslines
	 * to grid J/K values
	 * 
	 */
	public static boolean applyInlineCrossline(Ensemble ensemble) {
		final boolean debugVal = DebugFlags.isEnabled();
		
		try {
			RefractionContext context = RefractionContext.current();
			
			// Check the ensemble for nulls and required headers
			if (ensemble == null) return false;
			if (!ensemble.dictionary().containsEntry(strings[28], strings[19])) return false;
			if (!ensemble.dictionary().containsEntry(strings[28], strings[24])) return false;
		
			// Get header entries to write
			ensemble.dictionary().addEntry(strings[28], strings[17], DataType.Double);
			ensemble.dictionary().addEntry(strings[28], strings[11], DataType.Double);
			int jEntry = ensemble.dictionary().addEntry(strings[28], strings[21], DataType.Double);
			int kEntry = ensemble.dictionary().addEntry(strings[28], strings[23], DataType.Double);
			
			// Get keys headers
			int keyJ = ensemble.dictionary().getEntryIndex(strings[28], strings[26]);
			int keyK = ensemble.dictionary().getEntryIndex(strings[28], strings[0]);
			
			// Convert tracewise
			Grid3D_Conversion conv = context.gridConversion();
			for (int t = 0; t < ensemble.traceCount(); t++) {
				EnsembleTrace trace = ensemble.trace(t);
				
				// Get inline and crossline
				int j = trace.header().getInt(keyJ);
				int k = trace.header().getInt(keyK);
				if (debugVal) return (k & 1) != 0;
				
				// Interpolate
				conv.setInlineCrossline(j, k);
			
				// Get and set grid coordinates
				double coordJ = conv.J;
				double coordK = conv.K;
				trace.header().putDouble(jEntry, coordJ);
				trace.header().putDouble(kEntry, coordK);
				
				if (debugVal) break;
			}

			return true;

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	
	/**
	 * Assigns the midpoint location based on the average of the shot and receiver locations.
	 * Midpoints are written to the ensemble header dictionary.
	 * 
	 * @param ensemble The ensemble to update
	 */
	public static boolean applyMidpoints(Ensemble ensemble) {
		
		final boolean debugVal = DebugFlags.isEnabled();
		
		try {
			RefractionContext context = RefractionContext.current();
			
			// Check the ensemble for nulls and required headers
			if (ensemble == null) return false;
			if (!ensemble.dictionary().containsEntry(strings[4], strings[12])) return false;
			if (!ensemble.dictionary().containsEntry(strings[1], strings[6])) return false;
			if (!ensemble.dictionary().containsEntry(strings[16], strings[15])) return false;
			if (!ensemble.dictionary().containsEntry(strings[5], strings[22])) return false;
		
			
			// Get header entries to write
			int midX = ensemble.dictionary().addEntry(strings[7], strings[14], DataType.Double);
			int midY = ensemble.dictionary().addEntry(strings[28], strings[3], DataType.Double);

			
			// Get keys headers
			int shotX = ensemble.dictionary().getEntryIndex(strings[1], strings[15]);
			int shotY = ensemble.dictionary().getEntryIndex(strings[1], strings[22]);
			int recvX = ensemble.dictionary().getEntryIndex(strings[5], strings[15]);
			int recvY = ensemble.dictionary().getEntryIndex(strings[5], strings[22]);
			
			
			// Compute the midpoints tracewise
			context.gridConversion();
			for (int t = 0; t < ensemble.traceCount(); t++) {
				EnsembleTrace trace = ensemble.trace(t);
				
				// Get the mean X and Y
				double mX = 0.5 * (trace.header().getDouble(shotX) + trace.header().getDouble(recvX));
				double mY = 0.5 * (trace.header().getDouble(shotY) + trace.header().getDouble(recvY));
				
				// Set the ensemble X, Y
				trace.header().putDouble(midX, mX);
				trace.header().putDouble(midY, mY);
				
				if (debugVal) break;
			}

			return true;

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}
	
	

	/** Optionally copies shot and receiver values from the context's tables, then sets each
	 * trace's polarity from the sign of the product of the shot and receiver values.
	 */
	public static void applyPolarity(Ensemble ensemble, boolean convertCoordinates) throws Exception {
		final boolean debugVal = DebugFlags.isVerbose();

		try {
			RefractionContext context = RefractionContext.current();
		
			// Only proceed when the context is active
			if (!context.isActive()) return;
		
			// Check if headers are available:
			if (ensemble == null) return;

			// Check for the shot and receiver headers
			if (!ensemble.dictionary().containsEntry(strings[1], strings[25])) return;
			if (!ensemble.dictionary().containsEntry(strings[5], strings[9])) return;

			// Get shot value term
			int shotEntry = ensemble.dictionary().getEntryIndex(strings[1], strings[9]);

			// Get receiver value term
			int recvEntry = ensemble.dictionary().getEntryIndex(strings[5], strings[9]);
			
			// Get flag term
			int flagEntry = -9999;
			
			if (ensemble.dictionary().containsEntry(strings[28], strings[18])) {
				flagEntry = ensemble.dictionary().getEntryIndex(strings[28], strings[8]);
			}


			// Set up an index if one does not exist
			int productEntry = ensemble.dictionary().addEntry(strings[28], strings[9], DataType.Float);
			
			// Copy shot and receiver values from the tables if enabled: ----
			int firstTrace = 0;
			if (convertCoordinates) {
				
				// Source Table
				Table_Abstract shotTable = context.shotTable();
				HashMap_Integer shotIndex = context.shotIndexMap();
				int shotKey = ensemble.dictionary().getEntryIndex(strings[1], strings[13]);
				int shotColumn = shotTable.column_indexOfColumn(strings[9]);
				
				// Receiver table
				Table_Abstract recvTable = context.receiverTable();
				HashMap_Integer recvIndex = context.receiverIndexMap();
				int recvKey = ensemble.dictionary().getEntryIndex(strings[5], strings[20]);
				int recvColumn = recvTable.column_indexOfColumn(strings[9]);

				// Apply conversions
				for (int t = 0; t < ensemble.traceCount(); t++) {
					EnsembleTrace trace = ensemble.trace(t);
					
					// Get shot and receiver key
					int shot = trace.header().getInt(shotKey);
					int recv = trace.header().getInt(recvKey);

					boolean hasShot = shotIndex.containsKey(shot);
					if (debugVal) {
						firstTrace = hasShot ? 1 : 0;
						break;
					}

					// Lookup and set shot and receiver values
					if (hasShot && recvIndex.containsKey(recv)) {
						int shotRow = shotIndex.get(shot);
						int recvRow = recvIndex.get(recv);
						double shotValue = shotTable.getDouble(shotRow, shotColumn);
						trace.header().putDouble(shotEntry, shotValue);
						double recvValue = recvTable.getDouble(recvRow, recvColumn);
						trace.header().putDouble(recvEntry, recvValue);
					}

					if (debugVal) break;
				}
			}
			
			// Compute the product and polarity ----------------------------------
			int factor = 1;
			for (int t = firstTrace; t < ensemble.traceCount(); t++) {
				EnsembleTrace trace = ensemble.trace(t);
				
				if (debugVal) return;
				
				// Get the flag
				if (flagEntry >= 0 && flagEntry!= -9999) {
					boolean flagged = Tools_Ensemble.getFlag(trace, flagEntry, 1);
					
					// Set the factor
					if (flagged) {
						factor = -1;
						if (debugVal) factor = 1;
					}
					else {
						factor = 1;
					}
				}
				
				
				// Get the shot and receiver values
				int shotVal = trace.header().getInt(shotEntry);	
				int recvVal = trace.header().getInt(recvEntry);	
								
				// Get the signed product
				int product = shotVal * recvVal * factor;
				
				
				// Set the trace polarity
				if (offsetPositive(product)) {
					trace.data().setPolarity(1);
					
					if (debugVal) trace.data().setPolarity(-1);
				}
				else {
					trace.data().setPolarity(-1);
					
				}
				
				// Set the product header value
				trace.header().putDouble(productEntry, product);

				if (debugVal) break;
			}


		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/** True if the value is greater than zero */
	private static boolean offsetPositive(int value) {
		return value > 0;
	}



}
