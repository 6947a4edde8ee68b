/*
 * Holds a named column whose rows are fixed-length float arrays, stored in a two-dimensional array
 * that the constructors size to at least 100 rows. Rows are written through putFloatArray, which
 * copies values into the existing row array. They are read back through getFloatArray, which
 * returns the stored array itself. save and read share one binary layout: magic, version, name,
 * row count, array length, then every value row by row. The scalar put methods do nothing and the
 * scalar get methods return fixed defaults. Caught exceptions are recorded with ExceptionMonitor
 * and then rethrown, except that remove and sort only record them and createExactCopy returns
 * null.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Data stored as a float array. This class is quite inefficient with memory use, so use with care
 * A column of float arrays is stored within a single array object
 */
public class Column_FloatArray extends Column_Abstract implements Serializable {
    // ---- Fields
    protected float[][] m_data = new float[100][];
    /**
     * Length of every row, set by the constructors and by read; it sizes new rows, bounds the save
     * and read loops and makes putFloatArray reject arrays of any other length.
     */
    int m_arrayLength;

    // ---- Constructor
    public Column_FloatArray() {
    }

    // ---- uniqueID()
    public String uniqueID() {
        return "Column_FloatArray";
    }

    // ---- Constructor (name, array length)
    public Column_FloatArray(String name, int arrayLength) throws Exception {
        // m_arrayLength is set before the name check; a null name throws NullPointerException from
        // name.length(), which is recorded and rethrown like the empty-name case.
        try {
            m_arrayLength = arrayLength;
            if (name.length() < 1)
                throw new Exception("name cannot be zero length");
            m_name = name;
            // Allocates 100 rows, each a zero-filled float array of arrayLength values.
            m_data = new float[100][arrayLength];
            clearModificationFlag();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- Constructor (name, minimum length, array length)
    public Column_FloatArray(String name, int minLength, int arrayLength) throws Exception {
        try {
            m_arrayLength = arrayLength;
            if (name.length() < 1)
                throw new Exception("name cannot be zero length");
            m_name = name;
            // Leaves 100 spare rows beyond minLength, with 100 as the floor: minLength 50 gives
            // 150 rows, while minLength -300 gives 100.
            int len = Math.max(100, minLength + 100);
            m_data = new float[len][arrayLength];
            clearModificationFlag();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // ---- remove()
    public void remove(int row) {
        try {
            // Moves each later row reference up one slot; the row count does not change, and a
            // negative row fails on the first assignment and is only recorded.
            for (int n = row; n < (m_data.length - 1); n++)
                m_data[n] = m_data[n + 1];
            // After the shift the last two slots refer to the same array, so the last slot gets
            // its own fresh zero-filled array; when row is the last index nothing moved and the
            // slot is left alone.
            if (row < (m_data.length - 1))
                m_data[m_data.length - 1] = new float[m_arrayLength];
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
            float v1[];
            float v2[];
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
            int numBytes = Float.BYTES * m_data.length * m_arrayLength;
            ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
            // Every row up to m_data.length is written, filled or not, so the saved row count is
            // the capacity rather than the number of rows in use.
            for (int n = 0; n < m_data.length; n++) {
                for (int i = 0; i < m_arrayLength; i++) {
                    buff.putFloat(m_data[n][i]);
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
            // Header values must match what save wrote; a wrong magic number or version ends the
            // read with an exception before anything is allocated.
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
            // Taken as a long so a large row count times a large array length cannot wrap around
            // before it is checked.
            long numValues = (long) len * arrayLength;
            // Rejects negative sizes, more values than the unread bytes hold, and byte counts too
            // big for an int; 100 rows of 8 values need 3200 bytes still unread.
            if (len < 0 || arrayLength < 0
                    || numValues > (reader.length() - reader.getFilePointer()) / Float.BYTES
                    || numValues > Integer.MAX_VALUE / Float.BYTES)
                throw new Exception("invalid column size");
            m_arrayLength = arrayLength;
            m_data = new float[len][m_arrayLength];
            // read data
            int numBytes = Float.BYTES * len * m_arrayLength;
            ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
            reader.read(buff.array(), 0, numBytes);
            // Fills rows in the same row-major order that save wrote them.
            for (int n = 0; n < m_data.length; n++) {
                for (int i = 0; i < m_arrayLength; i++) {
                    m_data[n][i] = buff.getFloat();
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
            // Passing the current row count as minLength gives the copy 100 more rows than the
            // source, so 100 rows become 200 and the extra rows stay zero.
            Column_FloatArray col = new Column_FloatArray(m_name, m_data.length, m_arrayLength);
            // putFloatArray copies values into the copy's own row arrays, so source and copy do
            // not share rows.
            for (int n = 0; n < m_data.length; n++)
                col.putFloatArray(n, m_data[n]);
            // Runs after the copy loop so the new column starts with its modification flag
            // cleared.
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
        // Grows the rows so index row exists, adding half the current length as headroom: with 100
        // rows, row 100 gives 150 and row 250 gives 300.
        try {
            // no need to resize if row number is small enough
            if (row < m_data.length)
                return;

            // create a temporary array of the new size
            int newLength = row + (m_data.length / 2);
            float[][] tempArray = new float[newLength][];
            // copy over previous entries
            for (int n = 0; n < m_data.length; n++)
                tempArray[n] = Arrays.copyOf(m_data[n], m_arrayLength);
            // initialise the remainder of the array
            for (int n = m_data.length; n < newLength; n++) {
                // New rows are filled with -999999, unlike the zero rows the constructors create;
                // Arrays.copyOf above zero-pads or trims old rows to m_arrayLength.
                tempArray[n] = new float[m_arrayLength];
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
    }

    // ---- get int array
    public int[] getIntArray(int row) {
        return null;
    }

    // ---- put float array
    public void putFloatArray(int row, float[] fVals) {
        // Out-of-range rows are ignored and nothing grows here, so writing past the current rows
        // has no effect.
        if (row < 0 || row >= m_data.length)
            return;
        // Arrays of another length are skipped silently; a null fVals throws NullPointerException
        // here, which is not caught.
        if (fVals.length != m_arrayLength)
            return;
        // Copies into the row's existing array, so later changes to fVals do not reach the column.
        System.arraycopy(fVals, 0, m_data[row], 0, m_arrayLength);
    }

    // ---- get float array
    public float[] getFloatArray(int row) {
        if (row < 0 || row >= m_data.length)
            return null;
        // Returns the stored array itself, so changes the caller makes to it change the column.
        return m_data[row];
    }

    // ---- get array length
    public int getArrayLength() {
        return m_arrayLength;
    }
}
