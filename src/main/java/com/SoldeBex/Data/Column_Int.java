/*
 * Holds a named column of int values in a growable array that starts with at least 100 slots.
 * Every typed put and get reaches resize, directly or through putInt and getInt, so touching a row
 * past the end grows the array and fills the new slots with -999999. Other types are converted to
 * and from int on the way. save and read share a binary layout: magic, version, name, slot count,
 * then every value. Exceptions are recorded with ExceptionMonitor and rethrown, except that
 * remove, sort and putString only record them and createExactCopy returns null.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Data stored as an integer
 */
public class Column_Int extends Column_Abstract implements Serializable {
    // ---- Fields
    protected int[] m_data = new int[100];

    // ---- Constructor
    public Column_Int() {
    }

    // ---- uniqueID()
    public String uniqueID() {
        return "Column_Int";
    }

    // ---- Constructor (single parameter)
    public Column_Int(String name) throws Exception {
        try {
            // A null name throws NullPointerException from name.length(), which is recorded and
            // rethrown like the empty-name case.
            if (name.length() < 1)
                throw new Exception("name cannot be zero length");
            m_name = name;
            m_data = new int[100];
            clearModificationFlag();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- Constructor (2 param)
    public Column_Int(String name, int minLength) throws Exception {
        try {
            if (name.length() < 1)
                throw new Exception("name cannot be zero length");
            m_name = name;
            // Leaves 100 spare slots beyond minLength, with 100 as the floor: minLength 50 gives
            // 150 slots, while minLength -300 gives 100.
            int len = Math.max(100, minLength + 100);
            m_data = new int[len];
            clearModificationFlag();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- remove()
    public void remove(int row) {
        try {
            // Moves later values down one slot. The array keeps its length and the last slot keeps
            // its old value. A negative row fails on the first assignment and is only recorded.
            for (int n = row; n < (m_data.length - 1); n++)
                m_data[n] = m_data[n + 1];
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // ---- sort(count)
    public void sort(int count) {
        try {
            // ensure valid inputs
            count = Math.min(m_data.length, count);

            // do a simple bubble sort
            boolean swapMade = true;
            int v1;
            int v2;
            // Repeats full passes until one makes no swap: [3, 1, 2] becomes [1, 2, 3] in the
            // first pass, and the second pass ends the loop.
            while (swapMade) {
                swapMade = false;
                for (int n = 0; (n < (count - 1)); n++) {
                    v1 = m_data[n];
                    v2 = m_data[n + 1];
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

    // ------------------------------------------
    // ---------------- STORAGE -----------------
    // ------------------------------------------
    public void save(RandomAccessFile writer) throws Exception {
        try {
            // magic number and version
            writer.writeInt(Magic);
            writer.writeInt(Version);
            // store name
            writer.writeUTF(m_name);
            // store length
            writer.writeInt(m_data.length);
            // store data
            int numBytes = Integer.BYTES * m_data.length;
            ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
            for (int n = 0; n < m_data.length; n++)
                buff.putInt(m_data[n]);
            writer.write(buff.array(), 0, numBytes);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public void read(RandomAccessFile reader) throws Exception {
        try {
            // Header values must match what save wrote; the length is then checked before anything
            // is allocated.
            int magic = reader.readInt();
            if (magic != Magic)
                throw new Exception("magic != Magic");
            int version = reader.readInt();
            if (version != Version)
                throw new Exception("unrecognized version");
            // read name
            m_name = reader.readUTF();
            // read length (allocate resources)
            int len = reader.readInt();
            // Rejects negative lengths, lengths larger than the unread bytes can hold, and byte
            // counts too big for an int: with 400 bytes left, any length above 100 fails.
            if (len < 0
                    || len > (reader.length() - reader.getFilePointer()) / Integer.BYTES
                    || len > Integer.MAX_VALUE / Integer.BYTES)
                throw new Exception("invalid column size");
            m_data = new int[len];
            // read data
            int numBytes = Integer.BYTES * len;
            ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
            reader.read(buff.array(), 0, numBytes);
            // Reads values back in the order save wrote them.
            for (int n = 0; n < m_data.length; n++)
                m_data[n] = buff.getInt();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ------------------------------------------
    // -------------- MISCELLANEOUS -------------
    // ------------------------------------------

    // ---- createExactCopy()
    public Column_Abstract createExactCopy() {
        try {
            // minLength is the current slot count, so the copy has 100 more slots than the source,
            // and the extras are zero.
            Column_Int col = new Column_Int(m_name, m_data.length);
            for (int n = 0; n < m_data.length; n++)
                col.putInt(n, m_data[n]);
            // putInt calls setModified for each row, so the flag is cleared after the loop to
            // leave the copy unmodified.
            col.clearModificationFlag();
            return col;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    // ---- type()
    public DataType type() {
        return DataType.Int;
    }

    // ---- resize()
    protected void resize(int row) throws Exception {
        // Grows so index row exists, adding half the current length: with 100 slots, row 100 gives
        // 150 and row 250 gives 300. A negative row returns at once and then fails on the array
        // access that follows.
        try {
            // no need to resize if row number is small enough
            if (row < m_data.length)
                return;

            // create a temporary array of the new size
            int newLength = row + (m_data.length / 2);
            // Arrays.copyOf keeps the existing values and zero-pads; the loop then sets the new
            // slots to -999999.
            int[] tempArray = Arrays.copyOf(m_data, newLength);
            // initialise the remainder of the array
            for (int n = m_data.length; n < newLength; n++)
                tempArray[n] = -999999;
            // replace array with new data
            m_data = null;
            m_data = tempArray;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- put boolean
    public void putBool(int row, boolean value) throws Exception {
        try {
            // Stored as 1 for true and 0 for false.
            if (value)
                putInt(row, 1);
            else
                putInt(row, 0);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- get boolean
    public boolean getBool(int row) throws Exception {
        try {
            // Any non-zero value reads as true, including -999999 in a slot that was grown but
            // never written.
            return getInt(row) == 0 ? false : true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- put long
    public void putLong(int row, long value) throws Exception {
        try {
            resize(row);
            // The cast keeps only the low 32 bits: 4294967297L is stored as 1.
            m_data[row] = (int) value;
            setModified(row);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- get long
    public long getLong(int row) throws Exception {
        try {
            resize(row);
            return (long) m_data[row];
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- put int
    public void putInt(int row, int value) throws Exception {
        try {
            // resize must run before the write, or a row past the end would throw
            // ArrayIndexOutOfBoundsException.
            resize(row);
            m_data[row] = value;
            setModified(row);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- get int
    public int getInt(int row) throws Exception {
        try {
            // Reading past the end also grows the array: getInt(120) on 100 slots leaves 170 slots
            // and returns -999999.
            resize(row);
            return m_data[row];
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- put float
    public void putFloat(int row, float value) throws Exception {
        try {
            // Rounds halves upward: 2.5f stores 3 and -2.5f stores -2. Values outside the int
            // range are clamped to Integer.MAX_VALUE or Integer.MIN_VALUE.
            putInt(row, Math.round(value));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- get float
    public float getFloat(int row) throws Exception {
        try {
            return (float) getInt(row);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- put double
    public void putDouble(int row, double value) throws Exception {
        try {
            // The value is narrowed to float before rounding, so large values lose precision:
            // 16777217.0 is stored as 16777216.
            putInt(row, Math.round((float) value));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- get double
    public double getDouble(int row) throws Exception {
        try {
            return (double) getInt(row);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- put string
    public void putString(int row, String value) throws Exception {
        try {
            try {
                // Text that parses as an int after Tools_Strings.removeSpace is stored. Anything
                // else, such as "12.5", stores -999999 instead of throwing.
                value = Tools_Strings.removeSpace(value);
                int v = Integer.parseInt(value);
                putInt(row, v);
            } catch (Exception error) {
                putInt(row, -999999);
            }
        } catch (Exception ex) {
            // Only records the exception; in spite of the throws clause, failures here do not
            // reach the caller.
            ExceptionMonitor.add(ex);
        }
    }

    // ---- get string (precision)
    public String getString(int row, int numDecimals) throws Exception {
        // numDecimals is ignored, since int values print without decimals.
        return getString(row);
    }

    // ---- get string
    public String getString(int row) throws Exception {
        try {
            // Goes through getInt, so a row past the end grows the array here as well.
            return Integer.toString(getInt(row));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- put int array
    public void putIntArray(int row, int[] iVals) {
        // The array accessors do nothing: this column has no array rows and reports an array
        // length of 0.
        return;
    }

    // ---- get int array
    public int[] getIntArray(int row) {
        return null;
    }

    // ---- put float array
    public void putFloatArray(int row, float[] fVals) {
        return;
    }

    // ---- get float array
    public float[] getFloatArray(int row) {
        return null;
    }

    // ---- get array length
    public int getArrayLength() {
        return 0;
    }
}
