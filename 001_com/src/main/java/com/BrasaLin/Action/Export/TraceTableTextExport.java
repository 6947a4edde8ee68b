package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionModel2;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TraceTableTextExport extends ActionBase {

    private static int[] sharedFlags;
    private static final String[] STRINGS;

    static
    {
        String[] strings = new String[10];
        setSharedFlags(new int[5]);
        int count = decodeSegment("", '\u0004', 69, strings, 0);
        decodeSegment("", '\u0002', 108, strings, count);
        STRINGS = strings;
    }

    // Splits a packed literal into length-prefixed chunks and unmasks each chunk into the table.
    private static int decodeSegment(String packed, char firstLength, int key, String[] target, int count)
    {
        int length = packed.length();
        int chunkLength = firstLength;
        int pos = -1;
        while (true)
        {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++)
            {
                int mask;
                switch (k % 7)
                {
                    case 0:
                        mask = 49;
                        break;
                    case 1:
                        mask = 115;
                        break;
                    case 2:
                        mask = 120;
                        break;
                    case 3:
                        mask = 40;
                        break;
                    case 4:
                        mask = 103;
                        break;
                    case 5:
                        mask = 17;
                        break;
                    default:
                        mask = 27;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            target[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) return count;
            chunkLength = packed.charAt(pos);
        }
    }

    public TraceTableTextExport()
    {
        //set minimal default variables
        logsProgress = true;
        title = STRINGS[4];
        cancelable = false;
        bufferSize = 512;
    }

    @Override
    protected void reset()
    {//nothing to reset
    }

    public static void setSharedFlags(int[] flags)
    {
        sharedFlags = flags;
    }
    public static int[] getSharedFlags()
    {
        return sharedFlags;
    }

    /**
     * Executes this action.
     */
    @Override
    public boolean execute(IProgressMonitor monitor) {

        int[] flags = getSharedFlags();
        try
        {
            String fileName = parameters.string_get(STRINGS[0], STRINGS[5]);

            RefractionModel2 model = RefractionModel2.getInstance();
            ITraceTable traceTable = model.getData().traceTable();

            String path = model.projectPath();
            String xmlPath = Tools_FileSystem.confirmSubDirectoryExists(path, STRINGS[3]);
            String fileName_Xml = xmlPath + "" + fileName + STRINGS[2];

            monitor.setMessage_Level1(STRINGS[7]);
            BufferedWriter writer = new BufferedWriter(new FileWriter(fileName_Xml));

            //write column headers
            writeHeader:
            {
                for (int c = 0; c < traceTable.column_count(); c++)
                {
                    if (flags == null) break writeHeader;
                    try {
                        if (c >= 1)
                            writer.write("");
                    } catch (Exception ex) {
                        throw ex;
                    }
                    String name = traceTable.column_name(c);
                    if (traceTable.column_type(c) == DataType.Int)
                        name += STRINGS[8];
                    if (traceTable.column_type(c) == DataType.Float)
                        name += STRINGS[9];
                    if (traceTable.column_type(c) == DataType.Double)
                        name += STRINGS[1];
                    if (traceTable.column_type(c) == DataType.Long)
                        name += STRINGS[6];

                    writer.write(name);
                }
                writer.newLine();
            }

            //write rows
            for (long r = 0; r < traceTable.rowCount(); r++)
            {
                if (flags == null) return false;
                for (int c = 0; c < traceTable.column_count(); c++)
                {
                    try {
                        if (c >= 1)
                            writer.write("");
                    } catch (Exception ex) {
                        throw ex;
                    }

                    writer.write(traceTable.getString(r, c));
                }
                writer.newLine();

                if (r % 1000 == 0)
                {
                    double percentDone = 100.0 * r / (traceTable.rowCount() + 1);
                    monitor.setPercentDone(percentDone);
                }

            }

            writer.close();

            return true;//success
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            this.failed = true;
            return false;
        }

    }

}
