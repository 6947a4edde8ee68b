/*
 * Reads and writes per-inline binary files of horizon values stored next to a survey definition,
 * and turns them into ensembles or interpolated grids. load must run first: it fixes the base
 * path, the two ComputedField objects, and the trace and sample counts that every later method
 * uses to size buffers and compute byte offsets. Each inline has a value file of traceCount
 * records of valuesPerTrace 4-byte floats, and loadEnsemble also reads a sample file of traceCount
 * records of sampleCount floats. Every method sends exceptions to ExceptionMonitor instead of
 * throwing, and returns 0, null, an empty ensemble or nothing.
 */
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

import java.awt.Color;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class HorizonStore extends Object
{
	/**
	 * Set true only after every step of load succeeds; the file methods return early while it is
	 * false.
	 */
	protected boolean loaded;
	protected String basePath;
	protected com.BrasaLin.Math.ComputedField horizonGrid;
	protected com.BrasaLin.Math.ComputedField survey;
	protected String dataPath;
	protected ParameterTree parameters;
	/**
	 * Per-inline record layout read from the parameter file; byte offsets below are record index
	 * times 4 times valuesPerTrace (or sampleCount).
	 */
	protected int traceCount,sampleCount,valuesPerTrace;
	protected float sampleInterval,firstSampleCoord;

	public HorizonStore()
	{
		super();
		this.loaded = false;
		this.parameters = new ParameterTree();
	}

	public boolean isLoaded()
	{
		return this.loaded;
	}

	public void load(final String fullFilePathName)
	{
		try
		{
			// Cleared first so that a load failing partway leaves the store marked unloaded even
			// if it was loaded before.
			this.loaded = false;
			this.basePath = fullFilePathName;
			this.dataPath = this.basePath + "" + lookupStrings[21];
			String fileName = this.basePath + "" + lookupStrings[1];
			this.horizonGrid = new com.BrasaLin.Math.ComputedField(fileName);
			fileName = this.basePath + "" + lookupStrings[9];
			this.survey = new com.BrasaLin.Math.ComputedField(fileName);
			fileName = this.basePath + "" + lookupStrings[13];
			this.parameters.read(fileName);
			this.firstSampleCoord = (float)this.parameters.double_get(lookupStrings[18]);
			this.sampleInterval = (float)this.parameters.double_get(lookupStrings[7]);
			this.traceCount = this.parameters.int_get(lookupStrings[6]);
			this.sampleCount = this.parameters.int_get(lookupStrings[17]);
			this.valuesPerTrace = this.parameters.int_get(lookupStrings[19]);
			// Reached only when both fields were built and all five parameters were read without
			// an exception.
			this.loaded = true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Adds one inline's values at slot valueIndex to grid and returns how many samples were added;
	 * returns 0 when unloaded, when the inline's file is missing or on error.
	 */
	public int plotTraceValues(final int valueIndex,com.BrasaLin.Math.ComputedField grid,final int inline)
	{
		try
		{
			if (!this.loaded)
				return 0;

			String fileName = "" + this.dataPath + "" + Integer.toString(inline) + lookupStrings[4];
			boolean fileExists = Tools_FileSystem.exists_file(fileName);
			if (!fileExists)
				return 0;

			// Reads the whole inline file at once, assuming it holds at least traceCount full
			// records.
			int nBytes = this.traceCount * 4*this.valuesPerTrace;
			ByteBuffer buffer = ByteBuffer_Shared.buffer(1,nBytes);

			RandomAccessFile str = new RandomAccessFile(fileName,lookupStrings[0]);
			str.read(buffer.array(),0,nBytes);
			str.close();

			float value;

			int offset,nPoints = 0;
			double x,y;
			for (int xline = 0; xline < this.traceCount; xline++)
			{
				offset = xline * 4*this.valuesPerTrace;
				// The first two floats of each record are skipped, so valueIndex 0 is the third
				// float; with valuesPerTrace 6, xline 3 and valueIndex 1 the offset is 72 + 12 =
				// 84.
				offset += (4 * (2 + valueIndex));
				// File record index xline maps to crossline xline + crosslineMin for the world
				// coordinate lookup.
				x = this.survey.getWorldX(inline,xline + this.getCrosslineMin());
				y = this.survey.getWorldY(inline,xline + this.getCrosslineMin());
				value = buffer.getFloat(offset);
				// Only values above 1.0 count as picks; zero, negatives and the -9999 fill from
				// fillNullValue are left out of the grid.
				if (value > 1.0f)
				{
					grid.addSample(x,y,value,1.0f);
					nPoints++;
				}
			}

			return nPoints;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}

		return 0;
	}

	/**
	 * Returns a finished grid of one value slot across every inline from inlineMin to inlineMax
	 * inclusive, or null when no inline gives a sample or on error (including calls before load,
	 * when survey is unset).
	 */
	public com.BrasaLin.Math.ComputedField buildGrid(final int valueIndex)
	{
		try
		{
			com.BrasaLin.Refraction.RefractionSession session = com.BrasaLin.Refraction.RefractionSession.getInstance();
			com.BrasaLin.Math.ComputedField grid = session.createField();
			grid.clear();

			int nPoints = 0;
			for (int inline = this.getInlineMin(); inline <= this.getInlineMax(); inline++)
			{
				nPoints += this.plotTraceValues(valueIndex,grid,inline);
			}

			if (nPoints < 1)
				return null;

			grid.apply(4);
			grid.finish();
			return grid;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}

		return null;
	}

	/**
	 * Writes the ensemble's four horizon header columns back into record slots 2 to 5 of an
	 * inline's value file, keeping the first two floats of each record as they were on disk.
	 */
	public void saveTrace(final Ensemble ensemble,final int inline)
	{
		try
		{
			if (!this.loaded)
				return;

			String fileName = "" + this.dataPath + "" + Integer.toString(inline) + lookupStrings[4];
			boolean fileExists = Tools_FileSystem.exists_file(fileName);
			if (!fileExists)
				return;

			int nBytes = this.traceCount * 4*this.valuesPerTrace;
			// The existing file is read first so the untouched slots survive the full-buffer
			// rewrite below.
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0,nBytes);

			RandomAccessFile str = new RandomAccessFile(fileName,lookupStrings[0]);
			str.read(buffer.array(),0,nBytes);
			str.close();

			EnsembleTrace trace;
			Column_Abstract header;

			int nValues = 4;
			int[] columns = new int[2 + nValues];

			// Columns 0 and 1 are registered but only indices 2 and up are copied, so those two
			// slots are never changed here.
			columns[0] = ensemble.dictionary().addEntry(lookupStrings[11],lookupStrings[15],DataType.Double);
			columns[1] = ensemble.dictionary().addEntry(lookupStrings[11],lookupStrings[3],DataType.Double);

			for (int v = 0; v < nValues; v++)
			{
				String colName = Pecos.getColNameHorizon(v+1);
				columns[v+2] = ensemble.dictionary().addEntry(lookupStrings[11],colName,DataType.Double);
			}

			float value;
			int offset;
			for (int xline = 0; xline < this.traceCount; xline++)
			{
				// Ensemble trace xline must match record xline in the file; the ensemble needs at
				// least traceCount traces.
				trace = ensemble.trace(xline);
				header = trace.header();
				offset = xline * 4*this.valuesPerTrace;

				for (int c = 2; c < columns.length; c++)
				{
					value = header.getFloat(columns[c]);
					// With valuesPerTrace below 6 this write runs past the buffer, the exception
					// is recorded and the file stays unchanged because the write step comes after.
					buffer.putFloat(offset + c*4,value);
				}
			}

			str = new RandomAccessFile(fileName,lookupStrings[0]);
			str.write(buffer.array(),0,nBytes);
			str.close();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Mean of absolute values; an empty array gives 0/0, which is NaN for floats rather than an
	 * exception, and a null array ends in the catch and returns 0.
	 */
	public float meanAbs(final float sample_array[])
	{
		try
		{
			float value = 0.0f;
			for (int i=0; i < sample_array.length; i++)
			{
				value += Math.abs(sample_array[i]);
			}

			return value / (float)sample_array.length;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}

		return 0.0f;
	}

	/**
	 * Calls fillNullValue for each inline in the survey's inclusive inline range; a missing file
	 * for an inline just skips it.
	 */
	public void fillNullColumn(int valueIndex)
	{
		try
		{
			for (int inline = this.getInlineMin(); inline <= this.getInlineMax(); inline++)
			{
				this.fillNullValue(valueIndex,inline);
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Overwrites slot valueIndex of every record in one inline's file with -9999 and writes the
	 * whole buffer back; the other slots are kept by reading the file first.
	 */
	public void fillNullValue(final int valueIndex,final int inline)
	{
		try
		{
			if (!this.loaded)
				return;

			String fileName = "" + this.dataPath + "" + Integer.toString(inline) + lookupStrings[16];
			boolean fileExists = Tools_FileSystem.exists_file(fileName);
			if (!fileExists)
				return;

			int nBytes = this.traceCount * 4*this.valuesPerTrace;
			ByteBuffer buffer = ByteBuffer_Shared.buffer(1,nBytes);

			// Opened with a different mode entry than the write below, so reading and writing use
			// separate handles.
			RandomAccessFile str = new RandomAccessFile(fileName,lookupStrings[5]);
			str.read(buffer.array(),0,nBytes);
			str.close();

			int offset;
			for (int xline = 0; xline < this.traceCount; xline++)
			{
				offset = xline * 4*this.valuesPerTrace;
				offset += (4 * (2 + valueIndex));
				buffer.putFloat(offset,-9999.0f);
			}

			str = new RandomAccessFile(fileName,lookupStrings[0]);
			str.write(buffer.array(),0,nBytes);
			str.close();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Builds an ensemble with one trace per crossline of the inline, its samples from the sample
	 * file and its header values from the value file. It returns an empty ensemble when unloaded
	 * or when either file is missing, and null after an exception.
	 */
	public Ensemble loadEnsemble(final int inline)
	{
		try
		{
			Ensemble ensemble = new Ensemble();
			if (!this.loaded)
				return ensemble;

			String headerPath = "" + this.dataPath + "" + Integer.toString(inline) + lookupStrings[14];
			String dataPath = "" + this.dataPath + "" + Integer.toString(inline) + lookupStrings[4];
			boolean fileExists;

			fileExists = Tools_FileSystem.exists_file(headerPath);
			if (!fileExists)
				return ensemble;

			fileExists = Tools_FileSystem.exists_file(dataPath);
			if (!fileExists)
				return ensemble;

			int nBytes1 = this.traceCount * 4*this.sampleCount;
			int nBytes2 = this.traceCount * 4*this.valuesPerTrace;
			ByteBuffer buffer1 = ByteBuffer_Shared.buffer(0,nBytes1);
			ByteBuffer buffer2 = ByteBuffer_Shared.buffer(1,nBytes2);

			RandomAccessFile str;
			str = new RandomAccessFile(headerPath,lookupStrings[0]);
			str.read(buffer1.array(),0,nBytes1);
			str.close();

			str = new RandomAccessFile(dataPath,lookupStrings[0]);
			str.read(buffer2.array(),0,nBytes2);
			str.close();

			float samples[] = new float[this.sampleCount];

			// The entry registered first gets the inline number and the second gets the crossline
			// number, as set in the trace loop.
			int traceNoOff = ensemble.dictionary().addEntry(lookupStrings[10],lookupStrings[12],DataType.Int);
			int inlineOff = ensemble.dictionary().addEntry(lookupStrings[11],lookupStrings[20],DataType.Int);
			int xOff = ensemble.dictionary().addEntry(lookupStrings[11],lookupStrings[8],DataType.Double);
			int yOff = ensemble.dictionary().addEntry(lookupStrings[11],lookupStrings[23],DataType.Double);

			int nValues = 4;
			// Six columns hold all six leading floats of a record, slots 0 and 1 included, unlike
			// saveTrace, which writes back only slots 2 to 5.
			int[] columns = new int[2 + nValues];

			columns[0] = ensemble.dictionary().addEntry(lookupStrings[11],lookupStrings[22],DataType.Double);
			columns[1] = ensemble.dictionary().addEntry(lookupStrings[11],lookupStrings[2],DataType.Double);

			for (int v = 0; v < nValues; v++)
			{
				String colName = Pecos.getColNameHorizon(v+1);
				columns[v+2] = ensemble.dictionary().addEntry(lookupStrings[11],colName,DataType.Double);
			}

			EnsembleTrace trace;
			Column_Abstract header;
			float minValue = Float.MAX_VALUE;
			float maxValue = Float.MIN_VALUE;

			for (int traceNo = 0; traceNo < this.traceCount; traceNo++)
			{
				trace = ensemble.addTrace();
				header = trace.header();

				header.putInt(traceNoOff,inline);
				header.putInt(inlineOff,traceNo + this.getCrosslineMin());

				double x = this.survey.getWorldX(inline,traceNo + this.getCrosslineMin());
				double y = this.survey.getWorldY(inline,traceNo + this.getCrosslineMin());

				header.putDouble(xOff,x);
				header.putDouble(yOff,y);

				// Sample records are sampleCount floats long, so trace 2 with 500 samples starts
				// at byte 4000.
				int offset = traceNo * 4*this.sampleCount;
				for (int s=0; s < this.sampleCount; s++)
				{
					samples[s] = buffer1.getFloat(offset + s*4);
				}

				offset = traceNo * 4*this.valuesPerTrace;
				double value;
				for (int c = 0; c < columns.length; c++)
				{
					// Floats from the file are widened to double because every column is
					// registered as Double.
					value = buffer2.getFloat(offset + c*4);
					header.putDouble(columns[c],value);
				}

				float value2 = meanAbs(samples);
				minValue = Math.min(minValue,value2);
				maxValue = Math.max(maxValue,value2);

				// The same samples array is refilled for every trace, so each trace gets the
				// values read in this pass of the loop.
				trace.data().insertArray(samples,this.sampleCount);
				trace.data().setFirstSampleCoord(this.firstSampleCoord);
				trace.data().setSampleInterval(this.sampleInterval);
			}

			// Registers the four horizon columns for pick display as filled squares of size 5,
			// with columns 1 and 4 both in black.
			ensemble.pickPlotData().add(Pecos.getColNameHorizon(1),Color.black,5,Java2D_PointSymbol.FilledSquare);
			ensemble.pickPlotData().add(Pecos.getColNameHorizon(2),Color.magenta,5,Java2D_PointSymbol.FilledSquare);
			ensemble.pickPlotData().add(Pecos.getColNameHorizon(3),Color.cyan,5,Java2D_PointSymbol.FilledSquare);
			ensemble.pickPlotData().add(Pecos.getColNameHorizon(4),Color.black,5,Java2D_PointSymbol.FilledSquare);

			return ensemble;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}

		return null;
	}

	/**
	 * These survey getters need load to have set survey; before that they throw, which callers
	 * catch.
	 */
	public int getCrosslineMin()
	{
		return this.survey.crosslineMin();
	}

	public int getInlineMin()
	{
		return this.survey.inlineMin();
	}

	public int getInlineMax()
	{
		return this.survey.inlineMax();
	}

	public com.BrasaLin.Math.ComputedField getSurvey()
	{
		return this.survey;
	}

	/**
	 * Indexed table of file suffixes, parameter keys, dictionary names and file open modes used
	 * throughout the class; indices must match the entries filled in by the static block.
	 */
	private static final String[] lookupStrings;

	// Decodes the string table: two length-prefixed blocks, each chunk XOR-masked.
	static
	{
		String[] decoded = new String[24];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = 2;
		int pos = -1;
		int key = 8;
		boolean secondBlock = false;

		while (true)
		{
			pos++;
			char[] chars = encoded.substring(pos,pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0:
						mask = 17;
						break;
					case 1:
						mask = 11;
						break;
					case 2:
						mask = 24;
						break;
					case 3:
						mask = 47;
						break;
					case 4:
						mask = 25;
						break;
					case 5:
						mask = 66;
						break;
					default:
						mask = 106;
						break;
				}
				chars[i] = (char)(chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();

			pos += chunkLength;
			if (pos < encodedLength)
			{
				chunkLength = encoded.charAt(pos);
				continue;
			}

			if (secondBlock)
				break;

			secondBlock = true;
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = 5;
			pos = -1;
			key = 35;
		}

		lookupStrings = decoded;
	}

}
