package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.SectionGeometry;

// ensemble header helpers: working coordinates, midpoints and the signed
// shot/receiver product that sets each trace's polarity

public class EnsembleHeaders
{

    // fill the working coordinate headers: through the section geometry when the
    // model uses transformed coordinates, through the grid conversion otherwise
    public static boolean fillHeaders(Ensemble ensemble)
    {
        try
        {
            if (RefractionModel.current().usesTransformedCoords())
                return fillTransformedCoords(ensemble);
            else
                return fillInlineCrossline(ensemble);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    // write x/y from the section geometry for the integer key of each trace
    public static boolean fillTransformedCoords(Ensemble ensemble)
    {
        ContextRegistry.snapshot();

        try
        {
            RefractionModel context = RefractionModel.current();

            if (ensemble == null)
                return false;

            EnsembleHeaderDictionary dict = ensemble.dictionary();
            if (!dict.containsEntry(stringTable[29], stringTable[1]))
                return false;

            // add the output entries
            EnsembleHeaderDictionary headerDictionary = ensemble.dictionary();
            int indexX = headerDictionary.addEntry(stringTable[29],
                    stringTable[16], DataType.Double);

            headerDictionary = ensemble.dictionary();
            int indexY = headerDictionary.addEntry(stringTable[29],
                    stringTable[17], DataType.Double);

            headerDictionary = ensemble.dictionary();
            int index_key = headerDictionary.getEntryIndex(stringTable[29],
                    stringTable[12]);

            SectionGeometry geometry = context.sectionGeometry();

            for (int traceLoop = 0; traceLoop < ensemble.traceCount(); traceLoop++)
            {
                EnsembleTrace trace = ensemble.trace(traceLoop);
                int key = trace.header().getInt(index_key);

                double x = geometry.xOf(key);
                double y = geometry.yOf(key);

                trace.header().putDouble(indexX, x);
                trace.header().putDouble(indexY, y);
            }
            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    // pass two integer trace headers through the grid conversion and write its J/K results
    public static boolean fillInlineCrossline(Ensemble ensemble)
    {
        ContextRegistry.snapshot();

        try
        {
            RefractionModel context = RefractionModel.current();

            if (ensemble == null)
                return false;

            EnsembleHeaderDictionary dict = ensemble.dictionary();
            if (!dict.containsEntry(stringTable[29], stringTable[4]))
                return false;
            dict = ensemble.dictionary();
            if (!dict.containsEntry(stringTable[29], stringTable[20]))
                return false;

            // add the output entries
            EnsembleHeaderDictionary headerDictionary = ensemble.dictionary();
            headerDictionary.addEntry(stringTable[29],
                    stringTable[11], DataType.Double);

            headerDictionary = ensemble.dictionary();
            headerDictionary.addEntry(stringTable[29],
                    stringTable[27], DataType.Double);

            headerDictionary = ensemble.dictionary();
            int index_outputInline = headerDictionary.addEntry(
                    stringTable[29], stringTable[3],
                    DataType.Double);

            headerDictionary = ensemble.dictionary();
            int index_outputCrossline = headerDictionary.addEntry(
                    stringTable[29], stringTable[7],
                    DataType.Double);

            // locate the inputs of the conversion
            headerDictionary = ensemble.dictionary();
            int index_firstInput = headerDictionary.getEntryIndex(stringTable[29],
                    stringTable[2]);

            headerDictionary = ensemble.dictionary();
            int index_secondInput = headerDictionary.getEntryIndex(stringTable[29],
                    stringTable[23]);

            Grid3D_Conversion conversion = context.gridConversion();

            for (int traceLoop = 0; traceLoop < ensemble.traceCount(); traceLoop++)
            {
                EnsembleTrace trace = ensemble.trace(traceLoop);

                int firstInput = trace.header().getInt(index_firstInput);
                int secondInput = trace.header().getInt(index_secondInput);

                conversion.setInlineCrossline(firstInput, secondInput);

                double inline = conversion.J;
                double crossline = conversion.K;

                trace.header().putDouble(index_outputInline, inline);
                trace.header().putDouble(index_outputCrossline, crossline);

            }
            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    // write midpoints from the source/receiver coordinates
    public static boolean fillMidpoints(Ensemble ensemble)
    {
        ContextRegistry.snapshot();

        try
        {
            RefractionModel context = RefractionModel.current();

            if (ensemble == null)
                return false;

            EnsembleHeaderDictionary dict = ensemble.dictionary();
            if (!dict.containsEntry(stringTable[18], stringTable[5]))
                return false;
            dict = ensemble.dictionary();
            if (!dict.containsEntry(stringTable[0], stringTable[25]))
                return false;
            dict = ensemble.dictionary();
            if (!dict.containsEntry(stringTable[24], stringTable[6]))
                return false;
            dict = ensemble.dictionary();
            if (!dict.containsEntry(stringTable[13], stringTable[14]))
                return false;

            // add the output entries
            EnsembleHeaderDictionary headerDictionary = ensemble.dictionary();
            int index_outputMidpointX = headerDictionary.addEntry(stringTable[28],
                    stringTable[26], DataType.Double);

            headerDictionary = ensemble.dictionary();
            int index_outputMidpointY = headerDictionary.addEntry(stringTable[29],
                    stringTable[22], DataType.Double);

            // locate input source and receiver coordinates
            headerDictionary = ensemble.dictionary();
            int index_sourceX = headerDictionary.getEntryIndex(stringTable[0],
                    stringTable[6]);

            headerDictionary = ensemble.dictionary();
            int index_sourceY = headerDictionary.getEntryIndex(stringTable[0],
                    stringTable[14]);

            headerDictionary = ensemble.dictionary();
            int index_receiverX = headerDictionary.getEntryIndex(stringTable[13],
                    stringTable[6]);

            headerDictionary = ensemble.dictionary();
            int index_receiverY = headerDictionary.getEntryIndex(stringTable[13],
                    stringTable[14]);

            context.gridConversion();

            for (int traceLoop = 0; traceLoop < ensemble.traceCount(); traceLoop++)
            {
                EnsembleTrace trace = ensemble.trace(traceLoop);

                double sourceX = trace.header().getDouble(index_sourceX);
                double sourceY = trace.header().getDouble(index_sourceY);
                double receiverX = trace.header().getDouble(index_receiverX);
                double receiverY = trace.header().getDouble(index_receiverY);

                double midpointX = 0.5d * (sourceX + receiverX);
                double midpointY = 0.5d * (sourceY + receiverY);

                trace.header().putDouble(index_outputMidpointX, midpointX);
                trace.header().putDouble(index_outputMidpointY, midpointY);

            }
            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    // optionally copy the shot and receiver values of each trace from the station
    // tables, then write the signed product of both values and set the trace
    // polarity from its sign (the sign flips when the flag header is set)
    public static void updatePolarity(Ensemble ensemble, boolean fromTables) throws Exception
    {
        ContextRegistry.snapshot();
        try
        {
            RefractionModel context = RefractionModel.current();

            if (!context.usesStationTables())
                return;

            if (ensemble == null)
                return;

            EnsembleHeaderDictionary dict = ensemble.dictionary();
            if (!dict.containsEntry(stringTable[0], stringTable[9]))
                return;
            dict = ensemble.dictionary();
            if (!dict.containsEntry(stringTable[13], stringTable[21]))
                return;

            // locate the shot and receiver values
            int index_shotValue = ensemble.dictionary().getEntryIndex(
                    stringTable[0], stringTable[21]);
            int index_receiverValue = ensemble.dictionary().getEntryIndex(
                    stringTable[13], stringTable[21]);

            // optional sign flag; stays negative when the entry is missing
            int index_flag = -9999;
            if (ensemble.dictionary().containsEntry(stringTable[29], stringTable[10]))
                index_flag = ensemble.dictionary().getEntryIndex(stringTable[29], stringTable[19]);

            int index_product = ensemble.dictionary().addEntry(stringTable[29],
                    stringTable[21], DataType.Float);

            // load the values from the shot/receiver tables
            if (fromTables)
            {
                Table_Abstract tableShot = context.shotTable();
                HashMap_Integer indexMapShot = context.shotIndexMap();
                int index_shotKey = ensemble.dictionary().getEntryIndex(stringTable[0],
                        stringTable[8]);
                int column_shotValue = tableShot.column_indexOfColumn(stringTable[21]);

                Table_Abstract tableReceiver = context.receiverTable();
                HashMap_Integer indexMapReceiver = context.receiverIndexMap();
                int index_receiverKey = ensemble.dictionary().getEntryIndex(stringTable[13],
                        stringTable[15]);
                int column_receiverValue = tableReceiver.column_indexOfColumn(stringTable[21]);

                for (int traceLoop = 0; traceLoop < ensemble.traceCount(); traceLoop++)
                {
                    EnsembleTrace trace = ensemble.trace(traceLoop);

                    int shotKey = trace.header().getInt(index_shotKey);
                    int receiverKey = trace.header().getInt(index_receiverKey);

                    boolean matchShot = indexMapShot.containsKey(shotKey);

                    if ((matchShot) && (indexMapReceiver.containsKey(receiverKey)))
                    {
                        int rowS = indexMapShot.get(shotKey);
                        int rowR = indexMapReceiver.get(receiverKey);

                        double valueShot = tableShot.getDouble(rowS, column_shotValue);
                        trace.header().putDouble(index_shotValue, valueShot);

                        double valueReceiver = tableReceiver.getDouble(rowR, column_receiverValue);
                        trace.header().putDouble(index_receiverValue, valueReceiver);
                    }
                }
            }

            // compute the signed product
            for (int traceLoop = 0; traceLoop < ensemble.traceCount(); traceLoop++)
            {
                EnsembleTrace trace = ensemble.trace(traceLoop);

                // flip the sign when the flag header is set
                int p = 1;
                if (index_flag >= 0)
                {
                    boolean flagged = Tools_Ensemble.getFlag(trace, index_flag, 1);
                    if (flagged)
                        p = -1;
                }

                int currentShotValue = trace.header().getInt(index_shotValue);
                int currentReceiverValue = trace.header().getInt(index_receiverValue);

                int product = currentShotValue * currentReceiverValue * p;

                // the sign of the product sets the trace polarity
                if (product > 0)
                    trace.data().setPolarity(1);
                else
                    trace.data().setPolarity(-1);

                trace.header().putDouble(index_product, product);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // --- package stringTable ---
    private static final String[] stringTable;

    // decode the packed string table, stored in two parts
    static
    {
        String[] table = new String[30];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        int chunkLength = '\u0004';
        int position = -1;
        int base = 96;
        boolean secondPart = false;
        while (true)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int key;
                switch (index % 7)
                {
                    case 0:
                        key = 124;
                        break;
                    case 1:
                        key = 88;
                        break;
                    case 2:
                        key = 43;
                        break;
                    case 3:
                        key = 113;
                        break;
                    case 4:
                        key = 35;
                        break;
                    case 5:
                        key = 70;
                        break;
                    default:
                        key = 14;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (base ^ key));
            }
            table[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart)
                break;
            // first part done: continue with the second packed string
            secondPart = true;
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0005';
            position = -1;
            base = 42;
        }
        stringTable = table;
    }

}
