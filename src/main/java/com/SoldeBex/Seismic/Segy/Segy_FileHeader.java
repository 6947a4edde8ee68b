/*
 * Decodes the 400-byte SEG-Y binary file header and shows its fields as a three-column Swing
 * table. insertHeaderBytes copies the bytes into HeaderBuffer, detects the byte order from the
 * format code, then derives SampleFormat, SamplesPerTrace, BytesPerSample, BytesPerTrace and
 * SampleInterval. getValue and the table methods read fields from that same buffer, so they
 * reflect the last inserted header and its detected order.
 */
package com.SoldeBex.Seismic.Segy;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.table.AbstractTableModel;

public class Segy_FileHeader extends AbstractTableModel{
    
    /**
     * Each field's zero-based byte offset and byte length within the binary header; table rows
     * follow declaration order, not offset order.
     */
    public enum Entry {
        JobID(0, 4),                        //             0
        LineNumber(4, 4),                   //             4
        ReelNumber(8, 4),                   //             8
        EnsembleTraceCount(12, 2),          //            12
        EnsembleTraceCountAuxiliary(14, 2), //            14
        SampleIntervalMicro(16, 2),         //            16
        SampleIntervalMicroOriginal(18, 2), // (micro) 	18
        SamplesPerTrace(20, 2),             //            20
        SamplesPerTraceOriginal(22, 2),     //            22
        FormatCode(24, 2),                  //            24
        TracesPerEnsembleExpected(26, 2),      //			26
        SortingCode(28, 2),                 //            28
        SweepType(38, 2),                   //            38
        Units(54, 2),                       //            54
        CorrelatedTraces(48, 2),            //            48
        AmplitudeRecoveryMethod(52, 2),     //            52
        ImpulseSignalPolarity(56, 2),        //            56
        ;

        public final int ByteOffset;
        public final int ByteCount;

        private Entry(int off, int count)
        {
            ByteOffset = off;
            ByteCount = count;
        }
    }

    public Segy_FileHeader(){
    }

    public ByteBuffer HeaderBuffer = ByteBuffer.allocate(400);
    /**
     * Replaced on each insertHeaderBytes by the order that yields a known format code.
     */
    public ByteOrder FileByteOrder = ByteOrder.LITTLE_ENDIAN;

    public int BytesPerSample = 0;
    public int BytesPerTrace = 0;
    public Segy_SampleFormat SampleFormat = Segy_SampleFormat.INVALID;
    public int SamplesPerTrace = 0;
    public float SampleInterval = 4f;



    /**
     * Accepts exactly 400 bytes only; null, any other length, or a format code that is unknown in
     * both byte orders leaves SampleFormat INVALID and the other derived fields unchanged.
     */
    public void insertHeaderBytes(byte[] headerBytes) {
        try {
            SampleFormat = Segy_SampleFormat.INVALID;

            if (headerBytes == null)
                return;
            if (headerBytes.length != 400)
                return;

            HeaderBuffer.rewind();
            HeaderBuffer.put(headerBytes);

            // Little-endian is tried first; a big-endian IBM code 1 is stored as 00 01, which
            // reads little-endian as 256, matches no format, and so falls through to big-endian.
            FileByteOrder = ByteOrder.LITTLE_ENDIAN;
            HeaderBuffer.order(FileByteOrder);

            int formatCode = getValue(Entry.FormatCode);
            SampleFormat = Segy_SampleFormat.getFormat(formatCode);

            if (SampleFormat == Segy_SampleFormat.INVALID) {
                FileByteOrder = ByteOrder.BIG_ENDIAN;
                HeaderBuffer.order(FileByteOrder);
                formatCode = getValue(Entry.FormatCode);
                SampleFormat = Segy_SampleFormat.getFormat(formatCode);
            }

            if (SampleFormat == Segy_SampleFormat.INVALID) {
                System.out.println("cannot figure out header format");
                return;
            }

            SamplesPerTrace = getValue(Entry.SamplesPerTrace);

            BytesPerSample = SampleFormat.BytesPerSample;
            // Each trace is its 240-byte header plus its samples, e.g. 1000 IEEE samples give 240
            // + 4000 = 4240 bytes.
            BytesPerTrace = 240 + BytesPerSample * SamplesPerTrace;

            // Scales the stored interval by 1e-3, so 4000 becomes 4.0.
            SampleInterval = 1.0e-3f * getValue(Entry.SampleIntervalMicro);

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Reads four bytes from the SamplesPerTrace offset as one int in the buffer's current order,
     * covering that field and SamplesPerTraceOriginal after it.
     */
    public void hackSPT() {
        try {
            SamplesPerTrace = HeaderBuffer.getInt(Entry.SamplesPerTrace.ByteOffset);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }


    public boolean valid() {
        return (SampleFormat != Segy_SampleFormat.INVALID);
    }

    /**
     * Two-byte fields come back as signed shorts, so stored values above 32767 read as negative;
     * -999999 means the read threw.
     */
    public int getValue(Segy_FileHeader.Entry e) {
        try {
            if (e.ByteCount == 2)
                return HeaderBuffer.getShort(e.ByteOffset);
            else
                return HeaderBuffer.getInt(e.ByteOffset);

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return -999999;
    }
    
        @Override
    public String getColumnName(int column) {
        try {

            if (column == 0) return "Header";
            if (column == 1) return "Value";
            if (column == 2) return "Bytes";

        } catch(Exception error) {
            ExceptionMonitor.add(error);
        }
        return "Error";
    }

    @Override
    public int getRowCount() {
        return Entry.values().length;
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public Object getValueAt(int row, int column) {
        try {

            if (column == 0) {
                return Entry.values()[row];
            }

            if (column == 1) {
                int val = getValue(Entry.values()[row]);
                return Integer.toString(val);
            }

            if (column == 2) {
                int o1 = 1 + Entry.values()[row].ByteOffset;
                int o2 = Entry.values()[row].ByteCount + Entry.values()[row].ByteOffset;
                return  Integer.toString(o1) + " - " + Integer.toString(o2);
            }

        } catch(Exception error) {
            ExceptionMonitor.add(error);
        }
        return "Error";
    }
}
