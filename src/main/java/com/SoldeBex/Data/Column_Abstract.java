/*
 * Defines the serializable base for typed data columns. Two factories map a type ID or a class
 * name to a new, empty subclass instance, and subclasses supply storage, file save and read,
 * sorting, copying and the typed get/put accessors. The base keeps a per-row modification flag
 * array that grows on demand, a column name, and a trace-header index that must be set before it
 * is read.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Arrays;

public abstract class Column_Abstract implements Serializable
{
protected final static int Magic = 92876464;
protected final static int Version = 1000;
protected String m_name = null;

public Column_Abstract() { }
public String name() throws Exception { try { if (m_name == null) throw new Exception("(m_name == null)"); return m_name; } catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; } }
public abstract String uniqueID();

/**
 * Case-insensitive exact match on the type ID. An unknown ID returns null, and a null ID is logged
 * to ExceptionMonitor and also returns null.
 */
public static Column_Abstract getColumnFromID(String uniqueID)
  {
  try
    {
    if (uniqueID.equalsIgnoreCase("Column_Int")) return new Column_Int();
    if (uniqueID.equalsIgnoreCase("Column_Text")) return new Column_Text();

    if (uniqueID.equalsIgnoreCase("Column_Bool")) return new Column_Bool();

    if (uniqueID.equalsIgnoreCase("Column_Double")) return new Column_Double();
    if (uniqueID.equalsIgnoreCase("Column_Float")) return new Column_Float();
    if (uniqueID.equalsIgnoreCase("Column_Long")) return new Column_Long();

    return null;
    }
  catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
  }


/**
 * Matches by suffix and is case-sensitive, so a fully qualified name such as
 * com.SoldeBex.Data.Column_Float works. Unrecognized or null names give null.
 */
public static Column_Abstract getColumnFromClassname(String className)
  {
  try
    {
    if (className.endsWith("Column_Int")) return new Column_Int();
    if (className.endsWith("Column_Text")) return new Column_Text();

    if (className.endsWith("Column_Bool")) return new Column_Bool();

    if (className.endsWith("Column_Double")) return new Column_Double();
    if (className.endsWith("Column_Float")) return new Column_Float();
    if (className.endsWith("Column_Long")) return new Column_Long();

    return null;
    }
  catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
  }

public abstract void save(RandomAccessFile file) throws Exception;
public abstract void read(RandomAccessFile file) throws Exception;

public abstract void sort(int count);
public abstract DataType type();
public abstract Column_Abstract createExactCopy();
public abstract void remove(int index);

/**
 * One flag per row index, all false at first; the array grows when an index at or past its end is
 * touched.
 */
protected boolean[] m_mod = new boolean[100];
public void clearModificationFlag() { for (int n=0; n<m_mod.length; n++) m_mod[n] = false; }

protected void resizeModification(int index) throws Exception
  {
  try
    {
    if (index < m_mod.length) return;
    // Grows to index plus half the current length, so with 100 slots index 150 gives 200.
    // Arrays.copyOf already fills the new slots with false.
    int newLength = index + m_mod.length / 2;

    boolean[] temp = Arrays.copyOf(m_mod, newLength);
    for (int n=m_mod.length; n< newLength; n++) temp[n] = false;

    m_mod = null;
    m_mod = temp;
    }
  catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }

protected void setModified(int index) throws Exception
  {
  try
    {
    resizeModification(index);
    m_mod[index] = true;
    }
  catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }

/**
 * Reading a flag can grow the array, and rows never flagged report false. A negative index throws,
 * and the exception is rethrown.
 */
public boolean modified(int index) throws Exception
  {
  try
    {
    resizeModification(index);
    return m_mod[index];
    }
  catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }

public abstract void putLong(int index, long value) throws Exception;
public abstract long getLong(int index) throws Exception;

public abstract void putInt(int index, int value) throws Exception;
public abstract int getInt(int index) throws Exception;

public abstract void putBool(int index, boolean value) throws Exception;
public abstract boolean getBool(int index) throws Exception;

public abstract void putFloat(int index, float value) throws Exception;
public abstract float getFloat(int index) throws Exception;

public abstract void putDouble(int index, double value) throws Exception;
public abstract double getDouble(int index) throws Exception;

public abstract void putString(int index, String value) throws Exception;
public abstract String getString(int index) throws Exception;
public abstract String getString(int index, int colonCount) throws Exception;

public abstract void putIntArray(int index, int[] value);
public abstract int[] getIntArray(int index);

public abstract void putFloatArray(int index, float[] value);
public abstract float[] getFloatArray(int index);


public boolean ColumnInUse = true;

/**
 * -999999 marks the index as unset. The getter throws for any negative value, including one passed
 * to traceHeader_setIndex.
 */
protected int m_traceHeaderIndex = -999999;
public int traceHeader_getIndex() throws Exception { try { if (m_traceHeaderIndex < 0) throw new Exception("Header index not set"); return m_traceHeaderIndex; } catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; } }
public void traceHeader_setIndex(int index) { m_traceHeaderIndex = index; }









}
