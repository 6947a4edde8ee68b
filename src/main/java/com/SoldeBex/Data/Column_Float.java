/*
 * Stores one float per row in a growable array. Other typed accessors convert their values and go
 * through putFloat or getFloat, which call resize, so a row past the end grows the array and the
 * new slots hold -999999. Doubles are narrowed to float on write and widened on read, so precision
 * beyond float is lost. save writes a header followed by four bytes per value, and read expects
 * the same order. swap exchanges two rows in place without resizing, and methods with a try block
 * report exceptions to ExceptionMonitor, most then rethrowing.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Column_Float extends Column_Abstract implements Serializable
{
   //----------------------------------------------------------------------------
   // Properties

   protected float[] m_data;


   //----------------------------------------------------------------------------
   // Constructors

   public Column_Float() {}
   
   @Override
   public String uniqueID()
   {
      return "Column_Float";
   }

   public Column_Float(String name) throws Exception
   {
      try
      {
         if (name.length() < 1) throw new Exception("name cannot be zero length");

         m_name = name;
         m_data = new float[100];
         this.clearModificationFlag();
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   public Column_Float(String name,int minLength) throws Exception
   {
      try
      {
         if (name.length() < 1) throw new Exception("name cannot be zero length");

         m_name = name;
         // Capacity is minLength plus 100, with a floor of 100; for example, minLength 300 gives
         // 400.
         int len = Math.max(100, minLength + 100);
         m_data = new float[len];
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
         // ends up in both of the final two slots. Errors are reported but not rethrown.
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

         // Each slot takes Float.BYTES, which is 4 bytes, so 100 slots make 400 bytes after the
         // header.
         int numBytes = Float.BYTES * m_data.length;
         ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
         for (int n = 0; n < m_data.length; n++) buff.putFloat(m_data[n]);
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
         // A wrong magic or version aborts before m_name or m_data change. The stored capacity
         // becomes the new array length.
         int magic = reader.readInt();
         if (magic != Magic) throw new Exception("magic != Magic");

         int version = reader.readInt();
         if (version != Version) throw new Exception("unrecognized version");

         m_name = reader.readUTF();

         int len = reader.readInt();
         m_data = new float[len];

         int numBytes = Float.BYTES * len;
         ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
         reader.readFully(buff.array(), 0, numBytes);

         for (int n = 0; n < m_data.length; n++) m_data[n] = buff.getFloat();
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
         // The copy gets 100 more slots than the source, and its extra slots hold 0.0f. The flag
         // is cleared because the putFloat calls mark rows modified. A failure, such as a null or
         // empty name, returns null.
         Column_Float col = new Column_Float(this.m_name, m_data.length);
         for (int n = 0; n < m_data.length; n++) col.putFloat(n, m_data[n]);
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
		return DataType.Float;
	}

   //----------------------------------------------------------------------------

   protected void resize(int row) throws Exception
   {
      try
      {
         // Grows only when row is at or past the end, to row plus half the old length. For
         // example, 200 slots and row 250 give 350 slots, with slots 200 to 349 set to -999999.
         // getFloat calls this too, so reading past the end grows the array.
         if (row < m_data.length) return;

         // new slots are filled with the missing-value marker
         int newLength = row + (m_data.length / 2);
         float[] tempArray = Arrays.copyOf(m_data, newLength);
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

   public void swap(int row1, int row2) throws Exception
   {
      try
      {
         // Indexes m_data directly, with no resize and no setModified call, so both rows must be
         // below capacity. An out-of-range row throws ArrayIndexOutOfBoundsException after it is
         // reported.
         float v = m_data[row1];
         m_data[row1] = m_data[row2];
         m_data[row2] = v;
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
         if (value == true) putFloat(row, 1f);
         else putFloat(row, 0f);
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
         // Values within 0.1 of zero read as false; -999999 reads as true.
         return (Math.abs(getFloat(row)) > 0.1f);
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
         // A float keeps about 24 bits of precision, so a long such as 16777217 is stored as
         // 16777216.
         putFloat(row, value);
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
         // Widening to double first makes Math.round return a long, so results outside the int
         // range are kept rather than clamped.
         return Math.round((double) getFloat(row));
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
         putFloat(row, value);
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
         // Math.round(float) rounds halves up and clamps to the int range: 2.5f gives 3, and 1e10f
         // gives 2147483647.
         return Math.round(getFloat(row));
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
   public float getFloat(int row) throws Exception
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
   public void putDouble(int row,double value) throws Exception
   {
      try
      {
         // Values beyond the float range become infinity, and 0.1 is stored as the nearest float.
         putFloat(row, (float) value);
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
         // Widening exposes the float's rounding: a stored 0.1f reads back as 0.10000000149011612.
         return getFloat(row);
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
            // Any exception from removeSpace or parseFloat stores -999999 instead. Only a failure
            // of that fallback putFloat, for example one caused by a negative row, is rethrown.
            value = Tools_Strings.removeSpace(value);
            float v = Float.parseFloat(value);
            putFloat(row, v);
         }
         catch (Exception error)
         {
            putFloat(row, -999999);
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
         return Tools_Strings.getString(getFloat(row), numDecimals);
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
         return Tools_Strings.getString(getFloat(row), 2);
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
		// not implemented
	}

	@Override
	public int[] getIntArray(int row)
	{
		// not implemented
		return null;
	}

	@Override
	public void putFloatArray(int row, float[] fVals)
	{
		// not implemented
	}

	@Override
	public float[] getFloatArray(int row)
	{
		// not implemented
		return null;
	}

	public int getArrayLength()
	{
		// not implemented
		return 0;
	}
}
