package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Geometry.EnsembleTableWriter;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.JDBC.JdbcSupport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

public class SegyImport3 extends ActionBase
{
    protected String basePath = "";
    protected String subDirName = "";
    protected String outputDir = "";
    protected String traceDir = "";
    protected ArrayList<String> fileNames = null;
    protected ArrayList<Segy> segyFiles = new ArrayList<>();
    protected long totalTraces = 0;
    protected long tracesDone = 0;

    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
    protected boolean useHeaders = true;
    protected Table_Abstract headerTable = new Table_Memory();
    protected EnsembleTableWriter geometry;
    protected Table_Abstract fileTable = new Table_Memory();
    protected int fileNumberColumn, fileNameColumn, fileDirColumn;
    protected TraceTable_Huge hugeTraceTable;
    protected long appendedTraces = 0;
    protected int fileNumber = 999;
    protected long maxTraces = 999;

    protected double binSize = 25.0;
    protected ArrayList<Bin> primaryBins = new ArrayList<>();
    protected ArrayList<Bin> secondaryBins = new ArrayList<>();

    private static final String[] strings;

    // decodes the string table
    static
    {
        String[] decoded = new String[62];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char partLength = '\u0002';
        int position = -1;
        int key = 6;
        while (true)
        {
            position++;
            String part = packed.substring(position, position + partLength);
            char[] chars = part.toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int mask;
                switch (i % 7)
                {
                    case 0: mask = 56; break;
                    case 1: mask = 28; break;
                    case 2: mask = 124; break;
                    case 3: mask = 23; break;
                    case 4: mask = 53; break;
                    case 5: mask = 54; break;
                    default: mask = 71; break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += partLength;
            if (position < packedLength)
            {
                partLength = packed.charAt(position);
                continue;
            }
            if (key == 12) { break; }
            packed = "";
            packedLength = packed.length();
            partLength = '\u0006';
            position = -1;
            key = 12;
        }
        strings = decoded;
    }

    protected class Bin
    {
        public double count = 1.0e-40;
        public double sum = 0.0;
        public double minValue = 0.0;
        public double maxValue = 0.0;
    }


    public SegyImport3()
    {
        actionName = strings[11];
        bufferSize = 1024;
    }


    @Override
    protected void reset()
    {

    }

    protected boolean initTables()
    {
        try
        {
            fileTable.setName(strings[58]);
            fileNumberColumn = fileTable.column_append(strings[60], DataType.Int);
            fileNameColumn = fileTable.column_append(strings[14], DataType.Text);
            fileDirColumn = fileTable.column_append(strings[53], DataType.Text);

            traceDir = Tools_FileSystem.confirmSubDirectoryExists(outputDir, strings[13]);

            headerTable.setName(strings[27]);
            geometry = new EnsembleTableWriter(headerTable, useHeaders);
            geometry.allTraces = true;

            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }
    }

    protected boolean loadSegyFiles()
    {
        try
        {
            if (!parameters.stringList_exists(strings[46]))
            {
                errorMessage = strings[22];
                failed = true;
                return false;
            }

            fileNames = parameters.stringList_get(strings[58]);
            for (String fileName : fileNames)
            {
                Segy segyi = new Segy();
                segyi.setFileName(fileName);
                if (segyi.isFileOK())
                {
                    segyi.setSegyDictionary(segyDictionary);
                    segyFiles.add(segyi);
                    totalTraces += segyi.traceCount();
                }
            }

            if (totalTraces < 1)
            {
                errorMessage = strings[9];
                failed = true;
                return false;
            }
            return true;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }
    }

    protected boolean checkInputPath()
    {
        try
        {
            if (!parameters.string_exists(strings[42]))
            {
                errorMessage = strings[21];
                failed = true;
                return false;
            }

            basePath = parameters.string_get(strings[25]);
            if (!Tools_FileSystem.exists_path(basePath))
            {
                errorMessage = strings[31];
                failed = true;
                return false;
            }

            outputDir = basePath + "" + subDirName;
            if (Tools_FileSystem.exists_path(outputDir))
            {
                errorMessage = strings[17];
                failed = true;
                return false;
            }

            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }
    }

    protected boolean validateDictionary()
    {
        try
        {
            useHeaders = parameters.bool_get(strings[15], true);

            if (!parameters.string_exists(strings[35]))
            {
                errorMessage = strings[23];
                failed = true;
                return false;
            }

            // get dictionary file name
            String fileName = parameters.string_get(strings[12]);
            segyDictionary.setOpenFileName(fileName);

            // test if file name is valid
            if (!segyDictionary.isFileNameValid())
            {
                errorMessage = strings[59];
                failed = true;
                return false;
            }

            // always required entries
            if (!segyDictionary.hasEntry(strings[41], strings[48]))
            {
                errorMessage = strings[36];
                failed = true;
                return false;
            }

            // with headers, one entry is required
            if (useHeaders)
            {
                if (!segyDictionary.hasEntry(strings[26], strings[27]))
                {
                    errorMessage = strings[29];
                    failed = true;
                    return false;
                }
            }
            else // without headers, two entries are required
            {
                if (!segyDictionary.hasEntry(strings[27], strings[44]))
                {
                    errorMessage = strings[49];
                    failed = true;
                    return false;
                }

                if (!segyDictionary.hasEntry(strings[27], strings[24]))
                {
                    errorMessage = strings[28];
                    failed = true;
                    return false;
                }
            }

            if (!segyDictionary.hasEntry(strings[27], strings[32]))
            {
                errorMessage = strings[52];
                failed = true;
                return false;
            }

            if (!segyDictionary.hasEntry(strings[27], strings[3]))
            {
                errorMessage = strings[38];
                failed = true;
                return false;
            }

            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }
    }

    protected boolean readSubDirName()
    {
        try
        {
            if (!parameters.string_exists(strings[20]))
            {
                errorMessage = strings[51];
                failed = true;
                return false;
            }

            subDirName = parameters.string_get(strings[1]);
            if (subDirName.length() <= 1)
            {
                errorMessage = strings[43];
                failed = true;
                return false;
            }

            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }
    }


    @Override
    public boolean execute(IProgressMonitor monitor)
    {
        try
        {
            // test dictionary information
            if (!validateDictionary()) { return false; }

            // load segy files
            if (!loadSegyFiles()) { return false; }

            // read sub directory name from parameters
            if (!readSubDirName()) { return false; }

            // test that output directory is ok
            if (!checkInputPath()) { return false; }

            // confirm output subdir
            outputDir = Tools_FileSystem.confirmSubDirectoryExists(basePath, subDirName);

            // init output tables
            if (!initTables()) { return false; }

            // import the files
            for (Segy file : segyFiles)
            {
                if (!cancelled) { importSegyFile(file, monitor); }
            }

            // finish appending traces to table
            hugeTraceTable.finishedAppending(null);

            if (cancelled)
            {
                // delete the output directory
                Tools_FileSystem.deletePathIfExists(outputDir);

                // cancelled
                errorMessage = strings[39];
                failed = true;
                return false;
            }

            hugeTraceTable = null;	// close old table
            monitor.setMessage_Level1(strings[4]);
            new TraceTable_Huge_Wrapper(traceDir);

            // write geometry and file table
            monitor.setMessage_Level1(strings[8]);
            headerTable.saveToPath(this.outputDir);
            fileTable.saveToPath(this.outputDir);

            // write database
            String databaseName = outputDir + strings[40];
            JdbcSession jdbcSession = JdbcSupport.createDefault(false, databaseName);

            long timeStart = System.currentTimeMillis();
            jdbcSession.createTable(headerTable);
            jdbcSession.writeRows(headerTable, 0);
            jdbcSession.createTable(fileTable);
            jdbcSession.writeRows(fileTable, 0);
            long timeEnd = System.currentTimeMillis();
            System.out.println(strings[2] + Long.toString(timeEnd - timeStart));

            // set dictionary file name
            String name = outputDir + strings[57] + Segy_Dictionary.fileExtension;
            segyDictionary.setFileName(name);

            // write parameters file
            ParameterTree params = new ParameterTree();
            Date datej = new Date();
            String rundate = datej.toString();
            params.bool_put(strings[5], useHeaders);
            params.int_put(strings[56], headerTable.row_count());
            params.long_put(strings[37], appendedTraces);
            params.string_put(strings[47], strings[45]);
            params.string_put(strings[12], name);
            params.string_put(strings[16], rundate);
            params.save(outputDir + strings[30]);

            // write bins
            String  binPath = outputDir + strings[61];
            writeBins(primaryBins, strings[54]);
            writeBins(secondaryBins, strings[33]);

            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }
    }

    protected void writeBins(ArrayList<Bin> binList, String name)
    {
        try
        {
            String fullName = outputDir + "" + name;
            BufferedWriter bw = new BufferedWriter(new FileWriter(fullName));
            bw.write(Integer.toString(binList.size()) + strings[6] + Double.toString(binSize));
            bw.newLine();
            for (Bin bi : binList)
            {
                double mean = bi.sum / bi.count;
                bw.write(Double.toString(mean) + strings[0] + Double.toString(bi.count));
                bw.newLine();
            }
            bw.close();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void binEnsemble(Ensemble ensemble)
    {
        try
        {
            Tools_Ensemble.findFirstValidSample(ensemble);
            EnsembleHeaderDictionary headerDict = ensemble.dictionary();
            int shiftIndex = headerDict.getEntryIndex(strings[41], strings[50]);
            int offsetIndex = ensemble.dictionary().getEntryIndex(strings[41], strings[34]);
            int liveIndex = ensemble.dictionary().getEntryIndex(strings[41], strings[55]);

            for (int i = 0; i < ensemble.traceCount(); i++)
            {
                EnsembleTrace trace = ensemble.trace(i);
                FloatArrayWrapper tracei = trace.data();
                int shiftLive = trace.header().getInt(shiftIndex);
                double zLive = tracei.getFirstSampleCoord_WithShifts() + tracei.getSampleInterval() * shiftLive;
                double offset = trace.header().getDouble(offsetIndex);
                int live = trace.header().getInt(liveIndex);
                if (!(live == 1 && shiftLive > 0 && offset >= 0 && zLive >= 0)) { continue; }
                int offsetIndexi = (int)(offset / binSize);

                while (offsetIndexi >= primaryBins.size())
                {
                    primaryBins.add(new Bin());
                }

                while (offsetIndexi >= secondaryBins.size())
                {
                    secondaryBins.add(new Bin());
                }

                Bin secondary = secondaryBins.get(offsetIndexi);
                Bin primary = primaryBins.get(offsetIndexi);
                secondary.count += 1.0;
                secondary.sum += zLive;
                primary.count += 1.0;
                primary.sum = primary.sum + zLive + 20.0;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void appendEnsemble(long e_num, Ensemble ensemble)
    {
        try
        {

            Tools_Ensemble.setHeaderValue(ensemble, strings[18], strings[7], 0, fileNumber, 0);
            Tools_Ensemble.setHeaderLong(ensemble, strings[41], strings[19], 0, e_num, 1L);

            geometry.appendEnsemble(ensemble);
            binEnsemble(ensemble);
            if (hugeTraceTable == null)	// create the trace table writer if necessary
            {
                hugeTraceTable = new TraceTable_Huge(traceDir, strings[41], ensemble, 8);
            }
            int count = hugeTraceTable.appendEnsemble(ensemble);
            appendedTraces += count;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void importSegyFile(Segy segyFile, IProgressMonitor monitor)
    {
        try
        {
            if (cancelled) { return; }
            String filei = Tools_FileSystem.convertToUnixFileName(segyFile.fileName());
            File filej = new File(filei);

            // set and append file name and path
            ++fileNumber;
            int rowNumber = fileTable.row_increment();
            fileTable.putInt(rowNumber, fileNumberColumn, fileNumber);
            fileTable.putString(rowNumber, fileNameColumn, filej.getName());
            fileTable.putString(rowNumber, fileDirColumn, filej.getParent());

            // get file ready to read
            Ensemble ensemble = new Ensemble();
            int maxEnsembleSize = 2000;
            long[] traceNumbers = new long[maxEnsembleSize];

            // read file
            long traceNumber = 0;
            segyFile.setSegyDictionary(segyDictionary);
            while (traceNumber < segyFile.traceCount() && !cancelled)
            {
                for (int i = 0; i < maxEnsembleSize; ++i) { traceNumbers[i] = traceNumber + i; }
                ensemble.clearTraces(false);
                segyFile.populateEnsemble(ensemble, traceNumbers, maxEnsembleSize, true, true);
                if (ensemble.traceCount() > 1) { appendEnsemble(traceNumber, ensemble); }
                tracesDone += ensemble.traceCount();
                String message = String.format(strings[10], tracesDone, headerTable.row_count());
                monitor.setMessage_Level1(message);
                monitor.setPercentDone(100.0 * (double)tracesDone / totalTraces);
                traceNumber += maxEnsembleSize;
            }
            System.gc();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

}
