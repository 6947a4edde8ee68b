package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Project.ProjectCreator;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTools;
import com.BrasaLin.Math.PointSeries;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

// This action imports SEGY file into Pecos



public class SegyImportAction2 extends ActionBase
{

    protected String rootPath = "";
    protected String outputName = "";
    protected String outputDirectory = "";
    protected String tableDirectory = "";

    protected ArrayList<String> fileNames = null;
    protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();


    protected String gridSizeName = "";
    protected String modelName = "";

    protected long totalTraces = 0;
    protected long processedTraces = 0;

    //------------------ SEGY header dictionary used for every file
    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
    //--- this is an option that will be passed in by the calling app
    public Segy_Dictionary presetDictionary = null;

    protected Grid3D_Conversion gridConversion = new Grid3D_Conversion();

    protected Table_Abstract shotTable = new Table_Memory();
    protected TableParser shotParser;

    protected Table_Abstract receiverTable = new Table_Memory();
    protected TableParser receiverParser;

    protected Table_Abstract fileTable = new Table_Memory();
    protected int fileIndexColumn;
    protected int fileNameColumn;
    protected int fileFolderColumn;

    protected TraceTable_Huge traceTable;

    protected long tracesAppended = 0;
    protected int maxHeaderValue = Integer.MIN_VALUE;
    protected int minHeaderValue = Integer.MAX_VALUE;

    protected int fileSequence = 999;  //--- incremented before each file is recorded, so the first file gets 1000

    protected long defaultLimit = 999;


    double binSize = 20;


    protected ProjectCreator projectCreator = null;


     protected PointSeries lineFit = new PointSeries();

    private static final String[] strings;

    //--- decodes the string table used by this class
    static
    {
        String[] decoded = new String[100];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\n';
        int position = -1;
        outer: while (true)
        {
            int key = 113;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true)
            {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentKey = key;
                int index = 0;
                while (true)
                {
                    if (charCount <= index)
                    {
                        String value = new String(chars).intern();
                        switch (currentStage)
                        {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength)
                                {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength)
                                {
                                    chunkLength = data.charAt(position);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0004';
                                position = -1;
                                break;
                        }
                        key = 126;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 98;
                            break;
                        case 1:
                            mask = 52;
                            break;
                        case 2:
                            mask = 85;
                            break;
                        case 3:
                            mask = 119;
                            break;
                        case 4:
                            mask = 76;
                            break;
                        case 5:
                            mask = 54;
                            break;
                        default:
                            mask = 18;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (currentKey ^ mask));
                    index++;
                }
            }
        }
    }



    public SegyImportAction2( )
    {
        super();
        this.name = strings[87];
        this.blockSize = 1024;
    }

    @Override
    protected void begin( )
    {
        //--- nothing to do here
    }

    protected boolean initTables( )
    {
        try
        {
            fileTable.setName(strings[6]);
            fileIndexColumn = fileTable.column_append(strings[46], DataType.Int);
            fileNameColumn = fileTable.column_append(strings[34], DataType.Text);
            fileFolderColumn = fileTable.column_append(strings[71], DataType.Text);

            tableDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.outputDirectory, strings[22]);

            receiverTable.setName(strings[80]);
            receiverParser = new TableParser(receiverTable);

            shotTable.setName(strings[95]);
            shotParser = new TableParser(shotTable);

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            hasError = true;
            return false;
        }
        return true;
    }



    protected boolean validate( )
    {
        return true;
    }

    //--------------------------------------------------------------------------------------
    //- read the grid size from the parameter tree
    //--------------------------------------------------------------------------------------
    protected boolean readGridSize( )
    {

        try
        {
            if(!parameters.string_exists(strings[12]))
            {
                errorMessage = strings[33];
                hasError = true;
                return false;
            }

            try
            {
                gridSizeName = parameters.string_get(strings[12]);
                if(!gridSizeName.equalsIgnoreCase(strings[98]))
                {
                    gridSizeName = strings[79];
                }
            }
            catch (Exception ex)
            {
                throw wrapException(ex);
            }

            double gridSize = Pecos.gridSize(gridSizeName);
            gridConversion.setBinSize(gridSize, gridSize);

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            return false;
        }


        return true;
    }





    protected boolean loadSegyFiles( )
    {
        try
        {
            //----------------------------------------------------------------------------
            //-- gather up a list of SEGY files from the parameters
            //----------------------------------------------------------------------------
            if(!parameters.stringList_exists(strings[2]))
            {
                errorMessage = strings[49];
                hasError = true;
                return false;
            }

            fileNames = parameters.stringList_get(strings[6]);
            for (String str : fileNames)
            {
                Segy file = new Segy();
                try
                {
                    file.setFileName(str);
                    boolean ok = file.isFileOK();
                    if(ok)
                    {
                        file.setSegyDictionary(segyDictionary);
                        segyFiles.add(file);
                        //---- get the total count too
                        totalTraces += file.traceCount();
                    }
                }
                catch (Exception ex)
                {
                    throw wrapException(ex);
                }
                finally
                {
                }
            }

            if(totalTraces < 1)
            {
                errorMessage = strings[84];
                hasError = true;
                return false;
            }

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            return false;
        }

        return true;
    }



    protected boolean checkInputPath( )
    {
        try
        {
            if(!parameters.string_exists(strings[0]))
            {
                errorMessage = strings[90];
                hasError = true;
                return false;
            }

            rootPath = parameters.string_get(strings[18]);
            if(!Tools_FileSystem.exists_path(rootPath))
            {
                errorMessage = strings[70];
                hasError = true;
                return false;
            }

            outputDirectory = rootPath + "" + outputName;
            if(Tools_FileSystem.exists_path(outputDirectory))
            {
                errorMessage = strings[94];
                hasError = true;
                return false;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            hasError = true;
            return false;
        }


        return true;
    }


    //----------------------------------------------------------------------------------
    //-- this loads a disk file
    //-- or it can also accept a preset dictionary, if another class is calling this one
    //----------------------------------------------------------------------------------
    protected boolean loadDictionary( )
    {
        try
        {
            if(presetDictionary != null)
            {
                this.segyDictionary = presetDictionary;
                return true;
            }


            if(!parameters.string_exists(strings[27]))
            {
                errorMessage = strings[77];
                hasError = true;
                return false;
            }


            String fileName = parameters.string_get(strings[27]);
            this.segyDictionary.setOpenFileName(fileName);
            if(!segyDictionary.isFileNameValid())
            {
                this.errorMessage = strings[75];
                hasError = true;
                return false;
            }


        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            return false;
        }

        return true;
    }


    //--------------------------------------------------------------------------------
    //-- this is where all the data for this program gets saved

    //--------------------------------------------------------------------------------
    protected boolean readOutputName( )
    {
        try
        {
            if(!parameters.string_exists(strings[66]))
            {
                errorMessage = strings[3];
                hasError = true;
                return false;
            }

            outputName = parameters.string_get(strings[58]);
            if(outputName.length() > 1)
                return true;
            else
            {
                errorMessage = strings[93];
                hasError = true;
                return false;
            }

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            hasError = true;
            return false;
        }
    }



    @Override
    public boolean execute(IProgressMonitor monitor)
    {
        try
        {
            String databaseDriver = strings[26];
            //--- remember the database driver
            SharedApplicationData.singleton().setDatabaseDriver(databaseDriver);

            //--- get the grid size first
            if(!readGridSize())
            {
                return false;
            }

            if(!validate())
                return false;

            //----- read the SEGY dictionary
            if(!loadDictionary())
            {
                return false;
            }

            if(!loadSegyFiles())
            {
                return false;
            }

            if(!readOutputName())
            {
                return false;
            }


            if(!checkInputPath())
            {
                return false;
            }


            this.outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.rootPath, this.outputName);

            if(!initTables())
            {
                return false;
            }

            for (Segy segy : segyFiles)
            {
                if(!this.cancelled)
                    scanSegyFile(segy, monitor);
            }

            //--- fit the line through all scanned points
            lineFit.fit();

            for (Segy segy : segyFiles)
            {
                if(!this.cancelled)
                    importSegyFile(segy, monitor);
            }

            this.traceTable.finishedAppending(null);

            //--- cancellation deletes the output directory
            if(this.cancelled)
            {
                Tools_FileSystem.deletePathIfExists(outputDirectory);
                errorMessage = strings[35];
                hasError = true;
                return false;
            }
            else
                traceTable = null;


            //--- create the trace table wrapper over the table directory
            monitor.setMessage_Level1(strings[52]);
            TraceTable_Huge_Wrapper tableWrapper = new TraceTable_Huge_Wrapper(tableDirectory);

            monitor.setMessage_Level1(strings[38]);
            //--- next step is to create a JDBC database of this project
            String dataDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.outputDirectory, strings[32]);
            String dbDirectory = Tools_FileSystem.confirmSubDirectoryExists(dataDirectory,strings[59]);


            //--------------------------------------------------------------------------------------
            //---- first, save the file table
            fileTable.saveToPath(this.outputDirectory);


            //--------------------------------------------------------------------------------------
            //---- save everything to the database
            String dbPath = dbDirectory + "" + strings[85];
            boolean embedded = false;
            Database db = JdbcTools.createDefault(embedded, dbPath);
            long tic = System.currentTimeMillis();

            db.createTable(shotTable);
            db.insertRows(shotTable, 0);

            db.createTable(receiverTable);
            db.insertRows(receiverTable, 0);


            db.createTable(fileTable);
            db.insertRows(fileTable, 0);

            long toc = System.currentTimeMillis();
            System.out.println(strings[1] + Long.toString(toc - tic));


            //--- add the extra columns and their statements
            db.addColumn(strings[76], strings[51], DataType.Bool);
            db.executeSql(String.format(strings[24], strings[92]));

            db.addColumn(strings[89], strings[92], DataType.Bool);
            db.executeSql(String.format(strings[23], strings[92]));

            db.addColumn(strings[95], strings[78], DataType.Double);
            db.executeSql(String.format(strings[19], strings[44], strings[39]));

            db.addColumn(strings[95], strings[36], DataType.Double);
            db.executeSql(String.format(strings[11], strings[72], strings[21]));

            db.addColumn(strings[95], strings[62], DataType.Double);
            db.executeSql(String.format(strings[11], strings[64], strings[54]));

            db.addColumn(strings[80], strings[44], DataType.Double);
            db.executeSql(String.format(strings[69], strings[44], strings[40]));

            db.addColumn(strings[80], strings[72], DataType.Double);
            db.executeSql(String.format(strings[7], strings[72], strings[86]));

            db.addColumn(strings[80], strings[64], DataType.Double);
            db.executeSql(String.format(strings[7], strings[64], strings[28]));


            String dictionaryFileName = outputDirectory + "" + strings[53] + Segy_Dictionary.extension;
            segyDictionary.setFileName(dictionaryFileName);

            String gridName = outputDirectory + "" + strings[13];
            gridConversion.save(gridName);


            //--- add configuration params to project
            ParameterTree projectProperties = new ParameterTree();
            Date date = new Date();
            String now = date.toString();
            projectProperties.string_put(strings[37], databaseDriver);
            projectProperties.string_put(strings[14], gridSizeName);
            projectProperties.string_put(strings[20], modelName);
            projectProperties.bool_put(strings[45], true);
            projectProperties.bool_put(strings[88], true);
            projectProperties.bool_put(strings[68], true);
            projectProperties.int_put(strings[41], shotTable.row_count());
            projectProperties.int_put(strings[56], receiverTable.row_count());
            projectProperties.long_put(strings[47], tracesAppended);
            projectProperties.string_put(strings[91], strings[25]);
            projectProperties.string_put(strings[42], dictionaryFileName);
            projectProperties.string_put(strings[81], now);
            projectProperties.string_put(strings[8], now);
            projectProperties.string_put(strings[5], now);
            projectProperties.int_put(strings[55], maxHeaderValue);
            projectProperties.int_put(strings[43], minHeaderValue);

            String projectFile = outputDirectory + "" + strings[17];
            projectProperties.save(projectFile);


            String conflictFileName = outputDirectory + "" + strings[48];
            shotParser.saveConflicts(conflictFileName);

            conflictFileName = outputDirectory + "" + strings[99];
            receiverParser.saveConflicts(conflictFileName);


        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            return false;
        }

        return true;
    }



    //--- track the minimum and maximum of one header value over all traces
    protected void updateRange(Ensemble ensemble)
    {
        try
        {
            if(!ensemble.dictionary().containsEntry(strings[60], strings[83]))
                return;

            int index = ensemble.dictionary().getEntryIndex(strings[60], strings[96]);
            for (int trc = 0; trc < ensemble.traceCount(); trc++)
            {
                int value = ensemble.trace(trc).header().getInt(index);

                try
                {
                    maxHeaderValue = Math.max(maxHeaderValue, value);
                    minHeaderValue = Math.min(minHeaderValue, value);

                }
                catch (Exception ex)
                {
                    throw wrapException(ex);
                }
                finally {
                }
            }
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        finally
        {
        }
    }



    protected  void appendEnsemble(long traceSequence, Ensemble ensemble)
    {
        try
        {
            //-- run this first before ensemble get processed
            updateRange(ensemble);

            try
            {
                //----- first thing to do is assign the file sequence to the trace file and trace sequence to ensemble
                Tools_Ensemble.setHeaderValue(ensemble, strings[60], strings[57], 0, 0, 0);
                Tools_Ensemble.setHeaderValue(ensemble, strings[60], strings[46], 0, fileSequence, 0);
                Tools_Ensemble.setHeaderLong(ensemble, strings[60], strings[30], 0, traceSequence, 1);

                Tools_Ensemble.setHeaderValue(ensemble, strings[60], strings[92], 0, 0, 0);


                //---- this adds a shot record to the shot table
                shotParser.handleEnsemble(ensemble);
                receiverParser.handleEnsemble(ensemble);

                //--- if the dictionary lacks this entry, fill it with a default value
                if(!segyDictionary.hasEntry(strings[60], strings[9]))
                {
                    Tools_Ensemble.setHeaderValue(ensemble, strings[60], strings[31], 0, -9999, 0);
                }

            }
            catch (Exception ex)
            {
                throw wrapException(ex);
            }
            finally
            {
            }

            try
            {
                //--- if the ensemble lacks this entry, fill it with a default value
                if(!ensemble.dictionary().containsEntry(strings[60], strings[31]))
                {
                    Tools_Ensemble.setHeaderValue(ensemble, strings[60], strings[31], 0, -9999, 0);

                }
            }
            catch (Exception ex)
            {
                throw wrapException(ex);
            }
            finally
            {
            }


            try
            {
                //--- add the following as blank headers
                Tools_Ensemble.setHeaderValue(ensemble, strings[60], strings[63], 0, -9999, 0);
                Tools_Ensemble.setHeaderValue(ensemble, strings[60], strings[10], 0, -9999, 0);
                Tools_Ensemble.setHeaderValue(ensemble, strings[60], strings[4], 0, -9999, 0);
                Tools_Ensemble.setHeaderValue(ensemble, strings[60], strings[67], 0, -9999, 0);
                Tools_Ensemble.setHeaderValue(ensemble, strings[60], strings[97], 0, -9999, 0);
                Tools_Ensemble.setHeaderValue(ensemble, strings[60], strings[50], 0, -9999, 0);


                Tools_Ensemble.computeInlineCrossline(ensemble, gridConversion);

                if(traceTable == null)
                {
                    traceTable = new TraceTable_Huge(tableDirectory, strings[60], ensemble, 6);
                }
            }
            catch (Exception ex)
            {
                throw wrapException(ex);
            }
            finally
            {
            }

            long x = traceTable.appendEnsemble(ensemble );
            tracesAppended += x;


        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        finally
        {
        }

    }




    //---------------------------------------------------------------------------------------------------------------
    //-- second pass: records the file, reads the trace headers in chunks, snaps the coordinates onto the line
    //-- fitted during the first pass (scanSegyFile) and appends the traces to the trace table
    //---------------------------------------------------------------------------------------------------------------
    protected void importSegyFile(Segy file, IProgressMonitor monitor)
    {
        try
        {
            if(cancelled)
                return;

             String s = Tools_FileSystem.convertToUnixFileName(file.fileName());
             File tempFile = new File(s);

             fileSequence += 1;

            //----------------------------------------------------------------
            //---- record this file in the file table
            int row = fileTable.row_increment();
            fileTable.putInt(row, fileIndexColumn, fileSequence);
            fileTable.putString(row, fileNameColumn, tempFile.getName());
            fileTable.putString(row, fileFolderColumn, tempFile.getParent());



            Ensemble ensemble = new Ensemble();
            segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
            //---- add an extra integer header entry
            ensemble.dictionary().addEntry(strings[74],strings[73], DataType.Int);

            long firstTraceIndex = 0;
            int traceChunkSize = 2000;

            int bytesPerTrace = file.bytesPerTrace();
            int bufferSize = bytesPerTrace*traceChunkSize;


            ByteBuffer buffer = ByteBuffer_Shared.buffer(0, bufferSize);
            //---- match the endian-ism to whatever the segy says it is using
            buffer.order(file.binaryHeader().byteOrder);


            RandomAccessFile reader = new RandomAccessFile(file.fileName(), "");

            while (firstTraceIndex < file.traceCount() && !cancelled)
            {
                long lastTraceIndex = firstTraceIndex + traceChunkSize - 1;
                lastTraceIndex = Math.min(lastTraceIndex, file.traceCount()-1);

                long tempTraceCount = lastTraceIndex - firstTraceIndex + 1;

                    try
                    {
                        //--- the count has to fit into an int
                        if(tempTraceCount > Integer.MAX_VALUE)
                        {
                            throw new Exception(strings[82]);
                        }
                        else
                        {
                        }
                    }
                    catch (Exception ex)
                    {
                        throw wrapException(ex);
                    }
                    finally
                    {
                    }

                //---- convert the long to int
                int traceCount = (int) tempTraceCount;

                ensemble.clearTraces(false);

                if(traceCount >= 1)
                {
                    //----------------------------------------------------
                    //---- read one chunk of traces, skipping the 3600 byte file header
                    //----------------------------------------------------
                    long startPosition = 3600 + firstTraceIndex * bytesPerTrace;
                    reader.seek(startPosition);
                    int bytesToRead = traceCount * file.bytesPerTrace();
                    reader.read(buffer.array(), 0, bytesToRead);

                    //--- transfer data from array to ensemble
                    for (int trc = 0; trc < traceCount; trc ++)
                    {
                        EnsembleTrace ensTrace = ensemble.addTrace();
                        int startIndex = trc * file.bytesPerTrace();

                        try
                        {
                            segyDictionary.fillTraceHeader(buffer, startIndex, ensTrace.header());
                        }
                        catch (Exception ex)
                        {
                            throw wrapException(ex);
                        }
                        finally
                        {
                        }

                    }

                        //--- get the indexes of the coordinates to transform and write back
                        int cdpX_Index = ensemble.dictionary().getEntryIndex(strings[80],strings[86]);

                        int cdpY_Index = ensemble.dictionary().getEntryIndex(strings[80], strings[28]);

                        //--- also add the bin-number index
                        int imageIndex = ensemble.dictionary().addEntry(strings[80],strings[15], DataType.Int);


                        for (int trc = 0; trc < ensemble.traceCount(); trc ++)
                        {
                            EnsembleTrace ensTrace = ensemble.trace(trc);

                            double cdpX = ensTrace.header().getDouble(cdpX_Index);
                            double cdpY = ensTrace.header().getDouble(cdpY_Index);

                            //---- project the point onto the fitted line
                            lineFit.project(cdpX, cdpY);

                            //--- snap the point to the nearest bin along the fitted line
                            int binNumber = (int)(0.5 + lineFit.distanceAlongLine / binSize);

                            double y = binNumber * binSize;
                            double x = y / Math.sqrt(1 + lineFit.slope * lineFit.slope);
                            y = x * lineFit.slope + lineFit.intercept;

                            try
                            {
                                ensTrace.header().putInt(imageIndex, binNumber);
                                ensTrace.header().putDouble(cdpX_Index, x);
                                ensTrace.header().putDouble(cdpY_Index, y);
                            }
                            catch (Exception ex)
                            {
                                throw wrapException(ex);
                            }
                            finally
                            {
                            }
                        }

                        //--- project the second set of coordinates onto the fitted line
                        cdpX_Index = ensemble.dictionary().getEntryIndex(strings[95],strings[86]);
                        cdpY_Index = ensemble.dictionary().getEntryIndex(strings[95], strings[28]);
                        for (int trc = 0; trc < ensemble.traceCount(); trc ++)
                        {
                            EnsembleTrace ensTrace = ensemble.trace(trc);

                            double cdpX = ensTrace.header().getDouble(cdpX_Index);
                            double cdpY = ensTrace.header().getDouble(cdpY_Index);

                            try
                            {
                                lineFit.project(cdpX, cdpY);
                                ensTrace.header().putDouble(cdpX_Index, lineFit.projectedX);
                                ensTrace.header().putDouble(cdpY_Index, lineFit.projectedY);
                            }
                            catch (Exception ex)
                            {
                                throw wrapException(ex);
                            }
                            finally
                            {
                            }
                        }


                    appendEnsemble(firstTraceIndex,  ensemble);
                }
                else
                {

                }


                processedTraces += ensemble.traceCount();

                String msg = String.format(strings[65], processedTraces, shotTable.row_count(), receiverTable.row_count() );
                monitor.setMessage_Level1(msg);
                msg = String.format(strings[61], shotParser.totalConflicts(), receiverParser.totalConflicts());
                monitor.setMessage_Level2(msg);
                monitor.setPercentDone(100.0 * processedTraces / totalTraces);


                firstTraceIndex += traceChunkSize;
            }


            reader.close();



            System.out.println(String.format(strings[16], processedTraces, shotTable.row_count(), receiverTable.row_count() ));
            //---- do a garbage collection here so the buffer object can be easily evicted
            System.gc();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        finally
        {
        }

    }






    //--- first pass: reads the trace headers in chunks and feeds their coordinates to the line fit
    protected void scanSegyFile(Segy file, IProgressMonitor monitor)
    {
        try
        {
            if(cancelled)
                return;

             String s = Tools_FileSystem.convertToUnixFileName(file.fileName());
             File tempFile = new File(s);

             Ensemble ensemble = new Ensemble();
            segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());


            long firstTraceIndex = 0;
            int traceChunkSize = 2000;

            int bytesPerTrace = file.bytesPerTrace();
            int bufferSize = bytesPerTrace*traceChunkSize;


            ByteBuffer buffer = ByteBuffer_Shared.buffer(0, bufferSize);
            //---- match the endian-ism to whatever the segy says it is using
            buffer.order(file.binaryHeader().byteOrder);


            RandomAccessFile reader = new RandomAccessFile(file.fileName(), "");

            while (firstTraceIndex < file.traceCount() && !cancelled)
            {

                long lastTraceIndex = firstTraceIndex + traceChunkSize - 1;
                lastTraceIndex = Math.min(lastTraceIndex, file.traceCount()-1);

                long tempTraceCount = lastTraceIndex - firstTraceIndex + 1;

                    try
                    {
                        //--- the count has to fit into an int
                        if(tempTraceCount > Integer.MAX_VALUE)
                        {
                            throw new Exception(strings[29]);
                        }
                        else
                        {
                        }
                    }
                    catch (Exception ex)
                    {
                        throw wrapException(ex);
                    }
                    finally
                    {
                    }

                //---- convert the long to int
                int traceCount = (int) tempTraceCount;

                ensemble.clearTraces(false);

                if(traceCount >= 1)
                {
                    //----------------------------------------------------
                    //---- read one chunk of traces, skipping the 3600 byte file header
                    //----------------------------------------------------
                    long startPosition = 3600 + firstTraceIndex * bytesPerTrace;
                    reader.seek(startPosition);
                    int bytesToRead = traceCount * file.bytesPerTrace();
                    reader.read(buffer.array(), 0, bytesToRead);

                    //--- transfer data from array to ensemble
                    for (int trc = 0; trc < traceCount; trc ++)
                    {
                        EnsembleTrace ensTrace = ensemble.addTrace();
                        int startIndex = trc * file.bytesPerTrace();

                        try
                        {
                            segyDictionary.fillTraceHeader(buffer, startIndex, ensTrace.header());
                        }
                        catch (Exception ex)
                        {
                            throw wrapException(ex);
                        }
                        finally
                        {
                        }
                    }
                }
                else
                {
                }


                if (ensemble.traceCount() >= 1)
                {
                    int cdpX_Index = ensemble.dictionary().getEntryIndex(strings[95],strings[86]);
                    int cdpY_Index = ensemble.dictionary().getEntryIndex(strings[95], strings[28]);

                    for (int trc = 0; trc < ensemble.traceCount(); trc++)
                    {
                        EnsembleTrace ensTrace = ensemble.trace(trc);

                        double cdpX = ensTrace.header().getDouble(cdpX_Index);
                        double cdpY = ensTrace.header().getDouble(cdpY_Index);

                        try
                        {
                            lineFit.addPoint(cdpX, cdpY);
                        } catch (Exception ex)
                        {
                            throw wrapException(ex);
                        }
                        finally
                        {
                        }
                    }
                }

                firstTraceIndex += traceChunkSize;
            }


            reader.close();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        finally
        {
        }

    }

    private static Exception wrapException(Exception ex)
    {
        return ex;
    }
}
