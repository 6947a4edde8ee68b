package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalc;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.Paintables.DataSeries;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class ShotExport extends ActionBase {

	public ShotExport() {
		hasProgress = true;
		name = stringTable[15];
		modifiesData = false;
		actionFlags = 512;
	}

	@Override
	protected void onReset() {
	}

	public String outputPath;
	public boolean running = false;
	public DataSeries overlay = null;
	public boolean applyCorrection = false;
	public double velocityLow = 3000;
	public double velocityMid = 6000;
	public double velocityHigh = 8000;
	public double datumTop = -100;
	public double datumBottom = -800;

	protected DelayTimeCalc timeShiftFirst = new DelayTimeCalc();
	protected DelayTimeCalc timeShiftSecond = new DelayTimeCalc();

	protected void applyCorrections(Ensemble gather) {
		try {
			timeShiftFirst.layerCount = 2;
			timeShiftFirst.velocities[0] = velocityLow;
			timeShiftFirst.velocities[1] = velocityMid;
			timeShiftFirst.velocities[2] = velocityHigh;

			timeShiftSecond.layerCount = 2;
			timeShiftSecond.velocities[0] = velocityLow;
			timeShiftSecond.velocities[1] = velocityMid;
			timeShiftSecond.velocities[2] = velocityHigh;

			gather.dictionary().getEntryIndex(stringTable[14], stringTable[22]);
			int offsetIndexH = gather.dictionary().getEntryIndex(stringTable[5], stringTable[28]);
			gather.dictionary().getEntryIndex(stringTable[9], stringTable[16]);
			int offsetIndexG = gather.dictionary().getEntryIndex(stringTable[8], stringTable[17]);
			int resultIndex = gather.dictionary().getEntryIndex(stringTable[7], stringTable[11]);
			int distanceIndex = gather.dictionary().getEntryIndex(stringTable[10], stringTable[1]);

			for (int i = 0; i < gather.traceCount(); i++) {
				Column_Abstract trace = gather.trace(i).header();

				float noValue;
				float distance = (float) trace.getDouble(distanceIndex);
				float shiftPrimaryG, shiftSecondG;
				float shiftPrimaryH, shiftSecondH;
				float meanG;

				timeShiftFirst.thicknesses[0] = trace.getDouble(offsetIndexG) - datumTop;
				timeShiftFirst.thicknesses[1] = datumTop - datumBottom;
				shiftPrimaryG = (float) timeShiftFirst.delayTime(1);
				shiftSecondG = (float) timeShiftFirst.delayTime(2);

				timeShiftSecond.thicknesses[0] = trace.getDouble(offsetIndexH) - datumTop;
				timeShiftSecond.thicknesses[1] = datumTop - datumBottom;
				shiftPrimaryH = (float) timeShiftSecond.delayTime(1);
				shiftSecondH = (float) timeShiftSecond.delayTime(2);

				// smallest of the direct time and the two refracted times
				meanG = 1000.0F * distance / (float) velocityLow;
				meanG = Math.min(meanG, 1000.0F * distance / (float) velocityMid + shiftPrimaryG + shiftPrimaryH);
				meanG = Math.min(meanG, 1000.0F * distance / (float) velocityHigh + shiftSecondG + shiftSecondH);
				noValue = meanG;

				trace.putFloat(resultIndex, noValue);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public boolean exportShots(IProgressMonitor progress) {

		try {

			parameters.string_get(stringTable[26], stringTable[10]);
			
			RefractionSession ses = RefractionSession.getInstance();

			Table_Abstract table_Shots = ses.shotTable();

			int idIndex = table_Shots.column_indexOfColumn(stringTable[6]);
			int hideIndex = table_Shots.column_indexOfColumn(stringTable[16]);
			int xIndex = table_Shots.column_indexOfColumn(stringTable[2]);
			int yIndex = table_Shots.column_indexOfColumn(stringTable[0]);
			int zIndex = table_Shots.column_indexOfColumn(stringTable[17]);
			int eIndex = -9999;
			int wIndex = -9999;

			if (table_Shots.column_exists(stringTable[25]))
				eIndex = table_Shots.column_indexOfColumn(stringTable[23]);

			if (table_Shots.column_exists(stringTable[13]))
				wIndex = table_Shots.column_indexOfColumn(stringTable[3]);

			Ensemble g = new Ensemble();

			FileWriter fw = new FileWriter(this.outputPath);
			BufferedWriter bw = new BufferedWriter(fw);

			for (int i = 0; i < table_Shots.row_count(); i++) {

				double x = table_Shots.getDouble(i, xIndex);
				double y = table_Shots.getDouble(i, yIndex);

				boolean keepGoing = true;

				if (running) {
					if (overlay != null) {
						keepGoing = overlay.contains(x, y);
					}
				}

				if (keepGoing) {
					if (!table_Shots.getBool(i, hideIndex)) {

						int rval = table_Shots.getInt(i, idIndex);

						g.clearTraces(false);
						ses.ensemble_Shot(g, rval, false);

						if (applyCorrection) {
							applyCorrections(g);
						}

						boolean writeOk = false;

						bw.write(stringTable[18]);
						bw.write(Integer.toString(rval) + " ");
						bw.write(table_Shots.getString(i, xIndex) + " ");
						bw.write(table_Shots.getString(i, yIndex) + " ");
						bw.write(table_Shots.getString(i, zIndex) + " ");

						if (eIndex >= 0) {
							bw.write(table_Shots.getString(i, eIndex) + " ");
							writeOk = true;
						}

						if (!writeOk)
							bw.write(stringTable[27]);
						writeOk = false;
						
						if (wIndex >= 0) {
							bw.write(table_Shots.getString(i, wIndex) + " ");
							writeOk = true;
						}

						if (!writeOk)
							bw.write(stringTable[20]);
						bw.newLine();

						g.dictionary().getEntryIndex(stringTable[5], stringTable[16]);
						int recIDindex = g.dictionary().getEntryIndex(stringTable[5], stringTable[12]);
						int pointXindex = g.dictionary().getEntryIndex(stringTable[5], stringTable[19]);
						int pointYindex = g.dictionary().getEntryIndex(stringTable[5], stringTable[24]);
						int pointZindex = g.dictionary().getEntryIndex(stringTable[5], stringTable[17]);
						int recOffsetIndex = g.dictionary().getEntryIndex(stringTable[10], stringTable[4]);

						boolean reasonable = false;

						for (int r = 0; r < g.traceCount(); ++r) {

							EnsembleTrace tr = g.trace(r);

							float recvOffset = tr.header().getFloat(recOffsetIndex);

							double curx = tr.header().getDouble(pointXindex);
							double cury = tr.header().getDouble(pointYindex);

							reasonable = true;

							if (running) {
								if (overlay != null) {
									reasonable = overlay.contains(curx, cury);
								}
							}

							if (reasonable && recvOffset > 0) {

								bw.write(stringTable[21]);

								int fid = tr.header().getInt(recIDindex);
								bw.write(Integer.toString(fid) + " ");
								bw.write(tr.header().getString(pointXindex) + " ");
								bw.write(tr.header().getString(pointYindex) + " ");
								bw.write(tr.header().getString(pointZindex) + " ");
								bw.write(tr.header().getString(recOffsetIndex) + " ");
								bw.newLine();

							}
						}
					}
				}

				progress.setPercentDone(100.0 * i / table_Shots.row_count());

				// a cancel request ends the loop by moving past the last row
				if (cancelRequested)
					i = 100000000;
			}

			bw.close();
			return true;

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			errorOccurred = true;
		}
		return false;
	}

	private static String status;

	public static void setStatus(String s) {
		status = s;
	}

	public static String getStatus() {
		return status;
	}

	private static final String[] stringTable;

	// decodes the string table
	static {
		String[] scrambledStrings = new String[29];
		int stringCounter = 0;
		String encoded = "";
		int segmentEndIndex = "".length();
		char segmentLength = '\b';
		int currentChar = -1;
		setStatus("");
		segmentStart: while (true) {
			int state = 92;
			currentChar++;
			String segment = encoded.substring(currentChar, currentChar + segmentLength);
			int mode = -1;
			while (true) {
				char chars[] = segment.toCharArray();
				int charLength = chars.length;
				int i = 0;
				while (true) {
					if (charLength <= i) {
						String value = new String(chars).intern();
						switch (mode) {
							case 0:
								scrambledStrings[stringCounter++] = value;
								if ((currentChar += segmentLength) < segmentEndIndex) {
									segmentLength = encoded.charAt(currentChar);
									break;
								}
								stringTable = scrambledStrings;
								break segmentStart;
							default:
								scrambledStrings[stringCounter++] = value;
								if ((currentChar += segmentLength) < segmentEndIndex) {
									segmentLength = encoded.charAt(currentChar);
									continue segmentStart;
								}
								encoded = "";
								segmentEndIndex = "".length();
								segmentLength = '\u0002';
								currentChar = -1;
								break;
						}
						state = 27;
						currentChar++;
						segment = encoded.substring(currentChar, currentChar + segmentLength);
						mode = 0;
						break;
					}
					int mask;
					switch (i % 7) {
						case 0:
							mask = 57;
							break;
						case 1:
							mask = 104;
							break;
						case 2:
							mask = 30;
							break;
						case 3:
							mask = 37;
							break;
						case 4:
							mask = 29;
							break;
						case 5:
							mask = 27;
							break;
						default:
							mask = 47;
							break;
					}
					chars[i] = (char) (chars[i] ^ (state ^ mask));
					i++;
				}
			}
		}
	}
}
