/*
 * Builds a constant-velocity stack volume from the project's traces. work() sizes an
 * inline/crossline grid from the project's empty Grid3D and allocates one output trace per bin. It
 * can load shot and receiver statics, then reads the trace table 1000 rows at a time into an
 * ensemble. handleEnsemble moves each trace to a fixed-velocity moveout and adds it into every bin
 * near its midpoint. saveStacks then writes 16-bit scaled samples and float headers, and work()
 * saves the grids and a parameter file. The arrays, grid bounds and statics tables are shared
 * fields, so work() must set them before handleEnsemble and saveStacks run.
 */
package com.BrasaLin.Action.Stack;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Stack.CrudeNMO;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class Action_ConstantVelocityStack extends Action_Base
  {
    //PUBLIC MEMBERS
    public EnsembleWorker_Sequence Sequence;
    public String StackName;
    public boolean ApplyStatics;
      public String VersionName;
      public String StaticsName;
    
      /**
       * Half-width in bins of the square each trace is summed into; 1 gives a 3x3 block of 9 bins.
       */
      public int Radius = 1;
      /**
       * Output sample interval, in the same units as MinTime and MaxTime; the defaults give
       * (1000-0)/4 = 250 samples per trace.
       */
      public float Digi = 4.0f;
      public float MinTime = 0.0f;
      public float MaxTime = 1000.0f;
      /**
       * Derived in work() from MinTime, MaxTime and Digi, and sized into every bin's trace and the
       * data file.
       */
      public int SamplesPerTrace;
      public double Velocity = 12000.0f;
      public double Mute = 33.0f;
      /**
       * Traces are stacked only when their offset lies in the inclusive range
       * MinOffset..MaxOffset.
       */
      public double MinOffset = 1200.0f;
      public double MaxOffset = 7000.0f;
      /**
       * Floats written per bin to the header file: amplitude sum, then scalar, then -9999 for each
       * remaining slot.
       */
      public int HeaderCount = 5;
      
      public String Path;
      public Grid3D m_countGrid;
      public Grid3D m_weightGrid;
            
      public int InlineMin;
      public int InlineMax;
      public int InlineCount;
      
      public int CrosslineMin;
      public int CrosslineMax;
      public int CrosslineCount;
      
      /**
       * Indexed [inline-InlineMin][crossline-CrosslineMin][sample], holding the running sum of
       * moved-out traces per bin.
       */
      public float[][][] StackVolumn;
      /**
       * Per bin, the sum of the mean absolute amplitude of every trace added to it.
       */
      public float[][] Amplitude;
      /**
       * Per bin, the factor saveStacks multiplied samples by before rounding to short.
       */
      public float[][] Scalar;
      
      public CrudeNMO m_nmo = new CrudeNMO();
      
      //Statics
      public Table_Abstract m_shotTable = null;
      /**
       * Maps a ShotID to its row in m_shotTable; m_colIndexShot is the column holding the chosen
       * statics.
       */
      public HashMap_Integer m_shotHash = null;
      public int m_colIndexShot = 0;
      
      public Table_Abstract m_recTable = null;
      public HashMap_Integer m_recHash = null;
      public int m_colIndexRec = 0;
      
    //CONSTRUCTOR & INITIALIZATION
    public Action_ConstantVelocityStack()
    {
        try
        {
            RequiresRefractionStaticsProject=true;
            Description="Create const vel stack";
            RequiresDelayTimeData=false;
            MemoryRequired=1024*1;
        }
        catch (Exception error) {ExceptionMonitor.add(error);}
    }

    //OTHER METHODS
      protected void prepStatics()
      {
          try
          {
              // Returns with the tables left null; work() treats null tables as a failure only
              // when ApplyStatics is set.
              if(ApplyStatics == false){ return; }
              
              IDatabaseConnection database = RefractionStaticsProject.singleton().getVersionDatabase(this.VersionName);
              // The statics column named by StaticsName is selected alongside the ID so
              // column_indexOfColumn can find it afterwards.
              String sql = String.format("SELECT ShotID, %s FROM Shot", this.StaticsName);
              m_shotTable = database.extractTableDataUsingQuery("Shot", sql, Pecos.MaxQueryRowCount);
              m_shotHash = m_shotTable.createMapID();
              m_colIndexShot = m_shotTable.column_indexOfColumn(this.StaticsName);
              
              sql = String.format("SELECT ReceiverID, %s FROM Receiver", this.StaticsName);
              m_recTable = database.extractTableDataUsingQuery("Receiver", sql, Pecos.MaxQueryRowCount);
              m_recHash = m_recTable.createMapID();
              m_colIndexRec = m_recTable.column_indexOfColumn(this.StaticsName);
          }
          catch (Exception error) {ExceptionMonitor.add(error); m_shotTable = null; m_recTable = null;}
      }
      
      protected void applyStatics(Ensemble ensemble)
      {
          try
          {
              if(ApplyStatics == false){ return; }
              
              // Header indexes are looked up once per ensemble, not per trace.
              int indexShotID = ensemble.dictionary().getEntryIndex("Trace", "ShotID");
              int indexRecID = ensemble.dictionary().getEntryIndex("Trace", "ReceiverID");
              
              for(int n=0; n<ensemble.traceCount(); n++)
              {
                  // The shift is the shot value plus the receiver value, e.g. 8 + (-3) = 5, added
                  // to the trace's first sample coordinate; handleEnsemble later reads that
                  // coordinate with shifts, so the trace moves in time.
                  float statics = 0;
                  
                  EnsembleTrace trace = ensemble.trace(n);
                  
                  int shotID = trace.header().getInt(indexShotID);
                  int shotRow = m_shotHash.get(shotID);
                  statics += m_shotTable.getFloat(shotRow, m_colIndexShot);
                  
                  int recID = trace.header().getInt(indexRecID);
                  int recRow = m_recHash.get(recID);
                  statics += m_recTable.getFloat(recRow, m_colIndexRec);
                  
                  trace.data().addShiftToFirstSampleCoord(statics);
              }
          }
          catch (Exception error) {ExceptionMonitor.add(error);}
      }
      
      /**
       * Mean absolute value: [2, -4, 0, 6] gives 12/4 = 3. An empty array gives 0/0 = NaN, which
       * handleEnsemble checks for to skip the trace.
       */
      public float stackAmplitude(float[] stack)
      {
        try
        {
            float sum = 0.0f;
            
            for(int n=0; n<stack.length; n++)
            {
                sum += Math.abs(stack[n]);
            }
            
            return (sum / (float)stack.length);
        }
        catch (Exception error) {ExceptionMonitor.add(error); return 0.0f;}
      }
      
    protected void handleEnsemble(Ensemble inputEnsemble)
    {
      // This verison requires a user defined velocity.
        
        try
        {
            // Ensembles with no okay traces are dropped before the sequence runs on them.
            int numOkay = inputEnsemble.traceCount_Okay();

            if(numOkay < 1){ return; }

            // The ensemble returned by the sequence, not the input, gets the statics and is
            // stacked.
            Ensemble ensemble = Sequence.work(inputEnsemble);
            applyStatics(ensemble);

            int indexMidX = ensemble.dictionary().getEntryIndex("Trace", "CdpX");
            int indexMidY = ensemble.dictionary().getEntryIndex("Trace", "CdpY");
            int indexOffset = ensemble.dictionary().getEntryIndex("Trace", "Offset");
            int indexAzimuth = ensemble.dictionary().getEntryIndex("Trace", "Azimuth");

            // Work buffer reused across traces and reallocated only when a trace's length differs
            // from it.
            float[] data = new float[10];

            for(int n=0; n<ensemble.traceCount(); n++)
            {
                EnsembleTrace trace = ensemble.trace(n);
                double offset = trace.header().getDouble(indexOffset);
                boolean offsetOkay = true;
                offsetOkay = (offset >= this.MinOffset && offset <= this.MaxOffset);

                if(offsetOkay == true && trace.traceOkay() && trace.hasData())
                {
                    if(data.length != trace.data().length())
                    {
                        data = new float[trace.data().length()];
                    }

                    trace.data().copyToArray(data);
                    // The start time includes any statics shift added by applyStatics, so moveout
                    // is computed on shifted times.
                    float inputTime0 = trace.data().getFirstSampleCoord_WithShifts();
                    float inputDigi = trace.data().getSampleInterval();
                    // Moveout uses the single user Velocity and Mute for every trace; the result
                    // is read back from m_nmo.outputArray.
                    m_nmo.applyConstantMoveout((float)this.Velocity, data, inputTime0, inputDigi, (float)offset, (float)this.Mute);
                    float[] nmo = m_nmo.outputArray();
                    float amp = stackAmplitude(nmo);
                    
                    //make sure amp is valid, then put data in to the stack
                    if(!(Float.isNaN(amp)))
                    {
                        double midx = trace.header().getDouble(indexMidX);
                        double midy = trace.header().getDouble(indexMidY);
                        // Converts the trace's world midpoint into the inline and crossline fields
                        // the grid exposes after this call.
                        m_countGrid.setWorldLocation(midx, midy);
                        int inline = m_countGrid.Inline;
                        int crossline = m_countGrid.Crossline;

                        // Spreads the trace over a square around its bin: Radius 1 at bin (10,20)
                        // covers inlines 9-11 and crosslines 19-21, and bins outside the grid
                        // bounds are skipped.
                        for(int i=inline - Radius; i<=inline + Radius; i++)
                        {
                            for(int c=crossline - Radius; c<=crossline + Radius; c++)
                            {
                                if(i < InlineMin || i > InlineMax || c < CrosslineMin || c > CrosslineMax){continue;}
                                Amplitude[i-InlineMin][c-CrosslineMin] = Amplitude[i-InlineMin][c-CrosslineMin] + amp;
                                float[] stack = StackVolumn[i-InlineMin][c-CrosslineMin];
                                
                                for(int s=0; s<stack.length; s++)
                                {
                                    stack[s] += nmo[s];
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception error) {ExceptionMonitor.add(error);}
    }
    
    public void preparePaths()
      {
          try
          {
              RefractionStaticsProject project = RefractionStaticsProject.singleton();
              // Output goes to VolumeStacks/StackName under the project path, with each directory
              // created if needed.
              String parentPath = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), "VolumeStacks");
              Path = Tools_FileSystem.confirmSubDirectoryExists(parentPath, this.StackName);
          }
          catch (Exception error) {ExceptionMonitor.add(error);}
      }
      
      protected void saveStacks()
      {
          try
          {
            // Two bytes per short sample and four per header float: 100x200 bins with 250 samples
            // need 10,000,000 data bytes, and with 5 headers 400,000 header bytes.
            int dataByteCount = 2 * CrosslineCount * InlineCount * SamplesPerTrace;
            int headerByteCount = 4 * CrosslineCount * InlineCount * HeaderCount;
            
            ByteBuffer bufferData = ByteBuffer_Shared.buffer(0, dataByteCount);
            ByteBuffer bufferHeader = ByteBuffer_Shared.buffer(1, headerByteCount);
            
              // Rewinding makes the puts start at offset 0, matching the writes below, which take
              // the backing array from offset 0.
              bufferData.rewind();
              bufferHeader.rewind();
              
              // Bins are written inline-major, then crossline, then sample, so a reader indexes
              // ((i*CrosslineCount)+c)*SamplesPerTrace+s.
              for(int i=0; i<InlineCount; i++)
              {
                  for(int c=0; c<CrosslineCount; c++)
                  {
                      float[] stack = StackVolumn[i][c];
                      
                    // Starting at 1e-30 keeps an all-zero bin from dividing by zero; its samples
                    // still convert to 0.
                    float max=1e-30f;
                    
                    for(int s=0; s<SamplesPerTrace; s++)
                    {
                      max=Math.max(Math.abs(stack[s]),max);
                    }
                    
                    // Scales the bin's peak to 30000, inside the short range: a peak of 0.5 gives
                    // scalar 60000, so a sample of 0.25 becomes 15000. Dividing by the stored
                    // scalar restores the value.
                    float scalar = 30000.0f/max;
                      
                      for(int s=0; s<SamplesPerTrace; s++)
                      {
                          short samp = (short)(scalar * stack[s]);
                          bufferData.putShort(samp);
                      }
                      
                      Scalar[i][c] = scalar;
                      bufferHeader.putFloat(Amplitude[i][c]);
                      bufferHeader.putFloat(Scalar[i][c]);
                      for(int h=2; h<HeaderCount; h++){bufferHeader.putFloat(-9999.0f);}
                  }
              }
              
              String dataFileName = Path + "/stack.data";
            String hdrFileName = Path + "/stack.hdr";
              
              RandomAccessFile file = new RandomAccessFile(dataFileName, "rw");
            file.write(bufferData.array(), 0, dataByteCount);
            file.close();
            
            file = new RandomAccessFile(hdrFileName, "rw");
            file.write(bufferHeader.array(), 0, headerByteCount);
            file.close();
          }
          catch (Exception error) {ExceptionMonitor.add(error);}
      }
      
    @Override
    public boolean work(IProgressMonitor messageServer)
    {
        try
        {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            m_countGrid = project.getEmptyGrid3D();
            m_weightGrid = project.getEmptyGrid3D();          
            
            // Rounds to the nearest count: (1000-0)/4 + 0.5 = 250.5, truncated to 250.
            SamplesPerTrace = (int)(0.5 + (MaxTime - MinTime) / Digi);
            // The moveout output is set up with the same sample count, start time and interval as
            // the stack traces, so nmo and each bin line up sample for sample.
            m_nmo.prepare(SamplesPerTrace, MinTime, Digi);
            
            InlineMin = m_countGrid.inlineMin();
            InlineMax = m_countGrid.inlineMax();
            InlineCount = (InlineMax - InlineMin) + 1;
            
            CrosslineMin = m_countGrid.crosslineMin();
            CrosslineMax = m_countGrid.crosslineMax();
            CrosslineCount = (CrosslineMax - CrosslineMin) + 1;
            
            this.StackVolumn = new float[InlineCount][CrosslineCount][SamplesPerTrace];
            Amplitude = new float[InlineCount][CrosslineCount];
              Scalar = new float[InlineCount][CrosslineCount];
              
              for(int inline = InlineMin; inline<=InlineMax; inline++)
              {
                  for(int crossline = CrosslineMin; crossline<=CrosslineMax; crossline++)
                  {
                      Amplitude[inline - InlineMin][crossline - CrosslineMin] = 0.0f;
                      
                      float[] stack = StackVolumn[inline - InlineMin][crossline - CrosslineMin];
                      
                      for(int s=0; s<SamplesPerTrace; s++)
                      {
                          stack[s] = 0.0f;
                      }
                  }
              }
              
              prepStatics();
              // With statics requested, a failed load stops the run before any traces are read.
              if(ApplyStatics && (m_shotTable == null || m_recTable == null)){FailureReason = "Statics not read"; Failed = true; return false;}
              
              Ensemble ensemble = new Ensemble();
              int crap=0;
              
              ITraceTable traceTable = project.traceTableWrapper().traceTable();
              long rowCount = traceTable.rowCount();
              int chunkSize = 1000;
              
              // Steps through the trace table in chunks of 1000 rows and checks Halt before each
              // chunk; the row count is read again on every pass.
              for(long currentIndex=0; Halt == false && currentIndex< traceTable.rowCount(); currentIndex += chunkSize)
            {
              messageServer.setPercentDone(100.0 * currentIndex/(traceTable.rowCount()));
                
                // The ensemble is cleared and then refilled with the rows starting at currentIndex
                // before being stacked.
                ensemble.clearTraces(false);
                System.gc();
                System.gc();
                project.ensemble_Sequence(ensemble, currentIndex, chunkSize, true);
                handleEnsemble(ensemble);
            }
            
              // A halted run returns before any files are written.
              if(Halt){return false;}
              
              preparePaths();
              saveStacks();
              
              // Both grids are saved beside the stack files in the same directory.
              String countGridName = Path + "/count.grid3d";
              m_countGrid.save(countGridName);
              
              String weightGridName = Path + "/weight.grid3d";
              m_weightGrid.save(weightGridName);
              
              // The saved parameters include the sample, inline, crossline and header counts a
              // reader needs to lay out stack.data and stack.hdr.
              ParamFileName = Path + "/params.xml";
              Parameters.double_put("Velocity", Velocity);
                Parameters.double_put("MaxOffset", MaxOffset);
              Parameters.double_put("MinOffset", MinOffset);
                          Parameters.double_put("Mute", Mute);
              Parameters.double_put("MinTime", MinTime);
              Parameters.double_put("MaxTime", MaxTime);
              Parameters.double_put("Digi", Digi);
              Parameters.int_put("Radius", Radius);
              Parameters.int_put("SamplesPerTrace", SamplesPerTrace);
              Parameters.int_put("InlineCount", InlineCount);
              Parameters.int_put("CrosslineCount", CrosslineCount);
              Parameters.int_put("HeaderCount", HeaderCount);
              Parameters.save(ParamFileName);
              
            return true;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return false;
        }
    }
    
    /**
     * Filled and saved at the end of work(), next to the stack files.
     */
    public ParameterTree Parameters = new ParameterTree();
    public String ParamFileName;
  }
