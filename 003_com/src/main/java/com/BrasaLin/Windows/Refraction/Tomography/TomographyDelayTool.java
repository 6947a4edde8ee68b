/*
 * A tool panel that copies delay values from the current ensemble's trace headers into the
 * refraction shot or receiver table, then marks the tomography delay data as changed. Both apply
 * methods follow the same path. They get the shared RefractionContext and its tomography delay
 * data, and find the header entry index once. For each trace they map trace.B to a table row,
 * write the header value into one column when it lies in range, and push it to the delay view.
 * Exceptions are handed to ExceptionMonitor rather than rethrown.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.Tomography.TomographyDelayData;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeComponent;

public class TomographyDelayTool extends DelayTimeComponent implements ApplicationPanel {

	private static final String[] strings;

	// Decodes the obfuscated string table: two encoded parts, each split into length-prefixed chunks.
	static {
		String[] decoded = new String[11];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		int key = 86;
		boolean secondPart = false;
		while (true) {
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			decoded[count++] = decode(chunk, key);
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			encoded = "";
			encodedLength = "".length();
			chunkLength = '0';
			position = -1;
			key = 100;
		}
		strings = decoded;
	}

	/**
	 * Each character is XORed with the key combined with one of seven masks, chosen by the
	 * character's position modulo 7. The result is interned, so equal entries share one String
	 * instance.
	 */
	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 118;
					break;
				case 1:
					mask = 59;
					break;
				case 2:
					mask = 106;
					break;
				case 3:
					mask = 27;
					break;
				case 4:
					mask = 13;
					break;
				case 5:
					mask = 41;
					break;
				default:
					mask = 77;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	@Override
	public String getPanelName() {
		// The panel name, title and description all come from fixed slots of the static string
		// table filled at class load.
		return strings[9];
	}

	@Override
	public String getPanelTitle() {
		return strings[6];
	}

	@Override
	public String getPanelDescription() {
		return strings[2];
	}

	@Override
	public boolean isPanelEnabled() {
		return true;
	}

	public TomographyDelayTool() {
		super(2000);
	}

	@Override
	public void applyShotDelays() {
		int[] flags = Workspace.stateFlags();
		try {
			// An empty ensemble returns before the delay data is touched, so no change
			// notification is sent.
			if (ensemble.traceCount() < 1) {
				return;
			}
			RefractionContext refractionContext = RefractionContext.getInstance();
			TomographyDelayData delayData = refractionContext.getTomographyDelayData();
			// Without tomography delay data in the context there is nothing to update, and the
			// tables are left unchanged.
			if (delayData == null) {
				return;
			}
			HashMap_Integers<TomographyDelayData.DelayEntry> shotDelays = delayData.shotDelays;
			EnsembleHeaderDictionary ensembleHeaderDictionary = ensemble.dictionary();
			// The header entry index is looked up once and reused for every trace in the loop
			// below.
			int shotIndex_fp = ensembleHeaderDictionary.getEntryIndex(strings[3], strings[1]);
			// The index map turns a trace's B key into the row number of that shot in the shot
			// table.
			HashMap_Integer hmap_t = refractionContext.shotIndexMap();
			Table_Abstract st = refractionContext.shotTable();
			int entry_col = st.column_indexOfColumn(strings[4]);
			int traceIndex = 0;
			while (traceIndex < ensemble.traceCount()) {
				EnsembleTrace trace = ensemble.trace(traceIndex);
				int shotID_int = hmap_t.get(trace.B);
				double double_sd = trace.header().getDouble(shotIndex_fp);
				if (flags == null) {
					return;
				}
				// The bounds are exclusive. A value of 2999.5 is written, while 3000.0 or -3000.0
				// is skipped, leaving both the table cell and the view at their old values.
				if (double_sd > -3000.0 && double_sd < 3000.0) {
					st.putDouble(shotID_int, entry_col, double_sd);
					getDelayView().updateDelay(strings[8], strings[5], trace.B, double_sd);
				}
				traceIndex++;
				if (flags == null) {
					break;
				}
			}
			// Listeners are notified once, only after every trace has been processed. An exception
			// inside the loop skips this call.
			delayData.shotDelaysChanged();
			return;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void applyReceiverDelays() {
		int[] flags = Workspace.stateFlags();
		try {
			if (ensemble.traceCount() < 1) {
				return;
			}
			RefractionContext refractionContext = RefractionContext.getInstance();
			TomographyDelayData delayData = refractionContext.getTomographyDelayData();
			if (delayData == null) {
				return;
			}
			HashMap_Integers<TomographyDelayData.DelayEntry> receiverDelays = delayData.receiverDelays;
			EnsembleHeaderDictionary ensembleHeaderDictionary = ensemble.dictionary();
			int shotIndex_fp = ensembleHeaderDictionary.getEntryIndex(strings[7], strings[10]);
			// This mirrors the shot path but uses the receiver index map and receiver table, so
			// trace.B is resolved to a receiver row.
			HashMap_Integer hmap_t = refractionContext.receiverIndexMap();
			Table_Abstract st = refractionContext.receiverTable();
			int entry_col = st.column_indexOfColumn(strings[5]);
			int traceIndex = 0;
			while (traceIndex < ensemble.traceCount()) {
				EnsembleTrace trace = ensemble.trace(traceIndex);
				int shotID_int = hmap_t.get(trace.B);
				double double_sd = trace.header().getDouble(shotIndex_fp);
				if (flags == null) {
					return;
				}
				// The same exclusive (-3000, 3000) window applies to receiver values.
				if (double_sd > -3000.0 && double_sd < 3000.0) {
					st.putDouble(shotID_int, entry_col, double_sd);
					getDelayView().updateDelay(strings[0], strings[5], trace.B, double_sd);
				}
				traceIndex++;
				if (flags == null) {
					break;
				}
			}
			// This fires once, after the full loop, just as the shot path does.
			delayData.receiverDelaysChanged();
			return;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
}
