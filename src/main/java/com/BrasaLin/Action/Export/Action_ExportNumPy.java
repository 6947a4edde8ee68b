package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.NumPy.NumPyExporter;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Exports unkilled shots through NumPyExporter, with one prep/finish group per receiver line
 * within each shot.
 */
public class Action_ExportNumPy extends Action_Base
{
	public String OutputPath;

	/**
	 * This is read when the action is constructed, so the project singleton must already hold its
	 * shot table.
	 */
	protected Table_Abstract m_shotTable = RefractionStaticsProject.singleton().getShotTable();
	protected Ensemble m_shotEnsemble = new Ensemble();

	protected NumPyExporter m_numPyExporter;

	@Override
	public boolean work(IProgressMonitor messageServer)
	{
		try
		{
			messageServer.setMessage_Level1("Export project traces to NumPy arrays");
			m_numPyExporter = new NumPyExporter(OutputPath + "/");

			int indexShotKilled = m_shotTable.column_indexOfColumn("Killed");
			// Killed shots are skipped without updating progress, so the percentage can stop short
			// of 100.
			for (int s = 0; s < m_shotTable.row_count(); ++s)
			{
				boolean shotKilled = m_shotTable.getBool(s, indexShotKilled);
				if (!shotKilled)
				{
					writeShot(s);
					messageServer.setPercentDone(100.0 * (s + 1) / m_shotTable.row_count());
				}
			}
			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	/**
	 * Failures go to the exception monitor, and the run carries on with the next shot.
	 */
	protected void writeShot(int shotRow)
	{
		try
		{
			int indexShotID = m_shotTable.column_indexOfColumn("ShotID");
			int shotID = m_shotTable.getInt(shotRow, indexShotID);

			RefractionStaticsProject.singleton().ensemble_Shot(m_shotEnsemble, shotID, true);
			// Sorting by receiver line then point makes each line contiguous, and the end-of-line
			// test below depends on that.
			m_shotEnsemble.sortInt(0, "Receiver", "LineNumber", "Receiver", "PointNumber");
			Tools_Ensemble.computeAzimuthAndOffset(m_shotEnsemble);

			int shotTraceCount = 0;
			for (int n = 0; n < m_shotEnsemble.traceCount(); ++n)
			{
				EnsembleTrace trace = m_shotEnsemble.trace(n);
				if (trace.hasData() && trace.traceOkay())
					shotTraceCount += 1;
			}

			// Without this check, a shot with no usable trace would open an exporter group with
			// nothing to add.
			if (shotTraceCount == 0)
			{
				System.out.println("ShotID " + shotID + " has no valid traces!  Skipping ShotID " + shotID);
				return;
			}

			int indexHeaderFBP = m_shotEnsemble.dictionary().getEntryIndex("Trace", "FBP_User");
			int indexHeaderIndex = m_shotEnsemble.dictionary().getEntryIndex("Trace", "IndexInFile");
			int indexHeaderReceiverLine = m_shotEnsemble.dictionary().getEntryIndex("Receiver", "LineNumber");
			int indexHeaderOffset = m_shotEnsemble.dictionary().getEntryIndex("Trace", "Offset");

			int currentReceiverLine = 0;
			boolean endOfLine = false;
			boolean startOfLine = true;
			// One sample interval, taken from the first trace, is applied to every trace of the
			// shot.
			float sampleInterval = m_shotEnsemble.trace(0).data().getSampleInterval();

			for (int n = 0; n < m_shotEnsemble.traceCount(); ++n)
			{
				EnsembleTrace trace = m_shotEnsemble.trace(n);
				if (trace.hasData() && trace.traceOkay())
				{
					int receiverLine = trace.header().getInt(indexHeaderReceiverLine);
					if (!startOfLine && receiverLine != currentReceiverLine)
					{
						m_numPyExporter.finish();
						startOfLine = true;
					}
					if (startOfLine)
					{
						// The array length given to prep comes from the first usable trace of each
						// line.
						m_numPyExporter.prep(shotID, receiverLine, trace.data().length());
						currentReceiverLine = receiverLine;
						endOfLine = false;
						startOfLine = false;
					}

					if (receiverLine == currentReceiverLine)
					{
						int indexInFile = trace.header().getInt(indexHeaderIndex);
						float offset = trace.header().getFloat(indexHeaderOffset);
						float pick = trace.header().getFloat(indexHeaderFBP);
						// Dividing the pick by the sample interval turns a time into a sample
						// position. For example, 120 over 2 gives 60, with both in the same time
						// unit.
						m_numPyExporter.add(indexInFile, (pick / sampleInterval), offset, trace.normalize());
					}

					// Check to see if this is the last trace of the ensemble
					if (n == m_shotEnsemble.traceCount() - 1)
					{
						endOfLine = true;
					}
					else
					{
						// if not then check if the next trace starts a new line
						if (m_shotEnsemble.trace(n + 1).header().getInt(indexHeaderReceiverLine) != receiverLine)
							endOfLine = true;
					}

					// finish closes the current line's group, and the next usable trace then opens
					// a new one through prep.
					if (endOfLine)
					{
						m_numPyExporter.finish();
						startOfLine = true;
					}
				}
			}
			if (!startOfLine)
				m_numPyExporter.finish();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Deprecated
	protected void writeShotFile(int shotRow, String filePath)
	{
		try
		{
			Table_Abstract shotTable = RefractionStaticsProject.singleton().getShotTable();
			int indexShotID = shotTable.column_indexOfColumn("ShotID");
			int shotID = shotTable.getInt(shotRow, indexShotID);

			Ensemble ensemble = new Ensemble();
			RefractionStaticsProject.singleton().ensemble_Shot(ensemble, shotID, true);
			ensemble.sortInt(0, "Receiver", "LineNumber", "Receiver", "PointNumber");
			Tools_Ensemble.computeAzimuthAndOffset(ensemble);

			// Each row holds four features followed by the samples, so 1500 samples give 1504
			// floats. Every usable trace must have trace 0's sample count, or the exact-size
			// buffer below overflows.
			int traceLength = 4 + ensemble.trace(0).data().length(); // We add four elements to each trace floating point array to write the receiver line, index in file, the fb pick and the offset
			int traceCount = 0;

			int indexHeaderFBP = ensemble.dictionary().getEntryIndex("Trace", "FBP_User");
			int indexHeaderIndex = ensemble.dictionary().getEntryIndex("Trace", "IndexInFile");
			int indexHeaderReceiverLine = ensemble.dictionary().getEntryIndex("Receiver", "LineNumber");
			int indexHeaderOffset = ensemble.dictionary().getEntryIndex("Trace", "Offset");

			// First loop to count traces
			for (int n = 0; n < ensemble.traceCount(); ++n)
			{
				EnsembleTrace trace = ensemble.trace(n);
				if (trace.hasData() && trace.traceOkay())
					traceCount += 1;
			}
			if (traceCount == 0)
			{
				System.out.println("No valid traces!  Aborting");
				return;
			}

			File file = new File(filePath);
			if (file.exists())
			{
				boolean bOk = file.delete();
				if (!bOk)
					throw new Exception("unable to delete : " + filePath);
			}

			FileOutputStream fileOutputStream = new FileOutputStream(file);
			FileChannel wChannel = fileOutputStream.getChannel();

			/* -- We will now prepare the .npy header to conform with the version 1.0 standard
			   This information can be found here: https://numpy.org/doc/stable/reference/generated/numpy.lib.format.html#version-1-0
			
			   Per the specification, the first 6 bytes are a magic string: exactly "x93NUMPY". 
			   They are represented in hexadecimal as: 
			       0x93
				   0x4E
				   0x55
				   0x4D
				   0x50
				   0x59
			*/
			String magicString = "NUMPY"; // start after hex 93
            byte magicFirstByte = (byte)0x93; //first byte is '\x93'

			byte[] magic = magicString.getBytes(StandardCharsets.UTF_8);
            byte major = 1; // 2 bytes (1,0) and (2,0) supported by numpy
            byte minor = 0;

			/* - 2. The next specification item is the version number, recorded in: major, minor
			   The next 2 byte are the version number. Here when writing we will use version 1.0
			*/

            //  - 3. we specify the data type, in this case Floats
			String descrString = "{'descr': 'Float32', ";
            byte[] descr = descrString.getBytes(StandardCharsets.UTF_8);

            //  - 4. The next bit of information for the header is the memory layout for the data. Here we store in C order
			String fortranString = "'fortran_order': False, ";
            byte[] fortran = fortranString.getBytes(StandardCharsets.UTF_8);
	
			//  - 5. The Last of the needed variables is the shape. This is a matrix (traceCount, traceLength)
			String shapeString = "'shape': (" + traceCount + "," + traceLength + "), }";
			byte[] shape = shapeString.getBytes(StandardCharsets.UTF_8);

			String endLine = "\n";
			byte[] endl = endLine.getBytes(StandardCharsets.UTF_8);


			// Specify header length; the 4 covers major, minor and the 2 header length bytes
			int lengthPadding = 0;
			
			// The fixed 10 bytes are the first magic byte, five magic letters, two version bytes
			// and two length bytes. For example, 240 traces of 1504 floats give a 22-byte shape
			// text, so the total is 10+21+24+22+1 = 78 bytes, padded by 2 to 80.
			int bytesUsed = 1 + magic.length + 4 + descr.length + fortran.length + shape.length + endl.length;
			if (bytesUsed % 16 != 0){
				lengthPadding = 16 - bytesUsed % 16; 
			}

			byte[] headerLenByte = new byte[2]; // 2 bytes
			// The stored length excludes the 10 fixed bytes, so a total of 80 gives 70, written
			// low byte first.
			short headerLength = (short) (bytesUsed + lengthPadding - 10);
			headerLenByte[0] = (byte)headerLength;
			headerLenByte[1] = (byte)(headerLength >> 8);

            // Values for the ByteBuffer as per the spec 1.0 for numpy headers
			// MagicFirstByte - MagicString - Major - Minor - HeaderLenByte - Descr - Fortran - Shape - padding - Endl
			int fileSize = bytesUsed + lengthPadding + 4 * traceCount * traceLength;
            // The size is the header plus four bytes per float, and the whole file is built in
            // memory before a single write.
            ByteBuffer bb = ByteBuffer.allocate(fileSize);

			// notice that you have to set the byte order to little endian
            bb.order(ByteOrder.LITTLE_ENDIAN); 
			bb.put(magicFirstByte);
			bb.put(magic);
			bb.put(major);
			bb.put(minor);

			bb.put(headerLenByte);
			bb.put(descr);
			bb.put(fortran);
			bb.put(shape);

			// Pad for memory blocks of 16 bytes with spaces
			if (lengthPadding > 0) {
				byte[] padding = new byte[lengthPadding];
				for (int i = 0; i < lengthPadding; ++i){
					padding[i] = 0x20;  //space
				}
				bb.put(padding);
			}
			
            bb.put(endl);

			// We will now write the trace data
			for (int n = 0; n < ensemble.traceCount(); ++n)
			{
				EnsembleTrace trace = ensemble.trace(n);
				if (trace.hasData() && trace.traceOkay())
				{	
					float receiverLine = (float)trace.header().getInt(indexHeaderReceiverLine);
					float indexInFile = (float)trace.header().getInt(indexHeaderIndex);
					float offset = trace.header().getFloat(indexHeaderOffset);
					float pick = trace.header().getFloat(indexHeaderFBP);

					// The first four values in a line are the trace features
					bb.putFloat(receiverLine); 
					bb.putFloat(indexInFile); 
					bb.putFloat(pick);  
					bb.putFloat(offset);
					
					float[] sample = trace.normalize();
					for (int s = 0; s < trace.data().length(); ++s)
						bb.putFloat(sample[s]);
				}
			}

			bb.flip(); // Prepare the ByteBuffer for the write operation.
			wChannel.write(bb); // Write the ByteBuffer contents; the bytes between the ByteBuffer's position and the limit is written to the file 
			wChannel.close();

			// closing the channel should sync the file to disk, but the stream
			// is also flushed and closed.
			fileOutputStream.flush();
			fileOutputStream.close();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void readTestFile(String filePath)
	{
		try
		{
			// The whole file is read into one buffer, so its size must fit in an int.
			RandomAccessFile reader = new RandomAccessFile(filePath, "r");
			long numBytes = reader.length();
			ByteBuffer buffer = ByteBuffer.allocate((int)numBytes);
			reader.read(buffer.array());
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			byte magicFirstByte = buffer.get();
			int magicFirstByteNumber = (magicFirstByte&0xFF);

			byte[] magic = new byte[5];
			for (int i=0; i<5; ++i)
				magic[i] = buffer.get();

			String magicString = new String(magic);

			byte major = buffer.get();
			byte minor = buffer.get();
			// The little-endian order set above decodes the two length bytes as writeShotFile
			// stored them.
			short headerLength = buffer.getShort();
			System.out.println("First byte value: " + magicFirstByteNumber);
			System.out.println("Magic string: " + magicString);
			System.out.println("Major: " + (major&0xFF));
			System.out.println("Minor: " + (minor&0xFF));
			System.out.println("Header length: " + headerLength);

			byte[] header = new byte[headerLength];
			buffer.get(header);
			String headerString = new String(header);
			headerString.toCharArray();
			System.out.println("Header literal: " + headerString);
			reader.close();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
