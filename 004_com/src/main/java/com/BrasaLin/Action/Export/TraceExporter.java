/*
 * Writes a plain-text export of the current refraction context: one line per source and per
 * receiver, then one line per trace whose offset is positive and whose two endpoints both passed
 * the area filter. runAction drives the sequence, calling writeTable for the shot table and then
 * the receiver table. Each call records the rows it keeps in selectedShots or selectedReceivers,
 * and the trace loop reads those maps, so the tables must be written first. applyDelayCorrection
 * separately stores a modelled first-break time in each trace header of an ensemble, using two
 * delay-time curves built from the offset and datum fields. Labels, column names and record
 * prefixes come from the static strings table.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCurve;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonSet;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TraceExporter extends AbstractAction {
	/**
	 * When true and range is set, writeTable keeps only rows whose x and y lie inside the polygon
	 * set.
	 */
	public boolean filtering = false;
	public PolygonSet range = null;
	public String outputPath;
	public boolean enabled2 = false;
	/**
	 * In applyDelayCorrection these serve as the three layer velocities of both delay curves and
	 * as divisors of the trace offset, not as offsets.
	 */
	public double nearOffset = 3000, midOffset = 6000, farOffset = 8000;
	/**
	 * In applyDelayCorrection the first layer thickness is header depth minus datum and the second
	 * is datum minus topLimit, which is 600 with the defaults.
	 */
	public double datum = 0, topLimit = -600;
	protected DelayTimeCurve sourceDelay = new DelayTimeCurve();
	protected DelayTimeCurve receiverDelay = new DelayTimeCurve();

	public TraceExporter() {
		super();
		RefractionContext[] refractions = ShotTableExporter.refractionContexts();
		this.reportEnabled = true;
		this.name = strings[25];
		this.dirty = false;
		this.limit = 512;
		if (refractions == null)
			RefractionContext.setActive(!RefractionContext.isActive());
	}

	@Override
	protected void onReadComplete() {
	}

	/**
	 * Each key is the primary meta value of a row kept by writeTable, mapped to its row index;
	 * runAction checks trace endpoints against these keys.
	 */
	HashMap_Integer selectedShots = new HashMap_Integer();
	HashMap_Integer selectedReceivers = new HashMap_Integer();

	/**
	 * For each trace, takes the smallest of a direct arrival and two refracted arrivals and stores
	 * it in the header's delay time column. An exception is passed to ExceptionMonitor and ends
	 * processing of the remaining traces.
	 */
	protected void applyDelayCorrection(Ensemble e) {
		RefractionContext[] is = ShotTableExporter.refractionContexts();
		try {
			this.sourceDelay.layerCount = 2;
			this.sourceDelay.velocities[0] = this.nearOffset;
			this.sourceDelay.velocities[1] = this.midOffset;
			this.sourceDelay.velocities[2] = this.farOffset;

			this.receiverDelay.layerCount = 2;
			this.receiverDelay.velocities[0] = this.nearOffset;
			this.receiverDelay.velocities[1] = this.midOffset;
			this.receiverDelay.velocities[2] = this.farOffset;

			e.dictionary().getEntryIndex(strings[5], strings[12]);
			int receiverDelayColIdx = e.dictionary().getEntryIndex(strings[4],
					strings[15]);
			e.dictionary().getEntryIndex(strings[13], strings[30]);
			int sourceDatumDepthColIdx = e.dictionary().getEntryIndex(
					strings[0], strings[17]);
			int delayTimeColIdx = e.dictionary().getEntryIndex(strings[9],
					strings[11]);
			int offsetColIdx = e.dictionary().getEntryIndex(strings[6],
					strings[19]);
			int i = 0;
			while (i < e.traceCount()) {
				Column_Abstract h = e.trace(i).header();
				float offset = (float) h.getDouble(offsetColIdx);

				// With the default datum 0 and topLimit -600, a source depth of 50 gives layer
				// thicknesses 50 and 600.
				this.sourceDelay.thicknesses[0] = h.getDouble(sourceDatumDepthColIdx)
						- this.datum;
				this.sourceDelay.thicknesses[1] = this.datum - this.topLimit;
				float sourceNear = (float) this.sourceDelay.delayTime(1);
				float sourceFar = (float) this.sourceDelay.delayTime(2);

				this.receiverDelay.thicknesses[0] = h.getDouble(receiverDelayColIdx)
						- this.datum;
				this.receiverDelay.thicknesses[1] = this.datum - this.topLimit;
				float receiverNear = (float) this.receiverDelay.delayTime(1);
				float receiverFar = (float) this.receiverDelay.delayTime(2);
				// The direct arrival is 1000 times offset over the first velocity, so an offset of
				// 3000 with the default 3000 gives 1000.
				float fb = 1000.0F * offset / (float) this.nearOffset;
				// Each refracted arrival adds the source and receiver delays to the slowness term.
				// For an offset of 3000, the second velocity gives 500 plus those delays, which
				// replaces 1000 when the delays total less than 500.
				fb = Math.min(fb, 1000.0F * offset / (float) this.midOffset
						+ sourceNear + receiverNear);
				fb = Math.min(fb, 1000.0F * offset / (float) this.farOffset
						+ sourceFar + receiverFar);

				// apply fb
				h.putFloat(delayTimeColIdx, fb);
				i++;
				if (is == null)
					return;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Filled once by the static block and read by index throughout the class.
	 */
	private static final String[] strings;
	static {
		String[] decoded = new String[32];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int chunkLength = 4;
		int position = -1;
		// Each character is XORed with key XOR a mask chosen by its index modulo 7; the first
		// block uses key 82.
		int key = 82;
		boolean lastPart = false;
		while (true) {
			position++;
			String chunk = data.substring(position, position + chunkLength);
			char[] chars = chunk.toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 71;
					break;
				case 1:
					mask = 19;
					break;
				case 2:
					mask = 19;
					break;
				case 3:
					mask = 121;
					break;
				case 4:
					mask = 96;
					break;
				case 5:
					mask = 80;
					break;
				default:
					mask = 90;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			// After each chunk, the character at the next position gives the length of the
			// following chunk.
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			// When the first block is used up, a second block is read once with chunk length 6 and
			// key 44, and then the loop stops.
			if (lastPart)
				break;
			// second block of encoded strings uses another chunk length and key
			data = "";
			dataLength = "".length();
			chunkLength = 6;
			position = -1;
			key = 44;
			lastPart = true;
		}
		strings = decoded;
	}

	/**
	 * Writes one line per row that passes the area filter and records that row in selection under
	 * its primary meta value. Exceptions go to ExceptionMonitor and end the remaining rows.
	 */
	protected void writeTable(BufferedWriter out, Table_Abstract table,
			String tableName, String primMetaColumn, HashMap_Integer selection) {
		RefractionContext[] is = ShotTableExporter.refractionContexts();
		try {
			int primMetaCol = table.column_indexOfColumn(primMetaColumn);
			table.column_indexOfColumn(strings[30]);
			int xCol = table.column_indexOfColumn(strings[27]);
			int yCol = table.column_indexOfColumn(strings[26]);
			int elevationCol = table.column_indexOfColumn(strings[17]);

			int intCol1 = table.column_indexOfColumn(strings[1]);
			int intCol2 = table.column_indexOfColumn(strings[8]);
			int intCol3 = table.column_indexOfColumn(strings[14]);
			// -9999 marks an optional column as absent, so the row gets a fixed string from the
			// table in place of a column value.
			int stringCol1 = -9999;
			int stringCol2 = -9999;
			if (table.column_exists(strings[22])) {
				stringCol1 = table.column_indexOfColumn(strings[31]);
			}
			if (table.column_exists(strings[21])) {
				stringCol2 = table.column_indexOfColumn(strings[10]);
			}
			int r = 0;
			while (r < table.row_count()) {
				int primMeta = table.getInt(r, primMetaCol);
				int intValue1 = table.getInt(r, intCol1);
				int intValue2 = table.getInt(r, intCol2);
				int intValue3 = table.getInt(r, intCol3);
				double x = table.getDouble(r, xCol);
				double y = table.getDouble(r, yCol);
				boolean inside = true;
				if (is == null)
					break;
				if (this.range != null && this.filtering)
					inside = this.range.contains(x, y);
				if (inside) {
					selection.put(primMeta, r);
					// The table name is written with no separator and so acts as the record
					// prefix; each later field is followed by a space.
					out.write(tableName);
					out.write(Integer.toString(primMeta) + " ");
					out.write(Integer.toString(intValue1) + " ");
					out.write(Integer.toString(intValue2) + " ");
					out.write(Integer.toString(intValue3) + " ");
					out.write(table.getString(r, xCol) + " ");
					out.write(table.getString(r, yCol) + " ");
					out.write(table.getString(r, elevationCol) + " ");
					if (stringCol1 >= 0)
						out.write(table.getString(r, stringCol1)
								+ " ");
					else
						out.write(strings[28]);

					if (stringCol2 >= 0)
						out.write(table.getString(r, stringCol2)
								+ " ");
					else
						out.write(strings[20]);
					out.newLine();
				}
				r++;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public boolean runAction(IProgressMonitor progmon) {
		RefractionContext[] is = ShotTableExporter.refractionContexts();
		try {
			RefractionContext c = RefractionContext.current();
			// FileWriter creates the file at outputPath, or truncates it if it already exists.
			BufferedWriter out = new BufferedWriter(
					new FileWriter(this.outputPath));

			Table_Abstract sources = c.shotTable();
			this.writeTable(out, sources, strings[2], strings[3],
					this.selectedShots);

			Table_Abstract receivers = c.receiverTable();
			this.writeTable(out, receivers, strings[29], strings[24],
					this.selectedReceivers);

			ITraceTable traces = c.traceData().traceTable();
			int traceSourceCol = traces.column_indexOfColumn(strings[18]);
			int traceReceiverCol = traces.column_indexOfColumn(strings[7]);
			int traceOffsetCol = traces.column_indexOfColumn(strings[16]);
			long sr = 0L;
			while (sr < traces.rowCount()) {
				int sourcePrimMeta = traces.getInt(sr, traceSourceCol);
				int receiverPrimMeta = traces.getInt(sr, traceReceiverCol);
				float offset = traces.getFloat(sr, traceOffsetCol);
				// j is the sign of the offset, and only traces with a positive offset are written.
				int j = offset > 0 ? 1 : (offset == 0 ? 0 : -1);
				if (is == null)
					return ((j & 1) != 0);
				if (j > 0 && this.selectedShots.containsKey(sourcePrimMeta)
						&& this.selectedReceivers
								.containsKey(receiverPrimMeta)) {
					out.write(strings[23]);
					out.write(Integer.toString(sourcePrimMeta)
							+ " ");
					out.write(Integer.toString(receiverPrimMeta)
							+ " ");
					out.write(Float.toString(offset));
					out.newLine();
				}
				// Progress is reported on rows 0, 20000, 40000 and so on, as a percentage of the
				// trace row count.
				if (sr % 20000 == 0)
					progmon.setPercentDone(100.0 * sr
							/ traces.rowCount());
				sr++;
			}
			out.close();
			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			this.failureReason = ex.getMessage();
			this.failed = true;
			return false;
		}
	}
}
