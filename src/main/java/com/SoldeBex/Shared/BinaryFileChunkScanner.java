/*
 * Reads a binary file of fixed-size rows from start to end, in chunks of up to 50000 rows, into
 * one reused ByteBuffer. Callers loop on hasMoreData(), which fills the buffer and moves the row
 * cursor forward, then read numberOfRowsInChunk() rows from buffer(). reset() rewinds to the start
 * and close() releases the file. Every failure is logged to ExceptionMonitor and then rethrown.
 */
package com.SoldeBex.Shared;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class BinaryFileChunkScanner
{
	protected String m_fileName = "";
	protected long m_fileLength;
	protected int m_bytesPerRow;  // if the file is partially shifted the data size is not necessarily a 
	                              //  multiple of number of rows times the number bytes per row
	protected int m_rowCount;
	protected int m_rowsPerChunk;
	protected int m_bytesPerChunk;
	protected ByteBuffer m_buffer;
	protected RandomAccessFile m_reader;

	public int m_firstRowNextChunk;
	public int m_numRowsInChunk; // accounts for the last part of the file not being m_rowsPerChunk
	public BinaryFileChunkScanner(String fileName, int bytesPerRow) throws Exception
	{
		m_firstRowNextChunk = 0;
		m_rowsPerChunk = 50000;
		m_bytesPerRow = 1;
		m_numRowsInChunk = 0;

		try 
		{
			m_fileName = fileName;
			m_reader = new RandomAccessFile(fileName, "r");
			m_fileLength = m_reader.length();
			
			m_bytesPerRow = bytesPerRow;
			// Integer division drops a trailing partial row; for example, 1000 bytes at 12 bytes
			// per row gives 83 rows, and the last 4 bytes are never read.
			m_rowCount = (int)(m_fileLength / m_bytesPerRow); 
						
			m_bytesPerChunk = m_bytesPerRow * m_rowsPerChunk;
			// Sized once for a full chunk, for example 12 × 50000 = 600000 bytes, and reused for
			// every chunk.
			m_buffer = ByteBuffer.allocate(m_bytesPerChunk);
			reset();
		} 
		catch(Exception error)		
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	public ByteBuffer buffer() { return m_buffer; }
	public int numberOfRowsInChunk() { return m_numRowsInChunk; }
	
	public boolean hasMoreData() throws Exception	
	{
		try {
			if(m_firstRowNextChunk >= m_rowCount)
			{
				return false;  // done reading the file
			}
			// Shortens the last chunk; for example, 120000 rows are read as chunks of 50000, 50000
			// and 20000, after which the method returns false.
			int maxRowsInChunk = m_rowCount - m_firstRowNextChunk;
			m_numRowsInChunk = m_rowsPerChunk;
			m_numRowsInChunk = Math.min(m_numRowsInChunk, maxRowsInChunk);
			int numBytesToRead = m_numRowsInChunk * m_bytesPerRow;
			// Writes straight into the backing array, so the buffer's position and limit do not
			// change. In a short chunk, bytes past numBytesToRead still hold the previous chunk's
			// data.
			m_reader.read(m_buffer.array(), 0, numBytesToRead);
			m_firstRowNextChunk += m_numRowsInChunk;
		}
		catch(Exception error)		
		{
			ExceptionMonitor.add(error);
			throw error;
		}
		return true;
	}
	
	public void reset() throws Exception
	{
		try
		{
			m_reader.seek(0);
			m_firstRowNextChunk = 0;
		} 
		catch(Exception error)		
		{
			ExceptionMonitor.add(error);
			throw error;
		}			
	}
	
	public void close() throws Exception
	{
		try 
		{
			m_reader.close();
		}
		catch(Exception error)		
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

} // end class
