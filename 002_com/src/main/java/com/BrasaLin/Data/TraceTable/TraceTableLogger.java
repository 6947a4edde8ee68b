/*
 * Writes trace rows as text files, one per nonnegative code value, with formats and header lines
 * taken from a decoded string table. processRow opens a new file whenever the code value changes.
 * It writes a group line each time the pair of integers read from two shot-table columns changes,
 * then one line per row holding the rounded sample or the no-value text. openTraceFile resets the
 * per-file state and writes the header, and finish closes the last writer. Because each change of
 * code closes the current file, a code seen again later gets a new FileWriter, which replaces that
 * file's earlier content.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class TraceTableLogger extends AbstractTraceScanner
{
	public int unusedCount = -9999;
	public float unusedValue = -9999.0f;
	public boolean unusedFlag = false;
    /**
     * Holds the code whose file is open. The initial value matches no nonnegative code, so the
     * first such row always opens a file.
     */
    protected int openedTraceIndex = -9999;
    protected boolean columnsResolved = false;
    protected int traceColumnIndex;
    protected int secondColumnIndex;
    /**
     * Holds the last pair written as a group line. The -999 start value makes the first row of
     * each file write one, unless the pair read is exactly (-999, -999).
     */
    protected int lastFirstValue = -999;
    protected int lastSecondValue = -999;
    /**
     * Null when no file is open, when the session has no output settings for the current code, or
     * when opening failed; processRow then skips rows.
     */
    protected BufferedWriter traceWriter;
    protected String rowFormat;
    protected String valueFormat;
    protected String noValueText;
    protected String pendingText;
    protected RefractionSession.RefractionOutputSettings outputSettings;
    
    public TraceTableLogger() throws Exception {
        // The row format, value format and no-value line all come from fixed slots of the string
        // table.
        this.rowFormat = TraceTableLogger.lookupStrings2[5];
        this.valueFormat = TraceTableLogger.lookupStrings2[11];
        this.noValueText = TraceTableLogger.lookupStrings2[9];
        this.outputSettings = null;
    }
    
    @Override
    public void finish() throws Exception {
        try {
            if (this.traceWriter != null) {
                this.traceWriter.close();
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    @Override
    public void processRow() throws Exception {
        final RefractionSession[] contextStack = AbstractTraceScanner.getContextStack();
        try {
            if (!this.columnsResolved) {
                // The flag is set before the lookups, so they are attempted only once even if one
                // of them throws.
                this.columnsResolved = true;
                this.traceColumnIndex = this.shotTable.column_indexOfColumn(TraceTableLogger.lookupStrings2[3]);
                this.secondColumnIndex = this.shotTable.column_indexOfColumn(TraceTableLogger.lookupStrings2[14]);
            }
            // Rows with a negative code value are skipped before any file handling, so they
            // neither open nor close a file.
            if (this.codeValue < 0) {
                return;
            }
            // A new trace index starts a new output file
            if (this.openedTraceIndex != this.codeValue) {
                if (this.traceWriter != null) {
                    this.traceWriter.close();
                }
                this.openTraceFile();
            }
            // openTraceFile leaves the writer null when settings are missing or opening fails.
            // Since openedTraceIndex already equals the code, later rows with that code return
            // here without retrying.
            if (this.traceWriter == null) {
                return;
            }
            final int firstValue = this.shotTable.getInt(this.shotRow, this.traceColumnIndex);
            final int secondValue = this.shotTable.getInt(this.shotRow, this.secondColumnIndex);
            // A change in either column starts a new group: for the pairs (1,5), (1,5), (2,5),
            // only the first and third rows write a group line.
            if (firstValue != this.lastFirstValue || secondValue != this.lastSecondValue) {
                this.lastFirstValue = firstValue;
                this.lastSecondValue = secondValue;
                this.traceWriter.write(String.format(this.rowFormat, this.lastFirstValue, this.lastSecondValue));
                this.traceWriter.newLine();
            }
            if (this.sample > 0.0f) {
                // Positive samples are rounded half up, so 12.4 writes 12 and 12.6 writes 13.
                this.traceWriter.write(String.format(this.valueFormat, (int)(0.5f + this.sample)));
                this.traceWriter.newLine();
                // With a context stack, the row ends after its value line. Without one, the
                // no-value line is written as well.
                if (contextStack != null) {
                    return;
                }
            }
            this.traceWriter.write(this.noValueText);
            this.traceWriter.newLine();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    protected void openTraceFile() {
        try {
            this.lastFirstValue = -999;
            this.lastSecondValue = -999;
            this.traceWriter = null;
            // The code is recorded before the settings lookup, so a code with no settings or a
            // failed open is not retried on every row.
            this.openedTraceIndex = this.codeValue;
            this.outputSettings = this.session.getOutputSettings(this.openedTraceIndex);
            if (this.outputSettings == null) {
                return;
            }
            final Date timeStamp = new Date();
            final String created = timeStamp.toString();
            // The file name is the settings' base path plus a fixed suffix from the table;
            // FileWriter creates the file or truncates an existing one.
            final String fileName = this.outputSettings.basePath + TraceTableLogger.lookupStrings2[8];
            (this.traceWriter = new BufferedWriter(new FileWriter(fileName))).write(TraceTableLogger.lookupStrings2[10]);
            this.traceWriter.newLine();
            this.traceWriter.write(TraceTableLogger.lookupStrings2[0]);
            this.traceWriter.newLine();
            // The creation time comes from Date.toString, which uses the default time zone.
            this.traceWriter.write(TraceTableLogger.lookupStrings2[2] + created);
            this.traceWriter.newLine();
            this.traceWriter.write("");
            this.traceWriter.newLine();
            this.traceWriter.write(TraceTableLogger.lookupStrings2[1]);
            this.traceWriter.newLine();
            this.traceWriter.write(TraceTableLogger.lookupStrings2[4]);
            this.traceWriter.newLine();
            this.traceWriter.write("");
            this.traceWriter.newLine();
            this.traceWriter.write("");
            this.traceWriter.newLine();
            this.traceWriter.write(TraceTableLogger.lookupStrings2[16]);
            this.traceWriter.newLine();
            this.traceWriter.write(TraceTableLogger.lookupStrings2[15]);
            this.traceWriter.newLine();
            this.traceWriter.write(TraceTableLogger.lookupStrings2[7]);
            this.traceWriter.newLine();
            this.traceWriter.write("");
            this.traceWriter.newLine();
            this.traceWriter.write(TraceTableLogger.lookupStrings2[13]);
            this.traceWriter.newLine();
            this.traceWriter.write(TraceTableLogger.lookupStrings2[12]);
            this.traceWriter.newLine();
            this.traceWriter.write("");
            this.traceWriter.newLine();
            this.traceWriter.write(TraceTableLogger.lookupStrings2[6]);
            this.traceWriter.newLine();
        }
        catch (Exception ex) {
            // Unlike processRow, this method records failures and swallows them. The null writer
            // then makes processRow skip rows for this code.
            ExceptionMonitor.add(ex);
            this.traceWriter = null;
        }
    }
    
    private static final String[] lookupStrings2;
    
    // Decodes the packed string table, read in two segments
    static {
        final String[] strings = new String[17];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u001e';
        int pos = -1;
    outer:
        while (true) {
            int key = 44;
            // The first chunk's length is the initial constant; each later chunk is preceded by
            // one character holding its length, which this increment steps over.
            ++pos;
            String chunk = packed.substring(pos, pos + chunkLength);
            int segment = -1;
            while (true) {
                final char[] chars = chunk.toCharArray();
                for (int i = 0; i < chars.length; ++i) {
                    int mask;
                    switch (i % 7) {
                        case 0: {
                            mask = 45;
                            break;
                        }
                        case 1: {
                            mask = 31;
                            break;
                        }
                        case 2: {
                            mask = 20;
                            break;
                        }
                        case 3: {
                            mask = 64;
                            break;
                        }
                        case 4: {
                            mask = 118;
                            break;
                        }
                        case 5: {
                            mask = 102;
                            break;
                        }
                        default: {
                            mask = 93;
                            break;
                        }
                    }
                    // Each character is XORed with key^mask, with the mask chosen by position
                    // modulo 7. The key is 44 for the first packed string and 30 for the second.
                    chars[i] = (char)(chars[i] ^ (key ^ mask));
                }
                final String decoded = new String(chars).intern();
                // segment is -1 while the first packed string is read. When that string runs out,
                // the loop switches to the second string with a new key and start length. Under
                // segment 0, the array is published once that second string ends. count runs
                // across both strings and fills the 17 slots.
                switch (segment) {
                    case 0: {
                        strings[count++] = decoded;
                        if ((pos += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(pos);
                            break;
                        }
                        lookupStrings2 = strings;
                        break outer;
                    }
                    default: {
                        strings[count++] = decoded;
                        if ((pos += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(pos);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u001f';
                        pos = -1;
                        break;
                    }
                }
                key = 30;
                ++pos;
                chunk = packed.substring(pos, pos + chunkLength);
                segment = 0;
            }
        }
    }
}
