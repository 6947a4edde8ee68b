/*
 * Collects rows in memory and writes them as one little-endian float32 NPY file. Calls must run in
 * the order prep, then add for each trace, then finish, because prep sets the row width and clears
 * the previous rows. finish builds the whole file in a single buffer before writing it.
 */
package com.SoldeBex.Data.NumPy;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class NumPyExporter
{
	// writes one NumPy file per shot and receiver line
	// each row is a single trace: trace index, pick, offset, then the samples
	protected int m_sampleCount;
	protected ArrayList<float[]> m_list=new ArrayList<>();
	protected int m_shotID;
	protected int m_receiverLine;
	protected String m_outputPath;

	public NumPyExporter(String outputPath)
	{
		m_outputPath=outputPath;
	}

	public void prep(int shotID, int receiverLine, int sampleCount)
	{
		try
		{
			// Row width counts the three leading columns, so 1000 samples give rows of 1003
			// floats.
			m_sampleCount=3+sampleCount;
			m_shotID=shotID;
			m_receiverLine=receiverLine;
			m_list.clear();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void add(int index, float pick, float offset, float[] samples)
	{
		try
		{
			float[] trace=new float[m_sampleCount];
			trace[0]=index;
			trace[1]=pick;
			trace[2]=offset;
			// Shorter sample arrays leave trailing zeros; longer ones throw, and that row is
			// reported and not added.
			for(int n=0;n<samples.length;n++)
			{
				trace[n+3]=samples[n];
			}
			m_list.add(trace);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void finish()
	{
		try
		{
			String filePath=m_outputPath+"S"+m_shotID+"RL"+m_receiverLine+".npy";
			File file = new File(filePath);
			if(file.exists())
			{
				boolean bOk=file.delete();
				if(!bOk)
				{
					// If the old file can't be deleted, nothing is written for this pair.
					throw new Exception("unable to delete : "+filePath);
				}
			}
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			FileChannel wChannel = fileOutputStream.getChannel();
			String magicString="NUMPY";
			byte magicFirstByte=(byte)0x93;
			byte[] magic=magicString.getBytes(StandardCharsets.UTF_8);
			byte major=0x01;
			byte minor=0x00;
			String descrString="{'descr': '<f4', ";
			byte[] descr=descrString.getBytes(StandardCharsets.UTF_8);
			String fortranString="'fortran_order': False, ";
			byte[] fortran=fortranString.getBytes(StandardCharsets.UTF_8);
			String shapeString="'shape': ("+m_list.size()+","+m_sampleCount+"), }";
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
			
			// With 200 rows of 1003 floats the header is 80 bytes, so the buffer needs
			// 80+4*200*1003 = 802480 bytes.
			int fileSize=bytesUsed+lengthPadding+Float.BYTES*m_list.size()*m_sampleCount;
			
			ByteBuffer bb = ByteBuffer.allocate(fileSize);
			// Little-endian order matches the '<f4' descriptor; the header length is still written
			// low byte first through the byte array.
			bb.order(ByteOrder.LITTLE_ENDIAN);

			bb.put( magicFirstByte );
			bb.put( magic );
			bb.put( major );
			bb.put( minor );
			bb.put( lenHeaderByte );
			bb.put( descr );
			bb.put( fortran );
			bb.put( shape );
			if( lengthPadding>0 )
			{
				byte[] padding=new byte[lengthPadding];
				for(int n=0;n<lengthPadding;n++){ padding[n]=0x20; }
				bb.put( padding );
			}
			bb.put( endl );
			for(float[] trace : m_list)
			{
				for(int n=0;n<trace.length;n++)
				{
					bb.putFloat( trace[n] );
					if(Float.isNaN( trace[n]) )
					{
						// Subtracting 3 reports the position within the samples, leaving out the
						// three leading columns.
						System.out.println("NaN at trace: "+trace[0]+"  sample: "+(n-3));
					}
				}
			}
			// flip sets the limit to the bytes written, so the channel writes exactly the file
			// contents.
			bb.flip();
			wChannel.write(bb);
			wChannel.close();
			
			fileOutputStream.flush();
			fileOutputStream.close();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
