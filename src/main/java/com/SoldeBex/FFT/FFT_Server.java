/*
 * Hands out FFT_1D_Wrapper objects cached by power-of-two length, through one lazily created
 * instance. The constructor fills the cache for lengths 16 to 4096. Each lookup rounds the
 * requested length up and adds a wrapper for any length not yet cached. Every method logs or
 * prints a failure and returns null rather than throwing.
 */
package com.SoldeBex.FFT;

import com.SoldeBex.Map.HashKey_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.HashMap;

public class FFT_Server
{
   protected HashMap<HashKey_Integer, FFT_1D_Wrapper> m_fftOneDim;
   /**
    * Reused probe key: its Key is overwritten before each lookup, so no new key is allocated per
    * call.
    */
   protected HashKey_Integer m_tempKey;

   protected FFT_Server()
   {
      m_fftOneDim = new HashMap<HashKey_Integer, FFT_1D_Wrapper>();
      m_tempKey = new HashKey_Integer(0);

      // Doubles from 16 until past 4096, which caches 9 sizes: 16, 32, ..., 4096.
      int len = 16;
      try
      {
         while (len <= 4096)
         {
            FFT_1D_Wrapper fft = new FFT_1D_Wrapper(len);
            HashKey_Integer key = new HashKey_Integer(len);
            m_fftOneDim.put(key, fft);
            len = len * 2;
         }
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }

   // **************************************************
   // Public methods
   // **************************************************
   public static FFT_1D_Wrapper fft1D(int len)
   {
      try
      {
         return singleton().getFFT_1D(len);
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
         return null;
      }
   }

   public FFT_1D_Wrapper getFFT_1D(int len)
   {
      try
      {
         // Rounds up to a power of two no smaller than 16: for example, 100 becomes 128, 10
         // becomes 16 and 5000 becomes 8192.
         int fftLen = 16;
         while (fftLen < len)
            fftLen = 2 * fftLen;
         m_tempKey.Key = fftLen;

         if (!m_fftOneDim.containsKey(m_tempKey))
         {
            FFT_1D_Wrapper fft = new FFT_1D_Wrapper(fftLen);
            HashKey_Integer key = new HashKey_Integer(fftLen);
            m_fftOneDim.put(key, fft);
         }

         return m_fftOneDim.get(m_tempKey);
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
         return null;
      }
   }

   protected static FFT_Server m_singleton = null;

   public static FFT_Server singleton()
   {
      try
      {
         if (m_singleton == null)
            m_singleton = new FFT_Server();
         return m_singleton;
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         return null;
      }
   }

} // end class
