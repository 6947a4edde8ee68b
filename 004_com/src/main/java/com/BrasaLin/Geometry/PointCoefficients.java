/*
 * Stores points in parallel arrays: x, y and z coordinates, a weight, two auxiliary floats, a flag
 * and an integer id. The arrays are filled either from a table, one point per row, or through the
 * indexed setters. A map from id to array index, built on first use, lets callers pass points in
 * any order keyed by id. loadMatrices sizes six per-point matrices, indexed [point][power] with
 * order+1 columns, and fills them; predict, enforceMonotonic, the copy methods and the clear
 * methods then read or change those matrices. Several bulk methods pass any exception to
 * ExceptionMonitor and then rethrow it.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * Every per-point array holds exactly size entries, and index i means the same point in each of
 * them.
 */
public class PointCoefficients
{
     /**
      * Number of points; allocate sets it, and the loops over points use it as their bound.
      */
     int                         size     = 0;
     double[]                    xs       = null;
     double[]                    ys       = null;
     double[]                    zs       = null;
     float[]                     weights  = null;
     /**
      * Rows are points and columns are powers 0..order; loadMatrices creates this array and the
      * other five matrices together.
      */
     float[][] baseValues = null;
     float[][] meanValues = null;
     /**
      * Id-to-index map, indexed by id. It is transient, so Java serialization skips it; indexOf
      * builds it again when it is null.
      */
     transient int[]             lookup = null;

    public PointCoefficients()
    {
    }

    public PointCoefficients(int capacity)
    {
        allocate(capacity);
    }

    public PointCoefficients(Table_Abstract t) throws Exception
    {
        try
        {
            // The id, x, y and z column names come from the message table; indexes for columns
            // that are optional stay at -1 unless the matching existence check passes.
            int idCol = t.column_indexOfColumn(t.name() + messages[16]);
            int yCol = t.column_indexOfColumn(messages[26]);
            int xCol = t.column_indexOfColumn(messages[6]);
            int zCol = t.column_indexOfColumn(messages[22]);
            int flagCol = -1;
            if (t.column_exists(messages[23]))
                flagCol = t.column_indexOfColumn(messages[1]);
            int weightCol = -1;
            if(t.column_exists(messages[10]))
                weightCol = t.column_indexOfColumn(messages[28]);
            int auxACol = -1;
            if(t.column_exists(messages[27]))
                auxACol = t.column_indexOfColumn(messages[15]);
            int auxBCol = -1;
            if(t.column_exists(messages[19]))
                auxBCol = t.column_indexOfColumn(messages[21]);
            // Table row i becomes point i, so point order follows row order.
            int count = t.row_count();
            allocate(count);
            for(int i = 0;i < count;i++)
            {
                int p = t.getInt(i, idCol);
                double x = t.getDouble(i, xCol);
                double y = t.getDouble(i, yCol);
                double z = t.getDouble(i, zCol);
                // Optional columns that are absent leave a point's weight and auxiliaries at 0 and
                // its flag false.
                float w = 0f;
                float av = 0f;
                float bv = 0f;
                boolean f = false;
                if(weightCol >= 0)
                    w = t.getFloat(i, weightCol);
                if(flagCol >= 0)
                    f = t.getBool(i, flagCol);
                if(auxACol >= 0)
                    av = t.getFloat(i, auxACol);
                if(auxBCol >= 0)
                    bv = t.getFloat(i, auxBCol);
                xs[i] = x;
                ys[i] = y;
                zs[i] = z;
                weights[i] = w;
                auxiliaryA[i] = av;
                auxiliaryB[i] = bv;
                flags[i] = f;
                ids[i] = p;
            }
        }
        catch(Exception err)
        {
            // The error is recorded with ExceptionMonitor and rethrown, so the caller still sees
            // it.
            ExceptionMonitor.add(err);
            throw err;
        }
    }

    /**
     * Returns the array index for a point id, or -1 when the id is negative, larger than any
     * stored id, or not used.
     */
    public int indexOf(int point)
    {
        // Builds the id-to-row map on first use; unused ids map to -1.
        if(lookup == null)
        {
            // The map is as long as the largest id plus one. For ids {5, 2, 7} its length is 8,
            // with lookup[5]=0, lookup[2]=1, lookup[7]=2 and -1 elsewhere, so indexOf(3) and
            // indexOf(9) both give -1.
            int maxVal = 0;
            for(int i = 0; i < size; i++)
            {
                int lookupValue = ids[i];
                if(lookupValue >= maxVal)
                    maxVal = lookupValue;
            }
            lookup = new int[maxVal + 1];
            for(int i = 0; i < lookup.length; i++)
                lookup[i] = -1;
            // If two points share an id, the later index overwrites the earlier one and wins.
            for(int i = 0; i < size; i++)
            {
                int j = ids[i];
                lookup[j] = i;
            }
        }
        if(point >= 0 && point < lookup.length)
            return lookup[point];
        else
            return -1;
    }

     /**
      * Replaces every per-point array with zeroed ones of the new capacity. It does not touch the
      * matrices or order.
      */
     void allocate(int capacity)
    {
        size = capacity;
        xs = new double[capacity];
        ys = new double[capacity];
        zs = new double[capacity];
        weights = new float[capacity];
        auxiliaryA = new float[capacity];
        auxiliaryB = new float[capacity];
        ids = new int[capacity];
        flags = new boolean[capacity];
        // The id array was just replaced, so the old map would give wrong indexes; clearing it
        // makes indexOf rebuild it.
        lookup = null;
    }

     float[]                     auxiliaryA  = null;
     float[]                     auxiliaryB  = null;
     boolean[]                   flags       = null;  
     int[]                       ids         = null;

    /**
     * Highest power currently allocated in the matrices; each matrix row has order+1 entries.
     */
    public int getOrder()
    {
        return order;
    }

    /**
     * The getters return the stored arrays themselves, so writes through them change this object.
     */
    public float[][] getBaseValues()
    {
        return baseValues;
    }

    public float[][] getMeanValues()
    {
        return meanValues;
    }

    public float[] getWeights()
    {
        return weights;
    }

    public float[] getAuxiliaryA()
    {
        return auxiliaryA;
    }

    public float[] getAuxiliaryB()
    {
        return auxiliaryB;
    }

    public double[] getXs()
    {
        return xs;
    }

    public double[] getYs()
    {
        return ys;
    }

    public boolean[] getFlags()
    {
        return flags;
    }

    public int[] getIds()
    {
        return ids;
    }

    float[][]                   phases       = null;
    float[][]                   amplitudes      = null;
    public float[][]            residuals   = null;
    public float[][]            variances      = null;
     int                         order        = 0;

    /**
     * The indexed accessors take an array index, not a point id; use indexOf to turn an id into an
     * index.
     */
    public double getX(int coefficient)
    {
        return xs[coefficient];
    }

    public void setX(int coefficient, double value)
    {
        xs[coefficient] = value;
    }

    public double getY(int coefficient)
    {
        return ys[coefficient];
    }

    public void setY(int coefficient, double value)
    {
        ys[coefficient] = value;
    }

    public double getZ(int coefficient)
    {
        return zs[coefficient];
    }

    public void setZ(int coefficient, double value)
    {
        zs[coefficient] = value;
    }

    public float getWeight(int coefficient)
    {
        return weights[coefficient];
    }

    public void setWeight(int coefficient, float value)
    {
        weights[coefficient] = value;
    }

    public float getAuxiliaryB(int coefficient)
    {
        return auxiliaryB[coefficient];
    }

    public void setAuxiliaryB(int coefficient, float value)
    {
        auxiliaryB[coefficient] = value;
    }

    public float getAuxiliaryA(int coefficient)
    {
        return auxiliaryA[coefficient];
    }

    public void setAuxiliaryA(int coefficient, float value)
    {
        auxiliaryA[coefficient] = value;
    }

    public int getId(int coefficient)
    {
        return ids[coefficient];
    }

    public void setId(int coefficient, int value)
    {
        ids[coefficient] = value;
    }

    public boolean getFlag(int coefficient)
    {
        return flags[coefficient];
    }

    public void setFlag(int coefficient, boolean value)
    {
        flags[coefficient] = value;
    }

    public int getSize()
    {
        return size;
    }

    /**
     * Arguments come power first, but storage is [point][power].
     */
    public float getBaseValue(int power, int point)
    {
        return baseValues[point][power];
    }

    public void setBaseValue(int power, int point, float value)
    {
        baseValues[point][power] = value;
    }

    public float getMeanValue(int power, int point)
    {
        return meanValues[point][power];
    }

    public void setMeanValue(int power, int point, float value)
    {
        meanValues[point][power] = value;
    }

    /**
     * When originalValue is false this returns the stored mean for (point, power). Otherwise it
     * returns mean + amplitude·cos(2·(theta − phase)), with theta and phase in radians. With mean
     * 10, amplitude 2 and phase 0: theta 0 gives 12 and theta π/2 gives 8.
     */
    public float predict(int power, int point, double theta, boolean originalValue, boolean correctForARange)
    {
        float measuredValue = 0.0F;
        if(originalValue == false)
        {
            measuredValue = meanValues[point][power];
        } else
        {
            float meanValue = meanValues[point][power];
            float phaseValue = phases[point][power];
            float magnitudeValue = amplitudes[point][power];
            double componentValue = magnitudeValue * Math.cos(2D * (theta - (double)phaseValue));
            measuredValue = meanValue + (float)componentValue;
        }
        return measuredValue;
    }

    /**
     * Fills the six matrices from caller arrays. Row j of each input belongs to the point whose id
     * is ai[j], and i is the order.
     */
    public void loadMatrices(int i, int ai[], float af[][], float af1[][], float af2[][], 
            float af3[][], float af4[][], float af5[][]) throws Exception
    {
        try
        {
            if(ai == null)
            {
                throw new Exception(messages[18]);
            }
            if(af == null)
            {
                throw new Exception(messages[29]);
            }
            if(af1 == null)
            {
                throw new Exception(messages[0]);
            }
            if(af2 == null)
            {
                throw new Exception(messages[7]);
            }
            if(af3 == null)
            {
                throw new Exception(messages[3]);
            }
            if(af4 == null)
            {
                throw new Exception(messages[13]);
            }
            if(af5 == null)
            {
                throw new Exception(messages[14]);
            }
            // ai needs exactly one entry per stored point; the message reports both counts.
            int count = ai.length;
            if(count != size)
            {
                throw new Exception(messages[24] + Integer.toString(size) + messages[30] + Integer.toString(count));
            }
            // The matrices are only reallocated when the order changes. With the same order, the
            // existing arrays are overwritten in place, and values not written keep their old
            // contents.
            if(order != i)
            {
                order = i;
                baseValues = new float[size][order + 1];
                meanValues = new float[size][order + 1];
                phases = new float[size][order + 1];
                amplitudes = new float[size][order + 1];
                residuals = new float[size][order + 1];
                variances = new float[size][order + 1];
            }
            for(int j = 0; j < count; j++)
            {
                int k = ai[j];
                // An unknown id stops the load with an exception naming that id. Rows already
                // copied stay written.
                int l = indexOf(k);
                if(l < 0)
                {
                    throw new Exception(messages[20] + Integer.toString(k));
                }
                // Reads columns 0..i of each input row, so each input row needs at least i+1
                // entries.
                for(int i1 = 0; i1 <= i; i1++)
                {
                    float f = af[j][i1];
                    float f1 = af1[j][i1];
                    float f2 = af2[j][i1];
                    float f3 = af3[j][i1];
                    float f4 = af4[j][i1];
                    float f5 = af5[j][i1];
                    baseValues[l][i1] = f;
                    meanValues[l][i1] = f1;
                    phases[l][i1] = f2;
                    amplitudes[l][i1] = f3;
                    residuals[l][i1] = f4;
                    variances[l][i1] = f5;
                }
            }
        }
        catch(Exception err)
        {
            ExceptionMonitor.add(err);
            throw err;
        }
    }

    /**
     * Writes stored mean values into af in the caller's row order. First it checks that the counts
     * and the order match, that each id exists, and that the caller's x/y (ad/ad1) exactly equal
     * the stored coordinates.
     */
    public void allocateCopy(int i, int ai[], float af[][], double ad[], double ad1[]) throws Exception
    {
        int j = ai.length;
        if(j != size)
        {
            throw new Exception(messages[17] + Integer.toString(j) + messages[25] + Integer.toString(size));
        }
        if(order != i)
        {
            throw new Exception(messages[11]);
        }
        for(int k = 0; k < j; k++)
        {
            int l = ai[k];
            int i1 = indexOf(l);
            if(i1 < 0)
            {
                throw new Exception(messages[12] + Integer.toString(l));
            }
            double d = ad[k];
            double d1 = ad1[k];
            double d2 = xs[i1];
            double d3 = ys[i1];
            // The coordinate check uses exact double equality, so values that differ only by
            // rounding are rejected.
            if(d != d2 || d1 != d3)
            {
                throw new Exception(messages[9]);
            }
            for(int j1 = 0; j1 <= i; j1++)
            {
                float f = meanValues[i1][j1];
                af[k][j1] = f;
            }
        }
    }

    /**
     * Follows the same checks as allocateCopy but copies baseValues into af, mapping each caller
     * row k to a stored point by its id.
     */
    public void copyMeanValues(int i, int ai[], float af[][], double ad[], double ad1[]) throws Exception
    {
        int j = ai.length;
        if(j != size)
        {
            throw new Exception(messages[4] + Integer.toString(j) + messages[8] + Integer.toString(size));
        }
        if(order != i)
        {
            throw new Exception(messages[2]);
        }
        for(int k = 0; k < j; k++)
        {
            int l = ai[k];
            int i1 = indexOf(l);
            if(i1 < 0)
            {
                throw new Exception(messages[12] + Integer.toString(l));
            }
            double d = ad[k];
            double d1 = ad1[k];
            double d2 = xs[i1];
            double d3 = ys[i1];
            if(d != d2 || d1 != d3)
            {
                throw new Exception(messages[5]);
            }
            for(int j1 = 0; j1 <= i; j1++)
            {
                float f = baseValues[i1][j1];
                af[k][j1] = f;
            }
        }
    }

    /**
     * Adds d, cast to float, to column i of meanValues for every point; i must be within 0..order.
     */
    public void addToMeanValues(int i, double d) throws Exception
    {
        try
        {
            for(int j = 0; j < size; j++)
            {
                meanValues[j][i] += (float)d;
            }
        }
        catch(Exception err)
        {
            ExceptionMonitor.add(err);
            throw err;
        }
    }

    /**
     * Makes each point's mean values from power 2 up rise by at least 1 per step; powers 0 and 1
     * are not compared. Returns true if it changed anything.
     */
    public boolean enforceMonotonic() throws Exception
    {
        boolean flag = false;
        try
        {
            for(int point = 0; point < size; point++)
            {
                // Each step compares against the value just before it, which may itself have been
                // raised, so raises cascade. With order 3 and means 5, 5.5, 4 at powers 1–3: power
                // 2 becomes 6 and power 3 becomes 7.
                for(int i = 2; i <= order; i++)
                {
                    double d = meanValues[point][i - 1];
                    double d1 = meanValues[point][i];
                    if(d1 < d + 1.0D)
                    {
                        meanValues[point][i] = meanValues[point][i - 1] + 1.0F;
                        flag = true;
                    }
                }
            }
        }
        catch(Exception err)
        {
            ExceptionMonitor.add(err);
            throw err;
        }
        return flag;
    }

    /**
     * Sets every variance, all points and powers 0..order, to zero.
     */
    public void clearVariances() throws Exception
    {
        try
        {
            for(int i = 0;i <= order;i++)
            {
                for(int j = 0;j < size;j++)
                {
                    variances[j][i] = 0.0F;
                }
            }
        }
        catch(Exception err)
        {
            ExceptionMonitor.add(err);
            throw err;
        }
    }

    /**
     * Sets every residual, all points and powers 0..order, to zero.
     */
    public void clearResiduals() throws Exception
    {
        try
        {
            for(int i = 0;i <= order;i++)
            {
                for(int j = 0;j < size;j++)
                {
                    residuals[j][i] = 0.0F;
                }
            }
        }
        catch(Exception err)
        {
            ExceptionMonitor.add(err);
            throw err;
        }
    }

    /**
     * Message table filled once when the class loads; entries serve both as table column names and
     * as exception text.
     */
    private static final String[] messages;
    static 
    {
        String messagesArray[] = new String[31];
        // The second call starts at the slot count returned by the first, so together the two
        // calls fill the table without overlap.
        int count = decode("", 7, 43, messagesArray, 0);
        decode("", 8, 48, messagesArray, count);
        messages = messagesArray;
    }

    // Unpacks length-prefixed chunks of a packed string into the message table;
    // returns the next free slot.
    private static int decode(final String packed, final int firstLength, final int key, final String[] target, int count) {
        // Only the first chunk's length comes from the argument. After each chunk, the next
        // character of packed gives the length of the following chunk.
        int chunkLength = firstLength;
        int position = 0;
        while (true) {
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask cycles through seven values by position within the chunk, and it is
                // combined with key before the XOR.
                switch (index % 7) {
                    case 0:
                        mask = 87;
                        break;
                    case 1:
                        mask = 63;
                        break;
                    case 2:
                        mask = 67;
                        break;
                    case 3:
                        mask = 8;
                        break;
                    case 4:
                        mask = 107;
                        break;
                    case 5:
                        mask = 108;
                        break;
                    default:
                        mask = 125;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Each decoded chunk is interned and stored in the next slot.
            target[count++] = new String(chars).intern();
            position += chunkLength;
            // Decoding stops once position reaches the end of packed, and count is returned as the
            // next free slot.
            if (position >= packed.length()) {
                return count;
            }
            chunkLength = packed.charAt(position);
            position++;
        }
    }
}
