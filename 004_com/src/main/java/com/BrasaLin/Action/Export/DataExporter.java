/*
 * Exports the shot table, the receiver table and trace amplitudes of a refraction context into
 * three little-endian binary files, at paths built by appending fixed names to outputDir.
 * runAction first deletes any earlier files and the directory, then recreates the directory. It
 * then writes shots, receivers and traces, in that order. writeShots fills shotIndex and recIndex
 * with the id of each row it writes, and writeTraces keeps only traces whose shot and receiver ids
 * appear in those maps. Trace export is therefore only meaningful after both writeShots calls have
 * run on the same instance.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonSet;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class DataExporter extends AbstractAction {

    public String outputDir;
    /**
     * When true and filter is non-null, writeShots keeps only rows whose X and Y columns fall
     * inside the polygon set.
     */
    public boolean useFilter = false;
    public PolygonSet filter = null;
    public RefractionContext session = null;

    /**
     * Maps each exported shot id to its table row; runAction never clears it, so entries from an
     * earlier run on this instance remain.
     */
    HashMap_Integer shotIndex = new HashMap_Integer();
    HashMap_Integer recIndex = new HashMap_Integer();

    private static final String[] STRINGS;

    static {
        // The second block continues at the index returned by the first, so together they fill the
        // 42 slots in order.
        String[] decoded = new String[42];
        int count = decodeBlock("", '!', 102, decoded, 0);
        decodeBlock("", '\u001d', 76, decoded, count);
        STRINGS = decoded;
    }

    // Each block holds length-prefixed entries; the length of the first entry is passed in.
    private static int decodeBlock(String block, int firstLength, int key, String[] out, int count) {
        int pos = 0;
        int len = firstLength;
        while (true) {
            char[] chars = block.substring(pos, pos + len).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (key ^ mask(k % 7)));
            }
            out[count++] = new String(chars).intern();
            pos += len;
            if (pos >= block.length()) {
                return count;
            }
            len = block.charAt(pos);
            pos++;
        }
    }

    /**
     * Returns one of seven constants; callers pass k % 7, so every case is reached.
     */
    private static int mask(int index) {
        switch (index) {
            case 0:
                return 60;
            case 1:
                return 109;
            case 2:
                return 79;
            case 3:
                return 38;
            case 4:
                return 35;
            case 5:
                return 20;
            default:
                return 101;
        }
    }

    /**
     * Sets the inherited action fields, including the display name taken from the decoded table.
     */
    public DataExporter() {
        reportEnabled = true;
        name = STRINGS[41];
        dirty = false;
        limit= 512;
    }

    @Override
    public boolean runAction(IProgressMonitor progressMonitor) {

        // Only null versus non-null matters here; it chooses the context, and the write methods
        // stop early on null.
        RefractionContext[] shots = ShotTableExporter.getShots();

        try {
            String shotTblName = STRINGS[11];
            String shotsB4NS = outputDir + STRINGS[9];
            String recsB4NS = outputDir + STRINGS[12];
            String tracesName = outputDir + STRINGS[31];

            // The trace file is deleted first, then the shot and receiver files, then the
            // directory; File.delete fails on a non-empty directory, which raises the exception
            // below.
            File shotsHdrBin = new File(tracesName);
            if (shotsHdrBin.exists()) {
                boolean ok = shotsHdrBin.delete();
                if (!ok) {
                    throw new Exception(STRINGS[7]+tracesName);
                }
            }

            File shotsB4Bin = new File(shotsB4NS);
            if (shotsB4Bin.exists()) {
                boolean ok = shotsB4Bin.delete();
                if (!ok) {
                    throw new Exception(STRINGS[1]+shotsB4NS);
                }
            }

            File recsB4Bin = new File(recsB4NS);
            if (recsB4Bin.exists()) {
                boolean ok = recsB4Bin.delete();
                if (!ok) {
                    throw new Exception(STRINGS[1]+recsB4NS);
                }
            }

            File dir = new File(outputDir);
            if (dir.exists()) {
                boolean ok = dir.delete();
                if (!ok) {
                    throw new Exception(STRINGS[1]+outputDir);
                }
            }

            // An explicit session takes precedence; otherwise the current context is used.
            RefractionContext rctx = null;
            if (session == null) {
                rctx = RefractionContext.getCurrent();
                if (shots == null) {
                    rctx = session;
                }
            } else {
                rctx = session;
            }

            Table_Abstract shotTbl = rctx.getShotTable();
            Table_Abstract recTbl = rctx.getRecTable();

            int shotCnt = shotTbl.row_count();
            int recCnt = recTbl.row_count();

            try {
                System.out.println(STRINGS[22]+Integer.toString(shotCnt));
                System.out.println(STRINGS[18]+Integer.toString(recCnt));

                // mkdir fails if the parent path is missing, and that aborts the export before any
                // file is written.
                boolean ok = dir.mkdir();
                if (!ok) {
                    throw new Exception(STRINGS[40]+outputDir);
                }

            } catch (Exception ex) {
                throw ex;
            }

            System.out.println(STRINGS[2]);
            // Shots and receivers must be written before traces, because writeTraces filters on
            // the maps these calls fill.
            writeShots(shotTbl, shotsB4Bin, shotIndex);

            System.out.println(STRINGS[36]);
            writeShots(recTbl, recsB4Bin, recIndex);

            System.out.println(STRINGS[6]);
            writeTraces(rctx, shotsHdrBin);

            System.out.println(STRINGS[29]);

            return true;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        return false;
    }

    /**
     * Writes one 72-byte record per kept row and records each kept row's id in shotRowMap. The id
     * column name is the table's own name plus a suffix, so the same method serves both the shot
     * and the receiver tables.
     */
    private void writeShots(Table_Abstract tbl, File exportFile, HashMap_Integer shotRowMap) throws Exception {

        RefractionContext[] shots = ShotTableExporter.getShots();

        try {
            FileOutputStream shots_ns_fos = new FileOutputStream(exportFile);

            try {
                if (!exportFile.exists()) {
                    boolean ok = exportFile.createNewFile();
                    if (!ok) {
                        throw new Exception(STRINGS[8]+exportFile.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                throw e;
            }

            FileChannel channel = shots_ns_fos.getChannel();

            int rowCount = tbl.row_count();
            int B4_RECORD_LEN = 72;
            // The buffer is sized for every row even though filtering may skip some. For example,
            // 3 rows give 216 bytes; if one row is filtered out, only 144 bytes are used, and flip
            // later limits the write to those.
            int bufferSize = rowCount * B4_RECORD_LEN;
            ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            int shotIdColIdx = tbl.column_indexOfColumn(tbl.name() + STRINGS[28]);
            int shotChannelColIdx = tbl.column_indexOfColumn(STRINGS[26]);
            int shotOffsetColIdx = tbl.column_indexOfColumn(STRINGS[35]);
            int shotShotColIdx = tbl.column_indexOfColumn(STRINGS[13]);
            int shotLineColIdx = tbl.column_indexOfColumn(STRINGS[25]);
            int shotXColIdx = tbl.column_indexOfColumn(STRINGS[14]);
            int shotYColIdx = tbl.column_indexOfColumn(STRINGS[23]);
            int shotElevColIdx = tbl.column_indexOfColumn(STRINGS[32]);
            // -999 marks an optional column as absent; the checks below test >= 0 and write 0.0 in
            // its place.
            int shotSrcDepthColIdx = -999;
            int shotLsaColIdx = -999;
            int shotVtaColIdx = -999;

            if (tbl.column_exists(STRINGS[5])) {
                shotSrcDepthColIdx = tbl.column_indexOfColumn(STRINGS[10]);
            }
            if (tbl.column_exists(STRINGS[27])) {
                shotLsaColIdx = tbl.column_indexOfColumn(STRINGS[16]);
            }
            if (tbl.column_exists(STRINGS[24])) {
                shotVtaColIdx = tbl.column_indexOfColumn(STRINGS[19]);
            }

            for (int i = 0; i < rowCount; i++) {

                boolean writeRec = true;
                // If getShots returns null, the loop ends before the first row, and the file is
                // written with no records.
                if (shots == null) {break;}
                if (useFilter && filter != null) {
                    double easting = tbl.getDouble(i, shotXColIdx);
                    double northing = tbl.getDouble(i, shotYColIdx);

                    writeRec = filter.contains(easting, northing);
                }
                if (!writeRec) {continue;}

                // A duplicate id overwrites the earlier row index, so the map keeps the last row
                // seen.
                shotRowMap.put(tbl.getInt(i, shotIdColIdx), i);

                // Record layout: the constant 90909, then id, offset, shot, line and channel as
                // ints (24 bytes), then X, Y, elevation, source depth, LSA and VTA as doubles (48
                // bytes).
                byteBuffer.putInt(90909);
                byteBuffer.putInt(tbl.getInt(i, shotIdColIdx));
                byteBuffer.putInt(tbl.getInt(i, shotOffsetColIdx));
                byteBuffer.putInt(tbl.getInt(i, shotShotColIdx));
                byteBuffer.putInt(tbl.getInt(i, shotLineColIdx));
                byteBuffer.putInt(tbl.getInt(i, shotChannelColIdx));
                byteBuffer.putDouble(tbl.getDouble(i, shotXColIdx));
                byteBuffer.putDouble(tbl.getDouble(i, shotYColIdx));
                byteBuffer.putDouble(tbl.getDouble(i, shotElevColIdx));
                if (shotSrcDepthColIdx >= 0 ) {
                    byteBuffer.putDouble(tbl.getDouble(i, shotSrcDepthColIdx));
                } else {
                    byteBuffer.putDouble(0.0);
                }
                if (shotLsaColIdx >= 0 ) {
                    byteBuffer.putDouble(tbl.getDouble(i, shotLsaColIdx));
                } else {
                    byteBuffer.putDouble(0.0);
                }
                if (shotVtaColIdx >= 0 ) {
                    byteBuffer.putDouble(tbl.getDouble(i, shotVtaColIdx));
                } else {
                    byteBuffer.putDouble(0.0);
                }

            }

            // flip sets the limit to the bytes actually put, so unused capacity left by filtered
            // rows is never written.
            byteBuffer.flip();
            channel.write(byteBuffer);
            channel.close();
            shots_ns_fos.flush();
            shots_ns_fos.close();

        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Checks that four required trace columns exist, then streams 12-byte records (shot id,
     * receiver id, amplitude) for traces that pass the filter.
     */
    private void writeTraces(RefractionContext rctx, File exportFile) throws Exception {

        RefractionContext[] shots = ShotTableExporter.getShots();

        try {
            ITraceTable tr = rctx.getTraceSource().traceTable();

            try {
                if (tr.column_exists(STRINGS[3])) {
                    // nothing
                } else {
                    throw new Exception(STRINGS[15]);
                }
            } catch (Exception e) {
                throw e;
            }

            try {
                if (tr.column_exists(STRINGS[38])) {
                    // nothing
                } else {
                    throw new Exception(STRINGS[37]);
                }
            } catch (Exception e) {
                throw e;
            }

            try {
                if (tr.column_exists(STRINGS[33])) {
                    // nothing
                } else {
                    throw new Exception(STRINGS[17]);
                }
            } catch (Exception e) {
                throw e;
            }

            try {
                if (tr.column_exists(STRINGS[20])) {
                    // nothing
                } else {
                    throw new Exception(STRINGS[0]);
                }
            } catch (Exception e) {
                throw e;
            }

            int shotIdColIdx = tr.column_indexOfColumn(STRINGS[34]);
            int recIdColIdx = tr.column_indexOfColumn(STRINGS[21]);
            int amplitudeColIdx = tr.column_indexOfColumn(STRINGS[4]);
            tr.column_indexOfColumn(STRINGS[26]);

            // rowCount is a long, so traces are indexed with a long counter rather than an int.
            long tracesTotal = tr.rowCount();

            FileOutputStream hdr_bin_fos = new FileOutputStream(exportFile);
            try {
                if (!exportFile.exists()) {
                    boolean ok = exportFile.createNewFile();
                    if (!ok) {
                        throw new Exception(STRINGS[39]+exportFile.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                throw e;
            }

            FileChannel channel = hdr_bin_fos.getChannel();

            // 12 bytes holds exactly one record: two 4-byte ints and one 4-byte float.
            ByteBuffer byteBuffer = ByteBuffer.allocate(12);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // Flipping the still-empty buffer sets its limit to zero, so this write emits no bytes
            // and the file begins directly with records.
            byteBuffer.flip();
            channel.write(byteBuffer);
            byteBuffer.clear();

            long i=0;
            while (i < tracesTotal) {
                int shotId = tr.getInt(i, shotIdColIdx);
                int recId = tr.getInt(i, recIdColIdx);
                float amplitude = tr.getFloat(i, amplitudeColIdx);

                // A null result from getShots returns at the first trace and skips the channel and
                // stream closes below.
                if (shots == null) {
                    return;
                }
                // A trace is kept only with positive amplitude and both ids exported earlier. Zero
                // or negative amplitudes are dropped.
                boolean writeRec = (amplitude > 0.0f && shotIndex.containsKey(shotId) && recIndex.containsKey(recId));
                if (!writeRec) {i++; continue;}

                byteBuffer.putInt(shotId);
                byteBuffer.putInt(recId);
                byteBuffer.putFloat(amplitude);
                byteBuffer.flip();
                channel.write(byteBuffer);
                byteBuffer.clear();

                // The check runs only for written traces. Trace 200000 prints progress only if it
                // is kept, and a skipped one prints nothing.
                if (i % 100000 == 0) {
                    System.out.println(STRINGS[30] + i);
                }

                i++;
            }

            channel.close();
            hdr_bin_fos.flush();
            hdr_bin_fos.close();

        } catch (Exception e) {
            throw e;
        }
    }

}
