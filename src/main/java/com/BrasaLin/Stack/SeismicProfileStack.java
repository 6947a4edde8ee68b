/*
 * Reads and writes a binary trace file made of a big-endian header followed by every trace's
 * samples as 4-byte floats, laid end to end. The header holds a version code, sample interval,
 * first-sample time, trace count, samples per trace and header byte count. read loads the whole
 * file into one buffer, checks the version and hands the buffer to readVersion1000, which builds
 * an Ensemble from it. saveVersion1000 writes the same layout with a 1000-byte header. Each method
 * records a failure in ExceptionMonitor and then rethrows it to the caller.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** This class reads/writes the seismic profile file
 *  It is a black-box thing (i.e. not user readable, particularly)
 */
public class SeismicProfileStack {

    public Ensemble read(String fileName) throws Exception {
        try {
            RandomAccessFile file = new RandomAccessFile(fileName,"r");
            long len = file.length();
            ByteBuffer buffer = ByteBuffer_Shared.buffer(0,(int)len);
            // Byte order must match the BIG_ENDIAN order used by saveVersion1000, or the header
            // ints and sample floats decode as different numbers.
            buffer.order(ByteOrder.BIG_ENDIAN);
            file.read(buffer.array(),0,(int)len);
            file.close();
            // The version code is the first int, at byte 0; any value other than 1000 aborts the
            // read.
            int version = buffer.getInt(0);
            if(version != 1000){
                throw new Exception("Unrecognized version");
            }
            return this.readVersion1000(buffer);
        } catch(Exception error){
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    /**
     * Header fields sit at fixed byte offsets 0 to 20, but the sample data starts at the header
     * byte count stored in the file, not at a fixed position.
     */
    protected Ensemble readVersion1000(ByteBuffer buffer) throws Exception{
        try {
            Ensemble ensemble = new Ensemble();
            int indexVersion = 0;
            int indexDigi = 4;
            int indexTime0 = 8;
            int indexTraceCount = 12;
            int indexSampleCount = 16;
            int indexHeaderByteCount = 20;
            buffer.getInt(indexVersion);
            float digi = buffer.getFloat(indexDigi);
            float t0 = buffer.getFloat(indexTime0);
            int numberOfTraces = buffer.getInt(indexTraceCount);
            int sampPerTrace = buffer.getInt(indexSampleCount);
            int numHeaderBytes = buffer.getInt(indexHeaderByteCount);
            // One scratch array of sampPerTrace floats is refilled for every trace before it is
            // handed to insertArray.
            float[] data = new float[sampPerTrace];
            for(int n = 0; n < numberOfTraces; n++){
                EnsembleTrace trace = ensemble.addTrace();
                FloatArrayWrapper wrapper = trace.data();
                // Trace n starts after the header plus n whole traces of 4-byte samples; with a
                // 1000-byte header and 500 samples per trace, trace 2 starts at 1000 + 4*2*500 =
                // 5000.
                int offset = numHeaderBytes + 4*n*sampPerTrace;
                for(int s = 0; s < sampPerTrace; s++){
                    data[s] = buffer.getFloat(offset);
                    offset += 4;
                }
                wrapper.insertArray(data,sampPerTrace);
                // Every trace gets the same first-sample time and sample interval, taken from the
                // header.
                wrapper.setFirstSampleCoord(t0);
                wrapper.setSampleInterval(digi);
            }
            return ensemble;
        } catch(Exception error){
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    /**
     * The header values t0, digi and sampPerTrace come from the caller rather than the ensemble,
     * and each trace is written as exactly sampPerTrace floats; 10 traces of 500 samples need 1000
     * + 4*10*500 = 21000 bytes.
     */
    public void saveVersion1000(String fileName,Ensemble ensemble, float t0, float digi, int sampPerTrace) throws Exception{
        try{
            int version = 1000;
            int numHeaderBytes = 1000;
            int numberOfTraces = ensemble.traceCount();
            int numDataBytes = 4*numberOfTraces*sampPerTrace;
            int totalBytes = numHeaderBytes + numDataBytes;
            ByteBuffer buffer = ByteBuffer_Shared.buffer(0,totalBytes);
            buffer.order(ByteOrder.BIG_ENDIAN);
            int indexVersion = 0;
            int indexDigi = 4;
            int indexTime0 = 8;
            int indexTraceCount = 12;
            int indexSampleCount = 16;
            int indexHeaderByteCount = 20;
            buffer.putInt(indexVersion,version);
            buffer.putFloat(indexDigi,digi);
            buffer.putFloat(indexTime0,t0);
            buffer.putInt(indexTraceCount,numberOfTraces);
            buffer.putInt(indexSampleCount,sampPerTrace);
            buffer.putInt(indexHeaderByteCount,numHeaderBytes);
            float[] data = new float[sampPerTrace];
            for(int n = 0; n < numberOfTraces; n++){
                FloatArrayWrapper wrapper = ensemble.trace(n).data();
                // A trace with no samples is written as sampPerTrace zeros, so every trace keeps
                // the same length on disk.
                if(wrapper.length() > 0){
                    wrapper.copyToArray(data);
                } else {
                    for(int s = 0; s < sampPerTrace; s++){
                        data[s] = 0f;
                    }
                }
                int offset = numHeaderBytes + 4*n*sampPerTrace;
                for(int s = 0; s < sampPerTrace; s++){
                    buffer.putFloat(offset,data[s]);
                    offset += 4;
                }
            }
            RandomAccessFile file = new RandomAccessFile(fileName,"rw");
            file.write(buffer.array(),0,totalBytes);
            file.close();
            return;

        } catch (Exception error){
            ExceptionMonitor.add(error);
            throw error;
        }
    }

}
