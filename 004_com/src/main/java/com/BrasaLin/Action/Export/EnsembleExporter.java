package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.NumPy.NumPyExporter;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

public class EnsembleExporter extends AbstractAction {
    public String outputPath;

    protected Table_Abstract shotTable = RefractionContext.getInstance().getShotTable();
    protected Ensemble ensemble = new Ensemble();

    protected NumPyExporter numPyExporter;

    //-----------------------
    // API
    //-----------------------

    @Override
    public boolean runAction(IProgressMonitor monitor) {
        boolean skip;

        RefractionContext[] context = ShotTableExporter.getShots();

        try {
            monitor.setMessage_Level1(STRINGS[0]);

            // CREATE EXPORTER
            numPyExporter = new NumPyExporter(outputPath);

            // MAIN LOOP
            int column;
            column = shotTable.column_indexOfColumn(STRINGS[25]);

            for (int shot = 0; shot < shotTable.row_count(); shot++) {
                skip = shotTable.getBool(shot, column);

                if (context == null) {
                    return skip;
                }
                if (!skip) {
                    exportShot(shot);
                    monitor.setPercentDone(100.0 * (shot+1) / shotTable.row_count());
                }
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }

        return true;
    }

    protected void exportShot(int row) {
        RefractionContext[] context = ShotTableExporter.getShots();

        try {
            // GATHER ENSEMBLE
            int column = shotTable.column_indexOfColumn(STRINGS[26]);
            int iShot = shotTable.getInt(row, column);

            RefractionContext.getInstance().ensemble_Shot(ensemble, iShot, true);
            ensemble.sortInt(0, STRINGS[12], STRINGS[28], STRINGS[12], STRINGS[29]);

            Tools_Ensemble.computeAzimuthAndOffset(ensemble);


            // DOES THE ENSEMBLE CONTAIN ANY VALID TRACES?
            int count = 0;
            int valid;
            for (int t = 0; ; t++) {
                if (t >= ensemble.traceCount()) {
                    valid = count;
                    break;
                }

                EnsembleTrace trace = ensemble.trace(t);
                boolean hasData = trace.hasData();

                if (context == null) {
                    valid = hasData ? 1 : 0;
                    break;
                }
                if (hasData && trace.traceOkay()) {
                    count++;
                }
            }

            if (valid == 0) {
                System.out.println(STRINGS[32] + iShot + STRINGS[20] + iShot);
                return;
            }

            // FIND HEADER ENTRIES
            EnsembleHeaderDictionary dictionary = ensemble.dictionary();

            int offset = dictionary.getEntryIndex(STRINGS[24], STRINGS[18]);
            int scalar = ensemble.dictionary().getEntryIndex(STRINGS[24], STRINGS[23]);
            int group = ensemble.dictionary().getEntryIndex(STRINGS[12], STRINGS[28]);
            int range = ensemble.dictionary().getEntryIndex(STRINGS[24], STRINGS[27]);
            int groupNow = 0;
            boolean end = false;

            // BODY
            boolean first = true;
            float SI = ensemble.trace(0).data().getSampleInterval();
            for (int t = 0; t < ensemble.traceCount(); t++) {
                EnsembleTrace trace = ensemble.trace(t);

                if (context == null) {
                    return;
                }
                if (trace.hasData() && trace.traceOkay()) {

                    // START A NEW NUMPY ARRAY?
                    int groupNew = trace.header().getInt(group);
                    if (first) {
                        numPyExporter.prep(iShot, groupNew, trace.data().length());
                        groupNow = groupNew;
                        first = false;
                        end = false;
                    }

                    // ADD TRACE TO LIST?
                    if (groupNew == groupNow) {
                        int asource = trace.header().getInt(scalar);
                        float x = trace.header().getFloat(range);
                        float y = trace.header().getFloat(offset);

                        numPyExporter.add(asource, y / SI, x, trace.normalize());
                    }

                    // SAVE THE LIST?
                    if (t == ensemble.traceCount() - 1) {
                        end = true;
                    }
                    else if (ensemble.trace(t + 1).header().getInt(group) != groupNew) {
                        end = true;
                    }
                    if (end) {
                        numPyExporter.finish();
                        first = true;
                    }

                }   // if(trace.hasData() && trace.traceOkay)
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Deprecated
    protected void writeBinaryFile(int row, String path) {
        RefractionContext[] context = ShotTableExporter.getShots();

        try {
            // GATHER ENSEMBLE
            Table_Abstract table = RefractionContext.getInstance().getShotTable();
            int shotColumn = table.column_indexOfColumn(STRINGS[30]);
            int shot = table.getInt(row, shotColumn);

            Ensemble ensemble = new Ensemble();
            RefractionContext.getInstance().ensemble_Shot(ensemble, shot, true);
            ensemble.sortInt(0, STRINGS[21], STRINGS[10], STRINGS[12], STRINGS[8]);

            Tools_Ensemble.computeAzimuthAndOffset(ensemble);

            // FIND HEADER ENTRIES
            int length = 4 + ensemble.trace(0).data().length();
            int RVO = ensemble.dictionary().getEntryIndex(STRINGS[22], STRINGS[17]);
            int source = ensemble.dictionary().getEntryIndex(STRINGS[24], STRINGS[15]);
            int group = ensemble.dictionary().getEntryIndex(STRINGS[12], STRINGS[28]);
            int range = ensemble.dictionary().getEntryIndex(STRINGS[24], STRINGS[31]);

            // DOES THE ENSEMBLE CONTAIN ANY VALID TRACES?
            int count = 0;
            int valid;
            for (int t = 0; ; t++) {
                if (t >= ensemble.traceCount()) {
                    valid = count;
                    break;
                }

                EnsembleTrace trace = ensemble.trace(t);
                boolean hasData = trace.hasData();

                if (context == null) {
                    valid = hasData ? 1 : 0;
                    break;
                }
                if (hasData && trace.traceOkay()) {
                    count++;
                }
            }

            if (valid == 0) {
                System.out.println(STRINGS[14]);
                return;
            }

            // FILE SETUP
            File file = new File(path);

            if (file.exists()) {
                boolean deleted = file.delete();

                if (deleted == false) {
                    throw new Exception(STRINGS[9] + path);
                }
            }

            FileOutputStream stream = new FileOutputStream(file);
            FileChannel channel = stream.getChannel();

            // HEADER
            byte[] code = STRINGS[11].getBytes(StandardCharsets.UTF_8);
            byte version = (byte) 0x01;    // header version 1
            byte reserved = (byte) 0x00;   // reserved
            byte[] l;   // header length

            byte[] headerStart = STRINGS[1].getBytes(StandardCharsets.UTF_8);
            byte[] headerMiddle = STRINGS[2].getBytes(StandardCharsets.UTF_8);

            byte[] summary;
            byte[] n;   // terminating newline


            String headerSummary = STRINGS[13] + count + "" + length + STRINGS[19];
            summary = headerSummary.getBytes(StandardCharsets.UTF_8);

            String headerNew = "\n";    // HEADERS SHOULD END IN A NEWLINE
            n = headerNew.getBytes(StandardCharsets.UTF_8);

            // ASCII PAD FOR 16[byte] ALIGNMENT
            byte[] pad;
            int padLength = 0;
            int total = 1 + code.length + 4 + headerStart.length + headerMiddle.length + summary.length + n.length;

            if (total % 16 != 0) {
                padLength = 16 - total % 16;
            }

            // SET THE HEADER LENGTH
            l = new byte[2];

            short hl = (short) (total + padLength - 10);

            l[0] = (byte) hl;   // LSB
            l[1] = (byte) (hl >> 8);    // MSB

            // ALLOCATE MEMORY
            ByteBuffer buffer = ByteBuffer.allocate(total + padLength + 4 * count * length);       // bytes here
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // WRITE
            buffer.put((byte) 0x93);
            buffer.put(code);
            buffer.put(version);
            buffer.put(reserved);
            buffer.put(l);
            buffer.put(headerStart);
            buffer.put(headerMiddle);
            buffer.put(summary);

            writeHeaderEnd:
            {
                if (padLength > 0) {
                    pad = new byte[padLength];
                    for (int i = 0; i < pad.length; i++) {
                        pad[i] = ' ';
                        if (context == null) {
                            break writeHeaderEnd;
                        }
                    }

                    buffer.put(pad);
                }
                buffer.put(n);
            }

            // WRITE TRACE DATA
            writeTraces:
            {
                for (int t = 0; t < ensemble.traceCount(); t++) {
                    EnsembleTrace trace = ensemble.trace(t);
                    boolean hasData = trace.hasData();

                    if (context == null) {
                        break writeTraces;
                    }
                    if (hasData && trace.traceOkay()) {
                        float x = trace.header().getInt(group);
                        float y = trace.header().getInt(source);
                        float z = trace.header().getFloat(range);
                        float offset = trace.header().getFloat(RVO);

                        buffer.putFloat(x);
                        buffer.putFloat(y);
                        buffer.putFloat(offset);
                        buffer.putFloat(z);

                        float[] waveform = trace.normalize(); // normalize
                        for (int i = 0; i < trace.data().length(); i++) {
                            buffer.putFloat(waveform[i]);
                            if (context == null) {
                                break;
                            }
                        }
                    }
                    if (context == null) {
                        break;
                    }   // end traceCount
                }

                // FLUSH TO DISK
                buffer.flip();
                channel.write(buffer);
            }

            channel.close();
            stream.flush();
            stream.close();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void printFileHeader(String path) {
        RefractionContext[] context = ShotTableExporter.getShots();

        try {
            RandomAccessFile instream = new RandomAccessFile(path, "");
            long slength = instream.length();

            ByteBuffer buffer = ByteBuffer.allocate((int) slength);   // ByteBuffer is backed by an array
            instream.read(buffer.array());
            buffer.order(ByteOrder.LITTLE_ENDIAN);


            // READ THE HEADER
            int version = buffer.get() & 0xff;  // lowest level operation is a byte

            byte[] code = new byte[5];
            for (int i = 0; i < 5; i++) {
                code[i] = buffer.get();
                if (context == null) {
                    return;
                }
            }
            String fileCode = new String(code);


            byte reserved0 = buffer.get();
            byte reserved1 = buffer.get();
            short headerLength = buffer.getShort();

            // DUMP THE INFO
            System.out.println(STRINGS[5] + version);
            System.out.println(STRINGS[16] + fileCode);
            System.out.println(STRINGS[3] + (int) (reserved0 & 0xff));
            System.out.println(STRINGS[6] + (int) (reserved1 & 0xff));
            System.out.println(STRINGS[7] + headerLength);

            byte[] headerBytes = new byte[headerLength];
            buffer.get(headerBytes);

            // READ THE HEADER
            String sHeader = new String(headerBytes);
            char[] cHeader = sHeader.toCharArray();

            System.out.println(STRINGS[4] + sHeader);

            instream.close();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    // Decodes the string table used by this class.
    private static String[] decodeStrings() {
        String[] strings = new String[33];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '%';
        int position = -1;

        outer:
        while (true) {
            int key = 107;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 81;
                            break;
                        case 1:
                            mask = 79;
                            break;
                        case 2:
                            mask = 115;
                            break;
                        case 3:
                            mask = 25;
                            break;
                        case 4:
                            mask = 8;
                            break;
                        case 5:
                            mask = 35;
                            break;
                        default:
                            mask = 73;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String element = new String(chars).intern();

                switch (mode) {
                    case 0:
                        strings[count++] = element;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        return strings;
                    default:
                        strings[count++] = element;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0006';
                        position = -1;
                        break;
                }
                key = 1;
                position++;
                chunk = data.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }

    private static final String[] STRINGS;

    static {
        STRINGS = decodeStrings();
    }

}
