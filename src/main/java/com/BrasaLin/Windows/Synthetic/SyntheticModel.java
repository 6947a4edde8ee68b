/*
 * Holds a 2D velocity earth model on a regular grid of spacing m_gridSize (x across, z down), lets
 * callers build, edit, smooth, save and load it, paints it as colored cells, and runs a
 * finite-difference acoustic simulation that writes synthetic shot gathers to SEG-Y. Every editing
 * method writes m_velGrid and then calls computeVelRange, so m_velMin and m_velMax stay current;
 * shoot relies on m_velMax for its time step. A shoot run pads the model with buffer zones and
 * places receivers. For each shot it steps time through updateTraces, source injection, propagate
 * and shiftGrids, then filters the traces and hands them to the exporter. Errors are passed to
 * ExceptionMonitor instead of being thrown.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Acts as a single-level leaf paintable, so a Java2D view can draw the model directly.
 */
public class SyntheticModel implements Java2D_PaintableInterface
{
  /**
   * Starts true so the first paint request draws the model; Java2D_Paint clears it.
   */
  protected boolean m_bContentsChangedSinceLastPaint = true;
  /**
   * Converts grid indices to world coordinates throughout, e.g. index 4 lies at 4 * 2.5 = 10.
   */
  protected double m_gridSize = 2.5;
  /**
   * Column and row counts; every grid here is indexed [x][z].
   */
  protected int m_numX, m_numZ;
  /**
   * m_velGridBack has the same shape and serves as scratch for smoothing, so each smoothed value
   * reads only unsmoothed input.
   */
  protected float[][] m_velGrid, m_velGridBack;
  /**
   * Refreshed by computeVelRange; both feed the color range, and m_velMax sets the simulation time
   * step.
   */
  protected float m_velMin, m_velMax;

  public SyntheticModel()
  {
    try
    {
      // A 7000 by 3000 model at spacing 2.5 gives 2801 by 1201 nodes, with velocity rising
      // linearly from 1500 at the top to 5000 at the bottom.
      createModel(7000., 3000., 1500., 5000.);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Expects an int magic value, an int version, ints numX and numZ, then numX*numZ floats in
   * x-major order. On a wrong magic value or invalid dimensions it returns with the model
   * unchanged.
   */
  public void read(String fileName) // reads custom binary format used in save()
  {
    try
    {
      RandomAccessFile file = new RandomAccessFile(fileName, "r");
      int magic = file.readInt();
      if (magic != 1092922) // sanity check
      {
        file.close();
        return;
      }
      int version = file.readInt();
      // Any other version skips the grid, keeps the current model and only recomputes the range.
      if (version == 1000) // version-dependent read format
      {
        int numX = file.readInt();
        int numZ = file.readInt();
        // Multiplies in long so a huge header cannot overflow before it is checked.
        long numCells = (long) numX * numZ;
        // Rejects negative sizes, byte counts beyond int range, and grids larger than the
        // remaining bytes. For example, 2801 by 1201 needs 13,456,004 bytes after the 16-byte
        // header.
        if (numX < 0 || numZ < 0 || numCells > Integer.MAX_VALUE / 4
            || numCells > (file.length() - file.getFilePointer()) / 4) // grid must fit in the file
        {
          file.close();
          return;
        }
        // Fields are assigned only after validation, so a rejected file leaves the old model
        // intact.
        m_numX = numX;
        m_numZ = numZ;
        m_velGrid     = new float[m_numX][m_numZ];
        m_velGridBack = new float[m_numX][m_numZ]; // reserve same amount
        // Reads the whole grid in one call, then decodes it float by float.
        ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4 * m_numX * m_numZ);
        int num = file.read(buff.array(), 0, 4 * m_numX * m_numZ);
        num = 0;
        for (int x = 0; x < m_numX; x++) // same loop structure as save()
        {
          for (int z = 0; z < m_numZ; z++)
          {
            m_velGrid[x][z] = buff.getFloat();
            num += 4;
          }
        }
      }
      file.close();
      // Keeps m_velMin and m_velMax consistent with the loaded grid.
      computeVelRange();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Writes the layout that read expects: magic value, version, numX, numZ, then the floats in
   * x-major order.
   */
  public void save(String fileName) // saves in a custom binary format
  {
    try
    {
      RandomAccessFile file = new RandomAccessFile(fileName, "rw");
      int magic = 1092922;
      int version = 1000;    // version 1000 is our format
      file.writeInt(magic);
      file.writeInt(version);
      if (version == 1000) // version-dependent write format
      {
        file.writeInt(m_numX);
        file.writeInt(m_numZ);
        ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4 * m_numX * m_numZ); // store big blocks in one piece
        int num = 0;
        for (int x = 0; x < m_numX; x++) // same loop structure as read()
        {
          for (int z = 0; z < m_numZ; z++)
          {
            // Uses an absolute put at byte offset num, so the buffer's position does not matter.
            buff.putFloat(num, m_velGrid[x][z]);
            num += 4;
          }
        }
        // At this point num equals 4 * m_numX * m_numZ.
        file.write(buff.array(), 0 , num);
      }
      file.close();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  // experimental --- synthetic modeling
  protected int m_numBuffX = 400;
  /**
   * Rows of padding below the model; m_numBuffX columns of padding sit on each side. With 400
   * columns, the padded width is numX + 800.
   */
  protected int m_numBuffZ = 300;
  /**
   * Padded grid sizes set by prepShootGrids.
   */
  protected int m_totalX, m_totalZ;
  /**
   * Next, current and previous wavefield time levels. After preparation, m_velocity holds
   * (v*dt/dx)^2 rather than velocity.
   */
  protected float[][] m_amp_Plus1, m_amp, m_amp_Minus1, m_velocity;
  /**
   * Time step in seconds.
   */
  protected float m_sampleInterval;
  protected int m_numTimeSteps;
  /**
   * m_shotX is a column in the padded grid; both spacings count grid cells.
   */
  protected int m_shotGridSpacing, m_shotX;
  protected int m_recGridSpacing, m_numReceivers;
  /**
   * Receiver columns in the padded grid; m_receiverData[n][t] is receiver n at time step t.
   */
  protected int[] m_receiverIndexX;
  protected float[][] m_receiverData;
  protected Segy_Exporter m_exporter = null;
  /**
   * When true, the wavelet is replaced by a single spike at step 0 and propagate prints surface
   * amplitudes.
   */
  protected boolean m_testSpike = false;

  /**
   * Starts from the default entries without shot and receiver line numbers; returns null on
   * failure.
   */
  protected Segy_Dictionary dictionary()
  {
    try
    {
      Segy_Dictionary dict = new Segy_Dictionary();
      dict.addDefaultEntries();
      dict.removeEntry("Shot",     "LineNumber");
      dict.removeEntry("Receiver", "LineNumber");
      return dict;
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
    return null;
  }

  /**
   * maxOffset is in model units and maxTime is in seconds. Shots advance across the interior until
   * maxShots shots are done or the right edge is passed, and each gather is appended to the SEG-Y
   * file.
   */
  public void shoot(String segyFileName, double maxOffset, double maxTime, double recSpacing, double shotSpacing, int maxShots)
  {
    try
    {
      m_exporter = new Segy_Exporter();
      m_exporter.Dictionary = dictionary(); //-----------------------------------------set dictionary
      m_exporter.FileName = segyFileName;
      // For example, a maxTime of 4 s gives 1000 output samples at 4 ms.
      m_exporter.OutputSampleCount = (int)(maxTime * 1000 / 4.); //--------------------set desired number of output samples (maxTime is in seconds)
      m_exporter.OutputDigi = 4.f; //--------------------------------------------------set desired output sample interval (in milliseconds)
      m_exporter.prepareFile();

      // Sets dt = 0.4*dx/(1.414*vmax) for stability. With dx 2.5 and vmax 5000, dt is about
      // 1.414e-4 s, so 4 s takes about 28,280 steps.
      double ff = 0.4 * m_gridSize / (1.414 * m_velMax);
      m_sampleInterval = (float) ff;
      m_numTimeSteps = (int)(maxTime / m_sampleInterval);
      // Rounds to cells and clamps to 4..20. For example, 25 gives 10, and 12.5 gives 5, which
      // becomes 6 below.
      m_recGridSpacing = (int)(0.5 + recSpacing / m_gridSize);
      m_recGridSpacing = Math.max(4, m_recGridSpacing);
      m_recGridSpacing = Math.min(20, m_recGridSpacing);
      // An even spacing puts the first shot, half a spacing in, exactly midway between two
      // receivers.
      if (m_recGridSpacing % 2 == 1) // must be even
        m_recGridSpacing++;
      m_shotGridSpacing = m_recGridSpacing;
      // Any larger shot spacing gives exactly twice the receiver spacing; otherwise the two are
      // equal.
      if (shotSpacing > recSpacing)
        m_shotGridSpacing = 2 * m_recGridSpacing;
        
      // source wavelet parameters
      double maxFreq = 30.;
      // Angular frequency 2*pi*30. The injected source is 1e6 * sin(alpha*t/2) *
      // exp(-(alpha*t)^2/beta).
      double alpha = Math.PI * 2 * maxFreq;
      double sinAlpha = 157.07963267948966;
      double expAlpha = Math.log(10.0) / 0.05;
      double beta = 56.2;
        
      // Must follow the dt computation, because prepShootGrids scales velocities by
      // m_sampleInterval and prepReceivers sizes traces by m_numTimeSteps.
      prepShootGrids();
      prepReceivers();
      int numShots = 0;
      // For example, a spacing of 10 puts the first shot at column 405.
      m_shotX = m_numBuffX + m_recGridSpacing / 2;
      
      m_testSpike = false;
      
      // Stops after maxShots shots or once the shot index passes the right edge of the model
      // interior.
      while (numShots < maxShots && m_shotX < m_numX + m_numBuffX)
      {
        System.out.println("shotX = " + m_shotX );
        // Clears all time levels so no energy carries over from the previous shot.
        resetGrids();
        for (int it = 0; it < m_numTimeSteps; it++)
        {
          // Samples before this step's propagate, so sample it holds the field computed in the
          // previous step (zero when it is 0).
          updateTraces(it);
          
          double time = m_sampleInterval * it;
          double at = alpha * time;
          double cos = Math.cos(0.5 * at);
          double sin = Math.sin(0.5 * at);
          double exp = Math.exp(-at*at/beta);
          // Overwrites the surface node in the shot column with the source value before
          // propagation.
          m_amp[m_shotX][0] = 1.e6f * (float) (sin * exp);
          
          if (m_testSpike)
          {
            if (it == 0)
              m_amp[m_shotX][0] = 1.e6f;
            else
              m_amp[m_shotX][0] = 0;
          }
          propagate(it);
          // Must follow propagate, so the next step sees the new field as current.
          shiftGrids();
        }
        // Keeps only receivers within maxOffset of this shot.
        Ensemble ensemble = extractEnsemble(m_shotX, maxOffset);
        m_exporter.appendEnsemble(ensemble);
        numShots++;
        m_shotX += m_shotGridSpacing;
      }
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
    try
    {
      // Releases the large grids after shooting, even after an exception; the next shoot rebuilds
      // them through prepShootGrids.
      m_amp_Plus1 = null;
      m_amp = null;
      m_amp_Minus1 = null;
      m_velocity = null;
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); } // precaution
  }

  /**
   * Advances one explicit step: next = 2*current - previous + C*Laplacian, where C is the prepared
   * (v*dt/dx)^2. Edge nodes omit the neighbor outside the grid. The four corners are never written
   * and stay at zero after resetGrids.
   */
  protected void propagate(int it)
  {
    try
    {
      for (int x = 1; x < m_totalX - 1; x++)
      {
        for (int z = 1; z < m_totalZ - 1; z++)
        {
          // Five-point Laplacian of the current field.
          float temp = m_amp[x + 1][z] + m_amp[x - 1][z] + m_amp[x][z + 1] + m_amp[x][z - 1] - 4.0f * m_amp[x][z];
          m_amp_Plus1[x][z] = 2.0f * m_amp[x][z] - m_amp_Minus1[x][z] + m_velocity[x][z] * temp;
        }
      }
      // Bottom z=m_totalZ-1
      for (int x = 1; x < m_totalX - 1; x++)
      {
        int z = m_totalZ - 1;
        float temp = m_amp[x + 1][z] + m_amp[x - 1][z] + m_amp[x][z - 1] - 4.0f * m_amp[x][z];
        m_amp_Plus1[x][z] = 2.0f * m_amp[x][z] - m_amp_Minus1[x][z] + m_velocity[x][z] * temp;
      }
      int num = 0;
      // Top z=0
      for (int x = 1; x < m_totalX - 1; x++)
      {
        int z = 0;
        if (m_shotX == x)
          num++;

        float temp = m_amp[x + 1][z] + m_amp[x - 1][z] + m_amp[x][z + 1] - 4.0f * m_amp[x][z];
        m_amp_Plus1[x][z] = 2.0f * m_amp[x][z] - m_amp_Minus1[x][z] + m_velocity[x][z] * temp;
        if (m_testSpike && it <50 && x == m_shotX)
          System.out.println("  " + it + "  " + m_amp_Plus1[x][z] + "  " + m_amp_Plus1[x + 1][z] + "  " + m_amp_Plus1[x + 2][z] + "  " 
              + m_amp_Plus1[x + 3][z] + "  " + m_amp_Plus1[x + 4][z]);
      }
      // Left Side x=0
      for (int z = 1; z < m_totalZ - 1; z++)
      {
        int x = 0;
        float temp = m_amp[x + 1][z] + m_amp[x][z + 1] + m_amp[x][z - 1] - 4.0f * m_amp[x][z];
        m_amp_Plus1[x][z] = 2.0f * m_amp[x][z] - m_amp_Minus1[x][z] + m_velocity[x][z] * temp;
      }
      // Right side x=m_totalX-1
      for (int z = 1; z < m_totalZ - 1; z++)
      {
        int x = m_totalX - 1;
        float temp = m_amp[x - 1][z] + m_amp[x][z + 1] + m_amp[x][z - 1] - 4.0f * m_amp[x][z];
        m_amp_Plus1[x][z] = 2.0f * m_amp[x][z] - m_amp_Minus1[x][z] + m_velocity[x][z] * temp;
      }
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
  }

  protected Ensemble extractEnsemble(int shotX, double maxOffset)
  {
    try
    {
      Ensemble ensemble = new Ensemble();
      
      int indexRecX = ensemble.dictionary().addEntry("Receiver", "Easting", DataType.Double);
      int indexRecY = ensemble.dictionary().addEntry("Receiver", "Northing", DataType.Double);
      int indexRecZ = ensemble.dictionary().addEntry("Receiver", "Elevation", DataType.Double);
      int indexRecLine = ensemble.dictionary().addEntry("Receiver", "LineNumber", DataType.Int);
      int indexRecPoint = ensemble.dictionary().addEntry("Receiver", "PointNumber", DataType.Int);
      int indexShotX = ensemble.dictionary().addEntry("Shot", "Easting", DataType.Double);
      int indexShotY = ensemble.dictionary().addEntry("Shot", "Northing", DataType.Double);
      int indexShotZ = ensemble.dictionary().addEntry("Shot", "Elevation", DataType.Double);
      int indexShotLine = ensemble.dictionary().addEntry("Shot", "LineNumber", DataType.Int);
      int indexShotPoint = ensemble.dictionary().addEntry("Shot", "PointNumber", DataType.Int);
      int indexShotFFID = ensemble.dictionary().addEntry("Shot", "FFID", DataType.Int);
      
      for (int n = 0; n < m_numReceivers; n++)
      {
        int x = m_receiverIndexX[n];
        // For example, receiver 415 and shot 405 give an offset of 10 * 2.5 = 25.
        double offset = m_gridSize * Math.abs(x - shotX);
        if (offset <= maxOffset)
        {
          EnsembleTrace trace = ensemble.addTrace();
          // For example, column 405 maps to (405 - 400) * 2.5 = 12.5.
          trace.header().putDouble(indexShotX, (shotX - m_numBuffX) * m_gridSize);
          trace.header().putDouble(indexShotY, 0.);
          trace.header().putDouble(indexShotZ, 1000.);
          trace.header().putInt(indexShotLine, 500);
          trace.header().putInt(indexShotPoint, shotX); // add line and shotpoint
          trace.header().putInt(indexShotFFID, shotX); // add ffid
          trace.header().putDouble(indexRecX, (x - m_numBuffX) * m_gridSize);
          trace.header().putDouble(indexRecY, 0.);
          trace.header().putDouble(indexRecZ, 1000.);
          trace.header().putInt(indexRecLine, 500);
          trace.header().putInt(indexRecPoint, x); // add line and receiver point
          // Smooths the receiver's samples in place before they are copied into the trace.
          filter(m_receiverData[n]);
          trace.data().insertArray(m_receiverData[n], m_numTimeSteps);
          // The trace interval is dt in ms, e.g. about 0.1414 ms.
          trace.data().setSampleInterval(1000.f * m_sampleInterval); // convert to ms
          trace.data().setFirstSampleCoord(0.0f);
        }
      }
      return ensemble;
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
    return null;
  }
  /**
   * Scratch buffer reused between calls and reallocated only when the length changes.
   */
  protected float[] m_tempArray;
  /**
   * Applies a 0.25/0.5/0.25 smoother twice, so a unit spike becomes 1,4,6,4,1 sixteenths in the
   * interior. The first and last samples are never changed.
   */
  protected void filter(float[] array)
  {
    try
    {
      if (m_tempArray == null)               // ensure has correct length
        m_tempArray = new float[array.length];
      if (m_tempArray.length != array.length)
        m_tempArray = new float[array.length];
      // Copies first so each output reads only values from the previous pass.
      for (int n = 0; n < array.length; n++) // copy to temp array
        m_tempArray[n] = array[n];
      for (int n = 1; n < array.length - 1; n++) // smooth
        array[n] = 0.25f * m_tempArray[n-1] + 0.5f * m_tempArray[n] + 0.25f * m_tempArray[n+1];
      for (int n = 0; n < array.length; n++) // copy to temp array
        m_tempArray[n] = array[n];
      for (int n = 1; n < array.length - 1; n++) // smooth
        array[n] = 0.25f * m_tempArray[n-1] + 0.5f * m_tempArray[n] + 0.25f * m_tempArray[n+1];
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
  }
  
  /**
   * t must be below m_numTimeSteps, the row length set by prepReceivers.
   */
  protected void updateTraces(int t)
  {
    try
    {
      for (int n = 0; n < m_numReceivers; n++)
      {
        int x  = m_receiverIndexX[n];
        m_receiverData[n][t] = m_amp_Plus1[x][0];
      }
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
  }

  /**
   * Rotates time levels by copying values. Afterwards m_amp_Plus1 still equals m_amp until
   * propagate overwrites it, which is what updateTraces samples.
   */
  protected void shiftGrids()
  {
    try
    {
      for (int x = 0; x < m_totalX; x++)
      {
        for (int z = 0; z < m_totalZ; z++)
        {
          m_amp_Minus1[x][z] = m_amp[x][z];
          m_amp[x][z] = m_amp_Plus1[x][z];
        }
      }
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
  }

  protected void resetGrids()
  {
    try
    {
      for (int x = 0; x < m_totalX; x++)
      {
        for (int z = 0; z < m_totalZ; z++)
        {
          m_amp_Plus1[x][z] = 0.0f;
          m_amp[x][z] = 0.0f;
          m_amp_Minus1[x][z] = 0.0f;
        }
      }
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
  }

  /**
   * Places receivers every m_recGridSpacing columns from the interior's left edge. For example,
   * 2801 columns at spacing 10 give 280 receivers in columns 400 to 3190.
   */
  protected void prepReceivers()
  {
    try
    {
      m_numReceivers = m_numX / m_recGridSpacing;
      m_receiverIndexX = new int[m_numReceivers];
      m_receiverData = new float[m_numReceivers][m_numTimeSteps];
      for (int n = 0; n < m_numReceivers; n++) // prep receiver x indices
      {
        m_receiverIndexX[n] = m_numBuffX + n * m_recGridSpacing;
      }
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
  }

  /**
   * Builds the padded grids, copies the model into the middle, ramps velocity linearly toward 100
   * in the bottom and side buffers, and then converts it to (v*dt/dx)^2. Requires m_sampleInterval
   * to be set first.
   */
  protected void prepShootGrids()
  {
    try
    {
      m_totalX = m_numX + 2 * m_numBuffX;
      m_totalZ = m_numZ + m_numBuffZ;

      m_amp_Plus1 = new float[m_totalX][m_totalZ];
      m_amp = new float[m_totalX][m_totalZ];
      m_amp_Minus1 = new float[m_totalX][m_totalZ];
      m_velocity = new float[m_totalX][m_totalZ];
      
      // add model info
      for (int x = 0; x < m_numX; x++)
      {
        for (int z = 0; z < m_numZ; z++)
          m_velocity[x + m_numBuffX][z] = m_velGrid[x][z];
      }

      // add extra velocity to bottom of model
      for (int x = m_numBuffX; x < m_numBuffX + m_numX; x++)
      {
        // The ramp starts at the last model row's value and reaches exactly 100 at the last padded
        // row. From 5000, it drops about 16.3 per row over 300 rows.
        float startVel = m_velocity[x][m_numZ - 1];
        // set absorbing layers
        float endVel = 100;
        float alpha = (endVel - startVel) / m_numBuffZ;
        float beta = startVel - alpha * (m_numZ - 1);
        for (int z = m_numZ; z < m_totalZ; z++)
        {
          float v = alpha * z + beta;
          m_velocity[x][z] = v;
          if (x ==m_numBuffX) 
            System.out.println(z + "  " + v);
        }
      }

      // add extra velocity to left side of model
      for (int z = 0; z < m_totalZ; z++)
      {
        // Runs over all padded rows, so it reads the bottom ramp at column m_numBuffX and must
        // come after the bottom loop. It rises from 100 at column 0 toward the edge value.
        float startVel = m_velocity[m_numBuffX][z];
        // set absorbing 
        float endVel = 100;
        float alpha = (startVel - endVel) / m_numBuffX;
        float beta = endVel;
        for (int x = 0; x < m_numBuffX; x++)
        {
          float v = alpha * x + beta;
          m_velocity[x][z] = v;
        }
      }

      // add extra velocity to right side of model
      for (int z = 0; z < m_totalZ; z++)
      {
        // Equals the edge value at the first buffer column and falls toward 100 at the outer edge.
        float startVel = m_velocity[m_numBuffX + m_numX - 1][z];
        // set absorbing layers
        float endVel = 100;
        float alpha = (endVel - startVel) / m_numBuffX;
        float beta = startVel - alpha * (m_numBuffX + m_numX);
        for (int x = m_numBuffX + m_numX; x < m_totalX; x++)
        {
          float v = alpha * x + beta;
          m_velocity[x][z] = v;
        }
      }
      //------- convert to (velocity * dt / dx)^2
      for (int x = 0; x < m_totalX; x++)
      {
        for (int z = 0; z < m_totalZ; z++)
        {
          // For example, v 5000, dt 1.414e-4 and dx 2.5 give 0.283, squared to about 0.08.
          double alpha = m_velocity[x][z] * m_sampleInterval / m_gridSize;
          m_velocity[x][z] = (float)(alpha * alpha);
        }
      }
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
  }

  // ---------- Fundamental
  public void computeVelRange() // call at end of every operation which changes the earth model
  {
    try
    {
      m_velMin = Float.MAX_VALUE;
      // On an empty grid the extremes keep these starting values.
      m_velMax = Float.MIN_VALUE;
      for (int x = 0; x < m_numX; x++)
      {
        for (int z = 0; z < m_numZ; z++)
        {
          m_velMin = Math.min(m_velMin, m_velGrid[x][z]);
          m_velMax = Math.max(m_velMax, m_velGrid[x][z]);
        }
      }
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
  }

  // ---------- Editing

  public void createModel(double width, double height, double v0, double v1)
  {
    try
    {
      // Clamps width to 3000..20000 and height to 600..4000, so there are always at least 241 rows
      // and the division below never reaches zero.
      width  = Math.max(3000., width);
      width  = Math.min(20000., width);
      height = Math.max(600., height);
      height = Math.min(4000., height);
      m_numX = 1 + (int)(width  / m_gridSize) ;
      m_numZ = 1 + (int)(height / m_gridSize) ;
      m_velGrid     = new float[m_numX][m_numZ];
      m_velGridBack = new float[m_numX][m_numZ];
      for (int x = 0; x < m_numX; x++)
      {
        for (int z = 0; z < m_numZ; z++)
          m_velGrid[x][z] = (float)(v0 + (v1 - v0) * z / (m_numZ - 1));
      }
      computeVelRange();
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
  }

  /**
   * Averages a square window clipped to the grid. With rad 1, a corner averages 4 cells and an
   * interior node 9. The tiny starting count only guards the division. Returns -9999 on error.
   */
  protected float getSmoothedValue(int xc, int zc, int rad) // smooths at one location
  {
    try
    {
      int minx = Math.max(0, xc - rad);
      int maxx = Math.min(m_numX - 1, xc + rad);
      int minz = Math.max(0, zc - rad);
      int maxz = Math.min(m_numZ - 1, zc + rad);
      double sum = 0.;
      double count = 1.e-8;
      for (int x = minx; x <= maxx; x++)
      {
        for (int z = minz; z <= maxz; z++)
        {
          sum += m_velGrid[x][z];
          count += 1.;
        }
      }
      return (float)(sum / count);
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
    return -9999.f;
  }

  public void smooth(double radius) // smooth the entire model
  {
    try
    {
      // Converts the radius to cells and clamps it to 1..10; for example, a radius of 10 gives 4
      // cells, a 9 by 9 window.
      int rad = (int)(0.5 + radius / m_gridSize);
      rad = Math.max(1, rad);
      rad = Math.min(10, rad);
      // reuse back array to save memory and time
      for (int x = 0; x < m_numX; x++) // copy into back array
      {
        for (int z = 0; z < m_numZ; z++)
          m_velGridBack[x][z] = m_velGrid[x][z];
      }
      for (int x = 0; x < m_numX; x++)
      {
        double gx = m_gridSize * x;
        for (int z = 0; z < m_numZ; z++)
        {
          double gy = m_gridSize * z;
          // Reads from m_velGrid, which stays untouched during this pass, so smoothing does not
          // cascade.
          m_velGridBack[x][z] = getSmoothedValue(x, z, rad); //------- all locations
        }
      }
      for (int x = 0; x < m_numX; x++) // copy back into main array
      {
        for (int z = 0; z < m_numZ; z++)
          m_velGrid[x][z] = m_velGridBack[x][z];
      }
      computeVelRange();
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
  }

  /**
   * Smooths only nodes whose world position (x*gridSize, z*gridSize) lies inside the polygon. The
   * prior copy keeps the outside nodes unchanged.
   */
  public void smoothInsidePolygon(Java2D_Polygon p, double radius)
  {
    try
    {
      if (p == null)
        return;
      int rad = (int)(0.5 + radius / m_gridSize);
      rad = Math.max(1, rad);
      rad = Math.min(10, rad);
      // reuse back array to save memory and time
      for (int x = 0; x < m_numX; x++) // copy into back array
      {
        for (int z = 0; z < m_numZ; z++)
          m_velGridBack[x][z] = m_velGrid[x][z];
      }
      for (int x = 0; x < m_numX; x++)
      {
        double gx = m_gridSize * x;
        for (int z = 0; z < m_numZ; z++)
        {
          double gy = m_gridSize * z;
          if (p.contains(gx, gy))
            m_velGridBack[x][z] = getSmoothedValue(x, z, rad); //------- only inside polygon
        }
      }
      for (int x = 0; x < m_numX; x++) // copy back into main array
      {
        for (int z = 0; z < m_numZ; z++)
          m_velGrid[x][z] = m_velGridBack[x][z];
      }
      computeVelRange();
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
  }

  public void setRectangle(double top, double bottom, double west, double east, double v)
  {
    try
    {
      for (int x = 0; x < m_numX; x++)
      {
        double gx = m_gridSize * x;
        for (int z = 0; z < m_numZ; z++)
        {
          double gy = m_gridSize * z;
          // Bounds are inclusive and in world units; top and bottom are depths, with z growing
          // downward.
          if (gy >= top && gy <= bottom && gx >= west && gx <= east)
            m_velGrid[x][z] = (float) v;
        }
      }
      computeVelRange();
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
  }

  public void setPolygon(Java2D_Polygon p, double v)
  {
    try
    {
      for (int x = 0; x < m_numX; x++)
      {
        double gx = m_gridSize * x;
        for (int z = 0; z < m_numZ; z++)
        {
          double gy = m_gridSize * z;
          // Tests the node's world position against the polygon.
          if (p.contains(gx, gy))
            m_velGrid[x][z] = (float) v;
        }
      }
      computeVelRange();
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
  }

  // ---------- Paintable

  @Override // Java2D_PaintableInterface
  public boolean Java2D_ImageContentsDirty(int supplementalData)
  {
    return m_bContentsChangedSinceLastPaint;
  }

  @Override // Java2D_PaintableInterface
  public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) {}

  @Override // Java2D_PaintableInterface
  public int Java2D_MaximumPaintLevel(int supplementalData)
  {
    return 0; // a leaf node
  }

  @Override // Java2D_PaintableInterface
  public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData)
  {
    try
    {
      // Only the feature's own level draws.
      if (paintParameter.PaintLevel != 0) // 0 means the feature itself
        return;

      m_bContentsChangedSinceLastPaint = false;
      System.out.println("model, Java2D_Paint");

      Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
      Java2D_Transform transform = paintParameter.Transform;
      Graphics2D g2d = paintParameter.G2D;

      double scaleX = transform.scaleX();
      double shiftX = transform.shiftX();
      double scaleY = transform.scaleY();
      double shiftY = transform.shiftY();
      // Adds one pixel to each cell's size so that adjacent cells overlap rather than leave gaps;
      // a scale of 0.5 gives 2 pixels.
      int sx = 1 + (int)(m_gridSize * scaleX);
      int sy = 1 + (int)(m_gridSize * scaleY);
      for (int x = 0; x < m_numX; x++)
      {
        // Centers each cell on its node by starting half a cell before it.
        double gx = m_gridSize * x - 0.5 * m_gridSize;
        int ix = (int)(scaleX * gx + shiftX);
        for (int z = 0; z < m_numZ; z++)
        {
          double gy = m_gridSize * z - 0.5 * m_gridSize;
          int iy = (int)(scaleY * gy + shiftY);
          // Maps the velocity to a color through the view's color scale.
          g2d.setColor(colorWrapper.colorUsingValue(m_velGrid[x][z]));
          g2d.fillRect(ix, iy, sx, sy);
        }
      }
      m_bContentsChangedSinceLastPaint = false;
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
  }

  @Override // Java2D_PaintableInterface
  public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
  {
    try
    {
      // Adds a 500-unit margin left and right and a 100-unit margin top and bottom around the
      // model.
      rangeX.expandRange(-500.);
      rangeX.expandRange(m_numX * m_gridSize + 500.);
      rangeY.expandRange(-100.);
      rangeY.expandRange(m_numZ * m_gridSize + 100.);
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
  }

  @Override // Java2D_PaintableInterface
  public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
  {
    try
    {
      // Reports the current velocity extremes, so callers should rely on computeVelRange having
      // run after the last edit.
      rangeC.expandRange(m_velMin);
      rangeC.expandRange(m_velMax);
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
  }
}
