/*
 * Writes a SEG-Y file in two stages. prepareFile deletes any file at FileName, writes the
 * 3200-byte EBCDIC text header and the 400-byte big-endian binary header, clamps the output sample
 * count and interval on the way, and sets m_valid. Each appendEnsemble call then reopens the file,
 * seeks to its end and appends a 240-byte header plus sample data for every trace it keeps. Trace
 * headers start from Dictionary's copy of each ensemble header and are then patched with sequence
 * numbers, a dead/live code and optional polarity. Samples are resampled by a cubic interpolator
 * unless that is turned off, and written as IBM floats or scaled 16-bit integers.
 */
package com.SoldeBex.Seismic.Segy;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Data.Seismic.ITraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Tools.Tools_ByteArray;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class Segy_Exporter {
    //Class for writing a Segy file    
    protected boolean m_valid = false;
    /**
     * Resamples each input trace onto the output sample grid when appendEnsemble is asked to
     * interpolate.
     */
    protected ITraceInterpolator m_interpolator = new CubicTraceInterpolator();

    public String FileName;
    public int OutputSampleCount;
    public float OutputDigi;
    /**
     * Multiplies OutputDigi to give the sample interval stored in the binary header; with the
     * default 1e3 an OutputDigi of 4 is stored as 4000.
     */
    public float OutputDigiScalar = 1e3f;
    public boolean ExcludeKilledShots = false;
    public boolean ExcludeKilledReceivers = false;
    public boolean ExcludeKilledTraces = false;
    
    public boolean ExportPolarity = false;
    /**
     * One-based byte position of the two-byte polarity field in the trace header; the write goes
     * to zero-based index PolarityOffset - 1, so the default 35 lands at index 34.
     */
    public int PolarityOffset = 35;
    
    /**
     * Selects scaled 16-bit integer samples and format code Short instead of IBM floats, for both
     * the binary header and each trace's data.
     */
    public boolean TwoByteInt = false;
    
    public Segy_Dictionary Dictionary;
    protected ByteOrder m_byteOrder = ByteOrder.BIG_ENDIAN;
    protected boolean m_isFeet = true;
    protected boolean m_createStack = false;
    /**
     * Reused for every trace header; its order is set to m_byteOrder on each appendEnsemble call
     * before any put.
     */
    protected ByteBuffer m_traceHeaderBuffer;
    /**
     * Starts at 100 samples and only ever grows, to fit the longest trace seen.
     */
    protected float[] m_inputTraceData;
    /**
     * Allocated once, on the first appendEnsemble with a positive OutputSampleCount, so later
     * changes to OutputSampleCount resize neither this array nor m_outputTraceBytes.
     */
    protected float[] m_outputTraceData;
    protected byte[] m_outputTraceBytes;
    
    /**
     * Sequence number for the next written trace; starts at 1, counts only traces actually written
     * and carries on across ensembles.
     */
    protected int m_counter = 1;
    
    public Segy_Exporter() {
        m_traceHeaderBuffer = ByteBuffer.allocate(240);
        m_inputTraceData = new float[100];
    }

    /**
     * Appends with interpolation turned on; exceptions are printed, not thrown.
     */
    public void appendEnsemble(Ensemble ensemble)
    {
        try {
            appendEnsemble(ensemble, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Running totals over all appended traces, excluded ones included; each flag counts on its
     * own, so a trace flagged both shot- and receiver-killed adds to both totals.
     */
    protected int m_numTracesKilled = 0;
    protected int m_numShotsKilled = 0;
    protected int m_numRecKilled = 0;

    public void appendEnsemble(Ensemble ensemble, boolean interpolateOutputData) {
        try {
            // Nothing is written until prepareFile has succeeded.
            if (!m_valid) {
                return;
            }
            //write traces and headers
            RandomAccessFile raf = new RandomAccessFile(FileName, "rw");
            // Appending at the end keeps the 3600-byte file header and earlier ensembles in place;
            // the file is reopened and closed on every call.
            raf.seek(raf.length());

            m_traceHeaderBuffer.order(m_byteOrder);

            if (OutputSampleCount > 0 && m_outputTraceData == null) {
                m_outputTraceData = new float[OutputSampleCount];
                if (TwoByteInt) {
                    m_outputTraceBytes = new byte[Short.BYTES * OutputSampleCount];
                } else {
                    m_outputTraceBytes = new byte[Float.BYTES * OutputSampleCount];
                }
            }

            // Runs once per ensemble against its dictionary, ahead of the per-trace
            // copyHeaderToBuffer calls.
            Dictionary.prepareEnsembleHeaderDictionary(ensemble.dictionary());

            // -9999 marks a column absent from the ensemble dictionary; every later use checks for
            // an index of at least zero first.
            int indexTracePolarity = -9999;
            if (ensemble.dictionary().containsEntry("Trace", "Polarity")) {
                indexTracePolarity = ensemble.dictionary().getEntryIndex("Trace", "Polarity");
            }

            int indexRecPolarity = -9999;
            if (ensemble.dictionary().containsEntry("Receiver", "Polarity")) {
                indexRecPolarity = ensemble.dictionary().getEntryIndex("Receiver", "Polarity");
            }

            int indexShotPolarity = -9999;
            if (ensemble.dictionary().containsEntry("Shot", "Polarity")) {
                indexShotPolarity = ensemble.dictionary().getEntryIndex("Shot", "Polarity");
            }

            int indexTraceKilled = -9999;
            if (ensemble.dictionary().containsEntry("Trace", "Killed")) {
                indexTraceKilled = ensemble.dictionary().getEntryIndex("Trace", "Killed");
            }

            int indexRecKilled = -9999;
            if (ensemble.dictionary().containsEntry("Receiver", "Killed")) {
                indexRecKilled = ensemble.dictionary().getEntryIndex("Receiver", "Killed");
            }

            int indexShotKilled = -9999;
            if (ensemble.dictionary().containsEntry("Shot", "Killed")) {
                indexShotKilled = ensemble.dictionary().getEntryIndex("Shot", "Killed");
            }

            // Sized from m_outputTraceBytes, which exists once OutputSampleCount is positive;
            // prepareFile clamps that count to at least 1.
            final ByteBuffer buffer1 = ByteBuffer_Shared.buffer(0, m_outputTraceBytes.length);
            buffer1.order(m_byteOrder);

            for (int n = 0; n < ensemble.traceCount(); n++) {
                EnsembleTrace trace = ensemble.trace(n);

                //Killed
                boolean traceKilled = false;
                boolean recKilled = false;
                boolean shotKilled = false;
                if (indexTraceKilled >= 0) {
                    traceKilled = trace.header().getBool(indexTraceKilled);
                }
                if (indexRecKilled >= 0) {
                    recKilled = trace.header().getBool(indexRecKilled);
                }
                if (indexShotKilled >= 0) {
                    shotKilled = trace.header().getBool(indexShotKilled);
                }

                //exclude?
                final boolean excludeBecauseShotKilled = shotKilled && ExcludeKilledShots;
                final boolean excludeBecauseRecKilled = recKilled && ExcludeKilledReceivers;
                final boolean excludeBecauseTraceKilled = traceKilled && ExcludeKilledTraces;
                // Removed traces are always skipped; a killed flag drops the trace only when the
                // matching Exclude setting is on, e.g. a shot-killed trace is still written,
                // marked dead, while ExcludeKilledShots is false.
                final boolean exclude = trace.Removed || excludeBecauseShotKilled || excludeBecauseRecKilled || excludeBecauseTraceKilled;

                //counters
                if (traceKilled) {
                    m_numTracesKilled += 1;
                }
                if (shotKilled) {
                    m_numShotsKilled += 1;
                }
                if (recKilled) {
                    m_numRecKilled += 1;
                }

                // Any of the three flags marks the trace dead in the output, whatever the Exclude
                // settings are.
                final boolean killed = traceKilled | recKilled | shotKilled;

                //write
                if (exclude == false) {

                    // The fixed fields below are put after this copy, so they override any value
                    // the dictionary mapped onto the same bytes.
                    Dictionary.copyHeaderToBuffer(trace.header(), m_traceHeaderBuffer);

                    // Bytes 29-30 of a SEG-Y trace header hold the trace identification code: 2
                    // for dead, 1 for live.
                    if (killed) {
                        m_traceHeaderBuffer.putShort(28, (short)2);
                    } else {
                        m_traceHeaderBuffer.putShort(28, (short)1);
                    }

                    // n + 1 is the trace's position within the ensemble, counting excluded traces
                    // too, so this numbering can skip values; bytes 1-8 get m_counter, which
                    // counts only written traces.
                    m_traceHeaderBuffer.putInt(24, n + 1);		//trace number
                    m_traceHeaderBuffer.putInt(0, m_counter);
                    m_traceHeaderBuffer.putInt(4, m_counter);

                    m_traceHeaderBuffer.putShort(68, (short)1); //scalar for 220, 222
                    m_traceHeaderBuffer.putShort(70, (short)1); //scalar for 180, 182, 184

                    // A trace counts as flipped if any of the trace, shot or receiver polarity
                    // values present is negative; the field gets -1 if flipped and 1 otherwise.
                    if (ExportPolarity) {
                        boolean polarityFlipped = false;
                        if (indexTracePolarity >= 0) {
                            int polarity = trace.header().getInt(indexTracePolarity);
                            polarityFlipped = polarityFlipped || (polarity < 0);
                        }
                        if (indexShotPolarity >= 0) {
                            int polarity = trace.header().getInt(indexShotPolarity);
                            polarityFlipped = polarityFlipped || (polarity < 0);
                        }
                        if (indexRecPolarity >= 0) {
                            int polarity = trace.header().getInt(indexRecPolarity);
                            polarityFlipped = polarityFlipped || (polarity < 0);
                        }
                        if (polarityFlipped) {
                            m_traceHeaderBuffer.putShort(PolarityOffset - 1, (short)-1);
                        } else {
                            m_traceHeaderBuffer.putShort(PolarityOffset - 1, (short)1);
                        }
                    }

                    // Incremented only for written traces, so sequence numbers stay contiguous
                    // through the file.
                    m_counter += 1;

                    //write header
                    raf.write(m_traceHeaderBuffer.array(), 0, 240);

                    // With OutputSampleCount not positive only headers are written.
                    if (OutputSampleCount > 0) {

                        // Cleared for every trace so that no sample bytes carry over from the
                        // previous one.
                        for (int b = 0; b < m_outputTraceBytes.length; b++) {
                            m_outputTraceBytes[b] = 0;
                        }

                        // The array must hold the whole trace for copyToArray and at least
                        // OutputSampleCount samples for the reads below, so it grows to the larger
                        // of the two.
                        if (m_inputTraceData.length < Math.max(trace.data().length(), OutputSampleCount)) {
                            m_inputTraceData = new float[Math.max(trace.data().length(), OutputSampleCount)];
                        }

                        trace.data().copyToArray(m_inputTraceData);
                        // Prepares the interpolator with the trace's first sample coordinate
                        // (shifts included) and its sample interval, then interpolates into
                        // m_outputTraceData using OutputDigi.
                        if (interpolateOutputData) {
                            m_interpolator.prepareInput(m_inputTraceData, trace.data().getFirstSampleCoord_WithShifts(), trace.data().getSampleInterval());
                            m_interpolator.interpolate(m_outputTraceData, 0, OutputDigi);

                            // Each trace is scaled on its own so its peak absolute value maps to
                            // 30000, inside the short range; e.g. a peak of 0.5 gives scalar 60000
                            // and a sample of -0.25 becomes -15000. The 1e-10 floor keeps an
                            // all-zero trace from dividing by zero, and the cast truncates toward
                            // zero.
                            if (TwoByteInt) {
                                float max = 1.0e-10f;
                                for (int s = 0; s < OutputSampleCount; s++) {
                                    max = Math.max(max, Math.abs(m_outputTraceData[s]));
                                }
                                float scalar = 30000f / max;
                                for (int s = 0; s < OutputSampleCount; s++) {
                                    short v = (short)(scalar * m_outputTraceData[s]);
                                    buffer1.putShort(2 * s, v);
                                }
                                raf.write(buffer1.array(), 0, 2 * OutputSampleCount);

                            } else {
                                // Converts the first OutputSampleCount samples into four-byte IBM
                                // floats filling m_outputTraceBytes.
                                Tools_ByteArray.convertFloatToIBM(m_outputTraceBytes, m_outputTraceData, OutputSampleCount);
                                raf.write(m_outputTraceBytes);
                            }
                        } else {

                            // Without interpolation the first OutputSampleCount input samples are
                            // written as they are, at the trace's own sample interval.
                            if (TwoByteInt) {
                                float max = 1.0e-10f;
                                for (int s = 0; s < OutputSampleCount; s++) {
                                    max = Math.max(max, Math.abs(m_inputTraceData[s]));
                                }
                                float scalar = 30000f / max;

                                for (int s = 0; s < OutputSampleCount; s++) {
                                    short v = (short)(scalar * m_inputTraceData[s]);
                                    buffer1.putShort(2 * s, v);
                                }

                                raf.write(buffer1.array(), 0, 2 * OutputSampleCount);

                            } else {
                                Tools_ByteArray.convertFloatToIBM(m_outputTraceBytes, m_inputTraceData, OutputSampleCount);
                                raf.write(m_outputTraceBytes);
                            }
                        }
                    }
                }
            }

            raf.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean valid()
    {
        return m_valid;
    }

    public ArrayList<String> ExtraList = new ArrayList<>();

    /**
     * Must run before appendEnsemble; it replaces any existing file and leaves m_valid false if
     * anything throws.
     */
    public void prepareFile() {
        try {
            m_valid = false;

            Tools_FileSystem.deleteFile(FileName);

            //write 3600 bytes header
            RandomAccessFile raf = new RandomAccessFile(FileName, "rw");

            //prepare 3200 bytes of ASCII text
            byte[] asciiByteArray = new byte[3200];
            // Spaces fill the 3200-byte text header so unused positions come out blank once
            // converted to EBCDIC.
            for (int n = 0; n < asciiByteArray.length; n++) {
                asciiByteArray[n] = (byte)' ';
            }

            // The text header is 40 rows of 80 bytes: row 0 holds the label, then one row per
            // ExtraList string; a string longer than 80 bytes runs into the next row, and any
            // write past byte 3200 throws, leaving m_valid false.
            int rows = 0;
            final String label = "Created by Sample Seismic Tool - Example Company Inc";
            for (int b = 0; b < label.getBytes().length; b++) {
                asciiByteArray[rows * 80 + b] = label.getBytes()[b];
            }

            rows += 1;
            for (int n = 0; n < ExtraList.size(); n++) {
                String s = ExtraList.get(n);
                for (int b = 0; b < s.getBytes().length; b++) {
                    asciiByteArray[rows * 80 + b] = s.getBytes()[b];
                }
                rows += 1;
            }

            for (int n = 0; n < Dictionary.entryCount(); n++) {
                Segy_Dictionary.Entry entry = Dictionary.getEntry(n);
                // Dictionary entries go two per row, at bytes 0 and 40 of the row; with two extra
                // strings rows is 3, so entry 5 goes to row 5 at offset 440.
                int row = rows + n / 2; //two columns
                int offset = row * 80;
                if (n % 2 == 1) {
                    offset += 40; //2nd column
                }
                entry.populateByteArray(asciiByteArray, offset);
            }

            // new String decodes with the platform default charset, then Cp1047 encodes the text
            // as EBCDIC before it is written.
            final String ebcdic = new String(asciiByteArray);
            byte[] ebcdicByteArray = ebcdic.getBytes("Cp1047");
            raf.write(ebcdicByteArray, 0, ebcdicByteArray.length);

            //Header
            OutputSampleCount = Math.max(OutputSampleCount, 1);
            OutputSampleCount = Math.min(OutputSampleCount, 5000);
            OutputDigi = Math.max(OutputDigi, 0.25f);
            OutputDigi = Math.min(OutputDigi, 50f);

            // Offsets come from Segy_FileHeader.Entry and are relative to the start of this
            // 400-byte binary header, which is written right after the text header.
            final ByteBuffer buffer = ByteBuffer.allocate(400);
            buffer.order(m_byteOrder);
            buffer.putInt(Segy_FileHeader.Entry.JobID.ByteOffset, 1000);
            buffer.putInt(Segy_FileHeader.Entry.LineNumber.ByteOffset, 1000);
            buffer.putInt(Segy_FileHeader.Entry.ReelNumber.ByteOffset, 1000);
            buffer.putShort(Segy_FileHeader.Entry.EnsembleTraceCount.ByteOffset, (short)0);
            buffer.putShort(Segy_FileHeader.Entry.TracesPerEnsembleExpected.ByteOffset, (short)0);
            buffer.putShort(Segy_FileHeader.Entry.EnsembleTraceCountAuxiliary.ByteOffset, (short)0);
            // Adding 0.5 before the cast rounds to the nearest integer, e.g. OutputDigi 4 gives
            // 4000.
            buffer.putShort(Segy_FileHeader.Entry.SampleIntervalMicro.ByteOffset, (short)(0.5f + OutputDigiScalar * OutputDigi));
            buffer.putShort(Segy_FileHeader.Entry.SampleIntervalMicroOriginal.ByteOffset, (short)(0.5f + OutputDigiScalar * OutputDigi));
            buffer.putShort(Segy_FileHeader.Entry.SamplesPerTrace.ByteOffset, (short)(OutputSampleCount));
            buffer.putShort(Segy_FileHeader.Entry.SamplesPerTraceOriginal.ByteOffset, (short)(OutputSampleCount));
            if (TwoByteInt) {
                buffer.putShort(Segy_FileHeader.Entry.FormatCode.ByteOffset, (short)(Segy_SampleFormat.Short.Value));
            } else {
                buffer.putShort(Segy_FileHeader.Entry.FormatCode.ByteOffset, (short)(Segy_SampleFormat.IBM.Value));
            }
            // 2 when m_isFeet is set and 1 otherwise; setUnits makes the choice.
            short units;
            if (m_isFeet) {
                units = 2;
            } else {
                units = 1;
            }

            buffer.putShort(Segy_FileHeader.Entry.Units.ByteOffset, units);

            raf.write(buffer.array(), 0, 400);
            raf.close();

            m_valid = true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes effect at the next prepareFile.
     */
    public void setUnits(boolean feet)
    {
        m_isFeet = feet;
    }
}
