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
import com.BrasaLin.Math.GridIndexer;

public class TraceGeometryUpdater {
	private final static String[] strings;

	// Decodes the class's string table.
	static {
		String[] decodedStrings = new String[30];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\n';
		int position = -1;
		outer: while (true) {
			int key = 126;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int mask;
					switch (j % 7) {
						case 0:
							mask = 96;
							break;
						case 1:
							mask = 68;
							break;
						case 2:
							mask = 24;
							break;
						case 3:
							mask = 84;
							break;
						case 4:
							mask = 70;
							break;
						case 5:
							mask = 58;
							break;
						default:
							mask = 94;
							break;
					}
					chars[j] = (char) (chars[j] ^ (key ^ mask));
				}
				String decoded = new String(chars).intern();
				switch (mode) {
					case 0:
						decodedStrings[count++] = decoded;
						if ((position += chunkLength) < encodedLength) {
							chunkLength = encoded.charAt(position);
							break;
						}
						strings = decodedStrings;
						break outer;
					default:
						decodedStrings[count++] = decoded;
						if ((position += chunkLength) < encodedLength) {
							chunkLength = encoded.charAt(position);
							continue outer;
						}
						encoded = "";
						encodedLength = "".length();
						chunkLength = '\u0004';
						position = -1;
						break;
				}
				key = 12;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				mode = 0;
			}
		}
	}

	public static boolean setCoordinates(Ensemble ensemble) {
		try {
			RefractionContext dataStore = RefractionContext.getInstance();
			if (dataStore.usesLookup()) return setXYFromLookup(ensemble);
			else return setXYFromGrid(ensemble);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return false;
	}

	public static boolean setXYFromLookup(Ensemble ensemble) {
		boolean cancel = GraphicsUtils.isCancelled();
		try {
			RefractionContext dataStore = RefractionContext.getInstance();

			if (ensemble == null)
				return false;
			if (!ensemble.dictionary().containsEntry(strings[8], strings[6]))
				return false;

			int XIndex = ensemble.dictionary().addEntry(strings[8],
					strings[28], DataType.Double);
			int YIndex = ensemble.dictionary().addEntry(strings[8],
					strings[25], DataType.Double);
			int traceIndex = ensemble.dictionary().getEntryIndex(strings[8],
					strings[2]);

			GridIndexer gridIndexer = dataStore.getGridIndexer();

			for (int i = 0; i < ensemble.traceCount(); i++) {
				EnsembleTrace trace = ensemble.trace(i);

				int index = trace.header().getInt(traceIndex);
				if (cancel)
					return (index % 2 != 0);

				double x = gridIndexer.xCoordinate(index);
				double y = gridIndexer.yCoordinate(index);
				trace.header().putDouble(XIndex, x);
				trace.header().putDouble(YIndex, y);
			}
			return true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return false;
	}

	public static boolean setXYFromGrid(Ensemble ensemble) {
		boolean cancel = GraphicsUtils.isCancelled();
		try {
			RefractionContext dataStore = RefractionContext.getInstance();

			if (ensemble == null)
				return false;
			if (!ensemble.dictionary().containsEntry(strings[8], strings[18]))
				return false;
			if (!ensemble.dictionary().containsEntry(strings[8], strings[11]))
				return false;

			ensemble.dictionary().addEntry(strings[8], strings[3],
					DataType.Double);
			ensemble.dictionary().addEntry(strings[8], strings[24],
					DataType.Double);
			int XIndex = ensemble.dictionary().addEntry(strings[8],
					strings[23], DataType.Double);
			int YIndex = ensemble.dictionary().addEntry(strings[8],
					strings[9], DataType.Double);
			int ILineIndex = ensemble.dictionary().getEntryIndex(strings[8],
					strings[4]);
			int XLineIndex = ensemble.dictionary().getEntryIndex(strings[8],
					strings[10]);

			Grid3D_Conversion conversion = dataStore.getGridConversion();

			for (int i = 0; i < ensemble.traceCount(); i++) {
				EnsembleTrace trace = ensemble.trace(i);

				int iline = trace.header().getInt(ILineIndex);
				int xline = trace.header().getInt(XLineIndex);
				if (cancel)
					return (xline % 2 != 0);

				conversion.setInlineCrossline(iline, xline);
				double x = conversion.J;
				double y = conversion.K;
				trace.header().putDouble(XIndex, x);
				trace.header().putDouble(YIndex, y);
			}
			return true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return false;
	}

	public static boolean setMidpointCoordinates(Ensemble ensemble) {
		boolean cancel = GraphicsUtils.isCancelled();
		try {
			RefractionContext dataStore = RefractionContext.getInstance();

			if (ensemble == null)
				return false;
			if (!ensemble.dictionary().containsEntry(strings[20], strings[21]))
				return false;
			if (!ensemble.dictionary().containsEntry(strings[16], strings[26]))
				return false;
			if (!ensemble.dictionary().containsEntry(strings[14], strings[22]))
				return false;
			if (!ensemble.dictionary().containsEntry(strings[19], strings[12]))
				return false;

			int XIndex = ensemble.dictionary().addEntry(strings[7],
					strings[29], DataType.Double);
			int YIndex = ensemble.dictionary().addEntry(strings[8],
					strings[13], DataType.Double);
			int LocationSourceXIndex = ensemble.dictionary()
					.getEntryIndex(strings[16], strings[22]);
			int LocationSourceYIndex = ensemble.dictionary()
					.getEntryIndex(strings[16], strings[12]);
			int LocationReceiverXIndex = ensemble.dictionary().getEntryIndex(
					strings[19], strings[22]);
			int LocationReceiverYIndex = ensemble.dictionary().getEntryIndex(
					strings[19], strings[12]);

			dataStore.getGridConversion();

			for (int i = 0; i < ensemble.traceCount(); i++) {
				EnsembleTrace trace = ensemble.trace(i);

				double sx = trace.header().getDouble(LocationSourceXIndex);
				double rx = trace.header().getDouble(LocationReceiverXIndex);
				double x = 0.5 * (sx + rx);

				double sy = trace.header().getDouble(LocationSourceYIndex);
				double ry = trace.header().getDouble(LocationReceiverYIndex);
				double y = 0.5 * (sy + ry);

				trace.header().putDouble(XIndex, x);
				trace.header().putDouble(YIndex, y);
				if (cancel)
					break;
			}
			return true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return false;
	}

	public static void applyScalarToHeaders(Ensemble ensemble,
			boolean tryLoadingFromTable) throws Exception {
		boolean cancel = GraphicsUtils.isCancelled();
		try {
			RefractionContext context = RefractionContext.getInstance();

			if (!context.isScalarEnabled())
				return;
			if (ensemble == null)
				return;
			if (!ensemble.dictionary().containsEntry(strings[16], strings[5]))
				return;
			if (!ensemble.dictionary().containsEntry(strings[19], strings[27]))
				return;

			int scalarSourceEntry = ensemble.dictionary().getEntryIndex(
					strings[16], strings[27]);
			int scalarReceiverEntry = ensemble.dictionary().getEntryIndex(
					strings[19], strings[27]);
			int traceElevationScalarEntry = -9999;
			if (ensemble.dictionary()
					.containsEntry(strings[8], strings[17]))
				traceElevationScalarEntry = ensemble.dictionary().getEntryIndex(
						strings[8], strings[1]);
			int scalarApplied = ensemble.dictionary().addEntry(strings[8],
					strings[27], DataType.Float);

			if (tryLoadingFromTable) {
				Table_Abstract sourceTable = context.shotTable();
				HashMap_Integer sourceMap = context.shotIndexMap();
				int idEntry = ensemble.dictionary().getEntryIndex(strings[16],
						strings[15]);
				int column = sourceTable.column_indexOfColumn(strings[27]);
				Table_Abstract receiverTable = context.receiverTable();
				HashMap_Integer receiverMap = context.receiverIndexMap();
				int didEntry = ensemble.dictionary().getEntryIndex(strings[19],
						strings[0]);
				int dcolumn = receiverTable.column_indexOfColumn(strings[27]);

				for (int i = 0; i < ensemble.traceCount(); i++) {
					EnsembleTrace trace = ensemble.trace(i);
					int id = trace.header().getInt(idEntry);
					int did = trace.header().getInt(didEntry);
					if (cancel)
						return;

					if (sourceMap.containsKey(id)
							&& receiverMap.containsKey(did)) {
						int dr = sourceMap.get(id);
						int r = receiverMap.get(did);

						double value = sourceTable.getDouble(dr, column);
						trace.header().putDouble(scalarSourceEntry, value);

						value = receiverTable.getDouble(r, dcolumn);
						trace.header().putDouble(scalarReceiverEntry, value);
					}
				}
			}

			for (int i = 0; i < ensemble.traceCount(); i++) {
				if (cancel)
					return;
				EnsembleTrace trace = ensemble.trace(i);

				int scale = 1;
				if (traceElevationScalarEntry >= 0
						&& Tools_Ensemble.getFlag(trace,
								traceElevationScalarEntry, 1))
					scale = -1;

				int scalarSource = trace.header().getInt(scalarSourceEntry);
				int scalarReceiver = trace.header()
						.getInt(scalarReceiverEntry);

				double ScalingFactor = scale * scalarSource * scalarReceiver;
				if (ScalingFactor > 0)
					trace.data().setPolarity(1);
				else
					trace.data().setPolarity(-1);

				trace.header().putDouble(scalarApplied, ScalingFactor);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
}
