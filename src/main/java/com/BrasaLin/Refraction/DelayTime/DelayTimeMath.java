package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;

public class DelayTimeMath
{

	/**
	 * Valid range is 1..9 because the arrays hold 10 entries. Index 0 is the weathering layer, and
	 * DelayTime[k] belongs to refractor k.
	 */
	public int MaxBranch = 0;
	public double Uphole = 0;
	public double Depth = 0;
	public double[] DelayTime = new double[10];
	public double[] Velocity = new double[10];
	public double[] Elevation = new double[10];
	public double[] Thickness = new double[10];
	public double[] MaxOffset = new double[10];

	public double OneLayerAngle;
	public double OneLayerDelayTime;
	public double OneLayerV0;
	public double OneLayerV1;
	public double OneLayerThickness;
	public double OneLayerHorizontal;

	public DelayTimeMath(){}

  /**
   * Clamps dt to at least 0.1 ms, V0 to at least 10, and V1 to at least V0+10, so asin stays
   * defined and the square root stays positive. Example: dt=10, V0=600, V1=2000 gives thickness
   * ≈6.29 and horizontal ≈1.98.
   */
  public void setSingleLayerDT(double dt, double v0, double v1)
	{
		try
		{
			OneLayerDelayTime = Math.max(dt,0.1);
			OneLayerV0 = Math.max(v0,     10);
			OneLayerV1 = Math.max(v1,OneLayerV0 + 10);
			OneLayerAngle = Math.asin(OneLayerV0 / OneLayerV1);
			OneLayerThickness = 0.001 * OneLayerDelayTime * (OneLayerV0 * OneLayerV1)
												/ Math.sqrt(OneLayerV1 * OneLayerV1 - OneLayerV0 * OneLayerV0);
			OneLayerHorizontal = OneLayerThickness * Math.tan(OneLayerAngle);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}

	}

	// returns computed delay time, in ms, given thicknesses, velocities
	// should be (almost) identical to field delay times, maxBranch up to zero-based layer.
	public double computeDelayTime(int layer) throws Exception
	{
		try
		{
			if ( (MaxBranch < 1) || (MaxBranch >= DelayTime.length) || (layer < 1) || (layer > MaxBranch))
				throw new Exception("Funky layer, MaxBranch");

			double sum = 0;
			// one-based layer of MaxBranch is a zero based layer of maxBranch-1
			for (int n = 0; n < layer; ++n)
			{
				// Thickness times seconds per unit length gives seconds, and the 1000 below
				// converts that to ms.
				sum += Thickness[n] * velocityTerm(n,layer);
			}
			return (1000 * sum);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); throw ex;}
	}

	// returns velocity term = sqrt(v_b*v_b - v_a*v_a) / (v_b*v_a)
	// given layer1 for 'a' and layer2 for 'b'
	public double velocityTerm(int layer1, int layer2) throws Exception
	{
		try
		{
			if ( (MaxBranch < 1) || (MaxBranch >= DelayTime.length) || (layer1 < 0) || (layer1 >= layer2) || (layer2 > MaxBranch))
				throw new Exception("Funky layer, MaxBranch");

			double va = Velocity[layer1];
			double vb = Velocity[layer2];
			// Velocities must strictly increase with depth; equal velocities also throw.
			if (vb <= va) throw new Exception("Velocity[layer1] >= Velocity[layer2]");

			double term = Math.sqrt(vb * vb - va * va) / (vb * va);
			return (term);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); throw ex;}
	}

  // layer is zero-based
	public double computeLayerThickness(int layer) throws Exception
	{
		try
		{
			if ( (MaxBranch < 1) || (MaxBranch >= DelayTime.length) || (layer >= MaxBranch) || (layer < 0))
				throw new Exception("Funky layer, MaxBranch");

			if (layer == 0)
			{
				Thickness[0] = 0.001 * DelayTime[1] / velocityTerm(0,1);
				return Thickness[0];
			}
			double sumShallowLayers = 0.0;
			// Reads the thicknesses of shallower layers, so layers must be computed in increasing
			// order.
			for (int shallow = 0; shallow < layer; ++shallow)
			{
				double velTerm = velocityTerm(shallow,layer + 1);
				double term    = 1000.0 * Thickness[shallow] * velTerm;
				sumShallowLayers += term;
			}
			double velTerm = velocityTerm(layer,layer + 1);
			double left    = (DelayTime[layer + 1] - sumShallowLayers);
			Thickness[layer] = 0.001 * left / velTerm;
			// don't allow negative or zero layer thickness
			Thickness[layer] = Math.max(Thickness[layer],0.1);
			return (Thickness[layer]);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); throw ex;}
	}

  // call after all velocities are set
	public void computeThicknesses() throws Exception
	{
		try
		{
			if ((MaxBranch < 1) || (MaxBranch >= DelayTime.length))
				throw new Exception("MaxBranch < 1");

			for (int layer = 0; layer < MaxBranch; ++layer)
			{
				Thickness[layer] = computeLayerThickness(layer);
			}
			computeMaxOffsets();
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); throw ex;}
	}

  // computes max offsets given delay times, call after layer delay times set
	public void computeMaxOffsets() throws Exception
	{
		try
		{
			if ((MaxBranch < 1) || (MaxBranch >= DelayTime.length))
				throw new Exception("MaxBranch < 1");

			double maxOffsetSum = 0.0;
			// compute max offset where first branch merged with direct wave
			MaxOffset[0] = (double)2 * 0.001 * DelayTime[1] /
				          (1/Velocity[0] - 1 /Velocity[1]);
			for (int layer = 1; layer < MaxBranch; ++layer)
			{
				MaxOffset[layer] =(double)2 * 0.001 * (DelayTime[layer+1] - DelayTime[layer]) /
													   (1 / Velocity[layer] - 1 / Velocity[layer+1]);
			}

		}
		catch (Exception ex) {ExceptionMonitor.add(ex); throw ex;}
	}

  // computes elevations given thicknesses
	public void computeElevations() throws Exception
	{
		try
		{
			if ( (MaxBranch < 1) || (MaxBranch >= DelayTime.length))
				throw new Exception("MaxBranch < 1");


			// Thicknesses are recomputed on every call because computeWeather changes Velocity[0]
			// between calls.
			computeThicknesses();
			for (int branch = 1; branch <= MaxBranch; ++branch)
			{
				// Elevation[0] must be set by the caller. Each deeper elevation is the one above
				// minus that layer's thickness.
				Elevation[branch] = Elevation[branch-1] - Thickness[branch-1];
			}
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); throw ex;}
	}



	// modifies weathering velocity to set desired elevation of refractor, and modifes elevations
	public void computeWeather(int refractor) throws Exception
	{
		try
		{
			if ( (MaxBranch < 1) || (MaxBranch >= DelayTime.length))
				throw new Exception("MaxBranch < 1");

			if ( (refractor < 1) || (refractor > MaxBranch))
				throw new Exception("((refractor < 1) || (refractor > MaxBranch))");


			// Read before the loop, because computeElevations overwrites Elevation[refractor].
			double desired = Elevation[refractor];
			// initial range of velocities
			double minV0 = 10;
			double maxV0 = 0.99 * Velocity[1];
			double range = maxV0 - minV0;
			int    num = 20;
			double delta = range / num;

			// Five passes over a 21-point grid, each narrowing to ±2 steps around the best V0.
			// Example: V1=2000 gives steps of 98.5, 19.7, 3.94, 0.79 and 0.16.
			for (int iter = 0; iter < 5; ++iter)
			{
				double minError = 1.0e100;
				double bestV0 = 1;
				for (int n = 0; n <= num; ++n)
				{
					// set V0
					Velocity[0] = minV0 + n * delta;
					// compute elevations, including refractor
					computeElevations();
					// compute error from desired
					double error = Math.abs(desired - Elevation[refractor]);
					if (error < minError)
					{
						bestV0 = Velocity[0];
						minError = error;
					}
				}
				// limit range of V0, pick best V0 this time, limit range not exceed limits
				Velocity[0] = bestV0;
				minV0 = bestV0 - 2 * delta;
				minV0 = Math.max(10,minV0);
				maxV0 = bestV0 + 2 * delta;
				maxV0 = Math.min(0.99 * Velocity[1],maxV0);
				range = maxV0 - minV0;
				delta = range / num;
			}
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); throw ex;}
	}

	/**
	 * Only validates MaxBranch.
	 */
	public void junk() throws Exception
	{
		try
		{
			if ( (MaxBranch < 1) || (MaxBranch >= DelayTime.length))
				throw new Exception("MaxBranch < 1");

		}
		catch (Exception ex) {ExceptionMonitor.add(ex); throw ex;}
	}

}
