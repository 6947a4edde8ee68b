package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class SyntheticDataExport extends ActionBase
{
    private static final String[] STRINGS;

    static
    {
        String[] strings = new String[29];
        int count = decodeSegment("", '\u000b', 26, strings, 0);
        decodeSegment("", '\t', 91, strings, count);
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
                        mask = 55;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 115;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    case 4:
                        mask = 46;
                        break;
                    case 5:
                        mask = 117;
                        break;
                    default:
                        mask = 107;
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

    public SyntheticDataExport()
    {
    //set minimal default variables
        logsProgress = false;
        title = STRINGS[6];
        cancelable = false;
        bufferSize = 512;
    }

    public String directory;
    public ParameterTree syntheticParameters;

    protected SyntheticCreator creator;


    /**
     * Executes this action.
     */
    @Override
    public boolean execute(IProgressMonitor monitor) {

        try
        {


            String picksDir = directory + STRINGS[27];
            String tracesDir = directory + STRINGS[15];
            String headerDir = directory + STRINGS[28];

            //remove any previous output



            File headerFile = new File(headerDir);
            if(headerFile.exists()){
                boolean exists = headerFile.delete();
                if(!exists) throw new Exception(STRINGS[25] + headerDir);
            }

            File picksFile = new File(picksDir);
            if(picksFile.exists() ){
                boolean exists = picksFile.delete();
                if(!exists) throw new Exception(STRINGS[18] + picksDir);
            }

            File tracesFile = new File(tracesDir );
            if(tracesFile.exists()){
                boolean exists = tracesFile.delete();
                if(!exists) throw new Exception(STRINGS[18] + tracesDir);
            }

            File file = new File(directory);
            if(file.exists()){
                boolean exists = file.delete();
                if(!exists) throw new Exception(STRINGS[18] + directory);
            }

            creator = new SyntheticCreator();

            //CREATE SETUP
            creator.createGeometry(syntheticParameters);

            //CREATE VELOCITY MODEL
            creator.setVelocityModel(syntheticParameters);


            //CREATE TABLES
            Table_Abstract srcTable = creator.getShotTable();
            Table_Abstract rcvrTable = creator.getReceiverTable();

            int rows = srcTable.row_count();
            int cols = rcvrTable.row_count();

            try {
                System.out.println(STRINGS[24] + Integer.toString(rows));
                System.out.println(STRINGS[26] + Integer.toString(cols));

                boolean created = file.mkdir();
                if (!created) throw new Exception(STRINGS[21] + directory);
            }
            catch (Exception ex)
            {
                throw ex;
            }

            System.out.println(STRINGS[3]);

            //write shot table in binary format
            writeTableBinary(srcTable, picksFile);
            System.out.println(STRINGS[22]);

            //write receiver table in binary format
            writeTableBinary(rcvrTable, tracesFile);
            System.out.println(STRINGS[10]);

            writePicks(headerFile);
            System.out.println(STRINGS[4]);

            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }
    private void writeTableBinary(Table_Abstract table, File file) throws Exception
    {
        int[] flags = TraceTableTextExport.getSharedFlags();
        try {


            FileOutputStream headerOut = new FileOutputStream(file);

            try {
                if (!file.exists()) {
                    try {
                        boolean created = file.createNewFile();
                        if (!created) throw new Exception(STRINGS[12] + file.getAbsolutePath());
                    } catch (Exception ex) {
                        throw ex;
                    }
                }
            } catch (Exception ex) {
                throw ex;
            }

            FileChannel hc = headerOut.getChannel();

            int PICKTYPE_ENERGYSOURCE = 1341;
            int rowCount = table.row_count();
            ByteBuffer buffer = ByteBuffer.allocate( 9 * 8 * rowCount);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            int traceIndex = table.column_indexOfColumn(table.name() + STRINGS[14]);

            int sourceIndex = table.column_indexOfColumn(STRINGS[16]);

            int dateIndex = table.column_indexOfColumn(STRINGS[19]);

            int timeIndex = table.column_indexOfColumn(STRINGS[0]);

            int delayIndex = table.column_indexOfColumn(STRINGS[23]);

            int extraXIndex = table.column_indexOfColumn(STRINGS[9]);

            int extraYIndex = table.column_indexOfColumn(STRINGS[7]);

            int extraZIndex = table.column_indexOfColumn(STRINGS[17]);

            //optional columns, -999 when missing
            int weatheringZIndex = -999;

            if (table.column_exists(STRINGS[20]))
                weatheringZIndex = table.column_indexOfColumn(STRINGS[2]);

            int staticIndex = -999;
            if (table.column_exists(STRINGS[8]))
                staticIndex = table.column_indexOfColumn(STRINGS[11]);

            int velIndex = -999;
            if (table.column_exists(STRINGS[13]))
                velIndex = table.column_indexOfColumn(STRINGS[1]);

            writeRows:
            {
                for (int i = 0; i < rowCount; i++)
                {
                    //fixed record marker
                    buffer.putInt(90909);

                    int traceNumber = table.getInt(i, traceIndex);
                    buffer.putInt(traceNumber);

                    int jDate = table.getInt(i, dateIndex);
                    buffer.putInt(jDate);

                    int shotTime = table.getInt(i, timeIndex);
                    buffer.putInt(shotTime);

                    int recordingTime = table.getInt(i, delayIndex);
                    buffer.putInt(recordingTime);

                    int srcNum = table.getInt(i, sourceIndex);
                    buffer.putInt(srcNum);

                    double Xsource = table.getDouble(i, extraXIndex);
                    buffer.putDouble(Xsource);

                    double Ysource = table.getDouble(i, extraYIndex);
                    buffer.putDouble(Ysource);

                    double sourceElev = table.getDouble(i, extraZIndex);
                    buffer.putDouble(sourceElev);

                    if (flags == null) break writeRows;
                    if (weatheringZIndex >= 0)
                    {
                        double sourceDepth = table.getDouble(i, weatheringZIndex);
                        buffer.putDouble(sourceDepth);
                    } else  buffer.putDouble(0);


                    if (staticIndex >= 0)
                    {
                        double shotCorrection = table.getDouble(i, staticIndex);
                        buffer.putDouble(shotCorrection);
                    } else buffer.putDouble(0);

                    if (velIndex >= 0)
                    {
                        double shotVelocity = table.getDouble(i, velIndex);
                        buffer.putDouble(shotVelocity);
                    } else buffer.putDouble(0);

                }

                buffer.flip();
                hc.write(buffer);
            }

            hc.close();
            headerOut.flush();
            headerOut.close();

        } catch (Exception ex) {
            throw ex;
        }
    }

    private void writePicks(File writeToFile) throws Exception
    {
        try
        {

            FileOutputStream out = new FileOutputStream(writeToFile);

            if (!writeToFile.exists())
            {
                try
                {
                    boolean created = writeToFile.createNewFile();
                    if (!created) throw new Exception( STRINGS[5] + writeToFile.getAbsolutePath());
                }
                catch (Exception ex)
                {
                    throw ex;
                }
            }

                FileChannel c = out.getChannel();
            int byteBufferSize = 12;

            ByteBuffer buffer = ByteBuffer.allocate(byteBufferSize);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            creator.createBinaryPicks(buffer, c);

            c.close();
            out.flush();
            out.close();


        } catch (Exception ex) {
            throw ex;
        }

    }


}
