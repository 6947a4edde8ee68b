package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ApplicationFrames.AppFrameComponent;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeBase;

public class DatumStaticCorrection extends DelayTimeBase implements AppFrameComponent {
	public DatumStaticCorrection() {
		super(3000);
		try {
			RefractionContext refractionContext = RefractionContext.getInstance();
			refractionContext.ensureShotColumn(STRINGS[1],0.0);
			refractionContext.ensureReceiverColumn(STRINGS[5],0.0);
		} catch(Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	@Override
	public String frameTitle() {
		return STRINGS[4];
	}
	@Override
	public String frameGroup() {
		return STRINGS[10];
	}
	@Override
	public String frameDescription() {
		return STRINGS[6];
	}

	@Override
	public boolean isFrameEnabled() {
		return true;
	}

	@Override
	public void applyShotStatics() {
		RefractionContext[] refractionRegistries = RefractionRegistry.contexts();
		try {
			if (ensemble.traceCount()<1) return;
			RefractionContext refractionContext = RefractionContext.getInstance();
			refractionContext.ensureShotColumn(STRINGS[5],0.0);
			refractionContext.ensureReceiverColumn(STRINGS[5],0.0);
			int delayTimeTemp = ensemble.dictionary().getEntryIndex(STRINGS[0],STRINGS[7]);
			int delayTimeFinal = ensemble.dictionary().getEntryIndex(STRINGS[8],STRINGS[5]);
			HashMap_Integer refractionShotMap = refractionContext.shotIndexMap();
			Table_Abstract shotTable = refractionContext.shotTable();
			int shotTable_shotStaticsF = shotTable.column_indexOfColumn(STRINGS[5]);
			double velocity = Tools_Widget.extractDouble(percentField,50.0,5.0,100.0)*0.01;
			for (int j=0; j<ensemble.traceCount(); j++) {
				EnsembleTrace trace = ensemble.trace(j);
				int shotI = refractionShotMap.get(trace.id);
				double delayTimeT = trace.header().getDouble(delayTimeTemp);
				double delayTimeF = trace.header().getDouble(delayTimeFinal);
				if (refractionRegistries==null) break;
				// Only values inside the valid range are applied.
				if ((delayTimeT>-3000)&&(delayTimeT<3000)) {
					double shotStaticF = delayTimeF + delayTimeT*velocity;
					shotTable.putDouble(shotI, shotTable_shotStaticsF, shotStaticF);
					DatabaseConnection databaseConnection = database();
					databaseConnection.updateValue(STRINGS[12], STRINGS[5], trace.id, shotStaticF);
				}
				if (refractionRegistries==null) break;
			}
		} catch(Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	@Override
	public void applyReceiverStatics() {
		RefractionContext[] refractionRegistries = RefractionRegistry.contexts();
		try {
			if (ensemble.traceCount()<1) return;
			RefractionContext refractionContext = RefractionContext.getInstance();
			refractionContext.ensureShotColumn(STRINGS[5],0.0);
			refractionContext.ensureReceiverColumn(STRINGS[5],0.0);
			int delayTimeTemp = ensemble.dictionary().getEntryIndex(STRINGS[9],STRINGS[11]);
			int delayTimeFinal = ensemble.dictionary().getEntryIndex(STRINGS[2],STRINGS[5]);
			HashMap_Integer refractionReceiverMap = refractionContext.receiverIndexMap();
			Table_Abstract receiverTable = refractionContext.receiverTable();
			int receiverTable_receiverStaticsF = receiverTable.column_indexOfColumn(STRINGS[5]);
			double velocity = Tools_Widget.extractDouble(percentField,50.0,5.0,100.0)*0.01;
			for (int j=0; j<ensemble.traceCount(); j++) {
				EnsembleTrace trace = ensemble.trace(j);
				int receiverI = refractionReceiverMap.get(trace.id);
				double delayTimeT = trace.header().getDouble(delayTimeTemp);
				double delayTimeF = trace.header().getDouble(delayTimeFinal);
				if (refractionRegistries==null) break;
				// Only values inside the valid range are applied.
				if ((delayTimeT>-3000)&&(delayTimeT<3000)) {
					double shotStaticF = delayTimeF + delayTimeT*velocity;
					receiverTable.putDouble(receiverI, receiverTable_receiverStaticsF, shotStaticF);
					DatabaseConnection databaseConnection = database();
					databaseConnection.updateValue(STRINGS[3], STRINGS[5], trace.id, shotStaticF);
				}
				if (refractionRegistries==null) break;
			}
		} catch(Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	private static final String[] STRINGS;
	// Decodes the obfuscated string table from two encoded parts.
	static {
		String[] strings = new String[13];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		char chunkLength = '\u0005';
		int pos = -1;
		int key = 40;
		boolean secondPart = false;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 29;
						break;
					case 1:
						mask = 81;
						break;
					case 2:
						mask = 83;
						break;
					case 3:
						mask = 68;
						break;
					case 4:
						mask = 125;
						break;
					case 5:
						mask = 59;
						break;
					default:
						mask = 125;
						break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			if ((pos += chunkLength) < length) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			encoded = "";
			length = encoded.length();
			chunkLength = '\b';
			pos = -1;
			key = 104;
			secondPart = true;
		}
		STRINGS = strings;
	}
}
