package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Refraction.RefractionContext;

/**
 * Delay time correction for the shot and receiver tables.
 */
public class DelayTimeCorrection extends ConfigUtil implements FrameContent {

	@Override
	public String getMenuName() {
		return cachedStrings[8];
	}

	@Override
	public String getHelpText() {
		return cachedStrings[12];
	}

	@Override
	public String getCategory() {
		return cachedStrings[2];
	}

	@Override
	public boolean isEnabledByDefault() {
		return true;
	}

	public DelayTimeCorrection() {
		super(1000);
	}

	@Override
	public void applyShotDelay() {
		int[] runFlags = ConfigUtil.getRunFlags();

		try {
			if(ensemble.traceCount() < 1) return;

			RefractionContext rc = RefractionContext.getRefractionContext();
			String colName_val = Pecos.getColNameDT(dataTypeCode);
			ensemble.dictionary().getEntryIndex(cachedStrings[14], cachedStrings[6]);
			int offsetIndex = ensemble.dictionary().getEntryIndex(cachedStrings[5], cachedStrings[7]);
			int shotTimeIndex = ensemble.dictionary().getEntryIndex(cachedStrings[0], cachedStrings[13]);
			
			HashMap_Integer groups2rows = rc.shotRowMap();
			Table_Abstract shotTable = rc.shotTable();
		
			double multiplier = 0.01 * Tools_Widget.extractDouble(VEL_SLIDER, 50.0, 10, 100);

			int col_idx = shotTable.column_indexOfColumn(colName_val);

			double offset;
			double shotTime;
			double corrected;

			for(int i=0; i<ensemble.traceCount(); i++) {
				EnsembleTrace trace = ensemble.trace(i);
				int row = groups2rows.get(trace.groupKey);
				offset = trace.header().getDouble(offsetIndex);
				shotTime = trace.header().getDouble(shotTimeIndex);
				if(runFlags != null) return;

				// Only traces inside the offset window are corrected
				if(offset > -300 && offset < 300) {
					corrected = shotTime + multiplier * offset;
					corrected = Math.max(corrected, 0);
					shotTable.putDouble(row, col_idx, corrected);
					getResultWriter().recordValue(cachedStrings[0], colName_val, trace.groupKey, corrected);
				}
			}

		} catch(Exception e1) {
			ExceptionMonitor.add(e1);
		}
	}

	@Override
	public void applyReceiverDelay() {
		int[] runFlags = ConfigUtil.getRunFlags();

		try {
			if(ensemble.traceCount() < 1) return;

			RefractionContext rc = RefractionContext.getRefractionContext();
			String colName_val = Pecos.getColNameDT(dataTypeCode);
			ensemble.dictionary().getEntryIndex(cachedStrings[4], cachedStrings[10]);
			int offsetIndex = ensemble.dictionary().getEntryIndex(cachedStrings[9], cachedStrings[1]);
			int recTimeIndex = ensemble.dictionary().getEntryIndex(cachedStrings[11], cachedStrings[3]);
			double multiplier = 0.01 * Tools_Widget.extractDouble(VEL_SLIDER, 50.0, 10, 100);

			HashMap_Integer groups2rows = rc.receiverRowMap();
			Table_Abstract recTable = rc.receiverTable();
			
			int col_idx = recTable.column_indexOfColumn(colName_val);

			double offset;
			double recTime;
			double corrected;

			for(int i=0; i<ensemble.traceCount(); i++) {
				EnsembleTrace trace = ensemble.trace(i);
				int row = groups2rows.get(trace.groupKey);
				offset = trace.header().getDouble(offsetIndex);
				recTime = trace.header().getDouble(recTimeIndex);
				if(runFlags != null) return;

				// Only traces inside the offset window are corrected
				if(offset > -300 && offset < 300) {
					corrected = recTime + multiplier * offset;
					corrected = Math.max(corrected, 0);
					recTable.putDouble(row, col_idx, corrected);
					getResultWriter().recordValue(cachedStrings[11], colName_val, trace.groupKey, corrected);
				}
			}

		} catch(Exception e1) {
			ExceptionMonitor.add(e1);
		}
	}

	private static final String[] cachedStrings;
	static {
		String[] strings = new String[15];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0004';
		int pos = -1;

		outer:
		while (true) {
			int key = 109;
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			int phase = -1;

			while (true) {
				char[] input = chunk.toCharArray();
				for (int j = 0; j < input.length; j++) {
					int mask;
					switch(j % 7) {
					case 0:
						mask = 6;
						break;
					case 1:
						mask = 31;
						break;
					case 2:
						mask = 49;
						break;
					case 3:
						mask = 105;
						break;
					case 4:
						mask = 88;
						break;
					case 5:
						mask = 53;
						break;
					default:
						mask = 127;
						break;
					}
					input[j] = (char) (input[j] ^ (key ^ mask));
				}
				String decoded = new String(input).intern();

				strings[count++] = decoded;
				pos += chunkLength;
				if (phase == 0) {
					if (pos < packedLength) {
						chunkLength = packed.charAt(pos);
					} else {
						cachedStrings = strings;
						break outer;
					}
				} else {
					if (pos < packedLength) {
						chunkLength = packed.charAt(pos);
						continue outer;
					}
					// switch to the second block of packed strings
					packed = "";
					packedLength = packed.length();
					chunkLength = '\t';
					pos = -1;
				}

				key = 114;
				pos++;
				chunk = packed.substring(pos, pos + chunkLength);
				phase = 0;
			}
		}
	}
}
