package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.Tomography.VNS.VnsTomographyData;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ApplicationFrames.AppFrameComponent;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeBase;

public class ElevationUpdater extends DelayTimeBase implements AppFrameComponent {
	@Override
	public String getTitle() {
		return labels[6];
	}

	@Override
	public String getDescription() {
		return labels[4];
	}

	@Override
	public String getUnits() {
		return labels[3];
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	public ElevationUpdater() {
		super(4000);
	}

	@Override
	public void updateShotValues() {

		try {
			if (ensemble.traceCount() < 1)
				return;

			RefractionContext context = RefractionContext.singleton();
			VnsTomographyData vnsData = context.vnsData();

			if (vnsData == null)
				return;

			HashMap_Integers<VnsTomographyData.Station> v = vnsData.shotStations;

			Table_Abstract shotTable = context.shotTable();

			EnsembleHeaderDictionary dic = ensemble.dictionary();

			int headerId = dic.getEntryIndex(labels[9], labels[8]);

			HashMap_Integer shotMap = context.shotIndexMap();

			int colId = shotTable.column_indexOfColumn(labels[2]);

			for (int i = 0; i < ensemble.traceCount(); i++) {
				EnsembleTrace tr = ensemble.trace(i);

				int shotId = tr.id;

				int rowId = shotMap.get(shotId);

				double val = tr.header().getDouble(headerId);

				if (!(val > -3000.0 && val < 3000.0))
					continue;

				shotTable.putDouble(rowId, colId, val);

				changeLog().record(labels[10], labels[2], tr.id, val);
			}

			vnsData.shotsChanged();

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void updateReceiverValues() {

		try {
			if (ensemble.traceCount() < 1)
				return;

			RefractionContext context = RefractionContext.singleton();
			VnsTomographyData vnsData = context.vnsData();

			if (vnsData == null)
				return;

			HashMap_Integers<VnsTomographyData.Station> v = vnsData.receiverStations;

			Table_Abstract receiverTable = context.receiverTable();

			EnsembleHeaderDictionary dic = ensemble.dictionary();

			int headerId = dic.getEntryIndex(labels[0], labels[5]);

			HashMap_Integer receiverMap = context.receiverIndexMap();

			int colId = receiverTable.column_indexOfColumn(labels[7]);

			for (int i = 0; i < ensemble.traceCount(); i++) {
				EnsembleTrace tr = ensemble.trace(i);

				int recId = tr.id;

				int rowId = receiverMap.get(recId);

				double val = tr.header().getDouble(headerId);

				if (!(val > -3000.0 && val < 3000.0))
					continue;

				receiverTable.putDouble(rowId, colId, val);

				changeLog().record(labels[1], labels[2], tr.id, val);
			}

			vnsData.receiversChanged();

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	private static final String[] labels;

	// Decodes the packed string table.
	static {
		String[] decoded = new String[11];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = '\u0005';
		int position = -1;
		int seed = 126;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				switch (j % 7) {
					case 0:
						key = 92;
						break;
					case 1:
						key = 39;
						break;
					case 2:
						key = 47;
						break;
					case 3:
						key = 101;
						break;
					case 4:
						key = 83;
						break;
					case 5:
						key = 19;
						break;
					default:
						key = 57;
						break;
				}
				chars[j] = (char) (chars[j] ^ (seed ^ key));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (lastPart)
				break;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0005';
			position = -1;
			seed = 34;
			lastPart = true;
		}
		labels = decoded;
	}
}
