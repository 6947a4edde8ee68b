package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.GridLocator;

public class RefractionHeaders {
    private static final String[] lookupStrings;

    // Decodes the header group and entry names in two passes with different keys.
    static {
        String[] decoded = new String[30];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0007';
        int position = -1;
        outer: while (true) {
            int keyBase = 41;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentKey = keyBase;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (currentPass) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    break;
                                }
                                lookupStrings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0004';
                                position = -1;
                                break;
                        }
                        keyBase = 100;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 70;
                            break;
                        case 1:
                            key = 13;
                            break;
                        case 2:
                            key = 109;
                            break;
                        case 3:
                            key = 54;
                            break;
                        case 4:
                            key = 43;
                            break;
                        case 5:
                            key = 5;
                            break;
                        default:
                            key = 46;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (currentKey ^ key));
                    index++;
                }
            }
        }
    }

    public static boolean computeGeometry(Ensemble ensemble) {
        try {
            if (RefractionProject.getInstance().isTraceMode()) {
                return RefractionHeaders.setTraceCoordinates(ensemble);
            }
            return RefractionHeaders.setGridCoordinates(ensemble);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    public static boolean setTraceCoordinates(Ensemble ensemble) {
        boolean singleTraceMode = DataRangeLoader.isSingleTraceMode();
        try {
            RefractionProject project = RefractionProject.getInstance();
            if (ensemble == null) {
                return false;
            }
            if (!ensemble.dictionary().containsEntry(lookupStrings[22], lookupStrings[20])) {
                return false;
            }
            int slotX = ensemble.dictionary().addEntry(lookupStrings[22], lookupStrings[15], DataType.Double);
            int slotY = ensemble.dictionary().addEntry(lookupStrings[22], lookupStrings[28], DataType.Double);
            int slotCMP = ensemble.dictionary().getEntryIndex(lookupStrings[22], lookupStrings[21]);
            GridLocator gridLocator = project.getGridLocator();
            int index = 0;
            while (index < ensemble.traceCount()) {
                EnsembleTrace trace = ensemble.trace(index);
                int gridNumber = trace.header().getInt(slotCMP);
                if (singleTraceMode) {
                    return (gridNumber & 1) != 0;
                }
                double x = gridLocator.getX(gridNumber);
                double y = gridLocator.getY(gridNumber);
                trace.header().putDouble(slotX, x);
                trace.header().putDouble(slotY, y);
                ++index;
                if (singleTraceMode) {
                    break;
                }
            }
            return true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    public static boolean setGridCoordinates(Ensemble ensemble) {
        boolean singleTraceMode = DataRangeLoader.isSingleTraceMode();
        try {
            RefractionProject project = RefractionProject.getInstance();
            if (ensemble == null) {
                return false;
            }
            if (!ensemble.dictionary().containsEntry(lookupStrings[22], lookupStrings[7])) {
                return false;
            }
            if (!ensemble.dictionary().containsEntry(lookupStrings[22], lookupStrings[16])) {
                return false;
            }
            ensemble.dictionary().addEntry(lookupStrings[22], lookupStrings[24], DataType.Double);
            ensemble.dictionary().addEntry(lookupStrings[22], lookupStrings[25], DataType.Double);
            int slotJJ = ensemble.dictionary().addEntry(lookupStrings[22], lookupStrings[27], DataType.Double);
            int slotK = ensemble.dictionary().addEntry(lookupStrings[22], lookupStrings[3], DataType.Double);
            int slotInline = ensemble.dictionary().getEntryIndex(lookupStrings[22], lookupStrings[14]);
            int slotCrossline = ensemble.dictionary().getEntryIndex(lookupStrings[22], lookupStrings[19]);
            Grid3D_Conversion conversion = project.getGridConversion();
            int index = 0;
            while (index < ensemble.traceCount()) {
                EnsembleTrace trace = ensemble.trace(index);
                int inline = trace.header().getInt(slotInline);
                int crossline = trace.header().getInt(slotCrossline);
                if (singleTraceMode) {
                    return (crossline & 1) != 0;
                }
                conversion.setInlineCrossline(inline, crossline);
                double i = conversion.J;
                double j = conversion.K;
                trace.header().putDouble(slotJJ, i);
                trace.header().putDouble(slotK, j);
                ++index;
                if (singleTraceMode) {
                    break;
                }
            }
            return true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    public static boolean setMidpoints(Ensemble ensemble) {
        boolean singleTraceMode = DataRangeLoader.isSingleTraceMode();
        try {
            RefractionProject project = RefractionProject.getInstance();
            if (ensemble == null) {
                return false;
            }
            if (!ensemble.dictionary().containsEntry(lookupStrings[13], lookupStrings[0])) {
                return false;
            }
            if (!ensemble.dictionary().containsEntry(lookupStrings[23], lookupStrings[18])) {
                return false;
            }
            if (!ensemble.dictionary().containsEntry(lookupStrings[10], lookupStrings[8])) {
                return false;
            }
            if (!ensemble.dictionary().containsEntry(lookupStrings[12], lookupStrings[11])) {
                return false;
            }
            int slotX = ensemble.dictionary().addEntry(lookupStrings[9], lookupStrings[4], DataType.Double);
            int slotY = ensemble.dictionary().addEntry(lookupStrings[22], lookupStrings[6], DataType.Double);
            int slotSourceX = ensemble.dictionary().getEntryIndex(lookupStrings[23], lookupStrings[8]);
            int slotSourceY = ensemble.dictionary().getEntryIndex(lookupStrings[23], lookupStrings[11]);
            int slotReceiverX = ensemble.dictionary().getEntryIndex(lookupStrings[12], lookupStrings[8]);
            int slotReceiverY = ensemble.dictionary().getEntryIndex(lookupStrings[12], lookupStrings[11]);
            project.getGridConversion();
            int index = 0;
            while (index < ensemble.traceCount()) {
                EnsembleTrace trace = ensemble.trace(index);
                double sourceX = trace.header().getDouble(slotSourceX);
                double receiverX = trace.header().getDouble(slotReceiverX);
                double sourceY = trace.header().getDouble(slotSourceY);
                double receiverY = trace.header().getDouble(slotReceiverY);
                double x = 0.5 * (sourceX + receiverX);
                double y = 0.5 * (sourceY + receiverY);
                trace.header().putDouble(slotX, x);
                trace.header().putDouble(slotY, y);
                ++index;
                if (singleTraceMode) {
                    break;
                }
            }
            return true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    public static void applyOffsetsAndPolarity(Ensemble ensemble, boolean fromTables) throws Exception {
        boolean retainPolarity = DataRangeLoader.loadOverlays();
        try {
            RefractionProject project = RefractionProject.getInstance();
            if (!project.isPolarityEnabled()) {
                return;
            }
            if (ensemble == null) {
                return;
            }
            if (!ensemble.dictionary().containsEntry(lookupStrings[23], lookupStrings[17])) {
                return;
            }
            if (!ensemble.dictionary().containsEntry(lookupStrings[12], lookupStrings[26])) {
                return;
            }
            int slotSourceValue = ensemble.dictionary().getEntryIndex(lookupStrings[23], lookupStrings[26]);
            int slotReceiverValue = ensemble.dictionary().getEntryIndex(lookupStrings[12], lookupStrings[26]);
            int slotFlags = -9999;
            if (ensemble.dictionary().containsEntry(lookupStrings[22], lookupStrings[5])) {
                slotFlags = ensemble.dictionary().getEntryIndex(lookupStrings[22], lookupStrings[1]);
            }
            int slotProduct = ensemble.dictionary().addEntry(lookupStrings[22], lookupStrings[26], DataType.Float);
            int start;
            tableLookup: {
                if (fromTables) {
                    // Copy the per-shot and per-receiver values from the project tables into the trace headers.
                    Table_Abstract shotTable = project.shotTable();
                    HashMap_Integer shotRows = project.shotRowIndex();
                    int slotShotId = ensemble.dictionary().getEntryIndex(lookupStrings[23], lookupStrings[29]);
                    int shotColumn = shotTable.column_indexOfColumn(lookupStrings[26]);
                    Table_Abstract receiverTable = project.receiverTable();
                    HashMap_Integer receiverRows = project.receiverRowIndex();
                    int slotReceiverId = ensemble.dictionary().getEntryIndex(lookupStrings[12], lookupStrings[2]);
                    int receiverColumn = receiverTable.column_indexOfColumn(lookupStrings[26]);
                    int index = 0;
                    while (index < ensemble.traceCount()) {
                        EnsembleTrace trace = ensemble.trace(index);
                        int shotId = trace.header().getInt(slotShotId);
                        int receiverId = trace.header().getInt(slotReceiverId);
                        start = shotRows.containsKey(shotId) ? 1 : 0;
                        if (!retainPolarity) {
                            break tableLookup;
                        }
                        if (start != 0 && receiverRows.containsKey(receiverId)) {
                            int shotRow = shotRows.get(shotId);
                            int receiverRow = receiverRows.get(receiverId);
                            double shotValue = shotTable.getDouble(shotRow, shotColumn);
                            trace.header().putDouble(slotSourceValue, shotValue);
                            double receiverValue = receiverTable.getDouble(receiverRow, receiverColumn);
                            trace.header().putDouble(slotReceiverValue, receiverValue);
                        }
                        ++index;
                        if (!retainPolarity) {
                            break;
                        }
                    }
                }
                start = 0;
            }
            int index = start;
            do {
                if (index >= ensemble.traceCount()) {
                    return;
                }
                EnsembleTrace trace = ensemble.trace(index);
                int sign = 1;
                if (!retainPolarity) {
                    return;
                }
                if (slotFlags >= 0) {
                    boolean flagged = Tools_Ensemble.getFlag(trace, slotFlags, 1);
                    if (flagged) {
                        sign = -1;
                        if (!retainPolarity) {
                            sign = 1;
                        }
                    } else {
                        sign = 1;
                    }
                }
                int sourceValue = trace.header().getInt(slotSourceValue);
                int receiverValue = trace.header().getInt(slotReceiverValue);
                int product = sourceValue * receiverValue * sign;
                if (product > 0) {
                    trace.data().setPolarity(1);
                } else {
                    trace.data().setPolarity(-1);
                }
                trace.header().putDouble(slotProduct, product);
                ++index;
            } while (retainPolarity);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }
}
