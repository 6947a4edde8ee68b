/*
 * Runs a two-dimensional FFT on a double grid by applying one-dimensional FFT_Double transforms
 * first down every column and then along every row. setExternalDimensions must be called first. It
 * sizes the caller-facing external arrays to the requested counts and the internal arrays to the
 * lengths reported by the two FFT_Double objects. Data enters the external arrays through
 * insertColumn_*. forward copies it into the top-left of the internal arrays with zero padding and
 * transforms it in place, and filter and computeAmplitude work on that internal spectrum. inverse
 * undoes the two passes in the opposite order and copies the top-left block back into the external
 * arrays, where getColumn_* read the real part.
 */
package com.SoldeBex.FFT;

import com.SoldeBex.Shared.ExceptionMonitor;

///////////////////////////////////////////////////////////////////////////////
public class FFT_2D_Wrapper
{
   /**
    * Its length m_powerOfTwo_Row matches the internal row count, since forward hands it one full
    * column of the grid at a time.
    */
   protected FFT_Double m_rowFFT;   //FFT in which the data is stored by columns
   /**
    * Transforms one full internal row at a time, with length m_powerOfTwo_Column.
    */
   protected FFT_Double m_columnFFT;

   protected int m_powerOfTwo_Row;
   protected int m_powerOfTwo_Column;

   ///////////////////////////////////////////////
   // These are the internal, 2^n arrays

   protected double[][] m_real;
   /**
    * Indexed [row][col] and sized m_powerOfTwo_Row by m_powerOfTwo_Column; they hold the
    * zero-padded data and then, after forward, the spectrum.
    */
   protected double[][] m_imag;

   protected double[] m_tempRealRow; // Temp used in forward() and inverse()
   protected double[] m_tempImagRow;

   protected double[] m_tempRealCol; // Temp used in forward() and inverse()
   protected double[] m_tempImagCol;

   /**
    * Filled only by computeAmplitude, from whatever the internal grids hold at that moment.
    */
   protected double[][] m_amplitude;
   protected double[][] m_phase;

   public int powerOfTwo_Row()
   {
      return m_powerOfTwo_Row;
   }

   public int powerOfTwo_Column()
   {
      return m_powerOfTwo_Column;
   }

   public double[][] real()
   {
      return m_real;
   }

   public double[][] imag()
   {
      return m_imag;
   }

   public double[][] amplitude()
   {
      return m_amplitude;
   }

   public double[][] phase()
   {
      return m_phase;
   }

   ///////////////////////////////////////////////
   // These are the external non-2^n arrays

   protected int m_externalRowCount;
   /**
    * The requested grid size, at least 1 each; the external arrays have exactly these dimensions.
    */
   protected int m_externalColumnCount;

   public int externalRowCount()
   {
      return m_externalRowCount;
   }

   public int externalColumnCount()
   {
      return m_externalColumnCount;
   }

   protected double[][] m_realExternal; // real array
   protected double[][] m_imagExternal; //imag array

   public double[][] realExternal()
   {
      return m_realExternal;
   }

   public double[][] imagExternal()
   {
      return m_imagExternal;
   }

   ///////////////////////////////////////////////////////////////

   public void filter(double fraction_row, double fraction_column)
   {
      try
      {
         // Call this between forward and inverse. It keeps the bins inside an ellipse around zero
         // frequency and zeroes both parts of every other bin. Each fraction is clamped to
         // 0.05..0.95 and is the cut-off along its axis as a share of the frequency at index N/2.
         fraction_row    = Math.max(0.05, Math.min(0.95, fraction_row));
         fraction_column = Math.max(0.05, Math.min(0.95, fraction_column));

         // Both loops start at 0, so row 0 and column 0 are checked as well.
         for (int col = 0; col < m_powerOfTwo_Column; col++)
         {
            for (int row = 0; row < m_powerOfTwo_Row; row++)
            {
               int c = col;

               // Indices at or above N/2 fold to N - index, their distance from zero frequency on
               // the negative side, so fc and fr run from 0 to 1, with 1 at N/2.
               if (c >= m_powerOfTwo_Column / 2)
               {
                  c = m_powerOfTwo_Column - col;
               }

               int r = row;

               if (r >= m_powerOfTwo_Row / 2)
               {
                  r = m_powerOfTwo_Row - row;
               }

               final double fc = 2.0 * c / m_powerOfTwo_Column;
               final double fr = 2.0 * r / m_powerOfTwo_Row;
               final double ratio_c = (fc / fraction_column);
               final double ratio_r = (fr / fraction_row);
               // Worked on a 64 by 64 grid with both fractions at 0.5: row 10, col 20 gives fr
               // 0.3125 and fc 0.625, ratios 0.625 and 1.25 and a combined ratio of about 1.40, so
               // the bin is zeroed. Row 10, col 54 folds to c 10 and gives a ratio of about 0.88,
               // so that bin is kept.
               final double ratio = Math.sqrt(ratio_c * ratio_c + ratio_r * ratio_r);

               if (ratio > 1.0)
               {
                  m_imag[row][col] = 0.0;
                  m_real[row][col] = 0.0;
               }
            }   // row
         }   // col
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }

   //----------------------------------------------------------------------------------
   public void setExternalDimensions(int rowCount, int columnCount)
   {
      try
      {
         // Counts below 1 are raised to 1. Each call rebuilds both FFT objects and every array,
         // which drops earlier data, and ends by zeroing the external arrays.
         m_externalRowCount    = Math.max(1, rowCount);
         m_externalColumnCount = Math.max(1, columnCount);

         m_realExternal = new double[m_externalRowCount][m_externalColumnCount];
         m_imagExternal = new double[m_externalRowCount][m_externalColumnCount];

         //========================================================================
         m_rowFFT = new FFT_Double(m_externalRowCount);
         // The internal row count comes from the FFT object; any rows beyond the external count
         // are zero padding.
         m_powerOfTwo_Row = m_rowFFT.getPowerOfTwo();

         m_columnFFT = new FFT_Double(m_externalColumnCount);
         m_powerOfTwo_Column = m_columnFFT.getPowerOfTwo();

         //========================================================================
         m_real = new double[m_powerOfTwo_Row][m_powerOfTwo_Column];
         m_imag = new double[m_powerOfTwo_Row][m_powerOfTwo_Column];

         m_amplitude = new double[m_powerOfTwo_Row][m_powerOfTwo_Column];
         m_phase     = new double[m_powerOfTwo_Row][m_powerOfTwo_Column];

         // The temp arrays match the FFT lengths, so a whole column or row can be passed at once.
         m_tempRealRow = new double[m_powerOfTwo_Row];
         m_tempImagRow = new double[m_powerOfTwo_Row];

         m_tempRealCol = new double[m_powerOfTwo_Column];
         m_tempImagCol = new double[m_powerOfTwo_Column];

         //========================================================================
         clearExternal(0.0, 0.0);
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }

   public void clearExternal(double r, double i) throws Exception
   {
      try
      {
         // Fills every external cell with r and i, which need not be zero.
         for (int row = 0; row < m_externalRowCount; row++)
         {
            for (int col = 0; col < m_externalColumnCount; col++)
            {
               m_realExternal[row][col] = r;
               m_imagExternal[row][col] = i;
            }
         }
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }

   public void clearInternal(double r, double i) throws Exception
   {
      try
      {
         // Fills every internal cell with r and i, including the padding.
         for (int row = 0; row < m_powerOfTwo_Row; row++)
         {
            for (int col = 0; col < m_powerOfTwo_Column; col++)
            {
               m_real[row][col] = r;
               m_imag[row][col] = i;
            }
         }
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }

   ///////////////////////////////////////////////////////////////////
   protected double m_amplitudeMax = 0.0;

   public double amplitudeMax()
   {
      return m_amplitudeMax;
   }

   public void computeAmplitude()
   {
      try
      {
         // Reset first, so an all-zero grid leaves the maximum at 0; bins with zero power get
         // amplitude 0 and phase 0.
         m_amplitudeMax = 0.0;

         for (int row = 0; row < m_powerOfTwo_Row; row++)
         {
            for (int col = 0; col < m_powerOfTwo_Column; col++)
            {
               final double r  = m_real[row][col];
               final double i  = m_imag[row][col];
               final double a2 = r * r + i * i;

               if (a2 > 0.0)
               {
                  m_amplitude[row][col] = Math.sqrt(a2);
                  m_phase[row][col]     = Math.atan2(i, r);
                  m_amplitudeMax        = Math.max(m_amplitudeMax, m_amplitude[row][col]);
               }
               else
               {
                  m_amplitude[row][col] = 0.0;
                  m_phase[row][col]     = 0.0;
               }
            }
         }
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }

   //-----------------------------------------------------------------------------------
   public void insertColumn_Float(int col, float[] data) throws Exception
   {
      try
      {
         // Copies up to m_externalRowCount values into external column col with a zero imaginary
         // part, and zeroes any rows the data does not reach. Worked: 100 rows and 80 values leave
         // rows 80 to 99 at zero, and 120 values keep only the first 100. A col outside the
         // external column range throws, and the error is logged and rethrown.
         final int num = Math.min(m_externalRowCount, data.length);

         for (int n = 0; n < num; ++n)
         {
            m_realExternal[n][col] = data[n];
            m_imagExternal[n][col] = 0.0;
         }

         for (int n = num; n < m_externalRowCount; ++n)
         {
            m_realExternal[n][col] = 0.0;
            m_imagExternal[n][col] = 0.0;
         }
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);

         throw error;
      }
   }

//Insert data into a column
   public void insertColumn_Double(int col, double[] data) throws Exception
   {
      try
      {
         // Same as insertColumn_Float, for double input.
         final int num = Math.min(m_externalRowCount, data.length);

         for (int n = 0; n < num; ++n)
         {
            m_realExternal[n][col] = data[n];
            m_imagExternal[n][col] = 0.0;
         }

         for (int n = num; n < m_externalRowCount; ++n)
         {
            m_realExternal[n][col] = 0.0;
            m_imagExternal[n][col] = 0.0;
         }
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);

         throw error;
      }
   }

//Gets data from a column
   public void getColumn_Float(int col, float[] data) throws Exception
   {
      try
      {
         // Reads the real part only; entries of data past the external row count are left
         // unchanged.
         final int num = Math.min(m_externalRowCount, data.length);

         for (int n = 0; n < num; ++n)
         {
            data[n] = (float)m_realExternal[n][col];
         }
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);

         throw error;
      }
   }

//Gets data from a column
   public void getColumn_Double(int col, double[] data) throws Exception
   {
      try
      {
         // Reads the real part only, as getColumn_Float does, without narrowing to float.
         final int num = Math.min(m_externalRowCount, data.length);

         for (int n = 0; n < num; ++n)
         {
            data[n] = m_realExternal[n][col];
         }
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);

         throw error;
      }
   }

   /////////////////////////////////////////////////////////////////
   // m_real and m_imag arrays are changed
   public void forward() throws Exception
   {
      try
      {
         //========================================================
         // Get the data into the expanded area, zero-pad

         for (int row = 0; row < m_powerOfTwo_Row; ++row)
         {
            for (int col = 0; col < m_powerOfTwo_Column; ++col)
            {
               // Cells outside the external block are zeroed, so earlier spectra or filter output
               // never reach the padding.
               if ((row < m_externalRowCount) && (col < m_externalColumnCount))
               {
                  m_real[row][col] = m_realExternal[row][col];
                  m_imag[row][col] = m_imagExternal[row][col];
               }
               else
               {
                  m_real[row][col] = 0.0;
                  m_imag[row][col] = 0.0;
               }
            }
         }

         //===========================================
         // Apply row FFT's

         for (int col = 0; col < m_powerOfTwo_Column; ++col)
         {
            // First pass: each internal column is gathered into the row-length temp arrays and
            // passed to m_rowFFT.forward, and the result is read back through m_rowFFT.real() and
            // imag().
            for (int row = 0; row < m_powerOfTwo_Row; ++row)
            {
               m_tempRealRow[row] = m_real[row][col];
               m_tempImagRow[row] = m_imag[row][col];
            }

            m_rowFFT.forward(m_tempRealRow, m_tempImagRow);

            for (int row = 0; row < m_powerOfTwo_Row; ++row)
            {
               m_real[row][col] = m_rowFFT.real()[row];
               m_imag[row][col] = m_rowFFT.imag()[row];
            }
         }

         ///////////////////////////////////////////////////
         // Apply column FFT's

         for (int row = 0; row < m_powerOfTwo_Row; ++row)
         {
            // The second pass works on the first pass's output and transforms each internal row
            // with m_columnFFT.
            for (int col = 0; col < m_powerOfTwo_Column; ++col)
            {
               m_tempRealCol[col] = m_real[row][col];
               m_tempImagCol[col] = m_imag[row][col];
            }

            m_columnFFT.forward(m_tempRealCol, m_tempImagCol);

            for (int col = 0; col < m_powerOfTwo_Column; ++col)
            {
               m_real[row][col] = m_columnFFT.real()[col];
               m_imag[row][col] = m_columnFFT.imag()[col];
            }
         }
      }
      catch (Exception error)
      {
         // Failures are logged and not rethrown, so a caller learns of them only through
         // ExceptionMonitor.
         ExceptionMonitor.add(error);
      }
   }

   public void inverse() throws Exception
   {
      try
      {
         //##########################################################################
         // Compute the inverse FFT over the columns

         for (int row = 0; row < m_powerOfTwo_Row; ++row)
         {
            // Undoes the second forward pass first. Each row's spectrum is written through
            // m_columnFFT.real() and imag(), inverse is called with the column temp arrays as
            // output, and the result goes back into the grid.
            for (int col = 0; col < m_powerOfTwo_Column; ++col)
            {
               m_columnFFT.real()[col] = m_real[row][col];
               m_columnFFT.imag()[col] = m_imag[row][col];
            }

            m_columnFFT.inverse(m_tempRealCol, m_tempImagCol);

            for (int col = 0; col < m_powerOfTwo_Column; ++col)
            {
               m_real[row][col] = m_tempRealCol[col];
               m_imag[row][col] = m_tempImagCol[col];
            }
         }

         ////////////////////////////////////////////////////////////////////////////
         // Compute the inverse FFT over the rows

         for (int col = 0; col < m_powerOfTwo_Column; ++col)
         {
            // Then the first pass is undone column by column with m_rowFFT, in the same way.
            for (int row = 0; row < m_powerOfTwo_Row; ++row)
            {
               m_rowFFT.real()[row] = m_real[row][col];
               m_rowFFT.imag()[row] = m_imag[row][col];
            }

            m_rowFFT.inverse(m_tempRealRow, m_tempImagRow);

            for (int row = 0; row < m_powerOfTwo_Row; ++row)
            {
               m_real[row][col] = m_tempRealRow[row];
               m_imag[row][col] = m_tempImagRow[row];
            }
         }

         ////////////////////////////////////////////////////////////////////
         for (int row = 0; row < m_externalRowCount; ++row)
         {
            // Only the top-left block of external size is copied out and the padding is dropped,
            // while the internal grids keep the full result.
            for (int col = 0; col < m_externalColumnCount; ++col)
            {
               m_realExternal[row][col] = m_real[row][col];
               m_imagExternal[row][col] = m_imag[row][col];
            }
         }
      }
      catch (Exception error)
      {
         // As in forward, failures are logged and not rethrown.
         ExceptionMonitor.add(error);
      }
   }
};
