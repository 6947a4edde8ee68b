/*
 * Builds a 3D stacked volume one inline at a time: each bin's gathered traces are optionally
 * shifted by shot plus receiver statics, stacked with a velocity function from the velocity field,
 * and spread over neighbouring inlines and crosslines. work sets the grid bounds and sample count,
 * then calls prepOutputBin, prepStatics and preparePaths before the bin loop, because those steps
 * read the fields it sets. The stacks go into a rolling window of OutputBin rows, one per inline
 * offset from -Radius to +Radius. After each inline the oldest row is complete, so it is written
 * to per-inline data and header files and the window shifts. The count and weight grids and a
 * parameter file are saved at the end.
 */
package com.BrasaLin.Action.Stack;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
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
import com.BrasaLin.Stack.StackGizmo;
import com.BrasaLin.Stack.VelocityLocationCollection;
import com.BrasaLin.Stack.VelocityManager;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class Action_CreateStack extends Action_Base
{
   /**
    * Holds the running sum of stacks that land in one output bin, how many were added and the sum
    * of their mean absolute amplitudes, which the header keeps for later weighting.
    */
   public class OutputBin
   {
      public float[] Stack;
      public int Count = 0;
      public float AmplitudeSum = 0.0f;

      public OutputBin(int length)
      {
         Stack = new float[length];
         clear();
         return;
      }

      /**
       * Reads Stack.length entries from the input, so the input must be at least that long; a
       * shorter one throws and the exception is caught by the caller.
       */
      public void add(
         float[] stack,
         float amp)
      {
         for(int n=0; n<Stack.length; ++n) Stack[n] += stack[n];
         ++Count;
         AmplitudeSum += amp;
         return;
      }

      /**
       * Copies values rather than references, so each row of the window keeps its own sample array
       * through every shift.
       */
      public void copyFromOtherBin(OutputBin otherBin)
      {
         for(int n=0; n<Stack.length; ++n) Stack[n] = otherBin.Stack[n];
         Count = otherBin.Count;
         AmplitudeSum = otherBin.AmplitudeSum;
         return;
      }

      public void clear()
      {
         for(int n=0; n<Stack.length; ++n) Stack[n] = 0.0f;
         Count = 0;
         AmplitudeSum = 0.0f;
         return;
      }
   }

   /**
    * Indexed as [inline offset + Radius][crossline - CrosslineMin]; row 0 holds the oldest inline
    * still being built and the last row holds the newest.
    */
   public OutputBin[][] OutputBinArray;
   public int Radius = 1;
   /**
    * Sample interval, in the same units as MinTime and MaxTime; with the defaults, (1000 - 0) / 4
    * gives 250 samples per trace.
    */
   public float Digi = 4.0f;
   public float MinTime = 0.0f;
   public float MaxTime = 1000.0f;
   public int SamplesPerTrace;
   public double Mute = 33.0;
   public double MinOffset = 1200.0;
   public double MaxOffset = 7000.0;
   /**
    * Number of floats in each crossline's header record; only the first two carry values.
    */
   public int HeaderCount = 25;

   public String StackName;
   public String Path;
   public String InlineStackPath;
   public Grid3D m_countGrid;
   public Grid3D m_weightGrid;
   public int InlineMin;
   public int InlineMax;
   public int InlineCount;
   public int CrosslineMin;
   public int CrosslineMax;
   public int CrosslineCount;
   public int Inline;
   public int Crossline;
   public String VelocityFieldName;
   public VelocityLocationCollection m_velField;
   public StackGizmo m_stackGizmo = new StackGizmo();
   public boolean ApplyStatics;
   public String VersionName;
   public String StaticsName;
   public Table_Abstract m_shotTable = null;
   public HashMap_Integer m_shotHash = null;
   public int m_colIndexShot = 0;
   public Table_Abstract m_recTable = null;
   public HashMap_Integer m_recHash = null;
   public int m_colIndexRec = 0;
   public EnsembleWorker_Sequence Sequence;
   public ParameterTree Parameters = new ParameterTree();
   public String ParamFileName;

   public Action_CreateStack()
   {
      try
      {
         RequiresRefractionStaticsProject = true;
         Description = "Create stack";
         RequiresDelayTimeData = false;
         MemoryRequired = 1024;
      }
      catch(Exception error)
      {
         ExceptionMonitor.add(error);
      }
      return;
   }

   public void prepOutputBin()
   {
      try
      {
         // Radius is clamped to 0..5, so the window has 1 to 11 rows; Radius 1 gives 3 rows.
         Radius = Math.max(Radius, 0);
         Radius = Math.min(Radius, 5);
         // CrosslineCount and SamplesPerTrace must already be set, which is why work calls this
         // only after reading the grid bounds.
         OutputBinArray = new OutputBin[2*Radius+1][CrosslineCount];
         for(int r=-Radius; r<=Radius; ++r)
         {
            for(int c=CrosslineMin; c<=CrosslineMax; ++c)
            {
               OutputBinArray[r+Radius][c-CrosslineMin] = new OutputBin(SamplesPerTrace);
            }
         }
      }
      catch(Exception error)
      {
         ExceptionMonitor.add(error);
      }
      return;
   }

   protected void prepStatics()
   {
      try
      {
         // Without ApplyStatics the tables stay null, and applyStatics returns before it would
         // read them.
         if(!ApplyStatics) return;
         IDatabaseConnection database = RefractionStaticsProject.singleton().getVersionDatabase(VersionName);
         String sql = String.format("SELECT ShotID, %s FROM Shot", StaticsName);
         // Each table is keyed by ID through createMapID, so applyStatics can find a trace's row
         // from its header ID.
         m_shotTable = database.extractTableDataUsingQuery("Shot", sql, Pecos.MaxQueryRowCount);
         m_shotHash = m_shotTable.createMapID();
         m_colIndexShot = m_shotTable.column_indexOfColumn(StaticsName);

         sql = String.format("SELECT ReceiverID, %s FROM Receiver", StaticsName);
         m_recTable = database.extractTableDataUsingQuery("Receiver", sql, Pecos.MaxQueryRowCount);
         m_recHash = m_recTable.createMapID();
         m_colIndexRec = m_recTable.column_indexOfColumn(StaticsName);
      }
      catch(Exception error)
      {
         ExceptionMonitor.add(error);
      }
      return;
   }

   protected void applyStatics(Ensemble ensemble)
   {
      try
      {
         if(!ApplyStatics) return;

         int indexShotID = ensemble.dictionary().getEntryIndex("Trace", "ShotID");
         int indexRecID = ensemble.dictionary().getEntryIndex("Trace", "ReceiverID");
         // The shift for each trace is its shot static plus its receiver static, applied to the
         // first-sample coordinate rather than by moving samples.
         for(int n=0; n<ensemble.traceCount(); ++n)
         {
            float statics = 0.0f;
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
      catch(Exception error)
      {
         ExceptionMonitor.add(error);
      }
      return;
   }

   /**
    * Mean absolute value of the stack, for example [1, -3] gives 2; an empty array gives 0/0,
    * which is NaN in float arithmetic.
    */
   public float stackAmplitude(float[] stack)
   {
      try
      {
         float sum = 0.0f;
         for(int n=0; n<stack.length; ++n)
         {
            sum += Math.abs(stack[n]);
         }
         return sum / stack.length;
      }
      catch(Exception error)
      {
         ExceptionMonitor.add(error);
      }
      return 0.0f;
   }

   protected void handleEnsemble(Ensemble inputEnsemble)
   {
      try
      {
         // Bins with no usable traces are skipped before the processing sequence runs.
         int numOkay = inputEnsemble.traceCount_Okay();
         if(numOkay < 1) return;
         Ensemble ensemble = Sequence.work(inputEnsemble);
         applyStatics(ensemble);

         // The bin's world position comes from the count grid, and the velocity function is taken
         // at that position.
         double x = m_countGrid.getWorldX(Inline, Crossline);
         double y = m_countGrid.getWorldY(Inline, Crossline);
         float[] velocity = m_velField.getVelocity(x, y);
         float[] stack = m_stackGizmo.stack(ensemble, velocity, MinTime, Digi, Mute, MinOffset, MaxOffset);
         // Stacks with fewer than two samples, a NaN amplitude or an amplitude below 1e-10 are
         // dropped, so empty or dead bins add nothing to any count.
         if(stack.length < 2) return;
         float amplitude = stackAmplitude(stack);
         if(Float.isNaN(amplitude)) return;
         if(amplitude < 0.0000000001f) return;

         // One input bin adds to every bin within Radius in both directions; row ri + Radius
         // stands for inline Inline + ri, and crosslines that fall off either edge are skipped.
         for(int ri=-Radius; ri<=Radius; ++ri)
         {
            for(int rc=-Radius; rc<=Radius; ++rc)
            {
               int outputCrossline = Crossline + rc;
               int outputCrosslineIndex = outputCrossline - CrosslineMin;
               if(outputCrosslineIndex<0 || outputCrosslineIndex>=CrosslineCount) continue;
               OutputBinArray[ri+Radius][outputCrosslineIndex].add(stack, amplitude);
            }
         }
      }
      catch(Exception error)
      {
         ExceptionMonitor.add(error);
      }
      return;
   }

   /**
    * radius is the row offset from the current Inline; inlines outside InlineMin..InlineMax are
    * not written, which skips the empty leading rows of the first inlines.
    */
   public void saveInline(int radius)
   {
      try
      {
         int inline = Inline + radius;
         if(inline < InlineMin) return;
         if(inline > InlineMax) return;
         int inlineIndex = inline - InlineMin;
         OutputBin[] bins = OutputBinArray[radius + Radius];

         String dataFileName = InlineStackPath + "/" + Integer.toString(inline) + ".data";
         String hdrFileName = InlineStackPath + "/" + Integer.toString(inline) + ".hdr";
         // Each crossline takes SamplesPerTrace 4-byte floats in the data file and HeaderCount
         // floats in the header file, in crossline order.
         int totalDataBytes = CrosslineCount*4*SamplesPerTrace;
         int totalHeaderBytes = CrosslineCount*4*HeaderCount;
         ByteBuffer bufferData = ByteBuffer_Shared.buffer(0, totalDataBytes);
         ByteBuffer bufferHeader = ByteBuffer_Shared.buffer(1, totalDataBytes);
         for(int c=0; c<bins.length; ++c)
         {
            int offset = c*4*SamplesPerTrace;
            for(int s=0; s<SamplesPerTrace; ++s)
            {
               bufferData.putFloat(offset + 4*s, bins[c].Stack[s]);
            }
            offset = c*4*HeaderCount;
            for(int h=0; h<HeaderCount; ++h)
            {
               // Header slots are filled with -9999 first; then slot 0 gets the stack count and
               // slot 1 the amplitude sum.
               bufferHeader.putFloat(offset+4*h, -9999.0f);
            }
            bufferHeader.putFloat(offset+0, bins[c].Count);
            bufferHeader.putFloat(offset+4, bins[c].AmplitudeSum);

            // The same count and amplitude sum also go into the grids, which work saves once the
            // loop ends.
            m_countGrid.data()[inlineIndex][c] = bins[c].Count;
            m_weightGrid.data()[inlineIndex][c] = bins[c].AmplitudeSum;
         }
         RandomAccessFile file = new RandomAccessFile(dataFileName, "rw");
         file.write(bufferData.array(), 0, totalDataBytes);
         file.close();

         file = new RandomAccessFile(hdrFileName, "rw");
         file.write(bufferHeader.array(), 0, totalHeaderBytes);
         file.close();
      }
      catch(Exception error)
      {
         ExceptionMonitor.add(error);
      }
      return;
   }

   public void finishCurrentInline()
   {
      try
      {
         // Row 0 is saved first because, at this point, every input inline that can reach it
         // (Inline - 2*Radius up to Inline) has been stacked.
         saveInline(-Radius);
         // shift the rolling window of inline bins down by one and clear the newest row
         for(int radius=-Radius; radius<Radius; ++radius)
         {
            for(int c=0; c<CrosslineCount; ++c)
            {
               OutputBin left = OutputBinArray[Radius+radius][c];
               OutputBin right = OutputBinArray[Radius+radius+1][c];
               left.copyFromOtherBin(right);
            }
         }
         // The newest row is cleared to collect output inline Inline + 1 + Radius on the next
         // pass.
         for(int c=0; c<CrosslineCount; ++c)
         {
            OutputBinArray[Radius+Radius][c].clear();
         }
      }
      catch(Exception error)
      {
         ExceptionMonitor.add(error);
      }
      return;
   }

   /**
    * Creates the VolumeStacks, stack-name and InlineStacks folders under the project path;
    * saveInline writes into the last of these, so this must run before the loop.
    */
   public void preparePaths()
   {
      try
      {
         RefractionStaticsProject project = RefractionStaticsProject.singleton();
         String parentPath = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), "VolumeStacks");
         Path = Tools_FileSystem.confirmSubDirectoryExists(parentPath, StackName);
         InlineStackPath = Tools_FileSystem.confirmSubDirectoryExists(Path, "InlineStacks");
      }
      catch(Exception error)
      {
         ExceptionMonitor.add(error);
      }
      return;
   }

   @Override
   public boolean work(IProgressMonitor messageServer)
   {
      try
      {
         RefractionStaticsProject project = RefractionStaticsProject.singleton();

         m_countGrid = project.getEmptyGrid3D();
         m_weightGrid = project.getEmptyGrid3D();
         // Sample count is rounded to the nearest integer, so MaxTime itself is not a sample; 0 to
         // 1000 at 4 gives samples 0 to 996.
         SamplesPerTrace = (int)(0.5 + (MaxTime - MinTime)/Digi);

         VelocityManager velManager = RefractionStaticsProject.singleton().getVelocityManager();
         m_velField = velManager.getVelocityLocationCollection(VelocityFieldName);
         m_velField.setRequestedInterp(MinTime, Digi, SamplesPerTrace);

         InlineMin = m_countGrid.inlineMin();
         InlineMax = m_countGrid.inlineMax();
         InlineCount = InlineMax - InlineMin + 1;
         CrosslineMin = m_countGrid.crosslineMin();
         CrosslineMax = m_countGrid.crosslineMax();
         CrosslineCount = CrosslineMax - CrosslineMin + 1;
         prepOutputBin();
         prepStatics();
         preparePaths();

         Ensemble ensemble = new Ensemble();
         int crap = 0;
         // The loop runs Radius inlines past InlineMax so the window drains; on the last pass,
         // saveInline(-Radius) writes InlineMax.
         for(Inline=InlineMin; Inline<=InlineMax+Radius && !Halt; ++Inline)
         {
            double percent = 100.0*(Inline-InlineMin)/InlineCount;
            messageServer.setPercentDone(percent);
            for(Crossline=CrosslineMin; Crossline<=CrosslineMax && !Halt; ++Crossline)
            {
               if(Crossline == 120) crap = 1;
               // The same Ensemble object is reused for every bin and emptied before the next bin
               // is gathered.
               ensemble.clearTraces(false);
               project.ensemble_Bin3D(ensemble, Inline, Crossline, 0, true);
               handleEnsemble(ensemble);
            }
            finishCurrentInline();
         }

         String countGridName = Path + "/count.grid3d";
         m_countGrid.save(countGridName);
         String weightGridName = Path + "/weight.grid3d";
         m_weightGrid.save(weightGridName);

         // The parameters saved here include the layout values, which are needed to read the
         // inline files back.
         ParamFileName = Path + "/params.xml";
         Parameters.double_put("MaxOffset", MaxOffset);
         Parameters.double_put("MinOffset", MinOffset);
         Parameters.double_put("Mute", Mute);
         Parameters.double_put("MinTime", MinTime);
         Parameters.double_put("MaxTime", MaxTime);
         Parameters.double_put("Digi", Digi);
         Parameters.int_put("Radius", Radius);
         Parameters.int_put("SamplesPerTrace", SamplesPerTrace);
         Parameters.int_put("CrosslineCount", CrosslineCount);
         Parameters.int_put("HeaderCount", HeaderCount);
         Parameters.save(ParamFileName);

         return true;
      }
      catch(Exception error)
      {
         ExceptionMonitor.add(error);
      }
      return false;
   }
}
