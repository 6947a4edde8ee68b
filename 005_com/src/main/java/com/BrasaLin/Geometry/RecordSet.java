package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;

public class RecordSet {

    int size = 0;
    double[] valuesA = null;
    double[] valuesB = null;
    double[] valuesC = null;
    float[] extras = null;
    boolean[] flags = null;
    int[] ids = null;

    float[][] coefficients = null;
    float[][] derivatives = null;
    float[][] phases = null;
    float[][] amplitudes = null;
    public float[][] residualsX = null;
    public float[][] residualsY = null;
    float[] altFloats = null;
    float[] betaFloats = null;

    int order = 0;
    transient int[] indexMap = null;
    private static final String[] stringTable;

    public RecordSet() {
    }

    public RecordSet(int count) {
        allocate(count);
        if (RefractionContext.getMarker() == null) {
            SettingsManager.setSharedRefs(new RefractionContext[]{null, null, null});
        }
    }

    public int getOrder() {
        return order;
    }

    public float[][] getCoefficients() {
        return coefficients;
    }

    public float[][] getDerivatives() {
        return derivatives;
    }

    public float[] getExtras() {
        return extras;
    }

    public float[] getAltFloats() {
        return altFloats;
    }

    public float[] getBetaFloats() {
        return betaFloats;
    }

    public double[] getValuesA() {
        return valuesA;
    }

    public double[] getValuesB() {
        return valuesB;
    }

    public boolean[] getFlags() {
        return flags;
    }

    public int[] getIds() {
        return ids;
    }

    final void allocate(int count) {
        size = count;
        valuesA = new double[count];
        valuesB = new double[count];
        valuesC = new double[count];
        extras = new float[count];
        ids = new int[count];
        flags = new boolean[count];
        indexMap = null;
        altFloats = new float[count];
        betaFloats = new float[count];
    }

    public RecordSet(final Table_Abstract table) throws Exception {
        RefractionContext[] sharedRefs = SettingsManager.getSharedRefs();
        try {
            String tableName = table.name();
            int rowKeyCol = table.column_indexOfColumn(tableName + stringTable[21]);
            int colB = table.column_indexOfColumn(stringTable[29]);
            int colA = table.column_indexOfColumn(stringTable[0]);
            int colC = table.column_indexOfColumn(stringTable[12]);
            int colFlag = -1;
            try {
                if (table.column_exists(stringTable[8])) {
                    colFlag = table.column_indexOfColumn(stringTable[15]);
                }
            } catch (Exception e) {
                throw unwrap(e);
            }

            int colExtra = -1;
            if (table.column_exists(stringTable[25])) {
                colExtra = table.column_indexOfColumn(stringTable[26]);
            }

            int colAlt = -1;
            if (table.column_exists(stringTable[30])) {
                colAlt = table.column_indexOfColumn(stringTable[19]);
            }

            int colBeta = -1;
            if (table.column_exists(stringTable[4])) {
                colBeta = table.column_indexOfColumn(stringTable[3]);
            }

            int n = table.row_count();
            allocate(n);
            int i = 0;
            do {
                if (i >= n) {
                    return;
                }
                int id = table.getInt(i, rowKeyCol);
                double av = table.getDouble(i, colA);
                double bv = table.getDouble(i, colB);
                double cv = table.getDouble(i, colC);
                float ev = 0.0F;
                float av2 = 0.0F;
                float bv2 = 0.0F;
                boolean fv = false;
                try {
                    if (sharedRefs == null) {
                        return;
                    }

                    if (colExtra >= 0) {
                        ev = table.getFloat(i, colExtra);
                    }
                } catch (Exception e) {
                    throw unwrap(e);
                }

                if (colFlag >= 0) {
                    fv = table.getBool(i, colFlag);
                }

                if (colAlt >= 0) {
                    av2 = table.getFloat(i, colAlt);
                }

                if (colBeta >= 0) {
                    bv2 = table.getFloat(i, colBeta);
                }

                valuesA[i] = av;
                valuesB[i] = bv;
                valuesC[i] = cv;
                extras[i] = ev;
                altFloats[i] = av2;
                betaFloats[i] = bv2;
                flags[i] = fv;
                ids[i] = id;
                ++i;
            } while (sharedRefs != null);
            RefractionContext.setMarker("");
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public int mapIndex(int id) {
        if (indexMap == null) {
            // Built on first use: position of each id, -1 where no record has it.
            int maxId = 0;
            for (int i = 0; i < size; ++i) {
                int current = ids[i];
                if (current >= maxId) {
                    maxId = current;
                }
            }

            indexMap = new int[maxId + 1];
            for (int i = 0; i < indexMap.length; ++i) {
                indexMap[i] = -1;
            }

            for (int i = 0; i < size; ++i) {
                indexMap[ids[i]] = i;
            }
        }

        return id >= 0 && id < indexMap.length ? indexMap[id] : -1;
    }

    public double getValueA(int i) {
        return valuesA[i];
    }

    public void setValueA(int i, double v) {
        valuesA[i] = v;
    }

    public double getValueB(int i) {
        return valuesB[i];
    }

    public void setValueB(int i, double v) {
        valuesB[i] = v;
    }

    public double getValueC(int i) {
        return valuesC[i];
    }

    public void setValueC(int i, double v) {
        valuesC[i] = v;
    }

    public float getExtra(int i) {
        return extras[i];
    }

    public void setExtra(int i, float v) {
        extras[i] = v;
    }

    public float getBetaFloat(int i) {
        return betaFloats[i];
    }

    public void setBetaFloat(int i, float v) {
        betaFloats[i] = v;
    }

    public float getAltFloat(int i) {
        return altFloats[i];
    }

    public void setAltFloat(int i, float v) {
        altFloats[i] = v;
    }

    public int getId(int i) {
        return ids[i];
    }

    public void setId(int i, int v) {
        ids[i] = v;
    }

    public boolean getFlag(int i) {
        return flags[i];
    }

    public void setFlag(int i, boolean v) {
        flags[i] = v;
    }

    public int getSize() {
        return size;
    }

    public float getCoefficient(int i, int ki) {
        return coefficients[ki][i];
    }

    public void setCoefficient(int i, int ki, float v) {
        coefficients[ki][i] = v;
    }

    public float getDerivative(int i, int ki) {
        return derivatives[ki][i];
    }

    public void setDerivative(int i, int ki, float v) {
        derivatives[ki][i] = v;
    }

    public float evaluate(int i, int ki, double age, boolean untruncated, boolean negating) {
        float dval = derivatives[ki][i];
        if (!untruncated) {
            return dval;
        } else {
            float pval = phases[ki][i];
            float aval = amplitudes[ki][i];
            double t = 2.0 * (age - (double)pval);
            dval += (float)((double)aval * Math.cos(t));
            return dval;
        }
    }

    public void loadCoefficients(int sourceOrder, int[] sourceIds, float[][] srcCoeffs, float[][] srcDerivs, float[][] srcPhases, float[][] srcAmps, float[][] resX, float[][] resY) throws Exception {
        RefractionContext[] sharedRefs = SettingsManager.getSharedRefs();
        try {
            try {
                if (sourceIds == null) {
                    throw new Exception(stringTable[11]);
                }
            } catch (Exception e) {
                throw unwrap(e);
            }

            try {
                if (srcCoeffs == null) {
                    throw new Exception(stringTable[24]);
                }
            } catch (Exception e) {
                throw unwrap(e);
            }

            try {
                if (srcDerivs == null) {
                    throw new Exception(stringTable[6]);
                }
            } catch (Exception e) {
                throw unwrap(e);
            }

            try {
                if (srcPhases == null) {
                    throw new Exception(stringTable[23]);
                }
            } catch (Exception e) {
                throw unwrap(e);
            }

            try {
                if (srcAmps == null) {
                    throw new Exception(stringTable[16]);
                }
            } catch (Exception e) {
                throw unwrap(e);
            }

            try {
                if (resX == null) {
                    throw new Exception(stringTable[28]);
                }
            } catch (Exception e) {
                throw unwrap(e);
            }

            try {
                if (resY == null) {
                    throw new Exception(stringTable[27]);
                }
            } catch (Exception e) {
                throw unwrap(e);
            }

            int count = sourceIds.length;

            try {
                if (count != size) {
                    throw new Exception(stringTable[14] + Integer.toString(size) + stringTable[5] + Integer.toString(count));
                }
            } catch (Exception e) {
                throw unwrap(e);
            }

            try {
                if (order != sourceOrder) {
                    order = sourceOrder;
                    coefficients = new float[size][order + 1];
                    derivatives = new float[size][order + 1];
                    phases = new float[size][order + 1];
                    amplitudes = new float[size][order + 1];
                    residualsX = new float[size][order + 1];
                    residualsY = new float[size][order + 1];
                }
            } catch (Exception e) {
                throw unwrap(e);
            }

            for(int ii = 0; ii < count; ++ii) {
                int id = sourceIds[ii];
                int i = mapIndex(id);

                try {
                    if (sharedRefs == null) {
                        return;
                    }

                    try {
                        if (i < 0) {
                            throw new Exception(stringTable[1] + Integer.toString(id));
                        }
                    } catch (Exception e) {
                        throw unwrap(e);
                    }

                    for(int ki = 0; ki <= sourceOrder; ++ki) {
                        float cc = srcCoeffs[ii][ki];
                        float dd = srcDerivs[ii][ki];
                        float pp = srcPhases[ii][ki];
                        float aa = srcAmps[ii][ki];
                        float rx = resX[ii][ki];
                        float ry = resY[ii][ki];
                        coefficients[i][ki] = cc;
                        derivatives[i][ki] = dd;
                        phases[i][ki] = pp;
                        amplitudes[i][ki] = aa;
                        residualsX[i][ki] = rx;
                        residualsY[i][ki] = ry;
                        if (sharedRefs == null) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    throw unwrap(e);
                }

                if (sharedRefs == null) {
                    return;
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void copyDerivativesTo(int sourceOrder, int[] sourceIds, float[][] derivs, double[] valuesA_buffer, double[] valuesB_buffer) throws Exception {
        RefractionContext[] sharedRefs = SettingsManager.getSharedRefs();
        int count = sourceIds.length;

        try {
            if (count != size) {
                throw new Exception(stringTable[13] + Integer.toString(count) + stringTable[7] + Integer.toString(size));
            }
        } catch (Exception e) {
            throw unwrap(e);
        }

        try {
            if (order != sourceOrder) {
                throw new Exception(stringTable[10]);
            }
        } catch (Exception e) {
            throw unwrap(e);
        }

        for(int ii = 0; ii < count; ++ii) {
            int id = sourceIds[ii];
            int i = mapIndex(id);

            try {
                if (i < 0) {
                    throw new Exception(stringTable[1] + Integer.toString(id));
                }
            } catch (Exception e) {
                throw unwrap(e);
            }

            double tA = valuesA_buffer[ii];
            double tB = valuesB_buffer[ii];
            double vA2 = valuesA[i];
            double vB2 = valuesB[i];

            try {
                if (tA != vA2 || tB != vB2) {
                    throw new Exception(stringTable[20]);
                }
            } catch (Exception e) {
                throw unwrap(e);
            }

            for(int ki = 0; ki <= sourceOrder; ++ki) {
                float dv = derivatives[i][ki];

                try {
                    derivs[ii][ki] = dv;
                } catch (Exception e) {
                    throw unwrap(e);
                }

                if (sharedRefs == null) {
                    break;
                }
            }

            if (sharedRefs == null) {
                return;
            }
        }

    }

    public void copyCoefficientsTo(int sourceOrder, int[] sourceIds, float[][] coeffs, double[] valuesA_buffer, double[] valuesB_buffer) throws Exception {
        RefractionContext[] sharedRefs = SettingsManager.getSharedRefs();
        int count = sourceIds.length;

        try {
            if (count != size) {
                throw new Exception(stringTable[2] + Integer.toString(count) + stringTable[22] + Integer.toString(size));
            }
        } catch (Exception e) {
            throw unwrap(e);
        }

        try {
            if (order != sourceOrder) {
                throw new Exception(stringTable[9]);
            }
        } catch (Exception e) {
            throw unwrap(e);
        }

        for(int ii = 0; ii < count; ++ii) {
            int id = sourceIds[ii];
            int i = mapIndex(id);

            try {
                if (i < 0) {
                    throw new Exception(stringTable[18] + Integer.toString(id));
                }
            } catch (Exception e) {
                throw unwrap(e);
            }

            double tA = valuesA_buffer[ii];
            double tB = valuesB_buffer[ii];
            double vA = valuesA[i];
            double vB = valuesB[i];

            try {
                if (tA != vA || tB != vB) {
                    throw new Exception(stringTable[17]);
                }
            } catch (Exception e) {
                throw unwrap(e);
            }

            for(int ki = 0; ki <= sourceOrder; ++ki) {
                float cv = coefficients[i][ki];

                try {
                    coeffs[ii][ki] = cv;
                } catch (Exception e) {
                    throw unwrap(e);
                }

                if (sharedRefs == null) {
                    break;
                }
            }

            if (sharedRefs == null) {
                return;
            }
        }

    }

    public void addToDerivatives(int ki, double delta) throws Exception {
        RefractionContext[] sharedRefs = SettingsManager.getSharedRefs();
        try {
            for(int i = 0; i < size; ++i) {
                try {
                    derivatives[i][ki] += (float)delta;
                } catch (Exception e) {
                    throw unwrap(e);
                }

                if (sharedRefs == null) {
                    return;
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public boolean enforceMonotonic() throws Exception {
        RefractionContext[] sharedRefs = SettingsManager.getSharedRefs();
        boolean modified = false;
        try {
            for (int di = 0; di < size; ++di) {
                if (sharedRefs == null) {
                    return false;
                }

                for(int ki = 2; ki <= order; ++ki) {
                    double dval = derivatives[di][ki - 1];
                    double ldval = derivatives[di][ki];
                    if (ldval < dval + (double)1.0F) {
                        derivatives[di][ki] = derivatives[di][ki - 1] + 1.0F;
                        modified = true;
                    }
                }
            }

            return modified;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void clearResidualsY() throws Exception {
        RefractionContext[] sharedRefs = SettingsManager.getSharedRefs();
        try {
            for(int ki = 0; ki <= order && sharedRefs != null; ++ki) {
                for (int i = 0; i < size; ++i) {
                    try {
                        residualsY[i][ki] = 0.0F;
                    } catch (Exception e) {
                        throw unwrap(e);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void clearResidualsX() throws Exception {
        RefractionContext[] sharedRefs = SettingsManager.getSharedRefs();
        try {
            for(int ki = 0; ki <= order && sharedRefs != null; ++ki) {
                for (int i = 0; i < size; ++i) {
                    try {
                        residualsX[i][ki] = 0.0F;
                    } catch (Exception e) {
                        throw unwrap(e);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    private static Exception unwrap(Exception e) {
        return e;
    }

    // Decodes the packed string table.
    static {
        String[] decoded = new String[31];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0007';
        int pos = -1;
        outer:
        while (true) {
            int key = 10;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int phase = -1;
            while (true) {
                int currentPhase = phase;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentKey = key;
                int k = 0;
                while (true) {
                    if (charCount <= k) {
                        String value = new String(chars).intern();
                        switch (currentPhase) {
                            case 0:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    break;
                                }
                                stringTable = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\b';
                                pos = -1;
                                break;
                        }
                        key = 123;
                        pos++;
                        chunk = packed.substring(pos, pos + chunkLength);
                        phase = 0;
                        break;
                    }
                    int mask;
                    switch (k % 7) {
                        case 0:
                            mask = 43;
                            break;
                        case 1:
                            mask = 124;
                            break;
                        case 2:
                            mask = 104;
                            break;
                        case 3:
                            mask = 96;
                            break;
                        case 4:
                            mask = 38;
                            break;
                        case 5:
                            mask = 90;
                            break;
                        default:
                            mask = 33;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (currentKey ^ mask));
                    k++;
                }
            }
        }
    }
}
