/*
 * Stores one boolean per row in a growable array and serves it through the shared column
 * accessors: numeric setters map any nonzero value to true, and numeric getters return 0 or 1.
 * Every typed put or get goes through putBool or getBool, and both call resize first, so a row
 * past the end grows the array instead of failing. save writes a header and then each value as a
 * two-byte short, and read consumes the same sequence in the same order. Methods with a try block
 * report exceptions to ExceptionMonitor, and most of them then rethrow.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Column_Bool extends Column_Abstract implements Serializable
{
   //----------------------------------------------------------------------------
   // Properties

   protected boolean[] m_data = new boolean[100];

   //----------------------------------------------------------------------------
   // Constructors

   public Column_Bool() {}

   
   @Override
   public String uniqueID()
   {
      return "Column_Bool";
   }

   /**
    * The empty-name check runs before any field is assigned. A null name throws
    * NullPointerException from length(), which is reported and rethrown the same way.
    * clearModificationFlag runs last, so the new column starts with its flag cleared.
    */
   public Column_Bool(String name) throws Exception
   {
      try
      {
         if (name.length() < 1) throw new Exception("name cannot be zero length");

         m_name = name;
         m_data = new boolean[100];
         this.clearModificationFlag();
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   public Column_Bool(String name,int minLength) throws Exception
   {
      try
      {
         if (name.length() < 1) throw new Exception("name cannot be zero length");

         m_name = name;
         // Reserves 100 slots beyond minLength. For example, minLength 500 gives 600, while
         // minLength -50 gives 50 and is raised to the 100 floor.
         int len = Math.max(100, minLength + 100);
         m_data = new boolean[len];
         this.clearModificationFlag();
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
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

         // each value is stored as a short
         int numBytes = Short.BYTES * m_data.length;
         // Each slot takes Short.BYTES, which is 2 bytes, so a fresh 100-slot column writes 200
         // bytes after the header in one write call.
         ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
         for (int n = 0; n < m_data.length; n++)
         {
            if (m_data[n]) buff.putShort((short)1);
            else buff.putShort((short)0);
         }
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
         // A wrong magic or version aborts before m_name or m_data change. If the file then ends
         // early, readFully throws after m_data has already been replaced by a new all-false array
         // of the stored length.
         int magic = reader.readInt();
         if (magic != Magic) throw new Exception("magic != Magic");

         int version = reader.readInt();
         if (version != Version) throw new Exception("unrecognized version");

         m_name = reader.readUTF();

         int len = reader.readInt();
         m_data = new boolean[len];

         int numBytes = Short.BYTES * len;
         ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
         reader.readFully(buff.array(), 0, numBytes);

         // Any nonzero short reads as true, not only the 1 that save writes.
         for (int n = 0; n < m_data.length; n++) m_data[n] = (buff.getShort() != 0);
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
         // Passing m_data.length as minLength gives the copy 100 more slots than the source, so
         // 100 slots become 200 and the extra ones are false. The putBool calls mark rows
         // modified, which is why the flag is cleared afterwards. Any failure, such as a null or
         // empty name, returns null instead of throwing.
         Column_Bool col = new Column_Bool(this.m_name, m_data.length);
         for (int n = 0; n < m_data.length; n++) col.putBool(n, m_data[n]);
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
		return DataType.Bool;
	}

   //----------------------------------------------------------------------------

   protected void resize(int row) throws Exception
   {
      try
      {
         // Grows only when row is at or past the end. The new length is row plus half the old
         // length: with 100 slots, row 100 gives 150 and row 300 gives 350. Because getBool also
         // calls this, reading past the end grows the array too.
         if (row < m_data.length) return;

         int newLength = row + (m_data.length / 2);
         boolean[] tempArray = Arrays.copyOf(m_data, newLength);
         for (int n = m_data.length; n < newLength; n++) tempArray[n] = false;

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
   public void remove(int row)
   {
      try
      {
         // Shifts later values one slot to the left. The array keeps its length, so the last value
         // ends up in both of the final two slots. Errors, such as a negative row, are reported
         // but not rethrown.
         for (int n = row; n < m_data.length - 1; n++) m_data[n] = m_data[n + 1];
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public void putBool(int row,boolean value) throws Exception
   {
      try
      {
         // resize must run before the store so that a row at or beyond capacity does not throw. A
         // negative row still fails with ArrayIndexOutOfBoundsException.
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
   public boolean getBool(int row) throws Exception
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
   public void putLong(int row,long value) throws Exception
   {
      try
      {
         // Any nonzero value stores true, for example 5 or -1; only 0 stores false.
         putBool(row, value != 0);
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
         // Returns 1 for true and 0 for false.
         return (getBool(row) == false ? 0L : 1L);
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
         putBool(row, value != 0);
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
         return (getBool(row) == false ? 0 : 1);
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
         // -0.0f equals 0, so it stores false; NaN is never equal to 0, so it stores true.
         putBool(row, value != 0);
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
         return (getBool(row) == false ? 0 : 1);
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
         putBool(row, value != 0);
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
         return (getBool(row) == false ? 0 : 1);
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
         // Boolean.parseBoolean accepts only "true", in any letter case. Every other string,
         // including null and "1", stores false.
         boolean v = Boolean.parseBoolean(value);
         putBool(row, v);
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
      // numDecimals is ignored; the result is always "true" or "false".
      return getString(row);
   }
   
   @Override
   public String getString(int row) throws Exception
   {
      try
      {
         return Boolean.toString(getBool(row));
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
