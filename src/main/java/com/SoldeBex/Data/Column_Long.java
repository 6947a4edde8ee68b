/*
 * Stores one named column of 64-bit integers in a growable long array and serves every typed
 * accessor by converting to and from long. Every put and get goes through resize, so reading or
 * writing any non-negative row past the end grows the array. save and read share one binary
 * layout: magic, version, name, array length, then the raw longs.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Column_Long extends Column_Abstract implements Serializable
{
	/**
	 * Backing store whose length is capacity, not a row count; slots past the last written row
	 * hold 0 or the -999999 marker.
	 */
	protected long[] m_data;
	
	public Column_Long()
	{
		m_data = new long[100];
	}
	
	public String uniqueID()
	{
		return "Column_Long";
	}
	
	public Column_Long(String name) throws Exception
	{
		try {
			if (name.length() < 1)
				throw new Exception("name cannot be zero length");
			
			m_name = name;
			m_data = new long[100];
			clearModificationFlag();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public Column_Long(String name, int minLength) throws Exception
	{
		try {
			if (name.length() < 1)
				throw new Exception("name cannot be zero length");
			
			m_name = name;
			
			// Allocates 100 spare slots beyond minLength, so minLength 50 gives 150 slots, and a
			// negative minLength still gets at least 100.
			int len = Math.max(100, minLength + 100);
			m_data = new long[len];
			
			clearModificationFlag();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public void remove(int row) 
	{
		try {
			int n;
			// Shifts every later slot down by one; the array keeps its length and the final slot
			// keeps its old value. A negative row throws inside the loop and is only logged.
			for (n = row; n < m_data.length - 1; n++)
				m_data[n] = m_data[n+1];
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public void sort(int count) 
	{
		try {
			// Bubble sort, ascending, over the first count slots only; count is clipped to
			// capacity, and a count below 2 leaves the data untouched. Passes repeat until one
			// makes no swap.
			count = Math.min(m_data.length, count);
			
			boolean swapMade = true;
			while (swapMade) {
				swapMade = false;
				for (int n = 0; n < count - 1; n++) {
					
					long v1 = m_data[n];
					long v2 = m_data[n + 1];
					
					if (v1 > v2) {
						swapMade = true;
						m_data[n] = v2;
						m_data[n + 1] = v1;
					}
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public void save(RandomAccessFile writer) throws Exception
	{
		try {
			writer.writeInt(Magic);
			writer.writeInt(Version);
			
			writer.writeUTF(m_name);
			
			// write the array length
			writer.writeInt(m_data.length);
			
			// write the data
			int numBytes = Long.BYTES * m_data.length;
			// Every slot, padding included, is packed into the shared buffer and written from its
			// backing array at offset 0, so read restores the same capacity.
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
			for (int n = 0; n < m_data.length; n++) {buff.putLong(m_data[n]);}
			writer.write(buff.array(), 0, numBytes);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public void read(RandomAccessFile reader) throws Exception
	{	
		try {
			int magic = reader.readInt();
			if (magic != Magic)
				throw new Exception("magic != Magic");
			
			int version = reader.readInt();
			if (version != Version)
				throw new Exception("unrecognized version");
			
			m_name = reader.readUTF();
			
			// read in the array length
			int len = reader.readInt();
			// A failed magic or version check leaves the column unchanged, but a failure after
			// this point leaves the new zero-filled array and the newly read name.
			m_data = new long[len];
			
			// read in the data
			int numBytes = Long.BYTES * len;
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
			reader.readFully(buff.array(), 0, numBytes);
			
			for (int n = 0; n < m_data.length; n++) {m_data[n] = buff.getLong();}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public Column_Abstract createExactCopy()
	{
		try {
			// The two-argument constructor gives the copy m_data.length + 100 slots, so it is 100
			// slots larger and those extra slots are 0.
			Column_Long col = new Column_Long(m_name, m_data.length);
			for (int n = 0; n < m_data.length; n++) {col.putLong(n, m_data[n]);}
			// putLong marked each copied row modified, so the flag is cleared to make the copy
			// start unmodified.
			col.clearModificationFlag();
			
			return col;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
		// Reached only after a logged failure, so callers get null rather than an exception.
		return null;
	}
	
	public DataType type()
	{
		return DataType.Long;
	}
	
	protected void resize(int row) throws Exception
	{	
		try {
			if (row < m_data.length)
				return;
			
			// grow past the requested row and fill the new slots with the null marker
			int newLength = row + m_data.length/2;
			long[] tempArray = Arrays.copyOf(m_data, newLength);
			for (int n = m_data.length; n < newLength; n++)
				tempArray[n] = -999999L;
			
			m_data = null;
			m_data = tempArray;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public void putBool(int row, boolean value) throws Exception
	{	
		try {
			if (value)
				putLong(row, 1);
			else putLong(row, 0);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public boolean getBool(int row) throws Exception
	{	
		try {return getLong(row) != 0;} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public void putLong(int row, long value) throws Exception
	{
		try {
			resize(row);
			m_data[row] = value;
			
			setModified(row);			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public long getLong(int row) throws Exception
	{	
		try {
			// A row past capacity grows the array first, so it returns -999999 rather than
			// throwing; a negative row passes resize and throws on the index.
			resize(row);
			return m_data[row];
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public void putInt(int row, int value) throws Exception
	{	
		try {putLong(row, value);} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public int getInt(int row) throws Exception
	{	
		// The cast keeps only the low 32 bits, so values outside the int range wrap.
		try {return (int)getLong(row);} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public void putFloat(int row, float value) throws Exception
	{	
		// Rounds to the nearest whole number with halves going up: 2.5f stores 3 and -2.5f stores
		// -2.
		try {putLong(row, Math.round(value));} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public float getFloat(int row) throws Exception
	{	
		try {return (float)getLong(row);} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}	
	
	public void putDouble(int row, double value) throws Exception
	{	
		try {putLong(row, Math.round(value));} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public double getDouble(int row) throws Exception
	{	
		try {return (double)getLong(row);} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public void putString(int row, String value) throws Exception
	{	
		try {
			try {
				value = Tools_Strings.removeSpace(value);
				// Text that still fails to parse after removeSpace, such as "abc" or "1.5", is
				// stored as -999999 instead.
				long v = Long.parseLong(value);
				putLong(row, v);
			} catch (Exception error) {
				putInt(row, -999999);
			}
		} catch (Exception ex) {
			// Failures here are only logged, not rethrown, unlike the other setters.
			ExceptionMonitor.add(ex);
		}
	}
	
	public String getString(int row, int numDecimals) throws Exception
	{	
		// numDecimals is ignored because the stored values are whole numbers.
		return getString(row);
	}
	
	public String getString(int row) throws Exception
	{	
		try { return Long.toString(getLong(row)); } 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * The array accessors do nothing for this type: the getters return null and the array length
	 * is 0.
	 */
	public void putIntArray(int row, int[] iVals) {}
	public int[] getIntArray(int row) {return null;}
	
	public void putFloatArray(int row, float[] fVals) {;}
	public float[] getFloatArray(int row) {return null;}
	public int getArrayLength() {return 0;}
}
