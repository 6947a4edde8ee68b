/*
 * Builds a stacked seismic volume and a matching velocity volume and writes both as SEG-Y files.
 * The action reads the project's trace table in fixed-size chunks and runs each chunk through an
 * AGC, RMS and NMO worker sequence. It resamples every trace to a fixed sample grid and sums it
 * into a per-bin accumulator keyed by inline and crossline, tracking the bin range as it goes. It
 * then walks every bin in that rectangle, writing one stack trace and one velocity trace with
 * identical headers. preparePaths must run before work, because work writes its files into Path.
 */
package com.BrasaLin.Action.Stack;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Seismic.Segy.Segy_FileHeader;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_ByteArray;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_AGC;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.BrasaLin.Ensemble.Worker.Moveout.EnsembleWorker_ApplyNMO;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Stack.VelocityLocationCollection;
import com.BrasaLin.Stack.VelocityManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Action_FullStack extends Action_Base {

    public String StackName;
    public int Radius = 1;
    public String VelocityFieldName;
    public float Digi = 4.0f;
    public float MinTime = 0.0f;
    public float MaxTime = 1000.0f;

    public EnsembleWorker_Sequence Sequence;

    public String Path; //output header/stack data path
    /**
     * Mute, the offset limits and the other public settings below are kept on the action; work
     * takes its sample count and interval from its own locals instead.
     */
    public double Mute = 33;
    public double MinOffset = 1200;
    public double MaxOffset = 7000;
    public int HeaderCount = 5;

    public ParameterTree Parameters = new ParameterTree();
    public String ParamFileName;

    public Action_FullStack() {
        try {
            // define data requirements
            RequiresRefractionStaticsProject = true;
            // Errors here are not thrown; they go to ExceptionMonitor, so a failed setup leaves
            // the action partly initialised rather than aborting construction.
            Description = "Create  stack";
            RequiresDelayTimeData = false;
            MemoryRequired = 1024;
            Sequence = new EnsembleWorker_Sequence(EnsembleWorker_Sequence.SequenceType.Interactive);
            // Workers run in the order they are added, so amplitude scaling precedes the moveout
            // correction.
            Sequence.add(new EnsembleWorker_AGC());
            Sequence.add(new EnsembleWorker_RMS());
            Sequence.add(new EnsembleWorker_ApplyNMO());
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Creates or reuses VolumeStacks/<StackName> under the project directory and stores it in
     * Path; work writes both output files there.
     */
    public void preparePaths() {
        try {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            String parentPath = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), "VolumeStacks");
            Path = Tools_FileSystem.confirmSubDirectoryExists(parentPath, StackName);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Per-bin accumulator. Data holds the running sum of resampled traces, one value per output
     * sample. Count is the number of traces summed, written later as fold; the sum is not divided
     * by it.
     */
    protected class Stack {
        public float [] Data;
        public int Count;
        public Stack(int len) {
            Count=0;
            Data=new float[len];
        }
    }
    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean work(IProgressMonitor messageServer) {
        try {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            ITraceTable traceTable = project.traceTableWrapper().traceTable();
            traceTable.rowCount();
            //
            VelocityManager velManager=RefractionStaticsProject.singleton().getVelocityManager();
            // With no field name set, the first version the velocity manager lists is used.
            String velname=(VelocityFieldName!=null) ? VelocityFieldName : velManager.getVersionList().get(0);
            VelocityLocationCollection velField =velManager.getVelocityLocationCollection(velname);

            //Compute grid boundaryRectangle from geometry

            Grid3D_Conversion gc = project.getGrid3D_Conversion();
            Grid3D emptyGrid = project.getEmptyGrid3D();

            // Start at the opposite extremes so the first trace's inline and crossline set both
            // min and max.
            int minInline = Integer.MAX_VALUE;
            int minCrossline = Integer.MAX_VALUE;
            int maxInline = Integer.MIN_VALUE;
            int maxCrossline = Integer.MIN_VALUE;

            double sizeI = emptyGrid.inlineBinSize();
            double sizeC = emptyGrid.crosslineBinSize();
            long currentIndex = 0;
            int chunkSize=10000;
            int numSampOut=600;
            double digi=4.0;

            // The velocity field is asked for the same grid as the stack traces, 600 samples at 4
            // ms from time 0, so each velocity trace lines up sample for sample with its stack
            // trace.
            velField.setRequestedInterp(0.0f,(float)digi,numSampOut );
            // Shared scratch trace, reused for every interpolated input and then for every written
            // bin.
            float [] output=new float[numSampOut];


            HashMap_Integers<Stack> map=new HashMap_Integers<Stack>();
            Ensemble ensemble=new Ensemble();

            CubicTraceInterpolator cti = new CubicTraceInterpolator();
            // Each pass handles up to chunkSize rows starting at currentIndex; the index then
            // moves on by chunkSize, so 25,000 rows take three passes: 0, 10000 and 20000. Setting
            // Halt stops the loop between chunks.
            while ((!Halt ) && (currentIndex<traceTable.rowCount() )) {
                messageServer.setPercentDone((100.0 * currentIndex) / traceTable.rowCount());

                ensemble.clearTraces(false);
                System.gc();
                System.gc();
                project.ensemble_Sequence(ensemble, currentIndex, chunkSize, true);
                // next get our sequence of processors
                Ensemble afterSequence = Sequence.work(ensemble);
                // get the inline and crossline header indices
                int indexI =  afterSequence.dictionary().getEntryIndex("Trace", "Inline");
                // Looked up on each chunk's processed ensemble, since the sequence returns a new
                // ensemble whose dictionary supplies the header positions.
                int indexC =  afterSequence.dictionary().getEntryIndex("Trace","Crossline");

                for (int n=0;n<afterSequence.traceCount();n++) {
                    EnsembleTrace t=afterSequence.trace(n);
                    int i=t.header().getInt(indexI);
                    int c=t.header().getInt(indexC);
                    maxInline=Math.max(maxInline,i);
                    minInline=Math.min(minInline,i);

                    maxCrossline=Math.max(maxCrossline,c);
                    minCrossline=Math.min(minCrossline,c);

                    // The first trace seen in a bin creates its zeroed accumulator; later traces
                    // for the same (inline, crossline) add into it.
                    if (!map.containsKey(i,c)) {
                        map.put(new Stack(numSampOut), i,c);
                    }
                    Stack stack=map.get(i,c);

                    //get trace out of trace interpolator
                    cti.prepareInput( t);
                    // Resamples the processed trace onto 600 samples, 4 ms apart, from time 0,
                    // whatever its own sampling was.
                    cti.interpolate(output,0.0f,(float)digi);
                     //add trace to stack
                    for (int s=0;s<numSampOut;s++) {
                        stack.Data[s]+=output[s];
                    }
                    stack.Count++;
                }

                currentIndex += chunkSize;
            }
            // A halted run returns before any file is opened, so no partial output is written.
            if (Halt) {
                return false;
            }


            String name=project.name();
            String fileNameSegy=new File(Path, "stack_"+name+".sgy").getPath();
            RandomAccessFile rafSegy = new RandomAccessFile(fileNameSegy, "rw");
            // Truncating to zero discards any earlier stack of the same name before the new one is
            // written.
            rafSegy.setLength(0);

            String fileNameVel = new File(Path, "vel_"+name+".sgy").getPath();
            RandomAccessFile rafVel = new RandomAccessFile(fileNameVel,"rw");
            rafVel.setLength(0);
            ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;


            // The 3200-byte textual header is 40 lines of 80 characters, filled with spaces and
            // then overwritten at line starts.
            byte[] asciiByteArray = new byte[3200];
            for(int n=0; n<asciiByteArray.length; n++) {
                asciiByteArray[n] = 0x20;
            }
            String label = "Created by Sample Seismic Software - Sample Company";
            for(int b=0; b<label.getBytes().length; b++) {
                asciiByteArray[b] = label.getBytes()[b];
            }
            // Each label starts a new 80-byte line, at offsets 80, 160 and so on, and names a
            // trace-header field with its 1-based byte position. Fold at 101 is written below with
            // putInt(100, …), because ByteBuffer offsets are 0-based.
            label = "Fold                101        4I";
            for(int b=0; b<label.getBytes().length; b++) {
                asciiByteArray[80+b] = label.getBytes()[b];
            }
            label = "CdpX                105        4I";
            for(int b=0; b<label.getBytes().length; b++) {
                asciiByteArray[160+b] = label.getBytes()[b];
            }
            label = "CdpY                109        4I";
            for(int b=0; b<label.getBytes().length; b++) {
                asciiByteArray[240+b] = label.getBytes()[b];
            }
            label = "Inline              113        4I";
            for(int b=0; b<label.getBytes().length; b++) {
                asciiByteArray[320+b] = label.getBytes()[b];
            }
            label = "Crossline           117        4I";
            for(int b=0; b<label.getBytes().length; b++) {
                asciiByteArray[400+b] = label.getBytes()[b];
            }
            label = "Min Inline          121        4I";
            for(int b=0; b<label.getBytes().length; b++) {
                asciiByteArray[480+b] = label.getBytes()[b];
            }
            label = "Min Crossline       125        4I";
            for(int b=0; b<label.getBytes().length; b++) {
                asciiByteArray[560+b] = label.getBytes()[b];
            }
            label = "Max Inline          129        4I";
            for(int b=0; b<label.getBytes().length; b++) {
                asciiByteArray[640+b] = label.getBytes()[b];
            }
            label = "Max Crossline       133        4I";
            for(int b=0; b<label.getBytes().length; b++) {
                asciiByteArray[720+b] = label.getBytes()[b];
            }
            label = "Bin size inline     137        4I  TIMES 100";
            for(int b=0; b<label.getBytes().length; b++) {
                asciiByteArray[800+b] = label.getBytes()[b];
            }
            label = "Bin size crossline  141        4I  TIMES 100";
            for(int b=0; b<label.getBytes().length; b++) {
                asciiByteArray[880+b] = label.getBytes()[b];
            }

            //convert ASCII byte array to a text string
            String ebcdic = new String(asciiByteArray);

            // convert the string to an EBCDIC byte array.  Cp1047 is an EBCDIC character set
            byte[] ebcdicByteArray = ebcdic.getBytes("Cp1047");

            //write it to the output stream write method
            rafSegy.write(ebcdicByteArray,0,ebcdicByteArray.length);

            // Both files get the same textual and binary headers, so they share one layout.
            rafVel.write(ebcdicByteArray,0,ebcdicByteArray.length);

            //Write 400 byte Binary File Header
            ByteBuffer buffer = ByteBuffer.allocate(400);
            buffer.order(byteOrder);

            // LineNumber, Reel Number, and Job ID are arbitrary, so we use 1000.

            buffer.putInt(Segy_FileHeader.Entry.JobID.ByteOffset, 1000);
            // Fields not set here stay zero, since ByteBuffer.allocate returns a zero-filled
            // buffer.
            buffer.putInt(Segy_FileHeader.Entry.LineNumber.ByteOffset, 1000);
            buffer.putInt(Segy_FileHeader.Entry.ReelNumber.ByteOffset, 1000);
            buffer.putShort(Segy_FileHeader.Entry.EnsembleTraceCount.ByteOffset, (short)0);
            buffer.putShort(Segy_FileHeader.Entry.TracesPerEnsembleExpected.ByteOffset, (short)0);
            buffer.putShort(Segy_FileHeader.Entry.EnsembleTraceCountAuxiliary.ByteOffset, (short)0);

            // Converts the interval in milliseconds to whole microseconds with rounding: 0.5 +
            // 1000 × 4.0 = 4000.5, which the short cast truncates to 4000.
            double result=0.5+(1000.0*digi);
            buffer.putShort(Segy_FileHeader.Entry.SampleIntervalMicro.ByteOffset, (short)result);
            buffer.putShort(Segy_FileHeader.Entry.SampleIntervalMicroOriginal.ByteOffset, (short)result );
            buffer.putShort(Segy_FileHeader.Entry.SamplesPerTrace.ByteOffset, (short)(numSampOut));
            buffer.putShort(Segy_FileHeader.Entry.SamplesPerTraceOriginal.ByteOffset, (short)(numSampOut));
            // In SEG-Y, format code 1 means 4-byte IBM floating point, matching convertFloatToIBM
            // below; units code 1 means metres.
            buffer.putShort(Segy_FileHeader.Entry.FormatCode.ByteOffset, (short)1);
            buffer.putShort(Segy_FileHeader.Entry.Units.ByteOffset, (short)1);


            //write it to the output stream write method
            rafSegy.write(buffer.array(),0,400);
            rafVel.write(buffer.array(),0,400);

            ByteBuffer traceHeaderBuffer = ByteBuffer.allocate(240);
            traceHeaderBuffer.order(byteOrder);

            // Each sample takes 4 bytes, so a 600-sample trace is 2400 bytes after its 240-byte
            // header.
            byte [] outputTraceBytes=new byte[4*numSampOut];
            int midi=(minInline+maxInline)/2;
            int midc=(minCrossline+maxCrossline)/2;
            // Every bin in the min/max rectangle gets a trace, including bins with no input; those
            // are written as all-zero traces with fold 0, so each file holds
            // (maxInline−minInline+1)×(maxCrossline−minCrossline+1) traces in inline-major order.
            for (int i=minInline;i<=maxInline;i++) {
                for (int c=minCrossline;c<=maxCrossline;c++) {
                    // Sets the converter to this bin so its WorldX and WorldY give the location at
                    // which the velocity is sampled.
                    gc.setInlineCrossline(i,c);
                    float [] vel=velField.getVelocity(gc.WorldX, gc.WorldY);
                    // CdpX and CdpY are local coordinates from the grid corner, rounded to whole
                    // units: with sizeI 25 and i = minInline + 3, cdpx = (int)(0.5 + 75) = 75.
                    int cdpx=(int)(0.5+((i-minInline)*sizeI));
                    int cdpy=(int)(0.5+((c-minCrossline)*sizeC));
                    int fold=0;
                    for (int s=0;s<numSampOut;s++) {
                        // Cleared for each bin because output still holds the previous bin's data.
                        output[s]=0;;
                    }
                    if (map.containsKey(i,c)) {
                        Stack stack=map.get(i,c);
                        fold=stack.Count;
                        for (int s=0;s<numSampOut;s++) {
                            output[s]=stack.Data[s];;
                        }
                    }

                    // Prints all velocity samples of the bin at the midpoint of the inline and
                    // crossline range to standard output.
                    if ((i==midi) && (c==midc)) {
                        for (int s=0;s<numSampOut;s++) {

                            System.out.println("vel "+vel[s]);
                        }
                    }
                    // Offset 28 is the SEG-Y trace identification code; 1 marks a seismic data
                    // trace. The header buffer is reused, and every field set here is overwritten
                    // for each bin.
                    traceHeaderBuffer.putShort(28, (short)1);
                    traceHeaderBuffer.putInt(100, fold);
                    traceHeaderBuffer.putInt(104, cdpx);
                    traceHeaderBuffer.putInt(108, cdpy);
                    traceHeaderBuffer.putInt(112, i);
                    traceHeaderBuffer.putInt(116, c);
                    traceHeaderBuffer.putInt(120, minInline);
                    traceHeaderBuffer.putInt(124, minCrossline);
                    traceHeaderBuffer.putInt(128, maxInline);
                    traceHeaderBuffer.putInt(132, maxCrossline);
                    // Bin sizes are stored as integers scaled by 100, as the textual header
                    // states: 12.5 becomes (int)(0.5 + 1250) = 1250.
                    traceHeaderBuffer.putInt(136, (int)(0.5+(100.0*gc.inlineBinSize())));
                    traceHeaderBuffer.putInt(140, (int)(0.5+(100.0*gc.crosslineBinSize())));
                    //write 240 byte trace header
                    rafSegy.write(traceHeaderBuffer.array(),0,240);
                    rafVel.write(traceHeaderBuffer.array(),0,240);
                    // outputTraceBytes is reused for both files, so each conversion must be
                    // written before the next overwrites it.
                    Tools_ByteArray.convertFloatToIBM(outputTraceBytes, output, numSampOut);
                    rafSegy.write(outputTraceBytes);
                    Tools_ByteArray.convertFloatToIBM(outputTraceBytes, vel, numSampOut);
                    rafVel.write(outputTraceBytes);
                }
            }
            rafSegy.close();
            rafVel.close();

            return true;

        } catch (Exception error) {
            // Any failure, including I/O errors while writing, is reported to ExceptionMonitor and
            // turns into a false result rather than an exception.
            ExceptionMonitor.add(error);
        }
        return false;
    }

}
