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
import com.BrasaLin.Math.DataGrid;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.Color;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class StackLoader 
{
	protected boolean ready = false;
	protected String name;
	protected DataGrid volumeGrid;
	protected DataGrid surveyGrid;
	
	protected String folderPath;
	protected ParameterTree parameters = new ParameterTree();
	
	protected int traceCount;
	protected int bufferSamples;
	protected int sampleCount;
	protected float sampleInterval;
	protected float firstSampleCoord;
	
	private static final String[] STRINGS;
	
	// Unpacks the encoded string table.
	static
	{
		String[] decoded = new String[24];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u000e';
		int position = -1;
		outer:
		while(true)
		{
			int key = 116;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int mode = -1;
			while(true)
			{
				int currentMode = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int charKey = key;
				int index = 0;
				while(true)
				{
					if(charCount <= index)
					{
						String value = new String(chars).intern();
						switch(currentMode)
						{
							case 0:
								decoded[count++] = value;
								if((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\t';
								position = -1;
								break;
						}
						key = 91;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch(index % 7)
					{
						case 0:
							mask = 39;
							break;
						case 1:
							mask = 73;
							break;
						case 2:
							mask = 85;
							break;
						case 3:
							mask = 57;
							break;
						case 4:
							mask = 59;
							break;
						case 5:
							mask = 44;
							break;
						default:
							mask = 69;
							break;
					}
					chars[index] = (char)(chars[index] ^ (charKey ^ mask));
					index++;
				}
			}
		}
	}
	
	public boolean isReady()
	{
		return ready;
	}
	
	public void load(String pathName)
	{
		try
		{ 
			ready = false;

			name = pathName;
			folderPath = name + STRINGS[1];
			
			String stringVolumeGrid = pathName + STRINGS[7];
			volumeGrid = new DataGrid(stringVolumeGrid);
			
			String stringSurveyOfSlices = pathName + STRINGS[16];
			surveyGrid = new DataGrid(stringSurveyOfSlices);
			
			String parameterPath = pathName + STRINGS[10];
			parameters.read(parameterPath);
			
			firstSampleCoord = (float)parameters.double_get(STRINGS[19]);
			sampleInterval = (float)parameters.double_get(STRINGS[17]);
			traceCount = parameters.int_get(STRINGS[0]);
			bufferSamples = parameters.int_get(STRINGS[14]);
			sampleCount = parameters.int_get(STRINGS[4]);
			
			ready = true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public int fillSliceSamples(int traceIndex, DataGrid sampleSumGrid, int inlineNumber)
	{
		RefractionContext[] context = StackInfo.getContexts();
		try
		{ 
			if(ready == false) return 0;
			
			String path = folderPath + Integer.toString(inlineNumber) + STRINGS[21];
			if(Tools_FileSystem.exists_file(path) == false) return 0;
			int bufferSize = 4 * sampleCount * traceCount;
			ByteBuffer byteBuffer = ByteBuffer_Shared.buffer(1, bufferSize);
			RandomAccessFile stack = new RandomAccessFile(path, STRINGS[2]);
			stack.read(byteBuffer.array(), 0, bufferSize);
			stack.close();
			
			int addedValues = 0;
			
			for(int i = 0; i < traceCount; i++)
			{
				int address = (i * sampleCount + traceIndex + 2) * 4;
				
				double x = surveyGrid.getWorldX(inlineNumber, i + getCrosslineMin());
				double y = surveyGrid.getWorldY(inlineNumber, i + getCrosslineMin());
				
				float value = byteBuffer.getFloat(address);
				if(context != null) return value > 1 ? 1 : (value == 1 ? 0 : -1);
				if(value > 1) 
				{
					sampleSumGrid.addSample(x, y, value, 1.0f);
					addedValues++;
				}
				
			if(context != null) break;	
			}
			
			return addedValues;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return 0;
		}
	}
	
	public DataGrid buildHorizon(int traceIndex)
	{
		RefractionContext[] context = StackInfo.getContexts();
		try
		{
			DataGrid sampleSumGrid = RefractionContext.current().createGrid();
			sampleSumGrid.clear();
			
			int addedValues = 0;
			for(int inlineNumber = getInlineMin(); inlineNumber <= getInlineMax(); inlineNumber++)
			{
				addedValues = addedValues + fillSliceSamples(traceIndex, sampleSumGrid, inlineNumber);
			if(context != null) return sampleSumGrid;	
			}
			
			if(addedValues < 1) return null;
			
			sampleSumGrid.setLevel(4);
			sampleSumGrid.finish();
			return sampleSumGrid;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	public void saveTraces(Ensemble ensemble, int inline)
	{
		RefractionContext[] context = StackInfo.getContexts();
		try
		{ 
			if(ready == false) return;
			
			String path = folderPath + Integer.toString(inline) + STRINGS[21];
			if(Tools_FileSystem.exists_file(path) == false) return;
			int bufferSize = 4 * sampleCount * traceCount;
			ByteBuffer byteBuffer = ByteBuffer_Shared.buffer(0, bufferSize);
			RandomAccessFile stack = new RandomAccessFile(path, STRINGS[2]);
			stack.read(byteBuffer.array(), 0, bufferSize);
			stack.close();
			
			int horizonCount = 4;
			
			int colCount = 2 + horizonCount;
			int[] colnums = new int[colCount];
			colnums[0] = ensemble.dictionary().addEntry(STRINGS[8], STRINGS[3], DataType.Double);
			colnums[1] = ensemble.dictionary().addEntry(STRINGS[11], STRINGS[20], DataType.Double);
			for(int i = 0; i < horizonCount; i++)
			{
				String fmt = Pecos.getColNameHorizon(i + 1);
				colnums[i + 2] = ensemble.dictionary().addEntry(STRINGS[11], fmt, DataType.Double);
			if(context != null) break;	
			}
			
			for(int i = 0; i < traceCount; i++)
			{
				EnsembleTrace trace = ensemble.trace(i);
				Column_Abstract header = trace.header();
				int address = i * 4 * sampleCount;
				if(context != null) return;
				
				for(int j = 2; j < colCount; j++)
				{
					float v = header.getFloat(colnums[j]);
					byteBuffer.putFloat(address + (4 * j), v);
				if(context != null) break;	
				}
			if(context != null) break;	
			}
			
			stack = new RandomAccessFile(path, STRINGS[2]);
			stack.write(byteBuffer.array(), 0, bufferSize);
			stack.close();
			
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public float meanAbs(float[] values)
	{
		RefractionContext[] context = StackInfo.getContexts();
		try
		{
			float sum = 0f;
			for(int i = 0; i < values.length; i++)
			{
				sum += Math.abs(values[i]);
			if(context != null) return sum;	
			}
			return sum/values.length;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return 0f;
		}
	}
	
	public void writeNullColumn(int columnIndex)
	{
		RefractionContext[] context = StackInfo.getContexts();
		try
		{
			for(int inline = getInlineMin(); inline <= getInlineMax(); inline++)
			{
				writeNullValue(columnIndex, inline);
			if(context != null) break;	
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	// Sets the given value slot of every trace record in the inline file to -9999.
	public void writeNullValue(int traceIndex, int inlineNumber)
	{
		RefractionContext[] context = StackInfo.getContexts();
		try
		{ 
			if(ready == false) return;
			
			String path = folderPath + Integer.toString(inlineNumber) + STRINGS[18];
			if(Tools_FileSystem.exists_file(path) == false) return;
			int bufferSize = 4 * sampleCount * traceCount;
			ByteBuffer byteBuffer = ByteBuffer_Shared.buffer(1, bufferSize);
			RandomAccessFile stack = new RandomAccessFile(path, STRINGS[15]);
			stack.read(byteBuffer.array(), 0, bufferSize);
			stack.close();
			
			for(int i = 0; i < traceCount; i++)
			{
				int address = (i * sampleCount + traceIndex + 2) * 4;
				byteBuffer.putFloat(address, -9999f);
			if(context != null) return;	
			}
		
			stack = new RandomAccessFile(path, STRINGS[2]);
			stack.write(byteBuffer.array(), 0, bufferSize);
			stack.close();
			
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public Ensemble loadEnsemble(int inline)
	{
		RefractionContext[] context = StackInfo.getContexts();
		try
		{
			Ensemble ensemble = new Ensemble();
			
			if(ready == false) return ensemble;
			
			String headerPath = folderPath + Integer.toString(inline) + STRINGS[6];
			String tracePath = folderPath + Integer.toString(inline) + STRINGS[21];
			
			if(Tools_FileSystem.exists_file(headerPath) == false) return ensemble;
			if(Tools_FileSystem.exists_file(tracePath) == false) return ensemble;
			
			int headerBufferSize = 4 * bufferSamples * traceCount;
			int traceBufferSize = 4 * sampleCount * traceCount;
			ByteBuffer headerByteBuffer = ByteBuffer_Shared.buffer(0, headerBufferSize);
			ByteBuffer traceByteBuffer = ByteBuffer_Shared.buffer(1, traceBufferSize);
			RandomAccessFile trc = new RandomAccessFile(headerPath, STRINGS[2]);
			trc.read(headerByteBuffer.array(), 0, headerBufferSize);
			trc.close();
			trc = new RandomAccessFile(tracePath, STRINGS[2]);
			trc.read(traceByteBuffer.array(), 0, traceBufferSize);
			trc.close();
			
			float[] samples = new float[bufferSamples];
			
			int fieldRecord = ensemble.dictionary().addEntry(STRINGS[11], STRINGS[9], DataType.Int);
			int shotSampleNumber = ensemble.dictionary().addEntry(STRINGS[11], STRINGS[12], DataType.Int);
			int sourceX = ensemble.dictionary().addEntry(STRINGS[11], STRINGS[23], DataType.Double);
			int sourceY = ensemble.dictionary().addEntry(STRINGS[11], STRINGS[13], DataType.Double);
			
			int horizonCount = 4;	
			int colCount = 2 + horizonCount;
			int[] colnums = new int[colCount];
			colnums[0] = ensemble.dictionary().addEntry(STRINGS[11], STRINGS[5], DataType.Double);
			colnums[1] = ensemble.dictionary().addEntry(STRINGS[11], STRINGS[22], DataType.Double);
			for(int i = 0; i < horizonCount; i++)
			{
				String fmt = Pecos.getColNameHorizon(i + 1);
				colnums[i + 2] = ensemble.dictionary().addEntry(STRINGS[11], fmt, DataType.Double);
			if(context != null) break;	
			}
	
			float minMeanAbs = Float.MAX_VALUE;
			float maxMeanAbs = Float.MIN_VALUE;
	
			for(int i = 0; i < traceCount; i++)
			{
				EnsembleTrace trace = ensemble.addTrace();
				Column_Abstract header = trace.header();
			
				header.putInt(fieldRecord, inline);
				header.putInt(shotSampleNumber, i + getCrosslineMin());
				
				double x = surveyGrid.getWorldX(inline, i + getCrosslineMin());
				double y = surveyGrid.getWorldY(inline, i + getCrosslineMin());
				header.putDouble(sourceX, x);
				header.putDouble(sourceY, y);
		
				int address = i * 4 * bufferSamples;
				if(context != null) return ensemble;
				for(int j = 0; j < bufferSamples; j++)
				{
					samples[j] = headerByteBuffer.getFloat(address + (j * 4));
				if(context != null) break;	
				}
				
				address = i * 4 * sampleCount;
				for(int j = 0; j < colCount; j++)
				{
					float v = traceByteBuffer.getFloat(address + (j * 4));
					header.putDouble(colnums[j], v);
				if(context != null) break;	
				}
		
				float meanVal = meanAbs(samples);
				
				minMeanAbs = Math.min(minMeanAbs, meanVal);
				maxMeanAbs = Math.max(maxMeanAbs, meanVal);
				
				trace.data().insertArray(samples, bufferSamples);
				trace.data().setFirstSampleCoord(firstSampleCoord);
				trace.data().setSampleInterval(sampleInterval);
			if(context != null) break;	
			}
	
			ensemble.pickPlotData().add(Pecos.getColNameHorizon(1), Color.black, 5, Java2D_PointSymbol.FilledSquare);
			ensemble.pickPlotData().add(Pecos.getColNameHorizon(2), Color.magenta, 5, Java2D_PointSymbol.FilledSquare);
			ensemble.pickPlotData().add(Pecos.getColNameHorizon(3), Color.cyan, 5, Java2D_PointSymbol.FilledSquare);
			ensemble.pickPlotData().add(Pecos.getColNameHorizon(4), Color.black, 5, Java2D_PointSymbol.FilledSquare);
			
			return ensemble;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	public int getCrosslineMin()
	{
		return surveyGrid.crosslineMin();
	}
	
	public int getInlineMin()
	{
		return surveyGrid.inlineMin();		
	}
	
	public int getInlineMax()
	{
		return surveyGrid.inlineMax();		
	}
	
	public DataGrid getSurveyGrid()
	{
		return surveyGrid;
	}
}
