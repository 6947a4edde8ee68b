package com.SoldeBex.FFT;

import com.SoldeBex.Shared.ExceptionMonitor;

public class FFT_ND
{
   /**
    * Transforms data in place. isign multiplies the twiddle angle directly, so it should be 1 or
    * -1, and only a negative value triggers the final 1/ntot scaling.
    */
   public static void FFT_double(double[] data, int[] nn, int ndim, int isign) throws Exception
   {
      try
      {
         // Replaces data by its ndim-dimensional discrete Fourier transform, if isign is input
         // as 1.  nn[0..ndim-1] is an integer array containing the lengths of each dimension
         // (number of complex values, which must all be a power of 2).  data is a real array
         // of length twice the product of these lengths, in which the data are stored as in a
         // multidimensional complex array: real and imaginary parts of each element are in
         // consecutive locations, and the last index (i4 in the four-dimensional case) changes
         // most rapidly. If isign is input as -1, data is replaced by its inverse transform,
         // normalized by the product of the lengths of all dimensions.

         int idim;
         int i1, i2, i3;
         int i2rev, i3rev, ip1, ip2, ip3, ifp1, ifp2;
         int ibit, k1, k2, n, nprev, nrem, ntot;
         double tempi, tempr;
         double theta, wi, wpi, wpr, wr, wtemp;
         ntot = 1;
         for (idim = 0; idim < ndim; idim++)
            ntot *= nn[idim];
         // ntot & -ntot keeps only the lowest set bit, so it equals ntot only for a power of two.
         // For example, 24 & -24 = 8, which is not 24.
         if (ntot < 2 || (ntot & -ntot) != ntot)
         {
            System.out.println("Algorithm requires that " + ntot + " be a power of 2.");
         }
         // Main loop over the dimensions.
         nprev = 1;
         for (idim = ndim - 1; idim >= 0; idim--)
         {
            // Dimensions are processed from the last to the first.
            n = nn[idim];
            // nprev is the product of the dimensions already done, which are the faster ones. nrem
            // is the product of the slower ones still ahead. With nn = {4, 8}, the first pass has
            // n = 8, nprev = 1 and nrem = 4.
            nrem = ntot / (n * nprev);
            // Strides are in array slots, so they are doubled because each complex value takes
            // two. ip1 is the step of this dimension, ip2 is one full run of it, and ip3 = 2*ntot.
            // With nn = {4, 8} and idim = 0, these are ip1 = 16, ip2 = 64 and ip3 = 128.
            ip1 = nprev << 1;
            ip2 = ip1 * n;
            ip3 = ip2 * nrem;
            i2rev = 0;
            // This is the bit-reversal
            // section of the routine.
            for (i2 = 0; i2 < ip2; i2 += ip1)
            {
               // Each pair is swapped only from its lower index. Swapping again from the other
               // side would undo the first swap.
               if (i2 < i2rev)
               {
                  // i1 walks the complex values of the faster dimensions sharing this index, and
                  // i3 steps through every block of the slower dimensions.
                  for (i1 = i2; i1 <= i2 + ip1 - 1; i1 += 2)
                  {
                     for (i3 = i1; i3 < ip3; i3 += ip2)
                     {
                        i3rev = i2rev + i3 - i2;
                        tempr = data[i3];
                        tempi = data[i3 + 1];
                        data[i3] = data[i3rev];
                        data[i3 + 1] = data[i3rev + 1];
                        data[i3rev] = tempr;
                        data[i3rev + 1] = tempi;
                     }
                  }
               }
               // This advances i2rev as a bit-reversed counter in units of ip1. Set bits are
               // cleared from the top (ip2/2) downward until a clear bit is found, and that bit is
               // then set.
               ibit = ip2 >> 1;
               while (ibit >= ip1 && i2rev + 1 > ibit)
               {
                  i2rev -= ibit;
                  ibit >>= 1;
               }
               i2rev += ibit;
            }
            // Here begins the
            // Danielson-Lanczos sec-
            // tion of the routine.
            ifp1 = ip1;
            // The butterfly span doubles each pass: ip1, 2*ip1, and so on up to ip2/2.
            while (ifp1 < ip2)
            {
               ifp2 = ifp1 << 1;
               // Initialize for the
               // trig. recurrence.
               theta = isign * 6.28318530717959 / (ifp2 / ip1);
               // ifp2/ip1 is the group size in complex points (2, 4, 8, ...), so theta shrinks as
               // the groups grow.
               wtemp = Math.sin(0.5 * theta);
               // wpr = -2*sin^2(theta/2) = cos(theta) - 1. Keeping the increment rather than
               // cos(theta) itself preserves precision when theta is small.
               wpr = -2.0 * wtemp * wtemp;
               wpi = Math.sin(theta);
               wr = 1.0;
               wi = 0.0;
               for (i3 = 0; i3 < ifp1; i3 += ip1)
               {
                  for (i1 = i3; i1 <= i3 + ip1 - 1; i1 += 2)
                  {
                     for (i2 = i1; i2 < ip3; i2 += ifp2)
                     {
                        k1 = i2;
                        // Danielson-Lanczos formula:
                        k2 = k1 + ifp1;
                        tempr = wr * data[k2] - wi * data[k2 + 1];
                        tempi = wr * data[k2 + 1] + wi * data[k2];
                        // data[k2] must be written before data[k1] changes, because both results
                        // use the old data[k1].
                        data[k2] = data[k1] - tempr;
                        data[k2 + 1] = data[k1 + 1] - tempi;
                        data[k1] += tempr;
                        data[k1 + 1] += tempi;
                     }
                  }
                  // This rotates w by one angle step. wtemp keeps the old wr so that wi is updated
                  // from the pre-rotation value.
                  wr = (wtemp = wr) * wpr - wi * wpi + wr;
                  wi = wi * wpr + wtemp * wpi + wi;
               }
               ifp1 = ifp2;
            }
            nprev *= n;
         }
         if (isign < 0)
         {
            // All 2*ntot slots are scaled, covering both real and imaginary parts.
            for (i1 = 0; i1 < 2 * ntot; i1++)
               data[i1] /= ntot;
         }
         return;
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
         throw error;
      }
   }

   public static void FFT_float(float[] data, int[] nn, int ndim, int isign) throws Exception
   {
      try
      {
         // Same as FFT_double. Replaces data by its ndim-dimensional discrete Fourier transform, if isign is input
         // as 1.  nn[0..ndim-1] is an integer array containing the lengths of each dimension
         // (number of complex values, which must all be a power of 2).  data is a real array
         // of length twice the product of these lengths, in which the data are stored as in a
         // multidimensional complex array: real and imaginary parts of each element are in
         // consecutive locations, and the last index (i4 in the four-dimensional case) changes
         // most rapidly. If isign is input as -1, data is replaced by its inverse transform,
         // normalized by the product of the lengths of all dimensions.

         int idim;
         int i1, i2, i3;
         int i2rev, i3rev, ip1, ip2, ip3, ifp1, ifp2;
         int ibit, k1, k2, n, nprev, nrem, ntot;
         float tempi, tempr;
         float theta, wi, wpi, wpr, wr, wtemp;
         ntot = 1;
         for (idim = 0; idim < ndim; idim++)
            ntot *= nn[idim];
         // Same power-of-two check as FFT_double.
         if (ntot < 2 || (ntot & -ntot) != ntot)
         {
            System.out.println("Algorithm requires that " + ntot + " be a power of 2.");
         }
         // Main loop over the dimensions.
         nprev = 1;
         // The index arithmetic matches FFT_double exactly; only the element type differs.
         for (idim = ndim - 1; idim >= 0; idim--)
         {
            // Dimensions are processed from the last to the first.
            n = nn[idim];
            nrem = ntot / (n * nprev);
            ip1 = nprev << 1;
            ip2 = ip1 * n;
            ip3 = ip2 * nrem;
            i2rev = 0;
            // This is the bit-reversal
            // section of the routine.
            for (i2 = 0; i2 < ip2; i2 += ip1)
            {
               if (i2 < i2rev)
               {
                  for (i1 = i2; i1 <= i2 + ip1 - 1; i1 += 2)
                  {
                     for (i3 = i1; i3 < ip3; i3 += ip2)
                     {
                        i3rev = i2rev + i3 - i2;
                        tempr = data[i3];
                        tempi = data[i3 + 1];
                        data[i3] = data[i3rev];
                        data[i3 + 1] = data[i3rev + 1];
                        data[i3rev] = tempr;
                        data[i3rev + 1] = tempi;
                     }
                  }
               }
               ibit = ip2 >> 1;
               while (ibit >= ip1 && i2rev + 1 > ibit)
               {
                  i2rev -= ibit;
                  ibit >>= 1;
               }
               i2rev += ibit;
            }
            // Here begins the
            // Danielson-Lanczos sec-
            // tion of the routine.
            ifp1 = ip1;
            while (ifp1 < ip2)
            {
               ifp2 = ifp1 << 1;
               // Initialize for the
               // trig. recurrence.
               theta = (float) (isign * 6.28318530717959 / (ifp2 / ip1));
               // All recurrence terms are held as float, so rounding builds up across the steps of
               // each pass.
               wtemp = (float) Math.sin(0.5 * theta);
               wpr = (float) (-2.0 * wtemp * wtemp);
               wpi = (float) Math.sin(theta);
               wr = 1.0f;
               wi = 0.0f;
               for (i3 = 0; i3 < ifp1; i3 += ip1)
               {
                  for (i1 = i3; i1 <= i3 + ip1 - 1; i1 += 2)
                  {
                     for (i2 = i1; i2 < ip3; i2 += ifp2)
                     {
                        k1 = i2;
                        // Danielson-Lanczos formula:
                        k2 = k1 + ifp1;
                        tempr = wr * data[k2] - wi * data[k2 + 1];
                        tempi = wr * data[k2 + 1] + wi * data[k2];
                        // Same ordering rule as in FFT_double: data[k2] is written before data[k1]
                        // is updated.
                        data[k2] = data[k1] - tempr;
                        data[k2 + 1] = data[k1 + 1] - tempi;
                        data[k1] += tempr;
                        data[k1 + 1] += tempi;
                     }
                  }
                  wr = (wtemp = wr) * wpr - wi * wpi + wr;
                  wi = wi * wpr + wtemp * wpi + wi;
               }
               ifp1 = ifp2;
            }
            nprev *= n;
         }
         if (isign < 0)
         {
            // Inverse normalization by the total point count, as in FFT_double.
            for (i1 = 0; i1 < 2 * ntot; i1++)
               data[i1] /= ntot;
         }
         return;
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
         throw error;
      }
   }

   /**
    * Round-trip timing check on an 8 x 16 x 32 x 64 grid (262144 points) holding a cosine along
    * the second index. It runs forward then inverse 100 times and reports the largest error. Up to
    * 100 points with error above 1.0 are printed.
    */
   public static void test()
   {
      try
      {
         int ndim = 4;
         int[] nn = new int[ndim];

         int len = 8;
         for (int i = 0; i < nn.length; i++)
         {
            nn[i] = len;
            len = 2 * len;
         }

         int total = 1;
         for (int i = 0; i < nn.length; i++)
            total *= nn[i];

         double[] data = new double[2 * total];

         int N1 = nn[0];
         int N2 = nn[1];
         int N3 = nn[2];
         int N4 = nn[3];
         for (int i1 = 0; i1 < N1; i1++)
            for (int i2 = 0; i2 < N2; i2++)
               for (int i3 = 0; i3 < N3; i3++)
                  for (int i4 = 0; i4 < N4; i4++)
                  {
                     // The last index varies fastest, matching the layout FFT_double expects.
                     int index = i4 + i3 * N4 + i2 * N4 * N3 + i1 * N4
                           * N3 * N2;
                     double temp = 2.0 * Math.PI * i2 / N2;
                     double re = 100.0 * Math.cos(temp);
                     double im = 0.0;
                     data[2 * index] = re;
                     data[2 * index + 1] = im;
                  }

         long start = System.currentTimeMillis();
         int niter = 100;
         // The input is kept so the round trip can be compared point by point.
         double[] original = new double[data.length];
         for (int n = 0; n < data.length; n++)
            original[n] = data[n];
         for (int iter = 0; iter < niter; iter++)
         {
            FFT_ND.FFT_double(data, nn, ndim, 1);
            FFT_ND.FFT_double(data, nn, ndim, -1);
         }
         long time = System.currentTimeMillis() - start;
         double timePerIter = (double) time / niter;
         String str = String.format("ms/iter = %f   total=%d",
               (float) timePerIter, total);
         System.out.println(str);

         // Check for errors
         int numPrinted = 0;
         double maxError = 0.0;
         for (int i1 = 0; i1 < N1; i1++)
            for (int i2 = 0; i2 < N2; i2++)
               for (int i3 = 0; i3 < N3; i3++)
                  for (int i4 = 0; i4 < N4; i4++)
                  {
                     int index = i4 + i3 * N4 + i2 * N4 * N3 + i1 * N4
                           * N3 * N2;
                     double realError = Math.abs(data[2 * index]
                           - original[2 * index]);
                     double imagError = Math.abs(data[2 * index + 1]
                           - original[2 * index + 1]);
                     double err = realError + imagError;
                     maxError = Math.max(maxError, err);
                     if ((err > 1.0) && (numPrinted < 100))
                     {
                        String s = String.format("%d  %d  %d  %d  %f", i1,
                              i2, i3, i4, (float) err);
                        System.out.println(s);
                        numPrinted++;
                     }
                  }
         System.out.println("Maximum error = " + maxError);
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
      }

   } // End Test

} // End class
