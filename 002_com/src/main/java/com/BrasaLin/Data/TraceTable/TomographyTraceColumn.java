/*
 * Writes a modelled travel time for each trace row into a float column, using the tomography model
 * held by the refraction session singleton. The constructor takes that model and creates one
 * calculator, which is reused for every row. For shot-receiver distances under three model cells,
 * processRow traces a straight ray and keeps its time when a context stack is present. In all
 * other cases it runs the calculator from the shot position to the receiver depth and stores that
 * time instead.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Tomography.TomographyCalculator;
import com.BrasaLin.Refraction.Tomography.TomographyModel;

public class TomographyTraceColumn extends AbstractTraceScanner
{
    protected TomographyModel tomographyModel;
    TomographyCalculator tomographyCalculator;
    protected int columnIndex;
    
    public TomographyTraceColumn() {
        this.columnIndex = -999;
        try {
            this.tomographyModel = RefractionSession.getInstance().getTomographyModel();
            this.tomographyCalculator = this.tomographyModel.createCalculator();
        }
        catch (Exception ex) {
            // Errors are recorded but not rethrown, so construction still succeeds and the model
            // or calculator field may be left null.
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void finish() throws Exception {
    }
    
    @Override
    public void processRow() throws Exception {
        final RefractionSession[] contextStack = AbstractTraceScanner.getContextStack();
        try {
            if (this.columnIndex < 0) {
                this.columnIndex = this.traceTable.column_indexOfColumn(TomographyTraceColumn.columnName);
            }
            double value = 0.0;
            // Short offsets use the straight ray through the model
            if (this.distance < 3.0 * this.tomographyModel.getCellSize()) {
                // The threshold scales with the model: with a cell size of 5, the straight ray is
                // used for distances below 15.
                this.tomographyModel.traceStraightRay(this.shotX, this.shotY, this.shotZ, this.receiverX, this.receiverY, this.receiverZ);
                value = this.tomographyModel.straightRayTime;
                // The straight-ray time is stored only when a context stack exists. With none,
                // execution continues and the calculator's time replaces it.
                if (contextStack != null) {
                    this.traceTable.putFloat(this.rowIndex, this.columnIndex, (float)value);
                    return;
                }
            }
            // The calculator is prepared from the horizontal shot and receiver positions and given
            // the shot depth, then evaluated at the receiver depth. That depth is rounded to float
            // before being widened back to double.
            this.tomographyModel.prepareCalculator(this.tomographyCalculator, this.shotX, this.shotY, this.receiverX, this.receiverY);
            this.tomographyCalculator.setSourceZ((float)this.shotZ);
            this.tomographyCalculator.computeAt((double)(float)this.receiverZ, 0.0f);
            value = this.tomographyCalculator.travelTime;
            this.traceTable.putFloat(this.rowIndex, this.columnIndex, (float)value);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            // The failure is recorded and rethrown, so the scan that called processRow sees it.
            throw ex;
        }
    }
    
    private static final String columnName;
    
    // Decodes the column name
    static {
        final char[] chars = "".toCharArray();
        final int key = 34;
        for (int i = 0; i < chars.length; ++i) {
            int mask;
            switch (i % 7) {
                case 0: {
                    mask = 106;
                    break;
                }
                case 1: {
                    mask = 119;
                    break;
                }
                case 2: {
                    mask = 83;
                    break;
                }
                case 3: {
                    mask = 42;
                    break;
                }
                case 4: {
                    mask = 108;
                    break;
                }
                case 5: {
                    mask = 27;
                    break;
                }
                default: {
                    mask = 111;
                    break;
                }
            }
            // Each character is XORed with key^mask, with the mask chosen by position modulo 7.
            chars[i] = (char)(chars[i] ^ (key ^ mask));
        }
        columnName = new String(chars).intern();
    }
}
