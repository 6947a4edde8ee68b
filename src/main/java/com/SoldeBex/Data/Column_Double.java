/*
 * Stores one double per row in a growable array. Every other typed accessor converts its value and
 * goes through putDouble or getDouble, which call resize, so a row past the end grows the array
 * and the new slots are set to -999999. Text that fails to parse is also stored as -999999.
 * Integer and float arrays can be attached per row in two maps created on first use, kept apart
 * from the double values. save writes a header and then eight bytes per value, and read expects
 * the same sequence; methods with a try block report exceptions to ExceptionMonitor, and most then
 * rethrow.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

public class Column_Double extends Column_Abstract implements Serializable
{
   //----------------------------------------------------------------------------
   // Properties

   protected double[] m_data;
   
   /**
    * Created by the first putIntArray call, and m_floatArrays by the first putFloatArray call.
    * save, read and createExactCopy handle only m_data, so these arrays exist only in this
    * instance.
    */
   protected HashMap<Integer, int[]> m_intArrays;
	protected HashMap<Integer, float[]> m_floatArrays;


   //----------------------------------------------------------------------------
   // Constructors

   public Column_Double() {}
   
   @Override
   public String uniqueID()
   {
      return "Column_Double";
   }

   public Column_Double(String name) throws Exception
   {
      try
      {
         if (name.length() < 1) throw new Exception("name cannot be zero length");

         m_name = name;
         m_data = new double[100];
         this.clearModificationFlag();
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   public Column_Double(String name,int minLength) throws Exception
   {
      try
      {
         if (name.length() < 1) throw new Exception("name cannot be zero length");

         m_name = name;
         // Capacity is minLength plus 100, with a floor of 100; for example, minLength 20 gives
         // 120.
         int len = Math.max(100, minLength + 100);
         m_data = new double[len];
         this.clearModificationFlag();
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   @Override
   public void remove(int row)
   {
      try
      {
         // Shifts later values one slot to the left without changing the length, so the last value
         // then appears in both of the final two slots. Errors, such as a negative row, are
         // reported but not rethrown.
         for (int n = row; n < m_data.length - 1; n++) m_data[n] = m_data[n + 1];
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

	@Override
	public void sort(int count)
	{
	}

   //----------------------------------------------------------------------------
   // save - read

   @Override
   public void save(RandomAccessFile writer) throws Exception
   {
      try
      {
         // The header order (Magic, Version, name, capacity) must match the order in which read
         // consumes it.
         writer.writeInt(Magic);
         writer.writeInt(Version);
         writer.writeUTF(m_name);

         writer.writeInt(m_data.length);

         // Each slot takes Double.BYTES, which is 8 bytes, so 100 slots make 800 bytes after the
         // header.
         int numBytes = Double.BYTES * m_data.length;
         ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
         for (int n = 0; n < m_data.length; n++) buff.putDouble(m_data[n]);
         writer.write(buff.array(), 0, numBytes);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   @Override
   public void read(RandomAccessFile reader) throws Exception
   {
      try
      {
         // A wrong magic or version aborts before m_name or m_data change. The capacity stored in
         // the file becomes the new array length.
         int magic = reader.readInt();
         if (magic != Magic) throw new Exception("magic != Magic");

         int version = reader.readInt();
         if (version != Version) throw new Exception("unrecognized version");

         m_name = reader.readUTF();

         int len = reader.readInt();
         m_data = new double[len];

         int numBytes = Double.BYTES * len;
         ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
         reader.readFully(buff.array(), 0, numBytes);

         for (int n = 0; n < m_data.length; n++) m_data[n] = buff.getDouble();
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   @Override
   public Column_Abstract createExactCopy()
   {
      try
      {
         // The copy gets m_data.length plus 100 slots. The extra slots hold 0.0 from array
         // allocation, not the -999999 that resize writes. The puts mark rows modified, so the
         // flag is cleared afterwards. A failure, such as a null or empty name, returns null.
         Column_Double col = new Column_Double(this.m_name, m_data.length);
         for (int n = 0; n < m_data.length; n++) col.putDouble(n, m_data[n]);
         col.clearModificationFlag();
         return col;
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         return null;
      }
   }

	@Override
	public DataType type()
	{
		return DataType.Double;
	}

   //----------------------------------------------------------------------------

   protected void resize(int row) throws Exception
   {
      try
      {
         // Grows only when row is at or past the end, to row plus half the old length. For
         // example, 100 slots and row 130 give 180 slots, with slots 100 to 179 set to -999999.
         // getDouble calls this too, so reading row 130 grows the array and returns -999999.
         if (row < m_data.length) return;

         // new slots are filled with the missing-value marker
         int newLength = row + (m_data.length / 2);
         double[] tempArray = Arrays.copyOf(m_data, newLength);
         for (int n = m_data.length; n < newLength; n++) tempArray[n] = -999999;

         m_data = null;
         m_data = tempArray;
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   @Override
   public void putBool(int row,boolean value) throws Exception
   {
      try
      {
         // true is stored as 1.0 and false as 0.0.
         if (value == true) putDouble(row, 1d);
         else putDouble(row, 0d);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   @Override
   public boolean getBool(int row) throws Exception
   {
      try
      {
         // Values within 0.1 of zero read as false: 0.05 gives false, 0.5 gives true, and -999999
         // gives true.
         return (Math.abs(getDouble(row)) > 0.1f);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   @Override
   public void putLong(int row,long value) throws Exception
   {
      try
      {
         putDouble(row, value);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   @Override
   public long getLong(int row) throws Exception
   {
      try
      {
         // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
         return Math.round(getDouble(row));
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   @Override
   public void putInt(int row,int value) throws Exception
   {
      try
      {
         putDouble(row, value);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   @Override
   public int getInt(int row) throws Exception
   {
      try
      {
         // The long from Math.round is cast to int, so results outside the int range wrap; for
         // example, 3e9 becomes -1294967296.
         return (int) Math.round(getDouble(row));
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   @Override
   public void putFloat(int row,float value) throws Exception
   {
      try
      {
         putDouble(row, value);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   @Override
   public float getFloat(int row) throws Exception
   {
      try
      {
         // Narrowing to float can lose precision, and values beyond the float range become
         // infinity.
         return (float) getDouble(row);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   @Override
   public void putDouble(int row,double value) throws Exception
   {
      try
      {
         this.resize(row);
         m_data[row] = value;
         this.setModified(row);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   @Override
   public double getDouble(int row) throws Exception
   {
      try
      {
         this.resize(row);
         return m_data[row];
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   @Override
   public void putString(int row,String value) throws Exception
   {
      try
      {
         try
         {
            // Any exception from removeSpace or parseDouble, such as a NumberFormatException for
            // "abc", stores -999999 instead. Only an exception from the fallback putDouble itself,
            // for example one caused by a negative row, reaches the outer handler and is rethrown.
            value = Tools_Strings.removeSpace(value);
            double v = Double.parseDouble(value);
            putDouble(row, v);
         }
         catch (Exception error)
         {
            putDouble(row, -999999);
         }
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   @Override
   public String getString(int row,int numDecimals) throws Exception
   {
      try
      {
         // Formatting is delegated to Tools_Strings.getString; the single-argument overload below
         // passes 2 decimals.
         return Tools_Strings.getString(getDouble(row), numDecimals);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   @Override
   public String getString(int row) throws Exception
   {
      try
      {
         return Tools_Strings.getString(getDouble(row), 2);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }
   
   @Override
	public void putIntArray(int row, int[] iVals)
	{
		// A later call for the same row replaces the earlier entry, and the map holds the caller's
		// array reference.
		if (m_intArrays == null) m_intArrays = new HashMap<Integer, int[]>();
		m_intArrays.put(row, iVals);
	}

	@Override
	public int[] getIntArray(int row)
	{
		// Returns null both before any array has been stored and for rows that have none.
		if (m_intArrays == null) return null;
		int[] iVals = m_intArrays.get(row);
		return iVals;
	}

	@Override
	public void putFloatArray(int row, float[] fVals)
	{
		if (m_floatArrays == null) m_floatArrays = new HashMap<Integer, float[]>();
		m_floatArrays.put(row, fVals);
	}

	@Override
	public float[] getFloatArray(int row)
	{
		if (m_floatArrays == null) return null;
		float[] fVals = m_floatArrays.get(row);
		return fVals;
	}

	public int getArrayLength()
	{
		// not implemented
		return 0;
	}
}
