/*
 * Reads and rewrites per-line binary files for a gridded survey and turns them into ensembles or
 * pick geometries. load must run first: it sets the directory, the grids and the counts that size
 * every buffer, and only a fully successful load sets ready, which each file method checks before
 * touching disk. Each per-line auxiliary file holds traceCount records of sampleCount four-byte
 * floats; slots from index 2 on hold horizon values that writeAttributes fills from ensemble
 * headers, setNullSamples overwrites with -9999, accumulateSamples collects into a geometry and
 * loadEnsemble copies into trace headers. Exceptions go to ExceptionMonitor and become an early,
 * empty or null return instead of being thrown.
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
import com.BrasaLin.Math.Geometry;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.Color;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Keeps no file handle open between calls; each method opens, reads or writes, and closes its file
 * itself.
 */
public class HorizonStore
{
	// flags
	protected boolean  ready           = false;

	// base data
	protected String   basePath;
	protected Geometry horizonGrid;
	/**
	 * Maps inline and crossline numbers to world X and Y, and supplies the inline range and first
	 * crossline used by the loops below.
	 */
	protected Geometry surveyGrid;

	// info
	protected String        directory;
	protected ParameterTree parameters = new ParameterTree();
	/**
	 * Number of trace records in each per-line file; also the number of traces loadEnsemble
	 * creates.
	 */
	protected int           traceCount;
	/**
	 * Floats per trace in the main data file read by loadEnsemble.
	 */
	protected int           valueCount;
	/**
	 * Floats per trace record in the auxiliary files, so one record spans 4 * sampleCount bytes.
	 */
	protected int           sampleCount;
	/**
	 * Applied with firstSampleCoord to every trace's data in loadEnsemble.
	 */
	protected float         sampleInterval;
	protected float         firstSampleCoord;

	public boolean isReady()
	{
		return this.ready;
	}

	public void load(String basePath)
	{
		try
		{		
			// Cleared before anything is read so a reload that fails part way leaves the store
			// reported as not ready.
			this.ready = false;
			this.basePath = basePath;
			this.directory = this.basePath + lookupStrings[8];
			this.horizonGrid = new Geometry(basePath + lookupStrings[21]);
			this.surveyGrid = new Geometry(basePath + lookupStrings[15]);
			this.parameters.read(basePath + lookupStrings[2]);
			this.firstSampleCoord = (float)this.parameters.double_get(
				lookupStrings[7]);
			this.sampleInterval = (float)this.parameters.double_get(
				lookupStrings[12]);
			this.traceCount  = this.parameters.int_get(lookupStrings[1]);
			this.valueCount  = this.parameters.int_get(lookupStrings[10]);
			this.sampleCount = this.parameters.int_get(lookupStrings[11]);

			// Reached only if both geometries, the parameter file and all five values were read
			// without an exception.
			this.ready = true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Returns how many samples were added to pickGeometry; every failure path, including not ready
	 * or a missing file, returns 0.
	 */
	public int accumulateSamples(int inline, Geometry pickGeometry, int valueIndex)
	{
		try
		{
			//--------------------------------------
			// check
			//--------------------------------------
			if(!this.ready) { return 0; }

			//--------------------------------------
			// read data
			//--------------------------------------
			String path = this.directory + "" + Integer.toString(valueIndex) + lookupStrings[4];
			if(!Tools_FileSystem.exists_file(path)) { return 0; }

			ByteBuffer data;
			RandomAccessFile file;
			// The buffer covers the whole file: traceCount records of sampleCount floats.
			data = ByteBuffer_Shared.buffer(1, (this.traceCount * 4 * this.sampleCount));
			file = new RandomAccessFile(path, lookupStrings[3]);
			file.read(data.array(), 0, (this.traceCount * 4 * this.sampleCount));
			file.close();
			file = null;

			//--------------------------------------
			// accumulate picks
			//--------------------------------------
			int picks = 0;
			float value;
			double x;
			double y;

			for(int indexTrace=0; indexTrace<this.traceCount; indexTrace++)
			{
				// Byte offset of float slot 2+inline in this trace's record, e.g. sampleCount 10,
				// trace 3, inline 1 gives 120 + 12 = 132.
				int offset = (4 * indexTrace * this.sampleCount) + (4*(2+inline));

				// World position uses valueIndex as the inline and shifts the trace index by the
				// first crossline, e.g. trace 0 with crossline minimum 100 maps to crossline 100.
				x       = this.surveyGrid.getWorldX(valueIndex, indexTrace+getCrosslineMin());
				y       = this.surveyGrid.getWorldY(valueIndex, indexTrace+getCrosslineMin());
				value   = data.getFloat(offset);
				// Only values above 1.0 count as picks, so the -9999 written by setNullSamples and
				// any zero or negative value are skipped.
				if(value > 1.0F)
				{
					pickGeometry.addSample(x, y, value, 1.0F);
					picks++;
				}
			}

			return picks;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}

		return 0;
	}

	/**
	 * Returns null when nothing is picked or on an exception, otherwise the filled and finished
	 * geometry.
	 */
	public Geometry extractPicks(int sampleIndex)
	{
		try
		{
			RefractionContext context = RefractionContext.instance();
			Geometry geom = context.geometry();
			int samplesFound = 0;

			// The geometry comes from the RefractionContext instance and is emptied and refilled
			// here instead of being newly created.
			geom.reset();

			// Runs once per inline of the survey grid, inclusive of both ends, summing the picks
			// each call adds.
			for(int indexInline=getInlineMin(); indexInline<=getInlineMax(); indexInline++)
			{
				samplesFound += accumulateSamples(sampleIndex, geom, indexInline);
			}

			if(samplesFound < 1) { return null; }
			// Depth and finish are applied only after at least one sample has been added.
			geom.setDepth(4);
			geom.finish();

			return geom;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	
		return null;
	}

	/**
	 * Copies four horizon header values from each ensemble trace into slots 2 to 5 of the matching
	 * record, then writes the whole file back.
	 */
	public void writeAttributes(Ensemble ensemble, int inline)
	{
		try
		{
			//--------------------------------------
			// check
			//--------------------------------------
			if(!this.ready) { return; }

			//--------------------------------------
			// read data
			//--------------------------------------
			String path = this.directory + "" + Integer.toString(inline) + lookupStrings[4];
			if(!Tools_FileSystem.exists_file(path)) { return; }

			ByteBuffer data;
			RandomAccessFile file;
			// The file is read in full first so that the slots not copied below are written back
			// unchanged.
			data = ByteBuffer_Shared.buffer(0, this.traceCount * 4 * this.sampleCount);
			file = new RandomAccessFile(path, lookupStrings[3]);
			file.read(data.array(), 0, (this.traceCount * 4 * this.sampleCount));
			file.close();
			file = null;

			//--------------------------------------
			// insert picks
			//--------------------------------------
			int[] indicies = new int[2 + 4];
			// Entries 0 and 1 are registered but only indices 2 to 5 are copied, so slots 0 and 1
			// of every record keep what was on disk.
			indicies[0] = ensemble.dictionary().addEntry(lookupStrings[13], lookupStrings[0],  DataType.Double);
			indicies[1] = ensemble.dictionary().addEntry(lookupStrings[13], lookupStrings[19], DataType.Double);
			for(int index=0; index<4; index++)
			{
				String name = Pecos.getColNameHorizon(index + 1);
				indicies[2+index] = ensemble.dictionary().addEntry(lookupStrings[13], name, DataType.Double);
			}

			float value;
			int offset;

			// Ensemble trace i pairs with record i, so the ensemble needs at least traceCount
			// traces.
			for(int indexTrace=0; indexTrace<this.traceCount; indexTrace++)
			{
				EnsembleTrace trace = ensemble.trace(indexTrace);
				Column_Abstract header = trace.header();
				offset = (4 * indexTrace * this.sampleCount);

				for(int index=2; index<(2+4); index++)
				{
					value = header.getFloat(indicies[index]);
					// Byte position of slot index in this record, e.g. sampleCount 10, trace 2,
					// slot 3 gives 12 + 80 = 92.
					data.putFloat((4*index)+offset, value);
				}
			}
			// Rewrites the same byte count that was read, from the start of the file.
			file = new RandomAccessFile(path, lookupStrings[3]);
			file.write(data.array(), 0, (this.traceCount * 4 * this.sampleCount));
			file.close();
			file = null;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

/**
 * Sums absolute values and divides by the count, e.g. {-2, 1, 3} gives 6 / 3 = 2.
 */
public float meanAbsolute(float[] array)
{
	try
	{
		float ret = (float)0.0;

		for(int index=0; index<array.length; index++)
		{
			ret += Math.abs(array[index]);
		}

		// An empty array gives 0 / 0 in float arithmetic, which yields NaN rather than an
		// exception; a null array throws, is caught, and returns 0.
		ret = (float)ret / (float)array.length;

		return ret;
	}
	catch(Exception e)
	{
		ExceptionMonitor.add(e);
	}

	return (float)0.0;
}

	/**
	 * Passes its argument as the slot selector and each inline of the survey range as the file
	 * index to setNullSamples.
	 */
	public void clearRange(int crossline)
	{
		try
		{
			for(int indexInline=getInlineMin(); indexInline<=getInlineMax(); indexInline++)
			{
				setNullSamples(crossline, indexInline);
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Writes -9999 into slot 2+inline of every record in the file named by crossline, then writes
	 * the whole file back.
	 */
	public void setNullSamples(int inline, int crossline)
	{
		try
		{
			//--------------------------------------
			// check
			//--------------------------------------
			if(!this.ready) { return; }

			//--------------------------------------
			// read data
			//--------------------------------------
			String path = this.directory + "" + Integer.toString(crossline) + lookupStrings[4];
			if(!Tools_FileSystem.exists_file(path)) { return; }

			ByteBuffer data;
			RandomAccessFile file;
			data = ByteBuffer_Shared.buffer(1, (this.traceCount * 4 * this.sampleCount));
			file = new RandomAccessFile(path, lookupStrings[3]);
			file.read(data.array(), 0, (this.traceCount * 4 * this.sampleCount));
			file.close();
			file = null;

			//--------------------------------------
			// write null values
			//--------------------------------------
			for(int indexTrace=0; indexTrace<this.traceCount; indexTrace++)
			{
				int offset = (4 * indexTrace * this.sampleCount) + (4*(2+inline));
				// -9999 is below the 1.0 threshold in accumulateSamples, so these slots no longer
				// produce picks.
				data.putFloat(offset, -9999.0F);
			}

			//--------------------------------------
			// write
			//--------------------------------------
			file = new RandomAccessFile(path, lookupStrings[3]);
			file.write(data.array(), 0, (this.traceCount * 4 * this.sampleCount));
			file.close();
			file = null;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Builds one trace per record from the inline's data and auxiliary files; returns an empty
	 * ensemble when not ready or either file is missing, and null only after an exception.
	 */
	public Ensemble loadEnsemble(int inline)
	{
		try
		{
			/** Ensemble to return */
			Ensemble ret = new Ensemble();

			if(!this.ready) { return ret; }

			String pathData = this.directory + "" + Integer.toString(inline) + lookupStrings[23];
			String pathAuxiliary = this.directory + "" + Integer.toString(inline) + lookupStrings[20];

			if(!Tools_FileSystem.exists_file(pathData)) { return ret; }
			if(!Tools_FileSystem.exists_file(pathAuxiliary)) { return ret; }

			ByteBuffer dataData;
			ByteBuffer dataAux;
			RandomAccessFile file;

			// The data buffer holds valueCount floats per trace, while the auxiliary buffer holds
			// sampleCount floats per trace.
			dataData = ByteBuffer_Shared.buffer(0, (this.traceCount * 4 * this.valueCount));
			dataAux = ByteBuffer_Shared.buffer(1, (this.traceCount * 4 * this.sampleCount));

			file = new RandomAccessFile(pathData, lookupStrings[9]);
			file.read(dataData.array(), 0, (this.traceCount * 4 * this.valueCount));
			file.close();
			file = null;

			file = new RandomAccessFile(pathAuxiliary, lookupStrings[3]);
			file.read(dataAux.array(), 0, (this.traceCount * 4 * this.sampleCount));
			file.close();
			file = null;

			// One array reused for every trace, refilled before each insertArray call.
			float[] values = new float[this.valueCount];
			int offset;

			//--------------------------------------
			// set up headers
			//--------------------------------------
			int indexInlineColumn    = ret.dictionary().addEntry(lookupStrings[17], lookupStrings[5],  DataType.Int);
			int indexCrosslineColumn = ret.dictionary().addEntry(lookupStrings[13], lookupStrings[16], DataType.Int);
			int indexXColumn         = ret.dictionary().addEntry(lookupStrings[13], lookupStrings[22], DataType.Double);
			int indexYColumn         = ret.dictionary().addEntry(lookupStrings[13], lookupStrings[6],  DataType.Double);
			// Slots 0 to 5 of each auxiliary record map to these six Double header columns in
			// order.
			int[] indicies = new int[2 + 4];
			indicies[0] = ret.dictionary().addEntry(lookupStrings[13], lookupStrings[14], DataType.Double);
			indicies[1] = ret.dictionary().addEntry(lookupStrings[13], lookupStrings[18], DataType.Double);
			for(int index=0; index<4; index++)
			{
				String name = Pecos.getColNameHorizon(index + 1);
				indicies[2+index] = ret.dictionary().addEntry(lookupStrings[13], name, DataType.Double);
			}

			//--------------------------------------
			// set up data structs and labels
			//--------------------------------------
			float value;
			float min = Float.MAX_VALUE;
			float max = Float.MIN_VALUE;

			//--------------------------------------
			// read and create traces
			//--------------------------------------
			double x;
			double y;

			// The loop index is the trace's position in the file; adding the first crossline gives
			// its survey crossline number.
			for(int indexCrossline=0; indexCrossline<this.traceCount; indexCrossline++)
			{
				EnsembleTrace trace = ret.addTrace();
				Column_Abstract header = trace.header();

				//--------------------------------------
				// headers
				//--------------------------------------
				header.putInt(indexInlineColumn, inline);
				header.putInt(indexCrosslineColumn, indexCrossline+getCrosslineMin());

				x = this.surveyGrid.getWorldX(inline, indexCrossline+getCrosslineMin());
				y = this.surveyGrid.getWorldY(inline, indexCrossline+getCrosslineMin());
				header.putDouble(indexXColumn, x);
				header.putDouble(indexYColumn, y);

				// Start of this trace's values in the data file, e.g. valueCount 50 and trace 2
				// give byte 400.
				offset = (4 * indexCrossline * this.valueCount);

				for(int indexValue=0; indexValue<this.valueCount; indexValue++)
				{
					value = dataData.getFloat(offset+(4*indexValue));
					values[indexValue] = value;
				}

				offset = (4 * indexCrossline * this.sampleCount);

				// Reads slots 0 to 5 of the auxiliary record and stores them widened to double.
				for(int indexData=0; indexData<(2+4); indexData++)
				{
					value = dataAux.getFloat((4*indexData)+offset);
					header.putDouble(indicies[indexData], value);
				}

				// Tracks the smallest and largest mean absolute amplitude over all traces in min
				// and max.
				value = meanAbsolute(values);
				min = (float)Math.min((double)min, (double)value);
				max = (float)Math.max((double)max, (double)value);

				//--------------------------------------
				// extra
				//--------------------------------------
				trace.data().insertArray(values, this.valueCount);
				// Every trace gets the same sample axis from the parameters read by load.
				trace.data().setFirstSampleCoord(this.firstSampleCoord);
				trace.data().setSampleInterval(this.sampleInterval);
			}

			//--------------------------------------
			// labels
			//--------------------------------------
			ret.pickPlotData().add(
				Pecos.getColNameHorizon(0 + 1), Color.black, 5, Java2D_PointSymbol.FilledSquare);
			ret.pickPlotData().add(
				Pecos.getColNameHorizon(1 + 1), Color.magenta, 5, Java2D_PointSymbol.FilledSquare);
			ret.pickPlotData().add(
				Pecos.getColNameHorizon(2 + 1), Color.cyan, 5, Java2D_PointSymbol.FilledSquare);
			ret.pickPlotData().add(
				Pecos.getColNameHorizon(3 + 1), Color.black, 5, Java2D_PointSymbol.FilledSquare);

			//--------------------------------------
			// return ensemble
			//--------------------------------------
			return ret;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}

		// Reached only after an exception; the not-ready and missing-file cases already returned
		// an empty ensemble.
		return null;
	}

	/**
	 * These accessors read surveyGrid, so they need a completed load before use.
	 */
	public int getCrosslineMin() { return this.surveyGrid.crosslineMin(); }
	public int getInlineMin() { return this.surveyGrid.inlineMin(); }
	public int getInlineMax() { return this.surveyGrid.inlineMax(); }
	public Geometry getSurveyGrid() { return this.surveyGrid; }

	// decodes the lookup string table in two passes over length-prefixed parts
	private static final String[] lookupStrings;
	/**
	 * Each pass starts at offset -1 with a seed length, takes that many chars, XORs each with the
	 * pass mask combined with one of seven masks chosen by position modulo 7, interns the result,
	 * then reads the next part's length from the char that follows; when the first source runs out
	 * it restarts on the second with a new seed length and mask, filling temp in order.
	 */
	static
	{
		String[] temp = new String[24];
		int index = 0;
		String tempString = "";
		int length = ""
			.length();
		char tempChar = (char)5;
		int offset = -1;
		int runTimeMask = 42;
		boolean secondPass = false;
		while(true)
		{
			offset++;
			char[] chars = tempString.substring(offset, offset + tempChar).toCharArray();
			for(int count=0; count<chars.length; count++)
			{
				int mask;
				switch(count % 7)
				{
				case 0:
					mask = 110;
					break;
				case 1:
					mask = 55;
					break;
				case 2:
					mask = 117;
					break;
				case 3:
					mask = 16;
					break;
				case 4:
					mask = 23;
					break;
				case 5:
					mask = 114;
					break;
				default:
					mask = 118;
				}
				chars[count] = (char)(chars[count] ^ (runTimeMask ^ mask));
			}
			temp[index++] = new String(chars).intern();
			if((offset += tempChar) < length)
			{
				tempChar = tempString.charAt(offset);
				continue;
			}
			if(secondPass)
			{
				break;
			}
			tempString = "";
			length = "".length();
			tempChar = (char)4;
			offset = -1;
			runTimeMask = 126;
			secondPass = true;
		}
		lookupStrings = temp;
	}
}
