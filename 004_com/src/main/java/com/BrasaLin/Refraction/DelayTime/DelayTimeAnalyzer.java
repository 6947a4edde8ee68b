/*
 * Computes delay-time refraction statistics for an ensemble of traces and writes them back into
 * the shared model held by RefractionContext. computePickErrors stores, per trace, the absolute
 * difference between a shift-corrected pick and a time predicted from offset, average layer
 * velocity and two delay terms. The two adjust methods use that same prediction to build robust
 * per-layer weighted means and write them into every trace header, and into the receiver or shot
 * table when commit is true. swapColumns reorders slots of the data layout after user confirmation
 * and copies the per-slot table columns to match. Message text and header keys come from the
 * strings table built once in the static initializer, and every public method reports exceptions
 * to ExceptionMonitor instead of throwing.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.Refraction.RefractionContext;

import javax.swing.JOptionPane;

/**
 * Helper class for DelayTimeModel designed to compute some statistics
 * regarding pick errors.
 */
public class DelayTimeAnalyzer {

	/**
	 * Lazily created shared instance; the static initializer also sets it to null once the string
	 * table is built.
	 */
	protected static DelayTimeAnalyzer instance;

	protected DelayTimeAnalyzer() {

	}

	/**
	 * Creates the instance on the first call and returns the same object afterwards; returns null
	 * only if construction throws, after reporting the exception.
	 */
	public static DelayTimeAnalyzer getInstance() {
		try {
			if (instance == null) {
				instance = new DelayTimeAnalyzer();
			}
			return instance;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	/**
	 * Slots i and j are 1-based and must lie in 1..count of the data layout; out-of-range or equal
	 * slots return silently, and nothing changes unless the user answers Yes in the confirmation
	 * dialog.
	 */
	public void swapColumns(int i, int j) {
		try {

			RefractionContext context = RefractionContext.getInstance();
			DelayTimeModel model = context.getDelayTimeModel();
			DataLayout layout = model.getDataLayout();
			int count = layout.getCount();

			if (j < 1 || j > count)
				return;
			if (i < 1 || i > count)
				return;
			if (j == i)
				return;

			String message = String.format(strings[0], Integer.valueOf(j),
					Integer.valueOf(i));
			message += strings[14];
			int answer = JOptionPane.showConfirmDialog(null, message, strings[1],
					JOptionPane.YES_NO_OPTION);
			if (answer != JOptionPane.YES_OPTION)
				return;

			// True when i is the highest slot; only in that case are the six column names of slot
			// i logged to the notifier below.
			boolean viewing_last = (i == count);

			// First swap data layout

			layout.swap(i, j);
			model.refresh();

			// Second update model

			copyColumn(Pecos.getColNameDT(i), Pecos.getColNameDT(j));

			// Each of the six per-slot column names for i is copied onto the matching name for j;
			// copyColumn handles the receiver and shot tables separately.
			copyColumn(Pecos.getColNameDtAnisAz(i), Pecos.getColNameDtAnisAz(j));
			copyColumn(Pecos.getColNameDtAnisMag(i), Pecos.getColNameDtAnisMag(j));

			copyColumn(Pecos.getColNameElev(i), Pecos.getColNameElev(j));
			copyColumn(Pecos.getColNameError(i), Pecos.getColNameError(j));

			copyColumn(Pecos.getColNameVel(i), Pecos.getColNameVel(j));

			// Third report the columns of the last slot

			if (viewing_last) {
				// The same six column names of slot i are logged twice, once under each of two
				// table labels from the string table.
				context.getNotifier().logColumnChange(strings[19],
						Pecos.getColNameDT(i));
				context.getNotifier().logColumnChange(strings[19],
						Pecos.getColNameDtAnisAz(i));
				context.getNotifier().logColumnChange(strings[19],
						Pecos.getColNameDtAnisMag(i));
				context.getNotifier().logColumnChange(strings[19],
						Pecos.getColNameElev(i));
				context.getNotifier().logColumnChange(strings[19],
						Pecos.getColNameError(i));
				context.getNotifier().logColumnChange(strings[19],
						Pecos.getColNameVel(i));

				context.getNotifier().logColumnChange(strings[23],
						Pecos.getColNameDT(i));
				context.getNotifier().logColumnChange(strings[23],
						Pecos.getColNameDtAnisAz(i));
				context.getNotifier().logColumnChange(strings[23],
						Pecos.getColNameDtAnisMag(i));
				context.getNotifier().logColumnChange(strings[23],
						Pecos.getColNameElev(i));
				context.getNotifier().logColumnChange(strings[23],
						Pecos.getColNameError(i));
				context.getNotifier().logColumnChange(strings[23],
						Pecos.getColNameVel(i));
			}

			// Display refresh and the ColumnsModified broadcast run after every copy, so listeners
			// see the final column contents.
			context.refreshDisplay();
			Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Copies double values from column from into column to, in the receiver table and
	 * independently in the shot table; a table lacking the source column is skipped, and each copy
	 * is logged against its own table.
	 */
	protected void copyColumn(String from, String to) {
		try {

			System.out.println(strings[4] + from + strings[9] + to);

			RefractionContext context = RefractionContext.getInstance();

			if (context.receiverTable().column_exists(from)) {
				context.receiverTable().column_copy_double(from, to);
				context.getNotifier().logTableColumn(context.receiverTable(), to);
			}

			if (context.shotTable().column_exists(from)) {
				context.shotTable().column_copy_double(from, to);
				context.getNotifier().logTableColumn(context.shotTable(), to);
			}

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Fills each trace's pick-error record; does nothing when ensemble is null or the layout has
	 * no slots.
	 */
	public void computePickErrors(Ensemble ensemble) {
		try {

			RefractionContext context = RefractionContext.getInstance();
			DelayTimeModel model = context.getDelayTimeModel();

			if (ensemble == null)
				return;

			int tc = ensemble.traceCount();

			double sx;
			double sy;
			double ex;
			double ey;
			double dx;
			double dy;
			float dist;

			float vg;
			float va;
			float vel;
			float tmp;
			float ttime;

			float elev_rcv;
			float elev_src;

			float rcv_shift;
			float src_shift;

			float pick_time;
			float calc_time;

			EnsembleTrace.DelayTimePickError pe;

			if (model.getDataLayout().getCount() < 1)
				return;

			// Each prep call runs before the dictionary lookup of the shift entry that follows it,
			// so that entry index is resolved after preparation.
			ReceiverPrep.getInstance().prepare(ensemble);
			int RCV_SR = ensemble.dictionary().getEntryIndex(strings[15],
					strings[20]);

			ShotPrep.getInstance().prepare(ensemble);
			int SHT_SR = ensemble.dictionary().getEntryIndex(strings[18],
					strings[3]);

			int RCV_ID = ensemble.dictionary().getEntryIndex(strings[21],
					strings[2]);
			int PCK_TM = ensemble.dictionary().getEntryIndex(strings[21],
					strings[10]);

			int SHT_LX = ensemble.dictionary().getEntryIndex(strings[23],
					strings[16]);
			int SHT_LY = ensemble.dictionary().getEntryIndex(strings[23],
					strings[25]);

			int REC_LX = ensemble.dictionary().getEntryIndex(strings[5],
					strings[7]);
			int REC_LY = ensemble.dictionary().getEntryIndex(strings[19],
					strings[24]);

			// Must run before the loop, which reads the velocity and delay column index arrays by
			// layer.
			ensemble.prepDelayTimeAnalysisIndices();

			for (int i = 0; i < tc; i++) {

				EnsembleTrace trace = ensemble.trace(i);
				Column_Abstract header = trace.header();
				pe = trace.delayTimePickErrorData();

				// Layer and the -9999 sentinel are written before any check, so a trace rejected
				// below still carries error -9999 and only used traces get a non-negative value.
				pe.layer = header.getInt(RCV_ID);
				pe.error = -9999;
				pick_time = header.getFloat(PCK_TM);

				if (pe.layer < 1)
					continue;
				// The negated comparison rejects a NaN pick along with picks of 0.1 or less.
				if (!(pick_time > 0.1f))
					continue;

				if (ensemble.trace(i).excluded == true)
					continue;

				sx = header.getDouble(SHT_LX);
				sy = header.getDouble(SHT_LY);
				ex = header.getDouble(REC_LX);
				ey = header.getDouble(REC_LY);

				dx = ex - sx;
				dy = ey - sy;
				// The 1e-40 term keeps the square root argument positive when source and receiver
				// coincide.
				dist = (float) (Math.sqrt((dx * dx) + (dy * dy) + 1.0e-40));

				vg = header.getFloat(ensemble.firstVelocityColumns[pe.layer]);
				va = header.getFloat(ensemble.secondVelocityColumns[pe.layer]);

				// Average of the two velocity columns for this layer; e.g. 1800 and 2200 give
				// 2000, and an offset of 500 then gives ttime = 1000 * 500 / 2000 = 250.
				vel = 0.5f * (vg + va); // <-- vel
				ttime = 1000 * dist / vel;

				elev_rcv = (float) header.getDouble(ensemble.shotDelayColumns[pe.layer]);
				elev_src = (float) header.getDouble(ensemble.receiverDelayColumns[pe.layer]);

				rcv_shift = header.getFloat(RCV_SR);
				src_shift = header.getFloat(SHT_SR);

				// Both shifts correct the observed pick while both delay terms extend the
				// prediction; e.g. pick 120 with shifts 5 and 3 gives 128, ttime 100 with delays
				// 10 and 12 gives 122, so the stored error is 6.
				pick_time = pick_time + src_shift + rcv_shift;
				calc_time = ttime + elev_rcv + elev_src;

				tmp = pick_time - calc_time;
				pe.error = Math.abs(tmp);

			} // loop traces

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * For a receiver ensemble, estimates one delay per layer from all usable traces and writes it,
	 * with the mean weighted error, into every trace header, and with commit also into that
	 * receiver's table row. Returns true when at least one layer had enough weight; false on null
	 * input, an empty layout, a non-receiver ensemble or any exception.
	 */
	public boolean adjustReceiverDelays(Ensemble ensemble, boolean commit) {
		try {

			RefractionContext context = RefractionContext.getInstance();
			DelayTimeModel model = context.getDelayTimeModel();

			if (ensemble == null)
				return false;

			int receiver_id = 0;
			int layer;

			int tc = ensemble.traceCount();

			double sx;
			double sy;
			double ex;
			double ey;
			double dx;
			double dy;
			float dist;
			double smd;
			float vg;
			float va;
			float vel;
			float tmp;
			float tmp2;
			float ttime;

			float elev_rcv;
			float elev_src;

			float src_shift;
			float rcv_shift;

			float pick_time;

			float calc_time;

			double adjustment_weight;
			double adjusted_rcv_delay;
			double fpe;

			if (model.getDataLayout().getCount() < 1)
				return false;

			// A result below 1 means the ensemble is not a receiver gather; otherwise it is the
			// receiver id used to find the table row on commit.
			receiver_id = Tools_Ensemble.isReceiverEnsemble(ensemble);
			if (receiver_id < 1)
				return false;

			// Accumulators are instance arrays reset on every call; weights start at 1e-40 so the
			// later divisions never divide by zero. Layer values must stay below the array length
			// of 10, otherwise indexing throws and the method returns false.
			for (int i = 0; i < weightedMisfit.length; i++) {

				weightedError[i] = 0.0;
				weightedMisfit[i] = 0.0;
				weights[i] = 1e-40;

			} // loop stats

			ReceiverPrep.getInstance().prepare(ensemble);
			int RCV_SR = ensemble.dictionary().getEntryIndex(strings[21],
					strings[12]);

			ShotPrep.getInstance().prepare(ensemble);
			int SHT_SR = ensemble.dictionary().getEntryIndex(strings[23],
					strings[6]);

			int REC_ID = ensemble.dictionary().getEntryIndex(strings[21],
					strings[13]);
			int PCK_TM = ensemble.dictionary().getEntryIndex(strings[21],
					strings[22]);

			int SHT_LX = ensemble.dictionary().getEntryIndex(strings[23],
					strings[7]);
			int SHT_LY = ensemble.dictionary().getEntryIndex(strings[23],
					strings[24]);
			int REC_LX = ensemble.dictionary().getEntryIndex(strings[19],
					strings[7]);
			int REC_LY = ensemble.dictionary().getEntryIndex(strings[19],
					strings[24]);

			ensemble.prepDelayTimeAnalysisIndices();

			for (int i = 0; i < tc; i++) {
				Column_Abstract header = ensemble.trace(i).header();

				layer = header.getInt(REC_ID);
				pick_time = header.getFloat(PCK_TM);

				if (layer < 1)
					continue;
				if (!(pick_time > 0.1f))
					continue;

				if (ensemble.trace(i).excluded == true)
					continue;

				sx = header.getDouble(SHT_LX);
				sy = header.getDouble(SHT_LY);
				ex = header.getDouble(REC_LX);
				ey = header.getDouble(REC_LY);

				dx = ex - sx;
				dy = ey - sy;
				dist = (float) (Math.sqrt((dx * dx) + (dy * dy) + 1.0e-40));

				vg = header.getFloat(ensemble.firstVelocityColumns[layer]);
				va = header.getFloat(ensemble.secondVelocityColumns[layer]);

				vel = 0.5f * (vg + va); // <-- vel
				ttime = 1000 * dist / vel;

				elev_rcv = (float) header.getDouble(ensemble.shotDelayColumns[layer]);
				elev_src = (float) header.getDouble(ensemble.receiverDelayColumns[layer]);

				src_shift = header.getFloat(SHT_SR);
				rcv_shift = header.getFloat(RCV_SR);

				pick_time = pick_time + src_shift + rcv_shift;
				calc_time = ttime + elev_rcv + elev_src;

				tmp = pick_time - calc_time;
				// Robust weight 1/(1+(r/20)^2) of the residual r: r = 0 weighs 1, r = 20 weighs
				// 0.5, r = 60 weighs 0.1, so outlying picks barely move the sums.
				tmp2 = Math.abs(tmp) / 20.0f;
				smd = 1.0 / (1.0 + (tmp2 * tmp2));
				// The misfit is the corrected pick minus travel time and the other delay term,
				// floored at zero so the estimated delay is never negative.
				tmp2 = pick_time - ttime - elev_rcv;

				if (tmp2 < 0.0f)
					tmp2 = 0.0f;

				weightedError[layer] += Math.abs(tmp) * smd;
				weightedMisfit[layer] += tmp2 * smd;
				weights[layer] += smd;

			} // loop traces

			boolean adjusted_anything = false;

			for (int i = 0; i < weightedMisfit.length; i++) {

				// A layer needs a total weight above 0.5; e.g. one trace with residual 0 (weight
				// 1) qualifies, while a single trace with residual 40 (weight 0.2) does not.
				if (!(weights[i] > 0.5))
					continue;
				adjusted_anything = true;

				// The weighted mean of the clamped misfits becomes the new delay, and fpe is the
				// weighted mean absolute residual.
				adjustment_weight = weightedMisfit[i] / weights[i];
				adjusted_rcv_delay = adjustment_weight;

				fpe = weightedError[i] / weights[i];

				int error_index = ensemble.dictionary().getEntryIndex(strings[19],
						Pecos.getColNameError(i));

				// Writes to every trace header, including excluded and unusable traces, so the
				// whole gather carries the same per-layer values.
				header_loop: for (int h = 0; h < tc; h++) {
					ensemble.trace(h).header().putDouble(ensemble.receiverDelayColumns[i],
							adjusted_rcv_delay);
					ensemble.trace(h).header().putDouble(error_index, fpe);
				} // loop headers

				// Commit writes delay and error into the receiver table row found through the
				// context's receiver index map and logs each write; without commit only headers
				// change.
				if (commit == true) {
					String col_name = Pecos.getColNameDT(i);
					int row_index = context.getReceiverIndexMap().get(receiver_id);
					int col_index = context.receiverTable().column_indexOfColumn(
							col_name);
					context.receiverTable().putDouble(row_index, col_index,
							adjusted_rcv_delay);
					String message = String.format(strings[8], col_name,
							Double.valueOf(adjusted_rcv_delay),
							Integer.valueOf(receiver_id));
					context.getNotifier().log(message);

					col_name = Pecos.getColNameError(i);
					col_index = context.receiverTable().column_indexOfColumn(col_name);
					context.receiverTable().putDouble(row_index, col_index, fpe);
					message = String
							.format(strings[17], col_name, Double.valueOf(fpe),
									Integer.valueOf(receiver_id));
					context.getNotifier().log(message);
				}

			} // loop misfitting

			return (adjusted_anything);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}

	}

	/**
	 * Same procedure as adjustReceiverDelays for a shot ensemble, with results going to
	 * shotDelayColumns, the shot table and the shot index map.
	 */
	public boolean adjustShotDelays(Ensemble ensemble, boolean commit) {
		try {

			RefractionContext context = RefractionContext.getInstance();
			DelayTimeModel model = context.getDelayTimeModel();

			if (ensemble == null)
				return false;

			int shot_id = 0;
			int layer;

			int tc = ensemble.traceCount();

			double sx;
			double sy;
			double ex;
			double ey;
			double dx;
			double dy;
			float dist;
			double smd;
			float vg;
			float va;
			float vel;
			float tmp;
			float tmp2;
			float ttime;

			float elev_rcv;
			float elev_src;

			float src_shift;
			float rcv_shift;

			float pick_time;

			float calc_time;

			double adjustment_weight;
			double suggested_shot_adjustment;
			double fpe;

			if (model.getDataLayout().getCount() < 1)
				return false;

			shot_id = Tools_Ensemble.isShotEnsemble(ensemble);
			if (shot_id < 1)
				return false;

			for (int i = 0; i < weightedMisfit.length; i++) {

				weightedError[i] = 0.0;
				weightedMisfit[i] = 0.0;
				weights[i] = 1e-40;

			} // loop stats

			ReceiverPrep.getInstance().prepare(ensemble);
			int RCV_SR = ensemble.dictionary().getEntryIndex(strings[21],
					strings[12]);

			ShotPrep.getInstance().prepare(ensemble);
			int SHT_SR = ensemble.dictionary().getEntryIndex(strings[23],
					strings[6]);

			int REC_ID = ensemble.dictionary().getEntryIndex(strings[21],
					strings[13]);
			int PCK_TM = ensemble.dictionary().getEntryIndex(strings[21],
					strings[22]);

			int SHT_LX = ensemble.dictionary().getEntryIndex(strings[23],
					strings[7]);
			int SHT_LY = ensemble.dictionary().getEntryIndex(strings[23],
					strings[24]);
			int REC_LX = ensemble.dictionary().getEntryIndex(strings[19],
					strings[7]);
			int REC_LY = ensemble.dictionary().getEntryIndex(strings[19],
					strings[24]);

			ensemble.prepDelayTimeAnalysisIndices();

			for (int i = 0; i < tc; i++) {
				Column_Abstract header = ensemble.trace(i).header();

				layer = header.getInt(REC_ID);
				pick_time = header.getFloat(PCK_TM);

				if (layer < 1)
					continue;
				if (!(pick_time > 0.1f))
					continue;

				if (ensemble.trace(i).excluded == true)
					continue;

				sx = header.getDouble(SHT_LX);
				sy = header.getDouble(SHT_LY);
				ex = header.getDouble(REC_LX);
				ey = header.getDouble(REC_LY);

				dx = ex - sx;
				dy = ey - sy;
				dist = (float) (Math.sqrt((dx * dx) + (dy * dy) + 1.0e-40));

				vg = header.getFloat(ensemble.firstVelocityColumns[layer]);
				va = header.getFloat(ensemble.secondVelocityColumns[layer]);

				vel = 0.5f * (vg + va); // <-- vel
				ttime = 1000 * dist / vel;

				elev_rcv = (float) header.getDouble(ensemble.shotDelayColumns[layer]);
				elev_src = (float) header.getDouble(ensemble.receiverDelayColumns[layer]);

				src_shift = header.getFloat(SHT_SR);
				rcv_shift = header.getFloat(RCV_SR);

				pick_time = pick_time + src_shift + rcv_shift;
				calc_time = ttime + elev_rcv + elev_src;

				tmp = pick_time - calc_time;
				// Scale 60 instead of 20, so the weight falls off more slowly: a residual of 60
				// weighs 0.5 here.
				tmp2 = Math.abs(tmp) / 60.0f;
				smd = 1.0 / (1.0 + (tmp2 * tmp2));
				// Here elev_src rather than elev_rcv is removed before clamping at zero.
				tmp2 = pick_time - ttime - elev_src;

				if (tmp2 < 0.0f)
					tmp2 = 0.0f;

				weightedError[layer] += Math.abs(tmp) * smd;
				weightedMisfit[layer] += tmp2 * smd;
				weights[layer] += smd;

			} // loop traces

			boolean adjusted_anything = false;

			for (int i = 0; i < weightedMisfit.length; i++) {

				if (!(weights[i] > 0.5))
					continue;
				adjusted_anything = true;

				adjustment_weight = weightedMisfit[i] / weights[i];
				suggested_shot_adjustment = adjustment_weight;

				fpe = weightedError[i] / weights[i];

				int error_index = ensemble.dictionary().getEntryIndex(strings[23],
						Pecos.getColNameError(i));

				header_loop: for (int h = 0; h < tc; h++) {
					ensemble.trace(h).header().putDouble(ensemble.shotDelayColumns[i],
							suggested_shot_adjustment);
					ensemble.trace(h).header().putDouble(error_index, fpe);
				} // loop headers

				if (commit == true) {
					String col_name = Pecos.getColNameDT(i);
					int row_index = context.getShotIndexMap().get(shot_id);
					int col_index = context.shotTable().column_indexOfColumn(col_name);
					context.shotTable().putDouble(row_index, col_index,
							suggested_shot_adjustment);
					String message = String.format(strings[26], col_name,
							Double.valueOf(suggested_shot_adjustment),
							Integer.valueOf(shot_id));
					context.getNotifier().log(message);

					col_name = Pecos.getColNameError(i);
					col_index = context.shotTable().column_indexOfColumn(col_name);
					context.shotTable().putDouble(row_index, col_index, fpe);
					message = String
							.format(strings[11], col_name, Double.valueOf(fpe),
									Integer.valueOf(shot_id));
					context.getNotifier().log(message);
				}

			} // loop misfitting

			return (adjusted_anything);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}

	}

	/**
	 * Per-layer sums of weighted absolute residuals, indexed by layer value and shared by both
	 * adjust methods.
	 */
	protected double[] weightedError = new double[10];
	/**
	 * Per-layer sums of weighted clamped misfits.
	 */
	protected double[] weightedMisfit = new double[10];
	/**
	 * Per-layer sums of robust weights, each seeded with 1e-40 on every call.
	 */
	protected double[] weights = new double[10];

	/**
	 * Message formats, dialog text and dictionary keys, read by fixed index throughout the class;
	 * filled once by the static initializer.
	 */
	private static final String[] strings;

	// Decodes the string table.
	static {
		// 27 slots, matching the highest index 26 used in the class.
		String[] table = new String[27];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = 'B';
		int pos = -1;
		decode: while (true) {
			int key = 63;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String decoded = new String(chars).intern();
						// Stage -1 entries are read with key 63 and stage 0 entries with key 9;
						// when the stage 0 data runs out the table is published to strings.
						switch (stage) {
							case 0:
								table[count++] = decoded;
								if ((pos += chunkLength) < dataLength) {
									chunkLength = data.charAt(pos);
									break;
								}
								strings = table;
								instance = null;
								break decode;
							default:
								table[count++] = decoded;
								if ((pos += chunkLength) < dataLength) {
									chunkLength = data.charAt(pos);
									continue decode;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\b';
								pos = -1;
								break;
						}
						key = 9;
						pos++;
						chunk = data.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 7;
							break;
						case 1:
							mask = 64;
							break;
						case 2:
							mask = 8;
							break;
						case 3:
							mask = 18;
							break;
						case 4:
							mask = 102;
							break;
						case 5:
							mask = 54;
							break;
						default:
							mask = 95;
							break;
					}
					// Each character is XORed with the current key combined with a mask chosen by
					// its position modulo 7.
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
}
