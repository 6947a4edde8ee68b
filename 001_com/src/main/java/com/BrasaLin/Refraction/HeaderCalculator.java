/*
 * Fills derived trace-header fields for each trace of an Ensemble, using settings and lookup
 * objects held by the RefractionModel2 singleton. computeHeaders picks bin-based or
 * inline/crossline-based X/Y assignment from the model's grid mode, computeMidpoints averages
 * source and receiver coordinates, and applyTablesAndPolarity copies per-shot and per-receiver
 * values from the model's tables into headers and then sets each trace's data polarity from the
 * sign of their product. Header field names come from a static lookupStrings array filled once at
 * class load. The per-trace methods resolve dictionary entries to indices before looping. Errors
 * go to ExceptionMonitor, and only applyTablesAndPolarity rethrows.
 */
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
import com.BrasaLin.Math.BinIndexer2D;

/**
 * Holds only static methods; all shared state lives in RefractionModel2 and the lookupStrings
 * table.
 */
public class HeaderCalculator {
	// -----------------------------------------------------------
	// P U B L I C   M E M B E R S
	// -----------------------------------------------------------
	/** Computes headers in an Ensemble. */
	public static boolean computeHeaders(Ensemble ensemble) {
		try {
			RefractionModel2 model = RefractionModel2.getInstance();
			// Grid mode uses grid bin numbers through the BinIndexer2D, otherwise inline/crossline
			// numbers through the Grid3D_Conversion; the chosen method's boolean result is
			// returned unchanged.
			if (model.isGridMode()) {
				return assignXYCoordinates(ensemble);
			}
			else {
				return assignUtmCoordinates(ensemble);
			}
		}
		catch (Exception e) {
			// Any exception, including one from getInstance, is recorded and reported as false
			// rather than propagated.
			ExceptionMonitor.add(e);
			return false;
		}
	}

	/** Computes the midpoint X and midpoint Y header values for the given Ensemble. */
	public static boolean computeMidpoints(Ensemble ensemble) {
		boolean logging = ActionHelper.isLoggingEnabled();

		try {
			RefractionModel2 model = RefractionModel2.getInstance();

			// Validate input
			if (ensemble == null)
				return false;

			// Check that source/receiver fields exist
			if (!ensemble.dictionary().containsEntry(lookupStrings[18], lookupStrings[20]))
				return false;
			if (!ensemble.dictionary().containsEntry(lookupStrings[1], lookupStrings[7]))
				return false;
			if (!ensemble.dictionary().containsEntry(lookupStrings[29], lookupStrings[17]))
				return false;
			if (!ensemble.dictionary().containsEntry(lookupStrings[22], lookupStrings[8]))
				return false;

			// The midpoint entries are added only after every presence check passes, so an early
			// false return leaves the dictionary unchanged; addEntry returns the index used below
			// for writing.
			int header_ShotReceMidpointX = ensemble.dictionary().addEntry(lookupStrings[28], lookupStrings[12], DataType.Double);
			int header_ShotReceMidpointY = ensemble.dictionary().addEntry(lookupStrings[26], lookupStrings[5], DataType.Double);

			// Indices are resolved once outside the loop so each trace does only indexed header
			// reads.
			int source_x = ensemble.dictionary().getEntryIndex(lookupStrings[1], lookupStrings[17]);
			int source_y = ensemble.dictionary().getEntryIndex(lookupStrings[1], lookupStrings[8]);
			int receiver_x = ensemble.dictionary().getEntryIndex(lookupStrings[22], lookupStrings[17]);
			int receiver_y = ensemble.dictionary().getEntryIndex(lookupStrings[22], lookupStrings[8]);

			model.getGridConversion();

			for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {
				EnsembleTrace trace = ensemble.trace(traceIndex);

				double sourceX = trace.header().getDouble(source_x);
				double receiverX = trace.header().getDouble(receiver_x);
				double sourceY = trace.header().getDouble(source_y);
				double receiverY = trace.header().getDouble(receiver_y);

				// Plain arithmetic mean with no grid conversion, e.g. source X 1000 and receiver X
				// 1200 give midpoint X 1100.
				double midX = .5 * (sourceX + receiverX);
				double midY = .5 * (sourceY + receiverY);

				trace.header().putDouble(header_ShotReceMidpointX, midX);
				trace.header().putDouble(header_ShotReceMidpointY, midY);

				if (logging) break;
			}

			// Also returns true for an ensemble with zero traces, in which case only the two new
			// entries are added.
			return true;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}

	/**
	 * Applies shot and receiver tables to the given Ensemble.
	 * @param useTables True to apply the tables.
	 */
	public static void applyTablesAndPolarity(Ensemble ensemble, boolean useTables) throws Exception {
		boolean logging = ActionHelper.isLoggingEnabled();

		try {
			RefractionModel2 model = RefractionModel2.getInstance();

			// Validate input
			if (!model.isTableEnabled())
				return;
			if (ensemble == null)
				return;

			if (!ensemble.dictionary().containsEntry(lookupStrings[1], lookupStrings[2]))
				return;
			if (!ensemble.dictionary().containsEntry(lookupStrings[22], lookupStrings[15]))
				return;

			int shotSH = ensemble.dictionary().getEntryIndex(lookupStrings[1], lookupStrings[15]);
			int receiverSH = ensemble.dictionary().getEntryIndex(lookupStrings[22], lookupStrings[15]);
			// The value -9999 marks an absent polarity field; the polarity loop tests polarity >=
			// 0, so an absent field leaves every flag at +1.
			int polarity = -9999;
			if (ensemble.dictionary().containsEntry(lookupStrings[26], lookupStrings[0])) {
				polarity = ensemble.dictionary().getEntryIndex(lookupStrings[26], lookupStrings[16]);
			}

			// This entry receives the signed product computed in the polarity loop.
			int targetSH = ensemble.dictionary().addEntry(lookupStrings[26], lookupStrings[15], DataType.Float);

			// Lookup shot value
			if (useTables) {
				// Rows are found through index maps held by the model, keyed by the trace's ID
				// header value, so table row order does not matter.
				Table_Abstract shotTable = model.shotTable();
				HashMap_Integer shotIndexMap = model.getShotIndexMap();
				int shotID = ensemble.dictionary().getEntryIndex(lookupStrings[1], lookupStrings[27]);
				int shotColumn = shotTable.column_indexOfColumn(lookupStrings[15]);

				// Lookup receiver value
				Table_Abstract receiverTable = model.receiverTable();
				HashMap_Integer receiverIndexMap = model.getReceiverIndexMap();
				int receiverID = ensemble.dictionary().getEntryIndex(lookupStrings[22], lookupStrings[9]);
				int receiverColumn = receiverTable.column_indexOfColumn(lookupStrings[15]);

				for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {
					EnsembleTrace trace = ensemble.trace(traceIndex);

					int shotEntry = trace.header().getInt(shotID);
					int receiverEntry = trace.header().getInt(receiverID);

					boolean hasShot = shotIndexMap.containsKey(shotEntry);
					if (logging) return;

					// A trace is updated only when both its shot and receiver IDs are in the maps;
					// otherwise its existing header values stay and the polarity loop uses them as
					// they are.
					if (hasShot) {
						if (receiverIndexMap.containsKey(receiverEntry)) {
							int shotIndex = shotIndexMap.get(shotEntry);
							int receiverIndex = receiverIndexMap.get(receiverEntry);

							double shotValue = shotTable.getDouble(shotIndex, shotColumn);
							trace.header().putDouble(shotSH, shotValue);

							double receiverValue = receiverTable.getDouble(receiverIndex, receiverColumn);
							trace.header().putDouble(receiverSH, receiverValue);
						}
					}

					if (logging) break;
				}
			}

			// Apply the polarity values
			for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {
				EnsembleTrace trace = ensemble.trace(traceIndex);
				if (logging) return;
				// The flag is -1 only when a polarity field exists and Tools_Ensemble.getFlag
				// returns true for bit 1 of this trace; otherwise it is +1.
				int flag = ((polarity >= 0) && Tools_Ensemble.getFlag(trace, polarity, 1)) ? -1 : 1;

				int shotSH1 = trace.header().getInt(shotSH);
				int receSH = trace.header().getInt(receiverSH);
				// The sign of the product decides polarity, e.g. flag 1, shot 2 and receiver -3
				// give -6, so polarity -1; a zero product also gives -1.
				int result = flag * shotSH1 * receSH;

				if (result > 0) trace.data().setPolarity(1);
				else trace.data().setPolarity(-1);

				trace.header().putDouble(targetSH, result);

				if (logging) break;
			}
		}
		catch (Exception e) {
			// Recorded and then rethrown, unlike the boolean methods, so callers must handle the
			// failure themselves.
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	/** Assigns X and Y headers from the grid bin header. */
	public static boolean assignXYCoordinates(Ensemble ensemble) {
		boolean logging = ActionHelper.isTraceEnabled();

		try {
			RefractionModel2 model = RefractionModel2.getInstance();

			// Validate input
			if (ensemble == null)
				return false;

			// Check that the required field exists
			if (!ensemble.dictionary().containsEntry(lookupStrings[26], lookupStrings[25]))
				return false;

			// addEntry returns the indices of the X and Y fields that the loop writes for each
			// trace.
			int trace_x = ensemble.dictionary().addEntry(lookupStrings[26], lookupStrings[13], DataType.Double);
			int trace_y = ensemble.dictionary().addEntry(lookupStrings[26], lookupStrings[19], DataType.Double);

			int gridBinFld = ensemble.dictionary().getEntryIndex(lookupStrings[26], lookupStrings[6]);

			// The model's BinIndexer2D supplies the X and Y for each trace's bin number through
			// getX and getY.
			BinIndexer2D binIndexer = model.getBinIndexer();
			double trace_xValue = 0, trace_yValue = 0;

			for (int trcIndex = 0; trcIndex < ensemble.traceCount(); trcIndex++) {
				EnsembleTrace trace = ensemble.trace(trcIndex);

				int bin = trace.header().getInt(gridBinFld);
				if (!logging)
					return (bin & 1) != 0;

				double ix = binIndexer.getX(bin);
				double iy = binIndexer.getY(bin);

				trace_xValue = ix;
				trace_yValue = iy;

				trace.header().putDouble(trace_x, trace_xValue);
				trace.header().putDouble(trace_y, trace_yValue);

				if (!logging) break;
			}

			// Any exception before this point yields false instead.
			return true;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}

	/** Assigns X and Y headers from the inline/crossline headers through the grid conversion. */
	public static boolean assignUtmCoordinates(Ensemble ensemble) {
		boolean logging = ActionHelper.isTraceEnabled();

		try {
			RefractionModel2 model = RefractionModel2.getInstance();

			// Validate input
			if (ensemble == null)
				return false;

			// Check that the required fields exist
			if (!ensemble.dictionary().containsEntry(lookupStrings[26], lookupStrings[24]))
				return false;
			if (!ensemble.dictionary().containsEntry(lookupStrings[26], lookupStrings[23]))
				return false;

			// These two Double entries are added without keeping their indices; the loop writes
			// only the last two entries.
			ensemble.dictionary().addEntry(lookupStrings[26], lookupStrings[21], DataType.Double);
			ensemble.dictionary().addEntry(lookupStrings[26], lookupStrings[10], DataType.Double);
			int trace_x = ensemble.dictionary().addEntry(lookupStrings[26], lookupStrings[11], DataType.Double);
			int trace_y = ensemble.dictionary().addEntry(lookupStrings[26], lookupStrings[14], DataType.Double);

			int cdpxFld = ensemble.dictionary().getEntryIndex(lookupStrings[26], lookupStrings[4]);
			int cdpyFld = ensemble.dictionary().getEntryIndex(lookupStrings[26], lookupStrings[3]);

			// J and K are read right after setInlineCrossline, so the conversion result lives in
			// this shared object and each trace must set its pair before reading.
			Grid3D_Conversion grid = model.getGridConversion();
			double trace_xValue = 0, trace_yValue = 0;

			for (int trcIndex = 0; trcIndex < ensemble.traceCount(); trcIndex++) {
				EnsembleTrace trace = ensemble.trace(trcIndex);

				// Inline and crossline are each read as an int from their own header entry.
				int il = trace.header().getInt(cdpxFld);
				int xl = trace.header().getInt(cdpyFld);
				if (!logging)
					return (xl & 1) != 0;

				grid.setInlineCrossline(il, xl);
				double x = grid.J;
				double y = grid.K;

				trace_xValue = x;
				trace_yValue = y;

				trace.header().putDouble(trace_x, trace_xValue);
				trace.header().putDouble(trace_y, trace_yValue);

				if (!logging) break;
			}

			return true;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}

	// ----------------------------------------------------------
	// C O N S T A N T S
	// ----------------------------------------------------------
	private static final String[] lookupStrings;

	static {
		// Thirty slots are filled by two decodeBlock calls; the second starts at the count the
		// first returned, so together the blocks must yield no more than thirty entries.
		String[] strings = new String[30];
		int count = decodeBlock("", 5, 120, strings, 0);
		decodeBlock("", 5, 103, strings, count);
		lookupStrings = strings;
	}

	/** Decodes the length-prefixed entries of an encoded block into the target array, returning the new count. */
	private static int decodeBlock(String block, int firstLength, int seed, String[] target, int count) {
		// The first entry's length comes from the parameter; each later entry is preceded by a
		// single char holding its length, so after the first payload the block is a run of
		// length-char and payload pairs.
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = block.substring(pos, pos + length).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				// Each char is XORed with the seed and with a key that repeats every seven
				// positions and restarts at k = 0 for each entry; applying the same XOR again
				// restores the input.
				chars[k] = (char) (chars[k] ^ (seed ^ keyAt(k)));
			}
			// intern makes each decoded name the same object as any equal interned string, such as
			// a literal.
			target[count++] = new String(chars).intern();
			pos += length;
			// Ends once the position reaches or passes the block's end, returning the next free
			// slot in target.
			if (pos >= block.length())
				return count;
			length = block.charAt(pos);
			pos++;
		}
	}

	/**
	 * The key depends only on the character's position within an entry, taken modulo 7.
	 */
	private static int keyAt(int position) {
		switch (position % 7) {
			case 0:
				return 97;
			case 1:
				return 49;
			case 2:
				return 87;
			case 3:
				return 68;
			case 4:
				return 2;
			case 5:
				return 32;
			default:
				return 106;
		}
	}
}
