/*
 * Accumulates per-sample regression sums over the traces of a gather and fits each sample's
 * amplitude v against s, the squared sine of the angle that the velocity function gives for the
 * trace's offset. Callers run prepArrays, then clearArrays (which seeds Count), then append once
 * per trace, and then finish. finish builds a smoothed peak-amplitude envelope and fits the linear
 * model v = R + G*s per sample. It then calls computeAB to fit v = A*(1 + B*s), where B comes from
 * a damped iteration over a three-sample window and A is solved in closed form for each B.
 */
package com.BrasaLin.AVO;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Velocity.RmsVelocityFunction;

////////////////////////////////////////////////////////////////////////////////////
// Class for computing (re)-gathered AVO slope and intercept for pre stack data. //
////////////////////////////////////////////////////////////////////////////////////


public class AvoSlopeIntercept
{

	public float [] AverageMax;
	public float [] SampleMax, SampleMin, R, G;
	/**
	 * Per-sample running sums over the appended traces: the trace count, the sum of s, the sum of
	 * v, the sum of s*s and the sum of s*v.
	 */
	public double [] Count, SumS, SumV, SumSS, SumSV;
	/**
	 * Scratch buffer: it holds the copied trace during append and the windowed peak amplitudes
	 * during finish.
	 */
	public float [] Temp;

	public double AverageR=0.0, AverageG=0.0, Ratio=0.0;
	public double NumTraces, MaxOffset;
	
	public int AB_RowCount = 5;
	public float [] A, B;

	

	public void prepArrays (int numSamples)
	{
		try
		{
			// Arrays are reallocated only when the length changes, so a repeat call with the same
			// size keeps the old contents; clearArrays is still needed to reset them and to seed
			// Count.
			boolean needArrays = true;

			if ( Count != null)
				needArrays = Count.length != numSamples;

			if (needArrays)
			{
				SampleMin  = new float [numSamples];
				SampleMax  = new float [numSamples] ;
				AverageMax = new float [numSamples];
				R 		= new float [numSamples];
				G 		= new float [numSamples];
				Count  	= new double[numSamples];
				SumS 	= new double[numSamples];
				SumV 	= new double[numSamples];
				SumSS 	= new double[numSamples];
				SumSV 	= new double[numSamples];
				Temp 	= new float[numSamples];
				
				A 		= new float [numSamples];
				B 		= new float [numSamples];
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add( ex );
		}

	}//end prepArrays

	

	public void clearArrays ()
	{
		try
		{
			NumTraces = 0.0;
			MaxOffset = 0.0;
			AverageR= 0;
			AverageG= 0;
			Ratio= 0;

			for (int n=0; n<Count.length; n++)
			{
				SampleMin[n]=0;
				SampleMax[n]=0;
				AverageMax[n]=0;

				// tiny non-zero count avoids division by zero
				Count[n]=9.99994610111476e-41;
				SumS[n]=0.0;
				SumV[n]=0.0;
				SumSS[n]=0.0;
				SumSV[n]=0.0;
				
				A[n] = 0;
				B[n] = 0;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add( ex );
		}

	}//end clearArrays



	public void append(FloatArrayWrapper wrapper, int startSample, RmsVelocityFunction velFun, double offset)
	throws Exception
	{
		try
		{
			velFun.computeSinAngle(offset);

			if (velFun.SinAngle.length != Count.length)
				throw new Exception("velFun.SinAngle.length != Count.length");

			if (velFun.SinAngle.length != wrapper.length())
				throw new Exception("velFun.SinAngle.length != wrapper.length()");

			wrapper.copyToArray (Temp);
			
			// Samples before startSample are not accumulated for this trace; the clamp keeps the
			// start inside the array, so at least the last sample is always added.
			startSample = Math.max( startSample, 0 );
			startSample = Math.min( startSample, Temp.length - 1 );
			
			double ssq;
			for (int n=startSample; n<Temp.length; n++)
			{
				SampleMax[n] = Math.max( SampleMax[n], Temp[n] );
				SampleMin[n] = Math.min( SampleMin[n], Temp[n] );

				Count[n] = 1 + Count[n];

				// s is squared in double precision and is the regressor for every sum below.
				ssq = velFun.SinAngle[n] * (double)velFun.SinAngle[n];

				SumV[n] 	= 	Temp[n] 			+ SumV[n];
				SumS[n] 	=	ssq 				+ SumS[n];
				SumSV[n]   += 	ssq * Temp[n];
				SumSS[n]   += 	ssq * ssq; 
			}

			++NumTraces;
			MaxOffset = Math.max(MaxOffset, offset);

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}

	}//end append



	/**
	 * For a fixed b, solves the least-squares A of v = A*(1 + b*s) as (SumV + b*SumSV) / (Count +
	 * 2b*SumS + b^2*SumSS), writing only A[n]; with a single trace it falls back to the sample
	 * mean.
	 */
	protected void computeA (int n, float b) throws Exception
	{
		try
		{
			if (Count[n] < 1.5)
				A[n] = (float) (SumV[n] / Count[n]);
			else
			{
				float temp = (float) (b*SumS[n]);
				
				double left = Count[n] 	+ 2*temp + b*(double)b*SumSS[n];
				double right = SumV[n]  + 	b   * SumSV [n];	
				
				A[n] = (float) (right/left);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
		
	}//end computeA
	
	
	


	/**
	 * Fits B at sample n by alternating two steps four times: it solves A on each window row for
	 * the current b, then takes the b that minimises the window residual for those A, (sum A*SumSV
	 * - sum A^2*SumS) / sum A^2*SumSS, and moves halfway to it, clamped to [-6, 6]; this
	 * overwrites A on neighbouring rows.
	 */
	protected void computeB (int n) throws Exception
	{
		try
		{
			if (Count[n] < 1.5)
			{
				B[n] = 0f;				
				return;	
			}

			int half = AB_RowCount/2;
			// The half-width ends up as one sample, so the window is n-1..n+1, trimmed at the
			// array ends.
			half = 1;
			
			int lowRow  = n - half;
			lowRow = Math.max( 0, lowRow );
			
			
			int hiRow   = n + half;
			hiRow = Math.min( hiRow, Count.length-1 );


			float b = 0f;

			for (int iter=0; iter<4; ++iter)
			{
				for (int r=lowRow; r<=hiRow; ++r)
					computeA (r, b);

				double di=0.0, num=0.0, den=.00000000000000000001, sos;

				for (int r=lowRow; r<=hiRow; ++r)
				if (Count[r] > 1.5)
				{
					di	+= A[r] * A[r]	* SumS[r]; 		
					sos = A[r] * A[r] * SumSS[r];
					
					den += sos;
					
					num += A[r] * SumSV[r];
				}

				try
				{
					double db = (num - di)/den - b;
					// Moving only half the difference damps the alternation between the A and b
					// updates.
					b += (float)(0.5 * db);
				}
				catch (Exception ex)
				{
				}

				b = Math.max(b, -6);
				b = Math.min(b, +6);

			}//end for iter

			B[n] = b;				

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);

			throw ex;
		}

	}//end computeB
	
	
	

	/**
	 * Every B is finished first because each computeB rewrites A on its neighbours; the second
	 * pass then recomputes every A with its own final B.
	 */
	protected void computeAB () throws Exception
	{
		try
		{
			for (int n=0; n<Count.length; n++)
				computeB( n );
			
			for (int n=0; n<Count.length; n++)
				computeA( n, B[n] );

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);

			throw ex;
		}

	}//end computeAB
	
	

	public void finish () 		throws Exception
	{
		try
		{
			double top, bottom;
			boolean crap=false;


			int range=6;

			// Stores in Temp the peak absolute amplitude (the larger of SampleMax and -SampleMin)
			// over a 13-sample window centred on n.
			for (int n=0; n<Count.length; n++)
			{
				float max=0f;

				for (int s = n-range; s<= n+range; ++s)
				if (s >= 0 && s < Count.length)
				{
					max = Math.max( SampleMax[s], max );
					max = Math.max( -SampleMin[s], max );
				}

				Temp[n] = max;	
			}


			for (int n=0; n<Count.length; n++)
			{
				float sum=0f, count=0.00000000000000000001f;
				
				for (int s = n-range; s<= n+range; ++s) 
				if (s>= 0 && s<Count.length)
				{
					// Weights are 1/(2+|n-s|): 1/2 at the centre, 1/3 one sample away, and down to
					// 1/8 six samples away; near the ends the window simply has fewer terms.
					float w = 1f / (2f + Math.abs( n-s ));
					sum += w * Temp[s];
					count += w;
				}
							
				AverageMax[n] = sum/count;	
			}			
			
			

			AverageR=0.0;
			AverageG=0.0;
			Ratio = 0.0;


			for (int n=0; n<Count.length; n++)
			{
				R[n] = 0.0f;
				G[n] = 0.0f;

				if (Count[n] > 1.5)
				{
					// Ordinary least-squares slope and intercept of v on s; for example, traces
					// (s=0, v=1) and (s=0.25, v=0.5) give top = -0.125 and bottom = 0.0625, so G =
					// -2 and R = (1.5 + 0.5)/2 = 1.
					top 	= (Count[n] * SumSV[n] - SumS[n] * SumV [n]);
					bottom  = (Count[n] * SumSS[n] - SumS[n] * SumS[n]);

					if (n > 1300)
						crap=true;

					// bottom is near zero when every trace at this sample has the same angle, so
					// no slope can be fitted.
					if (  Math.abs(bottom) > .0000000000001 )
					{
						G[n] = (float)(top/bottom);		
						R[n] = (float)((SumV[n] - G[n]*SumS[n]) /Count[n]);
					}
					else
					{
						G[n] = 0.0f;		
						R[n] = 0.0f;
					}
				}


				// Samples with fewer than two traces add zero here but still count in the divisor
				// below.
				AverageR   += Math.abs(R[n]);
				AverageG   += Math.abs(G[n]);

			}//endfor n


			AverageR /= (.00000000000000000001 + Count.length);
			AverageG /= (.00000000000000000001 + Count.length);

			Ratio = AverageG / (.00000000000000000001 + AverageR);
			
			computeAB ( );
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);

			throw ex;
		}

	}//end finish

	
	
	
	

}//end class
