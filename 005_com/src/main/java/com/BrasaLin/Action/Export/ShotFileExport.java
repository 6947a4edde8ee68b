package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.DelayTime.LayerModel;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.BasemapData;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class ShotFileExport extends ActionBase
{
    public String outputPath;
    public boolean useFilter;
    public BasemapData filter;
    public boolean computeAttributes;
    public double nearOffset;
    public double midOffset;
    public double farOffset;
    protected LayerModel leftDelayTime;
    protected LayerModel rightDelayTime;
    public double minOffset;
    public double maxOffset;

    public ShotFileExport() {
        hasParameters = true;
        title = strings[17];
        autoRun = false;
        flags = 512;
        useFilter = false;
        filter = null;
        computeAttributes = false;
        nearOffset = 3000.0;
        midOffset = 6000.0;
        farOffset = 8000.0;
        minOffset = -100.0;
        maxOffset = -800.0;
        leftDelayTime = new LayerModel();
        rightDelayTime = new LayerModel();
    }

    @Override
    protected void setup() {
    }

    protected void computeMoveoutTimes(final Ensemble ens) {
        final RefractionContext[] cMethodArgs = getShots();
        try {
            leftDelayTime.layerCount = 2;
            leftDelayTime.velocities[0] = nearOffset;
            leftDelayTime.velocities[1] = midOffset;
            leftDelayTime.velocities[2] = farOffset;
            rightDelayTime.layerCount = 2;
            rightDelayTime.velocities[0] = nearOffset;
            rightDelayTime.velocities[1] = midOffset;
            rightDelayTime.velocities[2] = farOffset;
            final EnsembleHeaderDictionary dict = ens.dictionary();
            final String[] strings = ShotFileExport.strings;
            dict.getEntryIndex(strings[22], strings[18]);
            final EnsembleHeaderDictionary dict2 = ens.dictionary();
            final String[] strings2 = ShotFileExport.strings;
            final int receiverOffsetCol = dict2.getEntryIndex(strings2[6], strings2[25]);
            final EnsembleHeaderDictionary dict3 = ens.dictionary();
            final String[] strings3 = ShotFileExport.strings;
            dict3.getEntryIndex(strings3[2], strings3[3]);
            final EnsembleHeaderDictionary dict4 = ens.dictionary();
            final String[] strings4 = ShotFileExport.strings;
            final int sourceOffsetCol = dict4.getEntryIndex(strings4[8], strings4[14]);
            final EnsembleHeaderDictionary dict5 = ens.dictionary();
            final String[] strings5 = ShotFileExport.strings;
            final int moveoutCol = dict5.getEntryIndex(strings5[10], strings5[15]);
            final EnsembleHeaderDictionary dict6 = ens.dictionary();
            final String[] strings6 = ShotFileExport.strings;
            final int arrivalTimeCol = dict6.getEntryIndex(strings6[9], strings6[1]);
            int i = 0;
            while (i < ens.traceCount()) {
                final Column_Abstract hdr = ens.trace(i).header();
                final float arrivalTime = (float)hdr.getDouble(arrivalTimeCol);
                leftDelayTime.thicknesses[0] =
                        hdr.getDouble(sourceOffsetCol) - minOffset;
                leftDelayTime.thicknesses[1] = minOffset - maxOffset;
                final float d1 = (float)leftDelayTime.delayTime(1);
                final float d2 = (float)leftDelayTime.delayTime(2);
                rightDelayTime.thicknesses[0] = hdr.getDouble(receiverOffsetCol) - minOffset;
                rightDelayTime.thicknesses[1] = minOffset - maxOffset;
                final float d3 = (float)rightDelayTime.delayTime(1);
                final float d4 = (float)rightDelayTime.delayTime(2);
                final float m1 = 1000.0f * arrivalTime / (float)nearOffset;
                final float m2 = 1000.0f * arrivalTime / (float)midOffset + d1 + d3;
                float moveout = Math.min(m1, m2);
                final float m3 = 1000.0f * arrivalTime / (float)farOffset + d2 + d4;
                moveout = Math.min(moveout, m3);
                try {
                    hdr.putFloat(moveoutCol, moveout);
                    ++i;
                    if (cMethodArgs != null) {
                        continue;
                    }
                    return;
                }
                catch (Exception exe) {
                    throw passException(exe);
                }
            }
        }
        catch (Exception exe2) {
            ExceptionMonitor.add(exe2);
        }
    }

    @Override
    public boolean execute(final IProgressMonitor progressMonitor) {
        final RefractionContext[] cMethodArgs = getShots();
        try {
            parameters.string_get(strings[24], strings[9]);
            final RefractionContext context = RefractionContext.getActive();
            final Table_Abstract table = context.shotTable();
            final String[] strings = ShotFileExport.strings;
            final int ShotColumnIndex = table.column_indexOfColumn(strings[27]);
            final String[] strings2 = ShotFileExport.strings;
            final int selectedColIndex = table.column_indexOfColumn(strings2[3]);
            final String[] strings3 = ShotFileExport.strings;
            final int xColIndex = table.column_indexOfColumn(strings3[23]);
            final String[] strings4 = ShotFileExport.strings;
            final int yColIndex = table.column_indexOfColumn(strings4[5]);
            final String[] strings5 = ShotFileExport.strings;
            final int zColIndex = table.column_indexOfColumn(strings5[14]);
            int extraColIndex1 = -9999;
            int extraColIndex2 = -9999;
            final String[] strings6 = ShotFileExport.strings;
            if (table.column_exists(strings6[26])) {
                final String[] strings7 = ShotFileExport.strings;
                extraColIndex1 = table.column_indexOfColumn(strings7[21]);
            }
            final String[] strings8 = ShotFileExport.strings;
            if (table.column_exists(strings8[0])) {
                final String[] strings9 = ShotFileExport.strings;
                extraColIndex2 = table.column_indexOfColumn(strings9[12]);
            }
            double extra1 = 0.0;
            double extra2 = 0.0;
            final Ensemble ens = new Ensemble();
            final BufferedWriter writer = new BufferedWriter(new FileWriter(outputPath));
            for (int row = 0; row < table.row_count(); ++row) {
                final double x = table.getDouble(row, xColIndex);
                final double y = table.getDouble(row, yColIndex);
                boolean inRegion = true;
                if (cMethodArgs == null) {
                    return useFilter;
                }
                if (useFilter && filter != null) {
                    inRegion = filter.contains(x, y);
                }
                boolean stop;
                rowDone: {
                    // Rows outside the filter or flagged in the selected column are skipped.
                    if (inRegion && !table.getBool(row, selectedColIndex)) {
                        final int shotId = table.getInt(row, ShotColumnIndex);
                        ens.clearTraces(false);
                        context.ensemble_Shot(ens, shotId, false);
                        if (computeAttributes) {
                            computeMoveoutTimes(ens);
                        }
                        writer.write(ShotFileExport.strings[4]);
                        writer.write(Integer.toString(shotId) + " ");
                        writer.write(table.getString(row, xColIndex) + " ");
                        writer.write(table.getString(row, yColIndex) + " ");
                        writer.write(table.getString(row, zColIndex) + " ");
                        if (extraColIndex1 >= 0) {
                            writer.write(table.getString(row, extraColIndex1) + " ");
                        }
                        else {
                            writer.write(strings[16]);
                        }
                        if (extraColIndex2 >= 0) {
                            writer.write(table.getString(row, extraColIndex2) + " ");
                        }
                        else {
                            writer.write(strings[19]);
                        }
                        writer.newLine();
                        final EnsembleHeaderDictionary d = ens.dictionary();
                        final String[] strings10 = ShotFileExport.strings;
                        d.getEntryIndex(strings10[6], strings10[3]);
                        final EnsembleHeaderDictionary d2 = ens.dictionary();
                        final String[] strings11 = ShotFileExport.strings;
                        final int pickShotCol = d2.getEntryIndex(strings11[6], strings11[13]);
                        final EnsembleHeaderDictionary d3 = ens.dictionary();
                        final String[] strings12 = ShotFileExport.strings;
                        final int pickXCol = d3.getEntryIndex(strings12[6], strings12[7]);
                        final EnsembleHeaderDictionary d4 = ens.dictionary();
                        final String[] strings13 = ShotFileExport.strings;
                        final int pickYCol = d4.getEntryIndex(strings13[6], strings13[20]);
                        final EnsembleHeaderDictionary d5 = ens.dictionary();
                        final String[] strings14 = ShotFileExport.strings;
                        final int pickZCol = d5.getEntryIndex(strings14[6], strings14[14]);
                        final EnsembleHeaderDictionary d6 = ens.dictionary();
                        final String[] strings15 = ShotFileExport.strings;
                        final int pickTimeCol = d6.getEntryIndex(strings15[9], strings15[11]);
                        for (int t = 0; t < ens.traceCount(); ++t) {
                            final EnsembleTrace etrc = ens.trace(t);
                            final float arrivalTime = etrc.header().getFloat(pickTimeCol);
                            final double pickX = etrc.header().getDouble(pickXCol);
                            final double pickY = etrc.header().getFloat(pickYCol);
                            boolean pickInRegion = true;
                            if (cMethodArgs == null) {
                                stop = useFilter;
                                break rowDone;
                            }
                            if (useFilter && filter != null) {
                                pickInRegion = filter.contains(pickX, pickY);
                            }
                            if (pickInRegion && arrivalTime > 0.0f) {
                                writer.write(ShotFileExport.strings[28]);
                                final int pickShot = etrc.header().getInt(pickShotCol);
                                writer.write(Integer.toString(pickShot) + " ");
                                writer.write(etrc.header().getString(pickXCol) + " ");
                                writer.write(etrc.header().getString(pickYCol) + " ");
                                writer.write(etrc.header().getString(pickZCol) + " ");
                                writer.write(etrc.header().getString(pickTimeCol) + " ");
                                writer.newLine();
                            }
                        }
                    }
                    progressMonitor.setPercentDone(100.0 * row / table.row_count());
                    stop = cancelled;
                }
                if (stop) {
                    row = 100000000;
                }
            }
            writer.close();
            return true;
        }
        catch (Exception exe4) {
            ExceptionMonitor.add(exe4);
            errorMessage = exe4.getMessage();
            failed = true;
            return false;
        }
    }

    public static void setShots(RefractionContext[] value) {
        currentShots = value;
    }

    public static RefractionContext[] getShots() {
        return currentShots;
    }

    private static Exception passException(Exception exe) {
        return exe;
    }

    private static RefractionContext[] currentShots;

    private static final String[] strings;

    // Decodes the class's string table.
    static {
        final String[] decoded = new String[29];
        int count = 0;
        ShotFileExport.setShots(new RefractionContext[5]);
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\n';
        int position = -1;

        nextChunk:
        while (true) {
            int key = 119;
            ++position;
            String chunk = data.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                final char[] chars = chunk.toCharArray();
                for (int i = 0; i < chars.length; ++i) {
                    int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 74;
                            break;
                        case 1:
                            mask = 42;
                            break;
                        case 2:
                            mask = 46;
                            break;
                        case 3:
                            mask = 123;
                            break;
                        case 4:
                            mask = 72;
                            break;
                        case 5:
                            mask = 7;
                            break;
                        default:
                            mask = 126;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }
                final String value = new String(chars).intern();
                switch (mode) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        break nextChunk;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue nextChunk;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0006';
                        position = -1;
                        break;
                }
                key = 68;
                ++position;
                chunk = data.substring(position, position + chunkLength);
                mode = 0;
            }
        }
        strings = decoded;
    }
}
