package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;

public class HarmonicTable
{
    int count                       = 0;
    double []coordX                 = null;
    double []coordY                 = null;
    double []coordZ                 = null;
    float  []elevations             = null;
    boolean[]flags                  = null;
    int    []keys                   = null;
    float  [][]primaryCoefficients  = null;
    float  [][]secondaryCoefficients= null;
    float  [][]phaseOffsets         = null;
    float  [][]amplitudes           = null;
    public float  [][]residualsX    = null;
    public float  [][]residualsY    = null;
    float  []offsetsA               = null;
    float  []offsetsB               = null;
    int    order                    = 0;

    transient int []indexLookup = null;

    public HarmonicTable() {}

    public HarmonicTable(int size)
    {
        allocate(size);
        // Once the shared marker is set, the operations below stop early.
        if (RefractionSession.getStatus() != 0) GeometryState.setMarker(new int[2]);
    }

    public int getOrder() { return order; }
    public float[][] getPrimaryCoefficients() { return primaryCoefficients; }
    public float[][] getSecondaryCoefficients() { return secondaryCoefficients; }
    public float[] getElevations() { return elevations; }
    public float[] getOffsetsA() { return offsetsA; }
    public float[] getOffsetsB() { return offsetsB; }
    public double[] getCoordX() { return coordX; }
    public double[] getCoordY() { return coordY; }
    public boolean[] getFlags() { return flags; }
    public int[] getKeys() { return keys; }

    final void allocate(int tableSize)
    {
    	count = tableSize;
        coordX = new double[count];
        coordY = new double[count];
        coordZ = new double[count];
        elevations  = new float[count];
        keys  = new int[count];
        flags = new boolean[count];
        indexLookup = null;
        offsetsA = new float[count];
        offsetsB = new float[count];
    }

    public HarmonicTable(Table_Abstract table) throws Exception
    {
        int[] marker = GeometryState.getMarker();
        try
        {
            String colNameKey = table.name() + stringTable[21];

            int keyKey = table.column_indexOfColumn(colNameKey);
            int yKey   = table.column_indexOfColumn(stringTable[28]);
            int xKey   = table.column_indexOfColumn(stringTable[6]);
            int zKey   = table.column_indexOfColumn(stringTable[23]);
            int flagKey    = -1;
            int angleKey   = -1;
            int offsetAKey = -1;
            int offsetBKey = -1;
            
            if (table.column_exists(stringTable[5])) flagKey = table.column_indexOfColumn(stringTable[0]);

            if (table.column_exists(stringTable[8])) angleKey = table.column_indexOfColumn(stringTable[11]);
            if (table.column_exists(stringTable[17]))    offsetAKey = table.column_indexOfColumn(stringTable[22]);
            if (table.column_exists(stringTable[15]))    offsetBKey = table.column_indexOfColumn(stringTable[7]);

            int size = table.row_count();
            allocate(size);
            for (int x = 0; x < size; x++)
            {
                int key      = table.getInt (x, keyKey);
                double dX    = table.getDouble(x, xKey);
                double dY    = table.getDouble(x, yKey);
                double dZ    = table.getDouble(x, zKey);
                
                float angle   = 0;
                float offsetA = 0;
                float offsetB = 0;
                boolean flag = false;

                if (marker != null) return;

                if (angleKey >= 0) angle   = table.getFloat(x, angleKey);
                if (flagKey >= 0) flag    = table.getBool (x, flagKey);
                if (offsetAKey >= 0) offsetA = table.getFloat(x, offsetAKey);
                if (offsetBKey >= 0) offsetB = table.getFloat(x, offsetBKey);

                coordX[x] = dX;
                coordY[x] = dY;
                coordZ[x] = dZ;
                elevations[x] = angle;
                offsetsA[x] = offsetA;
                offsetsB[x] = offsetB;
                flags[x] = flag;
                keys[x] = key;
            }
        }
        catch (Exception ex)
        {
        	ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public int findIndex(int key)
    {
        int[] marker = GeometryState.getMarker();
        if (indexLookup == null)
        {
            int max = 0;
            for (int x = 0; x < count; x++)
            {
            	int key_ = keys[x];
                if (key_ >= max) max = key_;
            }
            max++;
            indexLookup = new int[max];
            for (int x = 0; x < max; x++) indexLookup[x] = -1;

            for (int x = 0; x < count; x++)
            {
            	int key_ = keys[x];
                indexLookup[key_] = x;

            	if (marker != null) return -1;
            }
        }
        if ((key >= 0) && (key < indexLookup.length)) return indexLookup[key];
        else return -1;
    }

    public double getCoordX(int index) { return coordX[index]; }
    public void setCoordX(int index, double value) { coordX[index] = value; }
    public double getCoordY(int index) { return coordY[index]; }
    public void setCoordY(int index, double value) { coordY[index] = value; }
    public double getCoordZ(int index) { return coordZ[index]; }
    public void setCoordZ(int index, double value) { coordZ[index] = value; }
    public float getElevation(int index) { return elevations[index]; }
    public void setElevation(int index, float value) { elevations[index] = value; }
    public float getOffsetB(int index) { return offsetsB[index]; }
    public void setOffsetB(int index, float value) { offsetsB[index] = value; }
    public float getOffsetA(int index) { return offsetsA[index]; }
    public void setOffsetA(int index, float value) { offsetsA[index] = value; }
    public int getKey(int index) { return keys[index]; }
    public void setKey(int index, int value) { keys[index] = value; }
    public boolean getFlag(int index) { return flags[index]; }
    public void setFlag(int index, boolean value) { flags[index] = value; }
    public int getCount() { return count; }

    public float getPrimaryCoefficient(int primaryIndex, int secondaryIndex)
    {
        return primaryCoefficients[secondaryIndex][primaryIndex];
    }

    public void setPrimaryCoefficient(int primaryIndex, int secondaryIndex, float value)
    {
        primaryCoefficients[secondaryIndex][primaryIndex] = value;
    }

    public float getSecondaryCoefficient(int primaryIndex, int secondaryIndex)
    {
        return secondaryCoefficients[secondaryIndex][primaryIndex];
    }

    public void setSecondaryCoefficient(int primaryIndex, int secondaryIndex, float value)
    {
        secondaryCoefficients[secondaryIndex][primaryIndex] = value;
    }

    public float evaluateValue(int primaryIndex, int secondaryIndex, double x, boolean useAmplitudes, boolean hold)
    {
        float p = 0;
        if (useAmplitudes == false)
        {
            p = secondaryCoefficients[secondaryIndex][primaryIndex];
        }
        else
        if (useAmplitudes == true)
        {
            float x0 = secondaryCoefficients[secondaryIndex][primaryIndex];
            float pha = phaseOffsets[secondaryIndex][primaryIndex];
            float amp = amplitudes[secondaryIndex][primaryIndex];
            double theta = Math.cos(2.0 * (x - pha));
            double val = amp * theta;
            p = x0 + (float)val;
        }
        return p;
    }

    public void loadCoefficients(int newOrder,
            int []idArray,
            float [][]primaryIn,
            float [][]secondaryIn,
            float [][]phaseOffsets,
            float [][]amplitudes,
            float [][]residualsX,
            float [][]residualsY)
    throws Exception
    {
        int[] marker = GeometryState.getMarker();
        try
        {
            try { if (idArray == null) throw new Exception(stringTable[25]); } catch (Exception ex) { throw ex; }
            try { if (primaryIn == null) throw new Exception(stringTable[18]); } catch (Exception ex) { throw ex; }
            try { if (secondaryIn == null) throw new Exception(stringTable[19]); } catch (Exception ex) { throw ex; }
            try { if (phaseOffsets == null) throw new Exception(stringTable[9]); } catch (Exception ex) { throw ex; }
            try { if (amplitudes == null) throw new Exception(stringTable[24]); } catch (Exception ex) { throw ex; }
            try { if (residualsX == null) throw new Exception(stringTable[20]); } catch (Exception ex) { throw ex; }
            try { if (residualsY == null) throw new Exception(stringTable[14]); } catch (Exception ex) { throw ex; }

            int length = idArray.length;
            try { if (length != count) throw new Exception(stringTable[12] + Integer.toString(count) + stringTable[3] + Integer.toString(length)); } catch (Exception ex) { throw ex; }

            try
            {
                if (order != newOrder)
                {
                    order = newOrder;
                    primaryCoefficients   = new float[count][order + 1];
                    secondaryCoefficients = new float[count][order + 1];
                    this.phaseOffsets     = new float[count][order + 1];
                    this.amplitudes       = new float[count][order + 1];
                    this.residualsX       = new float[count][order + 1];
                    this.residualsY       = new float[count][order + 1];
                }
            }
            catch (Exception ex) { throw ex; }

            for (int caseIndex = 0; caseIndex < length; caseIndex++)
            {
                int id = idArray[caseIndex];
                int index = findIndex(id);

            	if (marker != null) return;

                try { if (index < 0) throw new Exception(stringTable[26] + Integer.toString(id)); } catch (Exception ex) { throw ex; }

                for (int x = 0; x <= order; x++)
                {
                    float primary   = primaryIn[caseIndex][x];
                    float secondary = secondaryIn[caseIndex][x];
                    float phase     = phaseOffsets[caseIndex][x];
                    float amplitude = amplitudes[caseIndex][x];
                    float residualX = residualsX[caseIndex][x];
                    float residualY = residualsY[caseIndex][x];
                    
                    try
                    {
                        this.primaryCoefficients[index][x]   = primary;
                        secondaryCoefficients[index][x] = secondary;
                        this.phaseOffsets[index][x]     = phase;
                        this.amplitudes[index][x]       = amplitude;
                        this.residualsX[index][x]       = residualX;
                        this.residualsY[index][x]       = residualY;
                    }
                    catch (Exception ex) { throw ex; }
                }
            }
        }
        catch (Exception ex)
        {
        	ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public void copyCoefficientsA(int orderIn, int []idArray, float[][]coefficients, double[]coordXCheck, double[]coordYCheck) throws Exception
    {
        int[] marker = GeometryState.getMarker();
    	int length = idArray.length;
        try { if (length != count) throw new Exception(stringTable[2] + Integer.toString(length) + stringTable[10] + Integer.toString(count)); } catch (Exception ex) { throw ex; }
        try { if (order != orderIn) throw new Exception(stringTable[4]); } catch (Exception ex) { throw ex; }
        for (int caseIndex = 0; caseIndex < length; caseIndex++)
        {
            int id = idArray[caseIndex];
            int index = findIndex(id);
            try { if (index < 0) throw new Exception(stringTable[26] + Integer.toString(id)); } catch (Exception ex) { throw ex; }

            double expectX = coordXCheck[caseIndex];
            double expectY = coordYCheck[caseIndex];
            double foundX = coordX[index];
            double foundY = coordY[index];
            try { if ((expectX != foundX) || (expectY != foundY)) throw new Exception(stringTable[30]); } catch (Exception ex) { throw ex; }

            for (int x = 0; x <= orderIn; x++)
            {
                float coeff    = secondaryCoefficients[index][x];
                try { coefficients[caseIndex][x] = coeff; } catch (Exception ex) { throw ex; }

                if (marker != null) return;
            }
        }
    }
    
    public void copyCoefficientsB(int orderIn, int []idArray, float[][]coefficients, double[]coordXCheck, double[]coordYCheck) throws Exception
    {
        int[] marker = GeometryState.getMarker();
    	int length = idArray.length;
        try { if (length != count) throw new Exception(stringTable[27] + Integer.toString(length) + stringTable[1] + Integer.toString(count)); } catch (Exception ex) { throw ex; }
        try { if (order != orderIn) throw new Exception(stringTable[13]); } catch (Exception ex) { throw ex; }
        for (int caseIndex = 0; caseIndex < length; caseIndex++)
        {
            int id = idArray[caseIndex];
            int index = findIndex(id);
            try { if (index < 0) throw new Exception(stringTable[16] + Integer.toString(id)); } catch (Exception ex) { throw ex; }

            double expectX = coordXCheck[caseIndex];
            double expectY = coordYCheck[caseIndex];
            double foundX = coordX[index];
            double foundY = coordY[index];
            try { if ((expectX != foundX) || (expectY != foundY)) throw new Exception(stringTable[29]); } catch (Exception ex) { throw ex; }

            for (int x = 0; x <= orderIn; x++)
            {
                float coeff    = primaryCoefficients[index][x];
                try { coefficients[caseIndex][x] = coeff; } catch (Exception ex) { throw ex; }

                if (marker != null) return;
            }
        }
    }

    public void addOffset(int order, double offset) throws Exception
    {
        int[] marker = GeometryState.getMarker();
        try
        {
            for (int x = 0; x < count; x++)
            {
                try { secondaryCoefficients[x][order] = secondaryCoefficients[x][order] + (float)offset; } catch (Exception ex) { throw ex; }

            	if (marker != null) return;
            }
        }
        catch (Exception ex)
        {
        	ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // Raises each secondary coefficient from index 2 on to at least one above its predecessor.
    public boolean enforceMonotonic() throws Exception
    {
        int[] marker = GeometryState.getMarker();
        boolean ret = false;
        try
        {
            for (int x = 0; x < count; x++)
            {
            	if (marker != null) return false;

            	for (int n = 2; n <= order; n++)
            	{
            		double previous = secondaryCoefficients[x][n-1];
            		double current = secondaryCoefficients[x][n];

            		if (current < previous + 1)
            		{
            			secondaryCoefficients[x][n] = secondaryCoefficients[x][n - 1] + 1;
            			ret = true;
            		}
            	}
            }
        }
        catch (Exception ex)
        {
        	ExceptionMonitor.add(ex);
            throw ex;
        }
        return ret;
    }

    public void clearResidualsY() throws Exception
    {
        int[] marker = GeometryState.getMarker();
        try
        {
            for (int order = 0; order <= this.order; order++)
            {
            	if (marker != null) return;
                for (int caseIndex = 0; caseIndex < count; caseIndex++)
                {
                    try { residualsY[caseIndex][order] = 0; } catch (Exception ex) { throw ex; }
                }
            }
        }
        catch (Exception ex)
        {
        	ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public void clearResidualsX() throws Exception
    {
        int[] marker = GeometryState.getMarker();
        try
        {
            for (int order = 0; order <= this.order; order++)
            {
            	if (marker != null) return;
                for (int caseIndex = 0; caseIndex < count; caseIndex++)
                {
                    try { residualsX[caseIndex][order] = 0; } catch (Exception ex) { throw ex; }
                }
            }
        }
        catch (Exception ex)
        {
        	ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    private static final String[]stringTable;

    // Decodes the class's string constants from two encoded blocks.
    static
    {
        String[] decoded = new String[31];
        int decodedCount = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0006';
        int position = -1;
        int seed = 17;
        boolean lastBlock = false;
        while (true)
        {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++)
            {
                int mask;
                switch (n % 7)
                {
                    case 0:  mask = 77; break;
                    case 1:  mask = 61; break;
                    case 2:  mask = 75; break;
                    case 3:  mask = 3;  break;
                    case 4:  mask = 48; break;
                    case 5:  mask = 94; break;
                    default: mask = 48; break;
                }
                chars[n] = (char)(chars[n] ^ (seed ^ mask));
            }
            decoded[decodedCount++] = new String(chars).intern();

            position += chunkLength;
            if (position < dataLength)
            {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) break;

            data = "";
            dataLength = "".length();
            chunkLength = '\u0015';
            position = -1;
            seed = 8;
            lastBlock = true;
        }
        stringTable = decoded;
    }
}
