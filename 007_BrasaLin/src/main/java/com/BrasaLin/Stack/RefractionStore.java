package com.BrasaLin.Stack;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Math.GridGeometry;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.Color;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class RefractionStore {

	private static final String[] strings;

	// Decodes the encoded string table at class load.
	static {
		String[] decoded = new String[24];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\t';
		int position = -1;
		outer: while (true) {
			int key = 2;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (mode) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									continue outer;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\u000f';
								position = -1;
								break;
						}
						key = 45;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 1;
							break;
						case 1:
							mask = 41;
							break;
						case 2:
							mask = 124;
							break;
						case 3:
							mask = 6;
							break;
						case 4:
							mask = 57;
							break;
						case 5:
							mask = 99;
							break;
						default:
							mask = 1;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void open(String filename)
	{
		try {
			loaded = false;
			name = filename;
			directory = (name + strings[12]);
			String filepath = (filename + strings[7]);
			inlineGrid = new GridGeometry(filepath);
			filepath = (filename + strings[21]);
			geometry = new GridGeometry(filepath);
			filepath = (filename + strings[19]);
			parameters.read(filepath);

			firstSampleCoord = (float)parameters.double_get(strings[1]);
			sampleInterval = (float)parameters.double_get(strings[23]);

			traceCount = parameters.int_get(strings[5]);
			sampleCount = parameters.int_get(strings[22]);
			stride = parameters.int_get(strings[17]);
			loaded = true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public int addSamplesTo(int horizonIndex, GridGeometry horizonGrid, int inlineNumber)
	{
		try {
			if (!loaded) {
				return 0;
			}
			String inlineFileName = (directory + Integer.toString(inlineNumber) + strings[10]);
			if (!Tools_FileSystem.exists_file(inlineFileName)) {
				return 0;
			}
			int inlineFileSize = traceCount * 4 * stride;
			ByteBuffer buf = ByteBuffer_Shared.buffer(1, inlineFileSize);

			RandomAccessFile f = new RandomAccessFile(inlineFileName, strings[20]);
			f.read(buf.array(), 0, inlineFileSize);
			f.close();

			int num_added = 0;
			for (int x = 0; x < traceCount; x++) {
				int offset = 4 * x * stride;
				offset += 4 * (2 + horizonIndex);
				double worldXs = (geometry.getWorldX(inlineNumber, x + getCrosslineMin()));
				double worldYs = (geometry.getWorldY(inlineNumber, x + getCrosslineMin()));
				float value = buf.getFloat(offset);
				if (value > 1.0) {
					horizonGrid.addValue(worldXs, worldYs, value, 1.0f);
					num_added++;
				}
			}			
			return num_added;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return 0;
	}

	public GridGeometry buildSurface(int horizonIndex)
	{
		try {
			RefractionProject pro = RefractionProject.current();
			GridGeometry horizonGrid = pro.newGrid();
			horizonGrid.clear();
			int num_added = 0;
			for (int inlineNumber = getInlineMin(); inlineNumber <= getInlineMax(); inlineNumber++) {
				num_added += addSamplesTo(horizonIndex, horizonGrid, inlineNumber);
			}
			if (num_added < 1) {
				return null;
			}
			horizonGrid.filter(4);
			horizonGrid.finish();
			return horizonGrid;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}

	public void saveTraces(Ensemble ensemble, int curLine)
	{
		try {
			if (!loaded) {
				return;
			}
			String inlineFilename = (directory + Integer.toString(curLine) + strings[10]);
			if (!Tools_FileSystem.exists_file(inlineFilename)) {
				return;
			}
			int inlineFileSize = traceCount * 4 * stride;
			ByteBuffer buf = ByteBuffer_Shared.buffer(0, inlineFileSize);

			RandomAccessFile file = new RandomAccessFile(inlineFilename, strings[20]);
			file.read(buf.array(), 0, inlineFileSize);
			file.close();

			// ensemble cols
			int[] horizonCols = new int[6];
			int k = 0;
			horizonCols[k++] = ensemble.dictionary().addEntry(strings[6], strings[3], DataType.Double);
			horizonCols[k++] = ensemble.dictionary().addEntry(strings[8], strings[15], DataType.Double);

			// we have 4 horizons
			for (int i = 0; i < 4; i++) {
				String columnName = Pecos.getColNameHorizon(i + 1);
				horizonCols[k++] = ensemble.dictionary().addEntry(strings[8], columnName, DataType.Double);
			}
			for (int i = 0; i < traceCount; i++) {
				EnsembleTrace trace = ensemble.trace(i);
				Column_Abstract cols = trace.header();
				int offset = i * 4 * stride;
				for (int n = 2; n < horizonCols.length; n++) {
					float value = cols.getFloat(horizonCols[n]);
					buf.putFloat(offset + n * 4, value);
				}
			}
			file = new RandomAccessFile(inlineFilename, strings[20]);
			file.write(buf.array(), 0, inlineFileSize);
			file.close();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return;
		}
	}

	public float meanAbs(float[] samples)
	{
		try {
			float mean = 0.0f;
			for (int i = 0; i < samples.length; i++) {
				mean += Math.abs(samples[i]);
			}
			mean /= (float)samples.length;
			return mean;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return 0.0f;
		}
	}

	public void invalidateLine(int horizonIndex)
	{
		try {
			for (int i = getInlineMin(); i <= getInlineMax(); i++) {
				invalidateTrace(horizonIndex, i);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void invalidateTrace(int horizonIndex, int inlineNumber)
	{
		try {
			if (!loaded) {
				return;
			}
			String inlineFilename = (directory + Integer.toString(inlineNumber) + strings[18]);
			if (!Tools_FileSystem.exists_file(inlineFilename)) {
				return;
			}
			int inlineFileSize = traceCount * 4 * stride;
			ByteBuffer buf = ByteBuffer_Shared.buffer(1, inlineFileSize);

			RandomAccessFile file = new RandomAccessFile(inlineFilename, strings[11]);
			file.read(buf.array(), 0, inlineFileSize);
			file.close();

			for (int i = 0; i < traceCount; i++) {
				int offset = 4 * i * stride;
				offset += 4 * (2 + horizonIndex);
				buf.putFloat(offset, -9999.0f);
			}
			file = new RandomAccessFile(inlineFilename, strings[20]);
			file.write(buf.array(), 0, inlineFileSize);
			file.close();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public Ensemble loadEnsemble(int inlineNumber)
	{
		try {
			Ensemble ens = new Ensemble();
			if (!loaded) {
				return ens;
			}
			String headFilename = directory + Integer.toString(inlineNumber) + strings[14];
			String inlineFilename = directory + Integer.toString(inlineNumber) + strings[10];
			if (!Tools_FileSystem.exists_file(headFilename)) {
				return ens;
			}
			if (!Tools_FileSystem.exists_file(inlineFilename)) {
				return ens;
			}
			int headFileSize = traceCount * 4 * sampleCount;
			int inlineFileSize = traceCount * 4 * stride;

			ByteBuffer headBuf = ByteBuffer_Shared.buffer(0, headFileSize);
			ByteBuffer inlineBuf = ByteBuffer_Shared.buffer(1, inlineFileSize);

			RandomAccessFile file = new RandomAccessFile(headFilename, strings[20]);
			file.read(headBuf.array(), 0, headFileSize);
			file.close();

			file = new RandomAccessFile(inlineFilename, strings[20]);
			file.read(inlineBuf.array(), 0, inlineFileSize);
			file.close();

			float[] headSamples = new float[sampleCount];

			int il = ens.dictionary().addEntry(strings[8], strings[4], DataType.Int);
			int xl = ens.dictionary().addEntry(strings[8], strings[0], DataType.Int);
			int xs = ens.dictionary().addEntry(strings[8], strings[16], DataType.Double);
			int ys = ens.dictionary().addEntry(strings[8], strings[9], DataType.Double);

			// ensemble cols
			int[] horizonCols = new int[6];
			int k = 0;
			horizonCols[k++] = ens.dictionary().addEntry(strings[8], strings[13], DataType.Double);
			horizonCols[k++] = ens.dictionary().addEntry(strings[8], strings[2], DataType.Double);

			// we have 4 horizons
			for (int i = 0; i < 4; i++) {
				String columnName = Pecos.getColNameHorizon(i + 1);
				horizonCols[k++] = ens.dictionary().addEntry(strings[8], columnName, DataType.Double);
			}

			float ts_min = Float.MAX_VALUE;
			float ts_max = Float.MIN_VALUE;

			for (int i = 0; i < traceCount; i++) {
				EnsembleTrace trace = ens.addTrace();
				Column_Abstract cols = trace.header();
				cols.putInt(il, inlineNumber);
				cols.putInt(xl, i + getCrosslineMin());

				double xc = geometry.getWorldX(inlineNumber, i + getCrosslineMin());
				double yc = geometry.getWorldY(inlineNumber, i + getCrosslineMin());

				cols.putDouble(xs, xc);
				cols.putDouble(ys, yc);

				int offset = i * 4 * sampleCount;
				for (int n = 0; n < headSamples.length; n++) {
					headSamples[n] = headBuf.getFloat(offset + n * 4);
				}
				offset = i * 4 * stride;
				for (int n = 0; n < horizonCols.length; n++) {
					float value = inlineBuf.getFloat(n * 4 + offset);
					cols.putDouble(horizonCols[n], value);
				}

				float ts = meanAbs(headSamples);
				ts_min = Math.min(ts_min, ts);
				ts_max = Math.max(ts_max, ts);

				trace.data().insertArray(headSamples, headSamples.length);
				trace.data().setFirstSampleCoord(firstSampleCoord);
				trace.data().setSampleInterval(sampleInterval);
			}
			ens.pickPlotData().add(Pecos.getColNameHorizon(1),Color.black,5,Java2D_PointSymbol.FilledSquare);
			ens.pickPlotData().add(Pecos.getColNameHorizon(2),Color.magenta,5,Java2D_PointSymbol.FilledSquare);
			ens.pickPlotData().add(Pecos.getColNameHorizon(3),Color.cyan,5,Java2D_PointSymbol.FilledSquare);
			ens.pickPlotData().add(Pecos.getColNameHorizon(4),Color.black,5,Java2D_PointSymbol.FilledSquare);
			return ens;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	public int getCrosslineMin()
	{
		return geometry.crosslineMin();
	}

	public int getInlineMin()
	{
		return geometry.inlineMin();
	}

	public int getInlineMax()
	{
		return geometry.inlineMax();
	}

	public GridGeometry getGrid()
	{
		return geometry;
	}

	protected boolean loaded = false;

	protected String name;
	protected GridGeometry inlineGrid;
	protected GridGeometry geometry;
	protected String directory;

	protected ParameterTree parameters = new ParameterTree();

	protected int traceCount;
	protected int sampleCount;
	protected int stride;

	protected float sampleInterval;
	protected float firstSampleCoord;
}
