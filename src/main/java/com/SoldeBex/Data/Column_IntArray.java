/*
 * Holds a named column whose rows are fixed-length int arrays, stored in a two-dimensional array
 * that the constructors size to at least 100 rows. Rows go in through putIntArray, which copies
 * values into the existing row array. They come out through getIntArray, which returns the stored
 * array itself. save and read share one layout: magic, version, name, row count, array length,
 * then every value row by row. The scalar accessors and the float-array accessors do nothing or
 * return fixed defaults. Caught exceptions are recorded with ExceptionMonitor and rethrown, except
 * that remove and sort only record them and createExactCopy returns null.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Data stored as an int array. This class is quite inefficient with memory use, so use with care
 * A column of int arrays is stored within a single array object
 */
public class Column_IntArray extends Column_Abstract implements Serializable {
    // ---- Fields
    protected int[][] m_data = new int[100][];
    /**
     * Length of every row; it sizes new rows, bounds the save and read loops and makes putIntArray
     * reject arrays of any other length.
     */
    int m_arrayLength;

    // ---- Constructor
    public Column_IntArray() {
    }

    // ---- uniqueID()
    public String uniqueID() {
        return "Column_IntArray";
    }

    // ---- Constructor (name, array length)
    public Column_IntArray(String name, int arrayLength) throws Exception {
        try {
            // Set before the name check; a null or empty name raises an exception that is recorded
            // and rethrown.
            m_arrayLength = arrayLength;
            if (name.length() < 1)
                throw new Exception("name cannot be zero length");
            m_name = name;
            m_data = new int[100][arrayLength];
            clearModificationFlag();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- Constructor (name, minimum length, array length)
    public Column_IntArray(String name, int minLength, int arrayLength) throws Exception {
        try {
            m_arrayLength = arrayLength;
            if (name.length() < 1)
                throw new Exception("name cannot be zero length");
            m_name = name;
            // Leaves 100 spare rows beyond minLength with 100 as the floor: minLength 50 gives 150
            // rows, while a negative minLength gives 100.
            int len = Math.max(100, minLength + 100);
            m_data = new int[len][arrayLength];
            clearModificationFlag();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- remove()
    public void remove(int row) {
        try {
            // Moves each later row reference up one slot without changing the row count; a
            // negative row fails on the first assignment and is only recorded.
            for (int n = row; n < (m_data.length - 1); n++)
                m_data[n] = m_data[n + 1];
            // After the shift the last two slots share one array, so the last slot gets its own
            // zero-filled array; nothing changes when row is the last index.
            if (row < (m_data.length - 1))
                m_data[m_data.length - 1] = new int[m_arrayLength];
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // ---- sort(count)
    public void sort(int count) {
        try {
            // ensure valid inputs
            count = Math.min(m_data.length, count);

            // arrays are not compared, so no swaps are ever made
            boolean swapMade = true;
            int v1[];
            int v2[];
            while (swapMade) {
                swapMade = false;
                for (int n = 0; (n < (count - 1)); n++) {
                    v1 = m_data[n];
                    v2 = m_data[n + 1];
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
            writer.writeInt(m_arrayLength);
            // store data
            int numBytes = Integer.BYTES * m_data.length * m_arrayLength;
            ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
            // Writes every row up to the capacity, so read restores the same row count.
            for (int n = 0; n < m_data.length; n++) {
                for (int i = 0; i < m_arrayLength; i++) {
                    buff.putInt(m_data[n][i]);
                }
            }
            writer.write(buff.array(), 0, numBytes);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public void read(RandomAccessFile reader) throws Exception {
        try {
            // Header values must match what save wrote before any size is trusted.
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
            int arrayLength = reader.readInt();
            // Computed as a long so the product cannot wrap around before the checks below.
            long numValues = (long) len * arrayLength;
            // Rejects negative sizes, more values than the unread bytes hold, and byte counts too
            // big for an int; 100 rows of 4 values need 1600 unread bytes.
            if (len < 0 || arrayLength < 0
                    || numValues > (reader.length() - reader.getFilePointer()) / Integer.BYTES
                    || numValues > Integer.MAX_VALUE / Integer.BYTES)
                throw new Exception("invalid column size");
            m_arrayLength = arrayLength;
            m_data = new int[len][m_arrayLength];
            // read data
            int numBytes = Integer.BYTES * len * m_arrayLength;
            ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
            reader.read(buff.array(), 0, numBytes);
            // Fills rows in the row-major order save used.
            for (int n = 0; n < m_data.length; n++) {
                for (int i = 0; i < m_arrayLength; i++) {
                    m_data[n][i] = buff.getInt();
                }
            }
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
            // The copy gets 100 rows more than the source, so 100 rows become 200 and the extras
            // stay zero.
            Column_IntArray col = new Column_IntArray(m_name, m_data.length, m_arrayLength);
            // putIntArray copies values into the copy's own rows, so the two columns do not share
            // arrays.
            for (int n = 0; n < m_data.length; n++)
                col.putIntArray(n, m_data[n]);
            // Cleared after filling so the copy starts unmodified.
            col.clearModificationFlag();
            return col;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            // A failure reaches the caller only as a null result.
            return null;
        }
    }

    // ---- type()
    public DataType type() {
        return DataType.Int;
    }

    // ---- resize()
    protected void resize(int row) throws Exception {
        // Grows the rows so index row exists, adding half the current length: with 100 rows, row
        // 100 gives 150.
        try {
            // no need to resize if row number is small enough
            if (row < m_data.length)
                return;

            // create a temporary array of the new size
            int newLength = row + (m_data.length / 2);
            int[][] tempArray = new int[newLength][];
            // copy over previous entries
            for (int n = 0; n < m_data.length; n++)
                tempArray[n] = Arrays.copyOf(m_data[n], m_arrayLength);
            // initialise the remainder of the array
            for (int n = m_data.length; n < newLength; n++) {
                // New rows are filled with -999999, unlike the zero rows the constructors create.
                tempArray[n] = new int[m_arrayLength];
                for (int j = 0; j < m_arrayLength; j++)
                    tempArray[n][j] = -999999;
            }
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
    }

    // ---- get boolean
    public boolean getBool(int row) throws Exception {
        return false;
    }

    // ---- put long
    public void putLong(int row, long value) throws Exception {
    }

    // ---- get long
    public long getLong(int row) throws Exception {
        return 0;
    }

    // ---- put int
    public void putInt(int row, int value) throws Exception {
    }

    // ---- get int
    public int getInt(int row) throws Exception {
        return 0;
    }

    // ---- put float
    public void putFloat(int row, float value) throws Exception {
    }

    // ---- get float
    public float getFloat(int row) throws Exception {
        return 0;
    }

    // ---- put double
    public void putDouble(int row, double value) throws Exception {
    }

    // ---- get double
    public double getDouble(int row) throws Exception {
        return 0;
    }

    // ---- put string
    public void putString(int row, String value) throws Exception {
    }

    // ---- get string (precision)
    public String getString(int row, int numDecimals) throws Exception {
        return "";
    }

    // ---- get string
    public String getString(int row) throws Exception {
        return "";
    }

    // ---- put int array
    public void putIntArray(int row, int[] iVals) {
        // Out-of-range rows are ignored and nothing grows here.
        if (row < 0 || row >= m_data.length)
            return;
        // Arrays of another length are skipped silently; a null iVals throws NullPointerException
        // here, which is not caught.
        if (iVals.length != m_arrayLength)
            return;
        // Copies into the existing row array, so later changes to iVals do not reach the column.
        System.arraycopy(iVals, 0, m_data[row], 0, m_arrayLength);
    }

    // ---- get int array
    public int[] getIntArray(int row) {
        if (row < 0 || row >= m_data.length)
            return null;
        // Returns the stored array itself, so changes made by the caller change the column.
        return m_data[row];
    }

    // ---- put float array
    public void putFloatArray(int row, float[] fVals) {
    }

    // ---- get float array
    public float[] getFloatArray(int row) {
        return null;
    }

    // ---- get array length
    public int getArrayLength() {
        return m_arrayLength;
    }
}
