package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcAdapterFactory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

public class TraceTableImport extends BaseAction
{
    protected String rootDirectory = "";
    protected String outputName = "";
    protected String outputDirectory = "";
    protected String traceSubDirectory = "";
    protected String inputFile = null;
    protected String gridSizeName = "";
    protected String modeName = "";

    protected Grid3D_Conversion grid = new Grid3D_Conversion();
    protected Table_Abstract pointTable = new Table_Memory();

    protected int pointSourceColumn;
    protected int pointXColumn;
    protected int pointYColumn;
    protected int pointValueColumn;
    protected int pointFlagColumn;

    protected Table_Abstract featureTable = new Table_Memory();

    protected int featureIdColumn;
    protected int featureXColumn;
    protected int featureYColumn;
    protected int featureWeightColumn;
    protected int featureClassColumn;
    protected int featureNameColumn;

    protected Table_Abstract rangeTable = new Table_Memory();
    protected int rangeKeyColumn;
    protected int rangeStartColumn;
    protected int rangeEndColumn;
    protected int rangeStepColumn;
    protected int rangeSpacingColumn;

    protected Table_Abstract segmentTable = new Table_Memory();
    protected int segmentKeyColumn;
    protected int segmentStartColumn;
    protected int segmentEndColumn;
    protected int segmentStepColumn;
    protected int segmentSpacingColumn;

    protected Table_Abstract traceTable = new Table_Memory();
    protected HashMap_Integer traceIndexByKey = new HashMap_Integer();
    protected HashMap_Integers<Integer>  traceIndexByPair = new HashMap_Integers<Integer>(); // Row index by (trace key, trace position).

    protected int traceIdColumn;
    protected int traceXColumn;
    protected int traceKeyColumn;
    protected int traceFlagColumn;
    protected int traceLonColumn;
    protected int traceLatColumn;
    protected int traceDepthColumn;

    protected Table_Abstract pairTable = new Table_Memory();
    protected HashMap_Integer pairIndexByKey = new HashMap_Integer();
    protected HashMap_Integers<Integer>  pairIndexByPair = new HashMap_Integers<Integer>(); // Row index by (pair key, pair position).

    protected int pairIdColumn;
    protected int pairXColumn;
    protected int pairKeyColumn;
    protected int pairFlagColumn;
    protected int pairLonColumn;
    protected int pairLatColumn;
    protected int pairDepthColumn;

    protected Table_Abstract outputTable = new Table_Memory(); // Buffer of generated rows, flushed into traceTableHuge.
    protected int outputIdColumn;
    protected int outputTraceXColumn;
    protected int outputPairXColumn;
    protected int outputBinXColumn;
    protected int outputBinYColumn;
    protected int outputValueColumn;

    protected int rowsWritten = 0;
    protected int traceIdCounter = 999;

    protected TraceTable_Huge traceTableHuge;

    private static final String[] STRINGS;

    // Decodes the string table used for keys, names and messages.
    static
    {
        String[] decoded = new String[91];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;
        int key = 105;
        boolean secondPart = false;
        while (true)
        {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 96;
                        break;
                    case 1:
                        mask = 22;
                        break;
                    case 2:
                        mask = 97;
                        break;
                    case 3:
                        mask = 113;
                        break;
                    case 4:
                        mask = 6;
                        break;
                    case 5:
                        mask = 11;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength)
            {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart)
            {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0004';
            position = -1;
            key = 39;
            secondPart = true;
        }
        STRINGS = decoded;
    }

    public TraceTableImport()
    {
        title = STRINGS[47];
        bufferSize = 1024;
    }

    @Override
    protected void reset()
    {  }

    protected boolean defineTables()
    {
        try
        {
            featureTable.setName(STRINGS[13]);
            featureIdColumn = featureTable.column_append(STRINGS[88], DataType.Int);
            featureXColumn = featureTable.column_append(STRINGS[71], DataType.Int);
            featureYColumn = featureTable.column_append(STRINGS[18], DataType.Int);
            featureWeightColumn = featureTable.column_append(STRINGS[86], DataType.Float);
            featureClassColumn = featureTable.column_append(STRINGS[17], DataType.Int);
            featureNameColumn = featureTable.column_append(STRINGS[38], DataType.Text);

            pointTable.setName(STRINGS[41]);
            pointSourceColumn = pointTable.column_append(STRINGS[73], DataType.Int);
            pointXColumn = pointTable.column_append(STRINGS[27], DataType.Int);
            pointYColumn = pointTable.column_append(STRINGS[65], DataType.Int);
            pointValueColumn = pointTable.column_append(STRINGS[76], DataType.Float);
            pointFlagColumn = pointTable.column_append(STRINGS[0], DataType.Int);

            rangeTable.setName(STRINGS[60]);
            rangeKeyColumn = rangeTable.column_append(STRINGS[45], DataType.Int);
            rangeStartColumn = rangeTable.column_append(STRINGS[73], DataType.Int);
            rangeEndColumn = rangeTable.column_append(STRINGS[27], DataType.Int);
            rangeStepColumn = rangeTable.column_append(STRINGS[65], DataType.Int);
            rangeSpacingColumn = rangeTable.column_append(STRINGS[76], DataType.Float);

            segmentTable.setName(STRINGS[40]);
            segmentKeyColumn = segmentTable.column_append(STRINGS[45], DataType.Int);
            segmentStartColumn = segmentTable.column_append(STRINGS[73], DataType.Int);
            segmentEndColumn = segmentTable.column_append(STRINGS[27], DataType.Int);
            segmentStepColumn = segmentTable.column_append(STRINGS[65], DataType.Int);
            segmentSpacingColumn = segmentTable.column_append(STRINGS[76], DataType.Float);

            outputTable.setName(STRINGS[66]);

            outputIdColumn = outputTable.column_append(STRINGS[14], DataType.Int);
            outputTraceXColumn = outputTable.column_append(STRINGS[43], DataType.Int);
            outputPairXColumn = outputTable.column_append(STRINGS[33], DataType.Int);
            outputBinXColumn = outputTable.column_append(STRINGS[87], DataType.Int);
            outputBinYColumn = outputTable.column_append(STRINGS[82], DataType.Int);
            outputValueColumn = outputTable.column_append(STRINGS[15], DataType.Float);

            traceSubDirectory =  Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, STRINGS[11]);
            traceTableHuge = new TraceTable_Huge(traceSubDirectory, STRINGS[3],  outputTable, 8);


pairTable.setName(STRINGS[26]);
            pairIdColumn = pairTable.column_append(STRINGS[4], DataType.Int);
            pairXColumn = pairTable.column_append(STRINGS[7], DataType.Int);
            pairKeyColumn = pairTable.column_append(STRINGS[34], DataType.Int);
            pairFlagColumn = pairTable.column_append(STRINGS[69], DataType.Int);
            pairLonColumn = pairTable.column_append(STRINGS[29], DataType.Double);
            pairLatColumn = pairTable.column_append(STRINGS[5], DataType.Double);
            pairDepthColumn = pairTable.column_append(STRINGS[30], DataType.Double);

traceTable.setName(STRINGS[89]);
            traceIdColumn = traceTable.column_append(STRINGS[81], DataType.Int);
            traceXColumn = traceTable.column_append(STRINGS[72], DataType.Int);
            traceKeyColumn = traceTable.column_append(STRINGS[74], DataType.Int);
            traceFlagColumn = traceTable.column_append(STRINGS[36], DataType.Int);
            traceLonColumn = traceTable.column_append(STRINGS[35], DataType.Double);
            traceLatColumn = traceTable.column_append(STRINGS[20], DataType.Double);
            traceDepthColumn = traceTable.column_append(STRINGS[57], DataType.Double);

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            hasError = true;
            return false;
        }
        return true;
    }  // defineTables

    protected boolean validateOutputPath()
    {
        try
        {
            if (super.parameters.string_exists(STRINGS[10]))
            {}
            else
            {
                errorMessage = STRINGS[52];
                hasError = true;
                return false;
            }


            rootDirectory = super.parameters.string_get(STRINGS[21]);
            if (Tools_FileSystem.exists_path(rootDirectory) )
            {}
            else
            {
                errorMessage = STRINGS[58];
                hasError = true;
                return false;
            }

            outputDirectory = rootDirectory + "" + outputName;

            if (Tools_FileSystem.exists_path(outputDirectory))
            {
                errorMessage = STRINGS[31];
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
    }  // validateOutputPath

    protected boolean readMode()
    {
        try
        {
            if (super.parameters.string_exists(STRINGS[22]))
            {
            }
            else
            {
                this.errorMessage = STRINGS[9];
                hasError = true;
                return false;
            }
            try
            {
                this.modeName = super.parameters.string_get(STRINGS[70]);
                if (this.modeName.equalsIgnoreCase(STRINGS[6]))
                {
                    //do nothing
                }
                else
                {
                    this.modeName = STRINGS[46];
                }
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
                this.errorMessage = ex.getMessage();
                hasError = true;
                return false;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            hasError = true;
            return false;
        }
        return true;
    }  // readMode

    protected boolean readGridSize()
    {
        try
        {
            if (super.parameters.string_exists(STRINGS[85]))
            {}
            else
            {
                this.errorMessage = STRINGS[54];
                hasError = true;
                return false;
            }
            try
            {
                this.gridSizeName = super.parameters.string_get(STRINGS[85]);
                if (this.gridSizeName.equalsIgnoreCase(STRINGS[32]))
                {
                    //do nothing
                }
                else
                {
                    this.gridSizeName = STRINGS[84];
                }
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
                this.errorMessage = ex.getMessage();
                hasError = true;
                return false;
            }
            double gridSize = Pecos.gridSize(this.gridSizeName);
            this.grid.setBinSize(gridSize, gridSize);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            hasError = true;
            return false;
        }
        return true;
    }  // readGridSize

    protected boolean checkInputFile()
    {
        try
        {
            if (super.parameters.string_exists(STRINGS[8]))
            {}
            else
            {
                errorMessage = STRINGS[78];
                hasError = true;
                return false;
            }

            inputFile = super.parameters.string_get(STRINGS[50]);
            if(Tools_FileSystem.exists_file(inputFile))
            {}
            else
            {
                errorMessage = STRINGS[79];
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
    }  // checkInputFile

    protected boolean readName()
    {
        try
        {
            if (super.parameters.string_exists(STRINGS[80]))
            {}
            else
            {
                errorMessage = STRINGS[37];
                hasError = true;
                return false;
            }

            outputName = super.parameters.string_get(STRINGS[67]);
            if (outputName.length() > 1)
            {}
            else
            {
                errorMessage = STRINGS[42];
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
    }  // readName

    @Override
    public boolean execute(IProgressMonitor monitor)
    {

        try
        {
            if (readGridSize())
            {}
            else
            {
                return false;
            }
            if (readMode())
            {}
            else
            {
                return false;
            }
            if (checkInputFile())
            {}
            else
            {
                return false;
            }
            if (readName())
            {}
            else
            {
                return false;
            }

            if (validateOutputPath())
            {}
            else
            {
                return false;
            }



            if (defineTables())
            {}
            else
            {
                return false;
            }

            parseInputFile(monitor);

            String traceImportSubdir = Tools_FileSystem.confirmSubDirectoryExists( this.outputDirectory, STRINGS[39]);
            String traceGroupSubDir = Tools_FileSystem.confirmSubDirectoryExists(traceImportSubdir, STRINGS[49]);

            segmentTable.saveToPath(this.outputDirectory);
            rangeTable.saveToPath(this.outputDirectory);
            pointTable.saveToPath(this.outputDirectory);
            featureTable.saveToPath(this.outputDirectory);

            traceTable.saveToPath(traceGroupSubDir);
            pairTable.saveToPath(traceGroupSubDir);

            String dbName = this.outputDirectory + "" + STRINGS[64];
            DatabaseConnection db = JdbcAdapterFactory.createAdapterFromSettings(false, dbName);
            db.createTable(segmentTable);
            db.insertRows(segmentTable, 0);
            db.createTable(rangeTable);
            db.insertRows(rangeTable, 0);
            db.createTable(pointTable);
            db.insertRows(pointTable, 0);
            db.createTable(featureTable);
            db.insertRows(featureTable, 0);

dbName = traceGroupSubDir + "" + STRINGS[28];
            db = JdbcAdapterFactory.createAdapterFromSettings(false, dbName);

            long startTime = System.currentTimeMillis();

            db.createTable(traceTable);
            db.insertRows(traceTable, 0);
            db.createTable(pairTable);
            db.insertRows(pairTable, 0);
            long endTime = System.currentTimeMillis();
            System.out.println(STRINGS[51] + Long.toString(endTime - startTime));

            buildGrid(monitor);

            String gridFile = this.outputDirectory + "" +  STRINGS[61];
            grid.save(gridFile);

           // Write meta data
            ParameterTree data = new ParameterTree();
            Date created = new Date();
            String timeStamp = created.toString();
            data.string_put(STRINGS[23], this.gridSizeName);
            data.string_put(STRINGS[70], this.modeName);
            data.bool_put(STRINGS[12], false);
            data.bool_put(STRINGS[56], true);
            data.bool_put(STRINGS[16], true);
            data.int_put(STRINGS[83], this.traceTable.row_count());
            data.int_put(STRINGS[1], this.pairTable.row_count());
            data.int_put(STRINGS[19], this.rowsWritten);
            data.string_put(STRINGS[53], STRINGS[59]);
            data.string_put(STRINGS[62], timeStamp);
            String metadataFile = this.outputDirectory + "" + STRINGS[2];
            data.save(metadataFile);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            hasError = true;
            return  false;
        }
        return true;
    }  // execute

    protected void emitTraceRow(int traceKey, int traceLine, int sp, int recStick)
    {
        try
        {
            if (this.traceIndexByPair.containsKey(traceKey,traceLine)) {}
            else {return;}
            if (this.pairIndexByPair.containsKey(sp, recStick)) {}
            else {return;}
            int traceTableRow = this.traceIndexByPair.get(traceKey,traceLine);
            int pairTableRow = this.pairIndexByPair.get(sp, recStick);
            int traceId = this.traceTable.getInt(traceTableRow, this.traceIdColumn);
            int pairId = this.pairTable.getInt(pairTableRow, this.pairIdColumn);
            double lon1 = this.traceTable.getDouble(traceTableRow, this.traceLonColumn) ;
            double lat1 = this.traceTable.getDouble(traceTableRow, this.traceLatColumn);
            double lon2 = this.pairTable.getDouble(pairTableRow , this.pairLonColumn);
            double lat2 = this.pairTable.getDouble(pairTableRow , this.pairLatColumn);
            // Bin the midpoint between trace and pair
            double avg_lon = 0.5 * (lon1 + lon2);
            double avg_lat = 0.5 * (lat1 + lat2);
            this.grid.setWorldLocation(avg_lon, avg_lat);
            int x = this.grid.binX;
            int y = this.grid.binY;


            this.traceIdCounter++;
            this.rowsWritten++;
//add to table
            int rowId1 = this.outputTable.row_increment();
            this.outputTable.putInt(rowId1, this.outputIdColumn, this.traceIdCounter);
            this.outputTable.putInt(rowId1, this.outputTraceXColumn, traceId);
            this.outputTable.putInt(rowId1, this.outputPairXColumn, pairId);
            this.outputTable.putInt(rowId1, this.outputBinXColumn, x);
            this.outputTable.putInt(rowId1, this.outputBinYColumn, y);
            this.outputTable.putFloat(rowId1, this.outputValueColumn, (float) -9999.0);

            if (this.outputTable.row_count() > 5000)
            {
                this.traceTableHuge.appendTable(this.outputTable);
                this.outputTable.row_clear(false);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }  // emitTraceRow

    protected void buildGrid( IProgressMonitor monitor)
    {
        try
        {
            String message = STRINGS[68];
            monitor.setMessage_Level1(message);
            this.traceIdCounter = 999; //so the first one starts at 1000.
            this.rowsWritten = 0;

            for (int i = 0; i < this.traceTable.row_count(); i++)
            {
                int traceKey = this.traceTable.getInt(i, this.traceKeyColumn);
                int recieverX = this.traceTable.getInt(i, this.traceXColumn);
                this.traceIndexByPair.put(new Integer(i) ,traceKey,recieverX);
            }
            for (int i = 0; i < this.pairTable.row_count(); i++)
            {
                int traceKey = this.pairTable.getInt(i, this.pairKeyColumn);
                int recieverX = this.pairTable.getInt(i, this.pairXColumn);
                this.pairIndexByPair.put(new Integer(i),traceKey,recieverX);
            }
            // Loop through segments
            for (int i = 0; i < this.segmentTable.row_count(); i++)
            {
                double percentDone = 100.0 * i / this.segmentTable.row_count();
                monitor.setPercentDone(percentDone);

                int segmentTraceKey = this.segmentTable.getInt(i, this.segmentKeyColumn);
                int segmentPair1 = this.segmentTable.getInt(i, this.segmentStartColumn);
                int segmentPair2 = this.segmentTable.getInt(i, this.segmentEndColumn);
                int segmentPairIncrement = this.segmentTable.getInt(i, this.segmentStepColumn);
                int pairSpacing = Math.round( this.segmentTable.getFloat(i, this.segmentSpacingColumn));
                pairSpacing = Math.max(pairSpacing, 1);

                // every range with the segment's key
                for (int j = 0; j < this.rangeTable.row_count(); j++)
                {
                    int rangeTraceKey = this.rangeTable.getInt(j, this.rangeKeyColumn);
                    if (rangeTraceKey == segmentTraceKey)
                    {
                        int recieverX1 = this.rangeTable.getInt(j, this.rangeStartColumn);
                        int receiverPair1 = this.rangeTable.getInt(j, this.rangeEndColumn);
                        int receiverPair2 = this.rangeTable.getInt(j, this.rangeStepColumn);
                        float rangeSpacing = this.rangeTable.getFloat(j, this.rangeSpacingColumn);
                        int rangePairSpacing = Math.round(rangeSpacing);
                        rangePairSpacing = Math.max(rangePairSpacing, 1);

                        for (int sp = segmentPair2; sp <= segmentPairIncrement; sp += pairSpacing)
                        {
                            for (int p = receiverPair1; p <= receiverPair2; p+=rangePairSpacing)
                            {
                                emitTraceRow(segmentPair1, sp, recieverX1, p);
                            }
                        }
                    }
                }

                String status = String.format(STRINGS[25], this.traceIdCounter - 999);
                System.out.println(status);
                monitor.setMessage_Level2(status);
            }

            if (this.outputTable.row_count() > 0)
            {
                this.traceTableHuge.appendTable(this.outputTable);
                this.outputTable.row_clear(false);
            }
            this.traceTableHuge.finishedAppending(null);
            this.traceTableHuge = null;
            String message2 =  STRINGS[77];
            monitor.setMessage_Level1(message2);

            new TraceTable_Huge_Wrapper(this.traceSubDirectory);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }  // buildGrid

    protected void parseInputFile( IProgressMonitor monitor)
    {
        try
        {

            BufferedReader reader = new BufferedReader(new FileReader(inputFile));

            String line = reader.readLine();
            int segmentTraceKey = -9999;

            int receiverStick = -9999;
            int traceIdCounter = 999; // So that trace number starts with 1000
            int spIdCounter = 999;
            while (line != null)
            {
                if(stopRequested)
                {
                    break;
                }

                ArrayList<String> tokens = Tools_Strings.tokenizer(line);

                if (tokens.size() >= 6 && tokens.get(0).equalsIgnoreCase(STRINGS[63]))
                {
                    // name, x, y, value, flag
                    int name = Integer.parseInt(tokens.get(1));
                    int x = Integer.parseInt(tokens.get(2));
                    int y = Integer.parseInt(tokens.get(3));
                    float value = Float.parseFloat(tokens.get(4));
                    int flag = Integer.parseInt(tokens.get(5));

                    int row = pointTable.row_increment();
                    pointTable.putInt(row, pointSourceColumn, name);
                    pointTable.putInt(row, pointXColumn, x);
                    pointTable.putInt(row, pointYColumn, y);
                    pointTable.putFloat(row, pointValueColumn, value);
                    pointTable.putInt(row, pointFlagColumn, flag);
                }
                if (tokens.size() >= 7 && tokens.get(0).equalsIgnoreCase(STRINGS[24]))
                {
                    // id, x, y, weight, class, name
                    int id = Integer.parseInt(tokens.get(1));
                    int easting = Integer.parseInt(tokens.get(2));
                    int northing = Integer.parseInt(tokens.get(3));
                    float weight = Float.parseFloat(tokens.get(4));
                    int classId = Integer.parseInt(tokens.get(5));
                    String name = tokens.get(6);

                    int row = featureTable.row_increment();
                    featureTable.putInt(row, featureIdColumn, id);
                    featureTable.putInt(row, featureXColumn, easting);
                    featureTable.putInt(row, featureYColumn, northing);
                    featureTable.putFloat(row, featureWeightColumn, weight);
                    featureTable.putInt(row, featureClassColumn, classId);
                    featureTable.putString(row, featureNameColumn, name);
                }
                if (tokens.size() >= 2 && tokens.get(0).equalsIgnoreCase(STRINGS[75])) {
                // key for the following segment lines
                segmentTraceKey = Integer.parseInt(tokens.get(1));
                }
                if (tokens.size() >= 5 && tokens.get(0).equalsIgnoreCase(STRINGS[55])) {
                    int segmentTraceStart = Integer.parseInt(tokens.get(1));
                    int segmentTraceEnd = Integer.parseInt(tokens.get(2));
                    int segmentIncrement = Integer.parseInt(tokens.get(3));
                    float segmentSpacing = Float.parseFloat(tokens.get(4));

                    int row = segmentTable.row_increment();
                    segmentTable.putInt(row, segmentKeyColumn, segmentTraceKey);
                    segmentTable.putInt(row, segmentStartColumn, segmentTraceStart);
                    segmentTable.putInt(row, segmentEndColumn, segmentTraceEnd);
                    segmentTable.putInt(row, segmentStepColumn, segmentIncrement);
                    segmentTable.putFloat(row, segmentSpacingColumn, segmentSpacing);
                }
                if (tokens.size() >= 2 && tokens.get(0).equalsIgnoreCase(STRINGS[45]))
                {
                    // key for the following range lines
                    receiverStick = Integer.parseInt(tokens.get(1));
                }

                if (tokens.size() >= 5 && tokens.get(0).equalsIgnoreCase(STRINGS[48]))
                {
                    int inline1 = Integer.parseInt(tokens.get(1));
                    int inline2 = Integer.parseInt(tokens.get(2));
                    int inlineIncrement = Integer.parseInt(tokens.get(3));
                    float inlineSpacing = Float.parseFloat(tokens.get(4));

                    int row = rangeTable.row_increment();
                    rangeTable.putInt(row, rangeKeyColumn, receiverStick);
                    rangeTable.putInt(row, rangeStartColumn, inline1);
                    rangeTable.putInt(row, rangeEndColumn, inline2);
                    rangeTable.putInt(row, rangeStepColumn, inlineIncrement);
                    rangeTable.putFloat(row, rangeSpacingColumn, inlineSpacing);
                }

                if (tokens.size() >= 10 && tokens.get(0).equalsIgnoreCase(STRINGS[44]))
                {
                    // key, from, to, spacing(float), x1, y1, x2, y2, zAvg
                    int pairKey = Integer.parseInt(tokens.get(1));
                    int sourceStationStart = Integer.parseInt(tokens.get(2));
                    int sourceStationEnd = Integer.parseInt(tokens.get(3));
                    float receiverStickSpacingf = Float.parseFloat(tokens.get(4));
                    int receiverStickSpacing = Math.round(receiverStickSpacingf);
                    receiverStickSpacing = Math.max(receiverStickSpacing, 1);

                    double lon1 = Double.parseDouble(tokens.get(5));
                    double lat1 = Double.parseDouble(tokens.get(6));
                    double lon2 = Double.parseDouble(tokens.get(7));
                    double lat2 = Double.parseDouble(tokens.get(8));
                    double zAvg = Double.parseDouble(tokens.get(9));

                    // Per-station step, interpolated linearly between both ends
                    double lon = 0.0;
                    double lat = 0.0;
                    if (sourceStationEnd > sourceStationStart)
                    {
                         lon = (1) * (lon2 - lon1) / (sourceStationEnd - sourceStationStart);
                         lat = (1) * (lat2 - lat1) / (sourceStationEnd - sourceStationStart);
                    }

                    int totalPairs = 1 + ((sourceStationEnd - sourceStationStart) / receiverStickSpacing);

                        for (int j = 0; j < totalPairs; j++) {
                            spIdCounter++;

                            int sp = sourceStationStart + j * receiverStickSpacing ;
                            double lonj = lon1 + lon*(sp - sourceStationStart);
                            double latj = lat1 + lat*(sp - sourceStationStart);

                            int row = this.pairTable.row_increment();

                            this.pairTable.putInt(row, this.pairIdColumn, spIdCounter);
                            this.pairTable.putInt(row, this.pairXColumn, sp);
                            this.pairTable.putInt(row, this.pairKeyColumn, pairKey);
                            this.pairTable.putInt(row, this.pairFlagColumn, 1);
                            this.pairTable.putDouble(row, this.pairLonColumn, lonj);
                            this.pairTable.putDouble(row, this.pairLatColumn, latj);
                            this.pairTable.putDouble(row, this.pairDepthColumn, zAvg);
                        }
                }

if (tokens.size() >= 10 && tokens.get(0).equalsIgnoreCase(STRINGS[90]))
                {
                    // key, from, to, spacing(float), x1, y1, x2, y2, zAvg
                    int traceKey = Integer.parseInt(tokens.get(1));
                    int receiverStickStart = Integer.parseInt(tokens.get(2));
                    int receiverStickEnd = Integer.parseInt(tokens.get(3));
                    float receiverXIncrementf = Float.parseFloat(tokens.get(4));
                    int receiverXIncrement = Math.round(receiverXIncrementf);
                    receiverXIncrement = Math.max(receiverXIncrement, 1);
                    double lon1 = Double.parseDouble(tokens.get(5));
                    double lat1 = Double.parseDouble(tokens.get(6));
                    double lon2 = Double.parseDouble(tokens.get(7));
                    double lat2 = Double.parseDouble(tokens.get(8));
                    double zAvg = Double.parseDouble(tokens.get(9));

                    // Per-station step, interpolated linearly between both ends
                    double lon = 0.0;
                    double lat = 0.0;
                    if (receiverStickEnd > receiverStickStart) {
                        lon = (1) * (lon2 - lon1) / (receiverStickEnd - receiverStickStart);
                        lat = (1) * (lat2 - lat1) / (receiverStickEnd - receiverStickStart);
                    }

                    int totalReceivers = 1 + ((receiverStickEnd - receiverStickStart) / receiverXIncrement);

                    for (int j = 0; j < totalReceivers; j++) {
                        traceIdCounter++;

                        int receiverX = receiverStickStart + j * receiverXIncrement;
                        double lonj = lon1 + lon*(receiverX - receiverStickStart);
                        double latj = lat1 + lat*(receiverX - receiverStickStart);

                        int row = this.traceTable.row_increment();

                        this.traceTable.putInt(row, this.traceIdColumn, traceIdCounter);
                        this.traceTable.putInt(row, this.traceXColumn, receiverX);
                        this.traceTable.putInt(row, this.traceKeyColumn, traceKey);
                        this.traceTable.putInt(row, this.traceFlagColumn, 1);
                        this.traceTable.putDouble(row, this.traceLonColumn, lonj);
                        this.traceTable.putDouble(row, this.traceLatColumn, latj);
                        this.traceTable.putDouble(row, this.traceDepthColumn, zAvg);
                    }
                }

                //Read next line
                line = reader.readLine();
            } // while
            reader.close();

        } catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
    }   // parseInputFile
}
