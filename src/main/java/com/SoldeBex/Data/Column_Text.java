/*
 * Stores one named column as a list of strings and serves every typed accessor by formatting
 * values with toString and parsing them back. Reads and writes go through resize, which pads the
 * list with empty strings, so reading beyond the end grows the column. save and read share a
 * layout of magic, version, name, string count, then each string in modified UTF-8.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Column_Text extends Column_Abstract implements Serializable
{
	/**
	 * Here the list size is the capacity: remove shrinks it, and resize only appends.
	 */
	protected ArrayList<String> m_array;
	
	public Column_Text()
	{
		m_array = new ArrayList<String>();
	}
	
	public String uniqueID()
	{
		return "Column_Text";
	}
	
	public Column_Text(String name) throws Exception
	{
		try {
			if (name.length() < 1)
				throw new Exception("name cannot be zero length");
			
			m_array = new ArrayList<String>();
			m_name = name;
			clearModificationFlag();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public Column_Text(String name, int minLength) throws Exception
	{
		try {
			if (name.length() < 1)
				throw new Exception("name cannot be zero length");
			
			m_name = name;
			m_array = new ArrayList<String>();
			
			// Pre-fills minLength empty strings so those rows read as "" without growing the list.
			for (int n = 0; n < minLength; n++) {m_array.add("");}
			
			clearModificationFlag();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public void remove(int row) 
	{
		// Later rows move up one index and the list shrinks; an out-of-range row is logged, not
		// thrown.
		try {m_array.remove(row);} 
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	public void sort(int count) 
	{
		// Sorts only the first count rows. The order is string order, so "10" sorts before
		// "9", and a null entry makes the sort fail and get logged.
		try {Collections.sort(m_array.subList(0, Math.min(count, m_array.size())));} 
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	public void save(RandomAccessFile writer) throws Exception
	{
		try {
			writer.writeInt(Magic);
			writer.writeInt(Version);
			
			writer.writeUTF(m_name);
			writer.writeInt(m_array.size());
			
			// writeUTF throws for a null entry or for one whose encoded form exceeds 65535 bytes,
			// which stops the save partway through.
			for (int n = 0; n < m_array.size(); n++)
				writer.writeUTF(m_array.get(n));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public void read(RandomAccessFile reader) throws Exception
	{	
		try {
			// Clearing first means a failed check leaves the column empty rather than holding its
			// old rows.
			m_array.clear();

			int magic = reader.readInt();
			if (magic != Magic)
				throw new Exception("magic != Magic");
			
			int version = reader.readInt();
			if (version != Version)
				throw new Exception("unrecognized version");
			
			m_name = reader.readUTF();
			
			int len = reader.readInt();
			for (int n = 0; n < len; n++) {m_array.add(reader.readUTF());}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public Column_Abstract createExactCopy()
	{
		try {
			// The constructor pre-fills as many empty rows as this list has, so each putString
			// below only overwrites, and clearModificationFlag then undoes the flags putString
			// set.
			Column_Text col = new Column_Text(m_name, m_array.size());
			for (int n = 0; n < m_array.size(); n++)
				col.putString(n, m_array.get(n));
			col.clearModificationFlag();
			
			return col;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
		return null;
	}
	
	public DataType type()
	{
		return DataType.Text;
	}
	
	protected void resize(int row) throws Exception
	{	
		try {
			if (row < m_array.size())
				return;
			
			// pad with empty strings past the requested row
			int numNeeded = 5 + row - m_array.size();
			for (int n = 0; n < numNeeded; n++)
				m_array.add("");
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public void putBool(int row, boolean value) throws Exception
	{	
		try {putString(row, Boolean.toString(value));} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public boolean getBool(int row) throws Exception
	{	
		// parseBoolean is true only for "true" in any letter case; empty or any other text gives
		// false.
		try {return Boolean.parseBoolean(getString(row));} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public void putLong(int row, long value) throws Exception
	{	
		try {putString(row, Long.toString(value));} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public long getLong(int row) throws Exception
	{	
		// Text that is not a whole number, including "" padding or "1.0" from putFloat, throws
		// NumberFormatException, which is logged and rethrown.
		try {return Long.parseLong(getString(row));} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public void putInt(int row, int value) throws Exception
	{	
		try {putString(row, Integer.toString(value));} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public int getInt(int row) throws Exception
	{	
		try {return Integer.parseInt(getString(row));} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public void putFloat(int row, float value) throws Exception
	{	
		try {putString(row, Float.toString(value));} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public float getFloat(int row) throws Exception
	{	
		try {return Float.parseFloat(getString(row));} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public void putDouble(int row, double value) throws Exception
	{	
		try {putString(row, Double.toString(value));} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public double getDouble(int row) throws Exception
	{	
		// Unlike the other getters, any failure, such as an empty row, returns -9999.0 without
		// logging or throwing.
		try {return Double.parseDouble(getString(row));} 
		catch (Exception ex) {return -9999.0;}
	}
	
	public void putString(int row, String value) throws Exception
	{	
		try {
			// A negative row passes resize unchanged and then fails in set.
			resize(row);
			m_array.set(row, value);
			
			setModified(row);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public String getString(int row, int numDecimals) throws Exception
	{	
		// numDecimals is ignored, and the stored text is returned as it is.
		return getString(row);
	}
	
	public String getString(int row) throws Exception
	{	
		try {
			resize(row);
			return m_array.get(row);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public void putIntArray(int row, int[] iVals) {}
	public int[] getIntArray(int row) {return null;}
	
	public void putFloatArray(int row, float[] fVals) {;}
	public float[] getFloatArray(int row) {return null;}
	public int getArrayLength() {return 0;}
}
