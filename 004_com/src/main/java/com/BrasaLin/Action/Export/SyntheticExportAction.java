/*
 * Builds a synthetic survey with SyntheticCreator from parameters2 and writes three little-endian
 * binary files into outputDirectory: a shot table, a receiver table and a picks file. runAction
 * deletes any earlier output files and then the directory itself, recreates the directory, and
 * only then calls writeTable for shots, writeTable for receivers and writeBinaryPicks, in that
 * order. The creator field is set in runAction and read by writeBinaryPicks, so writeBinaryPicks
 * depends on runAction having built the geometry first. Any exception is handed to
 * ExceptionMonitor and makes runAction return false.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class SyntheticExportAction extends AbstractAction {

    /**
     * Base path of the export; each output file name is formed by plain string concatenation with
     * it, and the directory is deleted and recreated on every run.
     */
    public String outputDirectory;

    /**
     * Passed unchanged to SyntheticCreator for both geometry and velocity model setup, so it must
     * be set before runAction is called.
     */
    public ParameterTree parameters2;

    /**
     * Creator built by the latest runAction; writeBinaryPicks calls it, so it is non-null only
     * after runAction has reached its creation step.
     */
    protected SyntheticCreator creator;

    /**
     * Messages and column names used throughout this class, read by fixed index and filled once by
     * the static initializer.
     */
    private static final String[] lookupStrings;

    // Decodes the string table used by this action.
    static {
        String[] decoded = new String[29];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 9;
        int position = -1;
        int key = 89;
        boolean secondPart = false;
        // Each pass takes one chunk, whose length comes from the character just before it, XORs
        // every character with the key combined with a mask cycling over seven values, and stores
        // the result; when the first source is used up, the loop switches once to a second source
        // and key, then stops.
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 100;
                        break;
                    case 1:
                        mask = 102;
                        break;
                    case 2:
                        mask = 63;
                        break;
                    case 3:
                        mask = 36;
                        break;
                    case 4:
                        mask = 92;
                        break;
                    case 5:
                        mask = 90;
                        break;
                    default:
                        mask = 64;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = 8;
            position = -1;
            key = 120;
            secondPart = true;
        }
        lookupStrings = decoded;
    }

    public SyntheticExportAction() {
        reportEnabled = false;
        name = lookupStrings[5];
        dirty = false;
        limit = 512;
    }

    @Override
    public boolean runAction(IProgressMonitor progress) {
        try {
            String shotFile = outputDirectory + lookupStrings[11];
            String recFile = outputDirectory + lookupStrings[20];
            String pickFile = outputDirectory + lookupStrings[24];
            File pickfile = new File(pickFile);

            // Old files are removed before the directory because File.delete removes a directory
            // only when it is empty; any failed delete aborts the run with a message naming the
            // path.
            if (pickfile.exists()) {
                if (!pickfile.delete()) {
                    throw new Exception(lookupStrings[26] + pickFile);
                }
            }

            File shotfile = new File(shotFile);
            if (shotfile.exists())
                if (!shotfile.delete()) {
                    throw new Exception(lookupStrings[25] + shotFile);
                }

            File recfile = new File(recFile);
            if (recfile.exists())
                if (!recfile.delete()) {
                    throw new Exception(lookupStrings[25] + recFile);
                }

            // Removing the directory lets the mkdir call below succeed; if it were still present,
            // mkdir would return false and the run would end with an exception.
            File dir = new File(outputDirectory);
            if (dir.exists())
                if (!dir.delete()) {
                    throw new Exception(lookupStrings[25] + outputDirectory);
                }

            // Geometry and velocity model are both set from the same parameters before the shot
            // and receiver tables are taken from the creator.
            creator = new SyntheticCreator();
            creator.createGeometry(this.parameters2);
            creator.setVelocityModel(this.parameters2);
            Table_Abstract stable = creator.getShotTable();
            Table_Abstract rtable = creator.getReceiverTable();
            int numshots = stable.row_count();
            int numrecs = rtable.row_count();
            try {
                System.out.println(lookupStrings[0] + Integer.toString(numshots));
                System.out.println(lookupStrings[18] + Integer.toString(numrecs));
                // mkdir creates only the last path element, so the parent of outputDirectory must
                // already exist.
                if (!dir.mkdir()) {
                    throw new Exception(lookupStrings[14] + outputDirectory);
                }

                System.out.println(lookupStrings[19]);
                writeTable(stable, shotfile);

                System.out.println(lookupStrings[22]);
                writeTable(rtable, recfile);

                System.out.println(lookupStrings[23]);
                writeBinaryPicks(pickfile);
                System.out.println(lookupStrings[16]);
            } catch (Exception e) {
                throw e;
            }

            return true;
        } catch (Exception ex) {
            com.SoldeBex.Shared.ExceptionMonitor.add(ex);
            return false;
        }
    }

    /**
     * Writes one fixed 72-byte little-endian record per table row: a constant marker, five ints
     * (uid, gun, uphole, shot depth, fsp), then six doubles. The uid column name is the table's
     * own name plus a suffix, which lets the same method serve both the shot and the receiver
     * table.
     */
    private void writeTable(Table_Abstract mastertable, File file) throws Exception{
        
        RefractionContext[] shots = ShotTableExporter.getShots();
        
        try {
            FileOutputStream fos= new FileOutputStream(file);
            try {
                if(!file.exists()) {
                    if(!file.createNewFile()) {
                          throw new Exception(lookupStrings[12] + file.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                throw e;
            }
            
            FileChannel fch = fos.getChannel();
            int sBufferaa = 1341;
            int dim0aa = mastertable.row_count();
            int dim1aa = 18;
            // Each record holds six 4-byte ints and six 8-byte doubles, 24 + 48 = 72 bytes,
            // matching the 18 four-byte slots reserved here; for 100 rows the buffer is 7,200
            // bytes. The int product stays in range only up to 29,826,161 rows.
            int sizeaa = dim0aa * dim1aa * 4;
            ByteBuffer bbbaa = ByteBuffer.allocate(sizeaa);
            // Every int and double is stored low byte first, whatever the platform order.
            bbbaa.order(ByteOrder.LITTLE_ENDIAN);
            
            String uid = mastertable.name() + lookupStrings[17];
            
            int uid_index = mastertable.column_indexOfColumn(uid);
            int fsp_index = mastertable.column_indexOfColumn(lookupStrings[2]);
            int gun_index = mastertable.column_indexOfColumn(lookupStrings[1]);
            int uphole_index = mastertable.column_indexOfColumn(lookupStrings[6]);
            int shotdepth_index = mastertable.column_indexOfColumn(lookupStrings[15]);
            int srcay_index = mastertable.column_indexOfColumn(lookupStrings[3]);
            int shotElevation_index = mastertable.column_indexOfColumn(lookupStrings[27]);
            int shotEasting_index = mastertable.column_indexOfColumn(lookupStrings[10]);
            
            // -999 marks an optional column that is absent; the row loop then writes 0.0 in its
            // place instead of reading the table.
            int baser_index = -999;
            if(mastertable.column_exists(lookupStrings[13])) {
                baser_index = mastertable.column_indexOfColumn(lookupStrings[4]);
            }
            
            int redvel_index = -999;
            if(mastertable.column_exists(lookupStrings[28])) {
                redvel_index = mastertable.column_indexOfColumn(lookupStrings[9]);
            }
            
            int bias_index = -999;
            if(mastertable.column_exists(lookupStrings[7])) {
                bias_index = mastertable.column_indexOfColumn(lookupStrings[21]);
            }
            
            // Written at the start of every record, ahead of the row's own fields.
            int hnh = 90909;
            
            rows:
            {
                for (int shot = 0; shot < dim0aa; ++shot) {
                    bbbaa.putInt(hnh);
                    bbbaa.putInt(mastertable.getInt(shot, uid_index));
                    bbbaa.putInt(mastertable.getInt(shot, gun_index));
                    bbbaa.putInt(mastertable.getInt(shot, uphole_index));
                    bbbaa.putInt(mastertable.getInt(shot, shotdepth_index));
                    bbbaa.putInt(mastertable.getInt(shot, fsp_index));
                    bbbaa.putDouble(mastertable.getDouble(shot, srcay_index));
                    bbbaa.putDouble(mastertable.getDouble(shot, shotElevation_index));
                    bbbaa.putDouble(mastertable.getDouble(shot, shotEasting_index));
                    if(shots == null) {
                        break rows;
                    }
                    bbbaa.putDouble(baser_index < 0? 0 : mastertable.getDouble(shot, baser_index));
                    bbbaa.putDouble(redvel_index < 0? 0 : mastertable.getDouble(shot, redvel_index));
                    bbbaa.putDouble(bias_index < 0? 0 : mastertable.getDouble(shot, bias_index));
                }
                
                // flip sets the limit to the bytes actually put and the position back to 0, so the
                // single write sends exactly the filled records.
                bbbaa.flip();
                fch.write(bbbaa);
            }
            // The channel is closed before the stream it was obtained from.
            fch.close();
            fos.flush();
            fos.close();
        } catch (Exception e) {
            throw e;
        }
    }
        
    /**
     * Creates the picks file and hands the creator both a 12-byte little-endian buffer, room for
     * three 4-byte values, and the file's channel, so the creator does the writing itself.
     */
    private void writeBinaryPicks (File file) throws Exception{
        try {
            FileOutputStream fos= new FileOutputStream(file);
            try {
                if(!file.exists()) {
                    if(!file.createNewFile()) {
                          throw new Exception(lookupStrings[8] + file.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                throw e;
            }
            
            FileChannel fch = fos.getChannel();
            
            int cap = 3 * 4;
            ByteBuffer bytebuffer = ByteBuffer.allocate(cap);
            bytebuffer.order(ByteOrder.LITTLE_ENDIAN);
            creator.createBinaryPicks(bytebuffer,fch);
            
            fch.close();
            fos.flush();
            fos.close();
            
        } catch (Exception e) {
            throw e;
        }
    
    }
}
