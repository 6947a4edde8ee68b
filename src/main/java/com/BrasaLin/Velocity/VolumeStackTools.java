/*
 * Turns each input time sample into an output time slot using hyperbolic moveout, t0 squared = t
 * squared minus 1e6 times offset squared over v squared, and caches the result on a coarse x/y
 * grid. The outer prepareOutput rejects offsets outside the range, rounds x and y to a grid cell,
 * and builds a StackEntry at that cell's centre the first time the cell is seen. For each of a
 * fixed set of evenly spaced offsets, a StackEntry holds an output slot per input sample and a
 * mute start. The entry's prepareOutput clears the output and weight buffers, picks the nearest
 * tabulated offset and copies unmuted input samples into their mapped slots. The outer constructor
 * must run first, because it passes the input time axis to the velocity collection that every
 * entry reads.
 */
package com.BrasaLin.Velocity;

import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Stack.VelocityLocationCollection;

public class VolumeStackTools
{



  
  
  /**
   * Holds the moveout tables for one grid-cell location, built once in the constructor and only
   * read afterwards.
   */
  public static class StackEntry
  {

    
    /**
     * Velocity per input sample, read as m_vel[s], so it needs at least m_inputCount values.
     */
    protected float[] m_vel;
    protected double m_x;
    protected double m_y;
    protected int m_inputCount;
    protected float m_inputDigi;
    protected float m_inputTime0;
    protected int m_outputCount;
    protected float m_outputDigi;
    protected float m_outputTime0;
    protected double m_maxOffset;
    protected double m_minOffset;
    protected int m_numOffsets;
    protected float m_muteStretch;
    /**
     * Per offset, the first input sample that passed the stretch test, or -999 when none did.
     */
    protected int [] m_muteIndex;
    /**
     * Output sample index for [offset][input sample], or -9999 where the sample has no valid
     * zero-offset time.
     */
    protected short [][] m_outputIndex;

    
    
    
    public StackEntry(
      double    x,
      double    y,
      VelocityLocationCollection vlc,      
      float     inputTime0,
      float     inputDigi,
      int       inputCount,      
      float     outputTime0,
      float     outputDigi,
      int       outputCount,      
      double    minOffset,
      double    maxOffset,
      int       numOffsets,
      float     muteStretch ) throws Exception  
    {
      try
      {

        m_inputTime0  = inputTime0;
        m_inputDigi   = inputDigi;
        m_inputCount  = inputCount;
        
        m_muteStretch = muteStretch;
        m_minOffset   = minOffset;
        m_maxOffset   = maxOffset;
        m_numOffsets  = numOffsets;
        
        m_outputTime0 = outputTime0;
        m_outputDigi  = outputDigi;
        m_outputCount = outputCount;
        
        
        
        // Velocities are fetched once per entry, so every trace that uses this entry shares them.
        m_vel = vlc.getVelocity(x,y);

        
        m_outputIndex = new short[m_numOffsets][m_inputCount];
        m_muteIndex   = new int[m_numOffsets];
      
        // mute starts where the moveout stretch exceeds muteStretch percent
        float muteFactor = 1.0f + 0.01f * m_muteStretch;

        for(int n = 0; n < m_numOffsets; ++n)
        {
          m_muteIndex[n] = -999;

          // Offsets are evenly spaced and include both ends: min 0, max 3000 and 4 offsets give 0,
          // 1000, 2000 and 3000.
          double offset = m_minOffset + n * ( m_maxOffset - m_minOffset ) / ( m_numOffsets - 1 );
          
          for(int s = 0; s < m_inputCount; ++s)
          {
            m_outputIndex[n][s] = -9999;
            
            double inputTime = m_inputTime0 + (double) s * m_inputDigi;
            
            double v = m_vel[s];
            
            // zero-offset time from hyperbolic moveout
            double outputTimeSquared = ( inputTime * inputTime ) - ( ( 1e6 * offset * offset ) / ( v * v ) );
            
            // If the moveout term exceeds t squared, the sample has no zero-offset time and keeps
            // -9999. Example: t 1000, offset 1000, v 2000 gives 1e6 minus 2.5e5, so t0 is about
            // 866.03.
            if(outputTimeSquared > 0.0)
            {
              double outputTime = Math.sqrt(outputTimeSquared + 1e-6);
  
              // Rounds to the nearest output sample: t0 866.03 with output start 0 and interval 4
              // gives 0.5 + 216.51, so slot 217.
              int outputIndex = (int)( 0.5 + ( outputTime - m_outputTime0 ) / m_outputDigi );

              if(outputIndex >= 0 && outputIndex < m_outputCount)
              {
                m_outputIndex[n][s] = (short) outputIndex;

                // The ratio t/t0 is the stretch. muteStretch 30 gives muteFactor 1.3, so the
                // sample is flagged when t does not exceed 1.3 * t0.
                if(inputTime / outputTime <= muteFactor)
                {
                  // Only the earliest sample that passes is kept, and it becomes where copying
                  // starts in prepareOutput.
                  if(m_muteIndex[n] < 0)
                  {
                    m_muteIndex[n] = s;
                  }
                }
              }
            }
          }
        }       
      }
      catch(Exception ex)
      {
        // The failure is recorded and then rethrown, so callers still see it.
        ExceptionMonitor.add(ex);
        throw ex;
      }
    }
    
    
    
    
    
    
    
    
    
    
    /**
     * Fills output and weight, both sized to the output axis, from an input trace of m_inputCount
     * samples. It returns false when the offset is out of range or the chosen offset has no mute
     * start; the buffers are left zeroed in that case.
     */
    public boolean prepareOutput(float[] output, float[] input, float[] weight, double offset) throws Exception
    {
      try
      {
        // Clearing comes before the checks, so even a rejected call leaves zeroed buffers.
        for(int s = 0; s < output.length; ++s)
        {
          output[s] = 0.0f;
          weight[s] = 0.0f;
        }
        
        if(offset < m_minOffset)
        {
          return false;
        }
        
        // The maximum offset is excluded, although the table has a row for it.
        if(offset >= m_maxOffset)
        {
          return false;
        }

        
        // Fractional table position: with min 0, max 3000 and 4 offsets, an offset of 1600 gives
        // 1.6, which rounds to row 2 (offset 2000).
        double offsetIndex = ( m_numOffsets - 1 )
                           * ( offset - m_minOffset )
                           / ( m_maxOffset - m_minOffset );
                           
        int nearestIndex = (int)( 0.5 + offsetIndex );
        
        // The clamp keeps the row index inside the table whatever the rounding gives.
        nearestIndex = Math.max(0, nearestIndex);
        nearestIndex = Math.min(m_numOffsets - 1, nearestIndex);
        
        short[] outputIndex = m_outputIndex[nearestIndex];      
        
        int muteIndex = m_muteIndex[nearestIndex];
        
        if(muteIndex < 0)
        {
          return false;
        }
        
        // Samples before the mute start are skipped, so their slots keep weight 0.
        for(int s = muteIndex; s < m_inputCount; ++s)
        {
          int index = outputIndex[s];
          
          if(index < 0)
          {
            continue;
          }
          
          // A weight of 1 marks slots that got data. When two input samples map to one slot, the
          // later sample overwrites it.
          weight[index] = 1.0f;
          output[index] = input[s];
        }
      }
      catch(Exception ex)
      {
        ExceptionMonitor.add(ex);
        throw ex;
      }
      return true;
    }    
  }
  
  
  
  
  
  
  
  
  
  /**
   * Entry cache keyed by integer grid-cell indices (ix, iy). Entries are added and never removed.
   */
  protected HashMap_Integers<StackEntry> m_hash = new HashMap_Integers<StackEntry>();
  protected double m_gridSize = 5000.0;
  protected float[] m_vel;
  protected double m_x;
  protected double m_y;
  protected int m_inputCount;
  protected float m_inputDigi;
  protected float m_inputTime0;
  protected int m_outputCount;
  protected float m_outputDigi;
  protected float m_outputTime0;
  protected double m_maxOffset;
  protected double m_minOffset;
  protected int m_numOffsets;
  protected float m_muteStretch;  
  /**
   * One velocity collection shared by every entry built here.
   */
  protected VelocityLocationCollection m_vlc;
  
  
  
  
  public VolumeStackTools(
    double    gridSize,
    VelocityLocationCollection velocityLocationCollection,
    float     inputTime0,
    float     inputDigi,
    int       inputCount,
    float     outputTime0,
    float     outputDigi,
    int       outputCount,
    double    minOffset,
    double    maxOffset,
    int       numOffsets,
    float     muteStretch ) throws Exception
  {
    try
    {
      m_vlc = velocityLocationCollection;

      m_gridSize = gridSize;
      
      m_muteStretch = muteStretch;
      m_minOffset   = minOffset;
      m_maxOffset   = maxOffset;
      m_numOffsets  = numOffsets;
      
      m_inputTime0  = inputTime0;
      m_inputDigi   = inputDigi;
      m_inputCount  = inputCount;
      
      // The input time axis is set on the collection before any entry asks it for velocities.
      m_vlc.setRequestedInterp(m_inputTime0, m_inputDigi, inputCount);
      
      m_outputTime0 = outputTime0;
      m_outputDigi  = outputDigi;
      m_outputCount = outputCount;
    }
    catch(Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
  
  
  
  
  /**
   * Finds or builds the entry for the cell that contains (x, y) and fills output and weight from
   * it.
   */
  public boolean prepareOutput(
    double    x,
    double    y,
    float[]   output,
    float[]   input,
    float[]   weight,
    double    offset) throws Exception
  {
    try
    {
      // This check runs before any cell lookup. Unlike the entry path, a rejected offset here
      // leaves output and weight untouched.
      if(offset < m_minOffset)
      {
        return false;
      }
      
      if(offset >= m_maxOffset)
      {
        return false;
      }
      
      // Rounds to the nearest cell: with grid 5000, x 12600 gives 3.02, so cell 3, and x 12400
      // gives 2.98, so cell 2.
      int ix = ( int )( 0.5 + x / m_gridSize);
      int iy = ( int )( 0.5 + y / m_gridSize);
      
      if(!m_hash.containsKey(ix, iy))
      {
        // The entry is built at the cell centre, so every point in the cell uses velocities from
        // that one location.
        x = ix * m_gridSize;
        y = iy * m_gridSize;
        
        StackEntry entry = new StackEntry(
          x,
          y,
          m_vlc,
          m_inputTime0,
          m_inputDigi,
          m_inputCount,
          m_outputTime0,
          m_outputDigi,
          m_outputCount,      
          m_minOffset,
          m_maxOffset,
          m_numOffsets,
          m_muteStretch);
          
        m_hash.put(entry,ix,iy);
      }

      // Reads the entry back from the cache whether it was just added or already there.
      StackEntry entry = m_hash.get(ix,iy);

      return entry.prepareOutput(output, input, weight, offset);
    }
    catch(Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }  
}
