/*
 * Builds geometry through a SyntheticCreator from the parameter tree and writes three
 * little-endian binary files derived from outputPath: two tables from the creator and a picks
 * file. execute first removes any earlier output files and then the output path itself, creates
 * the geometry and velocity model, recreates the directory, and then calls writeTableBinary twice
 * followed by writeBinaryPicks. The creator field is set in execute and read by writeBinaryPicks,
 * so that method only works after execute has assigned it. All message and path text is taken by
 * index from the strings table, which the static block fills once.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class GeometryExporter extends BaseAction
{
    /**
     * Each output file path is this value with a suffix from strings appended directly, with no
     * separator added here, and the same value is also deleted and recreated as a directory.
     */
    public String outputPath;
    public ParameterTree parameters;
    /**
     * Replaced on every execute call before any file is written, so writeBinaryPicks always sees
     * the creator that produced the tables just exported.
     */
    protected SyntheticCreator creator;
    /**
     * Holds 29 entries in fixed positions, filled by the two decodeSegment calls in sequence; code
     * everywhere indexes into it directly.
     */
    private static final String[] strings;

    static
    {
        String[] decoded = new String[29];
        // decodeSegment returns the next free index, so the second call appends its entries right
        // after those of the first segment.
        int count = decodeSegment("", '\f', 68, decoded, 0);
        decodeSegment("", '\u001d', 57, decoded, count);
        strings = decoded;
    }

    public GeometryExporter()
    {
        // execute reads outputPath and parameters, and this constructor leaves both unset, so the
        // caller has to assign them first.
        this.requiresProject = false;
        this.description = strings[19];
        this.showsDialog = false;
        this.category = 512;
    }

    @Override
    public boolean execute(IProgressMonitor monitor)
    {
        try
        {
            String shot_file = this.outputPath + strings[3];
            String rec_file	 = this.outputPath + strings[17];
            String pick_file = this.outputPath + strings[12];

            // The files are removed before the directory because File.delete removes a directory
            // only when it is empty. A failed delete of an existing file throws, and execute's
            // outer catch turns that into a false result.
            File pick_file_f = new File(pick_file);
            if(pick_file_f.exists())
            {
                boolean deleted = pick_file_f.delete();
                try {if(!deleted)
                {
                    throw new Exception (strings[11] + pick_file);
                }}
                catch(Exception e){throw sameException(e);}
            }
            File ssfile1 = new File(shot_file);
            if(ssfile1.exists())
            {
                boolean deleted = ssfile1.delete();
                try {if(!deleted)
                {
                    throw new Exception (strings[2] + shot_file);
                }}
                catch(Exception e){throw sameException(e);}
            }
            File recfile1 = new File(rec_file);
            if(recfile1.exists())
            {
                boolean deleted = recfile1.delete();
                try {if(!deleted)
                {
                    throw new Exception (strings[2] + rec_file);
                }}
                catch(Exception e){throw sameException(e);}
            }
            File dir_f = new File(outputPath);
            if(dir_f.exists())
            {
                boolean deleted = dir_f.delete();
                try {if(!deleted)
                {
                    throw new Exception (strings[2] + outputPath);
                }}
                catch(Exception e){throw sameException(e);}
            }

            // The geometry is created and the velocity model set before either table is fetched.
            this.creator = new SyntheticCreator();
            this.creator.createGeometry(parameters);
            this.creator.setVelocityModel(parameters);
            Table_Abstract shots = this.creator.getShotTable();
            Table_Abstract recs  = this.creator.getReceiverTable();

            int shot_count = shots.row_count();
            int rec_count  = recs.row_count();
            try
            {
                System.out.println(strings[9] + Integer.toString(shot_count));
                System.out.println(strings[20] + Integer.toString(rec_count));
                // mkdir returns false if the path still exists or its parent is missing, which
                // aborts the export before any file is written.
                boolean created = dir_f.mkdir();
                if(!created)
                {
                    throw new Exception(strings[27] + outputPath);
                }
            }
            catch(Exception e){throw sameException(e);}

            System.out.println(strings[8]);
            writeTableBinary(shots, ssfile1);

            System.out.println(strings[0]);
            writeTableBinary(recs, recfile1);

            System.out.println(strings[4]);
            writeBinaryPicks(pick_file_f);
            System.out.println(strings[21]);
            return true;

        }
        catch(Exception ex)
        {
            // Any failure is recorded and reported as false, and files already written before the
            // failure stay on disk.
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    /**
     * Writes one fixed 72-byte record per table row into a single buffer and sends the whole
     * buffer to the file in one write call.
     */
    private void writeTableBinary(Table_Abstract table, File file) throws Exception
    {
        // Only tested against null below, while its contents are never read.
        RefractionProject[] shots = ShotFileExport.getShots();
        try
        {
            // The stream constructor already creates or truncates the file, so the createNewFile
            // branch runs only if the file has disappeared again in the meantime.
            FileOutputStream fos = new FileOutputStream(file);
            FileChannel f_channel;
            try
            {
                //Create new file
                try
                {
                    if (!file.exists())
                    {
                        try {if (!file.createNewFile())
                        {
                            throw new Exception(strings[15] + file.getAbsolutePath());
                        }}
                        catch (Exception e){throw sameException(e);}
                    }
                    f_channel = fos.getChannel();
                    int offset_i = 1341;
                    int rows = table.row_count();

                    // Each record has six ints at 4 bytes each plus six doubles at 8 bytes each,
                    // 24 + 48 = 72 bytes, so a table of 10 rows needs exactly 720 bytes and the
                    // buffer never has to grow.
                    int alloc_size = (rows) * 72 + 0;
                    ByteBuffer byte_buffer = ByteBuffer.allocate(alloc_size);

                    // ByteBuffer defaults to big-endian, so this line sets the byte order of every
                    // value written below.
                    byte_buffer.order(ByteOrder.LITTLE_ENDIAN);

                    // The first id column name is built from the table's own name plus a suffix,
                    // so the same code resolves a different column for each of the two tables.
                    int a_cols = table.column_indexOfColumn(table.name() + strings[22]);
                    int b_cols = table.column_indexOfColumn(strings[6]);
                    int c_cols = table.column_indexOfColumn(strings[5]);
                    int d_cols = table.column_indexOfColumn(strings[26]);
                    int l_cols = table.column_indexOfColumn(strings[16]);

                    int x_col  = table.column_indexOfColumn(strings[14]);
                    int y_col  = table.column_indexOfColumn(strings[25]);
                    int z_col  = table.column_indexOfColumn(strings[23]);

                    // -999 marks an optional column as absent, and the loop tests for a value of
                    // at least zero before reading it.
                    int h_col = -999;
                    if(table.column_exists(strings[13]))
                    {
                        h_col = table.column_indexOfColumn(strings[28]);
                    }
                    int ar_col = -999;
                    if(table.column_exists(strings[18]))
                    {
                        ar_col = table.column_indexOfColumn(strings[10]);
                    }
                    int mic_col = -999;
                    if(table.column_exists(strings[1]))
                    {
                        mic_col = table.column_indexOfColumn(strings[24]);
                    }

                    boolean stopped = false;
                    for (int i = 0; i < rows; i++)
                    {
                        try
                        {
                            // Every record opens with the constant 90909, followed by five ints in
                            // the order a, b, c, l, d (not the order in which the columns were
                            // looked up), then x, y and z.
                            byte_buffer.putInt(90909);
                            byte_buffer.putInt(table.getInt(i,a_cols));
                            byte_buffer.putInt(table.getInt(i,b_cols));
                            byte_buffer.putInt(table.getInt(i,c_cols));
                            byte_buffer.putInt(table.getInt(i,l_cols));
                            byte_buffer.putInt(table.getInt(i,d_cols));

                            byte_buffer.putDouble(table.getDouble(i,x_col));
                            byte_buffer.putDouble(table.getDouble(i,y_col));
                            byte_buffer.putDouble(table.getDouble(i,z_col));
                            // Without shots the loop stops here and the buffer is not written
                            if (shots == null)
                            {
                                stopped = true;
                                break;
                            }
                            try
                            {
                                if (h_col >= 0)
                                {
                                    byte_buffer.putDouble(table.getDouble(i, h_col));
                                }
                                else
                                {
                                    // A missing optional column is written as 0.0 so that every
                                    // record keeps its full 72 bytes.
                                    byte_buffer.putDouble(0.000d);
                                }
                                if (ar_col >= 0)
                                {
                                    byte_buffer.putDouble(table.getDouble(i, ar_col));
                                }
                                else
                                {
                                    byte_buffer.putDouble(0.000d);
                                }
                                if (mic_col >= 0)
                                {
                                    byte_buffer.putDouble(table.getDouble(i, mic_col));
                                }
                                else
                                {
                                    byte_buffer.putDouble(0.000d);
                                }
                            }
                            catch(Exception e){throw sameException(e);}
                        }
                        catch(Exception e){throw sameException(e);}
                    }
                    // flip sets the limit to the bytes actually put, so only filled data reaches
                    // the channel. When the loop stopped early, nothing is written and the file
                    // the stream created stays empty.
                    if (!stopped)
                    {
                        byte_buffer.flip();
                        f_channel.write(byte_buffer);
                    }
                    // The channel is closed before the stream is flushed and closed, and both are
                    // closed only on the success path.
                    f_channel.close();
                    fos.flush();
                    fos.close();
                }
                catch(Exception e){throw e;}
            }
            catch(Exception e){throw e;}
        }
        catch(Exception e){throw e;}
    }

    /**
     * Opens the picks file the same way as writeTableBinary, then hands a 12-byte little-endian
     * buffer and the open channel to this.creator, so execute must have set the creator first.
     */
    private void writeBinaryPicks(File file) throws Exception
    {
        try
        {
            FileOutputStream fos = new FileOutputStream(file);
            FileChannel f_channel;
            try
            {
                //Create new file
                try
                {
                    if (!file.exists())
                    {
                        try {if (!file.createNewFile())
                        {
                            throw new Exception(strings[7] + file.getAbsolutePath());
                        }}
                        catch (Exception e){throw sameException(e);}
                    }
                    f_channel = fos.getChannel();
                    int alloc_size = 12;
                    ByteBuffer byte_buffer = ByteBuffer.allocate(alloc_size);

                    byte_buffer.order(ByteOrder.LITTLE_ENDIAN);


                    // The channel stays open until this call returns, so anything written through
                    // it has to happen during the call.
                    this.creator.createBinaryPicks(byte_buffer,f_channel);

                    f_channel.close();

                    fos.flush();
                    fos.close();

                }
                catch(Exception e){throw e;}
            }
            catch(Exception e){throw e;}
        }
        catch(Exception e){throw e;}
    }


    /**
     * Returns its argument unchanged, so throw sameException(e) rethrows the original exception
     * with its original stack trace.
     */
    private static Exception sameException(Exception e) {
        return e;
    }

    // Splits a packed segment into length-prefixed parts and decodes each one
    private static int decodeSegment(String packed, char firstLength, int key, String[] out, int count)
    {
        int length = packed.length();
        int partLength = firstLength;
        int pos = 0;
        while (true)
        {
            // The first part's length comes from firstLength. Each later length is the char just
            // before its part, so for a first part of length 5 starting at 0, the length char sits
            // at 5 and the next part starts at 6. The loop ends once pos reaches the end.
            out[count++] = decodePart(packed.substring(pos, pos + partLength), key);
            pos += partLength;
            if (pos >= length)
            {
                return count;
            }
            partLength = packed.charAt(pos);
            pos++;
        }
    }

    /**
     * XORs each char with key ^ mask, where mask cycles through seven values by index mod 7. For
     * example, index 8 gives 8 % 7 = 1, so mask is 9, and with key 68 the char is XORed with 68 ^
     * 9 = 77. intern makes equal results share one instance.
     */
    private static String decodePart(String part, int key)
    {
        char[] chars = part.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int mask;
            switch (index % 7)
            {
                case 0:
                    mask = 71;
                    break;
                case 1:
                    mask = 9;
                    break;
                case 2:
                    mask = 92;
                    break;
                case 3:
                    mask = 8;
                    break;
                case 4:
                    mask = 77;
                    break;
                case 5:
                    mask = 90;
                    break;
                default:
                    mask = 115;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
