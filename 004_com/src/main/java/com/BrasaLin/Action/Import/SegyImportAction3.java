package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Geometry.GeometryBuilder;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcDataBridge;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Date;

public class SegyImportAction3 extends AbstractAction
{

    protected String sourceDirectory = "";
    protected String outputSuffix = "";
    protected String outputDirectory = "";
    protected String dataDirectory = "";

    protected String byteOrder = strings[18];
    protected boolean postStack = true;
    protected String inputFileName;
    protected Segy segy = new Segy();
    protected long totalTraces = 0;
    protected long tracesProcessed = 0;

    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
    protected GeometryBuilder geometry = new GeometryBuilder();
    protected long tracesWritten = 0;

    protected String tableDirectory;
    protected String databasePath;
    protected DatabaseConnection databaseWriter;
    protected Table_Abstract headerTable;
    protected long nextTraceNumber = 1;

    public SegyImportAction3()
    {
        this.name = strings[15];
        this.limit = 1024;
    }

    @Override
    protected void onReadComplete()
    {
    }

    protected boolean createOutputDirectory()
    {
        try
        {
            dataDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, strings[38]);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            failureReason = ex.getMessage();
            this.failed = true;
            return false;
        }
        return true;
    }

    protected boolean loadInputFile()
    {
        try
        {
            String keyword = strings[43];
            if (!this.parameters.string_exists(keyword))
            {
                failureReason = strings[49];
                this.failed = true;
                return false;
            }
            keyword = strings[5];
            inputFileName = this.parameters.string_get(keyword);
            segy.setFileName(inputFileName);
            if (!segy.isFileOK())
            {
                failureReason = strings[11];
                this.failed = true;
                return false;
            }
            totalTraces = segy.traceCount();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            failureReason = ex.getMessage();
            this.failed = true;
            return false;
        }
        return true;
    }

    protected boolean prepareOutputPaths()
    {
        try
        {

            String keyword = strings[51];
            if (!this.parameters.string_exists(keyword))
            {
                failureReason = strings[31];
                this.failed = true;
                return false;
            }
            keyword = strings[47];
            sourceDirectory = this.parameters.string_get(keyword);
            if (!Tools_FileSystem.exists_path(sourceDirectory))
            {
                failureReason = strings[21];
                this.failed = true;
                return false;
            }
            // Build the output directory path from the source directory and the output suffix.
            outputDirectory = sourceDirectory + "" + outputSuffix;

            // it should not already exist.
            if (Tools_FileSystem.exists_path(outputDirectory))
            // Segy directory already exists
            {
                failureReason = strings[3];
                this.failed = true;
                return false;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            failureReason = ex.getMessage();
            this.failed = true;
            return false;
        }
        return true;
    }

    protected boolean validateInputParameters()
    {
        try
        {
            String keyword = strings[26];
            if (!this.parameters.string_exists(keyword))
            {
                failureReason = strings[45];
                this.failed = true;
                return false;
            }
            keyword = strings[35];
            byteOrder = this.parameters.string_get(keyword);
            postStack = (byteOrder.equalsIgnoreCase(strings[16]));

            keyword = strings[22];
            if (!this.parameters.string_exists(keyword))
            {
                failureReason = strings[41];
                this.failed = true;
                return false;
            }
            keyword = strings[34];
            String dictionaryPath = this.parameters.string_get(keyword);
            segyDictionary.setOpenFileName(dictionaryPath);
            if (!segyDictionary.isFileNameValid())
            {
                failureReason = strings[28];
                this.failed = true;
                return false;
            }

            if (!segyDictionary.isValidPostStack(postStack))
            {
                failureReason = strings[10];
                this.failed = true;
                return false;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            failureReason = ex.getMessage();
            this.failed = true;
            return false;
        }
        return true;
    }

    protected boolean readOutputSuffix()
    {
        try
        {
            String keyword = strings[36];
            if (!this.parameters.string_exists(keyword))
            {
                failureReason = strings[7];
                this.failed = true;
                return false;
            }
            keyword = strings[32];
            outputSuffix = this.parameters.string_get(keyword);
            if (!(outputSuffix.length() > 1))
            {
                failureReason = strings[46];
                this.failed = true;
                return false;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            failureReason = ex.getMessage();
            this.failed = true;
            return false;
        }
        return true;
    }

    @Override
    public boolean runAction(IProgressMonitor progress)
    {
        try
        {
            if (!validateInputParameters())
                return false;

            // First check if input parameters are valid.
            if (!loadInputFile())
                return false;

            if (!readOutputSuffix())
                return false;

            if (!prepareOutputPaths())
                return false;

            outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(sourceDirectory, outputSuffix);
            if (!createOutputDirectory())
                return false;

            // Populate the trace header and save the trace data.
            try
            {
                geometry.allocate(totalTraces);
                processSegy(segy, progress);

                if (postStack)
                    geometry.finish();
            }
            catch (Exception e)
            {
                throw e;
            }
            if (paused)
            {
                Tools_FileSystem.deletePathIfExists(outputDirectory);
                this.failureReason = strings[42];
                this.failed = true;
                return false;
            }

            progress.setMessage_Level1(strings[8]);
            if (postStack)
            {
                String geometryPath = outputDirectory + "" + strings[27];
                geometry.save(geometryPath);
            }

            String dictionaryPath = outputDirectory + "" + strings[6] + Segy_Dictionary.EXTENSION;
            segyDictionary.setFileName(dictionaryPath);

            ParameterTree parameters = new ParameterTree();
            Date date = new Date();
            String dateString = date.toString();

            parameters.long_put(strings[40], tracesWritten);

            parameters.string_put(strings[0], strings[5]);
            parameters.string_put(strings[34], dictionaryPath);
            parameters.string_put(strings[12], dateString);
            parameters.string_put(strings[35], byteOrder);
            parameters.string_put(strings[5], inputFileName);
            parameters.int_put(strings[44], segy.samplesPerTrace());
            parameters.double_put(strings[19], segy.sampleInterval());

            String treePath = outputDirectory + "" + strings[4];
            parameters.save(treePath);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            this.failureReason = ex.getMessage();
            this.failed = true;
            return false;
        }
        return true;
    }

    protected void writeEnsemble(long position, Ensemble ensemble)
    {
        String flag = AccessFlags.current.value();
        try
        {
            Tools_Ensemble.setHeaderLong(ensemble, strings[13], strings[30], 0, position, 1L);
            Tools_Ensemble.setHeaderLong(ensemble, strings[13], strings[14], 0, nextTraceNumber, 1L);

            nextTraceNumber += ensemble.traceCount();

            if (databaseWriter == null)
            {
                headerTable = Tools_Ensemble.createEmptyTable(ensemble, strings[13]);
                tableDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, strings[17]);
                databasePath = tableDirectory + "" + strings[50];
                databaseWriter = JdbcDataBridge.createConfiguredAccessor(false, databasePath);
                databaseWriter.createTable(headerTable);
                if (postStack)
                {
                    databaseWriter.createIndex(strings[13], strings[1]);
                    databaseWriter.createIndex(strings[13], strings[2]);
                }
                if (!postStack || flag != null)
                {
                    databaseWriter.createIndex(strings[13], strings[33]);
                }
            }

            headerTable.populateFromEnsemble(ensemble);
            databaseWriter.insertRows(headerTable, 0);

            if (postStack)
            {
                EnsembleHeaderDictionary dictionary = ensemble.dictionary();
                int offIdx = dictionary.getEntryIndex(strings[13], strings[29]);
                int beaIdx = ensemble.dictionary().getEntryIndex(strings[13], strings[9]);
                int cdpidx = ensemble.dictionary().getEntryIndex(strings[13], strings[48]);
                int cndidx = ensemble.dictionary().getEntryIndex(strings[13], strings[39]);

                for (int m = 0; m < ensemble.traceCount(); ++m)
                {
                    Column_Abstract header = ensemble.trace(m).header();
                    double azimuth = header.getDouble(offIdx);
                    double offset = header.getDouble(beaIdx);
                    int cdp = header.getInt(cdpidx);
                    int cdpOffset = header.getInt(cndidx);
                    try
                    {
                        geometry.addTrace(cdp, cdpOffset, azimuth, offset);
                    }
                    catch (Exception e)
                    {
                        throw e;
                    }
                    if (flag != null)
                    {
                        return;
                    }

                    if (flag != null)
                    {
                        break;
                    }
                }
            }
            tracesWritten += ensemble.traceCount();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // This routine does not set a limit on the number of traces.
    protected void processSegy(Segy segyFile, IProgressMonitor progress)
    {
        String flag = AccessFlags.current.value();
        try
        {
            if (paused)
            {
                return;
            }

            segy.setSegyDictionary(segyDictionary);

            int maxEnsSize = 2000;
            Ensemble ensemble = new Ensemble();
            segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
            ensemble.dictionary().addEntry(strings[23], strings[37], DataType.Int);
            long traceNumbers[] = new long[maxEnsSize];

            int bytesPerTrace = segyFile.bytesPerTrace();
            int bufferSize = bytesPerTrace * maxEnsSize;
            ByteBuffer buffer = ByteBuffer_Shared.buffer(0, bufferSize);
            buffer.order(segyFile.binaryHeader().byteOrder);
            int traceNumber = 0;

            RandomAccessFile rawFile = new RandomAccessFile(segyFile.fileName(), "");
            while ((traceNumber < segyFile.traceCount()) && !paused)
            {

                for (int m = 0; m < maxEnsSize; ++m)
                {
                    traceNumbers[m] = m + traceNumber;
                    if (flag != null)
                        break;
                }

                if (flag == null)
                {
                    ensemble.clearTraces(false);

                    segyFile.populateEnsemble(ensemble, traceNumbers, maxEnsSize, true, true);

                    Tools_Ensemble.computeMaximumAmplitude(ensemble, strings[52]);

                    Tools_Ensemble.computeAverageAmplitude(ensemble, strings[20]);

                    writeEnsemble(traceNumber, ensemble);
                    tracesProcessed += ensemble.traceCount();
                }

                String percentDone = String.format(strings[25], tracesProcessed);
                progress.setMessage_Level1(percentDone);
                progress.setPercentDone(100.0 * tracesProcessed / totalTraces);

                traceNumber += maxEnsSize;
                if (flag != null)
                {
                    break;
                }
            }
            rawFile.close();
            System.out.println(String.format(strings[24], tracesProcessed));
            System.gc();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    private static final String[] strings;

    // Decodes the two encoded string tables used by this class.
    static
    {
        String[] decoded = new String[53];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        int position = -1;
        char segmentLength = '\u0006';
        int key = 66;
        boolean lastBlob = false;
        for (;;)
        {
            position++;
            char[] chars = blob.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++)
            {
                chars[j] = (char) (chars[j] ^ key ^ (j % 7 != 0 ? j % 7 != 1 ? j % 7 != 2 ? j % 7 != 3 ? j % 7 != 4 ? j % 7 != 5 ? 69 : 92 : 109 : 62 : 41 : 51 : 90));
            }
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < blobLength)
            {
                segmentLength = blob.charAt(position);
                continue;
            }
            if (lastBlob)
            {
                break;
            }
            blob = "";
            blobLength = blob.length();
            segmentLength = '\n';
            position = -1;
            key = 26;
            lastBlob = true;
        }
        strings = decoded;
    }
}
