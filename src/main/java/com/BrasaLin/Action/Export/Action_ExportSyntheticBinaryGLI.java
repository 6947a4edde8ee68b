/*
 * Builds a synthetic survey from ParamTree with SyntheticCreator and writes it as three
 * little-endian binary files, shot.dat, rec.dat and pick.dat, inside OutputPath. work deletes any
 * earlier files and the directory, builds the geometry and velocity model, recreates the
 * directory, then writes shots and receivers through outputTable and picks through outputPicks.
 * m_syntheticCreator is set in work and read by outputPicks, so picks can only be written after
 * the geometry exists. Any exception, including one from the helpers, is passed to
 * ExceptionMonitor and work returns false.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class Action_ExportSyntheticBinaryGLI
        extends Action_Base
{
    public Action_ExportSyntheticBinaryGLI()
    {
        this.RequiresRefractionStaticsProject = false;
        this.Description = "Create binary GLI file using synthetic geometry and picks";
        this.RequiresDelayTimeData = false;
        this.MemoryRequired = 512;
    }

    public String OutputPath;
    public ParameterTree ParamTree;
    /**
     * Holds the creator built in work so that outputPicks can reach the same geometry and velocity
     * model.
     */
    protected SyntheticCreator m_syntheticCreator;

    @Override
    public boolean work(IProgressMonitor messageServer)
    {
        try
        {
            String sShotPath = OutputPath + "/shot.dat";
            String sRecPath = OutputPath + "/rec.dat";
            String sPickPath = OutputPath + "/pick.dat";

            // if files exist, try and delete them
            File pickFile = new File(sPickPath);
            // Files are deleted before their directory because File.delete fails on a directory
            // that still has entries.
            if(pickFile.exists()) {
                boolean bOk = pickFile.delete();
                if(!bOk) {
                    throw new Exception("unable to delete : " + sPickPath);
                }
            }
            File shotFile = new File(sShotPath);
            if(shotFile.exists()) {
                boolean bOk = shotFile.delete();
                if(!bOk) {
                    throw new Exception("unable to delete : " + sShotPath);
                }
            }
            File recFile = new File(sRecPath);
            if(recFile.exists()) {
                boolean bOk = recFile.delete();
                if(!bOk) {
                    throw new Exception("unable to delete : " + sRecPath);
                }
            }
            // Removing the directory makes the later mkdir start from a missing path, since mkdir
            // returns false for an existing one.
            File outputDir = new File(OutputPath);
            if(outputDir.exists()) {
                boolean bOk = outputDir.delete();
                if(!bOk) {
                    throw new Exception("unable to delete : " + OutputPath);
                }
            }

            m_syntheticCreator = new SyntheticCreator();
            m_syntheticCreator.createGeometry(ParamTree);
            m_syntheticCreator.setVelocityModel( ParamTree );


            Table_Abstract shotTable = m_syntheticCreator.getShotTable();
            Table_Abstract recTable = m_syntheticCreator.getReceiverTable();

            int nShots = shotTable.row_count();
            int nRecs = recTable.row_count();

            System.out.println("nShots = " + Integer.toString(nShots));
            System.out.println("nRecs = " + Integer.toString(nRecs));

            // create directory
            boolean bOk = outputDir.mkdir();
            if(!bOk) {
                throw new Exception("unable to create directory : " + OutputPath);
            }

            // write out shot file
            System.out.println("writing shots");
            outputTable(shotTable, shotFile);

            System.out.println("writing recs");
            outputTable(recTable, recFile);

            System.out.println("writing picks");
            outputPicks(pickFile);

            System.out.println("Success!");

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }

        return true;

    }

    // output a table
    private void outputTable(Table_Abstract table, File file) throws Exception{
        try {
            // Opening the stream creates the file, so the exists check below normally finds it and
            // skips createNewFile.
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            boolean bOk = true;
            if(!file.exists()) {
                bOk = file.createNewFile();
            }
            if(!bOk) {
                throw new Exception("unable to create file : " + file.getAbsolutePath());
            }

            FileChannel wChannel = fileOutputStream.getChannel();

            int nMagic = 1341;
            int nRows = table.row_count();
            // Each row is six 4-byte ints plus six 8-byte doubles, which is 72 bytes. A table of
            // 100 rows therefore needs a 7200-byte buffer, filled completely before one write.
            int RowSizeInBytes = 4 * 6 + 6 * 8;
            int fileSize = nRows * RowSizeInBytes;

            ByteBuffer bb = ByteBuffer.allocate(fileSize);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            // get column indices from table
            String colNameID =  table.name() + "ID";
            int colID = table.column_indexOfColumn(colNameID);
            int colKilled = table.column_indexOfColumn("Killed");
            int colLine = table.column_indexOfColumn("LineNumber");
            int colPoint = table.column_indexOfColumn("PointNumber");
            int colIndex = table.column_indexOfColumn("PointIndex");
            int colX = table.column_indexOfColumn("Easting");
            int colY = table.column_indexOfColumn("Northing");
            int colZ = table.column_indexOfColumn("Elevation");
            // -999 marks an optional column the table lacks; rows then get 0.0 in that slot, so
            // every row keeps the same 72-byte size.
            int colD = -999;
            if(table.column_exists("PointDepth"))
                colD = table.column_indexOfColumn("PointDepth");
            int colU = -999;
            if(table.column_exists("UpholeTime"))
                colU = table.column_indexOfColumn("UpholeTime");
             int colW = -999;
            if(table.column_exists("WaterDepth"))
                colW = table.column_indexOfColumn("WaterDepth");

            // now write out data
            for(int iRow = 0; iRow < nRows; iRow++) {
                // Field order per row: the constant 90909, then ID, line, point, point index and
                // killed flag as ints. After these come easting, northing, elevation, point depth,
                // uphole time and water depth as doubles.
                bb.putInt(90909);
                bb.putInt(table.getInt(iRow,colID));
                bb.putInt(table.getInt(iRow,colLine));
                bb.putInt(table.getInt(iRow,colPoint));
                bb.putInt(table.getInt(iRow,colIndex));
                bb.putInt(table.getInt(iRow,colKilled));

                bb.putDouble(table.getDouble(iRow,colX));
                bb.putDouble(table.getDouble(iRow,colY));
                double z = table.getDouble(iRow,colZ);
                bb.putDouble(z);

               if(colD >= 0)
                    bb.putDouble(table.getDouble(iRow, colD));
                else
                    bb.putDouble(0.0);

                if(colU >= 0)
                    bb.putDouble(table.getDouble(iRow, colU));
                else
                    bb.putDouble(0.0);

                if(colW >= 0)
                    bb.putDouble(table.getDouble(iRow, colW));
                else
                    bb.putDouble(0.0);

            }

            // flip the bytebuffer
            bb.flip();

            // write out
            wChannel.write(bb);

            // close files
            wChannel.close();
            // The channel and the stream share one file, and both are closed after the single
            // buffer write.
            fileOutputStream.flush();
            fileOutputStream.close();

        }
        catch(Exception ex) {
            // The exception is rethrown unchanged so work's catch reports it and returns false.
            throw ex;
        }

    }

    // output picks
    private void outputPicks(File file) throws Exception{
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            boolean bOk = true;
            if(!file.exists()) {
                bOk = file.createNewFile();
            }
            if(!bOk) {
                throw new Exception("unable to create file : " + file.getAbsolutePath());
            }

            FileChannel wChannel = fileOutputStream.getChannel();

            // The buffer holds one pick row of three ints. The creator is given both the buffer
            // and the channel and does all pick writing itself.
            int nRowSize = 3 * 4;    // 3 int columns

            ByteBuffer bb = ByteBuffer.allocate(nRowSize);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            // write out data
            m_syntheticCreator.createBinaryPicks(bb, wChannel);

            // close files
            wChannel.close();
            // Closing here happens only when createBinaryPicks returns normally.
            fileOutputStream.flush();
            fileOutputStream.close();

        }
        catch(Exception ex) {
            throw ex;
        }

    }

}
