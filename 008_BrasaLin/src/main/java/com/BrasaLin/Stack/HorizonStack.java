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

/** Class for computing stacked horizons in refraction datasets. */
public class HorizonStack
	{
	/** Flag indicating if the contents are loaded. */
	protected boolean loaded = false;


	/** Base name of the files on disk - used to build the extensions for other files. */
	protected String baseName;


	/** Gets the status of this data. */
	public boolean isLoaded() { return loaded; }


	/** Indexes of the cells in the grid. */
	protected com.BrasaLin.Math.SurfaceGrid indexGrid;


	/** World coordinates of the cells in the grid. */
	protected com.BrasaLin.Math.SurfaceGrid worldGrid;


	/** Directory on disk used for saving the opened stacked horizons data. */
	protected String directory;
	

	/** Parameters for this dataset. */
	protected ParameterTree parameters = new ParameterTree();


	/** Number of traces per inline. */
	protected int traceCount;


	/** Number of values per trace in the header file */
	protected int valuesPerTrace;


	/** Length of each trace in samples. */
	protected int recordLength;


	/** Sample interval for the data in milliseconds. */
	protected float sampleInterval;


	/** Time of the first sample in the data in milliseconds. */
	protected float firstSample;
	

	/** Initializes this object. */
	public HorizonStack() 
		{
		}


	/** Loads the object from disk. 
	 * @param[in] filePath File path to the parameter file.
	 */
	public void load(String filePath)
		{
		try
			{
			// set the default state to not loaded
			loaded = false;

			baseName = filePath;					// base name for the files on disk used use to build extensions for file names

			directory = baseName + "" + lookupStrings[6];				// directory name for reading headers and trace files from

			String filePath2 = filePath + "" + lookupStrings[9];			// name of file containing index information
			indexGrid = new com.BrasaLin.Math.SurfaceGrid(filePath2);

			filePath2 = filePath + "" + lookupStrings[10];				// name of file containing surface information
			worldGrid = new com.BrasaLin.Math.SurfaceGrid(filePath2);
				
			filePath2 = filePath + "" + lookupStrings[1];				// name of file containing project parameters
			parameters.read(filePath2);

			firstSample = (float)parameters.double_get(lookupStrings[15]);			// time of the first sample
			sampleInterval = (float)parameters.double_get(lookupStrings[23]);		// sample time interval in milliseconds
			traceCount = parameters.int_get(lookupStrings[14]);						// number of traces per inline
			valuesPerTrace = parameters.int_get(lookupStrings[18]);					// number of values per trace in the header file
			recordLength = parameters.int_get(lookupStrings[0]);						// length of each trace in samples

			// set the default state to loaded
			loaded = true;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}
	

	/** Inserts/overwrites location information to a surface for an entire inline.
	 * This points the values to be interpolated by the surface grid object which is used to contour the
	 * data. 
	 * @param[in] depthTag Tag indicating which depth field to display on the horizon stack. 
	 * @param[out] surfaceGrid Surface grid to add the points to.
	 * @param[in] inline_value The inline whose points are added.
	 * @return Returns the number of points that were added. 
	 */
	public int addPoints(int depthTag, com.BrasaLin.Math.SurfaceGrid surfaceGrid, int inline_value)
		{
		int array_index;
		float value;
		double worldX, worldY;

		int points = 0;

		try
			{
			// if the stacked horizon data is not currently loaded
			if (!loaded) return 0;

			String pathName = directory + "" + Integer.toString(inline_value) + lookupStrings[16];

			// if the stacked horizon data for this inline cannot be found
			if (!Tools_FileSystem.exists_file(pathName)) return 0;

			int bytes = traceCount * 4 * recordLength;				// number of bytes required to hold all trace y-values

			ByteBuffer bb = ByteBuffer_Shared.buffer(1, bytes);

			// open trace data file for reading
			RandomAccessFile file = new RandomAccessFile(pathName, lookupStrings[17]);

			// read the data
			file.read(bb.array(), 0, bytes);

			// close the file
			file.close();

			for (int t=0;t<traceCount;t++)
				{
				array_index = ((4 * t) * recordLength);						 // add offset to beginning of trace
				array_index += (4 * (2 + depthTag));							// add offset to depth tag data

				worldX = worldGrid.getWorldX(inline_value, t + getCrosslineMin());		// get the x coordinate
				worldY = worldGrid.getWorldY(inline_value, t + getCrosslineMin());		// get the y coordinate            
				value = bb.getFloat(array_index);								// value for this grid cell
					
				// if the value is significant
				if (value > 1f)
					{
					surfaceGrid.accumulateAt(worldX, worldY, value, 1f);
					++points;
					}
				}
			
			return points;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			return 0;
			}
		}
	

	/** Collects points for a parameter to a new surface grid.
	 * @param[in] depthTag Tag indicating which depth field to display on the horizon stack. 
	 * @return Returns the new surface grid or null. 
	 */
	public com.BrasaLin.Math.SurfaceGrid collectPoints(int depthTag)
		{
		try
			{
			com.BrasaLin.Refraction.RefractionProject project = com.BrasaLin.Refraction.RefractionProject.SharedVariables();

			com.BrasaLin.Math.SurfaceGrid surfaceGrid = project.getSurfaceGrid();
			surfaceGrid.clearGrid();		// reset the grid

			// add all the points from data on disk
			int points = 0;

			for (int i=getInlineMin();i<=getInlineMax();++i)
				points += addPoints(depthTag, surfaceGrid, i);

			// if no points were found
			if (points < 1) return null;

			surfaceGrid.fit(4);

			surfaceGrid.releaseWorkingArrays();
		
			return surfaceGrid;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			return null;
			}
		}

	/** Exports header values from the target ensemble to the inline header file for the specified inline.
	 * @param ens The ensemble to take the header values from. */
	public void exportHeaders(Ensemble ens, int inlineNumber)
		{
		int tags[];

		try
			{
			// if the stacked horizon data is not currently loaded
			if (!loaded) return;

			String pathName = directory + "" + Integer.toString(inlineNumber) + lookupStrings[16];

			// if the stacked horizon data for this inline cannot be found
			if (!Tools_FileSystem.exists_file(pathName)) return;

			int bytes = traceCount * 4 * recordLength;				// number of bytes required to hold all trace y-values

			ByteBuffer headerBuffer = ByteBuffer_Shared.buffer(0, bytes);

			// open trace data file for reading
			RandomAccessFile file = new RandomAccessFile(pathName, lookupStrings[17]);

			// read the data
			file.read(headerBuffer.array(), 0, bytes);

			// close the file
			file.close();

			// number of columns to export to the inline header file (two leading columns and four horizons)
			int traceColumns = 2 + 4;

			// allocate a buffer to hold the new values
			tags = new int[traceColumns];
		
			tags[0] = ens.dictionary().addEntry(lookupStrings[4], lookupStrings[11], DataType.Double);	
			tags[1] = ens.dictionary().addEntry(lookupStrings[4], lookupStrings[20], DataType.Double);		

			// add the columns to the dataset
			for (int i = 0; i < 4; i++)
				{
				// set the name for the destination column
				String name = Pecos.getColNameHorizon(i + 1);
		      		
				tags[i + 2] = ens.dictionary().addEntry(lookupStrings[4], name, DataType.Double);
				}

			// for each trace		
			for (int i = 0; i < traceCount; i++)
				{
				EnsembleTrace trc = ens.trace(i);

				Column_Abstract header = trc.header();

				int array_index = i * 4 * recordLength;

				// copy the values to the destination for this trace
				for (int j = 2; j < traceColumns; j++)
					{
					float value = header.getFloat(tags[j]);
					headerBuffer.putFloat(array_index + (4 * j), value);	
					}
				}

			file = new RandomAccessFile(pathName, lookupStrings[17]);

			// write the data
			file.write(headerBuffer.array(), 0, bytes);

			// close the file
			file.close();

			return;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			return;
			}
		}


	/** returns the average absolute value of an array
	 */
	public float meanAbs(float[] values)
		{
		try
			{
			float result = 0f;

			for (int i = 0; i < values.length; ++i) result += Math.abs(values[i]);
			
			result /= values.length;

			return result;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			return (float)0.0;
			}
		} 
	

	/** sets the depth field to nodata for every inline in the range
	 */
	public void fillNoDataRange(int depthTag)
		{
		try
			{
			// for the range of inlines
			for (int i = getInlineMin(); i <= getInlineMax(); i++) fillNoData(depthTag, i);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}


	/** Sets the specified depth field of every trace in an inline to no data (-9999). 
	 *  @param[in] depthTag Tag indicating which depth field to display on the horizon stack. 
	 */
	public void fillNoData(int depthTag, int inlineNumber)
		{
		int array_index;

		try
			{
			// if the stacked horizon data is not currently loaded
			if (!loaded) return;

			String pathName = directory + "" + Integer.toString(inlineNumber) + lookupStrings[16];

			// if the stacked horizon data for this inline cannot be found
			if (!Tools_FileSystem.exists_file(pathName)) return;

			int bytes = traceCount * 4 * recordLength;				// number of bytes required to hold all trace y-values

			ByteBuffer headerBuffer = ByteBuffer_Shared.buffer(1, bytes);

			// open trace data file for reading
			RandomAccessFile file = new RandomAccessFile(pathName, lookupStrings[17]);

			// read the data
			file.read(headerBuffer.array(), 0, bytes);

			// close the file
			file.close();

			for (int t=0;t<traceCount;t++)
				{
				array_index = ((4 * t) * recordLength);						 // add offset to beginning of trace
				array_index += (4 * (2 + depthTag));							// add offset to depth tag data

				headerBuffer.putFloat(array_index, -9999);
				}

			file = new RandomAccessFile(pathName, lookupStrings[17]);

			// write the data
			file.write(headerBuffer.array(), 0, bytes);

			// close the file
			file.close();

			return;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}


	/** Loads the ensemble for the specified inline number from disk. 
	 */
	public Ensemble loadEnsemble(int inlineNumber)
		{
		int array_index;

		try
			{
			Ensemble values = new Ensemble();

			// if there is no data to load
			if (!loaded) return values;

			String headerExtension = directory + "" + Integer.toString(inlineNumber) + lookupStrings[22];
			String traceExtension = directory + "" + Integer.toString(inlineNumber) + lookupStrings[19];

			// if one of the input files cannot be found
			if (!Tools_FileSystem.exists_file(headerExtension)) return values;
			if (!Tools_FileSystem.exists_file(traceExtension)) return values;

			int headerBytes = traceCount * 4 * valuesPerTrace;		// number of bytes required to hold all trace header values per trace
			int traceBytes = traceCount * 4 * recordLength;			// number of bytes required to hold all trace y-values

			ByteBuffer headerBuffer = ByteBuffer_Shared.buffer(0, headerBytes);
			ByteBuffer traceBuffer = ByteBuffer_Shared.buffer(1, traceBytes);

			// open trace data file for reading
			RandomAccessFile file = new RandomAccessFile(headerExtension, lookupStrings[8]);

			// read the data
			file.read(headerBuffer.array(), 0, headerBytes);

			// close the file
			file.close();

			// open trace data file for reading
			file = new RandomAccessFile(traceExtension, lookupStrings[17]);

			// read the data
			file.read(traceBuffer.array(), 0, traceBytes);

			// close the file
			file.close();

			// create an array of floats to hold all trace header values for an individual trace
			float[] buffer = new float[valuesPerTrace];

			// add the entries to the dataset
			int destOffset = values.dictionary().addEntry(lookupStrings[5], lookupStrings[21], DataType.Int);		
			int destCrossline = values.dictionary().addEntry(lookupStrings[4], lookupStrings[13], DataType.Int);		
			int destWorldX = values.dictionary().addEntry(lookupStrings[4], lookupStrings[12], DataType.Double);		
			int destWorldY = values.dictionary().addEntry(lookupStrings[4], lookupStrings[7], DataType.Double);

			// number of columns to read from the inline header file (two leading columns and four horizons)
			int traceColumns = 2 + 4;

			// allocate a buffer to hold the new values
			int[] tags = new int[traceColumns];
		
			tags[0] = values.dictionary().addEntry(lookupStrings[4], lookupStrings[2], DataType.Double);	
			tags[1] = values.dictionary().addEntry(lookupStrings[4], lookupStrings[3], DataType.Double);		

			// add the horizon depth columns to the dataset
			for (int i = 0; i < 4; i++)
				{
				// set the name for the destination column
				String name = Pecos.getColNameHorizon(i + 1);
		      		
				tags[i + 2] = values.dictionary().addEntry(lookupStrings[4], name, DataType.Double);
				}

			// range of the mean absolute values of the traces
			float meanMinimum = Float.MAX_VALUE;
			float meanMaximum = Float.MIN_VALUE;

			for (int j = 0; j < traceCount; ++j)
				{
				EnsembleTrace trc = values.addTrace();
				Column_Abstract header = trc.header();

				// set the inline and crossline numbers for this trace
				header.putInt(destOffset, inlineNumber);			
				header.putInt(destCrossline, j + getCrosslineMin());

				// set the world xy coordinate for the location of this trace
				double world_x = worldGrid.getWorldX(inlineNumber, j + getCrosslineMin());		// get the x coordinate
				double world_y = worldGrid.getWorldY(inlineNumber, j + getCrosslineMin());		// get the y coordinate

				// set the world coordinates for the trace
				header.putDouble(destWorldX, world_x);
				header.putDouble(destWorldY, world_y);

				// get the offset to the array of data for this entire trace
				array_index = j * 4 * valuesPerTrace;

				// copy the values to the destination for this trace
				for (int i = 0; i < valuesPerTrace; i++)
					{
					float t = headerBuffer.getFloat(array_index + (i * 4));
					buffer[i] = t;
					}

				array_index = j * 4 * recordLength;

				// copy the values to the destination for this trace
				for (int i = 0; i < traceColumns; i++)
					{
					float value = traceBuffer.getFloat(array_index + (4 * i));
					header.putDouble(tags[i], value);	
					}

				float traceValue = meanAbs(buffer);
					
				meanMinimum = Math.min(meanMinimum, traceValue);
				meanMaximum = Math.max(meanMaximum, traceValue);

				// insert this array into the trace data
				trc.data().insertArray(buffer, valuesPerTrace);

				// set the sample interval and start time in milliseconds
				trc.data().setFirstSampleCoord(firstSample);
				trc.data().setSampleInterval(sampleInterval);
				}


			// add a pick plot data set to the ensemble
			values.pickPlotData().add(Pecos.getColNameHorizon(1), Color.black, 5, Java2D_PointSymbol.FilledSquare);
			values.pickPlotData().add(Pecos.getColNameHorizon(2), Color.magenta, 5, Java2D_PointSymbol.FilledSquare);
			values.pickPlotData().add(Pecos.getColNameHorizon(3), Color.cyan, 5, Java2D_PointSymbol.FilledSquare);
			values.pickPlotData().add(Pecos.getColNameHorizon(4), Color.black, 5, Java2D_PointSymbol.FilledSquare);

			return values;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			return null;
			}
		}


	/** Utility to get the minimum crossline. */
	public int getCrosslineMin() { return worldGrid.crosslineMin(); }


	/** Utility to get the minimum inline. */
	public int getInlineMin() { return worldGrid.inlineMin(); }


	/** Utility to get the maximum inline. */
	public int getInlineMax() { return worldGrid.inlineMax(); }


	/** Gets the grid interface for this object. */
	public com.BrasaLin.Math.SurfaceGrid getWorldGrid() { return worldGrid; }


	/** Table of decoded and interned lookup strings. */
	private static final String[] lookupStrings;

	static
		{
		String[] strings = new String[24];
		int s = 0;

		// first table of encoded strings; every piece after the first is preceded by its length
		String table = "";
		int tableLength = table.length();
		int pieceLength = '\u000b';
		int position = -1;
		int mask = 1;
		boolean secondTable = false;

		while (true)
			{
			++position;
			char[] chars = table.substring(position, position + pieceLength).toCharArray();

			// unmask each character with a key that repeats every 7 characters
			for (int k = 0; k < chars.length; k++)
				{
				int key;
				switch (k % 7)
					{
					case 0:
						key = 81;
						break;
					case 1:
						key = 62;
						break;
					case 2:
						key = 108;
						break;
					case 3:
						key = 86;
						break;
					case 4:
						key = 11;
						break;
					case 5:
						key = 13;
						break;
					default:
						key = 65;
						break;
					}
				chars[k] = (char)(chars[k] ^ (mask ^ key));
				}

			strings[s++] = new String(chars).intern();

			position += pieceLength;
			if (position < tableLength)
				{
				pieceLength = table.charAt(position);
				continue;
				}

			if (secondTable) break;

			// second table of encoded strings
			table = "";
			tableLength = table.length();
			pieceLength = '\u0005';
			position = -1;
			mask = 125;
			secondTable = true;
			}

 		// assign the static table of lookup strings in this source file
		lookupStrings = strings;
		}
	}
