/*
 * Fills one float column of the trace table with a travel time derived from each row's inherited
 * distance, a reference velocity and a decay rate. The scanner framework calls processRow once per
 * row with the row index and distance already set. The target column index is looked up on the
 * first call and cached, and finish has nothing to release.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;

public class LogDecayTraceColumn extends AbstractTraceScanner
{
    public double referenceVelocity;
    public double decayRate;
    protected int columnIndex;
	public boolean useLogScale;
    
    public LogDecayTraceColumn() {
        this.referenceVelocity = 3000.0;
        this.decayRate = 2.0;
        // Any negative value means unresolved; processRow looks the column up again for as long as
        // it stays negative.
        this.columnIndex = -9999;
        this.useLogScale = false;
    }
    
    @Override
    public void finish() throws Exception {
    }
    
    @Override
    public void processRow() throws Exception {
        try {
            if (this.columnIndex < 0) {
                this.columnIndex = this.traceTable.column_indexOfColumn(LogDecayTraceColumn.columnName);
            }
            float time = 0.0f;
            final double zeroT = 0.0;
            final double zeroVel = 0.0;
            final double zeroDist = this.distance;
            final double meanDist = (zeroDist + 0.0) / 2.0;
            final double T0 = -this.referenceVelocity / this.decayRate;
            // With d the distance and T0 = -v/k, A = sqrt(d²/4 + T0²), and the ratio below is (A +
            // d/2)/(A - d/2). Defaults v=3000, k=2 and d=1000 give T0=-1500, A≈1581.1 and
            // ratio≈1.925, so ln≈0.655 and time≈327.4 after dividing by k and scaling by 1000. A
            // distance of 0 gives ratio 1 and time 0.
            final double atanValue = Math.sqrt(0.25 * this.distance * this.distance + T0 * T0);
            final double rightDist = atanValue + meanDist - 0.0;
            final double leftDist = atanValue + meanDist - zeroDist;
            time = 1000.0f * (float)(Math.log(rightDist / leftDist) / this.decayRate);
            this.traceTable.putFloat(this.rowIndex, this.columnIndex, time);
        }
        catch (Exception ex) {
            // The failure is recorded and then rethrown, so the caller still stops on it.
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    private static final String columnName;
    
    // Decodes the column name
    static {
        final char[] chars = "".toCharArray();
        final int key = 42;
        for (int i = 0; i < chars.length; ++i) {
            int mask;
            switch (i % 7) {
                case 0: {
                    mask = 110;
                    break;
                }
                case 1: {
                    mask = 116;
                    break;
                }
                case 2: {
                    mask = 70;
                    break;
                }
                case 3: {
                    mask = 61;
                    break;
                }
                case 4: {
                    mask = 34;
                    break;
                }
                case 5: {
                    mask = 23;
                    break;
                }
                default: {
                    mask = 87;
                    break;
                }
            }
            // Each character is XORed with key^mask, with the mask chosen by position modulo 7.
            chars[i] = (char)(chars[i] ^ (key ^ mask));
        }
        columnName = new String(chars).intern();
    }
}
