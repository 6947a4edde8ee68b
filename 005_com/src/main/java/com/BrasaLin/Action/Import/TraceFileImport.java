package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTableTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class TraceFileImport extends ActionBase
{
protected String basePath  = "";
protected String fileSuffix = "";
protected String outputDir  = "";
protected String traceDir   = "";

protected ArrayList<String> fileNames = null;
protected String            gridSizeName = "";
protected String            outputType   = "";

protected Grid3D_Conversion grid = new Grid3D_Conversion();

protected Table_Abstract pointTable = new Table_Memory();
protected HashMap_Integer pointIndexMap = new HashMap_Integer();
protected int pointRecordCol,pointCellCol,pointFileIndexCol,pointTypeCol,pointXCol,pointYCol;
protected int pointMinXCol,pointMinYCol,pointMaxYCol;

protected Table_Abstract cellTable = new Table_Memory();
protected HashMap_Integer cellIndexMap = new HashMap_Integer();
protected int cellIdCol,cellBinCol,cellFlagCol,cellCountCol;
protected int cellWestCol,cellNorthCol,cellValueCol;

protected Table_Abstract fileTable = new Table_Memory();
protected int fileIdCol,fileNameCol,filePathCol;

protected Table_Abstract traceTable = new Table_Memory();
protected int traceZeroCol,traceSeqCol,traceFileIdCol,traceRecordCol,traceCellCol;
protected int traceGridXCol,traceGridYCol,traceValueCol;
protected int sampleCount = 0;

protected TraceTable_Huge traceHugeTable;

protected int    lastSequence;
protected double lastX,lastY;

protected int fileCounter = 999;
protected int cellCounter = 999;
protected int recordCounter = 999;

public TraceFileImport()
    {
    title = strings[15];
    blockSize = 1024;
    }

@Override
protected void reset()
    {
    }

protected boolean createTables()
    {
    try
        {
        Table_Abstract T;

        T = fileTable;
        T.setName (strings[64]);
        fileIdCol   = T.column_append (strings[25], DataType.Int);
        fileNameCol = T.column_append (strings[5], DataType.Text);
        filePathCol = T.column_append (strings[69], DataType.Text);
        
        T = traceTable;
        T.setName (strings[59]);
        traceZeroCol   = T.column_append (strings[38], DataType.Int);
        traceSeqCol    = T.column_append (strings[17], DataType.Int);
        traceFileIdCol = T.column_append (strings[46], DataType.Int);
        traceRecordCol = T.column_append (strings[57], DataType.Int);
        traceCellCol   = T.column_append (strings[2], DataType.Int);
        traceGridXCol  = T.column_append (strings[68], DataType.Int);
        traceGridYCol  = T.column_append (strings[35], DataType.Int);
        traceValueCol  = T.column_append (strings[20], DataType.Float);

        traceDir = Tools_FileSystem.confirmSubDirectoryExists (outputDir,strings[93]);
        traceHugeTable = new TraceTable_Huge (traceDir,strings[41],traceTable,8);

        T = cellTable;
        T.setName (strings[43]);
        cellIdCol  = T.column_append (strings[70],  DataType.Int);
        cellBinCol  = T.column_append (strings[10],  DataType.Int);
        cellFlagCol  = T.column_append (strings[16],    DataType.Int);
        cellCountCol  = T.column_append (strings[74],   DataType.Int);
        cellWestCol  = T.column_append (strings[49],  DataType.Double);
        cellNorthCol  = T.column_append (strings[75],  DataType.Double);
        cellValueCol  = T.column_append (strings[0], DataType.Double);
        
        T = pointTable;
        T.setName (strings[29]);
        pointRecordCol  = T.column_append (strings[19],  DataType.Int);
        pointCellCol  = T.column_append (strings[11],  DataType.Int);
        pointFileIndexCol  = T.column_append (strings[84],  DataType.Int);
        pointTypeCol  = T.column_append (strings[44],  DataType.Int);
        pointXCol  = T.column_append (strings[58],  DataType.Double);
        pointYCol  = T.column_append (strings[39],  DataType.Double);
        pointMinXCol  = T.column_append (strings[85],  DataType.Double);
        pointMinYCol  = T.column_append (strings[23],  DataType.Double);
        pointMaxYCol  = T.column_append (strings[77],  DataType.Double);

        return true;
        }

    catch (Exception ex)
        {
        ExceptionMonitor.add (ex);
        errorMessage = ex.getMessage ();
        failed = true;
        return false;
        }
    }

protected boolean readOutputType ()
    {
    ParameterTree P;

    try
        {
        P = parameters;
        if (!P.string_exists (strings[73]))
            {
            errorMessage = strings[50];
            failed = true;
            return false;
            }

        try
            {
            outputType = parameters.string_get (strings[45]);
            if (!outputType.equalsIgnoreCase (strings[37]))
                outputType = strings[56];
            }

        catch (Exception ex)
            {
            throw ex;
            }

        return true;
        }

    catch (Exception ex)
        {
        ExceptionMonitor.add (ex);
        errorMessage = ex.getMessage ();
        failed = true;
        return false;
        }
    }

protected boolean readGridSize ()
    {
    ParameterTree P;

    try
        {
        P = parameters;
        if (!P.string_exists (strings[78]))
            {
            errorMessage = strings[95];
            failed = true;
            return false;
            }

        try
            {
            gridSizeName = parameters.string_get (strings[78]);
            if (!gridSizeName.equalsIgnoreCase (strings[1]))
                gridSizeName = strings[67];
            }

        catch (Exception ex)
            {
            throw ex;
            }

        double gridSize = Pecos.gridSize (gridSizeName);
        grid.setBinSize (gridSize,gridSize);

        return true;
        }

    catch (Exception ex)
        {
        ExceptionMonitor.add (ex);
        errorMessage = ex.getMessage ();
        failed = true;
        return false;
        }
    }

protected boolean readFileList ()
    {
    ParameterTree P;

    try
        {
        P = parameters;
        if (!P.stringList_exists (strings[13]))
            {
            errorMessage = strings[53];
            failed = true;
            return false;
            }

        fileNames = P.stringList_get (strings[64]);
        if (fileNames.size () < 1)
            {
            errorMessage = strings[92];
            failed = true;
            return false;
            }

        return true;
        }

    catch (Exception ex)
        {
        ExceptionMonitor.add (ex);
        errorMessage = ex.getMessage ();
        failed = true;
        return false;
        }
    }

protected boolean validateOutputPath ()
    {
    try
        {
        ParameterTree P;

        P = parameters;
        if (!P.string_exists (strings[9]))
            {
            errorMessage = strings[4];
            failed = true;
            return false;
            }

        basePath = parameters.string_get (strings[22]);
        if (!Tools_FileSystem.exists_path (basePath))
            {
            errorMessage = strings[34];
            failed = true;
            return false;
            }

        String outputPath = basePath + "" + fileSuffix;

        outputDir = basePath + "" + fileSuffix + strings[33];
        if (Tools_FileSystem.exists_path (outputDir))
            {
            errorMessage = strings[81];
            failed = true;
            return false;
            }

        if (Tools_FileSystem.exists_path (outputPath))
            {
            errorMessage = strings[88];
            failed = true;
            return false;
            }

        return true;
        }

    catch (Exception ex)
        {
        ExceptionMonitor.add (ex);
        errorMessage = ex.getMessage ();
        failed = true;
        return false;
        }
    }

protected boolean readFileSuffix ()
    {
    try
        {
        ParameterTree P;

        P = parameters;
        if (!P.string_exists (strings[27]))
            {
            errorMessage = strings[3];
            failed = true;
            return false;
            }

        fileSuffix = P.string_get (strings[72]);
        if (fileSuffix.length () > 1)
            return true;

        errorMessage = strings[79];
        failed = true;
        return false;
        }

    catch (Exception ex)
        {
        ExceptionMonitor.add (ex);
        errorMessage = ex.getMessage ();
        failed = true;
        return false;
        }
    }

@Override
public boolean execute (IProgressMonitor progressMonitor)
    {
    boolean DEBUG = DebugFlags.current.isEnabled ();

    try
        {
        String databaseDriver = strings[30];
        SharedApplicationData.singleton ().setDatabaseDriver (databaseDriver);

        if (!readGridSize ())
            return false;

        if (!readOutputType ())
            return false;

        if (!readFileList ())
            return false;

        if (!readFileSuffix ())
            return false;

        if (!validateOutputPath ())
            return false;

        String sourceFileName = fileSuffix + strings[66];
        outputDir = Tools_FileSystem.confirmSubDirectoryExists (basePath,sourceFileName);

        if (!createTables ())
            return false;

        lastSequence = -999999;
        lastX = -999999;
        lastY = -999999;

        int fileNumber = 1000;

        // without the flag the loop stops at the first file and the trace table is left unfinished
        boolean interrupted = false;
        Iterator<String> it = fileNames.iterator ();
        while (it.hasNext ())
            {
            String fileName = it.next ();
            if (!DEBUG)
                {
                interrupted = true;
                break;
                }

            try
                {
                if (!cancelled)
                    {
                    importFile (fileNumber,fileName,progressMonitor);
                    fileNumber++;
                    }
                }

            catch (Exception ex)
                {
                throw ex;
                }
            }

        if (!interrupted)
            traceHugeTable.finishedAppending (null);
        traceHugeTable = null;

        progressMonitor.setMessage_Level1 (strings[36]);
        new TraceTable_Huge_Wrapper (traceDir);

        progressMonitor.setMessage_Level1 (strings[14]);
        String outputFilePath = Tools_FileSystem.confirmSubDirectoryExists (outputDir,strings[7]);
        String geometryDir = Tools_FileSystem.confirmSubDirectoryExists (outputFilePath,strings[94]);

        fileTable.saveToPath (outputDir);

        String dbFilePath = geometryDir + "" + strings[54];
        Database outputDatabase = JdbcTableTools.createDefaultSession (false,dbFilePath);

        long startTime = System.currentTimeMillis ();

        outputDatabase.createTable (pointTable);
        outputDatabase.insertRows (pointTable,0);
        outputDatabase.createTable (cellTable);
        outputDatabase.insertRows (cellTable,0);
        outputDatabase.createTable (fileTable);
        outputDatabase.insertRows (fileTable,0);

        long endTime = System.currentTimeMillis ();
        
        System.out.println(strings[86] + Long.toString(endTime - startTime));

        outputDatabase.addColumn (strings[40],strings[31],DataType.Bool);
        outputDatabase.execute (String.format (strings[83],strings[31]));

        outputDatabase.addColumn (strings[60],strings[31],DataType.Bool);
        outputDatabase.execute (String.format (strings[91],strings[31]));
        
        outputDatabase.addColumn (strings[40],strings[89],DataType.Double);
        outputDatabase.execute (String.format (strings[21],strings[26],strings[85]));
        
        outputDatabase.addColumn (strings[40],strings[42],DataType.Double);
        outputDatabase.execute (String.format(strings[52],strings[80],strings[58]));
        
        outputDatabase.addColumn (strings[40],strings[32],DataType.Double);
        outputDatabase.execute (String.format(strings[52],strings[51],strings[39]));
        
        outputDatabase.addColumn (strings[60],strings[26],DataType.Double);
        outputDatabase.execute (String.format(strings[8],strings[26],strings[85]));
        
        outputDatabase.addColumn (strings[60],strings[80],DataType.Double);
        outputDatabase.execute (String.format(strings[90],strings[80],strings[58]));
        
        outputDatabase.addColumn (strings[60],strings[51],DataType.Double);
        outputDatabase.execute (String.format(strings[90],strings[51],strings[39]));

        String gridFile = outputDir + "" + strings[63];
        grid.save (gridFile);
        ParameterTree P = new ParameterTree ();
        Date currentTime = new Date ();
        String timeString = currentTime.toString ();
        P.string_put (strings[18],databaseDriver);
        P.string_put (strings[24],gridSizeName);
        P.string_put (strings[45],outputType);
        P.bool_put (strings[12],false);
        P.bool_put (strings[71],true);
        P.bool_put (strings[76],true);
        P.int_put (strings[82],pointTable.row_count ());
        P.int_put (strings[47],cellTable.row_count ());
        P.int_put (strings[87],sampleCount);
        P.string_put (strings[48],strings[28]);
        P.string_put (strings[61],timeString);
        String settingsFile = outputDir + "" + strings[55];
        P.save (settingsFile);

        outputDatabase.close ();
        outputDatabase = null;

        System.gc ();
        return true;
        }

    catch (Exception ex)
        {
        ExceptionMonitor.add (ex);
        errorMessage = ex.getMessage ();
        failed = true;
        return false;
        }
    }

protected void importFile (int fileIndex,String fileName,IProgressMonitor progressMonitor)
    {
    boolean DEBUG = DebugFlags.current.isEnabled ();

    try
        {
        if (!Tools_FileSystem.exists_file (fileName))
            return;

        String normalizedName = Tools_FileSystem.convertToUnixFileName (fileName);
        File file = new File (normalizedName);

        int row;

        fileCounter ++;

        row =  fileTable.row_increment ();
        fileTable.putInt (row,fileIdCol,fileCounter);
        fileTable.putString (row,fileNameCol,file.getName ());
        fileTable.putString (row,filePathCol,file.getParent ());

        String geometrySourceTag  = strings[65];
        String geometryReceiverTag = strings[62];

        String line;
        boolean appendRemaining;

        BufferedReader br = new BufferedReader (new FileReader (fileName));
        line = br.readLine ();
        if ((line != null) && !DEBUG)
            {
            // without the flag no line is read and only a cancelled import flushes the trace rows
            appendRemaining = cancelled;
            }

        else
            {
            while ((line != null) && !(cancelled))
                {
                try
                    {
                    ArrayList<String> tokens = Tools_Strings.tokenizer (line);

                    if (tokens.size () >= 7 && tokens.get (0).equalsIgnoreCase (geometrySourceTag))
                        {
                        recordCounter ++;
                        lastSequence = recordCounter;

                        int    cellId =  Integer.parseInt (tokens.get (1));
                        lastX  =  Double.parseDouble (tokens.get (2));
                        lastY  =  Double.parseDouble (tokens.get (3));
                        double minX =  Double.parseDouble (tokens.get (4));
                        double minY =  Double.parseDouble (tokens.get (5));
                        double maxY =  Double.parseDouble (tokens.get (6));

                        row =  pointTable.row_increment ();
                        pointTable.putInt (row,pointRecordCol,recordCounter);
                        pointTable.putInt (row,pointCellCol,cellId);
                        pointTable.putInt (row,pointFileIndexCol,fileIndex);
                        pointTable.putInt (row,pointTypeCol,1);
                        pointTable.putDouble (row,pointXCol,lastX);
                        pointTable.putDouble (row,pointYCol,lastY);
                        pointTable.putDouble (row,pointMinXCol,minX);
                        pointTable.putDouble (row,pointMinYCol,minY);
                        pointTable.putDouble (row,pointMaxYCol,maxY);
                                            
                        String message = String.format (strings[6],sampleCount,pointTable.row_count (),cellTable.row_count ());
                        progressMonitor.setMessage_Level1 (message);
                        }

                    if (tokens.size () >= 6 && tokens.get (0).equalsIgnoreCase (geometryReceiverTag))
                        {
                        int    cellId =  Integer.parseInt (tokens.get (1));
                        double x      =  Double.parseDouble (tokens.get (2));
                        double y      =  Double.parseDouble (tokens.get (3));
                        double sequence =  Double.parseDouble (tokens.get (4));
                        double value  =  Double.parseDouble (tokens.get (5));

                        if (!cellIndexMap.containsKey (cellId))
                            {
                            int row1;

                            row1 =  cellTable.row_increment ();
                            cellTable.putInt (row1,cellIdCol,cellId);
                            cellTable.putInt (row1,cellBinCol,cellId);
                            cellTable.putInt (row1,cellFlagCol,1);
                            cellTable.putInt (row1,cellCountCol,1);
                            cellTable.putDouble (row1,cellWestCol,x);
                            cellTable.putDouble (row1,cellNorthCol,y);
                            cellTable.putDouble (row1,cellValueCol,sequence);
                            cellIndexMap.put (cellId,row1);
                            }

                        double gridX = x + lastX;
                        double gridY = y + lastY;
                        gridX *= 0.5;
                        gridY *= 0.5;
                        grid.setWorldLocation (gridX,gridY);

                        int intGridX = grid.indexX,
                            intGridY = grid.indexY;

                        cellCounter ++;

                        row = traceTable.row_increment ();
                        traceTable.putInt (row,traceZeroCol,0);
                        traceTable.putInt (row,traceSeqCol,cellCounter);
                        traceTable.putInt (row,traceFileIdCol,fileCounter);
                        traceTable.putInt (row,traceRecordCol,lastSequence);
                        traceTable.putInt (row,traceCellCol,cellId);
                        traceTable.putInt (row,traceGridXCol,intGridX);
                        traceTable.putInt (row,traceGridYCol,intGridY);
                        traceTable.putFloat (row,traceValueCol,(float)value);

                        if (traceTable.row_count () > 5000)
                            {
                            traceHugeTable.appendTable (traceTable);
                            traceTable.row_clear (false);
                            }

                        sampleCount ++;
                        }

                    line = br.readLine ();
                    }

                catch (Exception ex)
                    {
                    throw ex;
                    }
                }

            appendRemaining = traceTable.row_count () > 0;
            }

        try
            {
            if (appendRemaining)
                {
                traceHugeTable.appendTable (traceTable);
                traceTable.row_clear (false);
                }
            }

        catch (Exception ex)
            {
            throw ex;
            }

        br.close ();
        }

    catch (Exception ex)
        {
        ExceptionMonitor.add (ex);
        }
    }

private static final String[] strings;

static
    {
    String[] decoded = new String[96];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char chunkLength = '\t';
    int pos = -1;
    outer: while (true)
        {
        int key = 89;
        pos++;
        String chunk = data.substring(pos, pos + chunkLength);
        int mode = -1;
        while (true)
            {
            char[] chars = chunk.toCharArray();
            for (int i = 0; i < chars.length; i++)
                {
                int mask;
                switch (i % 7)
                    {
                    case 0:
                        mask = 6;
                        break;
                    case 1:
                        mask = 20;
                        break;
                    case 2:
                        mask = 91;
                        break;
                    case 3:
                        mask = 85;
                        break;
                    case 4:
                        mask = 47;
                        break;
                    case 5:
                        mask = 74;
                        break;
                    default:
                        mask = 37;
                        break;
                    }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                }

            String value = new String(chars).intern();
            switch (mode)
                {
                case 0:
                    decoded[count++] = value;
                    if ((pos += chunkLength) < dataLength)
                        {
                        chunkLength = data.charAt(pos);
                        break;
                        }
                    strings = decoded;
                    break outer;
                default:
                    decoded[count++] = value;
                    if ((pos += chunkLength) < dataLength)
                        {
                        chunkLength = data.charAt(pos);
                        continue outer;
                        }
                    data = "";
                    dataLength = "".length();
                    chunkLength = '\u0007';
                    pos = -1;
                    break;
                }

            key = 122;
            pos++;
            chunk = data.substring(pos, pos + chunkLength);
            mode = 0;
            }
        }
    }
}
