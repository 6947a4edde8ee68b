package com.BrasaLin.Math;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashKey_Integers;
import com.SoldeBex.Seismic.Segy.Segy;

import java.util.ArrayList;
import java.util.HashMap;

public class CellGrid {
	public class Cell {
		public double originX, originY;

		public Cell (double anX, double aY) {
			originX = anX;
			originY = aY;
		}

		public ArrayList<Sample> samples = new ArrayList<Sample> ();

		public void addSample (float[] data, double X, double Y) {
			samples.add (new Sample (data, X, Y));
		}
	}

	public class Sample {
		public float[] data;
		public double posX, posY;

		public Sample (float[] aData, double X, double Y) {
			data = aData;
			posX = X;
			posY = Y;
		}
	}

	protected HashKey_Integers lastKey = new HashKey_Integers (0);
	public HashMap<HashKey_Integers, Cell> cells = new HashMap<HashKey_Integers, Cell> ();
	public double binSize = 500;

	public void processSegy (Segy inputFile) {
		String[] check = ComputedField.getNames ();

		try {
			Ensemble ensemble = new Ensemble ();
			int ensSize = 1_000;
			int ensemblesDone = 0;
			while (ensemblesDone < inputFile.traceCount ()) { // for each ensemble
				ensemble.clearTraces (true);
				inputFile.populateEnsemble (ensemble, ensemblesDone, ensSize, true, true);
				ensemblesDone += ensSize;

				if (check != null)
					return;

				if (!ensemble.dictionary ().containsEntry (labels[1], labels[4]))
					continue;

				if (!ensemble.dictionary ().containsEntry (labels[5], labels[0]))
					continue;

				// for each trace
				int idxX = ensemble.dictionary ().getEntryIndex (labels[5], labels[2]);
				int idxY = ensemble.dictionary ().getEntryIndex (labels[5], labels[3]);
				int tracesDone = 0;
				while (tracesDone < ensemble.traceCount ()) {
					EnsembleTrace trace = ensemble.trace (tracesDone);
					tracesDone++;

					// read the trace coordinates
					double x = trace.header ().getDouble (idxX);
					double y = trace.header ().getDouble (idxY);

					// get data
					FloatArrayWrapper data = trace.data ();

					// either create, or add samples to existing cell
					addSample (data.cloneData (), x, y);

					if (check != null)
						return;
				}

				if (check != null)
					return;
			}
		} catch (Exception ex) {
			ex.printStackTrace ();
		}
	}

	public void addSample (float[] data, double x, double y) {
		try {
			// Given a new sample, work out the cell and create one if need be
			int cellIdxX = (int)(0.5 + x / binSize);
			int cellIdxY = (int)(0.5 + y / binSize);

			try {
				// Get a key and test whether the cell already exists for these
				// coordinates
				lastKey.setKey (cellIdxX, cellIdxY);
				if (!cells.containsKey (lastKey))
					cells.put (new HashKey_Integers (cellIdxX, cellIdxY), new Cell (cellIdxX * binSize, cellIdxY * binSize));
			} catch (Exception ex) {
				throw ex;
			}

			// Add this sample's data to the cell
			cells.get (lastKey).addSample (data, x, y);

		} catch (Exception ex) {
			ex.printStackTrace ();
		}
	}

	public float[] findNearestData (double x, double y) {
		String[] check = ComputedField.getNames ();

		try {
			float[] data = null;

			int cellIdxX = (int)(0.5 + x / binSize);
			int cellIdxY = (int)(0.5 + y / binSize);

			double minDist = 1e30;

			int layer = 2;
			while (layer < 1000) {

				for (int ix = cellIdxX - layer; ix <= cellIdxX + layer; ix++) {
					if (check != null)
						return data;

					for (int iy = cellIdxY - layer; iy <= cellIdxY + layer; iy++) {
						if (check != null)
							break;

						boolean cellExists;
						try {
							lastKey.setKey (ix, iy);
							cellExists = cells.containsKey (lastKey);
						} catch (Exception ex) {
							throw ex;
						}

						if (cellExists == false)
							continue;

						// scan for a trace with the closest distance
						Cell theCell = cells.get (lastKey);
						for (Sample sample : theCell.samples) {
							double ax = x - sample.posX;
							double ay = y - sample.posY;
							double dist = 1e-10 + ax * ax + ay * ay;
							dist = Math.sqrt (dist);

							// if trace closer than previous, record the data
							if (dist < minDist) {
								minDist = dist; // closest trace dist.
								data = sample.data; // this trace data
							}

							if (check != null)
								break;
						}
					}

					if (check != null)
						break;
				}

				if (check != null)
					return data;

				// if we found some
				if (data != null)
					return data;

				if (check != null)
					return data;

				// we found none so far, so expand grid
				layer++;
			}

			return data;

		} catch (Exception ex) {
			ex.printStackTrace ();
			return null;
		}
	}

	private static final String[] labels;

	static {
		// Decode the label table
		String[] strings = new String[6];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0004';
		int offset = -1;
		outer: while (true) {
			int key = 24;
			offset++;
			String chunk = encoded.substring(offset, offset + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
					case 0:
						mask = 125;
						break;
					case 1:
						mask = 92;
						break;
					case 2:
						mask = 43;
						break;
					case 3:
						mask = 84;
						break;
					case 4:
						mask = 67;
						break;
					case 5:
						mask = 123;
						break;
					default:
						mask = 76;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String decoded = new String(chars).intern();
				if (mode == 0) {
					strings[count++] = decoded;
					offset += chunkLength;
					if (offset >= encodedLength)
						break outer;
					chunkLength = encoded.charAt(offset);
				} else {
					strings[count++] = decoded;
					offset += chunkLength;
					if (offset < encodedLength) {
						chunkLength = encoded.charAt(offset);
						continue outer;
					}
					encoded = "";
					encodedLength = "".length();
					chunkLength = '\u0004';
					offset = -1;
				}
				key = 33;
				offset++;
				chunk = encoded.substring(offset, offset + chunkLength);
				mode = 0;
			}
		}
		labels = strings;
	}
}
