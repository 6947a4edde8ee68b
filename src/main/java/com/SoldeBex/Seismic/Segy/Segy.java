package com.SoldeBex.Seismic.Segy;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.ISeismicFile;
import com.SoldeBex.Seismic.ImportLimit;
import com.SoldeBex.Seismic.SeismicFileType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_ByteArray;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.swing.JOptionPane;

// Storage for open file 
public class Segy implements ISeismicFile
{
	// Constructor
	public Segy()
	{
		
	}
		
	// Access to listener manager
	@Override
	public GenericObjectListener getListenerController()
	{
		return m_listenerManager;
	}
	
	// Overwrite the sample interval in the binary header of the file
	public void changeSampleInterval(int microseconds)
	{
		try
		{
			// File needs to be OK
			if (this.isFileOK() == false)
			{
				return;
			}
			
			// Open for write access
			RandomAccessFile raf = new RandomAccessFile(m_fileName, "rw");
	
			// Read entire header
			ByteBuffer headerBuffer = ByteBuffer.allocate(3600);
			raf.read( headerBuffer.array(), 0, 3600 );	
			// The byte order must be set before putShort. Offset 3216 is the SEG-Y binary header
			// sample interval (bytes 3217-3218), a 16-bit value in microseconds, so values above
			// 32767 do not fit. All 3600 bytes are written back at offset 0, leaving the rest of
			// the header unchanged.
			headerBuffer.order(m_header.FileByteOrder);
			
			// Insert sample interval at correct byte location
			headerBuffer.putShort(3216,(short) microseconds);
					
			// Write header to file
			raf.seek(0);
			raf.write(headerBuffer.array(),0,3600);	
			
			// Close file
			raf.close();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	// Write a byte-per-sample copy of the traces, scaled per window of samples
	public void outputWindowedCompression(String outputFileName, int maxSamples)
	{
		try
		{
			if (this.isFileOK() == false)
			{
				return;
			}

			float digi = m_header.SampleInterval;			
			int numTracesPerChunk = 1000;
			
			// The minimum of 10 is applied first and the trace length wins. With 6 samples per
			// trace the result is 6, which gives 0 windows here.
			maxSamples=Math.max(maxSamples,10);
			maxSamples=Math.min(maxSamples,this.samplesPerTrace());
						
			// Get sample byte count
			byte[] inputByteArray = null;
			// Only the IBM, IEEE and Short formats size this array. For any other format it stays
			// null, and the trace loop throws into ExceptionMonitor.
			if (m_header.SampleFormat == Segy_SampleFormat.IBM)
				inputByteArray = new byte[4*maxSamples];
			if (m_header.SampleFormat == Segy_SampleFormat.IEEE)
				inputByteArray = new byte[4*maxSamples];
			if (m_header.SampleFormat == Segy_SampleFormat.Short)
				inputByteArray = new byte[2*maxSamples];
			float[] inputFloatArray = new float[maxSamples];
		
			// Create input and out byte buffers
			int bytesPerInputTrace=this.bytesPerTrace();
			int numBytesInInputChunk=numTracesPerChunk*bytesPerInputTrace;
						
			// General traceheader
			ByteBuffer headerBuffer = ByteBuffer.allocate(3600);

			// Create input buffer
			ByteBuffer inputBuffer = ByteBuffer_Shared.buffer(0,numBytesInInputChunk);
							
			// Amplitude will be output as one byte per sample and then segmented.
			// One segment every 'samplesPerWindow' samples.  And for each segment
			// we store one 32 float scale factor.
			int samplesPerWindow=10;
			int windowsPerTrace=maxSamples/samplesPerWindow;
			int bytesPerWindow=4+samplesPerWindow;
			// Each output trace starts with a 4-byte float written as 0. Then, per window, it
			// holds a 4-byte scale factor and 10 signed bytes. Example: maxSamples 1001 gives 100
			// windows of 14 bytes and 1404 bytes per trace, and the trailing sample is not
			// written. Trace headers are not written at all.
			int bytesPerOutputTrace=4+bytesPerWindow*windowsPerTrace;
			int samplesPerTrace=windowsPerTrace*samplesPerWindow;
			int numBytesInOutputChunk=numTracesPerChunk*bytesPerOutputTrace;
			
			// Output header
			ByteBuffer outputHeaderBuffer = ByteBuffer.allocate(100);
			// The 100-byte file header holds the magic and version ints, the sample interval float
			// in ms, samplesPerWindow and windowsPerTrace, and the rest stays zero.
			// ByteBuffer.allocate makes these big-endian.
			int magic=420024;
			int version=1000;
			outputHeaderBuffer.putInt(0,magic);
			outputHeaderBuffer.putInt(4,version);
			outputHeaderBuffer.putFloat(8,digi);
			outputHeaderBuffer.putInt(12,samplesPerWindow);
			outputHeaderBuffer.putInt(16,windowsPerTrace);
			
			// Create output buffer
			ByteBuffer outputBuffer = ByteBuffer_Shared.buffer(1,numBytesInOutputChunk);
		
			// Open for write access
			RandomAccessFile writer = new RandomAccessFile(outputFileName, "rw");
			writer.setLength(0);
			RandomAccessFile reader = new RandomAccessFile(m_fileName, "r");

			// Read header and keep.
			reader.read( headerBuffer.array(), 0, 3600 );	
			headerBuffer.order(m_header.FileByteOrder);
			
			// Write first 100 bytes to output file
			writer.write(outputHeaderBuffer.array(),0,100);	
					
			int startIndex=0;
			while (startIndex<this.traceCount())
			{
				// Number to read
				int numTraces=numTracesPerChunk;
				// The last chunk is clamped to the trace count, so 2500 traces are read as 1000,
				// 1000 and 500. Reads are sequential from just after the 3600-byte header, and the
				// reader position carries from one chunk to the next.
				int lastIndex=startIndex+numTraces-1;
				if (lastIndex>=this.traceCount())
					lastIndex=(int)this.traceCount()-1;
				numTraces=lastIndex-startIndex+1;		
				
				// Read next set of traces
				reader.read(inputBuffer.array(),0,numTraces*bytesPerInputTrace);

				// Convert one trace at a time
				byte[] input=inputBuffer.array();
				byte[] output = outputBuffer.array();
				int outputIndex=0;
				int inputIndex=0;
				for (int n=0;n<numTraces;n++)
				{
					// For this trace, get sample bytes (ignore header)
					for (int k=0;k<inputByteArray.length;k++)
						inputByteArray[k]=input[inputIndex+240+k];
						
					// Convert to floats
					if (m_header.SampleFormat == Segy_SampleFormat.IBM)
						Tools_ByteArray.populateFloatUsingIBM(inputByteArray, inputFloatArray);
					else if (m_header.SampleFormat == Segy_SampleFormat.IEEE)
						Tools_ByteArray.populateFloatUsingIEEE(m_header.FileByteOrder,inputByteArray, inputFloatArray);
					else if (m_header.SampleFormat == Segy_SampleFormat.Short)
						Tools_ByteArray.populateFloatUsingShort(m_header.FileByteOrder,inputByteArray, inputFloatArray);
				
					// For this trace, window byte-wise
					outputIndex=n*bytesPerOutputTrace;
					outputBuffer.putFloat(outputIndex,0.0f);		
					outputIndex+=4;
					
					// One segment at a time
					for (int w=0;w<windowsPerTrace;w++)
					{
						// Find local max
						float max=1.0e-20f;
						for (int s=0;s<samplesPerWindow;s++)
						{
							float inputSample=inputFloatArray[s+w*samplesPerWindow];
							max=Math.max(max,Math.abs(inputSample));
						}
						
						// Calc and save scale factor (need 125 here instead of 127 due to rounding)
						float scalar=125.0f/max;
						outputBuffer.putFloat(outputIndex,scalar);		
						outputIndex+=4;
						
						// Convert to byte
						for (int s=0;s<samplesPerWindow;s++)
						{
							float inputSample=inputFloatArray[s+w*samplesPerWindow];
							output[outputIndex++]=(byte)(scalar*inputSample);	
						}
					}
					
					// Go to next input trace (ignore scalars, ignore potential
					// samples in segments that sliced past array.
					inputIndex+=bytesPerInputTrace;
				}
										
				// Dump these traces to output file			
				writer.write(outputBuffer.array(),0, numTraces*bytesPerOutputTrace);	

				// Increment trace pointer
				startIndex+=numTraces;		
				System.out.println("startIndex = "+startIndex);
			}
						
			// Close files
			reader.close();
			writer.close();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	// Write a copy holding only traces whose header value lies in [min,max]
	public void outputHeaderFilteredVersion(String outputFileName, int header, int min, int max)
	{
		try
		{
			if (this.isFileOK() == false)
			{
				return;
			}

			// How dense
			int numTracesPerChunk=1000;

			
			// Create input and out byte buffers
			int bytesPerTrace=this.bytesPerTrace();
			int numBytesInChunk=numTracesPerChunk*bytesPerTrace;
			
			// Open for write access
			RandomAccessFile writer = new RandomAccessFile(outputFileName, "rw");
			writer.setLength(0);
		
			// Open for read access
			RandomAccessFile reader = new RandomAccessFile(m_fileName, "r");

			// General traceheader
			ByteBuffer headerBuffer = ByteBuffer.allocate(3600);

			// Create buffers
			ByteBuffer inputBuffer = ByteBuffer_Shared.buffer(0,numBytesInChunk);
			ByteBuffer outputBuffer = ByteBuffer_Shared.buffer(1,numBytesInChunk);
			
			// Read entire header and keep
			reader.read( headerBuffer.array(), 0, 3600 );	
			// The text and binary headers are copied unchanged, since only whole traces are
			// dropped.
			writer.write( headerBuffer.array(),0, 3600);	
			inputBuffer.order(m_header.FileByteOrder);
					
			int startIndex=0;
			while (startIndex<this.traceCount())
			{
				// Number to read
				int numTraces=numTracesPerChunk;
				int lastIndex=startIndex+numTraces-1;
				if (lastIndex>=this.traceCount())
					lastIndex=(int)this.traceCount()-1;
				numTraces=lastIndex-startIndex+1;		
				
				// Read next set of traces
				reader.read(inputBuffer.array(),0,numTraces*bytesPerTrace);

				// Check if this trace passes test
				byte[] input=inputBuffer.array();
				byte[] output = outputBuffer.array();
				int outputCount=0;
					
				for (int n=0;n<numTraces;n++)
				{
					// Getoffset of value to filter on
					int headerOffset=n*bytesPerTrace+header;
					// Here `header` is a 0-based byte offset inside the trace header, unlike the
					// 1-based ImportLimit positions. The value is read as a 4-byte int in the byte
					// order set above, and the range is inclusive.
					int headerValue=inputBuffer.getInt(headerOffset);
				
					// Is value in given range?
					if (headerValue<min||headerValue>max)
						continue;
				
					// Get offset to input data for this trace and the output
					int inputIndex=n*bytesPerTrace;
					int outputIndex=outputCount*bytesPerTrace;
						
					// Copy trace
					for (int k=0;k<bytesPerTrace;k++)
						output[outputIndex+k]=input[inputIndex+k];
						
					// Done with this trace
					outputCount++;
					
				}
	
				// At least one trace passed?
				if (outputCount>=1)
				{										
					// Dump these traces to output file			
					writer.write(outputBuffer.array(),0, outputCount*bytesPerTrace);	
				}
		
				// Increment trace pointer
				startIndex+=numTraces;		
				System.out.println("startIndex = "+startIndex);
			}
						
			// Close files
			reader.close();
			writer.close();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	

	// Write a copy with samples scaled to shorts per trace
	public void outputCompressedVersion(String outputFileName, int maxSamples)
	{
		try
		{
			if (this.isFileOK() == false)
			{
				return;
			}

			float digi = m_header.SampleInterval;
			// SampleInterval is in milliseconds here. A file within 0.01 of 2 ms goes to the
			// subsampling writer instead, and no clamping is done in this method for that case.
			if (Math.abs(2.0f-digi)<0.01f)
			{
				// For 2ms, special subsampling
				this.outputCompressedVersion_SubSample(outputFileName,maxSamples);
				return;
			}
			
			maxSamples=Math.max(maxSamples,10);
			maxSamples=Math.min(maxSamples,this.samplesPerTrace());
			
			int numTracesPerChunk = 1000;
			
			// Get sample byte count
			byte[] inputByteArray = null;
			if (m_header.SampleFormat == Segy_SampleFormat.IBM)
				inputByteArray = new byte[4*maxSamples];
			if (m_header.SampleFormat == Segy_SampleFormat.IEEE)
				inputByteArray = new byte[4*maxSamples];
			if (m_header.SampleFormat == Segy_SampleFormat.Short)
				inputByteArray = new byte[2*maxSamples];
			float[] inputFloatArray = new float[maxSamples];
		
			// Create input and out byte buffers
			int bytesPerOutputTrace=240+2*maxSamples;
			int bytesPerInputTrace=this.bytesPerTrace();
			int numBytesInOutputChunk=numTracesPerChunk*bytesPerOutputTrace;
			int numBytesInInputChunk=numTracesPerChunk*bytesPerInputTrace;
			
			// Open for write access
			RandomAccessFile writer = new RandomAccessFile(outputFileName, "rw");
			writer.setLength(0);
		
			// Open for read access
			RandomAccessFile reader = new RandomAccessFile(m_fileName, "r");

			// General traceheader
			ByteBuffer headerBuffer = ByteBuffer.allocate(3600);

			// Create buffers
			ByteBuffer inputBuffer = ByteBuffer_Shared.buffer(0,numBytesInInputChunk);
			ByteBuffer outputBuffer = ByteBuffer_Shared.buffer(1,numBytesInOutputChunk);
			
			// Read entire header and keep
			reader.read( headerBuffer.array(), 0, 3600 );	
			headerBuffer.order(m_header.FileByteOrder);
			// outputBuffer takes the file byte order so the per-trace shorts agree with the
			// header. Below, offset 3224 gets format code 3 (2-byte integer) and 3220 the new
			// sample count, while the sample interval is kept.
			outputBuffer.order(m_header.FileByteOrder);
			
			// Reset two values in output
			headerBuffer.putShort(3224,(short) Segy_SampleFormat.Short.Value);
			headerBuffer.putShort(3220,(short) maxSamples);
			
			// Write modified header
			writer.write( headerBuffer.array(),0, 3600);	

			
			int startIndex=0;
			while (startIndex<this.traceCount())
			{
				// Number to read
				int numTraces=numTracesPerChunk;
				int lastIndex=startIndex+numTraces-1;
				if (lastIndex>=this.traceCount())
					lastIndex=(int)this.traceCount()-1;
				numTraces=lastIndex-startIndex+1;		
				
				// Read next set of traces
				reader.read(inputBuffer.array(),0,numTraces*bytesPerInputTrace);

				// Convert one trace at a time
				byte[] input=inputBuffer.array();
				byte[] output = outputBuffer.array();
				int outputIndex=0;
				int inputIndex=0;
				for (int n=0;n<numTraces;n++)
				{
					// Copy header
					for (int k=0;k<240;k++)
						output[outputIndex+k]=input[inputIndex+k];

					// For this trace, get sample bytes (ignore header)
					for (int k=0;k<inputByteArray.length;k++)
						inputByteArray[k]=input[inputIndex+240+k];
						
					// Convert to floats
					if (m_header.SampleFormat == Segy_SampleFormat.IBM)
						Tools_ByteArray.populateFloatUsingIBM(inputByteArray, inputFloatArray);
					else if (m_header.SampleFormat == Segy_SampleFormat.IEEE)
						Tools_ByteArray.populateFloatUsingIEEE(m_header.FileByteOrder,inputByteArray, inputFloatArray);
					else if (m_header.SampleFormat == Segy_SampleFormat.Short)
						Tools_ByteArray.populateFloatUsingShort(m_header.FileByteOrder,inputByteArray, inputFloatArray);
					
					// Get scalar
					float max=1.0e-30f;
					for (int s=0;s<maxSamples;s++)
					{
						float sample=inputFloatArray[s];
						max=Math.max(max,Math.abs(sample));
					}
					// 31000 leaves headroom under the short maximum of 32767. Example: a peak of
					// 2.5 gives a scalar of 12400, and that peak writes as 31000. The 1e-30 floor
					// keeps an all-zero trace from dividing by zero.
					float scalar=31000.0f/max;
					
					// Convert to short
					for (int s=0;s<maxSamples;s++)
					{
						float value=inputFloatArray[s];
						short sample=(short)(scalar*value);
						outputBuffer.putShort(outputIndex+240+2*s,sample);			
					}
						
					// Go to next output trace (ignore scalars, ignore potential
					// samples in segments that sliced past array.
					outputIndex+=bytesPerOutputTrace;
					inputIndex+=bytesPerInputTrace;
				}
										
				// Dump these traces to output file			
				writer.write(outputBuffer.array(),0, numTraces*bytesPerOutputTrace);	

				// Increment trace pointer
				startIndex+=numTraces;		
				System.out.println("startIndex = "+startIndex);
			}
						
			// Close files
			reader.close();
			writer.close();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	// Write a copy with samples scaled to shorts, subsampled by two (output at 4ms)
	public void outputCompressedVersion_SubSample(String outputFileName, int maxSamples)
	{
		try
		{
			if (this.isFileOK() == false)
			{
				return;
			}

			maxSamples=Math.max(maxSamples,10);
			// Each output sample consumes two input samples, so output is capped at half the trace
			// length. Example: 3001 samples and maxSamples 2000 give 1500 output samples read from
			// 3000 input samples.
			maxSamples=Math.min(maxSamples,this.samplesPerTrace()/2);
			
			// Double the sample since we're subsampling
			int numOutputSamples=maxSamples;
			int numInputSamples=2*maxSamples;
			
			int numTracesPerChunk = 1000;
			
			// Get sample byte count
			byte[] inputByteArray = null;
			if (m_header.SampleFormat == Segy_SampleFormat.IBM)
				inputByteArray = new byte[4*numInputSamples];
			if (m_header.SampleFormat == Segy_SampleFormat.IEEE)
				inputByteArray = new byte[4*numInputSamples];
			if (m_header.SampleFormat == Segy_SampleFormat.Short)
				inputByteArray = new byte[2*numInputSamples];
			float[] inputFloatArray = new float[numInputSamples];
		
			// Create input and out byte buffers
			int bytesPerOutputTrace=240+2*numOutputSamples;
			int bytesPerInputTrace=this.bytesPerTrace();
			int numBytesInOutputChunk=numTracesPerChunk*bytesPerOutputTrace;
			int numBytesInInputChunk=numTracesPerChunk*bytesPerInputTrace;
			
			// Open for write access
			RandomAccessFile writer = new RandomAccessFile(outputFileName, "rw");
			writer.setLength(0);
		
			// Open for read access
			RandomAccessFile reader = new RandomAccessFile(m_fileName, "r");

			// General traceheader
			ByteBuffer headerBuffer = ByteBuffer.allocate(3600);

			// Create buffers
			ByteBuffer inputBuffer = ByteBuffer_Shared.buffer(0,numBytesInInputChunk);
			ByteBuffer outputBuffer = ByteBuffer_Shared.buffer(1,numBytesInOutputChunk);
			
			// Read entire header and keep
			reader.read( headerBuffer.array(), 0, 3600 );	
			headerBuffer.order(m_header.FileByteOrder);
			outputBuffer.order(m_header.FileByteOrder);
			
			// Reset three values in output
			headerBuffer.putShort(3224,(short) Segy_SampleFormat.Short.Value);
			headerBuffer.putShort(3220,(short) numOutputSamples);
			// 4000 microseconds doubles the 2 ms interval this method is routed from. Format code
			// 3 (2-byte integer) and the new sample count are also written.
			headerBuffer.putShort(3216,(short) 4000);
			
			// Write modified header
			writer.write( headerBuffer.array(),0, 3600);	

			
			int startIndex=0;
			while (startIndex<this.traceCount())
			{
				// Number to read
				int numTraces=numTracesPerChunk;
				int lastIndex=startIndex+numTraces-1;
				if (lastIndex>=this.traceCount())
					lastIndex=(int)this.traceCount()-1;
				numTraces=lastIndex-startIndex+1;		
				
				// Read next set of traces
				reader.read(inputBuffer.array(),0,numTraces*bytesPerInputTrace);

				// Convert one trace at a time
				byte[] input=inputBuffer.array();
				byte[] output = outputBuffer.array();
				int outputIndex=0;
				int inputIndex=0;
				for (int n=0;n<numTraces;n++)
				{
					// Copy header
					for (int k=0;k<240;k++)
						output[outputIndex+k]=input[inputIndex+k];

					// For this trace, get sample bytes (ignore header)
					for (int k=0;k<inputByteArray.length;k++)
						inputByteArray[k]=input[inputIndex+240+k];
						
					// Convert to floats
					if (m_header.SampleFormat == Segy_SampleFormat.IBM)
						Tools_ByteArray.populateFloatUsingIBM(inputByteArray, inputFloatArray);
					else if (m_header.SampleFormat == Segy_SampleFormat.IEEE)
						Tools_ByteArray.populateFloatUsingIEEE(m_header.FileByteOrder,inputByteArray, inputFloatArray);
					else if (m_header.SampleFormat == Segy_SampleFormat.Short)
						Tools_ByteArray.populateFloatUsingShort(m_header.FileByteOrder,inputByteArray, inputFloatArray);
				
					// Get scalar
					float max=1.0e-30f;
					for (int s=0;s<inputFloatArray.length;s++)
					{
						float sample=inputFloatArray[s];
						max=Math.max(max,Math.abs(sample));
					}
					// The peak is taken over all input samples before filtering. The filter
					// weights sum to 1, so no filtered value exceeds the peak and every short
					// stays within ±31000.
					float scalar=31000.0f/max;
										
					// Convert to short
					for (int s=0;s<numOutputSamples;s++)
					{
						// Get 3 input samples
						float inputm1=0.0f;
						// This is 1/4, 1/2, 1/4 smoothing centred on each even input sample. The
						// right neighbour 2s+1 is at most 2*maxSamples-1, so it always exists.
						// Only the first output sample lacks a left neighbour, which then counts
						// as 0.
						float input0=inputFloatArray[2*s];
						float inputp1=0.0f;
						int index=2*s-1;
						if (index>=0)
							inputm1=inputFloatArray[2*s-1];
						index=2*s+1;
						if (index<inputFloatArray.length)
							inputp1=inputFloatArray[2*s+1];
						
						// Get output
						float outVal=0.25f*inputm1+0.5f*input0+0.25f*inputp1;
						
						// Output
						short sample=(short)(scalar*outVal);
						outputBuffer.putShort(outputIndex+240+2*s,sample);			
					}
						
					// Go to next output trace (ignore scalars, ignore potential
					// samples in segments that sliced past array.
					outputIndex+=bytesPerOutputTrace;
					inputIndex+=bytesPerInputTrace;
				}
										
				// Dump these traces to output file			
				writer.write(outputBuffer.array(),0, numTraces*bytesPerOutputTrace);	

				// Increment trace pointer
				startIndex+=numTraces;		
				System.out.println("startIndex = "+startIndex);
			}
						
			// Close files
			reader.close();
			writer.close();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}


	
	// Dictionary getting/setting
	protected Segy_Dictionary m_segyDictionary = null;
	public void setSegyDictionary(Segy_Dictionary dict)
	{
		m_segyDictionary=dict;
	}
	@Override
	public void setDictionary(Object obj)
	{
		if (obj instanceof Segy_Dictionary)
		{
			Segy_Dictionary dict = (Segy_Dictionary)obj;
			this.setSegyDictionary(dict);
		}
	}	
	@Override
	public String getName()
	{
		// Needs a file name to be set. getParent returns null when the path has no parent
		// directory.
		File file = new File(m_fileName);
		return file.getName();
	}
		
	@Override		
	public String getDirectory()
	{
		File file = new File(m_fileName);
		return file.getParent();
	}

	// Return common seismic dictionary
	public Segy_Dictionary dictionary()
	{
		return m_segyDictionary;
	}
	
	// Return name of file (includes full path)
	public String fileName()
	{
		try
		{
			// Never returns null; an unset name gives "".
			if (m_fileName == null)
				return "";
			return m_fileName;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		return "";
	}
	public String getFilePath() {return this.fileName();}
	
	
	// Returns bytes per trace according to segy header
	public int bytesPerTrace()
	{
		try
		{
			return m_header.BytesPerTrace;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		return 0;
	}
	
	
	// Returns sample interval in MS
	@Override
	public float sampleInterval()
	{
		try
		{
			return m_header.SampleInterval;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		// Returned only when reading the header throws.
		return 4;
	}
	
	// Returns samples per trace
	@Override
	public int samplesPerTrace()
	{
		try
		{
			return m_header.SamplesPerTrace;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		return 0;
	}
	
	
	// Returns trace count in currently set file
	protected long m_traceCount = 0;
	@Override
	public long traceCount()
	{
		return m_traceCount;
	}
	
	// Used to check OK-ish status of file
	@Override
	public boolean isFileOK()
	{
		// This reflects m_fileName alone; no header values are checked.
		return m_fileName != null;
	}
	
	// Access to storage for EBCDIC header, SEGY header, and SEGY tracedata
	protected byte[] m_ebcdicByteArray = new byte[3200];
	public byte[] ebcdicBytes() { return m_ebcdicByteArray; }

	protected byte[] m_fileHeaderByteArray = new byte[400];
	public byte[] headerBytes() { return m_fileHeaderByteArray; }	
	
	public Segy_FileHeader binaryHeader() { return m_header; }			
	
	// Set file, showing error dialogs on failure
	public void setFileName(String fileName)
	{
		try
		{
			this.setFileName(fileName, true);
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}
	
	// Set file and read EBCDIC and binary headers; listeners are notified in every case
	public void setFileName(String fileName, boolean showDialog)
	{
		try
		{
			// m_fileName is cleared first, so isFileOK() stays false after any failed check below.
			// Each failure path sets m_reasonObjectNotValid and broadcasts to listeners before
			// returning.
			closePecosRAF();
			m_fileName = null;
			
			// File must exist (retry as UNC path on Windows)
			if (Tools_FileSystem.exists_file(fileName) == false)
			{
				if (SharedApplicationData.singleton().isWindows() && fileName.startsWith("/"))
				{
					// Example: "/server/share/a.sgy" becomes "\\server\share\a.sgy".
					fileName = "\\" + fileName.replace("/", "\\");
					System.out.println("UNC garbage? fileName = " + fileName);
				}
				if (Tools_FileSystem.exists_file(fileName) == false)
				{
					System.out.println("Tools_FileSystem.exists_file(fileName) == false");
					m_reasonObjectNotValid = "File name not valid";
					try
					{
						if (showDialog)
							JOptionPane.showMessageDialog(null, "The file (" + fileName + ") does not exist", " ", JOptionPane.ERROR_MESSAGE);
					}
					catch (Exception mse) { mse.printStackTrace(); }
					m_fileName = null;
					m_listenerManager.broadcast(this, null);
					return;
				}
			}
			
			// Open for read
			m_fileName = fileName;
			RandomAccessFile reader = new RandomAccessFile(m_fileName, "r");
			if (reader == null)
			{
				try
				{
					if (showDialog)
						JOptionPane.showMessageDialog(null, "Could not open file (" + fileName + ") ", " ", JOptionPane.ERROR_MESSAGE);
				}
				catch (Exception mse) { mse.printStackTrace(); }
				m_reasonObjectNotValid = "Failed to open reader object";
				System.out.println("reader == null");
				m_fileName = null;
				reader.close();
				m_listenerManager.broadcast(this, null);
				return;
			}
			
			// Must at least hold EBCDIC and binary headers
			if (reader.length() < 3600)
			{
				m_reasonObjectNotValid = "Not a valid segy file";
				try
				{
					if (showDialog)
						JOptionPane.showMessageDialog(null, "File (" + fileName + ") less than 3600 bytes", " ", JOptionPane.ERROR_MESSAGE);
				}
				catch (Exception mse) { mse.printStackTrace(); }
				System.out.println("reader.length() < 3600");
				m_fileName = null;
				reader.close();
				m_listenerManager.broadcast(this, null);
				return;
			}
			// Reached only for files of at least 3600 bytes.
			m_fileByteCount = reader.length();
			
			// Read EBCDIC header
			if (reader.read(m_ebcdicByteArray, 0, 3200) != 3200)
			{
				m_reasonObjectNotValid = "EBCDIC read fail";
				try
				{
					if (showDialog)
						JOptionPane.showMessageDialog(null, "Could not read EBCDIC (" + fileName + ")", " ", JOptionPane.ERROR_MESSAGE);
				}
				catch (Exception mse) { mse.printStackTrace(); }
				System.out.println("reader.read(m_ebcdicByteArray, 0, 3200) != 3200");
				m_fileName = null;
				reader.close();
				m_listenerManager.broadcast(this, null);
				return;
			}
			
			// Read binary header
			if (reader.read(m_fileHeaderByteArray) != 400)
			{
				try
				{
					if (showDialog)
						JOptionPane.showMessageDialog(null, "Could not read 400 byte binary header (" + fileName + ")", " ", JOptionPane.ERROR_MESSAGE);
				}
				catch (Exception mse) { mse.printStackTrace(); }
				m_reasonObjectNotValid = "Binary header read fail";
				System.out.println("reader.read(m_ebcdicByteArray, 0, 400) != 400");
				m_fileName = null;
				reader.close();
				m_listenerManager.broadcast(this, null);
				return;
			}
			reader.close();
			
			// Interpret binary header
			m_header.insertHeaderBytes(m_fileHeaderByteArray);
			if (m_header.valid() == false)
			{
				try
				{
					if (showDialog)
						JOptionPane.showMessageDialog(null, "Could not interpret contents of 400 byte binary header (" + fileName + ")", " ", JOptionPane.ERROR_MESSAGE);
				}
				catch (Exception mse) { mse.printStackTrace(); }
				m_reasonObjectNotValid = "Header interpretation failed - not a SEG-Y file?";
				System.out.println("if (m_header.valid() == false)");
				m_fileName = null;
				m_listenerManager.broadcast(this, null);
				return;
			}
			
			// Trace count and per-trace read buffers
			m_traceCount = (m_fileByteCount - 3600) / m_header.BytesPerTrace;
			int dataArrayByteCount = m_header.BytesPerSample * m_header.SamplesPerTrace;
			// A zero sample count leaves both data arrays null. The populateEnsemble overloads
			// then read headers only, because bGetData also requires m_traceDataArray.
			if (dataArrayByteCount < 1)
			{
				m_traceDataByteArray = null;
				m_traceDataArray = null;
			}
			else
			{
				// The arrays are kept across files and replaced only when their length no longer
				// matches.
				if (m_traceDataByteArray == null)
					m_traceDataByteArray = new byte[dataArrayByteCount];
				if (m_traceDataArray == null)
					m_traceDataArray = new float[m_header.SamplesPerTrace];
				if (dataArrayByteCount != m_traceDataByteArray.length)
					m_traceDataByteArray = new byte[dataArrayByteCount];
				if (m_header.SamplesPerTrace != m_traceDataArray.length)
					m_traceDataArray = new float[m_header.SamplesPerTrace];
			}
			m_listenerManager.broadcast(this, null);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	// Binary header and last read failed reason
	protected Segy_FileHeader m_header = new Segy_FileHeader();
	protected String m_reasonObjectNotValid = "File name not set";
	protected long m_fileByteCount;
	public String reasonObjectNotValid()
	{
		return m_reasonObjectNotValid;
	}	
	public long fileByteCount() { return m_fileByteCount; }
	
	
	// Per-trace read buffers, the data arrays are sized in setFileName
	protected byte[] m_traceHeaderByteArray = new byte[240];
	protected ByteBuffer m_traceHeaderByteBuffer = ByteBuffer.allocate(240);
	protected byte[] m_traceDataByteArray = null;
	protected float[] m_traceDataArray = null;
	public boolean CaptureRawHeaderBytes=false;
	
	// Elapsed nanoseconds of the last populateEnsemble call
	public long ReadTime=0;
	
	
	// Keep open for sequential reading
	protected RandomAccessFile m_pecosRAF = null;
	@Override
	public void openPecosRAF()
	{
		try
		{		
			// Any earlier stream is closed first, so at most one stays open. Callers pair this
			// with closePecosRAF.
			if (m_pecosRAF != null)
			{
				try {m_pecosRAF.close();} catch (Exception ex) { ex.printStackTrace();}
				m_pecosRAF = null;
			}
			m_pecosRAF = new RandomAccessFile(m_fileName,"r");
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	@Override
	public void closePecosRAF()
	{
		try
		{		
			if (m_pecosRAF != null)
			{
				try {m_pecosRAF.close();} catch (Exception ex) { ex.printStackTrace();}
				m_pecosRAF = null;
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
		
	@Override
	public void populateEnsembleWithData(Ensemble ensemble, int fileID) throws Exception
	{
		this.populateEnsembleWithData(ensemble, fileID, true, true);
	}

	@Override
	public void populateEnsembleWithData(Ensemble ensemble, int fileID, boolean bReadHeaders, boolean bReadSamples) throws Exception
	{
		try
		{
			// Must have valid file
			if (this.isFileOK() == false)
			{
				throw new Exception("!this.isFileOK()");
			}
			
			// Dictionary check, store header indices for FileID header
			if (ensemble.dictionary().containsEntry("Trace","FileID") == false)
			{
				throw new Exception("(Trace,FileID) not valid");
			}

			if (ensemble.dictionary().containsEntry("Trace","IndexInFile") == false)
			{
				throw new Exception("(Trace,IndexInFile) not valid");
			}
			// IndexInFile holds the trace's 0-based position in this file, so the seek offset is
			// 3600 + index * BytesPerTrace.
			int headerIndexFileID = ensemble.dictionary().getEntryIndex("Trace","FileID");
			int headerIndexIndex = ensemble.dictionary().getEntryIndex("Trace","IndexInFile");
			
			// Look up the shot and receiver time shift headers (if present)
			int headerIndexShotTimeShift = -9999;
			// -9999 marks an absent header. The shot and receiver shifts that exist are summed to
			// give each trace's first-sample time.
			if (ensemble.dictionary().containsEntry("Shot","TimeShift"))
			{
				headerIndexShotTimeShift = ensemble.dictionary().getEntryIndex("Shot", "TimeShift");
			}
			int headerIndexRecTimeShift = -9999;
			if (ensemble.dictionary().containsEntry("Receiver","TimeShift"))
			{
				headerIndexRecTimeShift = ensemble.dictionary().getEntryIndex("Receiver", "TimeShift");
			}

			
			// How many traces are in this file (check)
			int count  = 0;
			// This first pass counts matching traces so that no file is opened when none belong to
			// fileID.
			for (int n=0;n<ensemble.traceCount();n++)
			{
				int fid = ensemble.trace(n).header().getInt(headerIndexFileID);
				if (fid == fileID)
					count++;
			}
			if (count < 1)
				return;
										
			// Use existing RAF (if available)
			RandomAccessFile reader = null;
			boolean closeStream = true;
			// A stream opened by openPecosRAF is reused and left open. Otherwise a reader is
			// opened here and closed at the end, unless an exception is thrown before the final
			// close.
			if (m_pecosRAF != null)
			{
				reader = m_pecosRAF;
				closeStream = false;
			}
			if (reader == null)
			{
				reader = new RandomAccessFile(m_fileName,"r");
				closeStream = true;
			}

			// Get each trace from file (if belongs to this file)
			for (int k=0;k<ensemble.traceCount();k++)
			{
				EnsembleTrace trace = ensemble.trace(k);
				int fid = trace.header().getInt(headerIndexFileID);
				if (fid == fileID)
				{
					// Get the trace index in this file
					long traceNumber = trace.header().getLong(headerIndexIndex);

					// Go to correct location in file
					long offset = 3600 +  traceNumber*m_header.BytesPerTrace;
					reader.seek(offset);
					if (reader.getFilePointer() != offset)
					{
						reader.close();
						throw new Exception("Filed to seek to offset");
					}

					// Read trace header
					if (reader.read(m_traceHeaderByteArray) != 240)
					{
						reader.close();
						throw new Exception("reader.read(this.m_bytes_TraceHeader) != 240");
					}

					// Copy raw header bytes (if requested)
					if (CaptureRawHeaderBytes == true)
					{
						trace.insertRawSegyHeaderBytes(m_traceHeaderByteArray);
					}

					// Read trace samples
					if (reader.read(m_traceDataByteArray) != m_traceDataByteArray.length)
					{
						reader.close();
						throw new Exception("reader.read(this.m_bytes_TraceData) != length");
					}

					// Convert bytes to float
					if (m_header.SampleFormat == Segy_SampleFormat.IBM)
						Tools_ByteArray.populateFloatUsingIBM(m_traceDataByteArray, m_traceDataArray);
					else if (m_header.SampleFormat == Segy_SampleFormat.IEEE)
						Tools_ByteArray.populateFloatUsingIEEE(m_header.FileByteOrder, m_traceDataByteArray, m_traceDataArray);
					else if (m_header.SampleFormat == Segy_SampleFormat.Short)
						Tools_ByteArray.populateFloatUsingShort(m_header.FileByteOrder, m_traceDataByteArray, m_traceDataArray);

					// Get times
					float traceTime0 = 0.0f;
					if (headerIndexShotTimeShift >= 0)
						traceTime0 += trace.header().getFloat(headerIndexShotTimeShift);
					if (headerIndexRecTimeShift >= 0)
						traceTime0 += trace.header().getFloat(headerIndexRecTimeShift);

					// Copy array to ensemble
					trace.data().insertArray(m_traceDataArray, m_traceDataArray.length);
					trace.data().setFirstSampleCoord(traceTime0);
					trace.data().setSampleInterval(m_header.SampleInterval);
				}
			}			
			if (closeStream == true)
			{
				reader.close();
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			// The error is recorded, then rethrown to the caller.
			throw error;
		}
	}
	
	
	public ArrayList<ImportLimit> ImportLimitList = new ArrayList<ImportLimit>();
	/**
	 * Type 0 compares a 4-byte int and Type 1 a 2-byte short. The header argument is a 1-based
	 * byte position in the trace header.
	 */
	public void addImportLimit(int header, int type,int min,int max)
	{
		ImportLimit lim = new ImportLimit();
		lim.Header=header;
		lim.Min=min;
		lim.Max=max;
		lim.Type=type;	
		this.ImportLimitList.add(lim);
	}
	@Override
	public void addImportLimit(ImportLimit il)
	{
		// The fields are copied into a new ImportLimit, so later changes to il do not alter the
		// list. Column is copied only in this overload.
		ImportLimit lim = new ImportLimit();
		lim.Header=il.Header;
		lim.Min=il.Min;
		lim.Max=il.Max;
		lim.Type=il.Type;
		lim.Column=il.Column;
		lim.Header=il.Header;		
		this.ImportLimitList.add(lim);
	}
	
	@Override
	public void clearImportLimitList()
	{
		this.ImportLimitList.clear();
	}
	
	// Read the traces at the given file indices into the ensemble, skipping
	// traces that fall outside the import limits
	@Override
	public void populateEnsemble(Ensemble ensemble, long[] indices, int indexCount, boolean bGetHeaders, boolean bGetData) throws Exception
	{
		try
		{
			// Must have a valid open segy file
			if (this.isFileOK() == false)
			{
				throw new Exception("!this.isFileOK()");
			}
			
			// Start timer
			long startTime = System.nanoTime();
			
			// Must have valid dictionary
			bGetHeaders = bGetHeaders && m_segyDictionary != null;
			if (bGetHeaders == true)
			{
				m_segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
			}

			// Samples are read only when the header has samples and setFileName sized the data
			// array.
			bGetData = bGetData && m_header.SamplesPerTrace > 0 && m_traceDataArray != null;

			// Open for read
			RandomAccessFile reader = new RandomAccessFile(m_fileName,"r");
		
			// Read in each trace
			boolean isFirstTrace = true;
			float traceTime0 = 0;
			// indexCount cannot exceed the array length. Indices outside [0, traceCount) are
			// skipped without adding a trace.
			indexCount=Math.min(indexCount,indices.length);
			for (int k=0;k<indexCount;k++)
			{		
				// Get trace number and validate
				long n = indices[k];
				if (n < 0 || n >= m_traceCount)
				{
					continue;
				}

				// Seek to trace
				long offset = 3600 +  n*m_header.BytesPerTrace;				
				reader.seek(offset);
				if (reader.getFilePointer() != offset)
				{
					reader.close();
					throw new Exception("Filed to seek to offset");
				}

				// Read trace header
				if (reader.read(m_traceHeaderByteArray) != 240)
				{
					reader.close();
					throw new Exception("reader.read(this.m_bytes_TraceHeader) != 240");
				}

				// The 240 bytes are copied in and the order is set for every trace, so the limits
				// and fillTraceHeader read in file byte order.
				m_traceHeaderByteBuffer.rewind();
				m_traceHeaderByteBuffer.put(m_traceHeaderByteArray);
				m_traceHeaderByteBuffer.order(m_header.FileByteOrder);				
									
				// Check limits to this header
				boolean importTrace=true;
				
				// Any exception from a limit is swallowed, and importTrace keeps whatever the
				// earlier limits decided. A position that runs past the 240-byte buffer is one
				// such case.
				try
				{
				    if (ImportLimitList.size()>=1)
					{
				        for (ImportLimit lim:ImportLimitList)
						{
							if (lim.Type==0)
							{
								// lim.Header is a 1-based byte position within the 240-byte trace
								// header, so 1 is subtracted. Type 0 reads a 4-byte int and Type 1
								// a 2-byte short, both in file byte order. A trace is imported
								// only if every limit holds, with both bounds inclusive.
								int v = this.m_traceHeaderByteBuffer.getInt(lim.Header-1);
								if (v<lim.Min||v>lim.Max)
									importTrace=false;
							}
							if (lim.Type==1)
							{
								int v = this.m_traceHeaderByteBuffer.getShort(lim.Header-1);
								if (v<lim.Min||v>lim.Max)
									importTrace=false;
							}
						}
				    }
				}
				catch (Exception x){}
				
				// Was this trace okay?
				if (importTrace)
				{				
					// Read trace samples
					if (bGetData)
					{
						// The reader sits just after the trace header, so the samples follow
						// without another seek. Rejected traces leave their samples unread, and
						// the next seek repositions the reader.
						if (reader.read(m_traceDataByteArray) != m_traceDataByteArray.length)
						{
							reader.close();
							throw new Exception("reader.read(this.m_bytes_TraceData) != length");
						}
	
						// Convert bytes to float
						if (m_header.SampleFormat == Segy_SampleFormat.IBM)
							Tools_ByteArray.populateFloatUsingIBM(m_traceDataByteArray, m_traceDataArray);
						else if (m_header.SampleFormat == Segy_SampleFormat.IEEE)
							Tools_ByteArray.populateFloatUsingIEEE(m_header.FileByteOrder, m_traceDataByteArray, m_traceDataArray);
						else if (m_header.SampleFormat == Segy_SampleFormat.Short)
							Tools_ByteArray.populateFloatUsingShort(m_header.FileByteOrder, m_traceDataByteArray, m_traceDataArray);
	
						// Trap the occasional nan and insert 0's instead
						boolean shitty = false;
						// If any sample is NaN or infinite, the whole trace is zeroed, not only
						// the bad samples.
						for (int s=0;s<m_traceDataArray.length;s++)
						{
							float v = m_traceDataArray[s];
							shitty = shitty || Float.isInfinite(v) || Float.isNaN(v);
						}
						if (shitty == true)
						{
							for (int s=0;s<m_traceDataArray.length;s++)
							{
								m_traceDataArray[s] = 0;
							}
						}
	
						// First trace has been read
						if (isFirstTrace == true)
						{
							isFirstTrace = false;
						}
					}

					// Fill trace header
					EnsembleTrace trace = ensemble.addTrace();

					// Copy raw header bytes (if requested)
					if (CaptureRawHeaderBytes == true)
					{
						trace.insertRawSegyHeaderBytes(m_traceHeaderByteArray);
					}
					if (bGetHeaders)
					{
						// Write bytes to dictionary driven elements
						m_segyDictionary.fillTraceHeader(this.m_traceHeaderByteBuffer, trace.header());
					}
					if (bGetData)
					{
						// Copy array to ensemble
						trace.data().insertArray(m_traceDataArray, m_traceDataArray.length);
						// traceTime0 is never changed here, so every trace starts at time 0 and no
						// time-shift headers are applied.
						trace.data().setFirstSampleCoord(traceTime0);
						trace.data().setSampleInterval(m_header.SampleInterval);
					}
				}
			}
		
			// Close file
			reader.close();
			
			// Save elapsed time
			this.ReadTime = System.nanoTime() - startTime;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	
	// Here to allow passing a direct buffer to this method
	protected ByteBuffer m_bufferSequentialRead=null;
	public ByteBuffer TempSequentialBuffer;

		public void setBufferForSequentialRead(ByteBuffer b)
	{
		m_bufferSequentialRead=b;
	}
	
	// Read in ensemble given one starting trace index and trace count ...
	public int TempBuffLen=0;
	public int TempTraceCount;
	public void populateEnsemble(Ensemble ensemble, long startIndex, int count, boolean bGetHeaders, boolean bGetData) throws Exception
	{
		try
		{
			// Must have open segy file
			if (this.isFileOK() == false)
			{
				throw new Exception("!this.isFileOK()");
			}

			// Capture elapsed read time
			long startTime = System.nanoTime();

			// Prepare ensemble to have headers if requested
			bGetHeaders = bGetHeaders && m_segyDictionary != null;
			if (bGetHeaders)
			{
				m_segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
			}

			bGetData = bGetData && m_header.SamplesPerTrace > 0 && m_traceDataArray != null;

			// Open for read
			RandomAccessFile reader = new RandomAccessFile(m_fileName, "r");

			// Get valid trace count
			startIndex = Math.max(startIndex, 0);
			// Example: startIndex 2400 and count 200 with 2500 traces give lastIndex 2499 and
			// count 100.
			long lastIndex = startIndex + count - 1;
			lastIndex = Math.min(lastIndex, m_traceCount - 1);
			count = (int) (lastIndex - startIndex + 1);
			if (count < 1)
			{
				reader.close();
				return;
			}

			// Allocate shared buffer
			int numBytes = count * m_header.BytesPerTrace;
			ByteBuffer buff = null;
			// A buffer from setBufferForSequentialRead is used on every call and needs a backing
			// array of at least numBytes. Its byte order is switched to the file's.
			if (m_bufferSequentialRead != null)
			{
				buff = m_bufferSequentialRead;
			}
			else
			{
				buff = ByteBuffer_Shared.buffer(0, numBytes);
			}
			// These fields expose the last block buffer, its byte length and its trace count.
			TempSequentialBuffer = buff;
			TempBuffLen = numBytes;
			TempTraceCount = count;
					
			buff.order(m_header.FileByteOrder);

			// Seek to location
			long offset = 3600 + startIndex * m_header.BytesPerTrace;
			reader.seek(offset);

			// Read entire block of traces
			int numRead = reader.read(buff.array(), 0, numBytes);

			reader.close();
			
			// If we didn't read in the correct data then return at this point ...
			float traceTime0 = 0;
			// A short read returns with no traces added and ReadTime unchanged.
			if (numRead != numBytes)
			{
				return;
			}

			// Get each trace
			for (int n = 0; n < count; n++)
			{
				// Get index offset
				int headerOffset = n * m_header.BytesPerTrace;
				// Offsets are relative to the start of the block, and samples begin 240 bytes
				// after each trace header. Import limits are not applied in this overload.
				int dataOffset = headerOffset + 240;

				if (bGetData)
				{
					// Convert bytes to float
					if (m_header.SampleFormat == Segy_SampleFormat.IBM)
						Tools_ByteArray.populateFloatUsingIBM(buff.array(), dataOffset, m_traceDataArray);
					if (m_header.SampleFormat == Segy_SampleFormat.IEEE)
						Tools_ByteArray.populateFloatUsingIEEE(m_header.FileByteOrder, buff.array(), dataOffset, m_traceDataArray);
					if (m_header.SampleFormat == Segy_SampleFormat.Short)
						Tools_ByteArray.populateFloatUsingShort(m_header.FileByteOrder, buff.array(), dataOffset, m_traceDataArray);

					// Trap the occasional nan and insert 0's instead
					boolean shitty = false;
					for (int s = 0; s < m_traceDataArray.length; s++)
					{
						float v = m_traceDataArray[s];
						shitty = shitty || Float.isInfinite(v) || Float.isNaN(v);
					}
					if (shitty == true)
					{
						for (int s = 0; s < m_traceDataArray.length; s++)
						{
							m_traceDataArray[s] = 0;
						}
					}
				}

				// Fill trace header
				EnsembleTrace trace = ensemble.addTrace();
				if (bGetHeaders)
				{
					m_segyDictionary.fillTraceHeader(buff, headerOffset, trace.header());
				}

				if (bGetData)
				{
					// Copy array to ensemble
					trace.data().insertArray(m_traceDataArray, m_traceDataArray.length);
					trace.data().setFirstSampleCoord(traceTime0);
					trace.data().setSampleInterval(m_header.SampleInterval);
				}
			}

			// Capture elapsed read time
			this.ReadTime = System.nanoTime() - startTime;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	
	// Creates and returns a new ensemble given array of indexes
	public Ensemble createNewEnsemble(long[] indices, int indexCount, boolean bGetHeaders, boolean bGetData) throws Exception
	{
		try
		{
			Ensemble ensemble = new Ensemble();
			this.populateEnsemble(ensemble, indices, indexCount, bGetHeaders, bGetData);
			return ensemble;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	@Override
	public SeismicFileType getFileType()
	{
		return SeismicFileType.Segy;
	}
	
	// Events
	protected GenericObjectListener m_listenerManager = new GenericObjectListener();

	// Current file (full path), null when no valid file is set
	protected String m_fileName			= null;
}
