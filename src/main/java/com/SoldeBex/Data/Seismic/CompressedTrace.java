package com.SoldeBex.Data.Seismic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;

//  Stored layout (version 1001):
//						int				magic
//						int				version
//						int				ShotID
//						int				ReceiverID
//						long			TraceTableIndex
//						int				WindowCount
//						int				SamplesPerWindow
//						float			Time (Time0)
//						float			Digi
//						float x WindowCount				(scalar)
//						byte x WindowCount x SamplesPerWindow	(data)
//
 /**
  * This class is used to store seismic trace data in a compressed format.
  * Suppose a seismic trace has 1000 samples.
  * The uncompressed format requires 1000 x 4 = 4000 bytes. 
  * With 64 samples per window the 1000 samples need 16 windows, so the compressed trace uses:
  * 						16 x 4 = 64 bytes (scalar storage)
  * 						1000 (round up to full window) x 1 = 1024 bytes (data)
  * 			plus the header fields listed above.
  * 			Note - smaller samples per window gives poorer compression.
  * 
  * Each window is compressed into bytes using a scalar derived from the maximum absolute value of the 
  * trace data in a window, e.g.,  125 / maxAmp(window).
  */
public class CompressedTrace 
{	public int ShotID;
	public int ReceiverID;
	public long TraceTableIndex;
	public int WindowCount = 0;
	public int SamplesPerWindow = 0;
	public float Time;
	public float Digi;
	public float [] WindowScalar;
	public byte [] Data;
	
	// For construction from raw trace data.
	public CompressedTrace( int shotID, int recID, long tableIndex, float time, float digi, int windowCount, int sampPerWindow, float [] data )
	{
		try
		{
			ShotID = shotID;
			ReceiverID = recID;
			TraceTableIndex = tableIndex;
			Time = time;
			Digi = digi;
			WindowCount = windowCount;
			SamplesPerWindow = sampPerWindow;
			WindowScalar = new float[ WindowCount ];
			
			// Data might not fill up the last window - but must occupy full window for compressed storage.
			Data = new byte[WindowCount * SamplesPerWindow];
			
			int dataIndex = 0;
			for ( int w = 0; w < WindowCount; w++ )
			{
				// This small floor keeps the scalar finite for an all-zero window, whose bytes
				// then all stay 0.
				float max = 1.0e-25f;
				int shift = w * SamplesPerWindow;
				for ( int s = 0; s < SamplesPerWindow; s++ )
				{
					dataIndex = s + shift;
					if ( dataIndex < data.length )
						max = Math.max( max, Math.abs( data[dataIndex] ) );
				}
				
				// Scaling so the largest magnitude becomes 125 keeps every value inside the byte
				// range -128..127. For example, max 2.5 gives scalar 50, so 2.0 is stored as 100
				// and -1.0 as -50.
				float scalar = 125 / max;
				for ( int s = 0; s < SamplesPerWindow; s++ )
				{
					dataIndex = s + shift;
					Data[dataIndex] = 0;
					if ( dataIndex < data.length )	
						Data[dataIndex] = (byte) ( scalar * data[dataIndex] );
				}
				WindowScalar[w] = scalar;
			}/* for ( int w = 0; w < WindowCount; w++ ) */
		}
		catch ( Exception error ) { ExceptionMonitor.add( error ); }
	}
	
	public CompressedTrace( RandomAccessFile reader ) throws Exception
	{
		try
		{ read( reader ); } 
		catch ( Exception error ) { ExceptionMonitor.add( error ); throw error; }
	}
	
	/**
	 * Writes as many samples as data holds. Samples past the stored windows are set to 0, and
	 * stored samples past data.length are dropped.
	 */
	public void getData( float [] data ) throws Exception
	{
		try
		{
			for ( int w = 0; w < WindowCount; w++ )
			{
				// Inverse of the scalar used to compress; with scalar 50 the byte 100 decodes to
				// 2.0.
				float scalar = 1 / WindowScalar[w];
				for ( int s = 0; s < SamplesPerWindow; s++ )
				{
					int index = s + (w * SamplesPerWindow);
					if ( index < data.length )
						data[index] = scalar * Data[index];
				}
			}
			for ( int s = Data.length; s < data.length; s++ )
				data[ s ] = 0;
		}
		catch ( Exception error ) { ExceptionMonitor.add( error ); throw error; }
	}
	
	
	public void read( RandomAccessFile reader ) throws Exception
	{
		try
		{
			final int MAGIC = 24671;
			
			int magic = reader.readInt();
			if ( magic != MAGIC )
				throw new Exception( "magic != " + MAGIC );

			// Versions 1001 and 1000 differ only in TraceTableIndex, which 1001 stores as a long
			// and 1000 as an int.
			int WriteVersion = 1001;
			int version = reader.readInt();			
			if ( version ==  WriteVersion )
			{
				ShotID = reader.readInt();
				ReceiverID = reader.readInt();
				TraceTableIndex = reader.readLong();
				
				int windowCount = reader.readInt();
				int samplesPerWindow = reader.readInt();
				Time = reader.readFloat();
				Digi = reader.readFloat();
				// Sizes are checked against the bytes left in the file before anything is
				// allocated from them.
				checkLayout( reader, windowCount, samplesPerWindow );
				
				// Arrays are reused when the sizes match. Setting Data to null here forces the
				// next block to reallocate it for the new window count.
				if ( WindowScalar == null || WindowCount != windowCount  )
				{
					Data = null;
					WindowCount = windowCount;
					WindowScalar = new float[ WindowCount ];
				}
				if ( Data == null || samplesPerWindow != SamplesPerWindow )
				{
					SamplesPerWindow = samplesPerWindow;
					Data = new byte[ WindowCount * SamplesPerWindow ];
				}
				

				for ( int w = 0; w < WindowCount; w++ )
					WindowScalar[w] = reader.readFloat();
				reader.read( Data, 0, Data.length );
				
			}/* end if ( version == 1001 ) */
			else if ( version == 1000 )
			{				
				ShotID = reader.readInt();
				ReceiverID = reader.readInt();
				TraceTableIndex = reader.readInt();
				
				int windowCount = reader.readInt();
				int samplesPerWindow = reader.readInt();
				Time = reader.readFloat();
				Digi = reader.readFloat();
				checkLayout( reader, windowCount, samplesPerWindow );
				
				if ( WindowScalar == null || WindowCount != windowCount  )
				{
					Data = null;
					WindowCount = windowCount;
					WindowScalar = new float[ WindowCount ];
				}
				if ( Data == null || samplesPerWindow != SamplesPerWindow )
				{
					SamplesPerWindow = samplesPerWindow;
					Data = new byte[ WindowCount * SamplesPerWindow ];
				}
				

				for ( int w = 0; w < WindowCount; w++ )
					WindowScalar[w] = reader.readFloat();
				reader.read( Data, 0, Data.length );
				
			}/* end if ( version == 1000 ) */
			else
			{
				throw new Exception( "Bad version" );
			}			
		}
		catch ( Exception error ) { ExceptionMonitor.add( error ); throw error; }
	}
	
	// The scalars and data of a trace must lie within the rest of the file.
	private static void checkLayout( RandomAccessFile reader, int windowCount, int samplesPerWindow ) throws Exception
	{
		// Computed as long so a large product cannot overflow int. Each scalar is a 4-byte float,
		// so 16 windows of 64 samples need 64 + 1024 = 1088 bytes left.
		long dataLength = (long) windowCount * samplesPerWindow;
		if ( windowCount < 0 || samplesPerWindow < 0 || dataLength > Integer.MAX_VALUE
			|| windowCount * 4L + dataLength > reader.length() - reader.getFilePointer() )
			throw new Exception( "Bad window layout" );
	}
	
	public void write( RandomAccessFile writer )
	{
		try
		{		
			// MAGIC and VERSION must match the values read() accepts.
			final int MAGIC = 24671;
			final int VERSION = 1001;
			
			writer.writeInt( MAGIC );
			writer.writeInt( VERSION );
			
			if ( VERSION == 1001 )
			{
				writer.writeInt( ShotID );
				writer.writeInt( ReceiverID );
				writer.writeLong( TraceTableIndex );
				
				writer.writeInt( WindowCount );
				writer.writeInt( SamplesPerWindow );
				writer.writeFloat( Time );
				writer.writeFloat( Digi );
				
				for ( int w = 0; w < WindowCount; w++ )
					writer.writeFloat( WindowScalar[w] );
				
				writer.write( Data, 0, Data.length );
				
			}/* if ( VERSION == 1001 ) */

		}
		catch ( Exception error ) { ExceptionMonitor.add( error ); }
	}
}
