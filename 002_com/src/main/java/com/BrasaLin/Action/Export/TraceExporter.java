package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class TraceExporter extends ActionBase
{
    public String columnName = "";
    public String outputPath ="";

    protected String rowFormat = strings[21];
    protected String valueFormat = strings[29];


    protected String lineFormat = strings[7];
    protected String missingFormat = "";


    public TraceExporter()
    {
        m_cancel = true;
        title = strings[8];
        m_block = false;
        flags = 512;
    }

    protected BufferedWriter writeHeader()
    {
        BufferedWriter bw = null;
        try
        {
            Date date = new Date();
            String dateTime = date.toString();

            String project = strings[31];
            String projectName = String.format(project, columnName);

            bw = new BufferedWriter(new FileWriter(outputPath));


            bw.write(strings[25]);
            bw.newLine();
            bw.write(strings[17]);
            bw.newLine();
            bw.write(strings[1] + dateTime);
            bw.newLine();
            bw.write("");
            bw.newLine();
            bw.write(strings[3]);
            bw.newLine();
            bw.write(strings[13]);
            bw.newLine();
            bw.write("");
            bw.newLine();
            bw.write("");
            bw.newLine();
            bw.write(strings[12]);
            bw.newLine();
            bw.write(strings[15]);
            bw.newLine();
            bw.write(strings[24]);
            bw.newLine();
            bw.write("");
            bw.newLine();
            bw.write(strings[32]);
            bw.newLine();
            bw.write(projectName);
            bw.newLine();
            bw.write("");
            bw.newLine();
            bw.write(strings[10]);
            bw.newLine();
        } catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }

        return bw;
    }

    @Override
    public boolean execute(IProgressMonitor progressMonitor)
    {
        String mold = ShotExport.getStatus();
        String s5 = strings[18];
        try
        {
            RefractionSession session = RefractionSession.getInstance();
            if(! session.traceWrapper().traceTable().column_exists(strings[30]))
            {
                error = true;
                errorMessage = strings[23];
                return false;
            }
            if(! session.traceWrapper().traceTable().column_exists(columnName))
            {
                error = true;
                errorMessage = strings[16];
                return false;
            }

            int columnIndex = session.traceWrapper().traceTable().column_indexOfColumn(columnName);
            DataType dataType = session.traceWrapper().traceTable().column_type(columnIndex);
            boolean valueIsInt = dataType == DataType.Int || dataType == DataType.Short;
            ParameterTree param_tree = session.parameters();
            int startFF = param_tree.int_get(strings[14], -99999);
            int endFF = session.parameters().int_get(strings[27], -99999);
            if(startFF >= endFF)
            {
                error = true;
                errorMessage = strings[5];
                return false;
            }
            Table_Abstract t = session.database().query(strings[11], s5, 2000000);
            int colF = t.column_indexOfColumn(strings[9]);
            int colRP = t.column_indexOfColumn(strings[22]);

            int colSP = t.column_indexOfColumn(strings[28]);
            int colEnsIndex = t.column_indexOfColumn(strings[19]);
            Ensemble e = new Ensemble();
            BufferedWriter bw = writeHeader();
            int startRow = 0;
            for(int row = startRow; row < t.row_count(); ++row)
            {
                int rp = t.getInt(row, colRP);
                int F = t.getInt(row, colF);
                int sp = t.getInt(row, colSP);
                int ensIndex = t.getInt(row, colEnsIndex);
                e.clearTraces(false);
                session.traceWrapper().populateEnsemble(e, strings[20], ensIndex, ensIndex);
                HashMap_Integer checker = new HashMap_Integer();

                int traceNumberIndex = e.dictionary().getEntryIndex(strings[4], strings[0]);
                int valueIndex = e.dictionary().getEntryIndex(strings[6], columnName);
                int k = -9999;
                boolean hasFlagEntry = e.dictionary().containsEntry(strings[6], strings[26]);
                // Without a status the export stops here and reports whether the entry exists.
                if(mold == null)
                {
                    return hasFlagEntry;
                }
                if(hasFlagEntry)
                {
                    k = e.dictionary().getEntryIndex(strings[6], strings[2]);
                }
                bw.write(String.format(rowFormat, rp, F));
                bw.newLine();

                for(int sp1 = 0 ; sp1 < e.traceCount(); sp1++)
                {
                    int traceNumber = e.trace(sp1).header().getInt(traceNumberIndex);
                    checker.put(traceNumber, sp1);
                }
                boolean b;
                for(int sp1 = startFF ; sp1 <= endFF; sp1++)
                {
                    b = false;
                    if(checker.containsKey(sp1))
                    {
                        boolean isDead = false;
                        int index = checker.get(sp1);
                        EnsembleTrace trace = e.trace(index);
                        if(k >= 0)
                        {
                            isDead = trace.header().getBool(k);
                        }
                        if(! isDead)
                        {
                            int df = e.trace(index).header().getInt(valueIndex);
                            if(df > -9998)
                            {
                                bw.write(String.format(this.valueFormat, Integer.toString(df)));
                                bw.newLine();
                                b = true;
                            }
                        }
                    }

                    if(! b)
                    {
                        bw.write(String.format(this.missingFormat));
                        bw.newLine();
                    }
                }
                progressMonitor.setPercentDone(100 * (double) row / t.row_count());
            }
            bw.close();
            return true;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            error = true;
        }
        return false;
    }

    @Override
    protected void reset() {}


    private static final String[] strings;

    // Decodes the packed string table.
    static
    {
        String[] decoded = new String[33];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0007';
        int position = -1;
        int key = 123;
        boolean secondPart = false;
        while (true)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int mask;
                switch (i % 7)
                {
                    case 0:
                        mask = 55;
                        break;
                    case 1:
                        mask = 103;
                        break;
                    case 2:
                        mask = 98;
                        break;
                    case 3:
                        mask = 111;
                        break;
                    case 4:
                        mask = 121;
                        break;
                    case 5:
                        mask = 67;
                        break;
                    default:
                        mask = 112;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart)
            {
                break;
            }
            packed = "";
            packedLength = ""
                    .length();
            chunkLength = '\u000b';
            position = -1;
            key = 121;
            secondPart = true;
        }
        strings = decoded;
    }
}
