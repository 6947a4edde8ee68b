package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedReader;
import java.io.FileReader;

public class TraceValueImport extends ActionBase
{
    public double offset = 0;
    protected Ensemble ensemble;
    protected int shotIndex;
    protected int channelIndex;
    protected Table_Abstract shotTable;
    protected int inlineColumn;
    protected int crosslineColumn;
    protected int ensembleColumn;
    protected ITraceTable traceTable;
    protected int valueColumn;

    public TraceValueImport()
    {
        super();
        columnName = strings[2];
        filePath = "";
        offset = 0;
        enabled = true;
        displayName = strings[10];
        needsSelection = false;
        category = 512;
    }

    public String columnName;
    public String filePath;

    protected void findEnsemble(int crossline, int inline) throws Exception
    {
        try
        {
            ensemble = null;
            var context = RefractionProject.getInstance();
            for (int row = 0; row < shotTable.row_count(); row++)
            {
                int inlineValue = shotTable.getInt(row, inlineColumn);
                int crosslineValue = shotTable.getInt(row, crosslineColumn);
                if (inlineValue == inline && crosslineValue == crossline)
                {
                    int shotBuiltNumber = shotTable.getInt(row, ensembleColumn);
                    ensemble = new Ensemble();
                    context.ensemble_Shot(ensemble, shotBuiltNumber, false);
                    shotIndex = ensemble.dictionary().getEntryIndex(strings[1], strings[9]);
                    channelIndex = ensemble.dictionary().getEntryIndex(strings[3], strings[7]);
                    return;
                }
            }

        } catch (Exception err)
        {
            ExceptionMonitor.add(err);
            throw err;
        }
    }

    protected void storeTraceValue(int traceNumber, float traceValue) throws Exception
    {
        try
        {
            if (ensemble == null)
                return;

            traceValue += (float) offset;

            for (int t = 0; t < ensemble.traceCount(); t++)
            {
                var traceNumberAsInt = ensemble.trace(t).header().getInt(shotIndex);
                if (traceNumberAsInt == traceNumber)
                {
                    var rowNumber = ensemble.trace(t).header().getInt(channelIndex);
                    traceTable.putFloat(rowNumber, valueColumn, traceValue);
                    return;
                }
            }
        } catch (Exception err)
        {
            ExceptionMonitor.add(err);
            throw err;
        }
    }

    @Override
    protected void reset()
    {

    }

    private static final String[] strings;

    // decode the packed string constants
    static
    {
        String[] constants = new String[11];
        int count = 0;
        String master = "";
        int masterLength = "".length();
        char pieceLength = '\u0004';
        int position = -1;
        decode:
        while (true)
        {
            int seed = 25;
            position++;
            String piece = master.substring(position, position + pieceLength);
            int stage = -1;
            while (true)
            {
                char[] chars = piece.toCharArray();
                for (int index = 0; index < chars.length; index++)
                {
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 54;
                            break;
                        case 1:
                            mask = 84;
                            break;
                        case 2:
                            mask = 37;
                            break;
                        case 3:
                            mask = 22;
                            break;
                        case 4:
                            mask = 111;
                            break;
                        case 5:
                            mask = 25;
                            break;
                        default:
                            mask = 37;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                }
                constants[count++] = new String(chars).intern();
                position += pieceLength;
                if (position < masterLength)
                {
                    pieceLength = master.charAt(position);
                    if (stage != 0)
                        continue decode;
                }
                else if (stage == 0)
                {
                    break decode;
                }
                else
                {
                    master = "";
                    masterLength = "".length();
                    pieceLength = '\u0007';
                    position = -1;
                }
                seed = 54;
                position++;
                piece = master.substring(position, position + pieceLength);
                stage = 0;
            }
        }
        strings = constants;
    }

    @Override
    public boolean execute(IProgressMonitor monitor)
    {
        try
        {
            if (!Tools_FileSystem.exists_file(filePath))
                return false;

            var context = RefractionProject.getInstance();

            // get the shot table columns and the trace table
            shotTable = context.shotTable();
            inlineColumn = shotTable.column_indexOfColumn(strings[0]);
            crosslineColumn = shotTable.column_indexOfColumn(strings[5]);
            ensembleColumn = shotTable.column_indexOfColumn(strings[6]);
            traceTable = context.traceManager().traceTable();

            //  create trace table column
            valueColumn = traceTable.column_append(columnName, DataType.Float);

            // initialize trace table column with no values
            monitor.setMessage_Level1(strings[4]);
            for (long row = 0; row < traceTable.rowCount(); row++)
            {
                traceTable.putFloat(row, valueColumn, -9999);
                if (row % 10000 == 0)
                    monitor.setPercentDone(100.0 * row / traceTable.rowCount());
            }

            // populate column from the input file
            monitor.setPercentDone(0.0);
            monitor.setMessage_Level1(strings[8]);

            // open the input file and fill in the values
            var reader = new BufferedReader(new FileReader(filePath));
            var line = reader.readLine();
            int ensembleTraceNumber = 1;
            int inlineNumber = -9999;
            int crosslineNumber = -9999;
            while (line != null)
            {
                if (cancelRequested)
                    break;
                if (line.startsWith(""))
                {
                    line = reader.readLine();
                    continue;
                }

                var parts = Tools_Strings.tokenizer(line);
                if (parts.size() < 1)
                {
                    line = reader.readLine();
                    continue;
                }

                if (parts.get(0).equalsIgnoreCase(""))
                {
                    if (parts.size() == 2)
                    {
                        var traceValue = Float.parseFloat(parts.get(1));
                        storeTraceValue(ensembleTraceNumber, traceValue);
                    }
                    ensembleTraceNumber++;
                }

                if (parts.size() == 3)
                {
                    if (parts.get(0).equalsIgnoreCase(""))
                    {
                        ensembleTraceNumber = 1;
                        var crossline = Integer.parseInt(parts.get(1));
                        var inline = Integer.parseInt(parts.get(2));
                        findEnsemble(crossline, inline);
                    }
                }
                line = reader.readLine();
            }
            reader.close();
            traceTable.saveCurrentSection();
            return true;

        } catch (Exception err)
        {
            ExceptionMonitor.add(err);
            errorMessage = err.getMessage();
            hasError = true;
            return false;
        }
    }
}
