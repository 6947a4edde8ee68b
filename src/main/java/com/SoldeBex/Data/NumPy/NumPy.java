/*
 * Packs an ensemble into an in-memory zip of NPY entries. gatherToNpz sizes eight static per-trace
 * header arrays and writes a "trace" entry holding every sample as big-endian float32 of shape
 * (traceCount, samples). While writing that entry, addTraceDataNumpy fills the static arrays from
 * each trace header, and each array is then written as its own (traceCount,1) entry by an addNumpy
 * overload. Because those arrays are shared static state, the trace entry must be written after
 * they are allocated and before the entries that read them. Errors are reported to
 * ExceptionMonitor.
 */
package com.SoldeBex.Data.NumPy;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NumPy
{
	/**
	 * Static per-trace header columns: each gatherToNpz call replaces them, addTraceDataNumpy
	 * fills them at trace index n, and addNumpy reads them.
	 */
	protected static float[] Offsets=null;
	protected static long [] TraceID=null;
	protected static long [] ShotLine=null;
	protected static long [] ShotPoint=null;
	protected static long [] ShotIndex=null;
	protected static long [] RecLine=null;
	protected static long [] RecPoint=null;
	protected static long [] RecIndex=null;

	/**
	 * Writes a (itemCount,1) big-endian float32 column from the first itemCount values of input,
	 * which must hold at least that many.
	 */
	public static void addNumpy( ZipOutputStream stream, float[] input, int itemCount )
	{
		try
		{
			String magicString="NUMPY";
			// 0x93 followed by "NUMPY" and version 1.0 is the standard NPY preamble.
			byte magicFirstByte=(byte)0x93;
			byte[] magic=magicString.getBytes(StandardCharsets.UTF_8);
			byte major=0x01;
			byte minor=0x00;
			String descrString="{'descr': '>f4', ";
			byte[] descr=descrString.getBytes(StandardCharsets.UTF_8);
			String fortranString="'fortran_order': False, ";
			byte[] fortran=fortranString.getBytes(StandardCharsets.UTF_8);
			String shapeString="'shape': ("+itemCount+",1), }";
			byte[] shape=shapeString.getBytes(StandardCharsets.UTF_8);
			String endLine="\n";
			byte[] endl=endLine.getBytes(StandardCharsets.UTF_8);
			int lengthPadding=0;
			// Magic byte and text, two version bytes, two length bytes, the dict text and the
			// newline. Example with itemCount 100: 1+5+1+1+2+17+24+19+1 = 71, so padding is 9, the
			// header is 80 bytes and lenHeader is 70.
			int bytesUsed=1+magic.length+1+1+2+descr.length+fortran.length+shape.length+endl.length;
			// Pads so the whole header, newline included, is a multiple of 16 bytes.
			if( bytesUsed % 16 != 0 )
			{
				lengthPadding=16-(bytesUsed%16);
			}
			byte[] lenHeaderByte=new byte[2];
			short lenHeader=(short)(bytesUsed+lengthPadding-10); //excludes the 10-byte preamble (magic, version, header length)
			// The header length is stored low byte first, as the NPY format requires, even though
			// the data that follow are big-endian.
			lenHeaderByte[0]=(byte)lenHeader;
			lenHeaderByte[1]=(byte)(lenHeader>>8);
			stream.write( magicFirstByte );
			stream.write( magic );
			stream.write( major );
			stream.write( minor );
			stream.write( lenHeaderByte );
			stream.write( descr );
			stream.write( fortran );
			stream.write( shape );
			if( lengthPadding>0 )
			{
				byte[] padding=new byte[lengthPadding];
				// Spaces go between the dict text and the newline, so the newline stays the
				// header's final byte.
				for(int n=0;n<lengthPadding;n++){ padding[n]=0x20; }
				stream.write( padding );
			}
			stream.write( endl );
			for(int n=0;n<itemCount;n++)
			{
				// float2ByteArray produces big-endian bytes, which matches the '>f4' descriptor.
				stream.write( float2ByteArray( input[n] ) );
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Same layout as the float version, but with 8-byte big-endian integers to match '>i8'.
	 */
	public static void addNumpy( ZipOutputStream stream, long[] input, int itemCount )
	{
		try
		{
			String magicString="NUMPY";
			byte magicFirstByte=(byte)0x93;
			byte[] magic=magicString.getBytes(StandardCharsets.UTF_8);
			byte major=0x01;
			byte minor=0x00;
			String descrString="{'descr': '>i8', ";
			byte[] descr=descrString.getBytes(StandardCharsets.UTF_8);
			String fortranString="'fortran_order': False, ";
			byte[] fortran=fortranString.getBytes(StandardCharsets.UTF_8);
			String shapeString="'shape': ("+itemCount+",1), }";
			byte[] shape=shapeString.getBytes(StandardCharsets.UTF_8);
			String endLine="\n";
			byte[] endl=endLine.getBytes(StandardCharsets.UTF_8);
			int lengthPadding=0;
			int bytesUsed=1+magic.length+1+1+2+descr.length+fortran.length+shape.length+endl.length;
			if( bytesUsed % 16 != 0 )
			{
				lengthPadding=16-(bytesUsed%16);
			}
			byte[] lenHeaderByte=new byte[2];
			short lenHeader=(short)(bytesUsed+lengthPadding-10); //excludes the 10-byte preamble (magic, version, header length)
			lenHeaderByte[0]=(byte)lenHeader;
			lenHeaderByte[1]=(byte)(lenHeader>>8);
			stream.write( magicFirstByte );
			stream.write( magic );
			stream.write( major );
			stream.write( minor );
			stream.write( lenHeaderByte );
			stream.write( descr );
			stream.write( fortran );
			stream.write( shape );
			if( lengthPadding>0 )
			{
				byte[] padding=new byte[lengthPadding];
				for(int n=0;n<lengthPadding;n++){ padding[n]=0x20; }
				stream.write( padding );
			}
			stream.write( endl );
			for(int n=0;n<itemCount;n++)
			{
				stream.write( long2ByteArray( input[n] ) );
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}	

	public static void addTraceDataNumpy( ZipOutputStream stream, Ensemble ensemble )
	{
		try
		{
			String magicString="NUMPY";
			byte magicFirstByte=(byte)0x93;
			byte[] magic=magicString.getBytes(StandardCharsets.UTF_8);
			byte major=0x01;
			byte minor=0x00;
			String descrString="{'descr': '>f4', ";
			byte[] descr=descrString.getBytes(StandardCharsets.UTF_8);
			String fortranString="'fortran_order': False, ";
			byte[] fortran=fortranString.getBytes(StandardCharsets.UTF_8);
			// The width comes from the first trace, so every trace must have that many samples for
			// the rows to line up with the declared shape. For 48 traces of 1001 samples the dict
			// is 21+17+24 bytes, bytesUsed is 73, padding is 7 and the header is 80 bytes.
			String shapeString="'shape': ("+ensemble.traceCount()+","+ensemble.trace(0).data().length()+"), }";
			byte[] shape=shapeString.getBytes(StandardCharsets.UTF_8);
			String endLine="\n";
			byte[] endl=endLine.getBytes(StandardCharsets.UTF_8);
			int lengthPadding=0;
			int bytesUsed=1+magic.length+1+1+2+descr.length+fortran.length+shape.length+endl.length;
			if( bytesUsed % 16 != 0 )
			{
				lengthPadding=16-(bytesUsed%16);
			}
			byte[] lenHeaderByte=new byte[2];
			short lenHeader=(short)(bytesUsed+lengthPadding-10); //excludes the 10-byte preamble (magic, version, header length)
			lenHeaderByte[0]=(byte)lenHeader;
			lenHeaderByte[1]=(byte)(lenHeader>>8);
			stream.write( magicFirstByte );
			stream.write( magic );
			stream.write( major );
			stream.write( minor );
			stream.write( lenHeaderByte );
			stream.write( descr );
			stream.write( fortran );
			stream.write( shape );
			if( lengthPadding>0 )
			{
				byte[] padding=new byte[lengthPadding];
				for(int n=0;n<lengthPadding;n++){ padding[n]=0x20; }
				stream.write( padding );
			}
			stream.write( endl );
			Tools_Ensemble.computeAzimuthAndOffset(ensemble);
			// Header slots are looked up once here, not per trace.
			int indexOffset=ensemble.dictionary().getEntryIndex("Trace", "Offset");
			int indexTraceID=ensemble.dictionary().getEntryIndex("Trace", "TraceID");
			int indexShotLine=ensemble.dictionary().getEntryIndex("Shot", "LineNumber");
			int indexShotPoint=ensemble.dictionary().getEntryIndex("Shot", "PointNumber");
			int indexShotIndex=ensemble.dictionary().getEntryIndex("Shot", "PointIndex");
			int indexRecLine=ensemble.dictionary().getEntryIndex("Receiver", "LineNumber");
			int indexRecPoint=ensemble.dictionary().getEntryIndex("Receiver", "PointNumber");
			int indexRecIndex=ensemble.dictionary().getEntryIndex("Receiver", "PointIndex");	
			for(int n=0;n<ensemble.traceCount();n++)
			{
				EnsembleTrace trace=ensemble.trace(n);
				float offset = trace.header().getFloat(indexOffset);
			    long counter = trace.header().getLong(indexTraceID);			
				long s_line = trace.header().getLong(indexShotLine);
				long s_point = trace.header().getLong(indexShotPoint);
				long s_index = trace.header().getLong(indexShotIndex);
				long r_line = trace.header().getLong(indexRecLine);
				long r_point = trace.header().getLong(indexRecPoint);
				long r_index = trace.header().getLong(indexRecIndex);
				// These writes rely on gatherToNpz having sized the static arrays to at least
				// traceCount.
				Offsets[n]=offset;
				TraceID[n]=counter;
				ShotLine[n]=s_line;
				ShotPoint[n]=s_point;
				ShotIndex[n]=s_index;
				RecLine[n]=r_line;
				RecPoint[n]=r_point;
				RecIndex[n]=r_index;
				// Samples are streamed trace by trace, which gives the row-major order declared by
				// fortran_order False.
				for(int s=0;s<trace.data().length();s++)
				{
					float dval=trace.data().getSample(s);			
					stream.write( float2ByteArray( dval ));
				}
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			// Rethrown so gatherToNpz stops before writing the header entries from partly filled
			// arrays, and returns null.
			throw new RuntimeException(error);
		}
	}

	/**
	 * Returns the finished zip bytes, or null if an exception reached this method; addNumpy
	 * failures are only reported, so they do not make the result null.
	 */
	public static byte[] gatherToNpz(Ensemble ensemble)
	{
		byte[] array=null;
		try
		{
			int traceCount=ensemble.traceCount();
	    	ByteArrayOutputStream streamBytes = new ByteArrayOutputStream();
	    	ZipOutputStream streamZip = new ZipOutputStream(streamBytes);
	    	Offsets=new float[traceCount];
	    	TraceID=new long[traceCount];
	    	ShotLine=new long[traceCount];
	    	ShotPoint=new long[traceCount];
	    	ShotIndex=new long[traceCount];
	    	RecLine=new long[traceCount];
	    	RecPoint=new long[traceCount];
	    	RecIndex=new long[traceCount];
		    // The "trace" entry has to come first, because writing it fills the static arrays that
		    // the later entries read.
		    ZipEntry npyData = new ZipEntry("trace");
		    streamZip.putNextEntry(npyData);
		    NumPy.addTraceDataNumpy( streamZip, ensemble );
		    streamZip.closeEntry();
		    ZipEntry npyOffset= new ZipEntry("offset");
		    streamZip.putNextEntry(npyOffset);
		    NumPy.addNumpy( streamZip, Offsets, traceCount);
		    streamZip.closeEntry();
		    ZipEntry npyTraceID= new ZipEntry("counter");
		    streamZip.putNextEntry(npyTraceID);
		    NumPy.addNumpy( streamZip, TraceID, traceCount);
		    streamZip.closeEntry();
		    ZipEntry npyShotLine= new ZipEntry("shotLine");
		    streamZip.putNextEntry(npyShotLine);
		    NumPy.addNumpy( streamZip, ShotLine, traceCount);
		    streamZip.closeEntry();
		    ZipEntry npyShotPoint= new ZipEntry("shotPoint");
		    streamZip.putNextEntry(npyShotPoint);
		    NumPy.addNumpy( streamZip, ShotPoint, traceCount);
		    streamZip.closeEntry();
		    ZipEntry npyShotIndex= new ZipEntry("shotIndex");
		    streamZip.putNextEntry(npyShotIndex);
		    NumPy.addNumpy( streamZip, ShotIndex, traceCount);
		    streamZip.closeEntry();
		    ZipEntry npyRecLine= new ZipEntry("recieverLine");
		    streamZip.putNextEntry(npyRecLine);
		    NumPy.addNumpy( streamZip, RecLine, traceCount);
		    streamZip.closeEntry();
		    ZipEntry npyRecPoint= new ZipEntry("recieverPoint");
		    streamZip.putNextEntry(npyRecPoint);
		    NumPy.addNumpy( streamZip, RecPoint, traceCount);
		    streamZip.closeEntry();
		    ZipEntry npyRecIndex= new ZipEntry("recieverIndex");
		    streamZip.putNextEntry(npyRecIndex);
		    NumPy.addNumpy( streamZip, RecIndex, traceCount);
		    streamZip.closeEntry();
		    // Closing writes the zip's central directory; reading the bytes before this would give
		    // an incomplete archive.
		    streamZip.close();
		    array = streamBytes.toByteArray();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
		return array;
	}	

	/**
	 * Shared static buffers in ByteBuffer's default big-endian order; the returned array is the
	 * buffer's own backing array, so each result must be written before the next call overwrites
	 * it.
	 */
	private static final ByteBuffer LONGBUFFER = ByteBuffer.allocate(Long.BYTES);
	private static final ByteBuffer FLOATBUFFER = ByteBuffer.allocate(Float.BYTES);

	public static byte[] float2ByteArray (float value) 
	{
		// The absolute put at index 0 leaves the buffer position unchanged, so the buffer can be
		// reused without resetting it.
		return FLOATBUFFER.putFloat(0, value).array();
	}

	public static byte[] long2ByteArray ( long value ) 
	{
		return LONGBUFFER.putLong(0, value).array();
	}	
			
}
